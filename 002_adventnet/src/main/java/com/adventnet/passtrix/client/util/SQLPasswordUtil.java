package com.adventnet.passtrix.client.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.PersistenceHandler;

/**
 * The accounts of database resources, whose SQL sessions the product opens itself.
 */
public class SQLPasswordUtil {
    /** Whether the sessions of resources that synchronize this way (a database type's) log on by themselves. */
    public static boolean isSqlAutologonSupported(String syncType) throws Exception {
        return !PersistenceHandler.getObjects("Ptrx_ResourceSystem", new Criteria(Column.getColumn("Ptrx_ResourceSystem", "SYNCTYPE"), syncType, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Ptrx_ResourceSystem", "CATEGORY"), "database", QueryConstants.EQUAL))).isEmpty();
    }
}

package com.adventnet.passtrix.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataAccessException;

/**
 * Resource and account discovery.
 */
public class DiscoveryUtils {

    /** True when the resource has an account of that login name. */
    public static boolean isAccountExists(Long resourceId, String accountName) throws DataAccessException {
        return !PersistenceHandler.getObjects("Ptrx_Account", new Criteria(Column.getColumn("Ptrx_Account", "RESOURCEID"), resourceId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Ptrx_Account", "LOGINNAME"), accountName, QueryConstants.EQUAL))).isEmpty();
    }
}

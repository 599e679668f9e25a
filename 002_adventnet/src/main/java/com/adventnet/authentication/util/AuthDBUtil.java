/*
 * Loads a login's stored account in one query: the AaaLogin row matched by name and domain, joined
 * to its AaaAccount rows and, where present, its AaaPasswordStatus rows, returned as one
 * DataObject from the shared persistence.
 */
package com.adventnet.authentication.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataObject;

/**
 * The stored account of a login.
 */
public class AuthDBUtil {
    /** The login with its account and password status (AaaPasswordStatus); the domain "-" is local. */
    public static DataObject getAccountDO(String loginName, String serviceName, String domainName) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
        sq.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        sq.addSelectColumn(Column.getColumn("AaaAccount", "*"));
        sq.addSelectColumn(Column.getColumn("AaaPasswordStatus", "*"));
        // Inner join: a login with no AaaAccount row yields no rows at all.
        sq.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        // Left join keeps accounts that have no AaaPasswordStatus row; the result then holds no
        // status row for them.
        sq.addJoin(new Join("AaaAccount", "AaaPasswordStatus", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.LEFT_JOIN));
        // Name and domain must both match exactly, so the same login name in two domains gives
        // separate accounts.
        sq.setCriteria(new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL)));
        return PersistenceHandler.persistence.get(sq);
    }
}

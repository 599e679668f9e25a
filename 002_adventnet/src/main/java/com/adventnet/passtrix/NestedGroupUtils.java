package com.adventnet.passtrix;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * The accounts a user reaches: those of the resources the user owns, and those shared with the
 * user, by resource or by account.
 */
public class NestedGroupUtils {
    /**
     * The ids of the accounts the user may at least read ("readonly") or also change ("readwrite":
     * shared with modify or full access).
     */
    public static ArrayList getAllAcountListForUserUptoAccessPermissionLevel(Long userId, String level) throws DataAccessException {
        List<String> permissions = "readwrite".equals(level) ? Arrays.asList("modify", "fullaccess") : Arrays.asList("readonly", "modify", "fullaccess");
        List<Object> resources = values("Ptrx_Resource", new Criteria(Column.getColumn("Ptrx_Resource", "OWNERID"), userId, QueryConstants.EQUAL), "RESOURCEID");
        resources.addAll(values("Ptrx_ResourceSharing", shared("Ptrx_ResourceSharing", userId, permissions), "RESOURCEID"));
        ArrayList accounts = new ArrayList(values("Ptrx_AccountSharing", shared("Ptrx_AccountSharing", userId, permissions), "ACCOUNTID"));
        for (Object account : values("Ptrx_Account", new Criteria(Column.getColumn("Ptrx_Account", "RESOURCEID"), resources.toArray(), QueryConstants.IN), "ACCOUNTID")) {
            if (!accounts.contains(account)) {
                accounts.add(account);
            }
        }
        return accounts;
    }

    private static Criteria shared(String table, Long userId, List<String> permissions) {
        return new Criteria(Column.getColumn(table, "USERID"), userId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(table, "PERMISSION"), permissions.toArray(), QueryConstants.IN));
    }

    private static List<Object> values(String table, Criteria criteria, String column) throws DataAccessException {
        List<Object> values = new ArrayList<>();
        Iterator it = PersistenceHandler.getObjects(table, criteria).getRows(table);
        while (it.hasNext()) {
            values.add(((Row) it.next()).get(column));
        }
        return values;
    }
}

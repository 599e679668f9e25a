package com.adventnet.passtrix.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.role.util.PMPUserUtil;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.DataAccessException;

import java.sql.Timestamp;
import java.util.Iterator;

/**
 * Administrative settings the auto-logon and user pages read.
 */
public class AutoLogonHelperUtil {

    /** Whether a user of an administrator-type role opened a session during the last seven days. */
    public static boolean isAnyAdminLoggedInLastWeek() throws Exception {
        Criteria lastWeek = new Criteria(Column.getColumn("Ptrx_UserSessions", "OPENTIME"), new Timestamp(System.currentTimeMillis() - 7L * 24 * 3600 * 1000), QueryConstants.GREATER_EQUAL);
        Iterator it = PersistenceHandler.getObjects("Ptrx_UserSessions", lastWeek).getRows("Ptrx_UserSessions");
        while (it.hasNext()) {
            if (PMPUserUtil.isUserWithAdminTypeRole((Long) ((Row) it.next()).get("USERID"))) {
                return true;
            }
        }
        return false;
    }

    /** Whether administrators may make other users super administrators. */
    public static boolean isSuperAdminSettingEnabled() throws DataAccessException {
        return PMPUtils.isSettingEnabled("SUPERADMIN_ENABLED");
    }
}

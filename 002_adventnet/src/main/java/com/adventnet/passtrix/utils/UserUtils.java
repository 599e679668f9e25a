package com.adventnet.passtrix.utils;

import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * A user's login status (AaaUserStatus): ACTIVE, or DISABLED when locked.
 */
public class UserUtils {

    private static String getStatus(Long userId) throws DataAccessException {
        return (String) PersistenceHandler.getObjects("AaaUserStatus", "USER_ID", userId).getFirstValue("AaaUserStatus", "STATUS");
    }

    public static boolean isUserExists(Long userId) throws DataAccessException {
        return PMPUtils.getUserName(userId) != null;
    }

    public static boolean isActiveUser(Long userId) throws DataAccessException {
        return "ACTIVE".equals(getStatus(userId));
    }

    public static boolean isDisabledUser(Long userId) throws DataAccessException {
        return "DISABLED".equals(getStatus(userId));
    }

    /** Enables (true) or disables (false) the user's login. */
    public static void updateUserStatus(Long userId, boolean enable, Long updatedBy) throws DataAccessException {
        DataObject dobj = PersistenceHandler.getObjects("AaaUserStatus", "USER_ID", userId);
        Row row = dobj.getFirstRow("AaaUserStatus");
        if (row == null) {
            row = new Row("AaaUserStatus");
            row.set("USER_ID", userId);
            row.set("STATUS", enable ? "ACTIVE" : "DISABLED");
            dobj.addRow(row);
        } else {
            row.set("STATUS", enable ? "ACTIVE" : "DISABLED");
            dobj.updateRow(row);
        }
        PersistenceHandler.update(dobj);
    }
}

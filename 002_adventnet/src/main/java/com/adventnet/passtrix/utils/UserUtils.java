/*
 * Reads and sets a user's login status in AaaUserStatus, keyed by USER_ID. Both predicates compare
 * only the first STATUS value, so a user without a status row counts as neither active nor
 * disabled. Existence is judged on its own, by whether a user name resolves for the id.
 */
package com.adventnet.passtrix.utils;

import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataAccessException;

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
        // The updatedBy argument is not written anywhere; only STATUS changes.
        PersistenceHandler.setValue("AaaUserStatus", "USER_ID", userId, "STATUS", enable ? "ACTIVE" : "DISABLED");
    }
}

package com.adventnet.passtrix;

import com.adventnet.persistence.DataAccessException;

/**
 * Lookups for notifications.
 */
public class PMPNotificationUtils {

    /** The resource an account belongs to. */
    public static Long getResourceId(Long accountId) throws DataAccessException {
        return ResourceUtils.getResourceId(accountId);
    }
}

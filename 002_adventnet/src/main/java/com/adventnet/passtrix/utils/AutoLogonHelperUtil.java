package com.adventnet.passtrix.utils;

import com.adventnet.passtrix.PMPUtils;
import com.adventnet.persistence.DataAccessException;

/**
 * Administrative settings the auto-logon and user pages read.
 */
public class AutoLogonHelperUtil {

    /** Whether administrators may make other users super administrators. */
    public static boolean isSuperAdminSettingEnabled() throws DataAccessException {
        return PMPUtils.isSettingEnabled("SUPERADMIN_ENABLED");
    }
}

package com.calvodex.pkiop.twofactor;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;

/**
 * The second factor of the key manager's logins, kept as the password manager keeps it: switched
 * on for everyone by TFA_ENABLED, each method (GOOGLE_AUTH, MICROSOFT_AUTH) by its setting, and
 * each user's enrolment in Ptrx_UserTFA.
 */
public class TwoFactorAuthUtils {
    public static boolean isTwoFactorEnabledGlobaly() throws Exception {
        return PMPUtils.isSettingEnabled("TFA_ENABLED");
    }

    public static boolean isTwoFactorEnabled(String authType) throws Exception {
        return com.adventnet.passtrix.TwoFactorAuthUtils.isTwoFactorEnabled(authType);
    }

    public static boolean isTwoFactorEnabledForUser(long userId) throws Exception {
        return com.adventnet.passtrix.TwoFactorAuthUtils.isTwoFactorEnabledForUser(userId);
    }

    /** The secret of the user's Microsoft Authenticator enrolment; null when the user has none. */
    public static String getMicrosoftKeyForUser(long userId) throws Exception {
        return (String) PersistenceHandler.getObjects("Ptrx_UserTFA", new Criteria(Column.getColumn("Ptrx_UserTFA", "USERID"), userId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Ptrx_UserTFA", "TFATYPE"), "MICROSOFT_AUTH", QueryConstants.EQUAL))).getFirstValue("Ptrx_UserTFA", "SECRET");
    }
}

package com.adventnet.passtrix;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.mobileapi.PMPAPIUtil;

/**
 * Second-factor enrolment (Ptrx_UserTFA) of the users.
 */
public class TwoFactorAuthUtils {

    /** Whether the second-factor method (e.g. GOOGLE_AUTH) is switched on in the settings. */
    public static boolean isTwoFactorEnabled(String authType) throws Exception {
        return PMPUtils.isSettingEnabled(authType);
    }

    /** Whether the user has enrolled a second factor (Ptrx_UserTFA). */
    public static boolean isTwoFactorEnabledForUser(Long userId) throws Exception {
        return !PersistenceHandler.getObjects("Ptrx_UserTFA", "USERID", userId).isEmpty();
    }

    /**
     * True when second-factor authentication is on (the setting TFA_ENABLED) and the user has not
     * enrolled yet.
     */
    public static boolean isTwoFactorAuthConfigureStepNeeded(Long userId, javax.servlet.http.HttpSession session) throws Exception {
        Object enabled = PersistenceHandler.getObjects("Ptrx_Settings", "SETTINGNAME", "TFA_ENABLED").getFirstValue("Ptrx_Settings", "SETTINGVALUE");
        return "true".equalsIgnoreCase((String) enabled) && !isTwoFactorEnabledForUser(userId);
    }

    /**
     * Removes the user's second-factor enrolment, so the next login enrols again, audits it and
     * answers with the API response.
     */
    public static String resetMFA(Long userId, String ipAddress, String operatedBy, String operationName, int clientType) throws Exception {
        String userName = PMPUtils.getUserName(userId);
        if (!isTwoFactorEnabledForUser(userId)) {
            return PMPAPIUtil.getInstance().getResponse(true, operationName, I18NUserUtil.getMsg("java.GeneralTransformer.MFA_not_configured", userName), false);
        }
        PersistenceHandler.delete(new Criteria(Column.getColumn("Ptrx_UserTFA", "USERID"), userId, QueryConstants.EQUAL));
        PersistenceHandler.userAudit(userName, operatedBy, ipAddress, "Reset MFA", null, null, clientType);
        return PMPAPIUtil.getInstance().getResponse(true, operationName, I18NUserUtil.getMsg("java.GeneralTransformer.Reset_MFA_success", userName), true);
    }
}

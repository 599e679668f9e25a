package com.adventnet.passtrix;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.mobileapi.PMPAPIUtil;

/**
 * Second-factor enrolment (Ptrx_UserTFA) of the users.
 */
public class TwoFactorAuthUtils {

    public static boolean isTwoFactorEnabled(Long userId) throws Exception {
        return !PersistenceHandler.getObjects("Ptrx_UserTFA", "USERID", userId).isEmpty();
    }

    /**
     * Removes the user's second-factor enrolment, so the next login enrols again, audits it and
     * answers with the API response.
     */
    public static String resetMFA(Long userId, String ipAddress, String operatedBy, String operationName, int clientType) throws Exception {
        String userName = PMPUtils.getUserName(userId);
        if (!isTwoFactorEnabled(userId)) {
            return PMPAPIUtil.getInstance().getResponse(true, operationName, I18NUserUtil.getMsg("java.GeneralTransformer.MFA_not_configured", userName), false);
        }
        PersistenceHandler.delete(new Criteria(Column.getColumn("Ptrx_UserTFA", "USERID"), userId, QueryConstants.EQUAL));
        PersistenceHandler.userAudit(userName, operatedBy, ipAddress, "Reset MFA", null, null, clientType);
        return PMPAPIUtil.getInstance().getResponse(true, operationName, I18NUserUtil.getMsg("java.GeneralTransformer.Reset_MFA_success", userName), true);
    }
}

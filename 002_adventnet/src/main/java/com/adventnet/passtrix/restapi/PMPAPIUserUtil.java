/*
 * Creates a regular user from REST API details after checks in a fixed order: the policy exists,
 * the given password meets it (or one is generated), and an administrator-type role still fits the
 * licence. Only then is the user added and the outcome audited. Each refusal returns its
 * RESULTCODE and MESSAGE before anything is stored. One shared instance is handed out through
 * getInstance.
 */
package com.adventnet.passtrix.restapi;

import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.statuscodes.APIStatusCodes;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.role.util.RoleUtil;
import com.adventnet.passtrix.utils.PMPAPIUtils;
import com.adventnet.passtrix.utils.PasswordGenerator;

import java.util.HashMap;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Creation of regular users through the REST API.
 */
public class PMPAPIUserUtil {
    private static final PMPAPIUserUtil INSTANCE = new PMPAPIUserUtil();

    public static PMPAPIUserUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Adds the user of the details (USERNAME, FIRSTNAME, LASTNAME, EMAIL, PASSWORD or POLICY,
     * ROLE, DEPARTMENT, LOCATION). A given password must satisfy the policy (Strong when none is
     * named); without one a password is generated from the policy. RESULTCODE 0 means added.
     */
    public HashMap createUser(Long loggedInUserId, String ipAddress, String loginUser, Properties details) throws Exception {
        HashMap result = new HashMap();
        // An absent POLICY and an empty one both fall back to Strong. For example, POLICY="" gives
        // Strong.
        String policy = details.getProperty("POLICY", "").isEmpty() ? "Strong" : details.getProperty("POLICY");
        String password = details.getProperty("PASSWORD");
        // The policy is checked first, so neither validation nor generation runs against a policy
        // that does not exist.
        if (!PersistenceHandler.isPolicyExists(policy)) {
            result.put("RESULTCODE", 1);
            result.put("MESSAGE", I18NUserUtil.getMsg("java.PMPAPIConstants.No_Specified_Policy"));
            return result;
        }
        if (password == null || password.isEmpty()) {
            password = PasswordGenerator.generatePassword(policy);
        } else {
            JSONObject check = PMPAPIUtils.validatePasswordPolicy(new JSONObject().put("PASSWORD", password).put("POLICY", policy)
                    .put("USERNAME", details.getProperty("USERNAME")));
            // Any status other than SUCCESS is passed through unchanged as RESULTCODE, so a
            // refused password can give codes other than 0 and 1.
            if (check.getInt("statusCode") != APIStatusCodes.SUCCESS) {
                result.put("RESULTCODE", check.getInt("statusCode"));
                result.put("MESSAGE", check.getString("message"));
                return result;
            }
        }
        // A missing ROLE takes the configured default role.
        String role = details.getProperty("ROLE", RoleUtil.getDefaultRole());
        // Only roles counted for the licence need a free administrator seat. An available count of
        // 0 or less refuses the user.
        if (RoleUtil.isRoleCountedForLicense(role) && MSPUtil.getAvailableAdminCount() <= 0) {
            result.put("RESULTCODE", 1);
            result.put("MESSAGE", I18NUserUtil.getMsg("java.AddUser.License_limit_reached"));
            return result;
        }
        String userName = details.getProperty("USERNAME");
        // addNewUser reports its outcome as text: SUCCESS when the user was added, and otherwise a
        // message that is returned as MESSAGE and recorded in the audit.
        String message = PersistenceHandler.addNewUser(userName, details.getProperty("FIRSTNAME"), details.getProperty("EMAIL"), password, policy, role,
                details.getProperty("DEPARTMENT"), details.getProperty("LOCATION"), 0, details.getProperty("FIRSTNAME"), null, false, details.getProperty("LASTNAME"), true);
        boolean added = "SUCCESS".equals(message);
        // A failure is audited with its message as the reason. A success is audited with no
        // reason.
        PersistenceHandler.userAudit(userName, loginUser, ipAddress, added ? AuditConstants.userAdded : AuditConstants.userAdditionFailed, added ? null : message, null, 3);
        // RESULTCODE is 0 only when addNewUser answered SUCCESS.
        result.put("RESULTCODE", added ? 0 : 1);
        result.put("MESSAGE", message);
        return result;
    }
}

/*
 * Runs the checks that begin REST operations on one JSONObject of request parameters, which
 * preValidationChecks both reads and extends. It screens the raw inputData for harmful content,
 * parses operation.Details and copies its fields in. If featureRoleName is present, it hands on to
 * validateFeatureRole, which asks checkUserRoleForAPI and audits a refusal. Refusals come back as
 * status objects from JSONOutputUtils rather than as exceptions. getOutputFromJson builds the
 * final answer text.
 */
package com.adventnet.passtrix.restapi.utils;

import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.statuscodes.APIStatusCodes;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.mobileapi.PMPAPIConstants;
import com.adventnet.passtrix.mobileapi.PMPAPIUtil;
import com.adventnet.passtrix.restapi.utils.common.JSONOutputUtils;
import com.adventnet.passtrix.role.Roles;
import com.adventnet.passtrix.role.util.PMPUserUtil;

import java.util.Iterator;

import javax.ws.rs.core.Response;

import org.json.JSONObject;

/**
 * The checks every REST operation starts with.
 */
public class RestAPIUtils {

    /**
     * Screens and parses inputData, copies the fields of its operation.Details into the request
     * parameters, and checks the feature role named by featureRoleName, if any.
     */
    public static JSONObject preValidationChecks(JSONObject requestParams) throws Exception {
        // Without inputData nothing is copied, and only the feature-role check can still refuse.
        String inputData = requestParams.optString("inputData", null);
        if (inputData != null) {
            // The screen runs on the raw text before parsing, so harmful content is refused even
            // when it is not valid JSON.
            if (PMPAPIUtil.validateXSSInput(inputData, requestParams.optString("loggedInUserName"), requestParams.optString("ipAddress"))) {
                return JSONOutputUtils.setErrorStatus(AuditConstants.harmfulContentEntered, APIStatusCodes.HARMFUL_CONTENT, Response.Status.BAD_REQUEST);
            }
            JSONObject details;
            try {
                // Any parse error ends as INVALID_JSON, including a missing operation or Details
                // key, or a Details value that is not an object. For example, {"operation":{}} is
                // refused.
                details = new JSONObject(inputData.trim()).getJSONObject("operation").getJSONObject("Details");
            } catch (Exception e) {
                return JSONOutputUtils.setErrorStatus(PMPAPIConstants.INPUT_FORMAT_ERROR_MESSAGE, APIStatusCodes.INVALID_JSON, Response.Status.BAD_REQUEST);
            }
            Iterator<String> keys = details.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // These two keys are skipped so that input cannot set or replace the user whose
                // role is checked or the role being checked.
                if ("LOGGEDINUSERID".equals(key) || "featureRoleName".equals(key)) {
                    continue;
                }
                // Any other key overwrites a parameter of the same name already in requestParams.
                requestParams.put(key, details.get(key));
            }
        }
        // Without featureRoleName the checks end in success.
        if (requestParams.has("featureRoleName")) {
            return validateFeatureRole(requestParams);
        }
        return JSONOutputUtils.setSuccessStatus();
    }

    /** Refuses, with an audit, a caller whose role lacks the feature role named by featureRoleName. */
    public static JSONObject validateFeatureRole(JSONObject requestParams) throws Exception {
        // LOGGEDINUSERID must be present and numeric, because getLong throws otherwise. The
        // wrapped role name is exactly the featureRoleName given.
        JSONObject result = checkUserRoleForAPI(requestParams.getLong("LOGGEDINUSERID"), Roles.FeatureRole.get(requestParams.getString("featureRoleName")).roleName);
        if (!result.getBoolean("status")) {
            // Only a refusal is audited, with client type 3 when clientType is absent.
            PersistenceHandler.userAudit(I18NUserUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"), requestParams.optString("loggedInUserName"),
                    requestParams.optString("ipAddress"), AuditConstants.accessForbidden,
                    I18NUserUtil.getMsg("java.AccessControlAction.Access_to_this_view_has_been_forbidden"), null, MSPUtil.getAuditTableName(), requestParams.optInt("clientType", 3));
        }
        return result;
    }

    public static JSONObject checkUserRoleForAPI(Long userId, String featureRoleName) throws Exception {
        // Succeeds when the user's role implies a feature role of exactly this name.
        if (PMPUserUtil.isUserWithFeatureRole(userId, featureRoleName)) {
            return JSONOutputUtils.setSuccessStatus();
        }
        // The refusal text joins the fixed constant with the localized message, and the status is
        // UNAUTHORIZED.
        return JSONOutputUtils.setErrorStatus(PMPAPIConstants.USER_NOT_PERMITTED + " - " + I18NUserUtil.getMsg("java.AccessControlAction.You_are_not_allowed_to_access"),
                APIStatusCodes.UNAUTHORIZED_ACCESS, Response.Status.UNAUTHORIZED);
    }

    /** The answer with the details (left out when null). */
    public static String getOutputFromJson(boolean status, String operationName, String message, JSONObject details, int statusCode) {
        JSONObject output = JSONOutputUtils.getOperationJSONObject(operationName, status, statusCode, message);
        // Details is placed inside the operation object built just above.
        if (details != null) {
            output.getJSONObject("operation").put("Details", details);
        }
        return output.toString();
    }
}

/*
 * Handles the REST request for an agent install key. It first checks that the caller holds two
 * roles, then validates an optional validity period, then either creates a new key or reads the
 * current one, and wraps the outcome in the shared JSON status format. getAgentKeyOutputForAPI
 * drives this flow, and the other public methods are its steps. They share the requestParams
 * object, which validateGetAgentKeyAPIDetails may rewrite before generateAgentKey reads it. A
 * PMPAPIException keeps its own code and HTTP status, while any other exception becomes a generic
 * internal-server-error result.
 */
package com.adventnet.passtrix.restapi.utils.agent;

import com.adventnet.ds.query.Column;
import com.adventnet.passtrix.statuscodes.APIStatusCodes;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Criteria;
import com.adventnet.passtrix.AgentPasswordResetHandler;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.agent.AgentUtil;
import com.adventnet.passtrix.mobileapi.PMPAPIException;
import com.adventnet.passtrix.restapi.utils.RestAPIUtils;
import com.adventnet.passtrix.restapi.utils.common.JSONOutputUtils;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.JSONObject;

public class AgentAPIUtils {

	private static Logger logger = Logger.getLogger(AgentAPIUtils.class
			.getName());

	/**
	 * This method validates whether Password Reset Remote feature accessible
	 * and checks whether the agent role is assigned to the given user and
	 * returns the agent key
	 *
	 * @param requestParams
	 *            with following parameter(s) loggedInUserName: name of the
	 *            logged in user ipAddress: IP Address from which the API is
	 *            invoked LOGGEDINUSERID:Userid of the logged in user
	 * @return The JSONObject with agent key
	 * @throws Exception
	 *             If any exception occurs.
	 */
	public static JSONObject getAgentKeyOutputForAPI(JSONObject requestParams)
			throws Exception {
		try {
			JSONObject result = checkAgentFeatureRole(requestParams);
			// A failed role check returns the checker's own result, already audited, before any
			// validation or key change happens.
			if (!result.getBoolean("status")) {
				return result;
			}
			// Must run before generateAgentKey, because it can replace validityPeriod with the
			// system property value that generation then reads.
			validateGetAgentKeyAPIDetails(requestParams);
			JSONObject detailsObj;
			boolean generateAgentKey = requestParams.optBoolean(
					"generateAgentKey", false);
			// optBoolean defaults to false, so a missing flag only reads the existing key and
			// never creates one.
			if (generateAgentKey) {
				detailsObj = generateAgentKey(requestParams);
			} else {
				detailsObj = getAgentKey(requestParams);
			}
			String message = I18NUserUtil
					.getMsg("java.restapi.agent.AgentKey.Success");
			Response.Status httpStatus = Response.Status.OK;
			int statusCode = APIStatusCodes.SUCCESS;
			// The result holds status true, the message, the success code, HTTP OK and detailsObj
			// under "Details".
			return JSONOutputUtils.setSuccessStatus(message, statusCode,
					httpStatus, detailsObj);
		} catch (PMPAPIException pmpapiException) {
			String message = pmpapiException.getErrorMessage();
			int statusCode = pmpapiException.getErrorCode();
			Response.Status httpStatus = pmpapiException.getHttpStatus();
			return JSONOutputUtils.setErrorStatus(message, statusCode,
					httpStatus);
		} catch (Exception ex) {
			String message = I18NUserUtil
					.getMsg("java.restapi.agent.AgentKey.Failure");
			int statusCode = APIStatusCodes.INTERNAL_SERVER_ERROR;
			Response.Status httpStatus = Response.Status.INTERNAL_SERVER_ERROR;
			return JSONOutputUtils.setErrorStatus(message, statusCode,
					httpStatus);
		}
	}

	/**
	 * This method validates get agent key api details. A valid
	 * "agent.gpo.time" system property overrides the given validity period.
	 *
	 * @param requestParams
	 * @throws Exception
	 */
	public static void validateGetAgentKeyAPIDetails(JSONObject requestParams)
			throws Exception {
		// Without validityPeriod nothing is checked, and a generated key then gets no end time.
		if (requestParams.has("validityPeriod")) {
			int validityPeriod = requestParams.getInt("validityPeriod");
			// Accepted range is 1 to 24 inclusive; for example 0 or 25 is rejected with
			// BAD_REQUEST, and a non-numeric value makes getInt throw.
			if ((validityPeriod < 1) || (validityPeriod > 24)) {
				String message = I18NUserUtil
						.getMsg("java.restapi.agent.AgentKey.Enter_Valid_ValidityPeriod");
				int statusCode = APIStatusCodes.VALID_PERIOD;
				Response.Status httpStatus = Response.Status.BAD_REQUEST;
				throw new PMPAPIException(statusCode, message, httpStatus);
			} else {
				// The property is read only after the request value passed the range check, and it
				// may exceed 24. For example, property "48" with a request of 6 sets
				// validityPeriod to 48.
				String systemPropertyKeyIntervalTime = System
						.getProperty("agent.gpo.time");
				try {
					if ((systemPropertyKeyIntervalTime != null)
							&& (!"".equals(systemPropertyKeyIntervalTime))) {
						int systemPropertyKeyIntervalTimeInteger = Integer
								.parseInt(systemPropertyKeyIntervalTime);
						// A parsed value outside 1 to 999, such as 0 or 1000, is only logged, and
						// the request's own value is kept.
						if ((systemPropertyKeyIntervalTimeInteger > 0)
								&& (systemPropertyKeyIntervalTimeInteger <= 999)) {
							requestParams.put("validityPeriod",
									systemPropertyKeyIntervalTimeInteger);
						} else {
							logger.log(
									Level.WARNING,
									String.format(
											"System Property [agent.gpo.time] value should be less than or equal to 999.The value is %d.",
											systemPropertyKeyIntervalTimeInteger));
						}
					}
				} catch (Exception ex) {
					// A non-numeric property throws NumberFormatException here, which is logged
					// and leaves the request value in place.
					logger.log(Level.INFO, ex.getMessage(), ex);
				}
			}
		}
	}

	public static JSONObject getAgentKey(JSONObject requestParams)
			throws Exception {
		JSONObject detailsObj = new JSONObject();
		String loggedInUserName = requestParams.getString("loggedInUserName");
		String installKey = AgentPasswordResetHandler
				.getAgentKey("AGENT_KEY");
		// "None" from the handler means no timed key is held, so the user's stored unrevoked key
		// is looked up instead. The end time is reported only in the other branch.
		if (("None").equals(installKey)) {
			installKey = getAgentInstallKey(loggedInUserName);
			// An empty string means no unrevoked key exists for this user, so the caller is told
			// to generate one.
			if (("").equals(installKey)) {
				String message = I18NUserUtil
						.getMsg("java.restapi.agent.AgentKey.Generate");
				int statusCode = APIStatusCodes.GENERATE_AGENT_KEY;
				throw new PMPAPIException(statusCode, message);
			}
			detailsObj.put("agentKey", installKey);
		} else {
			detailsObj.put("agentKey", installKey);
			detailsObj.put("agentKeyEndTime", AgentPasswordResetHandler
					.getAgentKey("AGENT_KEY_ENDTIME"));
		}
		return detailsObj;
	}

	public static JSONObject generateAgentKey(JSONObject requestParams)
			throws Exception {
		JSONObject detailsObj = new JSONObject();
		// The current key timer is removed before the new key is created and added.
		AgentPasswordResetHandler.removeAgentKeyTimer();
		String installKey = AgentUtil.getInstance()
				.createAndAddAgentInstallKey();
		detailsObj.put("agentKey", installKey);
		// Only with a validity period is the new key registered with an expiry, and its end time
		// read back into the output.
		if (requestParams.has("validityPeriod")) {
			int validityPeriod = requestParams.getInt("validityPeriod");
			AgentPasswordResetHandler.addAgentKeySync(installKey,
					validityPeriod);
			detailsObj.put("agentKeyEndTime", AgentPasswordResetHandler
					.getAgentKey("AGENT_KEY_ENDTIME"));
		}
		return detailsObj;
	}

	public static String getAgentInstallKey(String loggedInUserName)
			throws Exception {
		String agentInstallKey = "";
		// Matches unrevoked rows for this user name; if several rows match, only the first row's
		// key is returned.
		Criteria userCri = new Criteria(new Column("Ptrx_AgentInstallKey",
				"USERNAME"), loggedInUserName, QueryConstants.EQUAL);
		Criteria isRevokedCri = new Criteria(new Column("Ptrx_AgentInstallKey",
				"IS_REVOKED"), Boolean.valueOf(false), QueryConstants.EQUAL);
		DataObject agentDataObj = PersistenceHandler.getObjects(
				"Ptrx_AgentInstallKey", isRevokedCri.and(userCri));
		if (!agentDataObj.isEmpty()) {
			Row agentRow = agentDataObj.getFirstRow("Ptrx_AgentInstallKey");
			agentInstallKey = (String) agentRow.get("AGENT_INSTALL_KEY");
		}
		return agentInstallKey;
	}

	/**
	 * This method validates whether given user account has access to Password
	 * Reset Remote feature and has the password agent role
	 *
	 * @param requestParams
	 *            The request parameters with the logged in user details.
	 * @return The JSONObject with status and error status if validation failed.
	 * @throws Exception
	 */
	public static JSONObject checkAgentFeatureRole(JSONObject requestParams)
			throws Exception {
		// All three parameters are required, because getLong and getString throw when a key is
		// absent.
		Long loggedInUserId = requestParams.getLong("LOGGEDINUSERID");
		String loggedInUserName = requestParams.getString("loggedInUserName");
		String ipAddress = requestParams.getString("ipAddress");
		String auditTableName = MSPUtil.getAuditTableName();
		String roleName = "PasswordReset_Remote";
		// Both roles must be present, checked in this order. A failure is audited as access
		// forbidden and the checker's result is returned unchanged.
		JSONObject result = RestAPIUtils.checkUserRoleForAPI(loggedInUserId,
				roleName);
		if (!result.getBoolean("status")) {
			PersistenceHandler.userAudit(
					I18NUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"),
					loggedInUserName,
					ipAddress,
					AuditConstants.accessForbidden,
					I18NUtil.getMsg("java.AccessControlAction.Access_to_this_view_has_been_forbidden"),
					null, auditTableName, 3);
			return result;
		}
		roleName = "PasswordAgent";
		result = RestAPIUtils.checkUserRoleForAPI(loggedInUserId, roleName);
		if (!result.getBoolean("status")) {
			PersistenceHandler.userAudit(
					I18NUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"),
					loggedInUserName,
					ipAddress,
					AuditConstants.accessForbidden,
					I18NUtil.getMsg("java.AccessControlAction.Access_to_this_view_has_been_forbidden"),
					null, auditTableName, 3);
			return result;
		}
		// On success the result carries only status true, with no message or code.
		return JSONOutputUtils.setSuccessStatus();
	}
}

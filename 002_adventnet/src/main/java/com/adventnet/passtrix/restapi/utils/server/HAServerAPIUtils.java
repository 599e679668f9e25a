/*
 * Builds a JSON description of high-availability state for a REST response.
 * getHAStatusOutputForAPI wraps the details from getHAStatus in a localized success envelope, or
 * returns a localized internal-server-error envelope when the lookup throws. getHAStatus starts
 * from "notConfigured" and adds status, server names and per-server states only when HA is
 * configured. For MSSQL and for other databases it decides configuration and which side is primary
 * in different ways.
 */
package com.adventnet.passtrix.restapi.utils.server;

import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.statuscodes.APIStatusCodes;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.restapi.utils.common.JSONOutputUtils;
import com.adventnet.passtrix.utils.HAUtils;
import com.adventnet.passtrix.utils.I18NUtil;

import javax.ws.rs.core.Response;

import org.json.JSONObject;

public class HAServerAPIUtils {
	
	public static JSONObject getHAStatusOutputForAPI() {
		try {
			JSONObject detailsObj = getHAStatus();
			String message = I18NUtil.getMsg("java.restapi.server.ha_status.fetched_successfully");
			return JSONOutputUtils.setSuccessStatus(message, APIStatusCodes.SUCCESS, Response.Status.OK, detailsObj);
		}
		catch(Exception ex) {
			String message = I18NUtil.getMsg("java.restapi.server.ha_status.fetch_failed");
			return JSONOutputUtils.setErrorStatus(message, APIStatusCodes.INTERNAL_SERVER_ERROR, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}
	
	public static JSONObject getHAStatus() throws Exception {
		JSONObject detailsObj = new JSONObject();
		boolean isHAConfigured = false;
		JSONObject haDetails = HAUtils.getHADetails();
		// This default stays when HA is not configured, and all other keys are then absent.
		detailsObj.put("haStatus", "notConfigured");
		// For MSSQL, configuration is checked against the current database instead of the
		// "is_ha_configured" flag in the HA details.
		if(PersistenceHandler.isMSSQL) {
			isHAConfigured = HAUtils.isMSSQLHAConfiguredForCurrentDB();
		}
		else {
			isHAConfigured = haDetails.getBoolean("is_ha_configured");
		}
		if(isHAConfigured) {
			boolean isHARunning = haDetails.getBoolean("is_ha_running");
			String haStatus = "inActive";
			if(isHARunning) {
				haStatus = "active";
			}
			detailsObj.put("haStatus", haStatus);
			boolean isPrimaryServer = false;
			if(PersistenceHandler.isMSSQL) {
				isPrimaryServer = !ClientUtil.isMSSQLSlave();
			}
			else {
				isPrimaryServer = !ClientUtil.isSlaveServer();
			}
			detailsObj.put("isPrimaryServer", isPrimaryServer);
			String primaryServer = haDetails.getString("master_server_name");
			String secondaryServer = haDetails.getString("slave_server_name");
			detailsObj.put("primaryServer", primaryServer);
			detailsObj.put("secondaryServer", secondaryServer);
			// The answering server is always reported active. When it is primary, the peer's
			// status follows is_ha_running: a primary with is_ha_running false gives
			// primaryServerStatus active and secondaryServerStatus inActive.
			if(isPrimaryServer) {
				detailsObj.put("primaryServerStatus", "active");
				String secondaryServerStatus = "inActive";
				if(isHARunning) {
					secondaryServerStatus = "active";
				}
				detailsObj.put("secondaryServerStatus", secondaryServerStatus);
			}
			else {
				// On the secondary, the primary counts as active only when the master status
				// lookup returns exactly 1. Any other value leaves it inActive.
				detailsObj.put("secondaryServerStatus", "active");
				String primaryServerStatus = "inActive";
				long masterStatus = HAUtils.getPGSQLMasterStatus();
				if(masterStatus == 1) {
					primaryServerStatus = "active";
				}
				detailsObj.put("primaryServerStatus", primaryServerStatus);
			}
		}
		return detailsObj;
	}
}

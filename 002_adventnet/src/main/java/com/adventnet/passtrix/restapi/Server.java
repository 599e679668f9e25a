/*
 * Implements two read-only REST endpoints under /{outputformat}/v1/server: high-availability
 * status and general settings. Each builds a requestParams JSON with the caller's id, name, IP,
 * client type and a feature role name, and runs an access check before fetching data. The HA
 * endpoint first rejects callers with 401 when MSP mode is on and the thread holds no MSP
 * organization; it then checks only the "HighAvailability" feature role. The settings endpoint
 * runs the broader preValidationChecks for "PMPSettings" and maps a null result to 404.
 */
package com.adventnet.passtrix.restapi;

import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.statuscodes.APIStatusCodes;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.mobileapi.PMPAPIConstants;
import com.adventnet.passtrix.mobileapi.PMPAPIUtil;
import com.adventnet.passtrix.restapi.utils.RestAPIUtils;
import com.adventnet.passtrix.restapi.utils.common.JSONOutputUtils;
import com.adventnet.passtrix.restapi.utils.server.HAServerAPIUtils;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.passtrix.utils.PMPAPIUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

@Path("/{outputformat}/v1/server")
public class Server {
	private static Logger logger = Logger.getLogger(Server.class.getName());

	@Context
	HttpServletRequest request;
	
	@GET
	@Path("/getHighAvailabilityStatus")
	public Response getHAStatus(@PathParam("outputformat") String outputFormat) throws Exception
	{
		String operationName = "Fetch HA Status";
		
		// Created before the MSP check but filled only after it passes.
		final JSONObject requestParams = new JSONObject();
		
		//TO validate MSP. 
		if(MSPUtil.isMSPEnabled && !MSPUtil.isMSPOrgInThread()){
			String message = PMPAPIConstants.USER_NOT_PERMITTED + " - " +I18NUserUtil.getMsg("java.admin.You_are_not_allowed_to_perform_this_operation");
			int statusCode = APIStatusCodes.UNAUTHORIZED_ACCESS;
			Response.Status httpStatus = Response.Status.UNAUTHORIZED;

			return JSONOutputUtils.getResponse(JSONOutputUtils.setErrorStatus(message, statusCode, httpStatus), operationName);
		}
		
        // No try block surrounds this method, so parse or lookup failures from here on propagate
        // to the caller.
        final Long loggedInUserId=Long.parseLong((String)request.getAttribute("LOGGEDINUSERID"));
        final String loggedInUserName = PMPUtils.getUserName(loggedInUserId);
        final String ipAddress = ClientUtil.getRemoteHost(request);

		requestParams.put("LOGGEDINUSERID",loggedInUserId);
		requestParams.put("loggedInUserName",loggedInUserName);
		requestParams.put("ipAddress",ipAddress);
		requestParams.put("clientType",PMPAPIUtil.getClientType(request));
		requestParams.put("featureRoleName","HighAvailability");

		//Validation of HighAvailability
		JSONObject result = RestAPIUtils.validateFeatureRole(requestParams);
		if(!result.getBoolean("status"))
		{
			return JSONOutputUtils.getResponse( result, operationName);
		}
		
		// result is reused: the same JSONOutputUtils.getResponse call converts both the rejected
		// role check and the HA status into the response.
		result = HAServerAPIUtils.getHAStatusOutputForAPI();
		
		return JSONOutputUtils.getResponse( result, operationName);
	}
	
	@GET
	@Path("/settings")
	public Response getGeneralSettings(@PathParam("outputformat") String outputFormat) throws Exception
	{
		String operationName="GENERAL_SETTINGS";
        // Parsed outside the try, so a missing or non-numeric LOGGEDINUSERID propagates instead of
        // yielding the 500 below.
        final Long  loggedInUserId = Long.parseLong((String)request.getAttribute("LOGGEDINUSERID"));
        String message = I18NUtil.getMsg("java.api.generalSettings.failed");
        boolean status=false;
        final String ipAddress = ClientUtil.getRemoteHost(request);
		final String loggedInUserName = PMPUtils.getUserName(loggedInUserId);
		final JSONObject requestParams = new JSONObject();
		
        try
		{
			requestParams.put("LOGGEDINUSERID",loggedInUserId);
			requestParams.put("loggedInUserName",loggedInUserName);
			requestParams.put("ipAddress",ipAddress);
			requestParams.put("clientType",PMPAPIUtil.getClientType(request));
			requestParams.put("featureRoleName","PMPSettings");

			final JSONObject result = RestAPIUtils.preValidationChecks(requestParams);			
			if(!result.getBoolean("status"))
			{
				return JSONOutputUtils.getResponse( result, operationName);
			}

			JSONObject outputJson = PMPAPIUtils.getGeneralSettingsDetails(requestParams);	
			
			String output;
			if(outputJson != null)
			{
				// A "status" key means the settings call returned a status message rather than
				// data; it counts as success only when the string is exactly "true", yet the HTTP
				// status is still 200.
				if(outputJson.has("status"))
				{
					output = PMPAPIUtil.getInstance().getResponse(true,operationName, outputJson.getString("message"),"true".equals(outputJson.getString("status")),outputJson.getInt("statusCode"));
				}
				else
				{
					// Without a "status" key, the whole outputJson is the payload and is reported
					// with SUCCESS.
					output = RestAPIUtils.getOutputFromJson(true,operationName,I18NUserUtil.getMsg("java.api.generalSettings.success"),outputJson,APIStatusCodes.SUCCESS);					
				}
				return Response.status(Response.Status.OK).entity(output).build();				
			}
			else
			{
				// A null result is answered with 404 and DATA_NOT_AVAILABLE, using the failure
				// message set at the start.
				status=false;
				output= PMPAPIUtil.getInstance().getResponse(true,operationName, message,status,APIStatusCodes.DATA_NOT_AVAILABLE);
				return Response.status(Response.Status.NOT_FOUND).entity(output).build();
			}
		}
		catch (Exception exception)
		{
			// Any exception in the try, including a missing key in outputJson, ends here with a
			// 500 and APIStatusCodes.EXCEPTION.
			logger.log(Level.FINER, message, exception);
			String output = PMPAPIUtil.getInstance().getResponse(true, operationName, message,status, APIStatusCodes.EXCEPTION);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(output).build();
		}
	}
}

/*
 * Handles DELETE on /{outputformat}/v1/userGroup, deleting user groups for the logged-in caller.
 * It builds requestParams with caller details, a client type refined by the "requestFrom" header,
 * the raw INPUT_DATA and the role "UserGroup_Delete", and runs preValidationChecks. It then
 * requires a userGroupIds entry and calls PMPAPIUtils.deleteUserGroup. The deletion outcome is
 * carried in the body under HTTP 200, while exceptions give 500.
 */
package com.adventnet.passtrix.restapi;

import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.statuscodes.APIStatusCodes;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.mobileapi.PMPAPIUtil;
import com.adventnet.passtrix.restapi.utils.RestAPIUtils;
import com.adventnet.passtrix.restapi.utils.common.JSONOutputUtils;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.passtrix.utils.PMPAPIUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

@Path("/{outputformat}/v1/userGroup")
public class UserGroups {

	private static Logger logger = Logger.getLogger(User.class.getName());
	private static final String SUCCESS = "SUCCESS";
	
    @Context
    HttpServletRequest request;

    @DELETE
	public Response deleteUserGroups(@PathParam("outputformat") String outputFormat, @QueryParam("INPUT_DATA") String inputData) throws Exception  {
		String operationName="DELETE_USERGROUP",message=I18NUtil.getMsg("java.api.resourceGroups.userGroup_deletion_failed");
		Boolean status=false;
		Long     loggedInUserId=Long.parseLong((String)request.getAttribute("LOGGEDINUSERID"));
		String loggedInUserName = PMPUtils.getUserName(loggedInUserId);
		String ipAddress = ClientUtil.getRemoteHost(request);
		final JSONObject requestParams = new JSONObject();
		JSONObject outputDataJson=null;
		int client=PMPAPIUtil.getClientType(request);
		// The client type is first derived from the request and then refined with the
		// "requestFrom" header value.
		int clientType=PMPAPIUtil.getClientType(client, request.getHeader("requestFrom"));
		// Remains FAILURE unless the delete result reports status true.
		int statusCode=APIStatusCodes.FAILURE;
		try
		{
			requestParams.put("LOGGEDINUSERID",loggedInUserId);
			requestParams.put("loggedInUserName",loggedInUserName);
			requestParams.put("ipAddress",ipAddress);
			requestParams.put("clientType",clientType);
			requestParams.put("inputData", inputData);
			requestParams.put("featureRoleName","UserGroup_Delete");

			final JSONObject result = RestAPIUtils.preValidationChecks(requestParams);
			if(!result.getBoolean("status"))
			{
				return JSONOutputUtils.getResponse( result, operationName);
			}
			// This method puts only the keys above into requestParams, so userGroupIds can be
			// present only if preValidationChecks added it to the same object; otherwise the
			// request gets 406 with MANDATORY_PARAM_MISSING.
			if(!requestParams.has("userGroupIds")) {
			String    output= PMPAPIUtil.getInstance().getResponse(true, operationName,I18NUtil.getMsg("java.api.organization.mandatoryParam",new String[]{"userGroupIds"}),false,APIStatusCodes.MANDATORY_PARAM_MISSING);
			return Response.status(Response.Status.NOT_ACCEPTABLE).entity(output).build();
			}
			
       
		    outputDataJson=PMPAPIUtils.deleteUserGroup(requestParams);
		    // status is read, then removed so it does not reappear in the output payload; if the
		    // key is absent, status stays false and the failure message and FAILURE code are used.
		    // A non-Boolean value throws ClassCastException and ends in the 500 branch.
		    if(outputDataJson.has("status")) {
		    	status=(Boolean)outputDataJson.get("status");
		    	outputDataJson.remove("status");
		    }
		    if(status) {
		    	message=I18NUtil.getMsg("java.api.resourceGroups.userGroup_deletion_success");
		    	statusCode=APIStatusCodes.SUCCESS;
		    }
		    	    
			String    output= RestAPIUtils.getOutputFromJson(status,operationName,message,outputDataJson,statusCode);
			// 200 is returned whether or not the deletion succeeded; success or failure is carried
			// only in the body.
			return Response.status(Response.Status.OK).entity(output).build();
			
		}
		catch (Exception e)
		{
			// Logged at FINER with the failure message set at the start, and answered with 500 and
			// APIStatusCodes.EXCEPTION.
			logger.log(Level.FINER,message,e);
			String    output= PMPAPIUtil.getInstance().getResponse(true, operationName,message,false,APIStatusCodes.EXCEPTION);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(output).build();
		}
	}
}

/*
 * Implements three REST endpoints under /{outputformat}/v1/passwords: generate a password from a
 * named policy, list all password policies, and check a password against policy. Generation reads
 * the policy name from the optional INPUT_DATA JSON and returns a plain String body. The listing
 * and check endpoints return a JAX-RS Response with an explicit HTTP status, and both parse the
 * request attribute LOGGEDINUSERID as a Long. The check endpoint runs
 * RestAPIUtils.preValidationChecks and then PMPAPIUtils.validatePasswordPolicy on the same
 * requestParams object.
 */
package com.adventnet.passtrix.restapi;

import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.statuscodes.APIStatusCodes;
import com.adventnet.passtrix.PMPThreadLocal;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.mobileapi.PMPAPIConstants;
import com.adventnet.passtrix.mobileapi.PMPAPIJSONUtil;
import com.adventnet.passtrix.mobileapi.PMPAPIUtil;
import com.adventnet.passtrix.organization.OrganizationUtil;
import com.adventnet.passtrix.passwordpolicy.PasswordPolicyUtil;
import com.adventnet.passtrix.restapi.utils.RestAPIUtils;
import com.adventnet.passtrix.restapi.utils.common.JSONOutputUtils;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.passtrix.utils.PMPAPIUtils;
import com.adventnet.passtrix.utils.PasswordGenerator;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.json.JSONObject;
import org.w3c.dom.Element;

@Path("/{outputformat}/v1/passwords")
public class Passwords {

    private static Logger logger = Logger.getLogger(Passwords.class.getName());


    /**
     * Injected per request; the endpoints read the LOGGEDINUSERID attribute, the remote host and
     * the client type from it.
     */
    @Context
    HttpServletRequest request;

    @GET
    @Path("/generate")
    public String generatePassword(@PathParam("outputformat") String outputFormat, @QueryParam("INPUT_DATA") String inputData) throws Exception {
        // message starts as the failure text, so any branch that does not overwrite it reports
        // failure.
        String operationName = "GENERATE PASSWORD",paras = "",message = I18NUtil.getMsg("java.PMPAPIConstants.Generate_Password_Failure");
        Properties detailsProp = new Properties();
        Element inputXML = null;
        JSONObject jsonObj = null;
        String password="";
        if (inputData != null) {
            try {
                // A malformed INPUT_DATA returns INPUT_FORMAT_ERROR right away, and that response
                // is always JSON (first argument true), whatever outputFormat asks for.
                jsonObj = new JSONObject(inputData.trim());
            }catch (Exception ex) {
                return PMPAPIUtil.getInstance().getResponse(true, PMPAPIConstants.INPUT_FORMAT_ERROR, PMPAPIConstants.INPUT_FORMAT_ERROR_MESSAGE, false);		
            }
        }
        boolean isJson=false;
        // Only the exact lower-case "json", after trimming, selects JSON for the failure responses
        // below.
        if("json".equals(outputFormat.trim())){
            isJson=true;
        }
        // With no INPUT_DATA, detailsProp stays empty, POLICY is null, and the request falls
        // through to the "no specified policy" branch unless getPolicyId maps null to an id.
        if(jsonObj != null || inputXML != null){
            detailsProp =  PMPAPIUtil.getInstance().getAsProperties(true,jsonObj, inputXML ,"Details");
        }
        String passwordPolicy = detailsProp.getProperty("POLICY");
        Long policyId = PMPUtils.getPolicyId(passwordPolicy);
        // A null id means the named policy could not be resolved, so no password is generated.
        if(policyId != null){
            password=PasswordGenerator.generatePassword(policyId);
            // LinkedHashMap keeps the insertion order of the output keys; here PASSWORD is the
            // only key.
            HashMap<String, String> hashOutput = new LinkedHashMap<String, String>();
            if(password != null){
                hashOutput.put("PASSWORD", password);
                message = I18NUtil.getMsg("java.PMPAPIConstants.Generate_Password_Success");
                // The success response goes through the JSON builder even when outputFormat is not
                // "json"; only the failure paths honour isJson.
                return PMPAPIJSONUtil.getInstance().getJSONResponse(operationName, hashOutput, paras, message);
            }else{
                message = I18NUtil.getMsg("java.PMPAPIConstants.Generate_Password_Failure");
                return PMPAPIUtil.getInstance().getResponse(isJson, operationName, message, false);
            }
        }else{
            message = I18NUtil.getMsg("java.PMPAPIConstants.No_Specified_Policy");
            return PMPAPIUtil.getInstance().getResponse(isJson, operationName, message, false);
        }
    }
    
    @GET
    @Path("/policies")
    public Response getPasswordPolicies(@PathParam("outputformat") String outputFormat) throws Exception {
		String operationName = "GET PASSWORD POLICIES";
		String paras = "";
		// Long.parseLong throws NumberFormatException if the attribute is missing or not numeric,
		// and this line is outside the try, so the exception propagates to the caller.
		Long requesterId=Long.parseLong((String)request.getAttribute("LOGGEDINUSERID"));
		Map outputDataHash=new LinkedHashMap();
		// The organization comes from thread-local state set earlier in the request, not from a
		// parameter.
		String orgId = PMPThreadLocal.getOrganization();
		if(orgId != null)
		{
			// ORGANIZATION is added before POLICIES, so in the ordered map it appears first in the
			// output; a non-numeric orgId throws here, outside the try.
			String orgLoginUrlName = OrganizationUtil.getOrganizationName(Long.parseLong(orgId));
			outputDataHash.put("ORGANIZATION", orgLoginUrlName);
		}
		try {
			Map passwordPolicies = PasswordPolicyUtil.getAllPasswordPolicies();
			outputDataHash.put("POLICIES", passwordPolicies);
			String message = I18NUserUtil.getMsg("java.api.Password_Policies_Fetch_Success");
			String output = PMPAPIJSONUtil.getInstance().getJSONResponse(operationName, outputDataHash, paras, message);
			return Response.status(Response.Status.OK).entity(output).build();
		}catch(Exception e){
			String message = I18NUserUtil.getMsg("java.api.Password_Policies_Fetch_Failed");
			// Logs only the message and the exception's toString at INFO; no stack trace is
			// recorded.
			logger.log(Level.INFO,message +" :: "+e);
			// The 500 body is always built as JSON (first argument true).
			String output = PMPAPIUtil.getInstance().getResponse(true, operationName,message,false);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(output).build();
		}
	}
    
    @POST
	@Path("/validate")
	public Response validatePassword(@PathParam("outputformat") String outputFormat,@FormParam("INPUT_DATA") String inputData) throws Exception {
		String operationName="VALIDATE_PASSWORD";
		// These lookups are outside the try, so a bad LOGGEDINUSERID or a failing lookup
		// propagates instead of producing the 500 response below.
		final Long loggedInUserId=Long.parseLong((String)request.getAttribute("LOGGEDINUSERID"));
		final String loggedInUserName = PMPUtils.getUserName(loggedInUserId);
		final String ipAddress = ClientUtil.getRemoteHost(request);
		final JSONObject requestParams = new JSONObject();
		String message = I18NUtil.getMsg("java.api.password_validation_failed");
		boolean status = false;
		try
		{
			requestParams.put("LOGGEDINUSERID",loggedInUserId);
			requestParams.put("loggedInUserName",loggedInUserName);
			requestParams.put("ipAddress",ipAddress);
			requestParams.put("clientType",PMPAPIUtil.getClientType(request));
			requestParams.put("inputData", inputData);
			// A failed pre-check result is turned into the response as is, and the policy check is
			// skipped.
			final JSONObject result = RestAPIUtils.preValidationChecks(requestParams);
			if(!result.getBoolean("status"))
			{
				return JSONOutputUtils.getResponse( result, operationName);
			}
			JSONObject outputJson = PMPAPIUtils.validatePasswordPolicy(requestParams);
			// Only APIStatusCodes.SUCCESS yields 200 with the generic "valid" text; any other code
			// gives 406 carrying the message and status code that the policy check returned.
			if(outputJson.getInt("statusCode") == APIStatusCodes.SUCCESS)
			{
				String output = PMPAPIUtil.getInstance().getResponse(true, operationName,I18NUtil.getMsg("java.ReportUtil.Valid"),true,outputJson.getInt("statusCode"));
				return Response.status(Response.Status.OK).entity(output).build();
			}
			else
			{
				String output = PMPAPIUtil.getInstance().getResponse(true, operationName,outputJson.getString("message"),status,outputJson.getInt("statusCode"));
				return Response.status(Response.Status.NOT_ACCEPTABLE).entity(output).build();
			}
		}
		catch (Exception exception)
		{
			// Logged at FINER, so the failure is hidden unless fine logging is on; a missing
			// status, statusCode or message key in the returned JSON also lands here as a 500.
			logger.log(Level.FINER, message, exception);
			String output = PMPAPIUtil.getInstance().getResponse(true, operationName, message,status, APIStatusCodes.EXCEPTION);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(output).build();
		}
	}
}

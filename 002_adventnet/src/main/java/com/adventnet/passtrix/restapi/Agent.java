/*
 * Handles a POST that fetches an agent key. It builds a JSON request map from the logged-in user
 * id, that user's name, the remote host, the client type and the raw INPUT_DATA. It runs shared
 * pre-validation on that map, and only input that passes reaches the agent-key lookup. Both
 * results go through the same response formatter.
 */
package com.adventnet.passtrix.restapi;

import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.mobileapi.PMPAPIUtil;
import com.adventnet.passtrix.restapi.utils.RestAPIUtils;
import com.adventnet.passtrix.restapi.utils.agent.AgentAPIUtils;
import com.adventnet.passtrix.restapi.utils.common.JSONOutputUtils;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

@Path("/{outputformat}/v1/agents")
public class Agent {
	@Context
	HttpServletRequest request;

	@POST
	@Path("/agentkey")
	public Response getAgentKey(@PathParam("outputformat") String outputFormat,
			@FormParam("INPUT_DATA") String inputData) throws Exception {
		String operationName = "Fetch Agent Key";
		JSONObject requestMap = new JSONObject();
		// The LOGGEDINUSERID attribute must be a numeric String. A missing or non-numeric value
		// makes Long.parseLong throw NumberFormatException, which propagates out of the method.
		Long userId = Long.parseLong((String) request
				.getAttribute("LOGGEDINUSERID"));
		String loginUser = PMPUtils.getUserName(userId);
		String ipAddress = ClientUtil.getRemoteHost(request);
		requestMap.put("LOGGEDINUSERID", userId);
		requestMap.put("loggedInUserName", loginUser);
		requestMap.put("ipAddress", ipAddress);
		requestMap.put("clientType", PMPAPIUtil.getClientType(request));
		requestMap.put("inputData", inputData);
		
		JSONObject preValidationResponse = RestAPIUtils
				.preValidationChecks(requestMap);
		// A false "status" returns the validation result as the response, so
		// getAgentKeyOutputForAPI never sees rejected input.
		if (!preValidationResponse.getBoolean("status")) {
			return JSONOutputUtils
					.getResponse(preValidationResponse, operationName);
		}
		JSONObject response = AgentAPIUtils.getAgentKeyOutputForAPI(requestMap);
		return JSONOutputUtils.getResponse(response, operationName);
	}
}

/*
 * Carries per-request tenant flags across the read-only server context boundary. getContext copies
 * the organization id and the MSP user and admin flags from thread-local state into a JSONObject.
 * setContext reads an object with those same keys and writes the values into PMPThreadLocal on the
 * current thread.
 */
package com.adventnet.passtrix.ro;

import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPThreadLocal;
import com.zoho.mickey.server.readonly.ContextHandler;

import java.util.logging.Logger;

import org.json.JSONObject;

public class PMPROContextHandler implements ContextHandler {
	
    private static Logger log = Logger.getLogger(PMPROContextHandler.class.getName());
    
	@Override
	public Object getContext(Object data) {
		
		log.finest("Inside PMPROContextHandler.getContext() method....");
		JSONObject contextObj = new JSONObject();
		
		String organizationId = MSPUtil.getOrgIdFromThreadLocal();
		String isMSPUser = PMPThreadLocal.getIsMSPUser();
		String isMSPAdmin = PMPThreadLocal.getIsMSPAdmin();
		
		// org.json drops a key whose value is null, so a missing organization id leaves the key
		// out and setContext then keeps organizationId null.
		contextObj.put("organizationId", organizationId);
		contextObj.put("isMSPUser", isMSPUser);
		contextObj.put("isMSPAdmin", isMSPAdmin);
		
		return contextObj;
	}

	@Override
	public void setContext(Object data, Object context) {
		
		log.finest("Inside PMPROContextHandler.setContext() method....");
		
		// Anything other than a JSONObject is ignored and leaves the thread-local state untouched.
		if(context instanceof JSONObject){
			JSONObject contextObj = (JSONObject)context;
			String organizationId = null;
			// Flags absent from the context default to "false".
			String isMSPUser = "false";
			String isMSPAdmin = "false";
			
			if(contextObj.has("organizationId")){
				organizationId = contextObj.getString("organizationId");
			}
			if(contextObj.has("isMSPUser")){
				isMSPUser = contextObj.getString("isMSPUser");
			}
			if(contextObj.has("isMSPAdmin")){
				isMSPAdmin = contextObj.getString("isMSPAdmin");
			}
			
			// Every restored context marks the call as a client call and keeps organization
			// filtering on, whatever the incoming values are.
			PMPThreadLocal.setIsClientCall("true");
			PMPThreadLocal.setSkipOrganizationFilter("false");
			PMPThreadLocal.setOrganization(organizationId);
			PMPThreadLocal.setIsMSPUser(isMSPUser);
			PMPThreadLocal.setIsMSPAdmin(isMSPAdmin);
		}
		
	}
}

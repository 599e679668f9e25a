/*
 * Builds the JSON model for several settings and session views. Every view gets the CSRF cookie
 * value and the demo flags. getModelAsJSON picks a template name from the view name and adds MSP
 * or edition-based feature flags for the privacy and security settings views. A view name matching
 * none of the four gets no templateName.
 */
package com.adventnet.passtrix.client.controller;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.role.Roles;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class TemplateController extends DefaultViewController{
	@Override
	public void updateViewModel(ViewContext viewCtx) throws Exception {
		super.updateViewModel(viewCtx);
	}
	
	public JSONObject getModelAsJSON(ViewContext viewContext) throws Exception {
		HttpServletRequest request=viewContext.getRequest();
		String viewName=viewContext.getModel().getViewName();
		
		JSONObject templateDetails = new JSONObject();
		
		String pmpcp = SecurityUtil.getCSRFCookie(request);
		templateDetails.put("pmpcp", pmpcp);
		templateDetails.put("isDemo", ClientUtil.isDemo);
		templateDetails.put("demoMsg", ClientUtil.demoMessage);
		
		if(viewName.equals("UserSessions")){
			templateDetails.put("templateName", "userSessions");	
		}
		else if("PrivacySettings".equals(viewName))
		{
			templateDetails.put("templateName","privacySetting");
			 // isMSPEnabled is put only when true; otherwise the key is absent.
			 if(MSPUtil.isMSPOrgInThread()){
				 templateDetails.put("isMSPEnabled",true);
			 }
		}
		else if("SecuritySettings".equals(viewName)){
			templateDetails.put("templateName","securitySetting");
			// Each flag reports whether the current edition supports the named feature role.
			templateDetails.put("isAPIAccessAllowed", Roles.FeatureRole.get("API_REST_API").isEditionSupported());
			templateDetails.put("isAgentAccessAllowed", Roles.FeatureRole.get("PasswordAgent").isEditionSupported());
		}
		else if("OnboardingResource".equals(viewName)){
			templateDetails.put("templateName","onboardingResource");

		}
		
		return templateDetails;
	}

}

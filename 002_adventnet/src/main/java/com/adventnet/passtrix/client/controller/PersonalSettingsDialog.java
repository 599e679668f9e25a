/*
 * Builds the JSON model for the personal settings dialog. The view name and the request go in a
 * map to PasstrixClientDataController.getViewData, whose result gets the layout and template names
 * added. The CSRF cookie value is added last for any view name.
 */
package com.adventnet.passtrix.client.controller;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.passtrix.client.dataUtility.PasstrixClientDataController;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class PersonalSettingsDialog extends DefaultViewController {

	@Override
	public void updateViewModel(ViewContext viewCtx) throws Exception {
		super.updateViewModel(viewCtx);
	}
	
	public JSONObject getModelAsJSON(ViewContext viewContext) throws Exception {
		HttpServletRequest request = viewContext.getRequest();
		String viewName = viewContext.getModel().getViewName();
		
		// Any other view name returns an object holding only "pmpcp".
		JSONObject modelJSON = new JSONObject();
		String pmpcp = SecurityUtil.getCSRFCookie(request);
		
		HashMap requestProperties = new HashMap();
		requestProperties.put("viewName", viewName);
		requestProperties.put("requestObject", request);
		
		switch(viewName) {
		
		case "PersonalSettingsDialog":
			// Replaces the empty object, so only keys added after this call are sure to be
			// present.
			modelJSON = PasstrixClientDataController.getViewData(requestProperties);
			modelJSON.put("layoutName", "components/PersonalSettingsDialog");
			modelJSON.put("templateName","components/subForm");
			break;
		}

		modelJSON.put("pmpcp", pmpcp);
		return modelJSON;
	}

	

}

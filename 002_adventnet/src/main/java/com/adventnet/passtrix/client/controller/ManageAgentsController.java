/*
 * Builds the JSON model for four agent-management views, picked by view name: the agent list page
 * and the dialogs for disassociating, remapping and deleting agents. getModelAsJSON first puts the
 * PAM edition flag and the CSRF cookie value (key "pmpcp") into every model. The switch then adds
 * template and layout names, localized text and per-agent details looked up from the RESOURCEID
 * and AGENT_ID request parameters. A view name no case matches gets only these shared keys, and
 * updateViewModel just delegates to the parent.
 */
package com.adventnet.passtrix.client.controller;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.agent.AgentUtil;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.edition.FeatureEditionMapper;
import com.adventnet.passtrix.security.AuthorizationUtil;
import com.adventnet.passtrix.utils.I18NUtil;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ManageAgentsController extends DefaultViewController{
	@Override
	public void updateViewModel(ViewContext viewCtx) throws Exception {
		super.updateViewModel(viewCtx);
	}
	
	public JSONObject getModelAsJSON(ViewContext viewContext) throws Exception {
		HttpServletRequest request = viewContext.getRequest();
		String viewName = viewContext.getModel().getViewName();
		
		JSONObject menuDetails=new JSONObject();
		String demoClass = "";
		String[] resIds = new String[]{};  
		String[] agentIds = new String[]{};
		String resName = null; 
		String agentIdStr = null;
		Long resId = null;
		menuDetails.put("ISPAM", FeatureEditionMapper.isPAM());
		if(ClientUtil.isDemo){
			demoClass = "disable disabled";
		}
		ArrayList resourceIdlist = null;
		JSONObject agentDetails =new JSONObject();
		String pmpcp = SecurityUtil.getCSRFCookie(request);
		menuDetails.put("pmpcp", pmpcp);
		// The PMP agent version is the default and is replaced by the PAM one in the PAM edition;
		// only the list page's help text uses it.
		String version = AgentUtil.manageAgentsVersionPMP.toString();
		if(FeatureEditionMapper.isPAM()){
			version = AgentUtil.manageAgentsVersionPAM.toString();
		}
		
		switch(viewName){
		case "ManageAgents":
			menuDetails.put("templateName","components/subForm");
			menuDetails.put("layoutName", "components/ManageAgentsLayout");
			menuDetails.put("helpText", I18NUserUtil.getMsg("java.agent.ManageAgents.HelpText",version));
			menuDetails.put("pageTitle", I18NUtil.getMsg("java.admin.ManageAgents"));
			menuDetails.put("tableView", "AgentListTable");
			break;
		
		case "DisassociateAgent":
			// Each AGENT_ID yields one entry, and RESOURCEID values are paired with agents by
			// position, so the second agent gets the second resource id and that resource's name.
			resIds = AuthorizationUtil.getParameterValues(request, "RESOURCEID" );
			agentIds = AuthorizationUtil.getParameterValues(request, "AGENT_ID" );
			menuDetails.put("templateName","components/subForm");
			menuDetails.put("layoutName", "components/disassociate-agent");
			menuDetails.put("title", I18NUserUtil.getMsg("java.admin.ManageAgents.disassociateAgents"));
			ArrayList<JSONObject> nameArray = new ArrayList<JSONObject>();
	    	String agentName = "";
	    	int itr=0;
	    	for(String agentId: agentIds){
	    		agentDetails=new JSONObject();
	    		agentName = AgentUtil.getInstance().getAgentName(Long.parseLong(agentId));
	    		agentDetails.put("agentName", agentName);
	    		agentDetails.put("agentId", agentId);
	    		// With no RESOURCEID parameter at all, the entry is flagged "useragent" and
	    		// carries no resource fields.
	    		if(resIds == null){
	    			agentDetails.put("useragent", "true");
	    		}
	    		if(resIds != null){
		    		agentDetails.put("resId", Long.parseLong(resIds[itr]));
		    		agentDetails.put("resName", PersistenceHandler.getResourceName(Long.parseLong(resIds[itr])));	    			
	    		}
	    		nameArray.add(agentDetails);
	    		itr++;
	    	}
	    	// The list is turned into an array before it goes into the model under AGENTPROPERTY.
	    	JSONObject[] agentProperties = nameArray.toArray(new JSONObject[0]);
	    	menuDetails.put("AGENTPROPERTY", agentProperties);
			break;
		
		case "RemapAgent":
			resIds = AuthorizationUtil.getParameterValues(request, "RESOURCEID" );
			agentIds = AuthorizationUtil.getParameterValues(request, "AGENT_ID" );
			menuDetails.put("layoutName", "components/associate-agent");
			menuDetails.put("templateName","components/subForm");
			menuDetails.put("title", I18NUtil.getMsg("js.manageAgents.disassociateAgents"));
			// Only the first resource and first agent are used; if either list is empty,
			// AGENTPROPERTY is left out of the model.
			if(resIds.length > 0 && agentIds.length > 0){
				resId = Long.parseLong(resIds[0]);
				agentIdStr = agentIds[0];
				resName = PersistenceHandler.getDNSName(resId);
				// The resource list is looked up by the DNS name of the chosen resource together
				// with its id.
				resourceIdlist = AgentUtil.getInstance().getResources(resName,resId);
				agentDetails.put("resName", resName);
				agentDetails.put("resId", resId);
				agentDetails.put("agentId", agentIdStr);
				agentDetails.put("resourceList", resourceIdlist);
				menuDetails.put("AGENTPROPERTY", agentDetails);
			}
			break;
		case "DeleteAgent":
			agentIds = AuthorizationUtil.getParameterValues(request, "AGENT_ID" );
			menuDetails.put("layoutName", "components/delete-agent");
			menuDetails.put("templateName","components/subForm");
			ArrayList<JSONObject> agentList = new ArrayList<JSONObject>();
			// A missing AGENT_ID parameter leaves AGENTPROPERTY as an empty list rather than
			// absent.
			if(agentIds!=null){
				for(String agentId: agentIds){
					JSONObject agentRow = new JSONObject();
					// Each agent row holds its IP address and numeric agent type, read by parsing
					// the id as a long.
					String ipAddress = AgentUtil.getInstance().getAgentIPaddress(Long.parseLong(agentId));
					int agentType = AgentUtil.getInstance().getAgentType(Long.parseLong(agentId));
					agentRow.put("ipAddress", ipAddress);
					agentRow.put("agentId", agentId);
					agentRow.put("agentType", agentType);
					agentList.add(agentRow);
				}
			}
			// Label for the DNS name / IP address column of the delete dialog.
			menuDetails.put("table_header", I18NUtil.getMsg("jsp.resources.CreateResource.DNS_Name__IP_Address"));
			menuDetails.put("AGENTPROPERTY", agentList);
			break;
		}
		return  menuDetails;
	}

}

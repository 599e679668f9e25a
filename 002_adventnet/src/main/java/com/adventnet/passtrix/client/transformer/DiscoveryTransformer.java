/*
 * Renders cells of discovery task and discovered-host tables, mapping numeric status codes to
 * localized labels and to either an image icon or an icon CSS class. Only HOSTNAME, IPADDRESS and
 * DESCRIPTION1 run the default rendering first and then override it; other handled columns write
 * their attributes directly, and columns not named get nothing written here. Status labels and
 * icons for DISCOVERYSTATUS come from renderer properties keyed by the code, so new codes need
 * matching properties.
 */
package com.adventnet.passtrix.client.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.discovery.DiscoveryService;

import java.util.HashMap;

import org.json.JSONObject;

public class DiscoveryTransformer extends DefaultTransformer {
	
	@Override
	public void renderCell(TransformerContext context) throws Exception{
		String columnAlias = context.getPropertyName();
		TableTransformerContext tableContext  = (TableTransformerContext)context;
		HashMap<String,Object> columnProperties = tableContext.getRenderedAttributes();
		
		if("TASKSTATUS".equals(columnAlias)){
			Long taskid = (Long)context.getAssociatedPropertyValue("TASKID");
			int orgColValue = (Integer) context.getAssociatedPropertyValue("TASKSTATUS");
			// Codes 1 and 2 show In Progress only while DiscoveryService has a nonzero reference
			// number for the task; otherwise no later test matches them and they fall to "Yet to
			// be discovered".
			if((orgColValue == 2 || orgColValue == 1) && DiscoveryService.getTaskRefenceNumber(taskid) != 0){
				columnProperties.put("ICON","/themes/passtrix/images/icon_csh_inprogress.gif");
				columnProperties.put("VALUE", I18NUserUtil.getMsg("java.client.transformer.DiscoveryTransformer.In_Progress"));
			}else if(orgColValue == 5 || orgColValue == 6){
				columnProperties.put("ICONCSSCLASS","icon-failure fail_red iconlf");
				columnProperties.put("VALUE",I18NUserUtil.getMsg("Stopped"));
			}else if(orgColValue == 3 || orgColValue == 4){
				columnProperties.put("ICONCSSCLASS","icon-failure fail_red iconlf");
				columnProperties.put("VALUE",I18NUserUtil.getMsg("Interrupted"));
			}else if(orgColValue == 0){
				columnProperties.put("ICONCSSCLASS","icon-success suc_green iconlf");
				columnProperties.put("VALUE",I18NUserUtil.getMsg("Completed"));
			}else{
				columnProperties.put("ICON","/themes/passtrix/images/icon_csh_inprogress.gif");
				columnProperties.put("VALUE", I18NUserUtil.getMsg("jsp.resources.discovery.Yet_to_be_discovered"));
			}
		}else if("DESCRIPTION".equals(columnAlias)){
			  String orgColValue = (String) context.getAssociatedPropertyValue("DESCRIPTION");
			  int status = (Integer) context.getAssociatedPropertyValue("TASKSTATUS");
			  // Descriptions are localized per task status; statuses outside 1 to 6 keep the
			  // stored text.
			  if(status == 2 || status == 1){
					if(orgColValue.equals("Task In Progress") || orgColValue.equals(""))
					{
						orgColValue = I18NUserUtil.getMsg("java.Discovery.ResourceDiscoveryStatus.Task_In_Progress");
					}
			  }else if(status == 5 || status == 6){
				  String desc = "Manually Stopped by the user";
				  // Replaces the leading stopped-by-user phrase with its localized form, keeping
				  // the rest: "Manually Stopped by the user X" keeps " X".
				  if(orgColValue.contains(desc))				  
				  orgColValue = I18NUserUtil.getMsg("java.discovery.resourcediscoverystatus.Manually_Stopped_by_the_user")+orgColValue.substring(desc.length()); 			  
			  }else if(status == 3 || status == 4){
				  orgColValue = I18NUserUtil.getMsg("java.discovery.resourcediscoverystatus.Interrupted_due_to_Server_down");
			  }
			  columnProperties.put("VALUE", orgColValue);
		}else if("HOSTNAME".equals(columnAlias)){
			// Default rendering produces the visible text, and the full host name is added as a
			// mouseover tooltip.
			super.renderCell(context);
			String orgColValue = (String) context.getAssociatedPropertyValue("HOSTNAME");
			columnProperties.put("ACTUAL_VALUE", orgColValue);
			columnProperties.put("MESSAGE_DISPLAYER", "showMessageOnTextMouseOver");
		}else if("IPADDRESS".equals(columnAlias)){
			super.renderCell(context);
			String orgColValue = (String) context.getAssociatedPropertyValue("IPADDRESS");
			columnProperties.put("ACTUAL_VALUE", orgColValue);
			columnProperties.put("MESSAGE_DISPLAYER", "showMessageOnTextMouseOver");
		}else if("DISCOVERYSTATUS".equals(columnAlias)){
			int orgValue = Integer.parseInt(context.getAssociatedPropertyValue("DISCOVERYSTATUS").toString());
			// Properties are looked up as "<code>_value" and "<code>_icon", so code 3 reads
			// "3_value" and "3_icon".
			columnProperties.put("VALUE",I18NUserUtil.getMsg(getRequiredRendererProps(orgValue+"_value",tableContext, false)));
			// For codes 4 and 1 the icon property is an image path; for other codes it is a CSS
			// class.
			if(orgValue == 4 || orgValue == 1){
				columnProperties.put("ICON",getRequiredRendererProps(orgValue+"_icon",tableContext, false));
			}else{
				columnProperties.put("ICONCSSCLASS",getRequiredRendererProps(orgValue+"_icon",tableContext, false));
			}
		}else if("DESCRIPTION1".equals(columnAlias)){
			  super.renderCell(context);
			  String orgColValue = (String) context.getAssociatedPropertyValue("DESCRIPTION1");
			  int orgValue = (Integer) context.getAssociatedPropertyValue("DISCOVERYSTATUS");
			  // For code 3 the failure reason depends on whether the stored text mentions telnet.
			  if(orgValue == 3){
				  if(orgColValue!=null && orgColValue.contains("telnet"))
					  orgColValue = I18NUserUtil.getMsg("java.Discovery.ResourceDiscoveryStatus.Failure_Reason_Linux");
				  else
					  orgColValue = I18NUserUtil.getMsg("java.Discovery.ResourceDiscoveryStatus.Failure_Reason");
			  }
			  else if(orgValue == 2)
			  {
				  // For code 2 the text becomes a connection-mode label when it mentions telnet or
				  // SSH, and is kept as stored otherwise.
				  if(orgColValue!=null && orgColValue.contains("telnet"))
					  orgColValue =  I18NUserUtil.getMsg("java.discovery.linux.mode.telnet");
				  else if(orgColValue!=null && orgColValue.contains("SSH"))
					  orgColValue =  I18NUserUtil.getMsg("java.discovery.linux.mode.ssh");
			  }
			  columnProperties.put("VALUE", orgColValue);
		}else if("CHECKBOX".equals(columnAlias)){
				JSONObject valueJson = new JSONObject();
				// The row checkbox is enabled only for discovery status 2.
				valueJson.put("disabled", ((Integer)context.getAssociatedPropertyValue("DISCOVERYSTATUS")) != 2);
				columnProperties.put("VALUE", valueJson);
		}else if(("INVOKEDBY").equals(columnAlias)){

			// Scheduled runs show the schedule name and manual runs the user name; either falls
			// back to N/A when null or empty.
			boolean isSchedule = (Boolean)context.getAssociatedPropertyValue("ISSCHEDULE");
			
			String invokedBy = I18NUserUtil.getMsg("java.AddAccountAction.NA");
			
			if(isSchedule){
				
				String schName = (String)context.getAssociatedPropertyValue("SCHEDULE_NAME");
				
				if(schName!=null && !"".equals(schName)){
					invokedBy = schName;
				}
			}else{
				
				String userName = (String)context.getAssociatedPropertyValue("NAME");
				
				if(userName!=null && !"".equals(userName)){
					invokedBy = userName;
				}
			}
			
			columnProperties.put("VALUE",invokedBy);

		}else if(("INVOKEDFROM").equals(columnAlias)){

			// Shows Schedule for scheduled runs and User otherwise.
			boolean isSchedule = (Boolean)context.getAssociatedPropertyValue("ISSCHEDULE");
			
			String invokedFrom = I18NUserUtil.getMsg("jsp.resources.discovery.User");
			
			if(isSchedule){				
				invokedFrom = I18NUserUtil.getMsg("java.PasswordRotationController.Schedule");
			}
			
			columnProperties.put("VALUE",invokedFrom);

		}
		
	}
	
}

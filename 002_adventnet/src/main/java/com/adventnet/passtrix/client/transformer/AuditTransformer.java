/*
 * Renders one cell of an audit table by running the default rendering first, then recomputing a
 * display value and an optional tooltip from the row's associated properties, picked by view id
 * and column alias. The ownership-change view, the task audit view and all other views each take
 * their own branch. Timestamp columns on four views are then reformatted with the configured audit
 * date format, overriding what the branch produced. Last, the value and tooltip are written into
 * the rendered attribute map, laid out differently for client-side (ember) views. The LUSER column
 * also passes its computed status to PMPUtils.setSessionStatus.
 */
package com.adventnet.passtrix.client.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.AuditUtils;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.ProductUtil;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.mobileapi.PMPAPIUtil;
import com.adventnet.passtrix.role.Roles;

import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class AuditTransformer extends DefaultTransformer{

	@Override
	public void renderCell(TransformerContext context) throws Exception{

		// This is the live attribute map of the cell, so every put below changes what is rendered.
		HashMap<String,Object> columnProperties =context.getRenderedAttributes();

		String viewName = context.getViewContext().getUniqueId();

		boolean isEmberView    = context.getViewContext().isCSRComponent();

		String columnAlias     = context.getPropertyName();

		String tip             =  null  ;

		String colValue        = null   ;

		int renderType			= context.getViewContext().getRenderType();

		// Must run before the branches: the ownership view, ember views and some MSP dashboard
		// columns read "VALUE" from the map it fills.
		super.renderCell(context);
		/**
		 * in OwnershipChangedAudit
		 */
		if("OwnershipChangedAudit".equals(viewName)){

			String ResourceTransferedFrom = I18NUserUtil.getMsg("java.ChangeOwner.Resources_transfered_from_oldUser_0");

			// Drops the localized prefix by its length, so a 30-character prefix leaves the text
			// from index 30 on; the stored value must be at least that long or substring throws.
			colValue =  ((String)columnProperties.get("VALUE")).substring(ResourceTransferedFrom.length());

		}
		//In case of TaskAudit View
		else if("TaskAudit".equals(viewName)){

			String schName = (String)context.getAssociatedPropertyValue("TaskAudit.TASKNAME");

			if("TaskAudit.TASKNAME".equals(columnAlias)){

				colValue = schName;

				// LDAP sync task names carry a provider URL: for a name containing
				// "URL:hostA,rest", split[1] is "hostA,rest" and split1[0] is "hostA", giving the
				// message plus ":hostA".
				if(schName.contains(I18NUserUtil.getMsg("java.LDAPUserSyncTask.LDAP_Sync_for_Provider_URL"))){

					String[] split = schName.split("URL:");

					String[] split1 = split[1].split(",");

					String displayMsg = I18NUserUtil.getMsg("java.LDAPUserSyncTask.LDAP_Sync_for_Provider_URL")+":"+split1[0];

					// Outside render type 4 the full task name is shown; under type 4 the short
					// message is shown and the full name becomes the tooltip.
					if(renderType != 4){
						colValue = schName;
					}else{
						tip = schName;
						colValue = displayMsg;
					}
				}

				String associatedPropertyValue = (String)context.getAssociatedPropertyValue("TaskAudit.SCHEDULENAME");

			}

			if("TaskAudit.STATUS".equals(columnAlias)){
				String orgColValue = (String) context.getAssociatedPropertyValue("TaskAudit.STATUS");
				colValue = orgColValue;
				tip =colValue;

				// Bulk and group password reset tasks get a fixed explanatory tooltip, only under
				// render type 4.
				if(schName.equals(I18NUserUtil.getMsg("java.BulkPasswordChangeUtil.Bulk_Password_Reset")) || schName.indexOf(I18NUserUtil.getMsg("java.AuditUtils.Password_Reset_for_Group")) != -1){
					if(renderType == 4){
						tip = I18NUserUtil.getMsg("java.GeneralTransformer.TaskAudit.status_tool_tip");
					}
				}

				else if((schName.equals(I18NUserUtil.getMsg("java.AuditUtils.Scheduled_Backup")) || schName.equals(I18NUserUtil.getMsg("jsp.xmlhttp.AjaxResponse.Instant_Database_Backup"))) && (orgColValue.equals(I18NUserUtil.getMsg("java.EventLoggingUtils.Failure")))){
					// A failed scheduled or instant backup gets its failure reason appended
					// inline, or moved into the tooltip under render type 4.
					if(renderType != 4){
						colValue = I18NUserUtil.getMsg("java.EventLoggingUtils.Failure")+".  "+I18NUserUtil.getMsg("java.GeneralTransformer.InstantBackup_Failure_Reason");
					}else{
						tip = I18NUserUtil.getMsg("java.GeneralTransformer.InstantBackup_Failure_Reason");
						colValue = I18NUserUtil.getMsg("java.EventLoggingUtils.Failure");
					}
				}
			}

		}
		else{
			String org_ColValue			= null;

			// Picks the raw value: ember views and the LENGTH column reuse what the superclass
			// rendered, as do CLIENTTYPE and LASTACCESSEDTIME on the three MSP dashboard views; on
			// other views those two columns keep a null raw value.
			if(isEmberView || "LENGTH".equals(columnAlias)){
				org_ColValue = (String) columnProperties.get("VALUE");
			}
			else if(!(isEmberView) && "CLIENTTYPE".equals(columnAlias)){
				if(("MSPResourceAuditDashBoard".equals(viewName) ||"MSPUserAuditDashBoard".equals(viewName) || "MSPConnectionAuditDashBoard".equals(viewName))){
					org_ColValue = (String) columnProperties.get("VALUE");
				}
			}
			else if(!(isEmberView) && "LASTACCESSEDTIME".equals(columnAlias)){
				if(("MSPResourceAuditDashBoard".equals(viewName) ||"MSPUserAuditDashBoard".equals(viewName) || "MSPConnectionAuditDashBoard".equals(viewName))){
					org_ColValue = (String) columnProperties.get("VALUE");
				}
			}
			else{
				org_ColValue = (String) context.getPropertyValue();
			}

			String operationType     = (String) context.getAssociatedPropertyValue("UserAudit.OPERATIONTYPE");
			colValue                 = (String) org_ColValue;

			// Qualified UserAudit columns are tried first, then the unqualified ones; the ""
			// fallback leaves operationType non-null for the equals calls below.
			if(operationType == null){
				operationType = context.getAssociatedPropertyValue("OPERATIONTYPE") != null ? context.getAssociatedPropertyValue("OPERATIONTYPE").toString() : "";
			}

			String reason            = (String) context.getAssociatedPropertyValue("UserAudit.REASON");
			if(reason == null){
				reason = (String) context.getAssociatedPropertyValue("REASON");
			}
			if("OPERATEDBY".equals(columnAlias)){

				String loginUser = (String) context.getAssociatedPropertyValue("LUSER");

				// On user audit views a blank login name becomes "N/A", which selects the Not
				// Applicable text below.
				if(viewName.equals("MSPUserAudit") || viewName.equals("MSPUserAuditDashBoard")){

					if(loginUser == null || loginUser.equals("")){
						loginUser = "N/A";
					}
				}
				
				// With no login name at all, the operator name itself is used.
				if(loginUser == null){
					loginUser = org_ColValue;
				}
				
				// Outside type 4 this shows Not Applicable for an N/A login or SYSTEM operator,
				// else "operator - login". Under type 4 the operator stays visible and the tooltip
				// holds the login name plus the client type when known.
				if(renderType != 4){
					if(loginUser != null && (loginUser.equals("N/A") || loginUser.equals("Not Applicable")) || "SYSTEM".equalsIgnoreCase(org_ColValue)){
						colValue = I18NUserUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable");
					}else{
						colValue = org_ColValue+" - "+loginUser;
					}
				}else if(loginUser != null && !loginUser.equals("N/A")){
					columnProperties.put("TRIMMED_VALUE",colValue);
					tip = I18NUserUtil.getMsg("java.GeneralTransformer.Login_name_")+loginUser;
					Integer cliType = (Integer)context.getAssociatedPropertyValue("CLIENTTYPE");
					if(cliType!=null)
					{
						tip=tip+", "+I18NUserUtil.getMsg("java.AuditTransformer.accessed_from")+" "+PMPAPIUtil.getClientType(cliType);
					}
				}
			}
			else if("USERNAME".equals(columnAlias) || "NAME".equals(columnAlias)){
				String user = (String)context.getAssociatedPropertyValue("UserAudit.USERNAME");
				if(user == null){
					user = (String)context.getAssociatedPropertyValue("USERNAME");
				}
				// Same pattern as OPERATEDBY, but under type 4 no tooltip is set for
				// user-group-added operations.
				if(renderType != 4){
					if(user != null && !user.equals("N/A") && !user.equals("Not Applicable")){
						colValue = org_ColValue+" - "+user;
					}else{
						colValue = I18NUserUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable");
					}
				}else if(user != null && !user.equals("N/A") && !user.equals("Not Applicable") && !operationType.equals(AuditConstants.userGroupAdded)){
					columnProperties.put("TRIMMED_VALUE",colValue);
					tip = I18NUserUtil.getMsg("java.GeneralTransformer.Login_name_")+user;
				}
			}
			else if("SERVER_DNS".equals(columnAlias)){
				String server = (String)context.getAssociatedPropertyValue("SERVER_DNS");
				if(server == null)
				{
					colValue = I18NUserUtil.getMsg("java.AddAccountAction.NA");
				}
			}
			else if("LUSER".equals(columnAlias)){
				// Status is built in override order: Failure, then a server label when the session
				// ran on the other server role, then Success if recorded content length is
				// positive. Otherwise it is Processing if the named file exists and is non-empty.
				colValue = I18NUserUtil.getMsg("java.EventLoggingUtils.Failure");
				String auditID= context.getAssociatedPropertyValue("AUDITID").toString();

				if(!ClientUtil.isSlaveServer() && PMPUtils.isSecondarySession(auditID)){
					colValue = I18NUserUtil.getMsg("jsp.audit.resourceaudit.ResourceAudit.secondaryserver");
				}
				if(ClientUtil.isSlaveServer() && !PMPUtils.isSecondarySession(auditID)){
					colValue = I18NUserUtil.getMsg("jsp.audit.resourceaudit.ResourceAudit.primaryserver");
				}
				Long contentLen = (Long)context.getAssociatedPropertyValue("LENGTH");
				if(contentLen > 0){
					colValue = I18NUserUtil.getMsg("java.LDAPUserSyncTask.Success");
				}else{
					String fileName = (String)context.getAssociatedPropertyValue("FILENAME");

					if(fileName != null)
					{
						File file = new File(fileName);
						if(file.exists() && file.length() > 0)
						{
							colValue = I18NUserUtil.getMsg("jsp.resources.passwordreset.ChangePassword.Processing");
						}
					}
				}
				// The computed label is also handed on as the session status, not just displayed.
				PMPUtils.setSessionStatus(colValue);
			}
			else if("OPERATIONTYPE".equals(columnAlias)){

				// An empty reason or "-" counts as no reason; otherwise it is appended inline, or
				// put in the tooltip with newlines flattened under type 4.
				colValue = ProductUtil.getProdDetailsUpdatedProperty(colValue);
				if(reason != null && !reason.isEmpty() && !reason.equals("-")){
					if(renderType == 4){
						reason=reason.replaceAll("\n"," "); 
						columnProperties.put("TRIMMED_VALUE",colValue);
						tip = reason;
					}else{
						colValue = colValue+" - "+reason;
					}
				}

			}
			else if("REASON".equals(columnAlias)){
				// Reason shows "N/A" when missing or for user-deleted operations; only type 4 with
				// a real reason reaches the tooltip path.
				colValue = reason;
				if(reason == null){
					colValue = "N/A";
				}else if(AuditConstants.userDeleted.equals(operationType)){
					colValue = "N/A";
				}else if(!reason.isEmpty() && !reason.equals("-") && (renderType == 4)){
					if(!viewName.equals("ResourceAuditForReport") && !viewName.equals("UserAuditForReport")){
						// The regex matches the literal two characters backslash and n, which are
						// removed; real newlines become spaces on the next line.
						reason = reason.replaceAll("\\\\n", "");
						reason=reason.replaceAll("\n"," "); 
						colValue = reason;
					}
					tip = reason;

					if (isEmberView)
					{
						columnProperties.put("TRIMMED_VALUE",colValue);
					}
					else
					{
						// Non-ember views cut long reasons: a 25-character reason becomes its
						// first 21 characters plus "...", 24 in all. Ember views get the full
						// text.
						if(reason.length()>20)
						{
							String trimMsg = reason.substring(0,21)+"...";
							columnProperties.put("TRIMMED_VALUE",trimMsg);
						}	
						else
						{
							columnProperties.put("TRIMMED_VALUE",colValue);
						}
					}
				}
			}
			else if("CLIENTTYPE".equals(columnAlias)){
				Integer cliType = (Integer)context.getAssociatedPropertyValue("CLIENTTYPE");
				colValue = PMPAPIUtil.getClientType(cliType);
			}
			else if("HELPDESKREQUESTID".equals(columnAlias)){
				if("".equals(colValue) || colValue==null){
					colValue = I18NUserUtil.getMsg("java.AddAccountAction.NA");
				}
			}
			else if("LENGTH".equals(columnAlias)){
				long contentLen = (Long) context.getAssociatedPropertyValue("LENGTH");

				// True unless this is render type 4 on an ember view.
				if((renderType!=4) || !(isEmberView)){
					colValue = I18NUserUtil.getMsg("java.ChartController.RecordedFileAvailable");
					if(contentLen <= 0){
						colValue = I18NUserUtil.getMsg("java.ChartController.RecordedFileUnavailable");
					}
				}
			}
			else if("ChatHistory".equals(columnAlias))
			{
				if((renderType != 4 ||!(isEmberView)))
				{
					Long msgId =  (Long) context.getAssociatedPropertyValue("MSGID");
					String type = (String) context.getAssociatedPropertyValue("TYPE");
					HttpServletRequest request = context.getViewContext().getRequest();
					// For SSH, Telnet and SQL sessions the message labels appear only to users
					// holding the RemoteSessionActive feature role; others see "-".
					boolean isFeatureEnabled1 = request.isUserInRole(Roles.FeatureRole.get("RemoteSessionActive").roleName);
					if("SSH".equals(type) || "Telnet".equals(type)|| "SQL".equals(type))
					{
						if(msgId != null && msgId != 0)
						{
							colValue = "-";
							if(isFeatureEnabled1)
							{
								colValue = I18NUserUtil.getMsg("java.ChartController.MessagesAvailable");
							}
						}
						else
						{
							colValue = "-";
							if(isFeatureEnabled1)
							{
								colValue = I18NUserUtil.getMsg("java.ChartController.NoMessagesAvailable");
							}
						}
					}
				}

			}
			else if("ShadowSession".equals(columnAlias)){
				// Shadow session cells show "-" except under render type 4.
				if(renderType != 4){
					colValue = "-";
				}
			}	
				
		}

		// Runs after every branch, so for these columns on these four views the formatted date
		// replaces any earlier value.
		if("LASTACCESSEDTIME".equals(columnAlias) || "TaskAudit.SCHEDULE_START_TIME".equals(columnAlias) || "TaskAudit.SCHEDULE_FINISH_TIME".equals(columnAlias) ){			
			if( ("MSPResourceAudit".equals(viewName) || "MSPUserAudit".equals(viewName) || "TaskAudit".equals(viewName) || "ACRecordedSession".equals(viewName) )
					 ){
				String audit="ResourceAudit";
				if(viewName!=null && "MSPResourceAudit".equals(viewName)){
					audit="ResourceAudit";
				}else if(viewName!=null && "MSPUserAudit".equals(viewName)){
					audit="UserAudit";
				}else if(viewName!=null && "TaskAudit".equals(viewName)){
					audit="TaskAudit";
				}else if(viewName!=null && "ACRecordedSession".equals(viewName)){
					audit="RecordedSessionsAudit";
				}
				
				Timestamp date=(Timestamp)context.getAssociatedPropertyValue(columnAlias);
				// The stored format number is 1-based: "2" selects AUDIT_DATE_FORMAT[1].
				String dateformatNo = AuditUtils.getAuditPurgeDateFormat(audit,false);
				String date_format =AuditConstants.AUDIT_DATE_FORMAT[(int) (Long.valueOf(dateformatNo)-1)];
				SimpleDateFormat formatter=new SimpleDateFormat(date_format);
				colValue=formatter.format(date); 
			}
		}

		// Ember views keep the value visible and add the tooltip beside it; other views blank the
		// visible value whenever a tooltip exists.
		if(isEmberView){

			columnProperties.put("VALUE",colValue);	

			if(tip != null){
				columnProperties.put("ACTUAL_VALUE",tip);
				columnProperties.put("MESSAGE_DISPLAYER", "showMessageOnTextMouseOver");
			}
		}
		else{

			if(tip == null){
				columnProperties.put("VALUE",colValue);
			}else{
				columnProperties.put("ACTUAL_VALUE",tip);
				columnProperties.put("VALUE"," ");
				columnProperties.put("MESSAGE_DISPLAYER", "pmpShowMessageOnTextMouseOver");
			}
		}
	}
}

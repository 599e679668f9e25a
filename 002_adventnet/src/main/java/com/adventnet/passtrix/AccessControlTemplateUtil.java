/*
 * Reads and updates rows of the Ptrx_AccesscontrolTemplate table, keyed by TEMPLATECONSTANTID, and
 * supplies each template's built-in default message from AccessControlConstants. Callers can fetch
 * a template's stored name and message, either alone or packed into JSON with the default message,
 * and can overwrite the stored MESSAGE. An update first needs the edition to support the
 * AccessControl_Authorize feature role, and it is followed by an audit record naming the current
 * user and host. Error handling differs by method: some return null, one rethrows, and the updater
 * reports failure through an IS_SUCCESS flag.
 */
package com.adventnet.passtrix;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.role.Roles;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AccessControlTemplateUtil {
	private static Logger logger = Logger.getLogger(AccessControlTemplateUtil.class.getName());
	
	/**
	 * Walks every matching row and keeps the last TEMPLATENAME, so if an id has duplicate rows the
	 * final one wins. It returns null both when nothing matches and when the query fails, despite
	 * the throws clause.
	 */
	public static String getTemplateName(Long dummyTemplateId) throws Exception {
		String tempName = null;
		try {
			Column column = new Column("Ptrx_AccesscontrolTemplate","TEMPLATECONSTANTID");
			Criteria crit = new Criteria(column,dummyTemplateId,QueryConstants.EQUAL);
			DataObject dataObj = PersistenceHandler.getObjects("Ptrx_AccesscontrolTemplate",crit);
			if(dataObj.containsTable("Ptrx_AccesscontrolTemplate")){
				Iterator tempIterator = dataObj.getRows("Ptrx_AccesscontrolTemplate");
				while(tempIterator.hasNext()){
					Row tempRow = (Row)tempIterator.next();
					tempName = (String)tempRow.get("TEMPLATENAME");
				}
			}
		}catch(Exception tempexp){
			logger.log(Level.SEVERE, tempexp.getMessage());			
			return null;
		}
		return tempName;
	}
	
	public static JSONObject addAccessControlTemplateDetails(Long dummyTemplateId,String message,String templateName) throws Exception {
		JSONObject updateAccessControltemplateJson = new JSONObject();
		// The edition check runs before any database work. Unsupported editions get IS_SUCCESS
		// false, with no update and no audit.
		if(!Roles.FeatureRole.get("AccessControl_Authorize").isEditionSupported()) {
			updateAccessControltemplateJson.put("IS_SUCCESS",false);
			return updateAccessControltemplateJson;
		}
		try{
			String userName = AuthUtil.getUserCredential().getLoginName();
			String ipAddress= ClientUtil.getRemoteHost(AuthUtil.getUserCredential().getHostName());
			
			Column column = new Column("Ptrx_AccesscontrolTemplate","TEMPLATECONSTANTID");
			Criteria crit = new Criteria(column,dummyTemplateId,QueryConstants.EQUAL);
			DataObject dataObj = PersistenceHandler.getObjects("Ptrx_AccesscontrolTemplate",crit);
			// Only updates an existing row; a template id with no row is not inserted.
			if(dataObj.containsTable("Ptrx_AccesscontrolTemplate")){
				UpdateQueryImpl query = new UpdateQueryImpl("Ptrx_AccesscontrolTemplate");
				query.setCriteria(crit);
				query.setUpdateColumn("MESSAGE",message);
				PersistenceHandler.persistence.update(query);
			}
			// The audit is written whether or not a row matched, and it uses the templateName
			// passed in rather than the stored name.
			PersistenceHandler.resourceAudit(I18NUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"),I18NUtil.getMsg("java.AddAccountAction.NA"),userName,ipAddress,AuditConstants.accessControlTemplateModified,I18NUtil.getMsg(I18NUtil.getDefaultResourceBundle(),"java.AuditConstants.AccessControl_Template_Modifie_for_templateName",new String[]{templateName}));
			updateAccessControltemplateJson.put("IS_SUCCESS",true);
			return updateAccessControltemplateJson;
		}catch(Exception tempexp){
			// The error is not rethrown; control falls through to the IS_SUCCESS false result
			// below.
			tempexp.printStackTrace();
		}
		updateAccessControltemplateJson.put("IS_SUCCESS",false);
		return updateAccessControltemplateJson;
	}
	
	public static JSONObject getTemplateDetailsJson(Long templateDummyId) throws Exception {
		JSONObject templateDetailsJson = new JSONObject();
		String message = null ;
		// Computed outside the try, so the default message is present even when the table lookup
		// finds no row.
		String defaultTemplatemsg = getDefaultTemplateMsg(templateDummyId);
		String templateName = null;
		try{
			Column column = new Column("Ptrx_AccesscontrolTemplate","TEMPLATECONSTANTID");
			Criteria crit = new Criteria(column,templateDummyId,QueryConstants.EQUAL);
			DataObject dataObj = PersistenceHandler.getObjects("Ptrx_AccesscontrolTemplate",crit);
			if(dataObj.containsTable("Ptrx_AccesscontrolTemplate")){
				// Only the first row for the id is read.
				Row tempRow = dataObj.getRow("Ptrx_AccesscontrolTemplate");
				message = (String)tempRow.get("MESSAGE");
				templateName = (String)tempRow.get("TEMPLATENAME");
			}
			// The org.json put call drops a key whose value is null, so when no row matches,
			// templateName and message are missing from the result rather than set to null.
			templateDetailsJson.put("templateName",templateName);
			templateDetailsJson.put("defaultTemplatemsg",defaultTemplatemsg);
			templateDetailsJson.put("message",message);
		}catch(Exception tempexp){
			logger.log(Level.SEVERE, tempexp.getMessage(), tempexp);
			// Unlike the other readers in this class, this one logs the error and then rethrows
			// it.
			throw tempexp;
		}		
		return templateDetailsJson;
	}
	
	public static String getTemplateDetails(Long templateDummyId) throws Exception {
		String message = null ;
		try{
			Column column = new Column("Ptrx_AccesscontrolTemplate","TEMPLATECONSTANTID");
			Criteria crit = new Criteria(column,templateDummyId,QueryConstants.EQUAL);
			DataObject dataObj = PersistenceHandler.getObjects("Ptrx_AccesscontrolTemplate",crit);
			if(dataObj.containsTable("Ptrx_AccesscontrolTemplate")){
				Row tempRow = dataObj.getRow("Ptrx_AccesscontrolTemplate");
				message = (String)tempRow.get("MESSAGE");
			}
		}catch(Exception tempexp){
			// The error is swallowed here, so callers see null both for a missing row and for a
			// failed query.
			logger.log(Level.SEVERE, tempexp.getMessage());
		}
		return message;
	}
	
	public static String getDefaultTemplateMsg(Long dummyTemplateId) throws Exception {
		String templateMess=null;
		// Each comparison unboxes the Long, so a null id throws NullPointerException, and any id
		// outside 1 to 9 returns null. For example, 3 gives PASSREQAUTOAPPROVALMESS and 9 gives
		// PASSCHKINMESS.
		if(dummyTemplateId == 1){
			templateMess = AccessControlConstants.PASSREQMESS;
		}
		if(dummyTemplateId == 2){
			templateMess = AccessControlConstants.PASSREQWITHREASMESS;
		}
		if(dummyTemplateId == 3){
			templateMess = AccessControlConstants.PASSREQAUTOAPPROVALMESS;
		}
		if(dummyTemplateId == 4){
			templateMess = AccessControlConstants.PASSREQAUTOAPPROVALHELPDESKMESS;
		}
		if(dummyTemplateId == 5){
			templateMess = AccessControlConstants.PASSCHKOUTNOWCASEMESS;
		}
		if(dummyTemplateId == 6){
			templateMess = AccessControlConstants.PASSCHKOUTNOWCASEUNTIMEMESS;
		}
		if(dummyTemplateId == 7){
			templateMess = AccessControlConstants.PASSCHKOUTLATERCASEBEFMESS;
		}
		if(dummyTemplateId == 8){
			templateMess = AccessControlConstants.PASSCHKOUTLATERCASEAFTMESS;
		}
		if(dummyTemplateId == 9){
			templateMess = AccessControlConstants.PASSCHKINMESS;
		}
		return templateMess;
	}

}

/*
 * Builds the JSON models behind the bulk-edit forms for accounts and resources, and prunes
 * submitted custom-field values before they are saved. getModelAsJSON resolves the resource named
 * by the request to an OS type and sync type, derives flags that show or hide form sections, and
 * merges them into the view data returned by PasstrixClientDataController.
 * constructAdditionalFields turns the configured account custom-field labels into form-field
 * descriptors. requiredDataForResourceEdit fills a caller-supplied JSON with resource-type lists
 * and with resource and account descriptors, calling constructAdditionalFields for the account
 * part. updateResourceAdditionalFields edits a caller's value map and edited-field list in place.
 */
package com.adventnet.passtrix.client.controller;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.UserDefinedFields;
import com.adventnet.passtrix.client.dataUtility.PasstrixClientDataController;
import com.adventnet.passtrix.client.util.SQLPasswordUtil;
import com.adventnet.passtrix.resourcetype.ResourceTypeUtil;
import com.adventnet.passtrix.role.Roles;
import com.adventnet.passtrix.security.AuthorizationUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class BulkEditViewController extends DefaultViewController {

	/**
	 * Used only by updateResourceAdditionalFields, to log exceptions it catches instead of
	 * rethrowing.
	 */
	private static final Logger LOGGER = Logger.getLogger(BulkEditViewController.class.getName());

	/**
	 * Only the JSON model is customised; the view model update defers entirely to the parent.
	 */
	public void updateViewModel(ViewContext viewCtx) throws Exception {
		super.updateViewModel(viewCtx);
	}
	
	/**
	 * The "syncType" parameter is parsed as a resource id, so a missing or non-numeric value makes
	 * Long.parseLong throw before any lookup. The id is resolved step by step: resource name, then
	 * OS type, then OS id, then sync type, each result feeding the next call.
	 */
	public JSONObject getModelAsJSON(ViewContext viewContext) throws Exception {
		// defRule is the localized label of the Select placeholder, and "!" is the value paired
		// with it in the option lists below.
		String defRule =   I18NUtil.getMsg("jsp.admin.mailserver.mailserversettings.Select");
        String defRuleValue = "!";
        HttpServletRequest request = viewContext.getRequest();
        JSONObject modelJSON = new JSONObject();
        String viewName = viewContext.getModel().getViewName();
        // The CSRF cookie value is handed to the page as "pmpcp" so the form can send it back.
        String pmpcp = SecurityUtil.getCSRFCookie(request);
        Long resourceId = Long.parseLong(request.getParameter("syncType"));
		String resourceName = PersistenceHandler.getResourceName(resourceId);
		String osType = PersistenceHandler.getOSType(resourceName);
		Long osId = PersistenceHandler.getOsId(osType);
		String syncType = ResourceUtils.getSyncType(osId);
		String defaultRule = PersistenceHandler.getDefaultRule();
        String parentViewName = request.getParameter("parentViewName");
        String menuId = request.getParameter("menuId");
        // Each toggle is a {value, label} pair; the first pairs "!" with the Select label,
        // followed by "1" for enable and "0" for disable.
        List<String[]> toggles = new ArrayList<String[]>();
        toggles.add(new String[] {"!", defRule});
        toggles.add(new String[] {"1" , I18N.getMsg("pmp.vct.Enable_Auth")});
        toggles.add(new String[] {"0"  ,  I18N.getMsg("pmp.vct.Disable_Auth")});
        // Passing false fetches the account-side labels; updateResourceAdditionalFields makes the
        // same call for accounts and passes true for resources.
        ArrayList osResourceLabels = ResourceUtils.getTypeLabels(osId, false);
        // ruleNames starts with the "!" placeholder value followed by the custom rule names, and
        // is sent to the page as is under "ruleNames".
        ArrayList ruleNames = new ArrayList();
        ruleNames.add(defRuleValue);
        ruleNames.addAll(PersistenceHandler.getCustomRuleName());
        // Each flag is true only when the label list exists and lacks that label; a null list
        // makes both false. Example: labels ["PMP__ACC__Notes"] give containsNotes false and
        // containsPasswordPolicy true.
        boolean containsNotes = osResourceLabels != null && !osResourceLabels.contains("PMP__ACC__Notes");
        boolean containsPasswordPolicy = osResourceLabels != null && !osResourceLabels.contains("PMP__ACC__Password Policy");
        List<String[]> encodedRuleNames = new ArrayList<>();
        for(Object obj : ruleNames) {
           if(!obj.toString().equals(defRule)){
        	   encodedRuleNames.add(new String[] {IAMEncoder.encodeHTMLAttribute(obj.toString()), obj.toString()});
           }
        }
        ArrayList arr = new ArrayList(); 
        // Roles.FeatureRole.get must return an entry for this key, otherwise the call chain throws
        // NullPointerException.
        boolean featureRoleCheck = Roles.FeatureRole.get("RemoteSessionRecording_Windows").isEditionSupported();
        boolean sqlLogonCheck = SQLPasswordUtil.isSqlAutologonSupported(syncType);
        HashMap requestProperties = new HashMap();
        requestProperties.put("viewName", viewName);
        requestProperties.put("requestObject", request);
        // Both recording classes start as "hide" and switch to "pmpshow" when a matching
        // auto-logon helper is present.
        String notesClass = "";
        String rdpRecordClass = "hide";
        String cliRecordClass = "hide";
        // The helpers for the OS type choose which recording rows are shown; a null or empty list
        // leaves both hidden. Example: helpers ["SSH"] on a non-domain sync type keep the RDP row
        // hidden and show the CLI row. indexOf matches whole list elements, exactly like contains.
        ArrayList autoLogonHelper = PMPUtils.getAutoLogonHelper(osType, request);
        if ((autoLogonHelper != null) && (autoLogonHelper.size() > 0)) {
        	if(("windowsdomain").equalsIgnoreCase(syncType) || autoLogonHelper.indexOf("Windows Remote Desktop") != -1 ||
                    autoLogonHelper.contains("RDP Console Session")) {
                rdpRecordClass = "pmpshow";
            }
            if(("windowsdomain").equalsIgnoreCase(syncType) || autoLogonHelper.indexOf("Telnet") != -1 ||
                    autoLogonHelper.indexOf("SSH") != -1) {
                cliRecordClass = "pmpshow";
            }
            // Legacy SSH and SQL helpers each show the CLI row on their own, independently of the
            // check above.
            if(autoLogonHelper.contains("Legacy SSH")){
            	 cliRecordClass = "pmpshow";
            }
            if(autoLogonHelper.indexOf("SQL") != -1){
            	 cliRecordClass = "pmpshow";
            }
        }   
    	// For the PasswordTabBulkAccounts view, notes, password policy and both recording rows are
    	// forced visible and SQL auto-logon is turned off, overriding everything derived above.
    	if("PasswordTabBulkAccounts".equals(viewName)){
        	containsNotes = true;
        	containsPasswordPolicy = true;
        	rdpRecordClass = "pmpshow";
        	cliRecordClass = "pmpshow";
        	sqlLogonCheck = false;
        }
    	List<JSONObject> additionalFieldsJSON = constructAdditionalFields();
        // The categorised map must contain a "database" list; if it does not, get returns null and
        // contains throws NullPointerException.
        Map<String, List<String>> categorisedResourceTypes = ResourceTypeUtil.getCategorisedResourceTypes();
        List<String> dbResType = categorisedResourceTypes.get("database");
        boolean isDBResType = dbResType.contains(osType);
        boolean isAdditionalFieldsEmpty = additionalFieldsJSON.isEmpty();
        // The empty JSON created earlier is replaced here, and every key put afterwards overwrites
        // any key of the same name returned by getViewData.
        modelJSON = PasstrixClientDataController.getViewData(requestProperties);
        modelJSON.put("isDBResType", isDBResType);
        modelJSON.put("containsPasswordPolicy", containsPasswordPolicy);
        modelJSON.put("isAdditionalFieldsEmpty", isAdditionalFieldsEmpty);
        modelJSON.put("additionalFields", additionalFieldsJSON);
        modelJSON.put("layoutName", "components/bulkeditaccounts");
        modelJSON.put("templateName", "components/subForm");
        // "accountid" is always sent as an empty list from this method.
        modelJSON.put("accountid", arr);
        modelJSON.put("defRule", defRule);
        modelJSON.put("defaultRule", defaultRule);
        modelJSON.put("containsNotes", containsNotes);
        modelJSON.put("pmpcp", pmpcp);
        modelJSON.put("ruleNames", ruleNames);
        modelJSON.put("featureRoleCheck", featureRoleCheck);
        modelJSON.put("sqlLogonCheck", sqlLogonCheck);
        modelJSON.put("rdpRecordClass", rdpRecordClass);
        modelJSON.put("toggles", toggles);
        modelJSON.put("cliRecordClass", cliRecordClass);
        modelJSON.put("viewName", viewName);
        modelJSON.put("parentViewName", parentViewName);
        modelJSON.put("menuId", menuId);
		return modelJSON;
    }
	
	
	/**
	 * Emits one descriptor per non-blank label, in a fixed order: 9 char slots, 4 long slots, 3
	 * secret-char slots, 4 date slots, then 3 file slots. Any exception inside is rethrown as a
	 * RuntimeException with a fixed message.
	 */
	public static List<JSONObject> constructAdditionalFields() throws Exception {
		String defRule =   I18N.getMsg("jsp.admin.mailserver.mailserversettings.Select");
		List<JSONObject> additionalFieldsJson = new ArrayList<JSONObject>();
		try {
			HashMap valueHash =    UserDefinedFields.getCustomFieldLabels("Ptrx_AccountCustomAttribute",false);
			int i;
			
			// A char slot whose label is blank after trimming is skipped entirely and adds nothing
			// to the list.
			for (i = 1; i <= 9; i++) {
				String labelname_char = UserDefinedFields.getValueFromHash(valueHash, "labelname_char" + i);
				String defaultValue = "";
				defaultValue = UserDefinedFields.getValueFromHash(valueHash, "defaultvalue_char" + i);	
				JSONObject values = new JSONObject();
				if(!"".equals(labelname_char.trim()))
				{
					// The default value is split on commas: more than one token makes a select
					// with the Select/"!" option first and each trimmed token as an option,
					// otherwise a free input. Example: "Red, Green,Blue" gives a select with
					// options Red, Green and Blue; "Red" alone gives an input whose DefaultValue
					// is "Red".
					StringTokenizer  tokenBuilder = new StringTokenizer(defaultValue, ",");
					int count = tokenBuilder.countTokens();
					List<String[]> reqValues = new ArrayList<String[]>();
					reqValues.add(new String[] {defRule, "!"});
					values.put("name",labelname_char);
					values.put("colonId",labelname_char + "_colon");
					if (count > 1) 
					{
						while (tokenBuilder.hasMoreTokens()) 
						{
							String val = tokenBuilder.nextToken();
							val = val.trim();
							if (!val.equals(defaultValue)) 
							{
								reqValues.add(new String[] {val, val});
							}
						}
						// "type" is set only on char selects, never on char inputs or other slot
						// kinds.
						values.put("fieldName","select");
						values.put("type","text");
					} 
					else {
						values.put("fieldName","input");
					}
					values.put("index","accountdefaultvalue_char" + i);
					values.put("unDefValues", reqValues);
					values.put("DefaultValue", defaultValue);
					additionalFieldsJson.add(values);
				}
			}

			// Long slots follow the char pattern, but the placeholder value is
			// String.valueOf(Long.MIN_VALUE), i.e. "-9223372036854775808", the value
			// updateResourceAdditionalFields treats as unselected. A single default becomes a
			// "number" field, and every long descriptor carries isInput false.
			for (i = 1; i <= 4; i++)
			{
				String labelname_long =  UserDefinedFields.getValueFromHash(valueHash, "labelname_long" + i);
				String defaultValue_long = "";	
				defaultValue_long = UserDefinedFields.getValueFromHash(valueHash, "defaultvalue_long" + i);
				JSONObject values = new JSONObject();
				values.put("isInput", false);
				if (!"".equals(labelname_long.trim())) 
				{
					List<String[]> unDef = new ArrayList<String[]>();
					unDef.add(new String[] {defRule, String.valueOf(Long.MIN_VALUE)});
					StringTokenizer tokenBuilder = new StringTokenizer(defaultValue_long, ",");
					int count = tokenBuilder.countTokens();
					values.put("name",labelname_long);
					values.put("colonId",labelname_long + "_colon");
					if (count > 1) {
						while (tokenBuilder.hasMoreTokens()) {
							String val = tokenBuilder.nextToken();
							val = val.trim();
							if (!val.equals(defaultValue_long)) {
								unDef.add(new String[] {val, val});
							}
						}
						values.put("fieldName", "select");
					} else {
						values.put("fieldName","number");
					}
					values.put("index","accountdefaultvalue_long" + i);
					values.put("unDefValues", unDef);
					values.put("DefaultValue", defaultValue_long);
					additionalFieldsJson.add(values);
				}
			}

			// Secret-char slots become password fields whose element ids come from the slot
			// number. Example: slot 2 gives "Rule2", "simg2", "spasswordACC2" and
			// "accountdefaultvalue_schar2".
			for (i = 1; i <= 3; i++) {
				String labelname_schar =  UserDefinedFields.getValueFromHash(valueHash, "labelname_schar" + i);
				String defaultValue_schar = "";	
				defaultValue_schar = UserDefinedFields.getValueFromHash(valueHash, "defaultValue_schar" +i);
				JSONObject values = new JSONObject();
				values.put("isInput", false);
				if(!"".equals(labelname_schar.trim()))
				{
					values.put("name",labelname_schar);
					values.put("colonId",labelname_schar + "_colon");
					values.put("fieldName","password");
					values.put("Is",i);
					values.put("ruleIndex", "Rule" + i);
					values.put("SIMGIndex", "simg" + i);
					values.put("passwordIndex", "spasswordACC" + i);
					values.put("index","accountdefaultvalue_schar" + i);
					additionalFieldsJson.add(values);
				}    

			}

			// Date slots carry an index and calendar icon id, e.g. slot 3 gives
			// "accountdefaultvalue_date3" and "account_cal_icon3".
			for (i = 1; i <= 4; i++) {
				String labelname_date =  UserDefinedFields.getValueFromHash(valueHash, "labelname_date" + i);
				JSONObject values = new JSONObject();
				if (!"".equals(labelname_date.trim())) {
					values.put("name",labelname_date);
					values.put("colonId",labelname_date + "_colon");
					values.put("fieldName","date");
					values.put("index","accountdefaultvalue_date" + i);
					values.put("iconIndex","account_cal_icon" + i);
					additionalFieldsJson.add(values);
				}    
			}

			// Accounts read three file slots, whereas requiredDataForResourceEdit reads four for
			// resources; the index uses the "ACOLUMN_FILE" prefix.
			for (i = 1; i <= 3; i++) 
			{
				String labelname_file =UserDefinedFields.getValueFromHash(valueHash, "labelname_file" + i);
				JSONObject values = new JSONObject();
				if(!"".equals(labelname_file.trim()))
				{
					values.put("name",labelname_file);
					values.put("colonId",labelname_file + "_colon");
					values.put("index","ACOLUMN_FILE" + i);
					values.put("browseIndex","accountdefaultvalue_file" + i + "_BROWSE");
					values.put("fieldIndex","accountdefaultvalue_file" + i);
					values.put("fieldName","file");
					additionalFieldsJson.add(values);
				}
			}

		
		} catch (Exception e) {
			throw new RuntimeException("Error in constructing JSON");
		}
		
	return additionalFieldsJson;
	}


	/**
	 * Writes everything into the caller's json and returns nothing: encoded resource-type lists by
	 * category, resource and account custom-field descriptors, rule lists, toggles and request
	 * parameters. An exception from constructAdditionalFields or the lookups propagates to the
	 * caller.
	 */
	public static void requiredDataForResourceEdit(HttpServletRequest request,JSONObject json) throws Exception{
		String defRule =   I18N.getMsg("jsp.admin.mailserver.mailserversettings.Select");
		String defRuleValue = "!";
		// All six categories must be present in the map; a missing one makes the isEmpty calls
		// below throw NullPointerException.
		Map<String,List<String>> categorisedResourceTypes = ResourceTypeUtil.getCategorisedResourceTypes();
		int i;
		String ostype = null; 
		String parentViewName = request.getParameter("parentViewName");
        String menuId = request.getParameter("menuId");
		// The RESOURCEID values are read through AuthorizationUtil and put into the JSON unchanged
		// as "resIds".
		String[] resIds = AuthorizationUtil.getParameterValues(request, "RESOURCEID");
		String viewName = request.getParameter("viewName");
		List<String> osResType = categorisedResourceTypes.get("os");
		List<String> ciscoResType = categorisedResourceTypes.get("cisco");
		List<String> dbResType = categorisedResourceTypes.get("database");
		List<String> networkResType = categorisedResourceTypes.get("network");
		List<String> cloudResType = categorisedResourceTypes.get("cloud");
		List<String> otherResType = categorisedResourceTypes.get("other");
		List<String[]> toggles = new ArrayList<String[]>();
        toggles.add(new String[] {"!", defRule});
        toggles.add(new String[] {"1" , I18N.getMsg("pmp.vct.Enable_Auth")});
        toggles.add(new String[] {"0"  ,  I18N.getMsg("pmp.vct.Disable_Auth")});
		List<String> ruleNames = new ArrayList<>();
		List<String[]> encodedRuleNames = new ArrayList<>();
		ruleNames.add(defRuleValue);
		ruleNames.addAll(PersistenceHandler.getCustomRuleName());
		// Each name is paired with its HTML-attribute-encoded form; only entries equal to the
		// localized Select label are skipped, so the "!" entry is encoded too.
		for(String obj : ruleNames) {
		   if(!obj.toString().equals(defRule)){
			   encodedRuleNames.add(new String[] {IAMEncoder.encodeHTMLAttribute(obj.toString()), obj.toString()});
		   }
		}
		
		boolean isOsResTypesAvailable = !osResType.isEmpty();
		boolean isCiscoResTypesAvailable = !ciscoResType.isEmpty();
		boolean isDbResTypesAvailable = !dbResType.isEmpty();
		boolean isNetworkResTypesAvailable = !networkResType.isEmpty();
		boolean isCloudResTypesAvailable = !cloudResType.isEmpty();
		boolean isOtherResTypesAvailable = !otherResType.isEmpty();
		
		List<String[]> encOsResTypes = new ArrayList<String[]>();
		List<String[]> encCiscoResTypes = new ArrayList<String[]>();
		List<String[]> enDbResTypes = new ArrayList<String[]>();
		List<String[]> encNetworkResTypes = new ArrayList<String[]>();
		List<String[]> encCloudResTypes = new ArrayList<String[]>();
		List<String[]> encOtherResTypes = new ArrayList<String[]>();
		
	// Each category loop skips null entries and encodes every type twice: attribute-encoded as the
	// option value and HTML-encoded as the visible text. The key is put only for a non-empty
	// category, so a missing key means no types. Example: os ["Linux", null] yields one pair.
	if(isOsResTypesAvailable){
		for(i=0; i<osResType.size(); i++){
			ostype = osResType.get(i);
			if(ostype != null){
				String strs[] = {IAMEncoder.encodeHTMLAttribute(ostype),IAMEncoder.encodeHTML(ostype)};
				encOsResTypes.add(strs);
			 }
		}
		json.put("osResTypes", encOsResTypes);
	}
	if(isCiscoResTypesAvailable){
		for(i=0; i<ciscoResType.size(); i++){
			ostype = ciscoResType.get(i);
			if(ostype != null){
				String strs[] = {IAMEncoder.encodeHTMLAttribute(ostype),IAMEncoder.encodeHTML(ostype)};
				encCiscoResTypes.add(strs);
			 }
		}
		json.put("ciscoResTypes", encCiscoResTypes);
	}
	if(isDbResTypesAvailable){
		for(i=0; i<dbResType.size(); i++){
			ostype = dbResType.get(i);
			if(ostype != null){
				String strs[] = {IAMEncoder.encodeHTMLAttribute(ostype),IAMEncoder.encodeHTML(ostype)};
				enDbResTypes.add(strs);
			 }
		}
		json.put("dbResTypes", enDbResTypes);
	}
	if(isNetworkResTypesAvailable){
		for(i=0; i<networkResType.size(); i++){
			ostype = networkResType.get(i);
			if(ostype != null){
				String strs[] = {IAMEncoder.encodeHTMLAttribute(ostype),IAMEncoder.encodeHTML(ostype)};
				encNetworkResTypes.add(strs);
			 }
		}
		json.put("networkResTypes", encNetworkResTypes);
	}
	if(isCloudResTypesAvailable){
		for(i=0; i<cloudResType.size(); i++){
			ostype = cloudResType.get(i);
			if(ostype != null){
				String strs[] = {IAMEncoder.encodeHTMLAttribute(ostype),IAMEncoder.encodeHTML(ostype)};
				encCloudResTypes.add(strs);
			 }
		}
		json.put("cloudResTypes", encCloudResTypes);
	}
	if(isOtherResTypesAvailable){
		for(i=0; i<otherResType.size(); i++){
			ostype = otherResType.get(i);
			if(ostype != null){
				String strs[] = {IAMEncoder.encodeHTMLAttribute(ostype),IAMEncoder.encodeHTML(ostype)};
				encOtherResTypes.add(strs);
			 }
		}
		json.put("otherResTypes", encOtherResTypes);
	}
	
	List <JSONObject> resourceAdditionalFieldsJSON = new ArrayList<JSONObject>();
	// Resource custom fields use the same slot layout as constructAdditionalFields, but a select
	// keeps every token unfiltered and "fieldName" is put again for each token, always with the
	// same value.
	HashMap valueHash =  UserDefinedFields.getCustomFieldLabels("Ptrx_ResCustAtri", false);
	for (i = 1; i <= 9; i++) {
		String defaultValueChar = "";	
		defaultValueChar = UserDefinedFields.getValueFromHash(valueHash, "defaultvalue_char" + i);
		String labelname_char =  UserDefinedFields.getValueFromHash(valueHash, "labelname_char" + i);
		JSONObject values = new JSONObject();
		if(!"".equals(labelname_char.trim())) {
			StringTokenizer tokenBuilder = new StringTokenizer(defaultValueChar, ",");
			List<String[]> unDef = new ArrayList<String[]>();
			unDef.add(new String[] {defRule, "!"});
			values.put("name", labelname_char);
			values.put("colonId", labelname_char + "_colon");
			int count;
			count = tokenBuilder.countTokens();
			if (count > 1) {
				while (tokenBuilder.hasMoreTokens()) {
					String val = tokenBuilder.nextToken();
					val = val.trim();
					unDef.add(new String[] {val, val});
					values.put("fieldName","select");
				}
			} else {
				values.put("fieldName", "input");
			}
			values.put("index","resourcedefaultvalue_char" + i);
			values.put("unDefValues", unDef);
			values.put("DefaultValue", defaultValueChar);
			resourceAdditionalFieldsJSON.add(values);
		}    

	}

	// The long placeholder list is built before the label check, using the same Long.MIN_VALUE
	// string that updateResourceAdditionalFields treats as unselected.
	for (i = 1; i <= 4; i++) {
		String defaultValue_long = "";	
		defaultValue_long =   UserDefinedFields.getValueFromHash(valueHash, "defaultvalue_long" + i);
		String labelname_long =  UserDefinedFields.getValueFromHash(valueHash, "labelname_long" + i);
		JSONObject values = new JSONObject();
		List<String[]> unDef = new ArrayList<String[]>();
		unDef.add(new String[] {defRule, String.valueOf(Long.MIN_VALUE)});
		if(!"".equals(labelname_long.trim())) {  
			StringTokenizer tokenBuilder = new StringTokenizer(defaultValue_long, ",");
			int count = tokenBuilder.countTokens();
			values.put("name",labelname_long);
			values.put("colonId",labelname_long + "_colon");
			if(count > 1) {
				while(tokenBuilder.hasMoreTokens()) {
					String val = tokenBuilder.nextToken();
					val = val.trim();
					unDef.add(new String[] {val, val});
					values.put("fieldName","select");
				}
			}else {
				values.put("fieldName","number");
			}
			values.put("index","resourcedefaultvalue_long" + i);
			values.put("unDefValues", unDef);
			values.put("DefaultValue", defaultValue_long);
			resourceAdditionalFieldsJSON.add(values);
		}    
	}


	// "name" is put even for a blank label, but the descriptor is only added to the list when the
	// label is non-blank. Ids use "rule", "SIMG" and "spassword" plus the slot number, unlike the
	// account prefixes.
	for (i = 1; i <= 3; i++) {
		String labelname_schar = UserDefinedFields.getValueFromHash(valueHash, "labelname_schar" + i);
		String defaultValue_schar = "";	
		defaultValue_schar =  UserDefinedFields.getValueFromHash(valueHash, "defaultValue_schar" + i);
		JSONObject values = new JSONObject();

		values.put("name",labelname_schar);
		if(!"".equals(labelname_schar.trim())) {
			values.put("fieldName","password");
			values.put("colonId",labelname_schar + "_colon");
			values.put("Is",i);
			values.put("ruleIndex", "rule" + i);
			values.put("SIMGIndex", "SIMG" + i);
			values.put("passwordIndex", "spassword" + i);
			values.put("index", "resourcedefaultvalue_schar" + i);
			resourceAdditionalFieldsJSON.add(values);
		}    
	}

	// The icon id has an underscore before the number, e.g. slot 2 gives "resource_cal_icon_2".
	for (i = 1; i <= 4; i++) {
		String labelname_date =  UserDefinedFields.getValueFromHash(valueHash, "labelname_date" + i);
		JSONObject values = new JSONObject();
		if(!"".equals(labelname_date.trim())) {
			values.put("name",labelname_date);
			values.put("colonId",labelname_date + "_colon");
			values.put("fieldName","date");
			values.put("index","resourcedefaultvalue_date" + i);
			values.put("iconIndex","resource_cal_icon_" + i);
			resourceAdditionalFieldsJSON.add(values);
		}    
	}

	// Four resource file slots; every descriptor shares the fileId "file_name", and the index
	// "COLUMN_FILE" plus slot number is also a key pruned by updateResourceAdditionalFields.
	for (i = 1; i <= 4; i++) {
		String labelname_file =   UserDefinedFields.getValueFromHash(valueHash, "labelname_file" + i);
		JSONObject values = new JSONObject();
		if(!"".equals(labelname_file.trim())) {
			values.put("name",labelname_file);
			values.put("fileId","file_name");
			values.put("browseIndex","resourcedefaultvalue_file" + i + "_BROWSE");
			values.put("fieldIndex", "resourcedefaultvalue_file" + i);
			values.put("colonId",labelname_file + "_colon");
			values.put("fieldName","file");
			values.put("index","COLUMN_FILE" + i);
			resourceAdditionalFieldsJSON.add(values);
			}
	}

	String defaultRule = PersistenceHandler.getDefaultRule();
	// True only when the request user holds the role mapped to the UserAccount_Edit feature.
	boolean userInRoleCheckForAccount = request.isUserInRole(Roles.FeatureRole.get("UserAccount_Edit").roleName);
	List<JSONObject> accountAdditionalFieldsJSON = constructAdditionalFields();

	// validParentView is false when the parent view name is null or contains "GroupView".
	boolean validParentViewName = parentViewName != null && !parentViewName.contains("GroupView");
    json.put("validParentView", validParentViewName);
	json.put("encodedRuleNames", encodedRuleNames);
	json.put("ruleNames", ruleNames);
	json.put("resIds", resIds);
	json.put("isResourceAdditionalFieldsEmpty", resourceAdditionalFieldsJSON.isEmpty());
	json.put("isAccountAdditionalFieldsEmpty", accountAdditionalFieldsJSON.isEmpty());
	json.put("resourceAdditionalFields", resourceAdditionalFieldsJSON);
	json.put("accountAdditionalFields", accountAdditionalFieldsJSON);
	json.put("isOsResTypesAvailable", isOsResTypesAvailable);
    json.put("isCiscoResTypesAvailable", isCiscoResTypesAvailable);
    json.put("userInRoleCheckForAccount", userInRoleCheckForAccount);
	json.put("isDbResTypesAvailable", isDbResTypesAvailable);
	json.put("isNetworkResTypesAvailable", isNetworkResTypesAvailable);
	json.put("isCloudResTypesAvailable", isCloudResTypesAvailable);
	json.put("isOtherResTypesAvailable", isOtherResTypesAvailable);
	json.put("defaultRule", defaultRule);
	json.put("defRule", defRule);
	json.put("menuId", menuId);
	json.put("viewName", viewName);
	// The parent view name is JavaScript-encoded here, whereas getModelAsJSON puts it unencoded.
	json.put("parentViewName", IAMEncoder.encodeJavaScript(parentViewName));
	json.put("toggles", toggles);
	
	}
		// Drops custom field values that are hidden for the type or left empty/unselected, so they are not updated
		public static Row updateResourceAdditionalFields(Row row, HashMap valueHash, Long osId, boolean isAccount, List<String> editedFields){
			
        	// valueHash and editedFields are changed in place and the row is returned as passed
        	// in. Labels come from the account or resource table, and a label counts as hidden
        	// when the type's label list holds it with the prefix, e.g. isAccount with label
        	// "Owner" checks "PMP__ACC__Owner". On an exception it is logged, row is still
        	// returned, and removals made before the failure remain.
        	try{	
        		String defRule = "!";
	            String defNum = "-9223372036854775808";
        		ArrayList osResourceLabels = null;
            	HashMap udfHash = null;
            	String fieldType = "";
            	String fieldName = "";
            	String calIcon = "";
            	String fileFieldName ="";
            	String saveName = "";
            	// Long placeholders match either a Long equal to Long.MIN_VALUE or its string form
            	// defNum; an Integer or other numeric type never equals longMin.
            	Long longMin = Long.MIN_VALUE;
            	if(isAccount) {
            		fieldType = "PMP__ACC__";
            		udfHash = UserDefinedFields.getCustomFieldLabels("Ptrx_AccountCustomAttribute", false);
        			osResourceLabels = ResourceUtils.getTypeLabels(osId, false);
            	} else {
            		fieldType = "PMP__RES__";
            		udfHash = UserDefinedFields.getCustomFieldLabels("Ptrx_ResCustAtri", false);
        			osResourceLabels = ResourceUtils.getTypeLabels(osId, true);
        		}
            	
				for(int i=1; i<=9; i++){
					String labelname_char =  UserDefinedFields.getValueFromHash(udfHash,"labelname_char"+i);
					// A char slot is removed when hidden for the type, missing, empty, or still
					// holding the "!" placeholder; a slot with a blank label is still removed if
					// its value is missing. List.remove drops only the first occurrence of the
					// label from editedFields.
					if(( osResourceLabels != null && osResourceLabels.contains(fieldType+labelname_char)) || (valueHash.get("COLUMN_CHAR"+i) == null) || ("".equals(valueHash.get("COLUMN_CHAR"+i)) || (defRule.equals(valueHash.get("COLUMN_CHAR"+i))))){
						
						valueHash.remove("COLUMN_CHAR"+i);
						if(editedFields != null) {
							editedFields.remove(labelname_char);
						}
					}
				}
				
				for(int i=1; i<=4; i++){
					String labelname_long =  UserDefinedFields.getValueFromHash(udfHash,"labelname_long"+i);
					// Example: COLUMN_LONG2 holding "-9223372036854775808" or Long.MIN_VALUE is
					// removed, while 42L is kept unless the type hides the label.
					if(( osResourceLabels != null && osResourceLabels.contains(fieldType+labelname_long)) || (valueHash.get("COLUMN_LONG"+i) == null) || ("".equals(valueHash.get("COLUMN_LONG"+i)) || (longMin.equals(valueHash.get("COLUMN_LONG"+i)))  || (defNum.equals(valueHash.get("COLUMN_LONG"+i)) ) )){
						valueHash.remove("COLUMN_LONG"+i);
						if(editedFields != null) {
							editedFields.remove(labelname_long);
						}
					}
				}
				for(int i=1; i<=3; i++){
					String labelname_schar =  UserDefinedFields.getValueFromHash(udfHash,"labelname_schar"+i);
					// Secret-char, date and file slots have no placeholder value, so only hidden
					// labels and missing or empty values are removed.
					if(( osResourceLabels != null && osResourceLabels.contains(fieldType+labelname_schar)) || (valueHash.get("COLUMN_SCHAR"+i) == null) || ("".equals(valueHash.get("COLUMN_SCHAR"+i)))){
						valueHash.remove("COLUMN_SCHAR"+i);
						if(editedFields != null) {
							editedFields.remove(labelname_schar);
						}
					}
				}
				for(int i=1; i<=4; i++){
					String labelname_date =  UserDefinedFields.getValueFromHash(udfHash,"labelname_date"+i);
					if(( osResourceLabels != null && osResourceLabels.contains(fieldType+labelname_date)) || (valueHash.get("COLUMN_DATE"+i) == null) || ("".equals(valueHash.get("COLUMN_DATE"+i)))){
						valueHash.remove("COLUMN_DATE"+i);
						if(editedFields != null) {
							editedFields.remove(labelname_date);
						}
					}
				}
				for(int i=1; i<=4; i++){
					String labelname_file =  UserDefinedFields.getValueFromHash(udfHash,"labelname_file"+i);
					if(( osResourceLabels != null && osResourceLabels.contains(fieldType+labelname_file)) || (valueHash.get("COLUMN_FILE"+i) == null) || ("".equals(valueHash.get("COLUMN_FILE"+i)))){
						valueHash.remove("COLUMN_FILE"+i);
						if(editedFields != null) {
							editedFields.remove(labelname_file);
						}
					}
				}
			} catch(Exception e){
				LOGGER.log(Level.SEVERE, e.getMessage(),e);
			}
			return row;
		}
	}

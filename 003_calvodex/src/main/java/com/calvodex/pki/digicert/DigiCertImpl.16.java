package com.calvodex.pki.digicert;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.pki.admin.usermgmt.UserManagementUtil;
import com.calvodex.pki.api.impl.AuditAPI;
import com.calvodex.pki.audit.PKIOperations;
import com.calvodex.pki.util.PKILookupUtil;
import java.io.Serializable;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Imports DigiCert organizations into the local tables, links them to a stored DigiCert account
 * and records an audit entry for each import.
 */
public class DigiCertImpl implements Serializable{
    
    private static Logger logger = Logger.getLogger(DigiCertImpl.class.getName());
    private static String baseUrl = "https://www.digicert.com/services/v2/";
    /**
     * When true, an exception during the import also logs the whole API response next to the stack
     * trace.
     */
    static boolean debug = false;

     /**
      * Returns a map with "Status" ("Success" or "Failure") and a localized "Message". The key
      * must match a row in PKI_DIGICERT_ACCOUNT, because its account id and credential name are
      * read before the request is sent.
      */
     public HashMap populateOrganizationsTable(String key, String userName) {
        HashMap map = new HashMap();
        HashMap auditMap = new HashMap();
        PKIOperations.AuditTypes operation = null;
        // Starts as the failure reason. It changes only on the success paths, so an exception or a
        // response with neither "errors" nor "organizations" is audited as a failure.
        String reason = "digicert.organizations.failed";
        long doneBy = UserManagementUtil.getUserId(userName);
        String msg = "";
        String status = "Failure";
        String errorMessage = null;
        String key_params = null;
        String credName = null;
        JSONObject response = new JSONObject();
        HashMap accountMap = this.getLocalAccountId(key);
        String accountId = accountMap.get("accountId").toString();
        credName = accountMap.get("credName").toString();
        try {
            msg = I18N.getMsg(reason, new Object[]{});
            operation = PKIOperations.AuditTypes.DIGICERT_ORGANIZATIONS;
            Criteria criteria = null;
            String url = baseUrl +  "/organization?include_validation=true";
            response = getFromDigiCert(key, url);
            // All error messages are joined with commas. For example, errors "A" and "B" give
            // "A,B", which the audit later stores as "A,B::credName".
            if (response.has("errors")) {
                JSONArray errors = response.getJSONArray("errors");
                for (int i = 0; i < errors.length(); i++) {
                    JSONObject error = errors.getJSONObject(i);
                    String message = error.getString("message");
                    if (errorMessage == null) {
                        errorMessage = message;
                    } else {
                        errorMessage = errorMessage + "," + message;
                    }
                }
            } else  if(response.has("organizations")){
                key_params = credName;
                SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERT_ORGANIZATIONS"));
                queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ORGANIZATIONS", "*"));
                queryImpl.addSelectColumn(new Column("PKI_DIGICERTACCOUNTORGANIZATIONMAPPING", "*"));
                queryImpl.addJoin(new Join("PKI_DIGICERT_ORGANIZATIONS", "PKI_DIGICERTACCOUNTORGANIZATIONMAPPING", new String[]{"AUTO_ID"}, new String[]{"AUTO_ID"}, Join.LEFT_JOIN));
                DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);
                JSONArray orgArray = response.getJSONArray("organizations");
                if (orgArray.length() > 0) {
                    // The formats are created on every call instead of being shared. sourceFormat
                    // reads API timestamps as UTC, and localFormat uses the JVM default zone.
                    DateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); 
                    sourceFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    DateFormat localFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    for (int i = 0; i < orgArray.length(); i++) {
                        // A fresh data object is used for each organization, so each update writes
                        // only that organization's rows.
                        dobj = new WritableDataObject();
                        JSONObject org = orgArray.getJSONObject(i);
                        String id = org.get("id").toString();
                        String org_status = "";
                        String name = "";
                        String display_name = "";
                        boolean is_active = false;
                        String assumed_name = "";
                        String address = "";
                        String address2 = "";
                        String zip = "";
                        String city = "";
                        String state = "";
                        String country = "";
                        String telephone = "";
                        String container_id = "";
                        boolean is_hidden = false;
                        if (org.has("status") && org.get("status") != null) {
                            org_status = org.getString("status");
                        }
                        if (org.has("name") && org.get("name") != null) {
                            name = org.getString("name");
                        }
                        if (org.has("assumed_name") && org.get("assumed_name") != null) {
                            assumed_name = org.getString("assumed_name");
                        }
                        if (org.has("display_name") && org.get("display_name") != null) {
                            display_name = org.getString("display_name");
                        }
                        if (org.has("is_active") && org.get("is_active") != null) {
                            is_active = org.getBoolean("is_active");
                        }
                        if (org.has("address") && org.get("address") != null) {
                            address = org.getString("address");
                        }
                        if (org.has("address2") && org.get("address2") != null) {
                            address2 = org.getString("address2");
                        }
                        if (org.has("zip") && org.get("zip") != null) {
                            // toString accepts both numeric and string values for zip. The same
                            // applies to telephone and the container id.
                            zip = org.get("zip").toString();
                        }
                        if (org.has("city") && org.get("city") != null) {
                            city = org.getString("city");
                        }
                        if (org.has("state") && org.get("state") != null) {
                            state = org.getString("state");
                        }
                        if (org.has("country") && org.get("country") != null) {
                            country = org.getString("country");
                        }
                        if (org.has("telephone") && org.get("telephone") != null) {
                            telephone = org.get("telephone").toString();
                        }
                        if (org.has("container") && org.get("container") != null) {
                            JSONObject container = org.getJSONObject("container");
                            container_id = container.get("id").toString();
                        }
                        // The lookup is scoped by account. An organization that is already stored
                        // keeps its stored fields and validations. Only a missing link to this
                        // account is added.
                        HashMap isExistingMap = this.isDigicertOrganizationRowAlreadyExists(id, accountId);
                        boolean isExisting = Boolean.parseBoolean(isExistingMap.get("isExisting").toString());
                        if (isExisting) {
                            boolean isMappingRowExists = Boolean.parseBoolean(isExistingMap.get("isMappingRowExists").toString());
                            if (!isMappingRowExists) {
                                Row mappingRow = new Row("PKI_DIGICERTACCOUNTORGANIZATIONMAPPING");
                                String autoId = isExistingMap.get("autoId").toString();
                                mappingRow.set("ACCOUNT_ID_KMP", accountId);
                                mappingRow.set("AUTO_ID", autoId);
                                dobj.addRow(mappingRow);
                                PKILookupUtil.getPersistence().update(dobj);
                            }
                        } else {
                            Row orgRow = new Row("PKI_DIGICERT_ORGANIZATIONS");
                            orgRow.set("ADDRESS", address);
                            orgRow.set("ADDRESS2", address2);
                            orgRow.set("ASSUMED_NAME", assumed_name);
                            orgRow.set("CITY", city);
                            orgRow.set("CONTAINER_ID", container_id);
                            orgRow.set("COUNTRY", country);
                            orgRow.set("DISPLAY_NAME", display_name);
                            orgRow.set("ID", id);
                            orgRow.set("IS_ACTIVE", is_active);
                            // New organizations are always stored with IS_HIDDEN false.
                            orgRow.set("IS_HIDDEN", is_hidden);
                            orgRow.set("NAME", name);
                            orgRow.set("STATE", state);
                            orgRow.set("STATUS", org_status);
                            orgRow.set("TELEPHONE", telephone);
                            orgRow.set("ZIP", zip);
                            dobj.addRow(orgRow);
                            // The organization row must be written before its AUTO_ID is read.
                            // That AUTO_ID is the key that the mapping and validation rows refer
                            // to.
                            PKILookupUtil.getPersistence().update(dobj);
                            String auto_id = orgRow.get("AUTO_ID").toString();
                            Row mappingRow = new Row("PKI_DIGICERTACCOUNTORGANIZATIONMAPPING");
                            mappingRow.set("AUTO_ID", auto_id);
                            mappingRow.set("ACCOUNT_ID_KMP", accountId);
                            dobj.addRow(mappingRow);
                            PKILookupUtil.getPersistence().update(dobj);
                            // Validations are stored only when the organization row is new.
                            if (org.has("validations") && org.get("validations") != null) {
                                JSONArray validations = org.getJSONArray("validations");
                                for (int k = 0; k < validations.length(); k++) {
                                    Row validationRow = new Row("PKI_DIGICERT_ORGANIZATIONS_VALIDATION");
                                    JSONObject obj = validations.getJSONObject(k);
                                    String type = "";
                                    String validation_name = "";
                                    String description = "";
                                    String date_created = "";
                                    String validated_until = "";
                                    String validation_status = "";
                                    if (obj.has("type") && obj.get("type") != null) {
                                        type = obj.getString("type");
                                    }
                                    if (obj.has("name") && obj.get("name") != null) {
                                        validation_name = obj.getString("name");
                                    }
                                    if (obj.has("description") && obj.get("description") != null) {
                                        description = obj.getString("description");
                                    }
                                    if (obj.has("status") && obj.get("status") != null) {
                                        validation_status = obj.getString("status");
                                    }
                                    if (obj.has("date_created") && obj.get("date_created") != null) {
                                        date_created = obj.getString("date_created");
                                        // The UTC string is parsed to an instant, formatted in the
                                        // default zone and parsed back in that zone. For example,
                                        // 00:00:00 UTC becomes 05:30:00 in a UTC+5:30 JVM and
                                        // parses back to the same instant.
                                        Date utcDate = sourceFormat.parse(date_created);
                                        Date localDate = localFormat.parse(localFormat.format(utcDate));
                                        validationRow.set("DATE_CREATED", new Timestamp(localDate.getTime()));
                                    } else {
                                        // A missing date is stored as null instead of an empty
                                        // value.
                                        validationRow.set("DATE_CREATED", null);
                                    }
                                    if (obj.has("validated_until") && obj.get("validated_until") != null) {
                                        validated_until = obj.getString("validated_until");
                                        Date utcDate = sourceFormat.parse(validated_until);
                                        Date localDate = localFormat.parse(localFormat.format(utcDate));
                                        validationRow.set("VALIDATED_UNTIL", new Timestamp(localDate.getTime()));
                                    } else {
                                        validationRow.set("VALIDATED_UNTIL", null);
                                    }
                                    validationRow.set("DESCRIPTION", description);
                                    validationRow.set("NAME", validation_name);
                                    validationRow.set("STATUS", validation_status);
                                    validationRow.set("TYPE", type);
                                    validationRow.set("ORG_ID", id);
                                    validationRow.set("ORG_AUTO_ID", auto_id);
                                    dobj.addRow(validationRow);
                                }
                                // All of one organization's validation rows are written in a
                                // single update.
                                PKILookupUtil.getPersistence().update(dobj);
                            }
                        }
                    }
                    // Success is reported only after every organization is processed. If an
                    // exception happens partway through, the organizations already written stay
                    // stored, but the call reports Failure.
                    status = "Success";
                    reason = "digicert.organizations.success";
                    msg = I18N.getMsg(reason, new Object[]{});
                } else {
                    // An empty organization list still counts as a success, with a message of its
                    // own.
                    status = "Success";
                    reason = "digicert.orgsimport.noorgs";
                    msg = I18N.getMsg(reason, new Object[]{});
                }
            }
        } catch (Exception ex) {
            // The exception is logged and not rethrown, so the audit entry and the result map are
            // still produced.
            logger.log(Level.INFO, "Exception in DigiCertImpl populateOrganizationsTable:", ex);
            if (debug) {
                logger.log(Level.INFO, MessageFormat.format("populateOrganizationsTable Response: {0} ", response), ex);
            }
        }
        // API error messages override the reason set earlier and are stored in the audit
        // parameters ahead of the credential name.
        if (errorMessage != null) {
            reason = "digicert.organizations.failed.error";
            key_params = errorMessage + "::" + credName;
        }
        auditMap.put("reason", reason);
        auditMap.put("operation", operation);
        auditMap.put("key_params", key_params);
        auditMap.put("userName", userName);
        AuditAPI.getInstance().populatePKIAudit(auditMap);
        map.put("Status", status);
        map.put("Message", msg);
        return map;
    }
     
     /**
      * Returns "accountId" and "credName" from the first account row that matches the key. Returns
      * null when no row matches or the lookup throws.
      */
     public HashMap getLocalAccountId(String key){
        HashMap returnMap = new HashMap();
        try{
            Criteria criteria = new Criteria(new Column("PKI_DIGICERT_ACCOUNT", "KEY"), key, 0);
            DataObject dobj = PKILookupUtil.getPersistence().get("PKI_DIGICERT_ACCOUNT", criteria);
            if(dobj.isEmpty()){
                return null;
            }
            Row accountRow = dobj.getFirstRow("PKI_DIGICERT_ACCOUNT");
            returnMap.put("accountId", accountRow.get("ACCOUNT_ID"));
            returnMap.put("credName", accountRow.get("CREDENTIAL_NAME"));
            return returnMap;
        } catch(Exception ex){
            logger.log(Level.INFO, "Unable to get account Id from PKI_DIGICERT_ACCOUNTS:",ex);
        }
        return null;
    }
}

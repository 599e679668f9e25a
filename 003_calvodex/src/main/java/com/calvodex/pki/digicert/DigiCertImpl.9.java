package com.calvodex.pki.digicert;

import com.adventnet.authentication.util.AuthUtil;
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
import com.calvodex.pki.api.PKIApiAuthentication;
import com.calvodex.pki.api.impl.AuditAPI;
import com.calvodex.pki.audit.PKIOperations;
import com.calvodex.pki.framework.management.KmpTaskThreadMgmt;
import com.calvodex.pki.role.PKIRoles;
import com.calvodex.pki.util.PKIClientUtil;
import com.calvodex.pki.util.PKILookupUtil;
import java.io.Serializable;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Backs DigiCert product, domain, organization and account handling. Each method catches its own
 * exceptions and reports the outcome through the returned HashMap.
 */
public class DigiCertImpl implements Serializable {

    private static Logger logger = Logger.getLogger(DigiCertImpl.class.getName());

    /**
     * Lists DV SSL, SSL and client certificate products, each with the credential names linked to
     * it.
     */
    public HashMap getDigiCertProductsList() {
        HashMap map = new HashMap();
        String status = "Failure";
        String msg = "";
        JSONArray productsList = new JSONArray();
        try {
            if (PKIClientUtil.isKMP) {
                // On KMP only the Administrator role may list. Such a rejection returns just
                // Status and Message, with no list key.
                if (!PKIRoles.DefaultRoles.ADMINISTRATOR.roleName.equalsIgnoreCase(PKIApiAuthentication.getInstance().getUserRole())) {
                    map.put("Status", "Failure");
                    map.put("Message", "Authentication Failure");
                    return map;
                }
            }
            // The message is set before any lookup, so a later exception returns this text.
            msg = I18N.getMsg("digicert.fetchproductlist.failed", new Object[0]);
            Criteria criteria = null;
            DataObject dobj = PKILookupUtil.getPersistence().get("PKI_DIGICERT_PRODUCTS", criteria);
            // An empty product table leaves Status as Failure with an empty productsList.
            if (!dobj.isEmpty()) {
                String[] product_types = { "dv_ssl_certificate", "ssl_certificate", "client_certificate" };
                // 8: TYPE is one of product_types
                criteria = new Criteria(new Column("PKI_DIGICERT_PRODUCTS", "TYPE"), product_types, 8);
                Iterator itr = dobj.getRows("PKI_DIGICERT_PRODUCTS", criteria);
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    JSONObject jobj = new JSONObject();

                    String name_id = row.get("NAME_ID").toString();
                    // The returned map must hold credNames; a missing entry throws here and ends
                    // the listing as Failure. Entries appended so far are still returned.
                    HashMap credDetails = getCredAssociatedWithProducts(row.get("AUTO_ID").toString());
                    String credNames = credDetails.get("credNames").toString();
                    jobj.put("CRED_NAMES", credNames);
                    jobj.put("NAME_ID", name_id);
                    jobj.put("NAME", (Object) row.get("NAME"));
                    jobj.put("VALIDATION_TYPE", (Object) row.get("VALIDATION_TYPE"));
                    jobj.put("VALIDITY_YEARS", (Object) row.get("ALLOWED_VALIDITY_YEARS"));

                    // A null flag fails unboxing and ends the listing the same way.
                    boolean additional_dns_names_allowed = (Boolean) row.get("ADDITIONAL_DNS_NAMES_ALLOWED");
                    if (additional_dns_names_allowed) {
                        jobj.put("ADDITIONAL_NAMES", "Yes");
                    } else {
                        jobj.put("ADDITIONAL_NAMES", "No");
                    }
                    productsList.put(jobj);
                }
                status = "Success";
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in DigicertImpl getDigicertProductsList : {0} ", ex);
        }
        map.put("Status", status);
        map.put("Message", msg);
        map.put("productsList", productsList);
        return map;
    }

    /**
     * Lists domains with their active validations, one entry per validation. The list is stored
     * under the key orgList.
     */
    public HashMap getDigiCertDomainsList() {
        HashMap map = new HashMap();
        String status = "Failure";
        String msg = "";
        // A new formatter is made per call, since SimpleDateFormat keeps state and cannot be
        // shared across threads.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy HH:mm");
        JSONArray domainsList = new JSONArray();
        try {
            if (PKIClientUtil.isKMP) {
                if (!PKIRoles.DefaultRoles.ADMINISTRATOR.roleName.equalsIgnoreCase(PKIApiAuthentication.getInstance().getUserRole())) {
                    map.put("Status", status);
                    map.put("Message", "Authentication Failure");
                    return map;
                }
            }
            msg = I18N.getMsg("digicert.domains.failed", new Object[0]);

            Criteria criteria = null;
            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERT_DOMAINS"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_DOMAINS", "*"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_DOMAINS_VALIDATION", "*"));

            // left join keeps domains that have no validation rows
            queryImpl.addJoin(new Join("PKI_DIGICERT_DOMAINS", "PKI_DIGICERT_DOMAINS_VALIDATION", new String[] { "AUTO_ID" }, new String[] { "DOMAIN_AUTO_ID" }, 1));
            DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);
            if (dobj.size("PKI_DIGICERT_DOMAINS") > 0) {
                Iterator itr = dobj.getRows("PKI_DIGICERT_DOMAINS");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    JSONObject jobj = new JSONObject();
                    String id = row.get("ID").toString();
                    String auto_id = row.get("AUTO_ID").toString();
                    HashMap credList = getCredAssociatedWithDomains(auto_id);
                    String credNames = credList.get("credNames").toString();
                    jobj.put("CRED_NAMES", credNames);
                    jobj.put("ID", id);
                    jobj.put("NAME", (Object) row.get("NAME"));
                    String validated = "-";
                    // This filters the joined DataObject in memory rather than running a new
                    // query; 0 compares for equality on the parent's AUTO_ID.
                    criteria = new Criteria(new Column("PKI_DIGICERT_DOMAINS_VALIDATION", "DOMAIN_AUTO_ID"), auto_id, 0);
                    Iterator itr1 = dobj.getRows("PKI_DIGICERT_DOMAINS_VALIDATION", criteria);
                    boolean hasValidation = false;
                    while (itr1.hasNext()) {
                        row = (Row) itr1.next();
                        String vTo = "-";
                        if (row.get("STATUS").equals("active")) {
                            hasValidation = true;
                            // Each active validation gets its own copy of the base entry, made
                            // through a JSON string round trip, so jobj stays free of VALIDATED
                            // and VALID_UNTIL for the next validation row. A domain with two
                            // active validations is listed twice.
                            JSONObject obj = new JSONObject(jobj.toString());
                            obj.put("VALIDATED", (Object) row.get("NAME"));
                            // VALIDATED_UNTIL may be null or empty; either way the entry shows
                            // "-".
                            if ((row.get("VALIDATED_UNTIL") != null) && !row.get("VALIDATED_UNTIL").equals("")) {
                                Date validto = (Date) row.get("VALIDATED_UNTIL");
                                vTo = sdf.format(validto);
                            }
                            obj.put("VALID_UNTIL", vTo);
                            domainsList.put(obj);
                        }
                    }
                    // A domain with no active validation is still listed once, with "-"
                    // placeholders; inactive validation rows alone count as none.
                    if (!hasValidation) {
                        jobj.put("VALIDATED", validated);
                        jobj.put("VALID_UNTIL", "-");
                        domainsList.put(jobj);
                    }

                }
            }

        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in DigiCertImpl getDigiCertDomainsList : {0} ", ex);
        }
        map.put("Status", status);
        map.put("Message", msg);
        map.put("orgList", domainsList);
        return map;

    }

    /**
     * Lists organizations with their active validations, one entry per validation, with STATUS in
     * upper case.
     */
    public HashMap getDigiCertOrgsList() {

        HashMap map = new HashMap();
        String status = "Failure";
        String msg = "";
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy HH:mm");
        JSONArray orgList = new JSONArray();
        try {

            if (PKIClientUtil.isKMP) {
                if (!PKIRoles.DefaultRoles.ADMINISTRATOR.roleName.equalsIgnoreCase(PKIApiAuthentication.getInstance().getUserRole())) {
                    map.put("Status", status);
                    map.put("Message", "Authentication Failure");
                    return map;
                }
            }
            msg = I18N.getMsg("digicert.fetchorglist.failed", new Object[0]);

            Criteria criteria = null;

            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERT_ORGANIZATIONS"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ORGANIZATIONS", "*"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ORGANIZATIONS_VALIDATION", "*"));

            // left join keeps organizations that have no validation rows
            queryImpl.addJoin(new Join("PKI_DIGICERT_ORGANIZATIONS", "PKI_DIGICERT_ORGANIZATIONS_VALIDATION", new String[] { "AUTO_ID" }, new String[] { "ORG_AUTO_ID" }, 1));
            DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);
            if (dobj.size("PKI_DIGICERT_ORGANIZATIONS") > 0) {
                Iterator itr = dobj.getRows("PKI_DIGICERT_ORGANIZATIONS");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    JSONObject jobj = new JSONObject();
                    String id = row.get("ID").toString();
                    String auto_id = row.get("AUTO_ID").toString();
                    HashMap credList = getCredAssociatedWithOrganizations(auto_id);
                    String credNames = credList.get("credNames").toString();
                    jobj.put("CRED_NAMES", credNames);
                    jobj.put("ID", id);
                    jobj.put("DISPLAY_NAME", (Object) row.get("DISPLAY_NAME"));
                    jobj.put("STATUS", row.get("STATUS").toString().toUpperCase());
                    String validated = "";
                    criteria = new Criteria(new Column("PKI_DIGICERT_ORGANIZATIONS_VALIDATION", "ORG_AUTO_ID"), auto_id, 0);
                    Iterator itr1 = dobj.getRows("PKI_DIGICERT_ORGANIZATIONS_VALIDATION", criteria);
                    boolean hasValidation = false;
                    while (itr1.hasNext()) {
                        row = (Row) itr1.next();
                        String vTo = "-";
                        if (row.get("STATUS").equals("active")) {
                            hasValidation = true;
                            JSONObject obj = new JSONObject(jobj.toString());
                            obj.put("VALIDATED", (Object) row.get("NAME"));
                            if ((row.get("VALIDATED_UNTIL") != null) && !row.get("VALIDATED_UNTIL").equals("")) {
                                Date validto = (Date) row.get("VALIDATED_UNTIL");
                                vTo = sdf.format(validto);
                            }
                            obj.put("VALID_UNTIL", vTo);
                            orgList.put(obj);
                        }
                    }
                    // Same fallback as for domains, except VALIDATED is an empty string here, not
                    // "-".
                    if (!hasValidation) {
                        jobj.put("VALIDATED", validated);
                        jobj.put("VALID_UNTIL", "-");
                        orgList.put(jobj);
                    }

                }
            }

        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in DigiCertImpl getDigiCertOrgsList : {0} ", ex);
        }
        map.put("Status", status);
        map.put("Message", msg);
        map.put("orgList", orgList);
        return map;
    }

    /**
     * Returns one account's name, or all accounts with their creation times.
     */
    public HashMap getDigicertCredentailsList(String credId) {

        HashMap returnMap = new HashMap();
        ArrayList returnList = new ArrayList();
        try {
            Criteria criteria = null;
            // With a credId, only that account's credentialName is returned, with no digiCredList.
            // Without one, every account is listed under digiCredList.
            if (credId != null) {
                criteria = new Criteria(new Column("PKI_DIGICERT_ACCOUNT", "ACCOUNT_ID"), credId, 0);
            }
            DataObject dobj = PKILookupUtil.getPersistence().get("PKI_DIGICERT_ACCOUNT", criteria);
            if (!dobj.isEmpty()) {
                Iterator itr = dobj.getRows("PKI_DIGICERT_ACCOUNT");
                if (credId != null) {
                    Row credRow = dobj.getFirstRow("PKI_DIGICERT_ACCOUNT");
                    String credName = credRow.get("CREDENTIAL_NAME").toString();
                    returnMap.put("credentialName", credName);
                    return returnMap;
                } else {
                    while (itr.hasNext()) {
                        HashMap innerMap = new HashMap();
                        Row credRow = (Row) itr.next();
                        String credName = credRow.get("CREDENTIAL_NAME").toString();
                        String accountId = credRow.get("ACCOUNT_ID").toString();
                        innerMap.put("credName", credName);
                        innerMap.put("ID", accountId);
                        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy HH:mm");
                        // CREATIONTIME must be a Timestamp; any other type throws and empties the
                        // result.
                        innerMap.put("createdTime", sdf.format(new Date(((Timestamp) credRow.get("CREATIONTIME")).getTime())));
                        returnList.add(innerMap);
                    }
                }
            }
            returnMap.put("digiCredList", returnList);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Unable to fetch digicert credentials list");
        }
        return returnMap;

    }

    /**
     * Adds a DigiCert API key under a new credential name, or updates the account matched by
     * credId. On success it starts populating the DigiCert tables for that key.
     */
    public HashMap addDigiCertAccount(String key, String keyCredName, boolean isUpdate, String credId, String userName) {
        HashMap map = new HashMap();
        // Outside KMP, only users holding the DigiCert role may add or update accounts.
        if (!PKIClientUtil.isKMP && !AuthUtil.getUserCredential().getRoles().contains("DigiCert")) {
            map.put("Status", "Failure");
            map.put("Message", "Cannot update the credentials.");
            return map;
        }
        PKIOperations.AuditTypes operation = null;
        // This reason is only audited if the first step of the try block throws.
        String reason = "sslstore.addaccount.fail";
        UserManagementUtil.getUserId(userName).longValue();
        HashMap auditMap = new HashMap();
        String msg = "";
        String status = "Failure";
        try {

            operation = PKIOperations.AuditTypes.DIGICERT_ADD_ACCOUNT;
            Criteria addCriteria = null;
            if (isUpdate) {
                reason = "pki.digicert.cred.update.failed";
                msg = I18N.getMsg(reason, new Object[] { keyCredName });
                addCriteria = new Criteria(new Column("PKI_DIGICERT_ACCOUNT", "ACCOUNT_ID"), credId, 0);
            } else {

                // Names are checked before keys, so a request repeating both reports the name
                // clash.
                boolean isAvailable = digiCredAvailability(keyCredName);
                if (isAvailable) {
                    map.put("Status", status);
                    map.put("Message", I18N.getMsg("pki.azure.cred.exists", new Object[0]));
                    return map;
                }

                addCriteria = new Criteria(new Column("PKI_DIGICERT_ACCOUNT", "KEY"), key, 0);
                reason = "pki.digicert.cred.add.failed";
                msg = I18N.getMsg(reason, new Object[] { keyCredName });
            }

            DataObject dobj = PKILookupUtil.getPersistence().get("PKI_DIGICERT_ACCOUNT", addCriteria);
            Timestamp timestamp = new Timestamp(new Date().getTime());
            if (!dobj.isEmpty()) {
                // When adding, a row already holding this KEY rejects the request before anything
                // is written. When updating, the row is found by ACCOUNT_ID instead.
                if (!isUpdate) {
                    map.put("Message", I18N.getMsg("pki.digicert.apikey.exists", new Object[0]));
                    map.put("Status", status);
                    return map;
                }
                Row row = dobj.getFirstRow("PKI_DIGICERT_ACCOUNT");
                row.set("KEY", key);
                row.set("USERNAME", userName);
                row.set("CREATIONTIME", timestamp);
                row.set("CREDENTIAL_NAME", keyCredName);
                // An update rewrites KEY, USERNAME, CREATIONTIME and CREDENTIAL_NAME but keeps the
                // row's LOGINID.
                dobj.updateRow(row);
                PKILookupUtil.getPersistence().update(dobj);
                reason = "pki.digicert.cred.updated";
                msg = I18N.getMsg(reason, new Object[] { keyCredName });
            } else {
                dobj = new WritableDataObject();
                Row row = new Row("PKI_DIGICERT_ACCOUNT");
                row.set("KEY", key);
                row.set("LOGINID", Long.toString(UserManagementUtil.getInstance().getLoginID(userName).longValue()));
                row.set("USERNAME", userName);
                row.set("CREATIONTIME", timestamp);
                row.set("CREDENTIAL_NAME", keyCredName);

                dobj.addRow(row);
                PKILookupUtil.getPersistence().update(dobj);
                reason = "pki.digicert.cred.add.success";
                msg = I18N.getMsg(reason, new Object[] { keyCredName });
            }

            status = "Success";

            // The tables are only populated after the account row has been written, because any
            // exception above skips this step. The work runs on the task thread, so this method
            // returns before population ends.
            populateDigiCertTables obj = new populateDigiCertTables(key, userName);
            KmpTaskThreadMgmt.doKmpRunTimePopulateDigiCertTablesThreadTasks(obj);

        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in DigiCertImpl updateAccount : {0} ", ex);
        }

        // The audit is written on every path that reaches here, failures included, with the last
        // reason key set. The early returns for role, duplicate name and duplicate key write no
        // audit.
        auditMap.put("reason", reason);
        auditMap.put("operation", operation);
        auditMap.put("userName", userName);
        auditMap.put("key_params", keyCredName);
        AuditAPI.getInstance().populatePKIAudit(auditMap);

        map.put("Message", msg);
        map.put("Status", status);
        return map;

    }
}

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

public class DigiCertImpl implements Serializable {

    private static Logger logger = Logger.getLogger(DigiCertImpl.class.getName());
    private static String baseUrl = "https://www.digicert.com/services/v2/";
    static boolean debug = false;

    /**
     * Imports the DigiCert users for the account that key belongs to, page by page. Unknown users
     * are inserted, and every user gets linked to the local account id in the mapping table. An
     * errors response is only logged and changes nothing.
     */
    public void populateUsersTable(String key, String userName) {
        logger.log(Level.INFO, "Populating DigiCert Users Table");
        JSONObject response = new JSONObject();
        try {
            String url = baseUrl + "/user";
            response = getFromDigiCert(key, url);
            String errorMessage = null;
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
                logger.log(Level.INFO, MessageFormat.format("Error in DigiCertImpl populateUsersTable: {0} ", errorMessage));

            } else if (response.has("users")) {
                HashMap accountMap = getLocalAccountId(key);
                String localAccountId = accountMap.get("accountId").toString();

                accountMap.get("credName").toString();

                SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERT_USERS"));
                queryImpl.addSelectColumn(new Column("PKI_DIGICERT_USERS", "*"));
                queryImpl.addSelectColumn(new Column("PKI_DIGICERTACCOUNTUSERMAPPING", "ACCOUNT_ID_KMP"));
                queryImpl.addSelectColumn(new Column("PKI_DIGICERTACCOUNTUSERMAPPING", "AUTO_ID"));
                queryImpl.addJoin(new Join("PKI_DIGICERT_USERS", "PKI_DIGICERTACCOUNTUSERMAPPING", new String[]{"AUTO_ID"}, new String[]{"AUTO_ID"}, 1));
                DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);

                // managing pagination
                int offset = 0;
                int limit = 0;
                int total = 0;
                if (response.has("page")) {
                    JSONObject page = response.getJSONObject("page");
                    offset = page.getInt("offset");
                    limit = page.getInt("limit");
                    total = page.getInt("total");
                }

                Criteria criteria = null;

                // The offset moves forward by the page size while it stays within total. With
                // total 250 and limit 100, offsets 0, 100 and 200 are read, and 300 ends the loop.
                // A response with no page object leaves all three at 0, so the first page is
                // processed once and the limit check below ends the loop.
                while (offset <= total) {
                    JSONArray users = response.getJSONArray("users");
                    for (int i = 0; i < users.length(); i++) {
                        JSONObject jobj = users.getJSONObject(i);
                        String userId = jobj.get("id").toString();
                        String digicertUserName = "";
                        String firstName = "";
                        String lastName = "";
                        String email = "";
                        String status = "";
                        String accountId = "";
                        String containerId = "";

                        //mandatory for insert of DB
                        if (jobj.has("account_id")) {
                            accountId = jobj.get("account_id").toString();
                        }
                        if (jobj.has("first_name")) {
                            firstName = jobj.get("first_name").toString();
                        }
                        if (jobj.has("last_name")) {
                            lastName = jobj.get("last_name").toString();
                        }
                        if (jobj.has("email")) {
                            email = jobj.get("email").toString();
                        }
                        if (jobj.has("status")) {
                            status = jobj.get("status").toString();
                        }
                        if (jobj.has("username")) {
                            digicertUserName = jobj.get("username").toString();
                        }
                        if (jobj.has("container")) {
                            JSONObject container = jobj.getJSONObject("container");
                            containerId = container.get("id").toString();
                        }

                        // map the user details to database  
                        // check if this user and account is already existing in the table 
                        HashMap isExistingMap = isDigicertUserRowAlreadyExists(userId, localAccountId);
                        boolean isExisting = Boolean.parseBoolean(isExistingMap.get("isExisting").toString());
                        // An existing user only gets a missing account mapping. Its name, email,
                        // status and container keep the values first stored.
                        if (isExisting) {
                            //if user is already existing in the table, only add the missing account mapping
                            boolean isMappingRowExists = Boolean.parseBoolean(isExistingMap.get("isMappingRowExists").toString());
                            if (!isMappingRowExists) {
                                String autoId = isExistingMap.get("autoId").toString();
                                Row mappingRow = new Row("PKI_DIGICERTACCOUNTUSERMAPPING");
                                mappingRow.set("AUTO_ID", autoId);
                                mappingRow.set("ACCOUNT_ID_KMP", localAccountId);
                                dobj.addRow(mappingRow);
                                PKILookupUtil.getPersistence().update(dobj);
                            }
                        } else {
                            // if user is not an existing one , all parameters should be added to table as a new row
                            Row row = new Row("PKI_DIGICERT_USERS");
                            // Long.parseLong throws on the empty defaults. A new user without
                            // account_id or container ends the whole import in the catch below,
                            // and users already written stay in the table.
                            row.set("USER_ID", Long.valueOf(Long.parseLong(userId)));
                            row.set("ACCOUNT_ID", Long.valueOf(Long.parseLong(accountId)));
                            row.set("CONTAINER_ID", Long.valueOf(Long.parseLong(containerId)));
                            row.set("EMAIL", email);
                            row.set("FIRST_NAME", firstName);
                            row.set("LAST_NAME", lastName);
                            row.set("STATUS", status);
                            row.set("USER_NAME", digicertUserName);
                            dobj.addRow(row);
                            PKILookupUtil.getPersistence().update(dobj);

                            // AUTO_ID is read from the user row only after the update above has
                            // written it. The mapping row must therefore be built after that
                            // write, not batched with the insert.
                            String auto_id = row.get("AUTO_ID").toString();
                            Row mappingRow = new Row("PKI_DIGICERTACCOUNTUSERMAPPING");
                            mappingRow.set("AUTO_ID", auto_id);
                            mappingRow.set("ACCOUNT_ID_KMP", localAccountId);
                            dobj.addRow(mappingRow);
                            PKILookupUtil.getPersistence().update(dobj);
                        }

                    }
                    // without a page size the offset never advances
                    if (limit <= 0) {
                        break;
                    }
                    offset = offset + limit;
                    // The next page is fetched only while the new offset is within total. An
                    // offset exactly equal to total still makes one more request.
                    if (offset <= total) {
                        url = baseUrl + "/user?offset=" + offset;
                        response = getFromDigiCert(key, url);
                    }
                }
                PKILookupUtil.getPersistence().update(dobj);
            }
        } catch (Exception ex) {

            // Any exception skips all remaining records. Rows already passed to update are not
            // rolled back here.
            logger.log(Level.INFO, "Exception in DigiCertImpl populateUsersTable:", ex);
            if (debug) {
                // With debug on, the full API response is also logged at FINEST.
                logger.log(Level.FINEST, MessageFormat.format("populateUsersTable Response: {0} ", response), ex);
            }
        }
    }

    /**
     * Imports the containers from a single container listing for the account of key. Known
     * containers only get a missing account mapping.
     */
    public void populateContainersTable(String key, String userName) {
        logger.log(Level.INFO, "Populating DigiCert Containers Table");
        JSONObject response = new JSONObject();
        try {
            String url = baseUrl + "/container";
            response = getFromDigiCert(key, url);
            String errorMessage = null;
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
                logger.log(Level.INFO, MessageFormat.format("Error in DigiCertImpl populateContainersTable: {0} ", errorMessage));

            } else if (response.has("containers")) {
                HashMap accountMap = getLocalAccountId(key);
                String accountId = accountMap.get("accountId").toString();
                accountMap.get("credName").toString();
                SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERT_CONTAINERS"));
                queryImpl.addSelectColumn(new Column("PKI_DIGICERT_CONTAINERS", "*"));
                queryImpl.addSelectColumn(new Column("PKI_DIGICERTACCOUNTCONTAINERMAPPING", "*"));
                queryImpl.addJoin(new Join("PKI_DIGICERT_CONTAINERS", "PKI_DIGICERTACCOUNTCONTAINERMAPPING", new String[]{"AUTO_ID"}, new String[]{"AUTO_ID"}, 1));
                DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);

                // Only the containers in this one response are processed. Unlike the user import,
                // no further pages are requested.
                JSONArray containers = response.getJSONArray("containers");
                if (containers.length() > 0) {
                    for (int i = 0; i < containers.length(); i++) {
                        JSONObject jobj = containers.getJSONObject(i);
                        // get, getString and getBoolean throw when a key is missing. Every
                        // container must carry all of these fields, or the import stops at it.
                        String id = jobj.get("id").toString();
                        String public_id = jobj.get("public_id").toString();
                        String name = jobj.getString("name");
                        String parent_id = jobj.get("parent_id").toString();
                        String template_id = jobj.get("template_id").toString();
                        String ekey = jobj.get("ekey").toString();
                        boolean has_logo = jobj.getBoolean("has_logo");
                        boolean is_active = jobj.getBoolean("is_active");
                        //check if this id is already existing 
                        HashMap isExistingMap = isDigicertContainerRowAlreadyExists(id, accountId);
                        // These casts need Boolean values in the map, and a String here throws
                        // ClassCastException. The user and domain imports parse the value instead,
                        // so they accept either form.
                        boolean isExisting = (boolean) isExistingMap.get("isExisting");
                        if (isExisting) {
                            // if container is already existing , check if mapping Row is available
                            boolean isMappingRowExist = (boolean) isExistingMap.get("isMappingRowExists");
                            if (!isMappingRowExist) {
                                // if mapping is not there, add mapping Row and it should not add a new bunch of data
                                String autoId = isExistingMap.get("autoId").toString();
                                Row mappingRow = new Row("PKI_DIGICERTACCOUNTCONTAINERMAPPING");
                                mappingRow.set("AUTO_ID", autoId);
                                mappingRow.set("ACCOUNT_ID_KMP", accountId);
                                dobj.addRow(mappingRow);
                                PKILookupUtil.getPersistence().update(dobj);
                            }
                        } else {
                            // if the container ID is new one, add new row with all the details
                            Row row = new Row("PKI_DIGICERT_CONTAINERS");
                            row.set("ID", id);
                            row.set("PUBLIC_ID", public_id);
                            row.set("NAME", name);
                            row.set("PARENT_ID", parent_id);
                            row.set("TEMPLATE_ID", template_id);
                            row.set("EKEY", ekey);
                            row.set("HAS_LOGO", has_logo);
                            row.set("IS_ACTIVE", is_active);
                            dobj.addRow(row);
                            PKILookupUtil.getPersistence().update(dobj);

                            // The container row must be saved before its AUTO_ID is read for the
                            // mapping row.
                            String auto_id = row.get("AUTO_ID").toString();

                            Row mappingRow = new Row("PKI_DIGICERTACCOUNTCONTAINERMAPPING");
                            mappingRow.set("AUTO_ID", auto_id);
                            mappingRow.set("ACCOUNT_ID_KMP", accountId);
                            dobj.addRow(mappingRow);
                            PKILookupUtil.getPersistence().update(dobj);
                        }
                    }
                    PKILookupUtil.getPersistence().update(dobj);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in DigiCertImpl populateContainersTable:", ex);
            if (debug) {
                logger.log(Level.FINEST, MessageFormat.format("populateContainersTable Response: {0} ", response), ex);
            }
        }
    }

    /**
     * Imports the domains and their validations for the account of key, then always writes an
     * audit entry. It returns a map with Status ("Success" or "Failure") and a localized Message.
     */
    public HashMap populateDomainsTable(String key, String userName) {
        HashMap map = new HashMap();
        HashMap auditMap = new HashMap();
        PKIOperations.AuditTypes operation = null;
        String reason = "digicert.domains.failed";
        UserManagementUtil.getUserId(userName).longValue();
        String msg = "";
        // Status and message start as failure and change only on the two success paths. An
        // exception or an errors response leaves them as failure, and the audit below is written
        // either way.
        String status = "Failure";
        String errorMessage = null;
        String key_params = null;
        String credName = null;
        JSONObject response = new JSONObject();

        // The account lookup runs outside the try. A failure here reaches the caller, and no audit
        // entry is written.
        HashMap accountMap = getLocalAccountId(key);
        String accountId = accountMap.get("accountId").toString();
        credName = accountMap.get("credName").toString();
        try {
            msg = I18N.getMsg(reason, new Object[0]);
            operation = PKIOperations.AuditTypes.DIGICERT_DOMAINS;
            Criteria criteria = null;
            String url = baseUrl + "/domain" + "?include_validation=true";

            response = getFromDigiCert(key, url);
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
            } else if (response.has("domains")) {
                // On this path the audit entry carries the credential name; an errors response
                // overrides it below.
                key_params = credName;

                SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERT_DOMAINS"));
                queryImpl.addSelectColumn(new Column("PKI_DIGICERT_DOMAINS", "*"));
                queryImpl.addSelectColumn(new Column("PKI_DIGICERTACCOUNTDOMAINMAPPING", "*"));
                queryImpl.addJoin(new Join("PKI_DIGICERT_DOMAINS", "PKI_DIGICERTACCOUNTDOMAINMAPPING", new String[]{"AUTO_ID"}, new String[]{"AUTO_ID"}, 1));
                DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);

                JSONArray domainArray = response.getJSONArray("domains");
                if (domainArray.length() > 0) {
                    DateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    sourceFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    DateFormat localFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    for (int i = 0; i < domainArray.length(); i++) {
                        // Each domain starts with an empty data object, so every update below
                        // carries only the rows added for this domain.
                        dobj = new WritableDataObject();
                        JSONObject domain = domainArray.getJSONObject(i);
                        String id = domain.get("id").toString();
                        String name = "";
                        boolean is_active = false;
                        String org_id = "";
                        //domain details
                        if (domain.has("is_active") && domain.get("is_active") != null) {
                            is_active = domain.getBoolean("is_active");
                        }
                        if (domain.has("name") && domain.get("name") != null) {
                            name = domain.get("name").toString();
                        }
                        if (domain.has("organization") && domain.get("organization") != null) {
                            JSONObject organization = domain.getJSONObject("organization");
                            org_id = organization.get("id").toString();
                        }

                        // map these values to the DB
                        //check if domainId already exists
                        HashMap isExistingMap = isDigicertDomainRowAlreadyExists(id, accountId);
                        boolean isExisting = Boolean.parseBoolean(isExistingMap.get("isExisting").toString());
                        if (isExisting) {
                            // if domain ID already exists
                            boolean isMappingRowExists = Boolean.parseBoolean(isExistingMap.get("isMappingRowExists").toString());
                            if (!isMappingRowExists) {
                                // if mapping is not there, add Row to mapping table
                                Row mappingRow = new Row("PKI_DIGICERTACCOUNTDOMAINMAPPING");
                                String autoId = isExistingMap.get("autoId").toString();
                                mappingRow.set("AUTO_ID", autoId);
                                mappingRow.set("ACCOUNT_ID_KMP", accountId);
                                dobj.addRow(mappingRow);
                                PKILookupUtil.getPersistence().update(dobj);
                            }
                        } else {
                            //if the domain ID already doesn't exist , add Row to domain table 
                            Row domainRow = new Row("PKI_DIGICERT_DOMAINS");
                            domainRow.set("ID", id);
                            domainRow.set("IS_ACTIVE", is_active);
                            domainRow.set("NAME", name);
                            domainRow.set("ORG_ID", org_id);
                            dobj.addRow(domainRow);
                            PKILookupUtil.getPersistence().update(dobj);

                            String auto_id = domainRow.get("AUTO_ID").toString();

                            Row mappingRow = new Row("PKI_DIGICERTACCOUNTDOMAINMAPPING");
                            mappingRow.set("AUTO_ID", auto_id);
                            mappingRow.set("ACCOUNT_ID_KMP", accountId);
                            dobj.addRow(mappingRow);
                            PKILookupUtil.getPersistence().update(dobj);

                            // add validation details to the table
                            if (domain.has("validations") && domain.get("validations") != null) {
                                JSONArray validations = domain.getJSONArray("validations");
                                for (int k = 0; k < validations.length(); k++) {
                                    Row validationRow = new Row("PKI_DIGICERT_DOMAINS_VALIDATION");
                                    JSONObject obj = validations.getJSONObject(k);
                                    //validation details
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
                                        // The value is read as UTC. DateFormat.parse stops at the
                                        // end of the pattern, so a trailing zone suffix or
                                        // fraction is ignored. A value shorter than the pattern
                                        // throws ParseException and ends the import.
                                        Date utcDate = sourceFormat.parse(date_created);
                                        Date localDate = localFormat.parse(localFormat.format(utcDate));
                                        validationRow.set("DATE_CREATED", new Timestamp(localDate.getTime()));
                                    } else {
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
                                    validationRow.set("DOMAIN_ID", id);
                                    // DOMAIN_AUTO_ID ties each validation to the domain row saved
                                    // above, so that row must be written first.
                                    validationRow.set("DOMAIN_AUTO_ID", auto_id);
                                    dobj.addRow(validationRow);
                                }
                                // All validations of one domain are saved in this single update.
                                // An empty validations array adds nothing.
                                PKILookupUtil.getPersistence().update(dobj);
                            }
                        }

                    }
                }
                status = "Success";
                reason = "digicert.domains.success";
                msg = I18N.getMsg(reason, new Object[0]);
            } else {
                // A response with neither errors nor domains still counts as success, with the
                // no-domains message. An empty domains array instead reports the plain success
                // message.
                status = "Success";
                reason = "digicert.domainsimport.nodomains";
                msg = I18N.getMsg(reason, new Object[0]);
            }

        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in DigiCertImpl populateDomainsTable:", ex);
            if (debug) {
                logger.log(Level.FINEST, MessageFormat.format("populateDomainsTable Response: {0} ", response), ex);
            }
        }
        // An errors response swaps in the error reason and puts the joined messages before the
        // credential name. For example, messages "Bad key" and "Denied" with credential "main"
        // give "Bad key,Denied::main".
        if (errorMessage != null) {
            reason = "digicert.domains.failed.error";
            key_params = (errorMessage + "::" + credName);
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

}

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
import com.calvodex.pki.util.PKIClientUtil;
import com.calvodex.pki.util.PKILookupUtil;
import com.zoho.security.api.wrapper.URLWrapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DigiCertImpl implements Serializable {

    private static Logger logger = Logger.getLogger(DigiCertImpl.class.getName());
    /**
     * This map is shared by all instances. It stays empty until setFormattedStatusMap runs, and
     * until then getStatusText returns codes unchanged.
     */
    public static final HashMap DIGICERT_STATUS_MAP = new HashMap();
    private static String baseUrl = "https://www.digicert.com/services/v2/";
    static boolean debug = false;
    /**
     * This field is transient, so it is null after deserialization. It must be assigned before any
     * request method is called.
     */
    transient HttpClient client = null;

    public HashMap populateProductsTable(String key, String userName) {
        HashMap map = new HashMap();
        HashMap auditMap = new HashMap();
        PKIOperations.AuditTypes operation = null;
        String reason = "digicert.products.failed";
        UserManagementUtil.getUserId(userName).longValue();
        String msg = "";
        String status = "Failure";
        String errorMessage = null;
        String key_params = null;
        String credName = null;
        JSONObject response = new JSONObject();
        try {
            // The failure message is the default. It changes only when one of the success paths is
            // reached.
            msg = I18N.getMsg("digicert.products.failed", new Object[0]);
            operation = PKIOperations.AuditTypes.DIGICERT_PRODUCTS;
            String url = baseUrl + "/product/pricing";
            response = getFromDigiCert(key, url);
            HashMap accountMap = getLocalAccountId(key);
            // The account is resolved before the response is checked, so credName is already set
            // for the audit entry when DigiCert returns errors. If either key is missing, toString
            // throws and the method ends as a failure.
            String accountId = accountMap.get("accountId").toString();
            credName = accountMap.get("credName").toString();
            if (response.has("errors")) {
                JSONArray errors = response.getJSONArray("errors");
                for (int i = 0; i < errors.length(); i++) {
                    JSONObject error = errors.getJSONObject(i);
                    String message = error.getString("message");
                    if (errorMessage == null) {
                        errorMessage = message;
                    } else {
                        errorMessage += "," + message;
                    }
                }
            } else if (!response.has("account_prices") && !response.has("standard_prices")) {
                status = "Success";
                reason = "digicert.productsimport.noproducts";
                msg = I18N.getMsg("digicert.productsimport.noproducts", new Object[0]);
            } else {
                key_params = credName;
                SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERT_PRODUCTS"));
                queryImpl.addSelectColumn(new Column("PKI_DIGICERT_PRODUCTS", "*"));
                queryImpl.addSelectColumn(new Column("PKI_DIGICERTACCOUNTPRODUCTMAPPING", "*"));
                // This query's result is not used, because dobj is replaced for each product
                // below.
                queryImpl.addJoin(new Join("PKI_DIGICERT_PRODUCTS", "PKI_DIGICERTACCOUNTPRODUCTMAPPING", new String[]{"AUTO_ID"}, new String[]{"AUTO_ID"}, 1));
                DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);
                JSONArray priceArray = new JSONArray();
                // Account-specific prices take precedence. Standard prices are used only when the
                // account has none.
                if (response.has("account_prices")) {
                    priceArray = response.getJSONArray("account_prices");
                } else {
                    priceArray = response.getJSONArray("standard_prices");
                }
                // If the price list is empty, nothing is written and the outcome is still reported
                // as success.
                if (priceArray.length() > 0) {
                    for (int i = 0; i < priceArray.length(); i++) {
                        // A fresh data object is used for each product, so rows added for one
                        // product are not written again with the next.
                        dobj = new WritableDataObject();
                        JSONObject price = priceArray.getJSONObject(i);
                        String name_id = price.getString("name_id");
                        url = baseUrl + "/product/" + name_id;
                        response = getFromDigiCert(key, url);
                        if (response.has("errors")) {
                            JSONArray errors = response.getJSONArray("errors");
                            int j = 0;
                            for (; j < errors.length(); j++) {
                                JSONObject error = errors.getJSONObject(j);
                                String message = error.getString("message");
                                if (errorMessage == null) {
                                    errorMessage = message;
                                } else {
                                    errorMessage += "," + message;
                                }
                            }
                            // One failed product lookup stops the whole loop, and later products
                            // are not fetched. Products stored in earlier iterations stay stored.
                            // The collected messages are reported through errorMessage after the
                            // try block.
                            break;
                        }
                        String group_name = response.getString("group_name");
                        String name = response.getString("name");
                        String type = response.getString("type");
                        // An absent validation_type is stored as an empty string. That same empty
                        // string is what the existence check compares against.
                        String validation_type = "";
                        if (response.has("validation_type")) {
                            validation_type = response.getString("validation_type");
                        }
                        // These fields are read with getBoolean or getJSONArray and have no has()
                        // guard. A product response without them throws, which ends the loop and
                        // skips the remaining products.
                        boolean duplicates_allowed = response.getBoolean("duplicates_allowed");
                        JSONArray allowed_validity_years = response.getJSONArray("allowed_order_validity_years");
                        String validity_years = null;
                        String allowed_hash_values = null;
                        String default_hash_type_id = null;
                        boolean additional_dns_names_allowed = response.getBoolean("additional_dns_names_allowed");

                        boolean csr_required = false;
                        if (response.has("csr_required")) {
                            csr_required = response.getBoolean("csr_required");
                        }

                        boolean increased_compatibility_allowed = false;
                        if (response.has("increased_compatibility_allowed")) {
                            increased_compatibility_allowed = response.getBoolean("increased_compatibility_allowed");
                        }

                        boolean custom_expiration_date_allowed = response.getBoolean("custom_expiration_date_allowed");
                        boolean allow_auto_renew = response.getBoolean("allow_auto_renew");
                        String license_agreement = "NA";
                        if (response.has("license_agreement")) {
                            license_agreement = response.getString("license_agreement");
                        }

                        // Validity years are joined with commas. For example, [1, 2, 3] becomes
                        // "1,2,3".
                        for (int k = 0; k < allowed_validity_years.length(); k++) {
                            if (validity_years == null) {
                                validity_years = allowed_validity_years.get(k).toString();
                            } else {
                                validity_years += "," + allowed_validity_years.get(k).toString();
                            }
                        }
                        JSONObject signature_hash_types = response.getJSONObject("signature_hash_types");
                        default_hash_type_id = signature_hash_types.getString("default_hash_type_id");
                        JSONArray allowed_hash_types = signature_hash_types.getJSONArray("allowed_hash_types");
                        for (int k = 0; k < allowed_hash_types.length(); k++) {
                            JSONObject obj = allowed_hash_types.getJSONObject(k);
                            // Each hash type is stored as "id:name", and entries are joined with
                            // commas. For example, two entries give "1:sha256,2:sha384".
                            String hash = String.valueOf(obj.get("id")) + ":" + String.valueOf(obj.get("name"));
                            if (allowed_hash_values == null) {
                                allowed_hash_values = hash;
                            } else {
                                allowed_hash_values += "," + hash;
                            }
                        }
                        HashMap isExistingMap = isDigicertProductRowAlreadyExists(name_id, group_name, name, type, validation_type, validity_years, accountId);
                        // The returned map carries "isExisting", "isMappingRowExists" and
                        // "autoId". The last two are read only on the existing-product branch.
                        boolean isExisting = Boolean.parseBoolean(isExistingMap.get("isExisting").toString());
                        if (isExisting) {
                            Criteria criteria = new Criteria(new Column("PKI_DIGICERT_PRODUCTS", "NAME_ID"), name_id, 0);
                            DataObject dob = PKILookupUtil.getPersistence().get("PKI_DIGICERT_PRODUCTS", criteria);
                            Row productRow = dob.getFirstRow("PKI_DIGICERT_PRODUCTS");
                            productRow.set("ALLOWED_HASH_TYPE", allowed_hash_values);
                            productRow.set("ALLOWED_VALIDITY_YEARS", validity_years);
                            productRow.set("ALLOW_AUTO_RENEW", Boolean.valueOf(allow_auto_renew));
                            productRow.set("CSR_REQUIRED", Boolean.valueOf(csr_required));
                            productRow.set("CUSTOM_EXPIRATION_DATE_ALLOWED", Boolean.valueOf(custom_expiration_date_allowed));
                            productRow.set("DEFAULT_HASH_TYPE_ID", default_hash_type_id);
                            productRow.set("DUPLICATES_ALLOWED", Boolean.valueOf(duplicates_allowed));
                            productRow.set("GROUP_NAME", group_name);
                            productRow.set("INCREASED_COMPATIBILITY_ALLOWED", Boolean.valueOf(increased_compatibility_allowed));
                            productRow.set("LICENSE_AGREEMENT", license_agreement);
                            productRow.set("NAME", name);
                            productRow.set("ADDITIONAL_DNS_NAMES_ALLOWED", Boolean.valueOf(additional_dns_names_allowed));
                            productRow.set("TYPE", type);
                            productRow.set("VALIDATION_TYPE", validation_type);

                            dob.updateRow(productRow);
                            PKILookupUtil.getPersistence().update(dob);
                            boolean isMappingRowExists = Boolean.parseBoolean(isExistingMap.get("isMappingRowExists").toString());
                            if (!isMappingRowExists) {
                                dobj = new WritableDataObject();
                                Row mappingRow = new Row("PKI_DIGICERTACCOUNTPRODUCTMAPPING");
                                String autoId = isExistingMap.get("autoId").toString();
                                mappingRow.set("AUTO_ID", autoId);
                                mappingRow.set("ACCOUNT_ID_KMP", accountId);
                                dobj.addRow(mappingRow);
                                PKILookupUtil.getPersistence().update(dobj);
                            }
                        } else {
                            Row productRow = new Row("PKI_DIGICERT_PRODUCTS");
                            productRow.set("ALLOWED_HASH_TYPE", allowed_hash_values);
                            productRow.set("ALLOWED_VALIDITY_YEARS", validity_years);
                            productRow.set("ALLOW_AUTO_RENEW", Boolean.valueOf(allow_auto_renew));
                            productRow.set("CSR_REQUIRED", Boolean.valueOf(csr_required));
                            productRow.set("CUSTOM_EXPIRATION_DATE_ALLOWED", Boolean.valueOf(custom_expiration_date_allowed));
                            productRow.set("DEFAULT_HASH_TYPE_ID", default_hash_type_id);
                            productRow.set("DUPLICATES_ALLOWED", Boolean.valueOf(duplicates_allowed));
                            productRow.set("GROUP_NAME", group_name);
                            productRow.set("INCREASED_COMPATIBILITY_ALLOWED", Boolean.valueOf(increased_compatibility_allowed));
                            productRow.set("LICENSE_AGREEMENT", license_agreement);
                            productRow.set("NAME", name);
                            productRow.set("ADDITIONAL_DNS_NAMES_ALLOWED", Boolean.valueOf(additional_dns_names_allowed));
                            productRow.set("TYPE", type);
                            productRow.set("VALIDATION_TYPE", validation_type);
                            productRow.set("NAME_ID", name_id);
                            dobj.addRow(productRow);
                            PKILookupUtil.getPersistence().update(dobj);
                            // This is read after the first update, because the mapping row and
                            // every price row below are keyed on this product AUTO_ID.
                            String product_auto_id = productRow.get("AUTO_ID").toString();

                            Row mappingRow = new Row("PKI_DIGICERTACCOUNTPRODUCTMAPPING");
                            mappingRow.set("AUTO_ID", product_auto_id);
                            mappingRow.set("ACCOUNT_ID_KMP", accountId);
                            dobj.addRow(mappingRow);
                            PKILookupUtil.getPersistence().update(dobj);

                            // Price rows are written only when the product row is first created.
                            // For an existing product, the attributes are refreshed and a missing
                            // account mapping is added, but its price rows are left as they are.
                            JSONArray prices = price.getJSONArray("prices");
                            for (int k = 0; k < prices.length(); k++) {
                                JSONObject jobj = prices.getJSONObject(k);
                                String lifetime = jobj.get("lifetime").toString();
                                String cost = jobj.get("cost").toString();
                                String additional_name_cost = jobj.get("additional_name_cost").toString();
                                String additional_fqdn_cost = jobj.get("additional_fqdn_cost").toString();
                                String additional_wildcard_cost = jobj.get("additional_wildcard_cost").toString();
                                String currency = jobj.get("currency").toString();
                                Row priceRow = new Row("PKI_DIGICERT_PRICES");
                                priceRow.set("ADDITIONAL_FQDN_COST", additional_fqdn_cost);
                                priceRow.set("ADDITIONAL_NAME_COST", additional_name_cost);
                                priceRow.set("ADDITIONAL_WILDCARD_COST", additional_wildcard_cost);
                                priceRow.set("COST", cost);
                                priceRow.set("CURRENCY", currency);
                                priceRow.set("LIFETIME", lifetime);
                                priceRow.set("NAME_ID", name_id);
                                priceRow.set("PRODUCT_AUTO_ID", product_auto_id);
                                dobj.addRow(priceRow);
                            }
                            PKILookupUtil.getPersistence().update(dobj);
                        }
                    }
                }
                status = "Success";
                reason = "digicert.products.success";
                msg = I18N.getMsg("digicert.products.success", new Object[0]);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in DigiCertImpl populateProductsTable:", ex);
            if (debug) {
                logger.log(Level.FINEST, MessageFormat.format("populateProductsTable Response: {0} ", new Object[]{response}), ex);
            }
        }
        if (errorMessage != null) {
            reason = "digicert.products.failed.error";
            // This replaces the success or failure reason. For example, messages "a" and "b" for
            // credential "cred1" give key_params "a,b::cred1".
            key_params = errorMessage + "::" + credName;
        }
        // The audit entry is written on every path, including exceptions and DigiCert error
        // responses.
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
     * Reports {"account": true} when at least one row exists in PKI_DIGICERT_ACCOUNT. Any
     * persistence exception is logged and reported as false.
     */
    public HashMap digiCertAccountExists() {
        HashMap map = new HashMap();
        boolean account = false;
        try {
            DataObject dobj = PKILookupUtil.getPersistence().get("PKI_DIGICERT_ACCOUNT", (Criteria) null);
            if (!dobj.isEmpty()) {
                account = true;
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in DigiCertImpl digiCertAccountExists:", ex);
        }
        map.put("account", Boolean.valueOf(account));
        return map;
    }

    /**
     * Sends obj as the JSON body and returns the parsed reply with the HTTP status added under
     * "status_code". A reply that is neither a JSON object nor an array throws to the caller.
     */
    public JSONObject postToDigiCert(String key, String url, JSONObject obj) throws Exception {       
        URLWrapper urlWrapper = new URLWrapper(PKIClientUtil.parseURLToFindHashCharacter(url));
        HttpPost post = new HttpPost(urlWrapper.getURL());
        post.setHeader("Content-Type", "application/json; charset=UTF-8");
        // The API key is sent in the X-DC-DEVKEY header on every request.
        post.setHeader("X-DC-DEVKEY", key);
        if (obj != null) {
            StringEntity body = new StringEntity(obj.toString());
            post.setEntity(body);
        }
        HttpResponse response = client.execute(post);
        int status_code = response.getStatusLine().getStatusCode();
        HttpEntity responseEntity = null;
        responseEntity = response.getEntity();
        BufferedReader br = new BufferedReader(new InputStreamReader(responseEntity.getContent(), "UTF-8"));
        String ss = null;
        String fullStr = "";
        // readLine drops line separators, so a multi-line body is joined into one line.
        while ((ss = br.readLine()) != null) {
            fullStr += ss;
        }
        JSONObject result = new JSONObject();
        try {
            result = new JSONObject(fullStr);
        } catch (Exception ex) {
            // A top-level JSON array is wrapped under the key "array", so callers always receive a
            // JSONObject.
            JSONArray array = new JSONArray(fullStr);
            result.put("array", array);
        }
        // This overwrites any "status_code" field that DigiCert itself returned in the body.
        result.put("status_code", status_code);
        try {
            // Consuming the entity releases the connection. A failure here is ignored because the
            // result has already been built.
            EntityUtils.consume(responseEntity);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Unlike postToDigiCert, a read or parse failure is ignored here. The caller then receives an
     * object holding only "status_code".
     */
    public JSONObject putToDigiCert(String key, String url, JSONObject obj) throws Exception {
        
        URLWrapper urlWrapper = new URLWrapper(PKIClientUtil.parseURLToFindHashCharacter(url));
        HttpPut put = new HttpPut(urlWrapper.getURL());
        put.setHeader("Content-Type", "application/json; charset=UTF-8");
        put.setHeader("X-DC-DEVKEY", key);
        if (obj != null) {
            StringEntity body = new StringEntity(obj.toString());
            put.setEntity(body);
        }
        HttpResponse response = client.execute(put);
        int status_code = response.getStatusLine().getStatusCode();
        HttpEntity responseEntity = null;
        responseEntity = response.getEntity();
        String ss = null;
        String fullStr = "";
        JSONObject result = new JSONObject();
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(responseEntity.getContent(), "UTF-8"));
            while ((ss = br.readLine()) != null) {
                fullStr += ss;
            }
            try {
                result = new JSONObject(fullStr);
            } catch (Exception ex) {
                JSONArray array = new JSONArray(fullStr);
                result.put("array", array);
            }
        } catch (Exception e) {
        }
        result.put("status_code", status_code);
        try {
            EntityUtils.consume(responseEntity);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Used for JSON lookups and for downloads. A body that is neither an object nor an array is
     * returned as raw text under "certificate".
     */
    public JSONObject getFromDigiCert(String key, String url) throws Exception {       
        URLWrapper urlWrapper = new URLWrapper(PKIClientUtil.parseURLToFindHashCharacter(url));
        HttpGet get = new HttpGet(urlWrapper.getURL());
        get.setHeader("Content-Type", "application/json; charset=UTF-8");
        get.setHeader("X-DC-DEVKEY", key);
        HttpResponse response = client.execute(get);
        int status_code = response.getStatusLine().getStatusCode();
        HttpEntity responseEntity = null;
        responseEntity = response.getEntity();
        // No charset is given here, so the body is decoded with the platform default, unlike post
        // and put, which use UTF-8.
        BufferedReader br = new BufferedReader(new InputStreamReader(responseEntity.getContent()));
        String ss = null;
        String fullStr = "";
        while ((ss = br.readLine()) != null) {
            fullStr += ss;
        }
        JSONObject result = new JSONObject();
        try {
            result = new JSONObject(fullStr);
        } catch (Exception ex) {
            try {
                JSONArray array = new JSONArray(fullStr);
                result.put("array", array);
            } catch (Exception e) {
                // Because line separators were dropped while reading, multi-line text arrives here
                // as a single line.
                result.put("certificate", fullStr);
            }
        }
        result.put("status_code", status_code);
        try {
            EntityUtils.consume(responseEntity);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Codes with no entry, and all codes before the map is filled, are returned unchanged.
     */
    public String getStatusText(String status) {
        if (DIGICERT_STATUS_MAP.containsKey(status)) {
            return DIGICERT_STATUS_MAP.get(status).toString();
        }
        return status;
    }

    /**
     * Messages are resolved when this runs, so calling it again overwrites every entry with the
     * current translations.
     */
    public void setFormattedStatusMap() throws Exception {
        DIGICERT_STATUS_MAP.put("pending", I18N.getMsg("digicert.orderstatus.pending", new Object[0]));
        DIGICERT_STATUS_MAP.put("reissue_pending", I18N.getMsg("digicert.orderstatus.reissue_pending", new Object[0]));
        DIGICERT_STATUS_MAP.put("rejected", I18N.getMsg("digicert.orderstatus.rejected", new Object[0]));
        DIGICERT_STATUS_MAP.put("processing", I18N.getMsg("digicert.orderstatus.processing", new Object[0]));
        DIGICERT_STATUS_MAP.put("issued", I18N.getMsg("digicert.orderstatus.issued", new Object[0]));
        DIGICERT_STATUS_MAP.put("revoked", I18N.getMsg("digicert.orderstatus.revoked", new Object[0]));
        DIGICERT_STATUS_MAP.put("canceled", I18N.getMsg("digicert.orderstatus.canceled", new Object[0]));
        DIGICERT_STATUS_MAP.put("needs_csr", I18N.getMsg("digicert.orderstatus.needs_csr", new Object[0]));
        DIGICERT_STATUS_MAP.put("needs_approval", I18N.getMsg("digicert.orderstatus.needs_approval", new Object[0]));
        DIGICERT_STATUS_MAP.put("saved", I18N.getMsg("digicert.orderstatus.saved", new Object[0]));
        DIGICERT_STATUS_MAP.put("expired", I18N.getMsg("digicert.orderstatus.expired", new Object[0]));
        DIGICERT_STATUS_MAP.put("approved", I18N.getMsg("digicert.orderstatus.approved", new Object[0]));
    }

}

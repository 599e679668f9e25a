package com.calvodex.pki.digicert;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pki.admin.usermgmt.UserManagementUtil;
import com.calvodex.pki.api.ApiRequestParams;
import com.calvodex.pki.api.PKIApiAuthentication;
import com.calvodex.pki.api.impl.AuditAPI;
import com.calvodex.pki.audit.PKIOperations;
import com.calvodex.pki.util.PKILookupUtil;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class DigiCertImpl implements Serializable {

    private static Logger logger = Logger.getLogger(DigiCertImpl.class.getName());
    private static String baseUrl = "https://www.digicert.com/services/v2/";
    /**
     * When true, the catch blocks also log the raw DigiCert response at FINEST.
     */
    static boolean debug = false;

    /**
     * Records the product-agreement consent for an order as an upsert keyed on ORDER_ID. A second
     * call for the same order overwrites the user, product, time and auto id in place. Returns
     * false when any exception is logged, and never throws.
     */
    public boolean digiCertProductAgreementConsent(String productcode, String userName, String order_id, String order_auto_Id) {
        boolean status = false;
        try {
            Criteria criteria = new Criteria(new Column("PKI_DIGICERT_AGREEMENT_CONSENT", "ORDER_ID"), order_id, 0);
            DataObject dobj = PKILookupUtil.getPersistence().get("PKI_DIGICERT_AGREEMENT_CONSENT", criteria);
            // One timestamp is taken before the branch, so an inserted row and an updated row get
            // the same kind of consent time.
            Timestamp timestamp = new Timestamp(new java.util.Date().getTime());
            if (dobj.isEmpty()) {
                Row row = new Row("PKI_DIGICERT_AGREEMENT_CONSENT");
                row.set("ORDER_ID", order_id);
                row.set("USER_ID", UserManagementUtil.getUserId(userName));
                row.set("PRODUCT_NAME_ID", productcode);
                row.set("TIME", timestamp);
                row.set("ORDER_AUTO_ID", order_auto_Id);
                dobj.addRow(row);
            } else {
                Row row = dobj.getFirstRow("PKI_DIGICERT_AGREEMENT_CONSENT");
                row.set("USER_ID", UserManagementUtil.getUserId(userName));
                row.set("PRODUCT_NAME_ID", productcode);
                row.set("TIME", timestamp);
                row.set("ORDER_AUTO_ID", order_auto_Id);
                dobj.updateRow(row);
            }
            // A single update call saves either the added row or the changed row, whichever branch
            // ran.
            PKILookupUtil.getPersistence().update(dobj);
            status = true;
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in digiCertProductAgreementConsent :", ex);
        }
        return status;
    }

    /**
     * Creates an organization on the DigiCert account selected by credId, using that account's
     * stored API key. Status stays "Failure" unless the response carries an "id". An audit record
     * is always written, even after an exception.
     */
    public HashMap addOrganization(ApiRequestParams params) {
        HashMap map = new HashMap();
        HashMap auditMap = new HashMap();
        String status = "Failure";
        String msg = "";
        String userName = PKIApiAuthentication.getInstance().getLoginName();
        String reason = "digicert.addorg.failed";
        String key_params = null;
        PKIOperations.AuditTypes operation = PKIOperations.AuditTypes.DIGICERT_ADD_ORGANIZATION;
        JSONObject responseObj = new JSONObject();
        try {
            msg = I18N.getMsg("digicert.addorg.failed");
            String legalName = params.request.getParameter("LegalName");
            String assumedName = params.request.getParameter("AssumedName");
            String country = params.request.getParameter("Country");
            String addressLine1 = params.request.getParameter("AddressLine1");
            String addressLine2 = params.request.getParameter("AddressLine2");
            String state = params.request.getParameter("State");
            String city = params.request.getParameter("City");
            String zip = params.request.getParameter("PostalCode");
            String telephone = params.request.getParameter("Telephone");
            String containerId = params.request.getParameter("ContainerID");
            String firstName = params.request.getParameter("FirstName");
            String lastName = params.request.getParameter("LastName");
            String jobTitle = params.request.getParameter("JobTitle");
            String email = params.request.getParameter("Email");
            String contactTelephone = params.request.getParameter("ContactTelephone");
            String telephoneExtension = params.request.getParameter("TelephoneExtension");
            String credId = params.request.getParameter("credId");
            // If no account row matches credId, nothing is sent and the account-not-available
            // message is returned.
            DataObject dobj = PKILookupUtil.getPersistence().get("PKI_DIGICERT_ACCOUNT", new Criteria(new Column("PKI_DIGICERT_ACCOUNT", "ACCOUNT_ID"), credId, 0));

            String key = "";
            JSONObject requestObj = new JSONObject();
            if (!dobj.isEmpty()) {
                Row row = dobj.getFirstRow("PKI_DIGICERT_ACCOUNT");
                key = row.get("KEY").toString();
                String url = baseUrl + "organization";

                // Required fields are put as received. org.json drops a key whose value is null,
                // so a missing request parameter leaves that field out of the body.
                requestObj.put("name", legalName);
                // Optional fields are sent only when non-empty, so blank form inputs never reach
                // the API as empty strings.
                if (assumedName != null && !assumedName.equals("")) {
                    requestObj.put("assumed_name", assumedName);
                }
                requestObj.put("country", country);
                requestObj.put("address", addressLine1);
                if (addressLine2 != null && !addressLine2.equals("")) {
                    requestObj.put("address2", addressLine2);
                }
                requestObj.put("city", city);
                requestObj.put("state", state);
                requestObj.put("zip", zip);
                requestObj.put("telephone", telephone);
                JSONObject containerObj = new JSONObject();
                containerObj.put("id", containerId);
                requestObj.put("container", containerObj);
                JSONObject orgContactObj = new JSONObject();
                orgContactObj.put("first_name", firstName);
                orgContactObj.put("last_name", lastName);
                orgContactObj.put("job_title", jobTitle);
                orgContactObj.put("email", email);
                orgContactObj.put("telephone", contactTelephone);
                if (telephoneExtension != null && !telephoneExtension.equals("")) {
                    orgContactObj.put("telephone_extension", telephoneExtension);
                }
                requestObj.put("organization_contact", orgContactObj);

                // "errors" is checked before "id". Messages are joined with commas, so errors "A"
                // and "B" give "A,B", and that text becomes both the user message and the audit
                // key_params.
                responseObj = postToDigiCert(key, url, requestObj);
                String errorMessage = null;
                if (responseObj.has("errors")) {
                    JSONArray errors = responseObj.getJSONArray("errors");
                    for (int i = 0; i < errors.length(); i++) {
                        JSONObject error = errors.getJSONObject(i);
                        String message = error.getString("message");
                        if (errorMessage == null) {
                            errorMessage = message;
                        } else {
                            errorMessage = errorMessage + "," + message;
                        }
                    }
                    logger.log(Level.INFO, "Error in DigiCertImpl addOrganization : {0} ", errorMessage);
                    if (errorMessage != null && !errorMessage.equals("")) {
                        msg = errorMessage;
                        key_params = errorMessage;
                        reason = "digicert.addorg.failed.error";
                    }
                } else if (responseObj.has("id")) {
                    populateOrganizationsTable(key, userName);
                    status = "Success";
                    msg = I18N.getMsg("digicert.addorg.success", new Object[]{legalName});
                    reason = "digicert.addorg.success";
                    key_params = legalName;
                } else {
                    logger.log(Level.INFO, "addOrganization response : {0} ", responseObj);
                }
            } else {
                msg = I18N.getMsg("digicert.account.notavailabe");
                reason = "digicert.addorg.failed.error";
                key_params = I18N.getMsg("digicert.account.notavailabe");
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in DigiCertImpl addOrganization : {0} ", ex);
            if (debug) {
                logger.log(Level.FINEST, "addOrganization response : {0} ", responseObj);
            }
        }
        // This runs after the try/catch, so an exception still yields Message, Status and an audit
        // entry with the default failure reason and null key_params.
        map.put("Message", msg);
        map.put("Status", status);
        auditMap.put("userName", userName);
        auditMap.put("reason", reason);
        auditMap.put("key_params", key_params);
        auditMap.put("operation", operation);
        AuditAPI.getInstance().populatePKIAudit(auditMap);
        return map;
    }

    /**
     * Returns a map holding "productDetails" read from the stored product row. Both PRODUCT_TYPE
     * and TYPE are filled from the TYPE column. If no row matches, the map is empty, except for
     * ssl_plus.
     */
    public HashMap getProductDetails(String name_id){
        HashMap map = new HashMap();
        try {
            Criteria criteria = null;
            criteria = new Criteria(new Column("PKI_DIGICERT_PRODUCTS", "NAME_ID"), name_id, 0);
            DataObject dobj = PKILookupUtil.getPersistence().get("PKI_DIGICERT_PRODUCTS", criteria);
            if (!dobj.isEmpty()) {
                HashMap productDetails = new HashMap();
                Row row = dobj.getFirstRow("PKI_DIGICERT_PRODUCTS");
                productDetails.put("ADDITIONAL_DNS_NAMES_ALLOWED", row.get("ADDITIONAL_DNS_NAMES_ALLOWED"));
                productDetails.put("ALLOWED_HASH_TYPE", row.get("ALLOWED_HASH_TYPE"));
                productDetails.put("ALLOWED_VALIDITY_YEARS", row.get("ALLOWED_VALIDITY_YEARS"));
                productDetails.put("CUSTOM_EXPIRATION_DATE_ALLOWED", row.get("CUSTOM_EXPIRATION_DATE_ALLOWED"));
                productDetails.put("DEFAULT_HASH_TYPE_ID", row.get("DEFAULT_HASH_TYPE_ID"));
                productDetails.put("LICENSE_AGREEMENT", row.get("LICENSE_AGREEMENT"));
                productDetails.put("NAME", row.get("NAME"));
                productDetails.put("NAME_ID", row.get("NAME_ID"));
                productDetails.put("PRODUCT_TYPE", row.get("TYPE"));
                productDetails.put("VALIDATION_TYPE", row.get("VALIDATION_TYPE"));////No I18N
                productDetails.put("TYPE", row.get("TYPE"));////No I18N
                map.put("productDetails", productDetails);//No I18N
            } else {
                // ssl_plus is served from built-in values when it is not stored.
                // ALLOWED_VALIDITY_YEARS is a comma list such as "1,2,3", and ALLOWED_HASH_TYPE is
                // a comma list of id:label pairs, such as "sha256:SHA-256". The two flags here are
                // Booleans.
                if (name_id.equals("ssl_plus")) {
                    HashMap hardCodedproductDetails = new HashMap();
                    hardCodedproductDetails.put("NAME_ID", "ssl_plus");
                    hardCodedproductDetails.put("PRODUCT_TYPE", "ssl_certificate");
                    hardCodedproductDetails.put("DEFAULT_HASH_TYPE_ID", "sha256");
                    hardCodedproductDetails.put("ALLOWED_VALIDITY_YEARS", "1,2,3");//No I18N
                    hardCodedproductDetails.put("CUSTOM_EXPIRATION_DATE_ALLOWED", true);
                    hardCodedproductDetails.put("ALLOWED_HASH_TYPE", "sha256:SHA-256,sha384:SHA-384,sha512:SHA-512");//No I18N
                    hardCodedproductDetails.put("LICENSE_AGREEMENT", "https://www.digicert.com/master-services-agreement");//No I18N
                    hardCodedproductDetails.put("ADDITIONAL_DNS_NAMES_ALLOWED", false);////No I18N
                    hardCodedproductDetails.put("VALIDATION_TYPE", "OV");////No I18N
                    hardCodedproductDetails.put("TYPE", "ssl_certificate");
                    hardCodedproductDetails.put("NAME","Standard SSL");//No I18N
                    map.put("productDetails", hardCodedproductDetails);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in DigiCertImpl getProductDetails : {0} ", ex);////No I18N
        }
        return map;
    }

    /**
     * Builds the reissue form data for one order. It loads the order, its account mappings, the
     * accounts and the certificates in one joined query.
     */
    public HashMap reissueView(String orderId, String loginName) {
        HashMap map = new HashMap();
        String status = "Failure";
        try {
            Criteria criteria = new Criteria(new Column("PKI_DIGICERT_ORDERS", "ORDER_ID"), orderId, 0);
            // Non-administrators only match orders whose LOGINID is their own, so another user's
            // order id returns no row.
            if (!PKIApiAuthentication.getInstance().getUserRole().equals("Administrator")) {
                criteria = criteria.and(new Criteria(new Column("PKI_DIGICERT_ORDERS", "LOGINID"), UserManagementUtil.getInstance().getLoginID(loginName), 0));
            }
            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERT_ORDERS"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ORDERS", "*"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "*"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ACCOUNT", "*"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERTACCOUNTORDERSMAPPING", "*"));
            queryImpl.addJoin(new Join("PKI_DIGICERT_ORDERS", "PKI_DIGICERTACCOUNTORDERSMAPPING", new String[]{"AUTO_ID"}, new String[]{"AUTO_ID"}, 1));
            queryImpl.addJoin(new Join("PKI_DIGICERTACCOUNTORDERSMAPPING", "PKI_DIGICERT_ACCOUNT", new String[]{"ACCOUNT_ID_KMP"}, new String[]{"ACCOUNT_ID"}, 2));
            queryImpl.addJoin(new Join("PKI_DIGICERT_ORDERS", "PKI_DIGICERT_ORDER_CERTIFICATES", new String[]{"AUTO_ID"}, new String[]{"ORDER_AUTO_ID"}, 1));
            queryImpl.setCriteria(criteria);
            DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);
            if (!dobj.isEmpty()) {
                // The first order row is used, so ORDER_ID is expected to identify a single order.
                Row orderRow = dobj.getRow("PKI_DIGICERT_ORDERS");
                String autoId = orderRow.get("AUTO_ID").toString();
                // credList gets one {credId, credName} entry for each account linked to the order.
                Iterator mappingItr = dobj.getRows("PKI_DIGICERTACCOUNTORDERSMAPPING", new Criteria(new Column("PKI_DIGICERTACCOUNTORDERSMAPPING", "AUTO_ID"), autoId, 0));
                ArrayList credList = new ArrayList();
                while (mappingItr.hasNext()) {
                    Row mappingRow = (Row) mappingItr.next();
                    String credId = mappingRow.get("ACCOUNT_ID_KMP").toString();
                    Row credRow = dobj.getRow("PKI_DIGICERT_ACCOUNT", new Criteria(new Column("PKI_DIGICERT_ACCOUNT", "ACCOUNT_ID"), credId, 0));
                    String credName = credRow.get("CREDENTIAL_NAME").toString();
                    HashMap innerMap = new HashMap();
                    innerMap.put("credId", credId);
                    innerMap.put("credName", credName);
                    credList.add(innerMap);
                }
                String productId = orderRow.get("PRODUCT_NAME_ID").toString();
                // ssl_wildcard orders take their form options from the ssl_basic product details.
                if (productId.equalsIgnoreCase("ssl_wildcard")) {
                    map = getProductDetails("ssl_basic");
                } else {
                    // The map is replaced here by the product-details map, so every key added
                    // below sits beside "productDetails".
                    map = getProductDetails(productId);
                }
                map.put("credList", credList);
                map.put("KeyAvailable", orderRow.get("KEY_ON_RENEWAL"));
                // Only the primary certificate supplies the form values. Optional fields are
                // copied only when non-empty, so an absent key means no stored value.
                criteria = new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "CERTIFICATE_ISSUANCE_TYPE"), "primary", 0);
                Row certRow = dobj.getRow("PKI_DIGICERT_ORDER_CERTIFICATES", criteria);
                map.put("CommonName", certRow.get("COMMON_NAME"));
                if (certRow.get("COMMENTS") != null && !certRow.get("COMMENTS").equals("")) {
                    map.put("Comments", certRow.get("COMMENTS"));
                }
                if (certRow.get("DNS_NAMES") != null && !certRow.get("DNS_NAMES").equals("")) {
                    map.put("SAN", certRow.get("DNS_NAMES"));
                }
                if (certRow.get("SERVER_PLATFORM_ID") != null && !certRow.get("SERVER_PLATFORM_ID").equals("")) {
                    map.put("ServerPlatForm", certRow.get("SERVER_PLATFORM_ID"));
                }
                if (certRow.get("SIGNATURE_HASH") != null && !certRow.get("SIGNATURE_HASH").equals("")) {
                    map.put("SignatureHash", certRow.get("SIGNATURE_HASH"));
                }
                status = "Success";
            } else {
                status = "Failure";
            }
            status = "Success";
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in DigiCertImpl reissueView : {0} ", ex);////No I18N
        }
        map.put("Status", status);
        return map;
    }

    /**
     * Builds the new-order form. c filters products, and a non-null credId narrows them to
     * products mapped to that account. On renewal, the old order's product and accounts are used.
     */
    public HashMap getNewOrderView(Boolean renew, String oldOrderId, Criteria c, String credId, String loginName) {
        HashMap map = new HashMap();
        String msg = "";
        String status = "Success";
        JSONObject response = new JSONObject();
        String errorMessage = null;
        HashMap productsList = new LinkedHashMap();
        HashMap containerMap = new HashMap();
        HashMap orgMap = new HashMap();
        HashMap renewOrderDetails = new HashMap();
        String name_id = null;
        try {
            msg = I18N.getMsg("digicert.getneworderdetails.fail");
            Criteria criteria = null;
            // Renewal details are fetched first, because their ProductID and credIds are read
            // further down.
            if (renew) {
                renewOrderDetails = getRenewOrderDetails(oldOrderId, loginName);
            }
            criteria = c;
            if (credId != null) {
                criteria = criteria.and(new Criteria(new Column("PKI_DIGICERTACCOUNTPRODUCTMAPPING", "ACCOUNT_ID_KMP"), credId, 0));
            }
            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERT_PRODUCTS"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_PRODUCTS", "*"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERTACCOUNTPRODUCTMAPPING", "*"));
            queryImpl.addJoin(new Join("PKI_DIGICERT_PRODUCTS", "PKI_DIGICERTACCOUNTPRODUCTMAPPING", new String[]{"AUTO_ID"}, new String[]{"AUTO_ID"}, 1));
            queryImpl.setCriteria(criteria);
            DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);
            if (!dobj.isEmpty()) {
                Iterator itr = dobj.getRows("PKI_DIGICERT_PRODUCTS");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    // The first product row becomes the default selection. productsList is a
                    // LinkedHashMap, so it keeps the query's row order.
                    if (name_id == null) {
                        name_id = row.get("NAME_ID").toString();
                    }
                    productsList.put(row.get("NAME_ID"), row.get("NAME"));
                }
                // On renewal the old order's product replaces that default.
                if (renew) {
                    name_id = renewOrderDetails.get("ProductID").toString();
                }
                map = getProductDetails(name_id);
            }
            map.put("productsList", productsList);//No I18N
            Criteria cri = null;
            // When credId is null, the accounts come from renewOrderDetails' credIds, so that path
            // needs renewal details.
            if (credId != null) {
                cri = new Criteria(new Column("PKI_DIGICERT_ACCOUNT", "ACCOUNT_ID"), credId, 0);
            } else {
                cri = new Criteria(new Column("PKI_DIGICERT_ACCOUNT", "ACCOUNT_ID"), ((ArrayList) renewOrderDetails.get("credIds")).toArray(), 8);//No I18N

            }
            dobj = PKILookupUtil.getPersistence().get("PKI_DIGICERT_ACCOUNT", cri);
            // Accounts are tried in turn, and the first successful metadata call supplies
            // custom_fields and ends the loop. Errors from earlier accounts are kept, so Status
            // can remain "Failure" even after a later account succeeds.
            if (!dobj.isEmpty() && name_id != null) {
                Iterator itr = dobj.getRows("PKI_DIGICERT_ACCOUNT");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    String key = row.get("KEY").toString();
                    String url = baseUrl + "/account/metadata";//No I18N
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
                        logger.log(Level.INFO, "Error in DigiCertImpl getNewOrderView : {0} ", errorMessage);
                        if (errorMessage != null && !errorMessage.equals("")) {
                            msg = errorMessage;
                        }
                        status = "Failure";
                    } else {
                        if (response.has("metadata")) {
                            map.put("custom_fields", response.getJSONArray("metadata"));
                        }
                        break;
                    }
                }

            } else if (credId == null) {
                status = "Failure";
                msg = I18N.getMsg("digicert.account.notavailabe");
            }
            // Organizations and containers are loaded whatever the metadata outcome was.
            orgMap = getOrgMap(credId);
            containerMap = getContainersList(credId);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in DigiCertImpl getNewOrderView : {0} ", ex);
            if (debug) {
                logger.log(Level.FINEST, "getNewOrderView Response : {0} ", response);
            }
        }
        // These keys are set after the try/catch, so callers always find them, even after an
        // exception.
        map.put("Status", status);
        map.put("Message", msg);
        map.put("orgMap", orgMap);
        map.put("containerMap", containerMap);
        map.put("renewOrderDetails", renewOrderDetails);
        return map;
    }

}

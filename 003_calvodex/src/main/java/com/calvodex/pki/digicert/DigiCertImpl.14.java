package com.calvodex.pki.digicert;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPThreadLocal;
import com.adventnet.passtrix.client.PassTrixFilter;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pki.PKIConstants;
import com.calvodex.pki.api.PKIApiAuthentication;
import com.calvodex.pki.api.impl.AuditAPI;
import com.calvodex.pki.audit.PKIOperations;
import com.calvodex.pki.framework.management.KmpTaskThreadMgmt;
import com.calvodex.pki.framework.server.KMPCloudThreadLocal;
import com.calvodex.pki.util.PKIClientUtil;
import com.calvodex.pki.util.PKILookupUtil;
import java.io.Serializable;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class DigiCertImpl implements Serializable {

    private static Logger logger = Logger.getLogger(DigiCertImpl.class.getName());
    private static String baseUrl = "https://www.digicert.com/services/v2/";
    
    /**
     * When true, the loop logs each order id, and the failure logs include the full responses.
     */
    static boolean debug = false;

    public void populateOrderInfo(String key, Criteria oldCriteria,String userName,boolean excludeExpired,boolean excludeRevoked,boolean isImportOrders) {
        // This is logged only for calls made without criteria.
        if(oldCriteria ==null) {
            logger.log(Level.INFO,"Fetching the orders info DigiCertImpl");
        }

        // This holds the most recent response, so the debug log in the handlers shows the last
        // reply received. If the fetch itself threw, that is the previous order's reply.
        JSONObject response = new JSONObject();
        // A null user defaults to the current login name. That name is used for USERNAME and for
        // audits.
        if(userName == null) {
            userName = PKIApiAuthentication.getInstance().getLoginName();
        }
        try {
            Criteria criteria = null;
            if(oldCriteria != null) {
                criteria = oldCriteria;
            }

            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERT_ORDERS"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ORDERS", "*"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CUSTOMFIELDS", "*"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "*"));
            queryImpl.addJoin(new Join("PKI_DIGICERT_ORDERS", "PKI_DIGICERT_ORDER_CUSTOMFIELDS", new String[]{"AUTO_ID"}, new String[]{"ORDER_AUTO_ID"}, 1));
            queryImpl.addJoin(new Join("PKI_DIGICERT_ORDERS", "PKI_DIGICERT_ORDER_CERTIFICATES", new String[]{"AUTO_ID"}, new String[]{"ORDER_AUTO_ID"}, 1));
            
            // Without criteria, every stored order is loaded and refreshed.
            if(criteria != null) {
                queryImpl.setCriteria(criteria);
            }
            DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);
            // With no matching orders, no requests are made.
            if (!dobj.isEmpty()) {
                DateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                sourceFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                DateFormat localFormat = new SimpleDateFormat("yyy-MM-dd hh:mm:ss a");

                // The rows are copied into a list so that, when the rate limit is hit, the orders
                // from the current index onward can be collected by position and scheduled again.
                Iterator itr = dobj.getRows("PKI_DIGICERT_ORDERS");
                List<Row> orderRows = new ArrayList<Row>();
                while(itr.hasNext()) {
                    orderRows.add((Row) itr.next());
                }
                for(int idx = 0; idx < orderRows.size() ;idx++) {
                    Row row = orderRows.get(idx);
                    String order_id = row.get("ORDER_ID").toString();
                    String auto_id = row.get("AUTO_ID").toString();
                    try {
                        String url = baseUrl + "/order/certificate/" + order_id;
                        if(debug) {
                            logger.log(Level.INFO,MessageFormat.format("Fetching digicert order info for: {0} ",order_id));
                        } 
                        response = getFromDigiCert(key, url);
                        String errorMessage = null;
                        if (response.has("errors")) {

                            JSONArray errors = response.getJSONArray("errors");
                            boolean apiLimit = false;
                            for (int i = 0; i < errors.length(); i++) {
                                JSONObject error = errors.getJSONObject(i);
                                if(error.has("code")) {
                                    String code = error.getString("code");
                                    if(code.equalsIgnoreCase("request_limit_exceeded")) {
                                        apiLimit = true;
                                    }
                                }

                                // Messages are joined with commas, so the errors "a" and "b" give
                                // "a,b". An error entry without "message" throws, and that order
                                // goes to the per-order handler below.
                                String message = error.getString("message");
                                if (errorMessage == null) {
                                    errorMessage = message;
                                } else {
                                    errorMessage = errorMessage + "," + message;
                                }
                            }

                            logger.log(Level.INFO,MessageFormat.format("Error in DigiCertImpl populateOrderInfo: {0} ",errorMessage));
                            // A rate-limit error reschedules the rest only during an import.
                            // Otherwise it is logged like any other error, and the loop moves on
                            // to the next order.
                            if(apiLimit && isImportOrders) {
                                setApiLimited(true);
                                logger.log(Level.INFO,"Error in DigiCertImpl populateOrderInfo REST API request limit exceeded , trying to populate order info after few mins");
                            // Reschedule the orders not yet processed for a later run
                            ArrayList<Long> ids = new ArrayList<Long>();
                            // The loop starts at idx, so the order whose request hit the limit is
                            // retried along with all later ones. For example, with 10 orders and
                            // the limit hit at idx 3, the seven AUTO_IDs of orders 3 to 9 are
                            // queued.
                            for(int i = idx; i < orderRows.size(); i++) {
                                Row r = orderRows.get(i);
                                ids.add(Long.valueOf(r.get("AUTO_ID").toString()));
                            }
                            criteria = new Criteria(new Column("PKI_DIGICERT_ORDERS", "AUTO_ID"), ids.toArray(new Long[0]), 8);
                            // The caller's original criteria is passed along unchanged; only the
                            // narrowed id list changes. The local criteria variable cannot carry
                            // it, because it is reassigned for each order further down.
                            getOrderCompleteDetailsThread obj = new getOrderCompleteDetailsThread(key, oldCriteria, criteria, 5, userName, excludeExpired, excludeRevoked, isImportOrders, null);
                            KmpTaskThreadMgmt.doKmpRunTimeGetDigiCertOrderCompleteDetailsThreadTasks(obj, 15, TimeUnit.MINUTES, -1);
                            // This leaves only the order loop. The update at the end of the method
                            // still writes everything already changed for the earlier orders.
                            break;
                            }
                            
                        } else {

                            JSONObject certificate = response.getJSONObject("certificate");
                            String certId = certificate.get("id").toString();
                            Long certificate_id = Long.valueOf(certId);
                            criteria = new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "CERTIFICATE_ID"), certificate_id, 0);
                            Row cRow = dobj.getRow("PKI_DIGICERT_ORDER_CERTIFICATES", criteria);

                            // The matched row becomes primary before the lookup below, which
                            // retags one row of the same order that still carries "primary" and
                            // matches the certificate-id condition as "old". getRow yields a
                            // single row, so at most one row is retagged per run.
                            cRow.set("CERTIFICATE_ISSUANCE_TYPE", "primary");
                            if (certificate.has("thumbprint")) {
                                cRow.set("THUMBPRINT", certificate.get("thumbprint"));
                            }
                            if (certificate.has("serial_number")) {
                                cRow.set("SERIAL_NUMBER", certificate.get("serial_number"));
                            }

                            String server_platform_id = "";
                            if (certificate.has("server_platform")) {
                                JSONObject server_platform = certificate.getJSONObject("server_platform");
                                server_platform_id = server_platform.get("id").toString();

                            }
                            cRow.set("SERVER_PLATFORM_ID", server_platform_id);
                            // The empty-string check keeps parse from failing. Without a usable
                            // date, both the certificate row and the order row get "" instead.
                            if (certificate.has("date_created") && !certificate.get("date_created").equals("")) {
                                String date_created = certificate.get("date_created").toString();
                                Date utc_date_created = sourceFormat.parse(date_created);
                                // The UTC value is formatted in the JVM's default zone and parsed
                                // back in that same zone. The stored instant is therefore the one
                                // parsed at 155, at whole-second precision.
                                Date local_date_created = localFormat.parse(localFormat.format(utc_date_created));
                                cRow.set("DATE_CREATED", new Timestamp(local_date_created.getTime()));
                                row.set("DATE_CREATED", new Timestamp(local_date_created.getTime()));
                            } else {
                                cRow.set("DATE_CREATED", "");
                                row.set("DATE_CREATED", "");
                            }

                            String csr = null;
                            if(certificate.has("csr")) {
                                csr = certificate.getString("csr");
                            }
                            cRow.set("CSR_CONTENT", csr);

                            // Status comes from the order response, not from the certificate
                            // object. The same value is written to the order row below.
                            cRow.set("CERT_STATUS", response.get("status"));
                            if(certificate.has("user_id")) {
                                cRow.set("DIGICERT_USER_ID", certificate.get("user_id"));
                            }
                            // A missing, empty or JSON-null value stores "", so a value from an
                            // earlier run never survives. KEY_SIZE below follows the same rule.
                            if (certificate.has("signature_hash") && !certificate.get("signature_hash").equals("") && !certificate.isNull("signature_hash")) {
                                cRow.set("SIGNATURE_HASH", certificate.get("signature_hash"));
                            }
                            else{
                                cRow.set("SIGNATURE_HASH", "");
                            }
                            
                            if (certificate.has("key_size") && !certificate.get("key_size").equals("") && !certificate.isNull("key_size")) {
                                cRow.set("KEY_SIZE", certificate.get("key_size").toString());
                            }
                            else{
                                cRow.set("KEY_SIZE", "");
                            }
                            dobj.updateRow(cRow);

                            criteria = new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "ORDER_AUTO_ID"), Long.parseLong(auto_id), 0);
                            criteria = criteria.and(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "CERTIFICATE_ID"), certificate_id, 1);
                            criteria = criteria.and(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "CERTIFICATE_ISSUANCE_TYPE"), "primary", 0);
                            Row oldPrimaryCertRow = dobj.getRow("PKI_DIGICERT_ORDER_CERTIFICATES", criteria);
                            if (oldPrimaryCertRow != null) {
                                oldPrimaryCertRow.set("CERTIFICATE_ISSUANCE_TYPE", "old");
                                dobj.updateRow(oldPrimaryCertRow);
                            }
                            row.set("ORDER_STATUS", response.get("status"));
                            row.set("IS_RENEWED", response.get("is_renewed"));
                            String organization_id = "";

                            // Organization is optional. Any failure reading it leaves
                            // ORGANIZATION_ID as "".
                            try {
                                JSONObject organization = response.getJSONObject("organization");
                                organization_id = organization.get("id").toString();
                            } catch (Exception ex) {
                            }
                            row.set("ORGANIZATION_ID", organization_id);
                            row.set("VALIDITY_YEARS", response.get("validity_years"));

                            JSONObject container = response.getJSONObject("container");
                            String container_id = container.get("id").toString();
                            row.set("CONTAINER_ID", container_id);

                            JSONObject product = response.getJSONObject("product");
                            String name_id = product.get("name_id").toString();
                            String name = product.get("name").toString();
                            String type = product.get("type").toString();
                            String dcv_method = "";
                            if(response.has("dcv_method")) {
                                dcv_method = response.getString("dcv_method");
                            }
                            row.set("DCV_METHOD",dcv_method);
                            row.set("PRODUCT_NAME", name);
                            row.set("PRODUCT_NAME_ID", name_id);
                            row.set("PRODUCT_TYPE", type);
                            // Runs under the "system" user leave the stored USERNAME unchanged.
                            if(!userName.equals("system")) {
                                row.set("USERNAME",userName);
                            }
                            
                            if(response.has("renewed_order_id"))
                            {
                                row.set("RENEWED_ORDER_ID", response.get("renewed_order_id"));
                            }
                            
                            
                            dobj.updateRow(row);

                            JSONArray custom_fields = new JSONArray();
                            if(response.has("custom_fields")) {
                                custom_fields = response.getJSONArray("custom_fields");
                            }

                            // Custom fields are replaced, not merged. All rows for this order are
                            // deleted, then those in the response are added. A response without
                            // custom_fields therefore clears them.
                            criteria = new Criteria(new Column("PKI_DIGICERT_ORDER_CUSTOMFIELDS", "ORDER_AUTO_ID"), Long.valueOf(auto_id), 0);

                            try {
                                dobj.deleteRows("PKI_DIGICERT_ORDER_CUSTOMFIELDS", criteria);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            for (int j = 0; j < custom_fields.length(); j++) {
                                JSONObject obj = custom_fields.getJSONObject(j);
                                String metadata_id = obj.get("metadata_id").toString();
                                String label = obj.get("label").toString();
                                String value = obj.get("value").toString();

                                Row customRow = new Row("PKI_DIGICERT_ORDER_CUSTOMFIELDS");
                                // order_id must be numeric here. If it is not, the parse throws
                                // after the order row was already updated.
                                customRow.set("ORDER_ID", Long.valueOf(Long.parseLong(order_id)));
                                customRow.set("METADATA_ID", metadata_id);
                                customRow.set("VALUE", value);
                                customRow.set("LABEL", label);
                                customRow.set("ORDER_AUTO_ID", Long.valueOf(Long.parseLong(auto_id)));

                                dobj.addRow(customRow);

                            }

                        }
                    } catch (Exception ex) {
                        
                        logger.log(Level.INFO,MessageFormat.format("Exception in DigiCertImpl populateOrderInfo failed to populate order info: {0} ",order_id),ex);
                        if (debug) {
                            logger.log(Level.INFO,MessageFormat.format("DigiCertImpl populateOrderInfo failed to populate info order response: {0} ",response),ex);
                        }
                        HashMap auditMap = new HashMap();
                            auditMap.put("operation", PKIOperations.AuditTypes.DIGICERT_IMPORT_ORDERS);
                            auditMap.put("userName", userName);
                            auditMap.put("reason", "digicert.populateorderinfo.failed");
                            auditMap.put("key_params", order_id);
                            AuditAPI.getInstance().populatePKIAudit(auditMap);
                    }
                }
                // A single write covers all orders, so nothing is persisted until every order has
                // been handled.
                PKILookupUtil.getPersistence().update(dobj);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO,"Exception in DigiCertImpl populateOrderInfo:",ex);
            if (debug) {
                logger.log(Level.FINEST,MessageFormat.format("response populateOrderInfo: {0} ",response),ex);
            }
        }
    }


    /**
     * The constructor must run on the requesting thread. It captures the thread-local context
     * there, and run() restores that context on the worker thread.
     */
    public class populateDigiCertTables implements Runnable, Serializable {

        private String organizationId;
        private String isMSPUser;
        private String isMSPAdmin;
        private String sessionSSO;
        private String zaaid;
        private String key;
        private String userName;

        public populateDigiCertTables(String key,String userName) {
            if (PKIConstants.isKMPCloud) {
                zaaid = KMPCloudThreadLocal.getZaaid();
            }
            this.key = key;
            this.userName = userName;
            if (!PKIClientUtil.isKMP && MSPUtil.isMSPEnabled) {
                organizationId = MSPUtil.getOrgIdFromThreadLocal();
                isMSPUser = PMPThreadLocal.getIsMSPUser();
                isMSPAdmin = PMPThreadLocal.getIsMSPAdmin();
            }
            if (!PKIClientUtil.isKMP) {
                sessionSSO = (String) PassTrixFilter.sessionIDSSOFromCookie.get();
            }

        }

        @Override
        public void run() {

            if (PKIConstants.isKMPCloud) {
                KMPCloudThreadLocal.setZaaid(zaaid);
            }
            if (!PKIClientUtil.isKMP && MSPUtil.isMSPEnabled) {
                /**
                 * Setting Client Thread Details
                 */
                PMPThreadLocal.setIsClientCall("true");
                PMPThreadLocal.setSkipOrganizationFilter("false");
                PMPThreadLocal.setOrganization(organizationId);
                PMPThreadLocal.setIsMSPUser(isMSPUser);
                PMPThreadLocal.setIsMSPAdmin(isMSPAdmin);
            }
            if (!PKIClientUtil.isKMP) {
                PassTrixFilter.sessionIDSSOFromCookie.set(sessionSSO);
            }

            try {
                // Tables are filled in sequence, and the first exception skips all the remaining
                // ones.
                initializeHttpClient();
                populateProductsTable(key,userName);
                populateContainersTable(key,userName);
                populateOrganizationsTable(key,userName);
                populateDomainsTable(key,userName);
                populateUsersTable(key,userName);
            } catch (Exception ex) {
                logger.log(Level.INFO,"Exception in DigiCertImpl populateDigiCertTables:", ex);
            } finally {
                // Clearing in finally keeps the restored context from staying on the worker thread
                // after run ends.
                if (!PKIClientUtil.isKMP && MSPUtil.isMSPEnabled) {
                    PMPThreadLocal.clearClientThreadSettings();
                }
                if (PKIConstants.isKMPCloud) {
                    KMPCloudThreadLocal.clearAllThreadLocal();
                }
            }
        }
    }

    /**
     * This overload uses the key from the first account row. With no account row it does nothing.
     * Failures are logged without the exception.
     */
    public void populateUsersTable(String userName) {
        try {
            DataObject dobj = PKILookupUtil.getPersistence().get("PKI_DIGICERT_ACCOUNT", (Criteria) null);
            if (!dobj.isEmpty()) {
                Row row = dobj.getFirstRow("PKI_DIGICERT_ACCOUNT");
                String key = row.get("KEY").toString();
                populateUsersTable(key,userName);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO,"Exception in DigiCertImpl populateUsersTable(normal)");
        }
    }

}

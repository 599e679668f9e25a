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
import com.calvodex.pki.api.impl.AddNewCertifiacte;
import com.calvodex.pki.api.impl.AuditAPI;
import com.calvodex.pki.audit.PKIOperations;
import com.calvodex.pki.discovery.SSLDiscovery;
import com.calvodex.pki.framework.KMPMgmtUtil;
import com.calvodex.pki.framework.management.KmpSystemProperties;
import com.calvodex.pki.framework.management.KmpTaskThreadMgmt;
import com.calvodex.pki.letsencrypt.LetsEncryptImpl;
import com.calvodex.pki.ssl.PKIMSCACertificateSign;
import com.calvodex.pki.ssl.sign.PKICertificateSign;
import com.calvodex.pki.util.PKIClientUtil;
import com.calvodex.pki.util.PKILookupUtil;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DigiCertImpl implements Serializable {

    private static Logger logger = Logger.getLogger(DigiCertImpl.class.getName());
    private static String baseUrl = "https://www.digicert.com/services/v2/";

    /**
     * When set, the method logs each certificate fetched and the raw response on failure.
     */
    static boolean debug = false;


    /**
     * Downloads every stored DigiCert order certificate that matches the filters built from system
     * properties and the flags, then saves it as an SSL resource and audits the outcome. Returns
     * Status and Message from the last certificate processed, plus res_id from the last save.
     * Status stays "Failure" when nothing was saved. userName must not be null.
     */
    public HashMap getCertificate(String key, Criteria oldCriteria, String userName, boolean excludeExpired, boolean excludeRevoked,boolean isImportOrders) {
        HashMap map = new HashMap();
        String msg = "";
        String mapStatus = "Failure";
        if(oldCriteria == null){
            logger.log(Level.INFO, "Downloading order certificates DigiCertImpl");
        }
        JSONObject response = new JSONObject();
        boolean downloadOld=true;
        boolean downloadDuplicate = true;
        boolean reDownload = true;
        try {
            // Boolean.parseBoolean returns false for a missing property, so an unset property
            // turns off old and duplicate downloads and redownloading.
            downloadOld = Boolean.parseBoolean(KmpSystemProperties.getProperty("digicert.download.old.cert"));
            downloadDuplicate = Boolean.parseBoolean(KmpSystemProperties.getProperty("digicert.download.duplicate.cert"));
            reDownload = Boolean.parseBoolean(KmpSystemProperties.getProperty("digicert.certificatetask.redownload"));
            Criteria criteria = null;
            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERT_ORDERS"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ORDERS", "*"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "*"));
            queryImpl.addJoin(new Join("PKI_DIGICERT_ORDERS", "PKI_DIGICERT_ORDER_CERTIFICATES", new String[]{"AUTO_ID"}, new String[]{"ORDER_AUTO_ID"}, 1));
             if ((downloadOld==false)|| (userName.equalsIgnoreCase("system"))) {
                criteria = new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "CERTIFICATE_ISSUANCE_TYPE"), "old", 1);
            }
            if (!downloadDuplicate) {
                if(criteria != null){
                    // Java evaluates the receiver before the argument, so and() is called on the
                    // earlier condition even though criteria is reassigned inside the call. The
                    // result combines both conditions.
                    criteria = criteria.and(criteria = new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "CERTIFICATE_ISSUANCE_TYPE"), "duplicate",1));
                }
                else{
                    criteria = new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "CERTIFICATE_ISSUANCE_TYPE"), "duplicate",1);
                }
            }
            // The saved-status filter applies only to untargeted runs with redownload off. A
            // caller-supplied oldCriteria still reaches certificates that are already saved.
            if(oldCriteria == null && !reDownload){
                if(criteria != null){
                    criteria = criteria.and(criteria = new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "CERT_SAVE_STATUS"), "saved",1));
                }
                else{
                    criteria = new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "CERT_SAVE_STATUS"), "saved",1);
                }
            }
            // The caller's criteria is ANDed with the property-based filters, so it can narrow the
            // selection but never widen it.
            if (oldCriteria!= null) {
                if (criteria != null) {
                    criteria = criteria.and(oldCriteria);
                } else {
                    criteria = oldCriteria;
                }
            }
            if (excludeExpired) {
                if (criteria != null) {
                    criteria = criteria.and(new Criteria(new Column("PKI_DIGICERT_ORDERS", "ORDER_STATUS"), "expired", 1));
                    criteria = criteria.and(new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "CERT_STATUS"), "expired", 1));
                } else {
                    criteria = new Criteria(new Column("PKI_DIGICERT_ORDERS", "ORDER_STATUS"), "expired", 1);
                    criteria = criteria.and(new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "CERT_STATUS"), "expired", 1));
                }
            }
            if (excludeRevoked) {
                if (criteria != null) {
                    criteria = criteria.and(new Criteria(new Column("PKI_DIGICERT_ORDERS", "ORDER_STATUS"), "revoked", 1));
                    criteria = criteria.and(new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "CERT_STATUS"), "revoked", 1));
                } else {
                    criteria = new Criteria(new Column("PKI_DIGICERT_ORDERS", "ORDER_STATUS"), "revoked", 1);
                    criteria = criteria.and(new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "CERT_STATUS"), "revoked", 1));
                }
            }
            if(criteria != null){
                queryImpl.setCriteria(criteria);
            }
            DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);
            if (!dobj.isEmpty()) {
                HashMap updateVersionMap = null;
                Iterator itr = dobj.getRows("PKI_DIGICERT_ORDERS");
                while (itr.hasNext()) {
                    Row orderRow = (Row) itr.next();
                    String order_id = orderRow.get("ORDER_ID").toString();
                    boolean isRenewal = false;
                    boolean isImportedOrder = false;
                    isImportedOrder = Boolean.parseBoolean(orderRow.get("IMPORTED").toString());
                    if (orderRow.get("RENEWED_ORDER_ID") != null && !orderRow.get("RENEWED_ORDER_ID").equals("")) {
                        updateVersionMap = getParentOrderSSLId(orderRow.get("RENEWED_ORDER_ID").toString(), userName);
                        // A parent order whose SSL resource id is 0 has no resource to version
                        // against, so the certificate is saved as a new resource instead of a new
                        // version.
                        if ((long) updateVersionMap.get("SSLResourceIdToUpdate") == 0l) {
                            updateVersionMap = null;
                        }
                        isRenewal = true;
                    }
                    String auto_id = orderRow.get("AUTO_ID").toString();
                    // This reuses the filter variable to pick only this order's certificate rows
                    // out of the joined result. The query has already run, so the earlier filter
                    // is no longer needed.
                    criteria = new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "ORDER_AUTO_ID"),
                            Long.valueOf(auto_id), 0);
                    Iterator certItr = dobj.getRows("PKI_DIGICERT_ORDER_CERTIFICATES", criteria);
                    while (certItr.hasNext()) {
                        Row certRow = (Row) certItr.next();
                        String certificate_id = certRow.get("CERTIFICATE_ID").toString();
                        String status = certRow.get("CERT_STATUS").toString();
                        String cert_type = certRow.get("CERTIFICATE_ISSUANCE_TYPE").toString();
                        String errorMessage = null;
                        boolean p7bFormat = false;
                        try {
                            String requestedBy = "NA";
                            try {
                                // A null USERNAME column throws on toString, which leaves
                                // requestedBy as "NA".
                                requestedBy = orderRow.get("USERNAME").toString();
                            } catch (Exception e) {

                            }
                            if (requestedBy == null) {
                                requestedBy = "NA";
                            }
                            // For system runs, the order's requester becomes the acting user for
                            // saving, reports and audit.
                            if (userName.equals("system")) {
                                if (requestedBy != null && !requestedBy.equals("NA")) {
                                    userName = requestedBy;
                                }
                            }
                            // Skipped rows are neither downloaded nor marked for update.
                            if((cert_type.equalsIgnoreCase("old")) && (downloadOld==false)){
                                continue;
                            }
                            else if ( (cert_type.equalsIgnoreCase("duplicate"))&& (downloadDuplicate==false)){
                                continue;
                            }
                            if (debug) {
                                logger.log(Level.INFO, MessageFormat.format("Fetching certificate: {0} orderId: {1} certificate_type: {2} ",certificate_id,order_id,cert_type));
                            }
                            String commonName = certRow.get("COMMON_NAME").toString();
                            String certStatus = certRow.get("CERT_SAVE_STATUS").toString();
                            // A caller-supplied oldCriteria forces a download whatever the
                            // certificate status.
                            if (status.equalsIgnoreCase("issued") || status.equalsIgnoreCase("approved") || status.equalsIgnoreCase("revoked")
                                    || status.equalsIgnoreCase("expired") || oldCriteria!= null) {
                                String url = baseUrl + "/certificate/" + certificate_id + "/download/format/pem_all";
                                response = getFromDigiCert(key, url);
                                errorMessage = null;
                                // All error messages are joined with commas. For example, "x" and
                                // "y" become "x,y", and that text becomes the returned Message.
                                if (response.has("errors")) {
                                    JSONArray errors = response.getJSONArray("errors");
                                    boolean apiLimit = false;
                                    for (int i = 0; i < errors.length(); i++) {
                                        JSONObject error = errors.getJSONObject(i);
                                        if (error.has("code")) {
                                            String code = error.getString("code");
                                            if (code.equalsIgnoreCase("request_limit_exceeded")) {
                                                apiLimit = true;
                                            }
                                        }
                                        String message = error.getString("message");
                                        if (errorMessage == null) {
                                            errorMessage = message;
                                        } else {
                                            errorMessage = errorMessage + "," + message;
                                        }
                                    }
                                    if (errorMessage != null) {
                                        msg = errorMessage;
                                    }
                                    logger.log(Level.INFO, MessageFormat.format("Error in DigiCertImpl getCertificate: {0} ", errorMessage));
                                    // If the PEM bundle format is refused, the certificate is
                                    // fetched again as p7b. p7bFormat then selects the p7b parser
                                    // below.
                                    if (errorMessage.contains("format is not supported")) {
                                        logger.log(Level.INFO, "Error in DigiCertImpl getCertificate:trying to fetch p7b format");
                                        url = baseUrl + "/certificate/" + certificate_id + "/download/format/p7b";
                                        response = getFromDigiCert(key, url);
                                        errorMessage = null;
                                        p7bFormat = true;
                                        if (response.has("errors")) {
                                            errors = response.getJSONArray("errors");
                                            apiLimit = false;
                                            for (int i = 0; i < errors.length(); i++) {
                                                JSONObject error = errors.getJSONObject(i);
                                                if (error.has("code")) {
                                                    String code = error.getString("code");
                                                    if (code.equalsIgnoreCase("request_limit_exceeded")) {
                                                        apiLimit = true;
                                                    }
                                                }
                                                String message = error.getString("message");
                                                if (errorMessage == null) {
                                                    errorMessage = message;
                                                } else {
                                                    errorMessage = errorMessage + "," + message;
                                                }
                                            }
                                            if (errorMessage != null) {
                                                msg = errorMessage;
                                            }
                                            logger.log(Level.INFO, MessageFormat.format("Error in DigiCertImpl getCertificate p7b: {0} ", errorMessage));
                                        }
                                    }
                                    // When the rate limit is hit during an import, this
                                    // certificate's order and every order not yet visited are
                                    // rescheduled together for a retry in 15 minutes. Draining itr
                                    // here means the outer loop ends after this order's rows are
                                    // persisted.
                                    if (apiLimit  && isImportOrders) {
                                        // reschedule this order and all remaining ones for a later run
                                        setApiLimited(true);
                                        logger.log(Level.INFO, "Error in DigiCertImpl getCertificate REST API request limit exceeded , trying to get certificates after few mins");
                                        ArrayList<Long> ids= new ArrayList<>();
                                        ids.add(Long.valueOf(auto_id));
                                        while (itr.hasNext()) {
                                            orderRow = (Row) itr.next();
                                            ids.add(Long.valueOf(orderRow.get("AUTO_ID").toString()));
                                        }
                                        criteria= new Criteria(new Column("PKI_DIGICERT_ORDERS",
                                                "AUTO_ID"), ids.toArray(new Long[0]), 8);
                                        getOrderCompleteDetailsThread obj = new getOrderCompleteDetailsThread(key,oldCriteria, criteria, 2, userName,excludeExpired,excludeRevoked,isImportOrders,null);
                                        KmpTaskThreadMgmt.doKmpRunTimeGetDigiCertOrderCompleteDetailsThreadTasks(obj, 15, TimeUnit.MINUTES, -1);
                                        // This break leaves the certificate loop before updateRow,
                                        // so the current certificate row keeps its earlier state
                                        // until the rescheduled run picks it up again.
                                        break;
                                    }
                                }
                                if (response.has("certificate")) {
                                    String certificateContent = response.getString("certificate");
                                    X509Certificate[] pemCertificateChain;
                                    if (p7bFormat) {
                                        pemCertificateChain = PKIClientUtil.getInstance().getCertificate(IOUtils.toInputStream(formatP7BCert(certificateContent)));
                                    } else {
                                        pemCertificateChain = convertCertificateToPemFormat(certificateContent);
                                    }
                                    // Element 0 of the chain is taken as the end-entity
                                    // certificate whose serial and validity are stored on the row.
                                    X509Certificate endCert = pemCertificateChain[0];
                                    BigInteger bi = new BigInteger(endCert.getSerialNumber().toString());
                                    // The serial is stored as lowercase hex without leading zeros.
                                    // For example, 255 becomes "ff" and 4096 becomes "1000".
                                    String serial = bi.toString(16);
                                    certRow.set("SERIAL_NUMBER", serial);
                                    certRow.set("VALID_FROM", SSLDiscovery.getInstance().getFormattedDate(endCert.getNotBefore().getTime()));
                                    certRow.set("VALID_TO", SSLDiscovery.getInstance().getFormattedDate(endCert.getNotAfter().getTime()));
                                    // A renewal keeps the parent's version map. Otherwise a fresh
                                    // map is used. Either way, server details are not added during
                                    // this save.
                                    updateVersionMap = updateVersionMap == null ? new HashMap() : updateVersionMap;
                                    updateVersionMap.put("add_server_details", false);
                                    if (pemCertificateChain != null) {
                                        String eMails = (String) certRow.get("EMAIL");
                                        if (eMails == null || eMails.equalsIgnoreCase("")) {
                                            eMails = null;
                                        }
                                        HashMap saveMap;
                                        // When a private key is stored for the certificate, it is
                                        // paired with the downloaded chain in an in-memory
                                        // keystore. The alias is the common name and the password
                                        // is the stored store password. A key that decrypts to an
                                        // empty string is saved without a keystore.
                                        if (certRow.get("KEY_CONTENT") != null) {
                                            String privkey = KMPMgmtUtil.decryptKey(certRow.get("KEY_CONTENT"));
                                            if (!privkey.equals("")) {
                                                String storePasswd = certRow.get("STORE_PASSWORD").toString();
                                                String storeType = certRow.get("STORE_TYPE").toString();
                                                KeyPair keypair = LetsEncryptImpl.getInstance().getKeyPair(privkey, storePasswd);
                                                KeyStore ks = KeyStore.getInstance(storeType);
                                                // Loading with a null stream creates an empty
                                                // keystore of the stored type.
                                                ks.load(null, storePasswd.toCharArray());
                                                ks.setKeyEntry(commonName, keypair.getPrivate(), storePasswd.toCharArray(), pemCertificateChain);
                                                ByteArrayOutputStream keyStoreStream = new ByteArrayOutputStream();
                                                ks.store(keyStoreStream, storePasswd.toCharArray());
                                                InputStream is1 = new ByteArrayInputStream(keyStoreStream.toByteArray());
                                                saveMap = AddNewCertifiacte.getInstance().addCertificate(pemCertificateChain, -1, is1, storePasswd, storeType, false, null, "Domain", null, null, userName, eMails, updateVersionMap);
                                                // res_id is overwritten for each certificate, so
                                                // only the last save's id is returned. It falls back
                                                // to -1 when the save result has none.
                                                map.put("res_id",saveMap.getOrDefault("res_id",-1));
                                            } else {
                                                saveMap = AddNewCertifiacte.getInstance().addCertificate(pemCertificateChain, -1, null, null, null, false, null, "Domain", null, null, userName, eMails, updateVersionMap);
                                                map.put("res_id",saveMap.getOrDefault("res_id",-1));
                                            }
                                        } else {
                                            saveMap = AddNewCertifiacte.getInstance().addCertificate(pemCertificateChain, -1, null, null, null, false, null, "Domain", null, null, userName, eMails, updateVersionMap);
                                            map.put("res_id",saveMap.getOrDefault("res_id",-1));
                                        }
                                        if(saveMap.get("status").toString().equals("Success")){
                                            String sslId = saveMap.get("res_id").toString();
                                            if (PKIClientUtil.isKMP) {
                                                try {
                                                    // A failure to assign the operator is ignored, so
                                                    // the certificate is still marked saved.
                                                    LetsEncryptImpl.getInstance().addSSLIdToOperator(sslId, requestedBy);
                                                } catch (Exception e) {
                                                }
                                            }
                                            certRow.set("CERT_SAVE_STATUS", "saved");

                                            Long versionId=SSLDiscovery.getInstance().getLatestVersionIdForSslId(Long.valueOf(sslId));
                                            // This links the order certificate to the newest
                                            // version of the saved SSL resource.
                                            createOrUpdateOrderVersionMapping(certRow.getLong("AUTO_ID"),versionId);
                                            // Imported orders and certificates that were already
                                            // saved leave the sign and renewal reports untouched.
                                            // Only new downloads report as a renewal or a fresh
                                            // signing.
                                            if(isImportOrders || isImportedOrder){
                                            }else if(certStatus.equals("saved")){
                                            }
                                            else if (isRenewal) {
                                                PKIMSCACertificateSign.updateThirdPartyCARenewalStatus(Long.parseLong(sslId), commonName, I18N.getMsg("digicert.label", new Object[0]), true,UserManagementUtil.getInstance().getLoginID(userName),userName);
                                            }
                                            else {
                                                PKICertificateSign.updateThirdPartySignReport(Long.parseLong(sslId), commonName, I18N.getMsg("digicert.label", new Object[0]), UserManagementUtil.getInstance().getLoginID(userName));
                                            }
                                        }else{
                                            if(isImportOrders || isImportedOrder){

                                            }else if(certStatus.equals("saved")){

                                            }
                                            else if (isRenewal) {
                                                    PKIMSCACertificateSign.updateThirdPartyCARenewalStatus(-1L, commonName, I18N.getMsg("digicert.label", new Object[0]), false,UserManagementUtil.getInstance().getLoginID(userName),userName);
                                            }
                                            // A certificate that already belongs to another user
                                            // counts as saved, so it is not fetched again. The
                                            // version link is made only when a positive resource
                                            // id came back.
                                            if (saveMap.get("msg").toString().toLowerCase().contains("available with another user")) {
                                                   certRow.set("CERT_SAVE_STATUS", "saved");
                                                Object resIdObj = saveMap.get("res_id");
                                                if (resIdObj != null) {
                                                    String resIdStr = resIdObj.toString().trim();
                                                    if (!resIdStr.isEmpty()) {
                                                        long sslId = Long.parseLong(resIdStr);
                                                        if (sslId > 0L) {
                                                            Long versionId = SSLDiscovery.getInstance().getLatestVersionIdForSslId(sslId);
                                                            createOrUpdateOrderVersionMapping(certRow.getLong("AUTO_ID"), versionId);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // Message and Status are overwritten for each certificate,
                                        // so the returned pair reflects the last save attempted.
                                        msg=saveMap.get("msg").toString();
                                        mapStatus=saveMap.get("status").toString();
                                        HashMap auditMap = new HashMap();
                                        auditMap.put("userName", userName);
                                        PKIOperations.AuditTypes operation = PKIOperations.AuditTypes.ADD_NEW_CERTIFICATE;
                                        auditMap.put("operation", operation);
                                        auditMap.put("reason", saveMap.get("reason"));
                                        if(isRenewal) {
                                            // For renewals, a failure to add a version is audited
                                            // as a successful save.
                                            if (saveMap.get("reason").toString().equalsIgnoreCase("newcertificate.added.version.failed")) {
                                                auditMap.put("reason", "certificate.save.success");
                                            }
                                        }
                                        auditMap.put("key_params", saveMap.get("key_params"));
                                        AuditAPI.getInstance().populatePKIAudit(auditMap);
                                    }
                                }
                            }
                            // These updates only mark the rows in the DataObject. They are written
                            // to the database once per order, below.
                            dobj.updateRow(orderRow);
                            dobj.updateRow(certRow);
                        } catch (Exception ex) {
                            logger.log(Level.INFO, MessageFormat.format("Exception in DigiCertImpl getCertificate failed to fectch certificate certificate_id: {0} orderId: {1} certificate_type: {2} ", certificate_id, order_id, cert_type));
                            if (debug) {
                                logger.log(Level.INFO, MessageFormat.format("DigiCertImpl getOrderDuplicates failed to populate info order response: {0} ", response));
                            }
                            logger.log(Level.FINEST, "Exception in DigiCertImpl getCertificate : ", ex);
                            HashMap auditMap = new HashMap();
                            auditMap.put("operation", PKIOperations.AuditTypes.DIGICERT_IMPORT_ORDERS);
                            auditMap.put("userName", userName);
                            auditMap.put("reason", "digicert.fetchcertificated.failed");
                            String key_params = order_id + "::" + certificate_id;
                            auditMap.put("key_params", key_params);
                            AuditAPI.getInstance().populatePKIAudit(auditMap);
                        }
                    }
                    // This persists all certificate rows of the current order in one call after
                    // the order's loop ends.
                    PKILookupUtil.getPersistence().update(dobj);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in DigiCertImpl getCertificate:", ex);
            if (debug) {
                logger.log(Level.INFO, "response getCertificate:" + response);
            }
        }
        map.put("Status",mapStatus);
        map.put("Message",msg);

        return map;
    }
}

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
import com.calvodex.pki.framework.KMPMgmtUtil;
import com.calvodex.pki.godaddy.GoDaddyUtil;
import com.calvodex.pki.letsencrypt.LetsEncryptImpl;
import com.calvodex.pki.util.PKILookupUtil;
import java.io.Serializable;
import java.io.StringWriter;
import java.security.KeyPair;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public class DigiCertImpl implements Serializable {
	
     
	private static Logger logger = Logger.getLogger(DigiCertImpl.class.getName());
    private static String baseUrl = "https://www.digicert.com/services/v2/";
     
    static boolean debug = false;
	
     
    public HashMap reissue(ApiRequestParams params)
    {
        HashMap map = new HashMap();
        HashMap auditMap = new HashMap();
        String userName = PKIApiAuthentication.getInstance().getLoginName();  
        String key_params = null;
        String reason = "";
        String msg = "";
        String status = "Failure";
        JSONObject response = new JSONObject();
        JSONObject request = new JSONObject();
        PKIOperations.AuditTypes operation = PKIOperations.AuditTypes.DIGICERT_CERTIFICATE_REISSUE;
        try 
        {
            msg = I18N.getMsg("digicert.reissue.failed");
            reason = "digicert.reissue.failed";
            String credId = params.request.getParameter("credId");
            Criteria criteria = new Criteria(new Column("PKI_DIGICERT_ACCOUNT", "ACCOUNT_ID"), credId, 0);
            DataObject dobj = PKILookupUtil.getPersistence().get("PKI_DIGICERT_ACCOUNT", criteria);
            String key = "";
            String credName = "";
            if (!dobj.isEmpty()) {
                Row row = dobj.getRow("PKI_DIGICERT_ACCOUNT");
                key = row.get("KEY").toString();
                credName = row.get("CREDENTIAL_NAME").toString();
                
                String commonName = params.request.getParameter("commonName");
                String san = params.request.getParameter("SAN");
                String email = params.request.getParameter("email");
                String[] emails = null;
                if(email!=null) {
                    emails = email.split(",");
                }
                String signatureHash = params.request.getParameter("SignatureHash");
                String keyOnRenewal = params.request.getParameter("keyOnRenewal");
                String storePassword = params.request.getParameter("StorePassword");
                String algLen = params.request.getParameter("algLen");
                String storeType = params.request.getParameter("StoreType");
                String serverPlatform = params.request.getParameter("ServerPlatform");
                String comments = params.request.getParameter("Comments");
                String orderId = params.request.getParameter("OrderId");
                String product_type = params.request.getParameter("ProductType");
                String type = params.request.getParameter("type");

                SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERT_ORDERS"));
                queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ORDERS", "*"));
                queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "*"));
                queryImpl.addJoin(new Join("PKI_DIGICERT_ORDERS", "PKI_DIGICERT_ORDER_CERTIFICATES", new String[]{"AUTO_ID"}, new String[]{"ORDER_AUTO_ID"}, 1));
                criteria = new Criteria(new Column("PKI_DIGICERT_ORDERS", "ORDER_ID"), orderId, 0);
                if (!PKIApiAuthentication.getInstance().getUserRole().equals("Administrator")) {
                    criteria = criteria.and(new Criteria(new Column("PKI_DIGICERT_ORDERS", "LOGINID"), UserManagementUtil.getInstance().getLoginID(PKIApiAuthentication.getInstance().getLoginName()), 0));
                    queryImpl.setCriteria(criteria);
                    dobj = PKILookupUtil.getPersistence().get(queryImpl);
                    if (dobj.isEmpty()) {
                        throw new Exception("no data available");
                    }
                } else {
                    queryImpl.setCriteria(criteria);
                    dobj = PKILookupUtil.getPersistence().get(queryImpl);
                }
                Row orderRow = dobj.getRow("PKI_DIGICERT_ORDERS");
                String product_code = orderRow.get("PRODUCT_NAME_ID").toString();
                criteria = new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "CERTIFICATE_ISSUANCE_TYPE"), "primary", 0);
                Row certificateRow = dobj.getRow("PKI_DIGICERT_ORDER_CERTIFICATES", criteria);
                PKCS10CertificationRequest csr = null;
                String privkey = "";
                String csrContent = null;
                String org_name = null;
                String org_city = null;
                String org_country = null;
                String org_state = null;
                String org_unit = null;
                String oldKey = KMPMgmtUtil.decryptKey(certificateRow.get("KEY_CONTENT"));
                if (keyOnRenewal.equalsIgnoreCase("samekey")) {
                    algLen = certificateRow.get("KEY_SIZE").toString();
                    storeType = certificateRow.get("STORE_TYPE").toString();
                    storePassword = certificateRow.get("STORE_PASSWORD").toString();
                }
                if (orderRow.get("ORGANIZATION_UNITS") != null && !orderRow.get("ORGANIZATION_UNITS").equals("")) {
                    org_unit = orderRow.get("ORGANIZATION_UNITS").toString();
                }
                if (!product_type.equals("dv_ssl_certificate")) {
                    String organizationId = orderRow.get("ORGANIZATION_ID").toString();
                    criteria = new Criteria(new Column("PKI_DIGICERT_ORGANIZATIONS", "ID"), organizationId, 0);
                    DataObject orgObj = PKILookupUtil.getPersistence().get("PKI_DIGICERT_ORGANIZATIONS", criteria);
                    row = orgObj.getRow("PKI_DIGICERT_ORGANIZATIONS");
                    org_name = row.get("NAME").toString();
                    org_city = row.get("CITY").toString();
                    org_country = row.get("COUNTRY").toString();
                    org_state = row.get("STATE").toString();
                }
                org.json.simple.JSONObject paramsObject = new org.json.simple.JSONObject();
                String domains = commonName;
                if (!san.equals("")) {
                    domains += "," + san;
                }
                paramsObject.put("domains", domains);
                paramsObject.put("algorithm", "RSA");
                paramsObject.put("signature_algorithm", signatureHash.toUpperCase());
                if (org_name != null && !org_name.equals("")) {
                    paramsObject.put("org", org_name);
                }
                if (org_city != null && !org_city.equals("")) {
                    paramsObject.put("city", org_city);
                }
                if (org_country != null && !org_country.equals("")) {
                    paramsObject.put("country", org_country);
                }
                if (org_unit != null && !org_unit.equals("")) {
                    paramsObject.put("orgunit", org_unit);
                }
                if (org_state != null && !org_state.equals("")) {
                    paramsObject.put("state", org_state);
                }
                if (keyOnRenewal.equalsIgnoreCase("samekey")) {
                    privkey = oldKey;
                    KeyPair keyPair = LetsEncryptImpl.getInstance().getKeyPair(privkey, null);
                    csr = LetsEncryptImpl.getInstance().generateCsr(paramsObject, keyPair, "DigiCert");
                    StringWriter sw = new StringWriter();
                    PEMWriter pw = new PEMWriter(sw);
                    pw.writeObject(csr);
                    pw.close();
                    sw.close();
                    csrContent = sw.toString();
                } else {
                    JSONObject obj = GoDaddyUtil.getInstance().getKeyCsr(params, paramsObject);
                    boolean errorStatus = obj.getBoolean("Error");
                    if (errorStatus) {
                        map.put("Status", "Failure");
                        map.put("Message", obj.getString("Message"));
                        return map;
                    }
                    privkey = obj.getString("PrivateKey");
                    keyOnRenewal = obj.getString("KeyOnRenewal");
                    csrContent = obj.getString("CsrContent");
                    algLen = obj.getString("AlgLen");
                }
                JSONObject certObj = new JSONObject();
                certObj.put("common_name", commonName);
                JSONArray dns_names = new JSONArray();
                if ((san != null) & (!san.equals(""))) {
                    String[] sans = san.split(",");
                    for (String s : sans) {
                        dns_names.put(s.trim());
                    }
                    certObj.put("dns_names", dns_names);
                }
                certObj.put("csr", csrContent);
                if (!type.equalsIgnoreCase("client_certificate")) {
                    JSONObject server_platform = new JSONObject();
                    server_platform.put("id", serverPlatform);
                    certObj.put("server_platform", server_platform);
                } else {
                    certObj.put("emails", emails);
                }
                certObj.put("signature_hash", signatureHash);

                request.put("certificate", certObj);
                if (comments != null && !comments.equals("")) {
                    request.put("comments", comments);
                }
                request.put("skip_approval", true);
                String url = baseUrl+"/order/certificate/"+orderId+"/reissue";
                response = postToDigiCert(key, url, request);
                String errorMessage = null;
                if (response.has("errors")) {
                    JSONArray errors = response.getJSONArray("errors");
                    for (int i = 0;i<errors.length();i++) {
                        JSONObject error = errors.getJSONObject(i);
                        String message = error.getString("message");
                        if (errorMessage == null) {
                            errorMessage = message;
                        } else {
                            errorMessage += ","+message;
                        }
                    }
                    logger.log(Level.INFO, "Error in DigiCertImpl reissue: {0} ", errorMessage);
                    if (errorMessage != null && !errorMessage.equals("")) {
                        msg = errorMessage;
                        key_params = errorMessage;
                        reason = "digicert.reissue.failed.error";
                    }
                } else {
                    String newOrderId = response.get("id").toString();
                    String certificateId = null;
                    if (response.has("certificate_id")) {
                        certificateId = response.get("certificate_id").toString();
                    } else {
                        if (type.equalsIgnoreCase("client_certificate")) {
                            certificateId = getCertificateIdForClientCertificate(key, newOrderId);
                        }
                    }
                    String auto_id = null;
                    if (!orderId.equals(newOrderId)) {
                        orderRow = new Row("PKI_DIGICERT_ORDERS");
                        orderRow.set("LOGINID", Long.toString(UserManagementUtil.getInstance().getLoginID(userName)));
                        orderRow.set("ORDER_ID", newOrderId);
                        orderRow.set("USERNAME", userName);
                        orderRow.set("KEY_ON_RENEWAL", keyOnRenewal);
                        dobj.addRow(orderRow);
                        PKILookupUtil.getPersistence().update(dobj);
                        auto_id = orderRow.get("AUTO_ID").toString();
                    } else {
                        orderRow.set("ORDER_ID", newOrderId);
                        orderRow.set("USERNAME", userName);
                        orderRow.set("KEY_ON_RENEWAL", keyOnRenewal);
                        dobj.updateRow(orderRow);
                        auto_id = orderRow.get("AUTO_ID").toString();
                    }
                    HashMap isExistingMap = isDigicertOrderRowAlreadyExists(newOrderId, credId);
                    boolean isExisting = (boolean) isExistingMap.get("isExisting");
                    if (isExisting) {
                        boolean isMappingRowExists = (boolean) isExistingMap.get("isMappingRowExists");
                        String autoId = isExistingMap.get("autoId").toString();
                        if (!isMappingRowExists) {
                            Row mappingRow = new Row("PKI_DIGICERTACCOUNTORDERSMAPPING");
                            mappingRow.set("AUTO_ID", autoId);
                            mappingRow.set("ACCOUNT_ID_KMP", credId);
                            dobj.addRow(mappingRow);
                        }
                    }
                    certificateRow = new Row("PKI_DIGICERT_ORDER_CERTIFICATES");
                    certificateRow.set("CERTIFICATE_ID", certificateId);
                    certificateRow.set("CERTIFICATE_ISSUANCE_TYPE", "primary");
                    certificateRow.set("CERT_SAVE_STATUS", "pending");
                    certificateRow.set("CERT_STATUS", "pending");
                    certificateRow.set("COMMENTS", comments);
                    certificateRow.set("COMMON_NAME", commonName);
                    certificateRow.set("CSR_CONTENT", csrContent);
                    certificateRow.set("DNS_NAMES", san);
                    certificateRow = KMPMgmtUtil.encryptKey(certificateRow, "KEY_CONTENT", privkey);
                    certificateRow.set("KEY_SIZE", algLen);
                    certificateRow.set("ORDER_ID", newOrderId);
                    certificateRow.set("SERVER_PLATFORM_ID", serverPlatform);
                    certificateRow.set("SIGNATURE_HASH", signatureHash);
                    certificateRow.set("STORE_PASSWORD", storePassword);
                    certificateRow.set("STORE_TYPE", storeType);
                    certificateRow.set("ORDER_AUTO_ID", auto_id);
                    dobj.addRow(certificateRow);
                    PKILookupUtil.getPersistence().update(dobj);
                    digiCertProductAgreementConsent(product_code, userName, newOrderId, auto_id);
                    updateOrderStatus(newOrderId, PKIApiAuthentication.getInstance().getLoginName());
                    status = "Success";
                    msg = I18N.getMsg("digicert.reissue.success");
                    reason = "digicert.reissue.success.audit";
                    key_params = newOrderId + "::" + credName;
                }
            } else {
                msg = I18N.getMsg("digicert.account.notavailabe");
                reason = "digicert.reissue.failed.error";
                key_params = I18N.getMsg("digicert.account.notavailabe");
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in DigiCertImpl reissue : {0} ", ex);
            if(ex.toString().contains("no data available")) {
                map.put("Message", "Cannot re-issue this certificate");
                map.put("Status", "Failure");
                return map;
            }
            logger.log(Level.FINEST, "Exception in DigiCertImpl reissue : ", ex);
            if (debug) {
                 logger.log(Level.FINEST, "DigiCertImpl reissue response : {0} ", response);
            }
        }
        auditMap.put("operation", operation);
        auditMap.put("reason", reason);
        auditMap.put("key_params", key_params);
        auditMap.put("userName", userName);
        AuditAPI.getInstance().populatePKIAudit(auditMap);
        map.put("Message", msg);
        map.put("Status", status);
        return map;
    }
    
    public String getCertificateIdForClientCertificate(String key, String orderId) throws Exception{
        String url = baseUrl+"order/certificate/"+orderId+"/reissue";
        JSONObject response = getFromDigiCert(key, url);
        if(response.has("certificates")) {
            JSONArray certificates = response.getJSONArray("certificates");
            for(int i=0;i<certificates.length();i++) {
                JSONObject certObj = certificates.getJSONObject(i);
                String certificate_id = certObj.get("id").toString();
                String cert_status = certObj.getString("status");
                if(cert_status.equalsIgnoreCase("pending")) {
                    return certificate_id;
                }
            }
        }
        return "11111";
    }
}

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
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public class DigiCertImpl implements Serializable{

    private static Logger logger = Logger.getLogger(DigiCertImpl.class.getName());
    private static String baseUrl = "https://www.digicert.com/services/v2/";

    static boolean debug = false;

    /*
     * Builds a certificate order (new or renewal) for DigiCert, posts it, stores the
     * resulting order and certificate rows and writes an audit entry.
     */
	public HashMap createOrder(ApiRequestParams requestParams, org.json.simple.JSONObject paramsForNextAction, PKIOperations.AuditTypes operation, String userName) {
        HashMap hmSuccess = new HashMap();
        HashMap auditMap = new HashMap();
        String key_params = null;
        String reason = "";
        String msg = "";
        String status = "Failure";
        JSONObject jsonObj = new JSONObject();
        JSONObject json = new JSONObject();
		boolean isRenewal = Boolean.parseBoolean((requestParams == null ? paramsForNextAction.get("IsRenewOrder").toString() : requestParams.request.getParameter("IsRenewOrder")));
		String credId = requestParams == null ? paramsForNextAction.get("credId").toString() : requestParams.request.getParameter("credId");
        try {
            msg = I18N.getMsg("digicert.createorder.failed", new Object[0]);
            reason = "digicert.createorder.failed";

            // a null criteria fetches every configured account
            Criteria crit = null;
			DataObject dobj=PKILookupUtil.getPersistence().get("PKI_DIGICERT_ACCOUNT", crit); 

            String key = "";

            String credName = "";
            boolean isClientCertificateequest = false;
			
            if(!dobj.isEmpty()){

				Criteria crit_acct = new Criteria(new Column("PKI_DIGICERT_ACCOUNT", "ACCOUNT_ID"), credId, 0);
				Row row=dobj.getRow("PKI_DIGICERT_ACCOUNT",crit_acct);
				 
                key = row.get("KEY").toString();

                credName = row.get("CREDENTIAL_NAME").toString();

                String product_code = (requestParams == null ? paramsForNextAction.get("ProductCode").toString() : requestParams.request.getParameter("ProductCode"));
                String product_type = (requestParams == null ? paramsForNextAction.get("ProductType").toString() : requestParams.request.getParameter("ProductType"));
                String commonName = (requestParams == null ? paramsForNextAction.get("commonName").toString() : requestParams.request.getParameter("commonName"));
                hmSuccess.put("COMMON_NAME", commonName);
                String san = (requestParams == null ? paramsForNextAction.get("SAN").toString() : requestParams.request.getParameter("SAN"));
                String validityYears =  (requestParams == null ? paramsForNextAction.get("ValidityYears").toString() : requestParams.request.getParameter("ValidityYears"));
                String validityDays =  (requestParams == null ? paramsForNextAction.get("ValidityDays").toString() : requestParams.request.getParameter("ValidityDays"));
                String customExpiryDate =  (requestParams == null ? paramsForNextAction.get("CustomExpiryDate").toString() : requestParams.request.getParameter("CustomExpiryDate"));
                String dcvMethod =  (requestParams == null ? paramsForNextAction.get("DCVMethod").toString() : requestParams.request.getParameter("DCVMethod"));
                String signatureHash =  (requestParams == null ? paramsForNextAction.get("SignatureHash").toString() : requestParams.request.getParameter("SignatureHash"));
                String keyOnRenewal =  (requestParams == null ? paramsForNextAction.get("keyOnRenewal").toString() : requestParams.request.getParameter("keyOnRenewal"));
                String storePassword =  (requestParams == null ? paramsForNextAction.get("StorePassword").toString() : requestParams.request.getParameter("StorePassword"));
                String algLen  =  (requestParams == null ? paramsForNextAction.get("algLen").toString() : requestParams.request.getParameter("algLen"));
                String storeType =  (requestParams == null ? paramsForNextAction.get("StoreType").toString() : requestParams.request.getParameter("StoreType"));

                String orgUnits =  (requestParams == null ? paramsForNextAction.get("OrgUnits").toString() : requestParams.request.getParameter("OrgUnits"));
                String serverPlatform = (requestParams == null ? paramsForNextAction.get("ServerPlatform").toString() : requestParams.request.getParameter("ServerPlatform"));
                String emails = (requestParams == null ? paramsForNextAction.get("eMail").toString() : requestParams.request.getParameter("eMail"));  
                String comments = (requestParams == null ? paramsForNextAction.get("Comments").toString() : requestParams.request.getParameter("Comments"));
                String paymentMethod = (requestParams == null ? paramsForNextAction.get("PaymentMethod").toString() : requestParams.request.getParameter("PaymentMethod"));

                String organizationId = (requestParams == null ? paramsForNextAction.get("Organization").toString() : requestParams.request.getParameter("Organization"));
                String oldOrderId = (requestParams == null ? paramsForNextAction.get("OldOrderID").toString() : requestParams.request.getParameter("OldOrderID"));

                String customFieldsString = (requestParams == null ? paramsForNextAction.get("CustomFields").toString() : requestParams.request.getParameter("CustomFields"));
                JSONObject customFields = new JSONObject(customFieldsString);

                if (isRenewal) {
                    msg = I18N.getMsg("digicert.reneworder.failed", new Object[0]);
                    reason = "digicert.reneworder.failed";
                }

                PKCS10CertificationRequest csr = null;
                String privkey = "";
    			String csrContent = null;
    			
                String org_name = null;
                String org_city = null;
                String org_country = null;
                String org_state = null;
                String org_unit = null;
                String oldKey = "";
                
                if (!product_type.equals("dv_ssl_certificate")) {
					crit = new Criteria(new Column("PKI_DIGICERT_ORGANIZATIONS", "ID"), organizationId, 0);
                    dobj= PKILookupUtil.getPersistence().get("PKI_DIGICERT_ORGANIZATIONS", crit);
                    row = dobj.getRow("PKI_DIGICERT_ORGANIZATIONS");

                    org_name = row.get("NAME").toString();
                    org_city = row.get("CITY").toString();
                    org_country = row.get("COUNTRY").toString();
                    org_state = row.get("STATE").toString();
                    org_unit = orgUnits;
                }

                if (product_type.equals("client_certificate")) {
                    isClientCertificateequest = true;
                }

                Row row1 = null;

                SelectQueryImpl sqo=new SelectQueryImpl(new Table("PKI_DIGICERT_ORDERS"));
                sqo.addSelectColumn(new Column("PKI_DIGICERT_ORDERS","*"));
                sqo.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES","*"));
                sqo.addJoin(new Join("PKI_DIGICERT_ORDERS","PKI_DIGICERT_ORDER_CERTIFICATES", new String[] {"AUTO_ID"},  new String[] {"ORDER_AUTO_ID"}, 1));
                crit = new Criteria(new Column("PKI_DIGICERT_ORDERS","ORDER_ID"),"-1",0);

                if (isRenewal) {
					crit = new Criteria(new Column("PKI_DIGICERT_ORDERS", "ORDER_ID"), oldOrderId, 0);
                }
				
				sqo.setCriteria(crit);								
                dobj= PKILookupUtil.getPersistence().get(sqo);
                
                if (isRenewal) 
                {
                	crit = new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES","ORDER_ID"),oldOrderId,0);
                	crit = crit.and(new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES","CERTIFICATE_ISSUANCE_TYPE"),"primary",0));
                	row1 = dobj.getRow("PKI_DIGICERT_ORDER_CERTIFICATES",crit);
                    hmSuccess.put("COMMON_NAME", commonName + " - " + row1.get("ORDER_ID"));
                    if (keyOnRenewal.equalsIgnoreCase("samekey")) {
                        oldKey = KMPMgmtUtil.decryptKey(row1.get("KEY_CONTENT"));
                        algLen = row1.get("KEY_SIZE").toString();
                        storeType = row1.get("STORE_TYPE").toString();
                        storePassword = row1.get("STORE_PASSWORD").toString();
                    }
                }
                org.json.simple.JSONObject paramsObject = new org.json.simple.JSONObject();

                String domains = commonName;
                if (!san.equals("")) {
                    domains = domains + "," + san;
                }

                paramsObject.put("domains", domains);
                paramsObject.put("algorithm","RSA");
                paramsObject.put("signature_algorithm", signatureHash.toUpperCase());
                if ((org_name != null) && (!org_name.equals(""))) {
                    paramsObject.put("org", org_name);
                }
                if ((org_city != null) && (!org_city.equals(""))) {
                    paramsObject.put("city", org_city);
                }
                if ((org_country != null) && (!org_country.equals(""))) {
                    paramsObject.put("country", org_country);
                }
                if ((org_unit != null) && (!org_unit.equals(""))) {
                    paramsObject.put("orgunit", org_unit);
                }
                if ((org_state != null) && (!org_state.equals(""))) {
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
   					JSONObject obj = GoDaddyUtil.getInstance().getKeyCsr(requestParams, paramsForNextAction, paramsObject);
                    boolean errorStatus = obj.getBoolean("Error");
                    if (errorStatus) {
                        hmSuccess.put("Status", "Failure");
                        hmSuccess.put("Message", obj.getString("Message"));
                        return hmSuccess;
                    }
                    privkey = obj.getString("PrivateKey");
                    keyOnRenewal = obj.getString("KeyOnRenewal");
                    csrContent = obj.getString("CsrContent");	
                    algLen = obj.getString("AlgLen");
                }


                JSONObject certObj = new JSONObject();
                certObj.put("common_name", commonName);
                JSONArray dns_names = new JSONArray();

                if (san != null & !san.equals("")) {
                    String[] sans = san.split(",");

                    for(String s: sans){
                        dns_names.put(s.trim());
                    }
                    certObj.put("dns_names", dns_names);
                }

                JSONObject validity = new JSONObject();

                if (!isClientCertificateequest) {

                    JSONObject server_platform = new JSONObject();
                    server_platform.put("id", serverPlatform);
                    certObj.put("server_platform", server_platform);

                    JSONArray custom_fields = new JSONArray();

                    Iterator<String> keys = customFields.keys();

                    while (keys.hasNext()) {
                        String keyName = keys.next();
                        String keyValue = customFields.getString(keyName);

                        if (keyValue.equals("")) {
                            continue;
                        } else {
                            JSONObject customObj = new JSONObject();
                            customObj.put("metadata_id", keyName);
                            customObj.put("value", keyValue);

                            custom_fields.put(customObj);
                        }
                    }

                    if (custom_fields.length() > 0) {
                        json.put("custom_fields", custom_fields);
                    }
                    json.put("dcv_method", dcvMethod);
                    if ((customExpiryDate != null) && (!customExpiryDate.equals(""))) {
                        json.put("custom_expiration_date", customExpiryDate);
                    } else if ((validityDays != null) && (!validityDays.equals(""))) {
                        json.put("validity_days", Integer.parseInt(validityDays));
                    } else {
                        json.put("validity_years", Integer.parseInt(validityYears));
                    }

                } else {
                    validity.put("years", Integer.parseInt(validityYears));
                    if ((validityDays != null) && !validityDays.equals("")) {
                        validity.put("days", Integer.parseInt(validityDays));
                    }
                    if ((customExpiryDate != null) && !customExpiryDate.equals("")) {
                        validity.put("custom_expiration_date", customExpiryDate);
                    }

                    String[] email = emails.split(",");
                    certObj.put("emails", email);

                    json.put("order_validity", validity);
                }

                certObj.put("csr", csrContent);
                certObj.put("signature_hash", signatureHash);

                JSONArray organization_units = new JSONArray();
                if (orgUnits != null && !orgUnits.equals("")) {
                    String[] ou = orgUnits.split(",");
                    for (int i = 0; i < ou.length; i++) {
                        organization_units.put(ou[i]);
                    }
                    certObj.put("organization_units", organization_units);
                }

                json.put("certificate", certObj);

                if (comments != null && !comments .equals("")) {
                    json.put("comments", comments);
                }
                json.put("payment_method", paymentMethod);
                json.put("skip_approval",true);

                JSONObject organization = new JSONObject();
                if (!product_type.equals("dv_ssl_certificate")) {
                    organization.put("id", organizationId);
                    json.put("organization", organization);
                }

                if (isRenewal) {
                    json.put("renewal_of_order_id", oldOrderId);
                }

                String url = baseUrl + "/order/certificate/" + product_code;
                jsonObj = this.postToDigiCert(key, url, json);

                String errorMessage = null;

                if (jsonObj.has("errors")) {

                    JSONArray errors = jsonObj.getJSONArray("errors");
                    for (int i = 0; i < errors.length(); i++) {
                        JSONObject error = errors.getJSONObject(i);
                        String message = error.getString("message");
                        if (errorMessage == null) {
                            errorMessage = message;
                        } else {
                            errorMessage = errorMessage + "," + message;
                        }
                    }
                    logger.log(Level.INFO, "Error in DigiCertImpl createOrder : {0} ", errorMessage);
                    if ((errorMessage != null) && (!errorMessage.equals(""))) {
                        msg = errorMessage;
                        key_params = errorMessage;
                        if (isRenewal) {
                            reason = "digicert.reneworder.failed.error";
                        } else {
                            reason = "digicert.createorder.failed.error";
                        }
                    }
                } else {

                    String newOrderId = jsonObj.get("id").toString();
                    String certificateId = jsonObj.get("certificate_id").toString(); 
                    
                    Row row2 = new Row("PKI_DIGICERT_ORDERS");

                    if ((customExpiryDate != null) && (!customExpiryDate.equals(""))) {
                    	row2.set("CUSTOM_EXPIRATION_DATE", customExpiryDate);
                    }

                    if (!isClientCertificateequest) {
                    	row2.set("DCV_METHOD", dcvMethod);
                    }
                    
                    row2.set("KEY_ON_RENEWAL", keyOnRenewal);
                   
                    row2.set("LOGINID", Long.toString(UserManagementUtil.getInstance().getLoginID(userName)));
                    row2.set("ORDER_ID", newOrderId);
                    row2.set("USERNAME", userName);
                    row2.set("KEY_ON_RENEWAL", keyOnRenewal);
                    dobj.addRow(row2);
                    PKILookupUtil.getPersistence().update(dobj);

                    String auto_id = row2.get("AUTO_ID").toString();

		            HashMap isExistingMap = isDigicertOrderRowAlreadyExists(newOrderId,credId);
		            boolean isExisting = (boolean) isExistingMap.get("isExisting");
		            if(isExisting)
		            {
		            	boolean isMappingRowExists = (boolean) isExistingMap.get("isMappingRowExists");
		            	String autoId = isExistingMap.get("autoId").toString();
		            	
		            	if(!isMappingRowExists)
		            	{
		            		Row mappingRow = new Row("PKI_DIGICERTACCOUNTORDERSMAPPING");
		            		mappingRow.set("AUTO_ID",autoId);
		            		mappingRow.set("ACCOUNT_ID_KMP",credId);	
		            		dobj.addRow(mappingRow);
		            	}
		            }
                    Row certificateRow = new Row("PKI_DIGICERT_ORDER_CERTIFICATES");
                    certificateRow.set("CERTIFICATE_ID", certificateId);
                    certificateRow.set("CERTIFICATE_ISSUANCE_TYPE", "primary");
                    certificateRow.set("CERT_SAVE_STATUS", "pending");
                    certificateRow.set("CERT_STATUS", "pending");
                    certificateRow.set("COMMENTS", comments);
                    certificateRow.set("COMMON_NAME",commonName);

                    if (!isClientCertificateequest) {
                        certificateRow.set("DNS_NAMES",san);
                        certificateRow.set("SERVER_PLATFORM_ID",serverPlatform);
                    }

                    if (emails != null) {
                    	 certificateRow.set("EMAIL",emails);
                    }

                    certificateRow.set("CSR_CONTENT", csrContent);
                    certificateRow.set("DNS_NAMES",san);
                    
         			certificateRow = KMPMgmtUtil.encryptKey(certificateRow, "KEY_CONTENT", privkey);
                    certificateRow.set("STORE_PASSWORD",storePassword);
                    certificateRow.set("STORE_TYPE",storeType);
                    certificateRow.set("KEY_SIZE",algLen);
                    certificateRow.set("ORDER_ID",newOrderId);
                    certificateRow.set("SERVER_PLATFORM_ID",serverPlatform);
                    certificateRow.set("SIGNATURE_HASH",signatureHash);
                    certificateRow.set("STORE_PASSWORD",storePassword);
                    certificateRow.set("STORE_TYPE",storeType);
                    certificateRow.set("ORDER_AUTO_ID",auto_id);

                    dobj.addRow(certificateRow);
                    PKILookupUtil.getPersistence().update(dobj);

                    hmSuccess.put("new_auto_id", auto_id);
                    
                    this.digiCertProductAgreementConsent(product_code, userName, newOrderId, auto_id);
                    this.updateOrderStatus(newOrderId, userName);

                    if ((oldOrderId != null) && (!oldOrderId.equals(""))) {
                    	crit  = new Criteria(new Column("PKI_DIGICERT_ORDERS","ORDER_ID"),oldOrderId,0);
                        this.populateOrderInfo(key, crit, userName, true, true, false);
                    }

                    status = "Success";

                    msg = I18N.getMsg("godaddy.ordercreate.success", new Object[0]);
                    reason = "digicert.createorder.success.audit";

                    if (isRenewal) {
                        msg = I18N.getMsg("pki.digi.renew.success", new Object[0]);
                        reason = "digicert.reneworder.success.audit";
                    }
                    key_params = newOrderId + "::" + certificateId + "::" + credName;
                }

            } else {
                msg = I18N.getMsg("digicert.account.notavailabe", new Object[0]);
                reason = "digicert.createorder.failed.error";

                if (isRenewal) {
                    reason = "digicert.renewalorder.failed.error";
                }

                key_params = I18N.getMsg("digicert.account.notavailabe", new Object[0]);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in DigiCertImpl createOrder : {0} ", ex);
            if (debug) {
                logger.log(Level.FINEST, "DigiCertImpl createOrder response : {0} ", jsonObj);
            }
        }
        auditMap.put("userName", userName);
        auditMap.put("reason", reason);
        auditMap.put("operation", operation);
        auditMap.put("key_params", key_params);
        AuditAPI.getInstance().populatePKIAudit(auditMap);
        hmSuccess.put("Message", msg);
        hmSuccess.put("Status", status);
        return hmSuccess;
	}
}

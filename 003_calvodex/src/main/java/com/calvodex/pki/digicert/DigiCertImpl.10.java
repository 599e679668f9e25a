package com.calvodex.pki.digicert;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPThreadLocal;
import com.adventnet.passtrix.client.PassTrixFilter;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pki.PKIConstants;
import com.calvodex.pki.admin.usermgmt.UserManagementUtil;
import com.calvodex.pki.api.PKIApiAuthentication;
import com.calvodex.pki.framework.server.KMPCloudThreadLocal;
import com.calvodex.pki.util.PKIClientUtil;
import com.calvodex.pki.util.PKILookupUtil;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class DigiCertImpl implements Serializable{
    private static Logger logger = Logger.getLogger(DigiCertImpl.class.getName());

    /**
     * Refreshes one order from DigiCert using each account associated with it until one returns
     * the primary certificate. Always returns a map with "Status" ("Success" or "Failure") and
     * "Message". When an account was tried, it also holds the other entries of the last
     * getCertificate result.
     */
    public HashMap updateOrderStatus(String order_id,String userName){
        HashMap map = new HashMap();
        String status = "Failure";
        String msg ="";
        try {
            msg = I18N.getMsg("digicert.updateorder.failed");
            String credIds = getDigicertCredIdFromOrders(order_id, userName);
            if(credIds == null){
                map.put("Status", status);
                map.put("Message", I18N.getMsg("pki.digi.assoicatedkey.NA"));
                return map;
            }
            // Stored as a comma-separated list of account IDs, matched with IN against
            // PKI_DIGICERT_ACCOUNT.
            String[] credArr = credIds.split(",");
            Criteria criteria = new Criteria(new Column("PKI_DIGICERT_ACCOUNT","ACCOUNT_ID"),credArr,QueryConstants.IN);
            DataObject dobj = PKILookupUtil.getPersistence().get("PKI_DIGICERT_ACCOUNT",criteria);
            if(!dobj.isEmpty()){
                Iterator itr = dobj.getRows("PKI_DIGICERT_ACCOUNT");
                // Try each associated account until one of them fetches the certificate successfully
                while (itr.hasNext()){
                    Row row = (Row)itr.next();
                    String key = row.get("KEY").toString();
                    // Rebuilt on every pass because the primary-type restriction added below is
                    // ANDed onto it. Without this, the restriction would accumulate across
                    // accounts.
                    criteria = new Criteria(new Column("PKI_DIGICERT_ORDERS","ORDER_ID"), order_id,QueryConstants.EQUAL);
                    // Order info, reissues and duplicates are refreshed first, with the two
                    // exclude flags set, so the certificate lookup below sees the current order
                    // rows.
                    populateOrderInfo(key, criteria,userName,true,true,false);
                    getOrderReissues(key, criteria,userName,true,true,false);
                    getOrderDuplicates(key, criteria,userName,true,true,false);
                    criteria = criteria.and(new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES","CERTIFICATE_ISSUANCE_TYPE"),"primary",QueryConstants.EQUAL));
                    map = getCertificate(key, criteria, userName, false, false, false);
                    // getCertificate's result must carry both "Status" and "Message". A missing
                    // entry throws here, and the handler then keeps the status and message from
                    // the previous pass.
                    status = map.get("Status").toString();
                    msg = map.get("Message").toString();
                    if(status.equals("Success")){
                        break;
                    }
                }
            }else {
                msg = I18N.getMsg("digicert.account.notavailabe");
            }
        }catch(Exception ex)
        {
            logger.log(Level.INFO,"Exception in DigiCertImpl updateOrderStatus : {0} ",ex);
        }
        // Written after the loop so the outcome of the last account tried, or the initial failure
        // message, wins over whatever the map already held.
        map.put("Status", status);
        map.put("Message", msg);
        return map;
    }

    /**
     * Builds the detail view of one order. "orderDetails" is an insertion-ordered map of localized
     * labels for the primary certificate. "oldCerts" holds one such map per reissued or duplicate
     * certificate. Both keys are present even on failure or exception.
     */
    public HashMap getOrderDetails(String order_id,String loginName){
        HashMap result = new HashMap();
        HashMap map = new LinkedHashMap();
        JSONArray oldCerts = new JSONArray();
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy HH:mm");
        try {

            Criteria criteria = new Criteria(new Column("PKI_DIGICERT_ORDERS", "ORDER_ID"), order_id, QueryConstants.EQUAL);
            // Non-administrators only see orders under their own login ID. Someone else's order
            // therefore reads the same as a missing one.
            if(!PKIApiAuthentication.getInstance().getUserRole().equals("Administrator")){
                criteria = criteria.and(new Criteria(new Column("PKI_DIGICERT_ORDERS", "LOGINID"), UserManagementUtil.getInstance().getLoginID(loginName), QueryConstants.EQUAL));
            }

            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERT_ORDERS"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ORDERS", "*"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "*"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_USERS", "*"));
            queryImpl.addJoin(new Join("PKI_DIGICERT_ORDERS", "PKI_DIGICERT_ORDER_CERTIFICATES", new String[]{"AUTO_ID"}, new String[]{"ORDER_AUTO_ID"}, 1));
            queryImpl.addJoin(new Join("PKI_DIGICERT_ORDER_CERTIFICATES", "PKI_DIGICERT_USERS", new String[]{"DIGICERT_USER_ID"}, new String[]{"USER_ID"}, 1));
            queryImpl.setCriteria(criteria);
            DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);
            if(!dobj.isEmpty()){

                // ORDER_ID is matched by equality, so the first order row is taken as the only
                // one. The certificate rows joined to it are read further down.
                Row orderRow = dobj.getRow("PKI_DIGICERT_ORDERS");
                String autoId = orderRow.get("AUTO_ID").toString();
                String credNames = getCredAssociatedWithOrders(autoId).get("credNames").toString();
                // Every detail defaults to "-", which is shown when the column is null or an empty
                // string.
                String order_container_name = "-";
                String order_date_created  = "-";
                String order_dcv_method  = "-";
                String order_is_renewed  = "-";
                String order_org_name  = "-";
                String product_name  = "-";
                String renewed_order_id  = "-";
                String technical_name = "-";
                String validity_years =  "-";
                String validity_days =  "-";
                String custom_expiration_data = "-";
                String certStatus = "-";
                String certSaveStatus = "-";

                if(orderRow.get("CONTAINER_ID")!=null && !orderRow.get("CONTAINER_ID").equals("")){
                    String container_id = orderRow.get("CONTAINER_ID").toString();
                    criteria = new Criteria(new Column("PKI_DIGICERT_CONTAINERS","ID"),container_id,QueryConstants.EQUAL);
                    DataObject obj= PKILookupUtil.getPersistence().get("PKI_DIGICERT_CONTAINERS",criteria);
                    if(!obj.isEmpty()){
                        Row containerRow = obj.getRow("PKI_DIGICERT_CONTAINERS");
                        order_container_name = containerRow.get("NAME").toString();
                    }
                }
                Date createdDate = (Date)orderRow.get("DATE_CREATED");
                order_date_created = sdf.format(createdDate);
                if(orderRow.get("DCV_METHOD")!=null && !orderRow.get("DCV_METHOD").equals("")){
                    order_dcv_method = orderRow.get("DCV_METHOD").toString();
                }
                if(orderRow.get("IS_RENEWED")!=null && !orderRow.get("IS_RENEWED").equals("")){
                    boolean isRenewed = Boolean.parseBoolean(orderRow.get("IS_RENEWED").toString());
                    if(isRenewed){
                        order_is_renewed = "Yes";
                    }else{
                        order_is_renewed = "No";
                    }
                }
                if(orderRow.get("ORGANIZATION_ID")!=null && !orderRow.get("ORGANIZATION_ID").equals("")){
                    String org_id = orderRow.get("ORGANIZATION_ID").toString();
                    criteria = new Criteria(new Column("PKI_DIGICERT_ORGANIZATIONS","ID"),org_id,QueryConstants.EQUAL);
                    DataObject obj= PKILookupUtil.getPersistence().get("PKI_DIGICERT_ORGANIZATIONS",criteria);
                    if(!obj.isEmpty()){
                        Row orgRow = obj.getRow("PKI_DIGICERT_ORGANIZATIONS");
                        order_org_name = orgRow.get("DISPLAY_NAME").toString();
                    }
                }
                product_name = orderRow.get("PRODUCT_NAME").toString();
                if(orderRow.get("RENEWED_ORDER_ID")!=null && !orderRow.get("RENEWED_ORDER_ID").equals("")){
                    renewed_order_id = orderRow.get("RENEWED_ORDER_ID").toString();
                }
                if(orderRow.get("TECHNICAL_FIRST_NAME")!=null && !orderRow.get("TECHNICAL_FIRST_NAME").equals("")){
                    technical_name = orderRow.get("TECHNICAL_FIRST_NAME").toString();
                    // The last name is appended only when a first name exists. A lone last name
                    // still shows "-".
                    if(orderRow.get("TECHNICAL_LAST_NAME")!=null && !orderRow.get("TECHNICAL_LAST_NAME").equals("")){
                        technical_name = technical_name + " "+orderRow.get("TECHNICAL_LAST_NAME");
                    }
                }
                if(orderRow.get("VALIDITY_YEARS")!=null && !orderRow.get("VALIDITY_YEARS").equals("")){
                    validity_years = orderRow.get("VALIDITY_YEARS").toString();
                }
                if(orderRow.get("VALIDITY_DAYS")!=null && !orderRow.get("VALIDITY_DAYS").equals("")){
                    validity_days = orderRow.get("VALIDITY_DAYS").toString();
                }
                if(orderRow.get("CUSTOM_EXPIRATION_DATE")!=null && !orderRow.get("CUSTOM_EXPIRATION_DATE").equals("")){
                    custom_expiration_data = orderRow.get("CUSTOM_EXPIRATION_DATE").toString();
                }

                Iterator certItr = dobj.getRows("PKI_DIGICERT_ORDER_CERTIFICATES");
                while (certItr.hasNext()){
                    JSONObject certObj = new JSONObject();
                    Row certRow = (Row)certItr.next();
                    String commonName = certRow.get("COMMON_NAME").toString();
                    String san = "-";
                    String serialNumber = "-";
                    String thumbPrint = "-";
                    String signatureHash = "-";
                    String validFrom = "-";
                    String validTo = "-";
                    String keySize = "-";
                    String dateCreated = "-";
                    String certId = "-";
                    String storeType = "-";
                    if(certRow.get("KEY_SIZE")!=null && !certRow.get("KEY_SIZE").equals("")){
                        keySize = certRow.get("KEY_SIZE").toString();
                    }
                    if(certRow.get("SERIAL_NUMBER")!=null && !certRow.get("SERIAL_NUMBER").equals("")){
                        serialNumber = certRow.get("SERIAL_NUMBER").toString();
                    }
                    if(certRow.get("THUMBPRINT")!=null && !certRow.get("THUMBPRINT").equals("")){
                        thumbPrint = certRow.get("THUMBPRINT").toString();
                    }
                    if(certRow.get("SIGNATURE_HASH")!=null && !certRow.get("SIGNATURE_HASH").equals("")){
                        signatureHash = certRow.get("SIGNATURE_HASH").toString();
                    }
                    // VALID_TO is formatted only when VALID_FROM is set. Both are expected to be
                    // present together.
                    if(certRow.get("VALID_FROM")!=null && !certRow.get("VALID_FROM").equals("")){
                        Date validfrom = (Date)certRow.get("VALID_FROM");
                        Date validto = (Date)certRow.get("VALID_TO");
                        validFrom = sdf.format(validfrom);
                        validTo = sdf.format(validto);
                    }
                    if(certRow.get("DNS_NAMES")!=null && !certRow.get("DNS_NAMES").equals("")){
                        san = certRow.get("DNS_NAMES").toString();
                    }
                    Date creationtime = (Date)certRow.get("DATE_CREATED");
                    if(creationtime !=null){
                        dateCreated = sdf.format(creationtime);
                    }
                    certStatus = certRow.get("CERT_STATUS").toString();
                    certSaveStatus = certRow.get("CERT_SAVE_STATUS").toString();
                    certId = certRow.get("CERTIFICATE_ID").toString();
                    if(certRow.get("STORE_TYPE")!=null && !certRow.get("STORE_TYPE").equals("")) {
                        storeType = certRow.get("STORE_TYPE").toString();
                    }
                    String cert_type = certRow.get("CERTIFICATE_ISSUANCE_TYPE").toString();

                    // Certificates of type "primary" fill the main detail map. If more than one
                    // primary row exists, the later row overwrites the earlier values. Every other
                    // issuance type goes to oldCerts, with its type under "Version".
                    if(cert_type.equalsIgnoreCase("primary")) {

                        // Common name, SAN and organization name are HTML-encoded before display.
                        // The other values are put in as stored.
                        result.put("commonName", IAMEncoder.encodeHTML(commonName));
                        map.put(I18N.getMsg("pdf.common_name"),IAMEncoder.encodeHTML(commonName));
                        map.put(I18N.getMsg("pdf.san"),IAMEncoder.encodeHTML(san));
                        map.put(I18N.getMsg("sslstore.productname"),product_name);
                        map.put(I18N.getMsg("pdf.organization"), IAMEncoder.encodeHTML(order_org_name));
                        map.put(I18N.getMsg("digicert.label.containername"),order_container_name);
                        map.put(I18N.getMsg("digicert.label.technicalcontactname"),technical_name);
                        map.put(I18N.getMsg("digicert.label.certid"),certId);
                        map.put(I18N.getMsg("digicert.label.serialnumber"),serialNumber);
                        map.put(I18N.getMsg("digicert.label.thumbprint"),thumbPrint);
                        map.put(I18N.getMsg("pdf.signatureAlgorithm"),signatureHash);
                        map.put(I18N.getMsg("pdf.key_size"),keySize);
                        map.put(I18N.getMsg("pdf.validfrom"),validFrom);
                        map.put(I18N.getMsg("pdf.validto"),validTo);
                        // An issued or approved certificate that has also been saved locally is
                        // shown with the "saved" status instead.
                        if((certStatus.equalsIgnoreCase("issued")|| certStatus.equalsIgnoreCase("approved")) && certSaveStatus.equals("saved")){
                            certStatus = "saved";
                        }
                        map.put(I18N.getMsg("pdf.certificateStatus"),getStatusText(certStatus));
                        map.put(I18N.getMsg("pdf.storeType"),storeType);
                        map.put(I18N.getMsg("digicert.label.isrenewed"),order_is_renewed);
                        map.put(I18N.getMsg("digicert.label.renewedorderid"),renewed_order_id);
                        map.put(I18N.getMsg("digicert.label.validityyears"),validity_years);
                        map.put(I18N.getMsg("digicert.label.validitydays"),validity_days);
                        map.put(I18N.getMsg("digicert.label.cusomexpirationdate"),custom_expiration_data);
                        map.put(I18N.getMsg("pdf.created_time"), order_date_created);
                        map.put(I18N.getMsg("pki.cred.associated"), credNames);

                    }else {
                        HashMap certMap = new LinkedHashMap();
                        certMap.put(I18N.getMsg("pdf.common_name"), IAMEncoder.encodeHTML(commonName));
                        // Besides the localized labels, these fixed keys ("commonName", "certId",
                        // "Version") let callers read the entry independent of locale.
                        certMap.put("commonName", IAMEncoder.encodeHTML(commonName));
                        certMap.put(I18N.getMsg("pdf.san"), IAMEncoder.encodeHTML(san));
                        certMap.put(I18N.getMsg("digicert.label.certid"), certId);
                        certMap.put("certId", certId);
                        certMap.put("Version", cert_type);
                        certMap.put(I18N.getMsg("digicert.label.serialnumber"), serialNumber);
                        certMap.put(I18N.getMsg("digicert.label.thumbprint"), thumbPrint);
                        certMap.put(I18N.getMsg("pdf.signatureAlgorithm"), signatureHash);
                        certMap.put(I18N.getMsg("pdf.key_size"), keySize);
                        certMap.put(I18N.getMsg("pdf.validfrom"), validFrom);
                        certMap.put(I18N.getMsg("pdf.validto"), validTo);
                        if((certStatus.equalsIgnoreCase("issued")|| certStatus.equalsIgnoreCase("approved")) && certSaveStatus.equals("saved")){
                            certStatus = "saved";
                        }
                        certMap.put(I18N.getMsg("pdf.certificateStatus"), getStatusText(certStatus));
                        certMap.put(I18N.getMsg("pdf.created_time"), dateCreated);
                        certMap.put(I18N.getMsg("pki.cred.associated"), credNames);
                        oldCerts.put(certMap);
                    }

            }
            }else{
                // Also reached when the order exists but belongs to another login and the caller
                // is not an administrator.
                result.put("Status", "Failure");
                result.put("Message", "Cannot perform this operation.");
            }
        }catch (Exception ex){
	        logger.log(Level.INFO,"Exception in DigiCertImpl getOrderDetails : {0} ",ex);
        }
        result.put("orderDetails",map);
        result.put("oldCerts",oldCerts);
	    return result;
    }

    /**
     * Non-static inner class, so each instance holds its enclosing DigiCertImpl. Serializing it
     * also serializes that instance, which is why the outer class must be Serializable too.
     */
    public class getOrderCompleteDetailsThread implements Runnable,Serializable {
	    private String key;
	    private Criteria oldCriteria;
	    private Criteria newCriteria;
	    private int callMethods;
	    private String userName;
	    private String organizationId;
	    private String isMSPUser;
	    private String sessionSSO;
	    private String isMSPAdmin;
	    private boolean excludeExpired;
	    private boolean excludeRevoked;
	    private boolean isImportOrders;
	    private String zaaid;

	    /**
	     * Transient, so it is null after deserialization. run() therefore checks for null before
	     * counting down.
	     */
	    private transient CountDownLatch latch = null;

	    /**
	     * Runs on the caller's thread, so it copies the caller's thread-local context (cloud
	     * zaaid, MSP organization and flags, SSO session) into fields. run() can then replay that
	     * context on the worker thread, where those thread-locals start unset.
	     */
	    public getOrderCompleteDetailsThread(String key,Criteria oldCriteria,Criteria newCriteria,int callMethods,String userName,boolean excludeExpired,boolean excludeRevoked,boolean isImportOrders, CountDownLatch latch) {
		    if(PKIConstants.isKMPCloud){
			    zaaid = KMPCloudThreadLocal.getZaaid();
		    }
		    this.key = key;
		    this.oldCriteria = oldCriteria;
		    this.newCriteria =newCriteria;
		    this.callMethods = callMethods;
		    this.excludeExpired = excludeExpired;
		    this.excludeRevoked = excludeRevoked;
		    this.userName = userName;
		    this.isImportOrders = isImportOrders;
		    this.latch = latch;

		    // MSP context is captured only outside KMP and when MSP is enabled. The same condition
		    // guards the replay in run() and the clearing in finally.
		    if(!PKIClientUtil.isKMP && MSPUtil.isMSPEnabled){
			    this.organizationId = MSPUtil.getOrgIdFromThreadLocal();
			    this.isMSPUser = PMPThreadLocal.getIsMSPUser();
			    this.isMSPAdmin = PMPThreadLocal.getIsMSPAdmin();
		    }
		    if(!PKIClientUtil.isKMP) {
			    // The SSO session ID is taken from the cookie thread-local whenever this is not
			    // KMP, regardless of MSP.
			    this.sessionSSO = (String) PassTrixFilter.sessionIDSSOFromCookie.get();
		    }
	    }
	    /**
	     * Restores the context captured by the constructor before any step runs, because the
	     * persistence and API calls below read it from thread-locals. The finally block clears the
	     * MSP and cloud settings again so this thread does not keep another request's
	     * organization.
	     */
	    public void run(){
		    if(PKIConstants.isKMPCloud){
			    KMPCloudThreadLocal.setZaaid(zaaid);
		    }
		    if(!PKIClientUtil.isKMP && MSPUtil.isMSPEnabled){
			    PMPThreadLocal.setIsClientCall("true");
			    PMPThreadLocal.setSkipOrganizationFilter("false");
			    PMPThreadLocal.setOrganization(organizationId);
			    PMPThreadLocal.setIsMSPUser(isMSPUser);
			    PMPThreadLocal.setIsMSPAdmin(isMSPAdmin);
		    }
		    if(!PKIClientUtil.isKMP) {
			    PassTrixFilter.sessionIDSSOFromCookie.set(sessionSSO);
		    }
            try {
                initializeHttpClient();
                // Clears the API-limit flag before the first step, so the checks below reflect
                // only a limit reached during this run. Once the limit is hit, every later step is
                // skipped, including getCertificate.
                setApiLimited(false);
                // callMethods decides how many of the steps run; each step stops once the API limit is hit
                int call = 0;
                // Worked example of the step selection: callMethods 5 runs all four steps, 4 skips
                // populateOrderInfo, 3 runs duplicates and certificate, and 2 or less runs only
                // getCertificate. newCriteria is used for populateOrderInfo and for whichever step
                // runs while call is exactly 1. With 5, reissues gets newCriteria and duplicates
                // and certificate get oldCriteria. With 4, duplicates gets newCriteria. With 3,
                // getCertificate gets it.
                if (callMethods > 4) {
                    if (newCriteria != null) {
                        populateOrderInfo(key, newCriteria, userName, excludeExpired, excludeRevoked, isImportOrders);
                    } else {
                        populateOrderInfo(key, oldCriteria, userName, excludeExpired, excludeRevoked, isImportOrders);
                    }
                    call++;
                }
                if (!isAPILimited() && callMethods > 3) {
                    if (call == 1 && newCriteria != null) {
                        getOrderReissues(key, newCriteria, userName, excludeExpired, excludeRevoked, isImportOrders);
                    } else {
                        getOrderReissues(key, oldCriteria, userName, excludeExpired, excludeRevoked, isImportOrders);
                    }
                    call++;
                }
                if (!isAPILimited() && callMethods > 2) {
                    if (call == 1 && newCriteria != null) {
                        getOrderDuplicates(key, newCriteria, userName, excludeExpired, excludeRevoked, isImportOrders);
                    } else {
                        getOrderDuplicates(key, oldCriteria, userName, excludeExpired, excludeRevoked, isImportOrders);
                    }
                    call++;
                }
                if (!isAPILimited()) {
                    if (call == 1 && newCriteria != null) {
                        getCertificate(key, newCriteria, userName, excludeExpired, excludeRevoked, isImportOrders);
                    } else {
                        getCertificate(key, oldCriteria, userName, excludeExpired, excludeRevoked, isImportOrders);
                    }
                }

            }catch(Exception ex){
	            logger.log(Level.INFO,"Exception in DigiCertImpl getOrderCompleteDetailsThread : {0} ",ex);
            }finally {
		        if(!PKIClientUtil.isKMP && MSPUtil.isMSPEnabled) {
			        PMPThreadLocal.clearClientThreadSettings();
		        }
		        if(PKIConstants.isKMPCloud){
			        KMPCloudThreadLocal.clearAllThreadLocal();
		        }
		        if (this.latch != null) {
			        this.latch.countDown();
		        }
	        }

        }
    }

}

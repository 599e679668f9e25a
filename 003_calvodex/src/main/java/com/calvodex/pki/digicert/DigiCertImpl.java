package com.calvodex.pki.digicert;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pki.api.impl.AuditAPI;
import com.calvodex.pki.audit.PKIOperations;
import com.calvodex.pki.framework.management.KmpSystemProperties;
import com.calvodex.pki.util.PKILookupUtil;
import com.calvodex.pki.util.SSLDataCollector;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.apache.http.client.HttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client for the DigiCert services API. Each instance holds its own HTTP client, while the debug
 * flag, the status map and the API-limit flag are static and shared by every instance.
 */
public class DigiCertImpl implements Serializable
{
        private static Logger logger = Logger.getLogger(DigiCertImpl.class.getName());
        /**
         * Static and shared by every instance. Each constructor call runs setFormattedStatusMap on
         * it.
         */
        public static final HashMap DIGICERT_STATUS_MAP = new HashMap();
        private static String baseUrl = "https://www.digicert.com/services/v2/";
        /**
         * The constructor only ever sets this to true and never back to false, so one instance
         * seeing the property turns it on for every later instance in the JVM.
         */
        static boolean debug = false;
        public static final String API_LIMIT = "request_limit_exceeded";
        /**
         * Static, so it is shared by all instances. It is written only through setApiLimited.
         */
        private static boolean apiLimited = false; 

        /**
         * Transient, so the HTTP client is not serialized with the instance. initializeHttpClient
         * builds it only while it is null.
         */
        transient HttpClient client = null;

        /**
         * Returns a new instance on every call, and each call repeats the constructor's property
         * reads, status-map setup and HTTP client creation.
         */
        public static DigiCertImpl getInstance() throws Exception
        {
                return new DigiCertImpl();
        }

        public DigiCertImpl() throws Exception
        {
                // Boolean.parseBoolean gives false for a missing property or anything other than
                // "true" (any case), so debug is then left unchanged.
                if(Boolean.parseBoolean(KmpSystemProperties.getProperty("digicert.printlog.debug")))
                {
                        debug =true;
                }
                setFormattedStatusMap();
                initializeHttpClient();
        }

        private void initializeHttpClient() throws Exception
        {
                if(client==null)
                {
                       // A missing property, or any value other than "true", passes false to
                       // getHttpClient.
                       boolean ignoreSSLValidation = Boolean.parseBoolean(KmpSystemProperties.getProperty("digicert.httpclient.ignoresslvalidation"));
                       client = SSLDataCollector.getInstance().getHttpClient(true, ignoreSSLValidation);     
                }
        }

        private synchronized void setApiLimited(boolean isLimited)
        {       
                apiLimited = isLimited;
        }

        private boolean isAPILimited() 
        {       
                return apiLimited; 
        }

        /**
         * Tries each DigiCert account linked to the order and stops at the first key whose reply
         * has no "errors". When the order has no linked credentials, the map holds only Status and
         * Message. Otherwise it also holds Organizations and Domains, and on success OrderStatus
         * plus OrganizationId and OrganizationName when the reply has them.
         */
        public HashMap getOrderCompleteStatus(String orderId,String loginName)
        {
                HashMap map = new HashMap();
                String status = "Failure";
                String msg = "";
                JSONObject response = new JSONObject();

                ArrayList organizations = new ArrayList();
                ArrayList domains = new ArrayList();

                try
                {
                        // The failure text is the default, so any path that never reaches Success
                        // reports failure. If this lookup itself throws, msg stays "".
                        msg = I18N.getMsg("digicert.orderstatus.failed");

                        String credIds = getDigicertCredIdFromOrders(orderId,loginName);
                        if(credIds==null)
                        {
                                map.put("Status",status);
                                map.put("Message",I18N.getMsg("pki.digi.assoicatedkey.NA"));
                                return map;

                        }
                        // credIds is a comma-separated list, e.g. "3,7" gives ["3","7"] for the IN
                        // match below.
                        String credArr[] = credIds.split(",");
                        // 8: IN comparator
                        Criteria criteria = new Criteria(new Column("PKI_DIGICERT_ACCOUNT","ACCOUNT_ID"), credArr, 8);

                        DataObject dobj = PKILookupUtil.getPersistence().get("PKI_DIGICERT_ACCOUNT",criteria);
                        String key = "";
                        if(!dobj.isEmpty())
                        {
                                Iterator itr = dobj.getRows("PKI_DIGICERT_ACCOUNT");
                                while(itr.hasNext())
                                {
                                        Row row = (Row)itr.next();
                                        key = row.get("KEY").toString();
                                        // Every key is tried against the same order. When several
                                        // keys fail, msg ends up holding the last key's error
                                        // text.
                                        String url = baseUrl+"/order/certificate/"+orderId+"/validation";
                                        response = getFromDigiCert(key,url);

                                        String errorMessage = null;
                                        // A reply carrying "errors" counts as a failure for this
                                        // key only, and the loop moves on to the next account.
                                        if(response.has("errors"))
                                        {
                                                JSONArray errors = response.getJSONArray("errors");

                                                for(int i = 0;i<errors.length();i++)
                                                {
                                                        JSONObject error = errors.getJSONObject(i);
                                                        String message = error.getString("message");
                                                        // Error messages are joined with commas, e.g. "a"
                                                        // and "b" give "a,b".
                                                        if(errorMessage == null)
                                                        {
                                                                errorMessage = message;
                                                        }
                                                        else
                                                        {
                                                                errorMessage = errorMessage +","+ message;
                                                        }
                                                }

                                                logger.log(Level.INFO,"Error in DigiCertImpl getOrderCompleteStatus : {0} ",errorMessage);
                                                // An empty errors array leaves errorMessage null, so
                                                // msg keeps the default failure text.
                                                if(errorMessage !=null && !errorMessage.equals(""))
                                                {
                                                        msg = errorMessage;
                                                }

                                        }

                                        else
                                        {
                                                // getString throws when order_status is absent. The
                                                // catch then leaves Status as Failure, but any keys
                                                // already put into the map stay there.
                                                String order_status = response.getString("order_status").toUpperCase();
                                                map.put("OrderStatus",order_status);
                                                if(response.has("organization_id"))
                                                {
                                                        map.put("OrganizationId",response.get("organization_id").toString());
                                                }
                                                if(response.has("organization_name"))
                                                {
                                                        map.put("OrganizationName",response.get("organization_name"));
                                                }

                                                if(response.has("organization_validations"))
                                                {
                                                        JSONArray validations = response.getJSONArray("organization_validations");
                                                        // Only the first organization validation entry is
                                                        // read. An empty array throws and ends in the catch
                                                        // below. The Name also comes from the top-level
                                                        // organization_name, and get throws when that key is
                                                        // missing.
                                                        JSONObject obj = validations.getJSONObject(0);

                                                        JSONObject jobj = new JSONObject();
                                                        jobj.put("Name",response.get("organization_name"));
                                                        jobj.put("Status",obj.getString("status").toUpperCase());
                                                        organizations.add(jobj);
                                                }

                                                if(response.has("dns_name_validations"))
                                                {
                                                        JSONArray validations = response.getJSONArray("dns_name_validations");
                                                        for(int i = 0; i < validations.length();i++)
                                                        {
                                                                JSONObject obj = validations.getJSONObject(i);
                                                                JSONObject jobj = new JSONObject();
                                                                JSONArray dns_names = obj.getJSONArray("dns_names");

                                                                String domainName = null;
                                                                for(int j=0;j<dns_names.length();j++)
                                                                {
                                                                        if(domainName==null)
                                                                        {
                                                                                domainName = dns_names.getString(j);
                                                                        }
                                                                        else
                                                                        {
                                                                                domainName = domainName + "," + dns_names.getString(j);
                                                                        }

                                                                }

                                                                jobj.put("Name",domainName);
                                                                jobj.put("Status",obj.getString("status").toUpperCase());
                                                                domains.add(jobj);
                                                        }
                                                }

                                                status = "Success";
                                                // Stops at the first key that answered without
                                                // errors, so the remaining accounts are not queried.
                                                break;
                                        }

                                }
                        }
                        else
                        {
                                msg = I18N.getMsg("digicert.account.notavailabe");
                        }
                }
                catch(Exception ex)
                {
                        // Exceptions are logged at INFO and swallowed. The caller still gets a map
                        // with Status Failure and whatever msg was set by then.
                        logger.log(Level.INFO,"Exception in DigiCertImpl getOrderCompleteStatus : {0} ",ex);
                }
                // These lists are always present, possibly empty, except on the early
                // no-credential return.
                map.put("Organizations",organizations);
                map.put("Domains",domains);
                map.put("Status",status);
                map.put("Message",msg);

                return map;

        }

        /**
         * Returns Status and "domains". "domains" holds the requested names that no active
         * validated domain covers, comma-separated, or null when none were found.
         */
        public HashMap checkDomainValidations(String commonName,String san, String validationType)
        {
                HashMap map = new HashMap();
                String status = "Success";
                String validDomains = null;
                String invalidDomains = null;
                String domains = "";
                String finalDomains="";

                try
                {
                        domains = commonName;
                        if(san!=null && !san.equals(""))
                        {
                                domains = domains+","+san;
                        }

                        String[] dNames = domains.split(",");
                        for(int i = 0; i<dNames.length;i++)
                        {
                                String fullDomain = dNames[i];
                                // A wildcard name loses its first two characters, e.g.
                                // "*.example.com" becomes "example.com", so it is checked against
                                // its base domain.
                                if(fullDomain.startsWith("*"))
                                {
                                        fullDomain = fullDomain.substring(2);
                                }
                                if(i==0)
                                {
                                        finalDomains = fullDomain;
                                }
                                else
                                {
                                        finalDomains = finalDomains + "," + fullDomain;
                                }

                        }

                        String[] fDomains = finalDomains.split(",");

                        // 0: EQUAL comparator
                        Criteria criteria = new Criteria(new Column("PKI_DIGICERT_DOMAINS","IS_ACTIVE"), true, 0);
                        // Only domains that have an active validation of the requested type are
                        // counted as valid.
                        criteria = criteria.and(new Criteria(new Column("PKI_DIGICERT_DOMAINS_VALIDATION","NAME"), validationType, 0));
                        criteria = criteria.and(new Criteria(new Column("PKI_DIGICERT_DOMAINS_VALIDATION","STATUS"), "active", 0));

                        SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERT_DOMAINS"));
                        queryImpl.addSelectColumn(new Column("PKI_DIGICERT_DOMAINS","*"));
                        queryImpl.addSelectColumn(new Column("PKI_DIGICERT_DOMAINS_VALIDATION","*"));

                        // Each domain row is joined to its validation rows where AUTO_ID equals
                        // DOMAIN_AUTO_ID.
                        queryImpl.addJoin(new Join("PKI_DIGICERT_DOMAINS","PKI_DIGICERT_DOMAINS_VALIDATION",new String[]{"AUTO_ID"},new String[]{"DOMAIN_AUTO_ID"},2));
                        queryImpl.setCriteria(criteria);

                        DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);
                        if(!dobj.isEmpty())
                        {
                                Iterator itr = dobj.getRows("PKI_DIGICERT_DOMAINS");
                                while(itr.hasNext())
                                {
                                        Row row = (Row)itr.next();
                                        if(validDomains == null)
                                        {
                                                validDomains = row.get("NAME").toString();
                                        }
                                        else
                                        {
                                                validDomains = validDomains + "," + row.get("NAME");
                                        }

                                }

                        }
                        if(validDomains!=null)
                        {
                                String[] vDomains = validDomains.split(",");
                                for(int i = 0;i < fDomains.length; i++)
                                {
                                        String name = fDomains[i];
                                        boolean match = false;
                                        for(int j=0;j<vDomains.length;j++)
                                        {
                                                String lowerName = name.toLowerCase();
                                                String lowerValid = vDomains[j].toLowerCase();
                                                // The match ignores case and accepts the exact name
                                                // or any subdomain. For example, "shop.example.com"
                                                // matches "example.com", but "badexample.com" does
                                                // not, because a dot must come before the valid
                                                // name.
                                                if(lowerName.equals(lowerValid) || lowerName.endsWith("." + lowerValid))
                                                {
                                                        match = true;
                                                        break;
                                                }
                                        }
                                        if(match==false)
                                        {
                                        if(invalidDomains == null)
                                        {
                                                invalidDomains = name;
                                        }
                                        else
                                        {
                                                invalidDomains = invalidDomains + "," + name;
                                        }
                                        }
                                }
                        }
                        if(invalidDomains!=null)
                        {
                                status = "Failure";
                        }
                }
                catch(Exception ex)
                {
                        logger.log(Level.INFO,"Exception in DigiCertImpl checkDomainValidations : {0} ",ex);
                }

                map.put("Status",status);
                map.put("domains",invalidDomains);
                return map;

        }

        /**
         * Cancels the order with each linked account key in turn and stops at the first 204 reply.
         * An audit entry is written on every path except the early return when the order has no
         * linked credentials.
         */
        public HashMap cancelOrder(String order_id, String comment ,String userName)
        {
                HashMap map = new HashMap();
                HashMap auditMap = new HashMap();
                String key_params=null;
                String reason="";
                String msg = "";
                String status = "Failure";
                JSONObject response = new JSONObject();
                JSONObject request = new JSONObject();

                PKIOperations.AuditTypes operation = PKIOperations.AuditTypes.DIGICERT_CERTIFICATE_CANCEL;

                try
                {
                        msg = I18N.getMsg("digicert.ordercancel.failed");
                        // reason is an audit message key and key_params holds its arguments. Both
                        // start with the generic failure values and are replaced as the outcome
                        // becomes known.
                        reason = "digicert.ordercancel.failed";
                        String credIds = getDigicertCredIdFromOrders(order_id,userName);
                        if(credIds==null)
                        {
                                map.put("Status",status);
                                map.put("Message",I18N.getMsg("pki.digi.assoicatedkey.NA"));
                                return map;

                        }
                        String credArr[] = credIds.split(",");
                        Criteria criteria = new Criteria(new Column("PKI_DIGICERT_ACCOUNT","ACCOUNT_ID"), credArr, 8);

                        DataObject dobj = PKILookupUtil.getPersistence().get("PKI_DIGICERT_ACCOUNT",criteria);
                        String key = "";
                        if(!dobj.isEmpty())
                        {
                                Iterator itr = dobj.getRows("PKI_DIGICERT_ACCOUNT");
                                while(itr.hasNext())
                                {
                                        Row row = (Row)itr.next();
                                        key = row.get("KEY").toString();
                                        String credName = row.get("CREDENTIAL_NAME").toString();
                                        String url = baseUrl+"/order/certificate/"+order_id+"/status";

                                        // The same request object is reused for every key. These
                                        // puts overwrite the same two fields each time.
                                        request.put("note",comment);
                                        request.put("status","CANCELED");

                                        response = putToDigiCert(key,url,request);
                                        String errorMessage = null;
                                        if(response.has("errors"))
                                        {
                                                JSONArray errors = response.getJSONArray("errors");

                                                for(int i = 0;i<errors.length();i++)
                                                {
                                                        JSONObject error = errors.getJSONObject(i);
                                                        String message = error.getString("message");
                                                        if(errorMessage == null)
                                                        {
                                                                errorMessage = message;
                                                        }
                                                        else
                                                        {
                                                                errorMessage = errorMessage +","+ message;
                                                        }
                                                }

                                                logger.log(Level.INFO,"Error in DigiCertImpl cancel order : {0} ",errorMessage);
                                                if(errorMessage !=null && !errorMessage.equals(""))
                                                {
                                                        msg = errorMessage;
                                                        key_params = errorMessage;
                                                        reason = "digicert.ordercancel.fail.error";
                                                }

                                        }
                                        else
                                        {
                                                // Only a "204" status_code counts as success. Any
                                                // other non-error reply leaves the failure values in
                                                // place and the next key is tried. get throws when
                                                // status_code is absent, which ends in the catch.
                                                if(response.get("status_code").toString().equals("204"))
                                                {
                                                        status = "Success";
                                                        msg = I18N.getMsg("digicert.ordercancel.success");
                                                        reason = "digicert.ordercancel.success.audit";
                                                        key_params=order_id+"::"+credName;

                                                        // The local order status changes only after the
                                                        // remote cancel was accepted. This runs before the
                                                        // break.
                                                        updateOrderStatus(order_id,userName);

                                                        break;
                                                }

                                        }

                                }
                        }
                        else
                        {
                                // No account rows matched the linked credential ids, so no request
                                // is sent.
                                msg = I18N.getMsg("digicert.account.notavailabe");
                                reason = "digicert.ordercancel.fail.error";
                                key_params = I18N.getMsg("digicert.account.notavailabe");
                        }
                }
                catch(Exception ex)
                {
                        logger.log(Level.INFO,"Exception in DigiCertImpl cancel order : {0} ",ex);
                        if(debug)
                        {
                                logger.log(Level.FINEST,"DigiCertImpl cancel order response : {0} ",response);
                        }
                }
                // The audit entry is written after the try/catch, so failures and exceptions are
                // audited too, using whichever reason was last set.
                auditMap.put("operation",operation);
                auditMap.put("reason",reason);
                auditMap.put("key_params",key_params);
                auditMap.put("userName",userName);

                AuditAPI.getInstance().populatePKIAudit(auditMap);

                map.put("Message",msg);
                map.put("Status",status);
                return map;
        }

        /**
         * Revocation takes two calls for each account key: submit a revoke request for the order,
         * then approve that request by its id. The result map has only Status and Message. An
         * audit entry is written on every path except the early return when the order has no
         * linked credentials.
         */
        public HashMap revoke(String order_id, String comment ,String userName)
        {
                HashMap map = new HashMap();
                HashMap auditMap = new HashMap();
                String key_params=null;
                String reason="";
                String msg = "";
                String status = "Failure";
                JSONObject response = new JSONObject();
                JSONObject request = new JSONObject();

                PKIOperations.AuditTypes operation = PKIOperations.AuditTypes.DIGICERT_CERTIFICATE_REVOKE;

                try
                {
                        msg = I18N.getMsg("digicert.revoke.failed");
                        reason = "digicert.revoke.failed";
                        String credIds = getDigicertCredIdFromOrders(order_id,userName);
                        if(credIds==null)
                        {
                                map.put("Status",status);
                                map.put("Message",I18N.getMsg("pki.digi.assoicatedkey.NA"));
                                return map;

                        }
                        String credArr[] = credIds.split(",");
                        Criteria criteria = new Criteria(new Column("PKI_DIGICERT_ACCOUNT","ACCOUNT_ID"), credArr, 8);

                        DataObject dobj = PKILookupUtil.getPersistence().get("PKI_DIGICERT_ACCOUNT",criteria);
                        String key = "";
                        if(!dobj.isEmpty())
                        {
                                Iterator itr = dobj.getRows("PKI_DIGICERT_ACCOUNT");
                                while(itr.hasNext())
                                {
                                        Row row = (Row)itr.next();
                                        key = row.get("KEY").toString();
                                        String credName = row.get("CREDENTIAL_NAME").toString();
                                        String url = baseUrl+"/order/certificate/"+order_id+"/revoke";

                                        request.put("comments",comment);

                                        response = putToDigiCert(key,url,request);
                                        String errorMessage = null;
                                        if(response.has("errors"))
                                        {
                                                JSONArray errors = response.getJSONArray("errors");

                                                for(int i = 0;i<errors.length();i++)
                                                {
                                                        JSONObject error = errors.getJSONObject(i);
                                                        String message = error.getString("message");
                                                        if(errorMessage == null)
                                                        {
                                                                errorMessage = message;
                                                        }
                                                        else
                                                        {
                                                                errorMessage = errorMessage +","+ message;
                                                        }
                                                }

                                                logger.log(Level.INFO,"Error in DigiCertImpl revoke : {0} ",errorMessage);
                                                if(errorMessage !=null && !errorMessage.equals(""))
                                                {
                                                        msg = errorMessage;
                                                        key_params = errorMessage;
                                                        reason = "digicert.revoke.failed.error";
                                                }

                                        }
                                        else
                                        {                   
                                                // The id of the request created by the revoke call
                                                // is what the approval call targets.
                                                String requestId = response.get("id").toString(); 

                                                url = baseUrl+"/request/"+requestId+"/status";

                                                // A fresh object is used so the approval body
                                                // carries only the status field and not the comments
                                                // sent with the revoke request.
                                                request = new JSONObject();
                                                request.put("status","approved");

                                                response = putToDigiCert(key,url,request);

                                                // errorMessage is still null at this point, since
                                                // this branch runs only when the first reply had no
                                                // errors. The approval's errors therefore start a
                                                // new list.
                                                if(response.has("errors"))
                                                {
                                                        JSONArray errors = response.getJSONArray("errors");

                                                        for(int i = 0;i<errors.length();i++)
                                                        {
                                                                JSONObject error = errors.getJSONObject(i);
                                                                String message = error.getString("message");
                                                                if(errorMessage == null)
                                                                {
                                                                        errorMessage = message;
                                                                }
                                                                else
                                                                {
                                                                        errorMessage = errorMessage +","+ message;
                                                                }
                                                        }

                                                        logger.log(Level.INFO,"Error in DigiCertImpl revoke request approve : {0} ",errorMessage);
                                                        if(errorMessage !=null && !errorMessage.equals(""))
                                                        {
                                                                msg = errorMessage;
                                                                key_params = errorMessage;
                                                                reason = "digicert.revoke.failed.error";
                                                        }

                                                }
                                                else
                                                {

                                                        // A 204 means the approval went through, so the
                                                        // local order status is updated. Any other non-error
                                                        // reply is still reported as Success, but with the
                                                        // pending message and without a local update.
                                                        if(response.get("status_code").toString().equals("204"))
                                                        {
                                                                status = "Success";
                                                                msg = I18N.getMsg("digicert.revoke.success");
                                                                reason = "digicert.revoke.success.audit";
                                                                key_params=order_id+"::"+credName;

                                                                updateOrderStatus(order_id,userName);

                                                                // Both outcomes break, so at most one account
                                                                // performs the revoke.
                                                                break;
                                                        }
                                                        else
                                                        {
                                                                status = "Success";
                                                                msg = I18N.getMsg("digicert.revoke.sucess.requestpending");
                                                                reason = "digicert.revoke.success.audit";
                                                                key_params=order_id+"::"+credName;

                                                                break;
                                                        }
                                                }
                                        }

                                }   
                        }
                        else
                        {
                                msg = I18N.getMsg("digicert.account.notavailabe");
                                reason = "digicert.revoke.failed.error";
                                key_params = I18N.getMsg("digicert.account.notavailabe");
                        }
                }
                catch(Exception ex)
                {
                        logger.log(Level.INFO,"Exception in DigiCertImpl revoke : {0} ",ex);
                        if(debug)
                        {
                                logger.log(Level.FINEST,"DigiCertImpl revoke response : {0} ",response);
                        }
                }
                // As in cancelOrder, the audit entry is written after the catch, so exceptions are
                // recorded with the last reason set.
                auditMap.put("operation",operation);
                auditMap.put("reason",reason);
                auditMap.put("key_params",key_params);
                auditMap.put("userName",userName); 

                AuditAPI.getInstance().populatePKIAudit(auditMap);

                map.put("Message",msg);
                map.put("Status",status);
                return map;
        }

}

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
import com.calvodex.pki.admin.usermgmt.UserManagementUtil;
import com.calvodex.pki.api.ApiRequestParams;
import com.calvodex.pki.api.JsonResponse;
import com.calvodex.pki.api.PKIApiAuthentication;
import com.calvodex.pki.api.RESTApiModule;
import com.calvodex.pki.framework.KMPMgmtUtil;
import com.calvodex.pki.godaddy.GoDaddyUtil;
import com.calvodex.pki.letsencrypt.LetsEncryptImpl;
import java.io.StringWriter;
import java.security.KeyPair;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedHashMap;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.pki.util.PKIClientUtil;
import com.adventnet.ds.query.SortColumn;
import java.text.SimpleDateFormat;
import com.adventnet.iam.xss.IAMEncoder;
import com.calvodex.pki.framework.management.KmpTaskThreadMgmt;
import com.calvodex.pki.tpca.ImportExistingOrders.ImportExistingOrders;
import com.calvodex.pki.tpca.ImportExistingOrders.ImportOrdersScheduleEndStatusUpdate;
import com.calvodex.pki.util.PKIServerUtil;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.pki.role.PKIRoles;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPThreadLocal;
import com.adventnet.passtrix.client.PassTrixFilter;
import com.calvodex.pki.PKIConstants;
import com.calvodex.pki.framework.server.KMPCloudThreadLocal;
import com.calvodex.pki.api.impl.AddNewCertifiacte;
import com.calvodex.pki.discovery.SSLDiscovery;
import com.calvodex.pki.ssl.PKIMSCACertificateSign;
import com.calvodex.pki.ssl.sign.PKICertificateSign;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import org.apache.commons.io.IOUtils;
import com.adventnet.persistence.Persistence;
import java.util.LinkedList;
import java.util.List;
import com.zoho.security.api.wrapper.URLWrapper;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.pki.api.impl.InventoryAPI;
import java.io.File;

/**
 * Client for the DigiCert services API. Each instance holds its own HTTP client, while the debug
 * flag, the status map and the API-limit flag are static and shared by every instance.
 */
public class DigiCertImpl implements Serializable, RESTApiModule
{
        private static Logger logger = Logger.getLogger(DigiCertImpl.class.getName());
        /**
         * Static and shared by every instance. Each constructor call runs setFormattedStatusMap on
         * it.
         */
        public static final HashMap DIGICERT_STATUS_MAP = new HashMap();
        private static final String DEFAULT_BASE_URL = "https://www.digicert.com/services/v2/";
        /**
         * The CA's API root: the setting digicert.baseurl (a system property or
         * conf/system_properties.conf) when it is set, else DigiCert's own. Each instance reads it.
         */
        private static String baseUrl = DEFAULT_BASE_URL;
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
                String configuredUrl = KmpSystemProperties.getProperty("digicert.baseurl");
                baseUrl = configuredUrl == null || configuredUrl.trim().isEmpty() ? DEFAULT_BASE_URL : configuredUrl.trim();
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
                        Criteria criteria = new Criteria(new Column("PKI_DIGICERT_ACCOUNT","ACCOUNT_ID"), credArr, QueryConstants.IN);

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
                        Criteria criteria = new Criteria(new Column("PKI_DIGICERT_DOMAINS","IS_ACTIVE"), true, QueryConstants.EQUAL);
                        // Only domains that have an active validation of the requested type are
                        // counted as valid.
                        criteria = criteria.and(new Criteria(new Column("PKI_DIGICERT_DOMAINS_VALIDATION","NAME"), validationType, QueryConstants.EQUAL));
                        criteria = criteria.and(new Criteria(new Column("PKI_DIGICERT_DOMAINS_VALIDATION","STATUS"), "active", QueryConstants.EQUAL));

                        SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERT_DOMAINS"));
                        queryImpl.addSelectColumn(new Column("PKI_DIGICERT_DOMAINS","*"));
                        queryImpl.addSelectColumn(new Column("PKI_DIGICERT_DOMAINS_VALIDATION","*"));

                        // Each domain row is joined to its validation rows where AUTO_ID equals
                        // DOMAIN_AUTO_ID.
                        queryImpl.addJoin(new Join("PKI_DIGICERT_DOMAINS","PKI_DIGICERT_DOMAINS_VALIDATION",new String[]{"AUTO_ID"},new String[]{"DOMAIN_AUTO_ID"},Join.INNER_JOIN));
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
                        Criteria criteria = new Criteria(new Column("PKI_DIGICERT_ACCOUNT","ACCOUNT_ID"), credArr, QueryConstants.IN);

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
                        Criteria criteria = new Criteria(new Column("PKI_DIGICERT_ACCOUNT","ACCOUNT_ID"), credArr, QueryConstants.IN);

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
            Criteria criteria = new Criteria(new Column("PKI_DIGICERT_ACCOUNT", "ACCOUNT_ID"), credId, QueryConstants.EQUAL);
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
                queryImpl.addJoin(new Join("PKI_DIGICERT_ORDERS", "PKI_DIGICERT_ORDER_CERTIFICATES", new String[]{"AUTO_ID"}, new String[]{"ORDER_AUTO_ID"}, Join.LEFT_JOIN));
                criteria = new Criteria(new Column("PKI_DIGICERT_ORDERS", "ORDER_ID"), orderId, QueryConstants.EQUAL);
                if (!PKIApiAuthentication.getInstance().getUserRole().equals("Administrator")) {
                    criteria = criteria.and(new Criteria(new Column("PKI_DIGICERT_ORDERS", "LOGINID"), UserManagementUtil.getInstance().getLoginID(PKIApiAuthentication.getInstance().getLoginName()), QueryConstants.EQUAL));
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
                criteria = new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "CERTIFICATE_ISSUANCE_TYPE"), "primary", QueryConstants.EQUAL);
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
                    criteria = new Criteria(new Column("PKI_DIGICERT_ORGANIZATIONS", "ID"), organizationId, QueryConstants.EQUAL);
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

				Criteria crit_acct = new Criteria(new Column("PKI_DIGICERT_ACCOUNT", "ACCOUNT_ID"), credId, QueryConstants.EQUAL);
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
					crit = new Criteria(new Column("PKI_DIGICERT_ORGANIZATIONS", "ID"), organizationId, QueryConstants.EQUAL);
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

                Row oldCertificateRow = null;

                SelectQueryImpl sqo=new SelectQueryImpl(new Table("PKI_DIGICERT_ORDERS"));
                sqo.addSelectColumn(new Column("PKI_DIGICERT_ORDERS","*"));
                sqo.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES","*"));
                sqo.addJoin(new Join("PKI_DIGICERT_ORDERS","PKI_DIGICERT_ORDER_CERTIFICATES", new String[] {"AUTO_ID"},  new String[] {"ORDER_AUTO_ID"}, Join.LEFT_JOIN));
                crit = new Criteria(new Column("PKI_DIGICERT_ORDERS","ORDER_ID"),"-1",QueryConstants.EQUAL);

                if (isRenewal) {
					crit = new Criteria(new Column("PKI_DIGICERT_ORDERS", "ORDER_ID"), oldOrderId, QueryConstants.EQUAL);
                }
				
				sqo.setCriteria(crit);								
                dobj= PKILookupUtil.getPersistence().get(sqo);
                
                if (isRenewal) 
                {
                	crit = new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES","ORDER_ID"),oldOrderId,QueryConstants.EQUAL);
                	crit = crit.and(new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES","CERTIFICATE_ISSUANCE_TYPE"),"primary",QueryConstants.EQUAL));
                	oldCertificateRow = dobj.getRow("PKI_DIGICERT_ORDER_CERTIFICATES",crit);
                    hmSuccess.put("COMMON_NAME", commonName + " - " + oldCertificateRow.get("ORDER_ID"));
                    if (keyOnRenewal.equalsIgnoreCase("samekey")) {
                        oldKey = KMPMgmtUtil.decryptKey(oldCertificateRow.get("KEY_CONTENT"));
                        algLen = oldCertificateRow.get("KEY_SIZE").toString();
                        storeType = oldCertificateRow.get("STORE_TYPE").toString();
                        storePassword = oldCertificateRow.get("STORE_PASSWORD").toString();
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
                    
                    Row orderRow = new Row("PKI_DIGICERT_ORDERS");

                    if ((customExpiryDate != null) && (!customExpiryDate.equals(""))) {
                    	orderRow.set("CUSTOM_EXPIRATION_DATE", customExpiryDate);
                    }

                    if (!isClientCertificateequest) {
                    	orderRow.set("DCV_METHOD", dcvMethod);
                    }
                    
                    orderRow.set("KEY_ON_RENEWAL", keyOnRenewal);
                   
                    orderRow.set("LOGINID", Long.toString(UserManagementUtil.getInstance().getLoginID(userName)));
                    orderRow.set("ORDER_ID", newOrderId);
                    orderRow.set("USERNAME", userName);
                    orderRow.set("KEY_ON_RENEWAL", keyOnRenewal);
                    dobj.addRow(orderRow);
                    PKILookupUtil.getPersistence().update(dobj);

                    String auto_id = orderRow.get("AUTO_ID").toString();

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
                    	crit  = new Criteria(new Column("PKI_DIGICERT_ORDERS","ORDER_ID"),oldOrderId,QueryConstants.EQUAL);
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


    /**
     * Records the product-agreement consent for an order as an upsert keyed on ORDER_ID. A second
     * call for the same order overwrites the user, product, time and auto id in place. Returns
     * false when any exception is logged, and never throws.
     */
    public boolean digiCertProductAgreementConsent(String productcode, String userName, String order_id, String order_auto_Id) {
        boolean status = false;
        try {
            Criteria criteria = new Criteria(new Column("PKI_DIGICERT_AGREEMENT_CONSENT", "ORDER_ID"), order_id, QueryConstants.EQUAL);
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
            DataObject dobj = PKILookupUtil.getPersistence().get("PKI_DIGICERT_ACCOUNT", new Criteria(new Column("PKI_DIGICERT_ACCOUNT", "ACCOUNT_ID"), credId, QueryConstants.EQUAL));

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
            criteria = new Criteria(new Column("PKI_DIGICERT_PRODUCTS", "NAME_ID"), name_id, QueryConstants.EQUAL);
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
            Criteria criteria = new Criteria(new Column("PKI_DIGICERT_ORDERS", "ORDER_ID"), orderId, QueryConstants.EQUAL);
            // Non-administrators only match orders whose LOGINID is their own, so another user's
            // order id returns no row.
            if (!PKIApiAuthentication.getInstance().getUserRole().equals("Administrator")) {
                criteria = criteria.and(new Criteria(new Column("PKI_DIGICERT_ORDERS", "LOGINID"), UserManagementUtil.getInstance().getLoginID(loginName), QueryConstants.EQUAL));
            }
            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERT_ORDERS"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ORDERS", "*"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "*"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ACCOUNT", "*"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERTACCOUNTORDERSMAPPING", "*"));
            queryImpl.addJoin(new Join("PKI_DIGICERT_ORDERS", "PKI_DIGICERTACCOUNTORDERSMAPPING", new String[]{"AUTO_ID"}, new String[]{"AUTO_ID"}, Join.LEFT_JOIN));
            queryImpl.addJoin(new Join("PKI_DIGICERTACCOUNTORDERSMAPPING", "PKI_DIGICERT_ACCOUNT", new String[]{"ACCOUNT_ID_KMP"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
            queryImpl.addJoin(new Join("PKI_DIGICERT_ORDERS", "PKI_DIGICERT_ORDER_CERTIFICATES", new String[]{"AUTO_ID"}, new String[]{"ORDER_AUTO_ID"}, Join.LEFT_JOIN));
            queryImpl.setCriteria(criteria);
            DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);
            if (!dobj.isEmpty()) {
                // The first order row is used, so ORDER_ID is expected to identify a single order.
                Row orderRow = dobj.getRow("PKI_DIGICERT_ORDERS");
                String autoId = orderRow.get("AUTO_ID").toString();
                // credList gets one {credId, credName} entry for each account linked to the order.
                Iterator mappingItr = dobj.getRows("PKI_DIGICERTACCOUNTORDERSMAPPING", new Criteria(new Column("PKI_DIGICERTACCOUNTORDERSMAPPING", "AUTO_ID"), autoId, QueryConstants.EQUAL));
                ArrayList credList = new ArrayList();
                while (mappingItr.hasNext()) {
                    Row mappingRow = (Row) mappingItr.next();
                    String credId = mappingRow.get("ACCOUNT_ID_KMP").toString();
                    Row credRow = dobj.getRow("PKI_DIGICERT_ACCOUNT", new Criteria(new Column("PKI_DIGICERT_ACCOUNT", "ACCOUNT_ID"), credId, QueryConstants.EQUAL));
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
                criteria = new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "CERTIFICATE_ISSUANCE_TYPE"), "primary", QueryConstants.EQUAL);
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
                criteria = criteria.and(new Criteria(new Column("PKI_DIGICERTACCOUNTPRODUCTMAPPING", "ACCOUNT_ID_KMP"), credId, QueryConstants.EQUAL));
            }
            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERT_PRODUCTS"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_PRODUCTS", "*"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERTACCOUNTPRODUCTMAPPING", "*"));
            queryImpl.addJoin(new Join("PKI_DIGICERT_PRODUCTS", "PKI_DIGICERTACCOUNTPRODUCTMAPPING", new String[]{"AUTO_ID"}, new String[]{"AUTO_ID"}, Join.LEFT_JOIN));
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
                cri = new Criteria(new Column("PKI_DIGICERT_ACCOUNT", "ACCOUNT_ID"), credId, QueryConstants.EQUAL);
            } else {
                cri = new Criteria(new Column("PKI_DIGICERT_ACCOUNT", "ACCOUNT_ID"), ((ArrayList) renewOrderDetails.get("credIds")).toArray(), QueryConstants.IN);//No I18N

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


    /**
     * Returns the stored values of one DigiCert order, keyed for a renewal request. When nothing
     * matches, it returns only Status and Message entries.
     */
    public HashMap getRenewOrderDetails(String orderId,String loginName) throws Exception{
        HashMap map=new HashMap();
        Criteria criteria= new Criteria(new Column("PKI_DIGICERT_ORDERS", "ORDER_ID"), orderId,QueryConstants.EQUAL);

        // Non-administrators only see orders whose LOGINID is their own; administrators can read
        // any order by its ID.
        if(!PKIApiAuthentication.getInstance().getUserRole().equals("Administrator")){
            Criteria homeCheck = new Criteria(new Column("PKI_DIGICERT_ORDERS", "LOGINID"),UserManagementUtil.getInstance().getLoginID(loginName),QueryConstants.EQUAL);
            criteria=criteria.and(homeCheck);
        }

        //Finding all those accounts which are mapped to that particular order.
        SelectQueryImpl sqry = new SelectQueryImpl(new Table("PKI_DIGICERT_ORDERS"));
        sqry.addSelectColumn(new Column("PKI_DIGICERT_ORDERS", "*"));
        sqry.addSelectColumn(new Column("PKI_DIGICERT_ACCOUNT", "*"));
        sqry.addSelectColumn(new Column("PKI_DIGICERTACCOUNTORDERSMAPPING", "*"));
        sqry.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "*"));
        sqry.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CUSTOMFIELDS", "*"));
        Join joinOnOrderCertificates=new Join("PKI_DIGICERT_ORDERS", "PKI_DIGICERT_ORDER_CERTIFICATES", new String[]{"AUTO_ID"}, new String[]{"ORDER_AUTO_ID"}, Join.LEFT_JOIN);
        sqry.addJoin(joinOnOrderCertificates);
        Join joinOnOrderAccount = new Join("PKI_DIGICERT_ORDERS", "PKI_DIGICERTACCOUNTORDERSMAPPING", new String[]{"AUTO_ID"}, new String[]{"AUTO_ID"}, Join.LEFT_JOIN);
        sqry.addJoin(joinOnOrderAccount);
        Join joinOnEntityMap = new Join("PKI_DIGICERTACCOUNTORDERSMAPPING", "PKI_DIGICERT_ACCOUNT", new String[]{"ACCOUNT_ID_KMP"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN);
        sqry.addJoin(joinOnEntityMap);
        Join joinOnCustomFields = new Join("PKI_DIGICERT_ORDERS", "PKI_DIGICERT_ORDER_CUSTOMFIELDS", new String[]{"AUTO_ID"}, new String[]{"ORDER_AUTO_ID"}, Join.LEFT_JOIN);
        sqry.addJoin(joinOnCustomFields);
        sqry.setCriteria(criteria);

        //Store values as Hasmap.
        DataObject dobj = PKILookupUtil.getPersistence().get(sqry);
        if(!dobj.isEmpty()){
            // Takes the first order row; its AUTO_ID keys the mapping lookup below.
            Row orderRow = dobj.getRow("PKI_DIGICERT_ORDERS");
            String pkId=orderRow.get("AUTO_ID").toString();
            // Mapping rows are narrowed to this order's AUTO_ID. Each ACCOUNT_ID_KMP found here
            // must have a matching account row in the same result.
            Iterator entityItr= dobj.getRows("PKI_DIGICERTACCOUNTORDERSMAPPING",new Criteria(new Column("PKI_DIGICERTACCOUNTORDERSMAPPING", "AUTO_ID"),pkId,  QueryConstants.EQUAL));
            ArrayList credList = new ArrayList();
            ArrayList credIds = new ArrayList();
            while(entityItr.hasNext()){
                Row entityRow=(Row) entityItr.next();
                String credId=entityRow.get("ACCOUNT_ID_KMP").toString();
                Row acctRow=dobj.getRow("PKI_DIGICERT_ACCOUNT",new Criteria(new Column("PKI_DIGICERT_ACCOUNT", "ACCOUNT_ID"),credId,  QueryConstants.EQUAL));
                String credName=acctRow.get("CREDENTIAL_NAME").toString();
                HashMap inner=new HashMap();
                inner.put("credId", credId);
                inner.put("credName", credName);
                credList.add(inner);
                credIds.add(credId);
            }
            // credIds and credList are filled in step, so index i in one matches index i in the
            // other.
            map.put("credIds",credIds);
            map.put("credList", credList);
            // Optional order fields are copied only when neither null nor an empty string, so a
            // missing key means the value is not set. ProductID and KeyAvailable below are always
            // put, even when null.
            if(orderRow.get("CUSTOM_EXPIRATION_DATE")!=null && !orderRow.get("CUSTOM_EXPIRATION_DATE").equals("")){
               map.put("CustomDate", orderRow.get("CUSTOM_EXPIRATION_DATE"));
            }
            if(orderRow.get("DCV_METHOD")!=null && !orderRow.get("DCV_METHOD").equals("")){
               map.put("DCVMethod", orderRow.get("DCV_METHOD"));
            }
            if(orderRow.get("ORGANIZATION_ID")!=null && !orderRow.get("ORGANIZATION_ID").equals("")){
               map.put("OrgID", orderRow.get("ORGANIZATION_ID"));
            }
            if(orderRow.get("ORGANIZATION_UNITS")!=null && !orderRow.get("ORGANIZATION_UNITS").equals("")){
               map.put("OrgUnits", orderRow.get("ORGANIZATION_UNITS"));
            }
            if(orderRow.get("PAYMENT_METHOD")!=null && !orderRow.get("PAYMENT_METHOD").equals("")){
               map.put("PaymentMethod", orderRow.get("PAYMENT_METHOD"));
            }
            map.put("ProductID", orderRow.get("PRODUCT_NAME_ID"));
            if(orderRow.get("VALIDITY_DAYS")!=null && !orderRow.get("VALIDITY_DAYS").equals("")){
               map.put("ValidityDays", orderRow.get("VALIDITY_DAYS"));
            }
            if(orderRow.get("VALIDITY_YEARS")!=null && !orderRow.get("VALIDITY_YEARS").equals("")){
               map.put("ValidityYears", orderRow.get("VALIDITY_YEARS"));
            }
            map.put("KeyAvailable", orderRow.get("KEY_ON_RENEWAL"));



            // Only the certificate row whose issuance type is "primary" supplies the subject
            // details. Other certificate rows of the order are ignored.
            criteria= new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "CERTIFICATE_ISSUANCE_TYPE"), "primary",QueryConstants.EQUAL);
            Row ordercertRow=dobj.getRow("PKI_DIGICERT_ORDER_CERTIFICATES",criteria);
            map.put("CommonName", ordercertRow.get("COMMON_NAME"));
            if(ordercertRow.get("DNS_NAMES")!=null && !ordercertRow.get("DNS_NAMES").equals("")){
               map.put("SAN", ordercertRow.get("DNS_NAMES"));
            }
            if(ordercertRow.get("COMMENTS")!=null && !ordercertRow.get("COMMENTS").equals("")){
               map.put("Comments", ordercertRow.get("COMMENTS"));
            }
            if(ordercertRow.get("KEY_SIZE")!=null && !ordercertRow.get("KEY_SIZE").equals("")){
               map.put("KeySize", ordercertRow.get("KEY_SIZE"));
            }
            if(ordercertRow.get("SERVER_PLATFORM_ID")!=null && !ordercertRow.get("SERVER_PLATFORM_ID").equals("")){
               map.put("ServerPlatFormID", ordercertRow.get("SERVER_PLATFORM_ID"));
            }
            if(ordercertRow.get("SIGNATURE_HASH")!=null && !ordercertRow.get("SIGNATURE_HASH").equals("")){
               map.put("SignatureHash", ordercertRow.get("SIGNATURE_HASH"));
            }
            if(ordercertRow.get("STORE_TYPE")!=null && !ordercertRow.get("STORE_TYPE").equals("")){
               map.put("StoreType", ordercertRow.get("STORE_TYPE"));
            }


            // Custom fields are matched on their own ORDER_ID column, not on the joined AUTO_ID. A
            // repeated METADATA_ID keeps the last value. With no rows, an empty JSON object is
            // still returned.
            criteria= new Criteria(new Column("PKI_DIGICERT_ORDER_CUSTOMFIELDS", "ORDER_ID"), orderId,QueryConstants.EQUAL);
            Iterator customFldItr= dobj.getRows("PKI_DIGICERT_ORDER_CUSTOMFIELDS",criteria);
            JSONObject customFieldsDetails = new JSONObject();
            while(customFldItr.hasNext()){
                  Row row = (Row) customFldItr.next();
                  customFieldsDetails.put(row.get("METADATA_ID").toString(), row.get("VALUE").toString());
            }
            map.put("customFields", customFieldsDetails);
        }else{
            map.put("Status", "Failure");
            map.put("Message", "Cannot perform the operation");
        }
        return map;
    }

    /**
     * Maps organization ID to display name for active organizations only. A non-null credId
     * further limits the result to organizations mapped to that account. Without KMP mode or the
     * DigiCert role, the map holds only Status and Message.
     */
    public HashMap getOrgMap(String credId){
        HashMap orgMap = new HashMap();
        try{
            if (PKIClientUtil.isKMP ||AuthUtil.getUserCredential().getRoles().contains("DigiCert")) {
                SelectQueryImpl select = new SelectQueryImpl(new Table("PKI_DIGICERT_ORGANIZATIONS"));
                select.addSelectColumn(new Column("PKI_DIGICERT_ORGANIZATIONS", "*"));
                Criteria criteria = new Criteria(new Column("PKI_DIGICERT_ORGANIZATIONS", "STATUS"), "active", QueryConstants.EQUAL);
                if(credId!=null){
                    select.addSelectColumn(new Column("PKI_DIGICERTACCOUNTORGANIZATIONMAPPING", "*"));
                    select.addJoin(new Join("PKI_DIGICERT_ORGANIZATIONS","PKI_DIGICERTACCOUNTORGANIZATIONMAPPING",new String[]{"AUTO_ID"},new String[]{"AUTO_ID"},Join.INNER_JOIN));
                    Criteria credCriteria=new Criteria(new Column("PKI_DIGICERTACCOUNTORGANIZATIONMAPPING", "ACCOUNT_ID_KMP"),credId,QueryConstants.EQUAL);
                    criteria=criteria.and(credCriteria);
                }
                select.setCriteria(criteria);
                DataObject dobj = PKILookupUtil.getPersistence().get(select);
                if(!dobj.isEmpty()){
                   Iterator itr=dobj.getRows("PKI_DIGICERT_ORGANIZATIONS");
                   while(itr.hasNext()){
                        Row row=(Row) itr.next();
                        // A repeated ID keeps the last display name.
                        orgMap.put(row.get("ID").toString(),row.get("DISPLAY_NAME").toString());
                   }
                }
            } else {
                orgMap.put("Status","Failure");
                orgMap.put("Message","Cannot retrive the credentials ");
            }
        }catch(Exception ex){
            // Any exception is only logged, so the caller receives an empty or partly filled map
            // that looks like a normal result.
            logger.log(Level.INFO, "Exception in DigiCertImpl getOrgList : {0} ", ex);
        }
        return orgMap;
    }

    /**
     * Maps container ID to name. Unlike organizations, no status filter is applied, and a null
     * credId returns every container. Without KMP mode or the DigiCert role, it returns only
     * Status and Message.
     */
    public HashMap getContainersList(String credId){
        HashMap conMap = new HashMap();
        try{
            if (!PKIClientUtil.isKMP &&!AuthUtil.getUserCredential().getRoles().contains("DigiCert")) {
                conMap.put("Status","Failure");
                conMap.put("Message","Cannot retrive the credentials ");
                return conMap;
            }
            SelectQueryImpl select = new SelectQueryImpl(new Table("PKI_DIGICERT_CONTAINERS"));
            select.addSelectColumn(new Column("PKI_DIGICERT_CONTAINERS", "*"));
            if(credId!=null){
                select.addSelectColumn(new Column("PKI_DIGICERTACCOUNTCONTAINERMAPPING", "*"));
                select.addJoin(new Join("PKI_DIGICERT_CONTAINERS","PKI_DIGICERTACCOUNTCONTAINERMAPPING",new String[]{"AUTO_ID"},new String[]{"AUTO_ID"},Join.INNER_JOIN));
                select.setCriteria(new Criteria(new Column("PKI_DIGICERTACCOUNTCONTAINERMAPPING", "ACCOUNT_ID_KMP"),credId,QueryConstants.EQUAL));
            }
            DataObject dobj = PKILookupUtil.getPersistence().get(select);
            if(!dobj.isEmpty()){
                Iterator itr=dobj.getRows("PKI_DIGICERT_CONTAINERS");
                while(itr.hasNext()){
                    Row row=(Row) itr.next();
                    conMap.put(row.get("ID").toString(),row.get("NAME").toString());
                }
            }
        }catch(Exception ex){
            // Exceptions are only logged; the map returned may be empty or partly filled.
            logger.log(Level.INFO, "Exception in DigiCertImpl getContainersList : {0} ", ex);
        }
        return conMap;
    }


    /*
     * Builds the order report entries for the stored DigiCert orders that match the given filters.
     * Criteria operators: 0 = equal, 8 = in, 9 = not in, 12 = contains, 14 = between.
     */
    public HashMap getOrdersReportList(HashMap<String,String> cri,String loginName) {

        // The result always carries the "ordersList" key, even when nothing matches or the query
        // fails; the list is then empty.
        HashMap map = new HashMap();

        ArrayList ordersList = new ArrayList();
        
        // Display format for the validity and purchase dates. The validFrom, validTo and
        // purchaseDate filters are matched against this text, not against the stored dates.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy HH:mm");
        
        String commonName = cri.get("commonName");
        String purchaseDate = cri.get("purchaseDate");
        String validFrom = cri.get("validFrom");
        String validTo = cri.get("validTo");
        String requestedBy = cri.get("requestedBy");
        String status = cri.get("status");
        String productName = cri.get("productName");
        String sday = cri.get("sday");
        String eday = cri.get("eday");
        String orderNumber = cri.get("orderNumber");
        String digicertUserName = cri.get("digicertUserName");
        String associatedCreds = cri.get("associatedCreds");
    
        // A flag left out of the filter map keeps that status shown; only an explicit "false"
        // hides it.
        boolean showExpired = true;
        boolean showRevoked = true;
        boolean showRejected = true;
        boolean showOther = true;
        
        if(cri.containsKey("showExpired")){
            showExpired = Boolean.parseBoolean(cri.get("showExpired"));
        }
        
        if(cri.containsKey("showRevoked")){
            showRevoked = Boolean.parseBoolean(cri.get("showRevoked"));
        }
        
        if(cri.containsKey("showRejected")){
            showRejected = Boolean.parseBoolean(cri.get("showRejected"));
        }
        
        if(cri.containsKey("showOther")){
            showOther = Boolean.parseBoolean(cri.get("showOther"));
        }
        
        // Parses the sday and eday filter values, which are expected as month/day/year before the
        // time part is added.
        SimpleDateFormat sdf0 = new SimpleDateFormat("MM/dd/yyyy kk:mm:ss");
        
        try {
            // Each database filter below either starts the criteria or is ANDed onto it, so the
            // filters can be given in any combination.
            Criteria criteria = null;

            if (commonName != null && criteria != null) {

                Criteria cname = new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "COMMON_NAME"), commonName, QueryConstants.CONTAINS);
                criteria = criteria.and(cname);
            } 
            else if (commonName != null) {
                criteria = new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "COMMON_NAME"), commonName, QueryConstants.CONTAINS);
            }

            if (associatedCreds != null && criteria != null) {

                Criteria cCredName = new Criteria(new Column("PKI_DIGICERT_ACCOUNT", "CREDENTIAL_NAME"), associatedCreds, QueryConstants.CONTAINS);
                criteria = criteria.and(cCredName);
            } else if (associatedCreds != null) {
                criteria = new Criteria(new Column("PKI_DIGICERT_ACCOUNT", "CREDENTIAL_NAME"), associatedCreds, QueryConstants.CONTAINS);
            }
            
            // The date range is applied only when both ends are given; one end alone is ignored.
            // The end day is stretched to 23:59:59 so orders created on that day are included.
            if (sday != null && eday != null && criteria != null) {
                
                criteria = criteria.and(new Criteria(new Column("PKI_DIGICERT_ORDERS", "DATE_CREATED"), new java.sql.Date[]{new java.sql.Date(sdf0.parse(sday + " 00:00:00").getTime()), new java.sql.Date(sdf0.parse(eday + " 23:59:59").getTime())}, QueryConstants.BETWEEN));
            } 
            else if (sday != null && eday != null) {
                
                criteria = new Criteria(new Column("PKI_DIGICERT_ORDERS", "DATE_CREATED"), new java.sql.Date[]{new java.sql.Date(sdf0.parse(sday + " 00:00:00").getTime()), new java.sql.Date(sdf0.parse(eday + " 23:59:59").getTime())}, QueryConstants.BETWEEN);
            }
            
            if (productName != null && criteria != null) {
                
                Criteria pname = new Criteria(new Column("PKI_DIGICERT_ORDERS", "PRODUCT_NAME"), productName, QueryConstants.CONTAINS);
                criteria = criteria.and(pname);
            } 
            else if (productName != null) {
                criteria = new Criteria(new Column("PKI_DIGICERT_ORDERS", "PRODUCT_NAME"), productName, QueryConstants.CONTAINS);
            }

            if (orderNumber != null && criteria != null) {
               
                Criteria oid = new Criteria(new Column("PKI_DIGICERT_ORDERS", "ORDER_ID"), orderNumber, QueryConstants.CONTAINS);
                criteria = criteria.and(oid);
            } 
            else if (orderNumber != null) {
                criteria = new Criteria(new Column("PKI_DIGICERT_ORDERS", "ORDER_ID"), orderNumber, QueryConstants.CONTAINS);
            }
            
            // Statuses switched off are collected into a single "not in" condition on
            // ORDER_STATUS.
            ArrayList<String> list = new ArrayList<String>();
            
            if (showExpired == false) {
                list.add("expired");
            }
            if (showRejected == false) {
                list.add("rejected");
            }
            if (showRevoked == false) {
                list.add("revoked");
            }
            if (showOther == false) {
                list.add("other");
            }
            if(list.size() > 0){
                String[] notShow =  list.toArray(new String[(list.size())]);
                
                if (criteria != null) {

                    criteria = criteria.and(new Criteria(new Column("PKI_DIGICERT_ORDERS", "ORDER_STATUS"), notShow, QueryConstants.NOT_IN));
                } 
                else {
                    criteria = new Criteria(new Column("PKI_DIGICERT_ORDERS", "ORDER_STATUS"), notShow, QueryConstants.NOT_IN);
                }
            }
            
            // Only expired, rejected and revoked count as named statuses, so hiding the rest means
            // keeping ORDER_STATUS in that set. With the "not in" above, hiding both other and
            // expired leaves only rejected and revoked orders.
            if(showOther == false){
                
                String[] ordersTobeExcluded = {"expired","rejected","revoked"};
                
                Criteria other = new Criteria(new Column("PKI_DIGICERT_ORDERS", "ORDER_STATUS"), ordersTobeExcluded, QueryConstants.IN);

                if (criteria != null) {

                    criteria = criteria.and(other);
                } 
                else {
                    criteria = other;
                }
            }
            
            // The login scope is applied last so it wraps every filter built above; criteria may
            // still be null at this point.
            criteria = AuditAPI.getInstance().getLoggedInUserCriteriaForPMP_KMPExceptAdmin(criteria, new Column("PKI_DIGICERT_ORDERS", "LOGINID"), loginName);
            

            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERT_ORDERS"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ORDERS", "*"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "*"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ACCOUNT","ACCOUNT_ID"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ACCOUNT", "CREDENTIAL_NAME"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERTACCOUNTORDERSMAPPING", "*"));
            // The account columns reach the orders through the mapping table, so one order can
            // bring several account rows.
            queryImpl.addJoin(new Join("PKI_DIGICERT_ORDERS", "PKI_DIGICERT_ORDER_CERTIFICATES", new String[]{"AUTO_ID"}, new String[]{"ORDER_AUTO_ID"}, Join.LEFT_JOIN));
            queryImpl.addJoin(new Join("PKI_DIGICERT_ORDERS", "PKI_DIGICERTACCOUNTORDERSMAPPING", new String[]{"AUTO_ID"}, new String[]{"AUTO_ID"}, Join.LEFT_JOIN));
            queryImpl.addJoin(new Join("PKI_DIGICERTACCOUNTORDERSMAPPING", "PKI_DIGICERT_ACCOUNT", new String[]{"ACCOUNT_ID_KMP"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
            queryImpl.setCriteria(criteria);
            
            // Filters on requester, DigiCert user, status, validity and purchase date are applied
            // in the loop below, because they compare against values that are looked up or
            // formatted per row.
            DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);
            
            // All DigiCert users are loaded once and reused for every order row.
            DataObject userObj = PKILookupUtil.getPersistence().get("PKI_DIGICERT_USERS",(Criteria)null);
            
            // Limits the users table refresh to one per call, however many orders point at unknown
            // users.
            boolean userTableUpdated = false;
            if (!dobj.isEmpty()) {
                
                SortColumn column = new SortColumn("PKI_DIGICERT_ORDERS", "DATE_CREATED", false);
                
                // Rows are sorted by creation date with the ascending flag false, so the newest
                // orders come first in the report.
                dobj.sortRows("PKI_DIGICERT_ORDERS", new SortColumn[]{column});                     
                
                Iterator itr = dobj.getRows("PKI_DIGICERT_ORDERS");
                while(itr.hasNext()){
                    
                    Row row = (Row)itr.next();
                    
                    String order_container_name = "-";
                    String order_dcv_method = "-";
                    String order_is_renewed = "-";
                    String order_org_name = "-";
                    String technical_name = "-";
                    String validity_years = "-";
                    String validity_days = "-";
                    String custom_expiration_data = "-";
                    String renewed_order_id = "-";
                    String san = "-";
                    String keySize = "-";
                    String signatureHash = "-";
                    String serialNumber = "-";
                    String thumbPrint = "-";
                    String certificateId = "-";
                    JSONObject jobj = new JSONObject();
                    
                    String userName = "NA";
                    
                    // A missing or null USERNAME throws on toString and leaves "NA" in place.
                    try{
                        
                        userName = row.get("USERNAME").toString();
                    }
                    catch(Exception ex){
                        
                    }
                    
                    if(userName == null){
                        userName = "NA";
                    }
                    
                    String auto_id = row.get("AUTO_ID").toString();
                    
                    // The credential names of every account mapped to this order are joined with
                    // commas, for example "credA,credB"; "-" is used when there is none.
                    Criteria mappingCriteria = new Criteria(new Column("PKI_DIGICERTACCOUNTORDERSMAPPING", "AUTO_ID"), auto_id, QueryConstants.EQUAL);
                    Iterator mappingItr = dobj.getRows("PKI_DIGICERTACCOUNTORDERSMAPPING", mappingCriteria);
                    String credNames = "";
                    
                    while (mappingItr.hasNext()) {
                        Row mappingRow = (Row) mappingItr.next();
                        String accId = mappingRow.get("ACCOUNT_ID_KMP").toString();
                        
                        Criteria accountCriteria = new Criteria(new Column("PKI_DIGICERT_ACCOUNT", "ACCOUNT_ID"), accId, QueryConstants.EQUAL);
                        Row accRow = dobj.getRow("PKI_DIGICERT_ACCOUNT", accountCriteria);
                        String credName = accRow.get("CREDENTIAL_NAME").toString();

                        if (!credNames.equals("")) {
                            credNames = credNames + ",";
                        }
                        credNames = credNames + credName;
                    }

                    if (credNames.equals("")) {
                        credNames = "-";
                    }
                    
                    // Requester filter: case-insensitive substring match on the login name, so
                    // "adm" matches "Admin".
                    if(requestedBy != null && !requestedBy.equals("")){

                        if(!userName.toLowerCase().contains(requestedBy.toLowerCase())){
                            
                            continue;
                        }
                    }
                  
                    // The criteria variable is reused for per-row lookups; the query has already
                    // taken its own criteria above.
                    criteria = new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "ORDER_AUTO_ID"),auto_id ,QueryConstants.EQUAL);
                    criteria = criteria.and(new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES","CERTIFICATE_ISSUANCE_TYPE"),"primary",QueryConstants.EQUAL));
                    
                    // Each order is expected to have one certificate with issuance type "primary";
                    // its fields feed the certificate columns below.
                    Row cRow = dobj.getRow("PKI_DIGICERT_ORDER_CERTIFICATES", criteria);
                    
                    String cert_status = cRow.get("CERT_SAVE_STATUS").toString();
                    
                    String vFrom;
                    String vTo;

                    if(cRow.get("VALID_FROM") != null && cRow.get("VALID_TO") != null && !cRow.get("VALID_FROM").toString().equals("") && !cRow.get("VALID_TO").toString().equals("")){
                        
                        java.util.Date validfrom = (java.util.Date) cRow.get("VALID_FROM");
                        java.util.Date validto = (java.util.Date) cRow.get("VALID_TO");

                        vFrom = sdf.format(validfrom);
                        vTo = sdf.format(validto);
                    }
                    else{
                        
                        vFrom = "-";
                        vTo = "-";
                    }

                    // && binds tighter than ||, so each bound is checked only when its filter is
                    // given. A row without validity dates shows "-" and is dropped by any validity
                    // filter that does not match "-".
                    if(validFrom != null && !vFrom.toLowerCase().contains(validFrom.toLowerCase()) || (validTo != null && !vTo.toLowerCase().contains(validTo.toLowerCase()))){

                        continue;
                    }

                    String digicert_user_name = null;
                    String digicert_user_id = null;
                    if(cRow.get("DIGICERT_USER_ID") != null && !cRow.get("DIGICERT_USER_ID").equals("")){

                        digicert_user_id = cRow.get("DIGICERT_USER_ID").toString();
                    }

                    if(digicert_user_id != null){

                        criteria = new Criteria(new Column("PKI_DIGICERT_USERS","USER_ID"), digicert_user_id, QueryConstants.EQUAL);
                        Row userRow = userObj.getRow("PKI_DIGICERT_USERS",criteria);

                        // Unknown user: refresh the users table once per report and look it up again
                        if(userRow == null && userTableUpdated == false){
                            populateUsersTable(userName);
                            userTableUpdated = true;
                            
                            userObj = PKILookupUtil.getPersistence().get("PKI_DIGICERT_USERS",(Criteria)null);
                            userRow = userObj.getRow("PKI_DIGICERT_USERS",criteria);
                        }

                        if(userRow != null && userRow.get("FIRST_NAME") != null && !userRow.get("FIRST_NAME").equals("")){

                            digicert_user_name = userRow.get("FIRST_NAME") +" "+ userRow.get("LAST_NAME");
                        }
                    }

                    // "NA" is also what the DigiCert user filter sees, so a filter of "na" keeps
                    // rows with no known user.
                    if(digicert_user_name == null){
                        digicert_user_name = "NA";
                    }
                    
                    if(digicertUserName != null && !digicertUserName.equals("")){

                        if(!digicert_user_name.toLowerCase().contains(digicertUserName.toLowerCase())){

                            continue;
                        }
                    }
                            
                    String order_status = row.get("ORDER_STATUS").toString();

                    // An issued order whose certificate is stored locally is reported as "saved"
                    // rather than issued.
                    if(order_status.equalsIgnoreCase("issued") && cert_status.equals("saved")){
                        order_status = "saved";
                    }

                    String final_status = getStatusText(order_status);
                    
                    // The status filter matches the display text returned by getStatusText, not
                    // the stored ORDER_STATUS value.
                    if(status != null && !final_status.toLowerCase().contains(status.toLowerCase())){
                        continue;
                    }

                    java.util.Date creationtime = (java.util.Date) row.get("DATE_CREATED");
                    String cTime = sdf.format(creationtime);

                    // Purchase date filter: substring of the formatted creation time, so "jan"
                    // matches any order created in January.
                    if(purchaseDate != null && !cTime.toLowerCase().contains(purchaseDate.toLowerCase())){
                        continue;
                    }
                            
                    if(row.get("CONTAINER_ID") != null && !row.get("CONTAINER_ID").equals("")){
                        
                        String container_id = row.get("CONTAINER_ID").toString();
                        
                        criteria = new Criteria(new Column("PKI_DIGICERT_CONTAINERS","ID"),container_id,QueryConstants.EQUAL);
                        // Container and organization names are fetched with a separate query for
                        // each row that has an id; "-" stays when the id is missing or has no
                        // match.
                        DataObject obj = PKILookupUtil.getPersistence().get("PKI_DIGICERT_CONTAINERS",criteria);
                        
                        if(!obj.isEmpty()){
                            
                            Row containerRow = obj.getRow("PKI_DIGICERT_CONTAINERS");
                            order_container_name = containerRow.get("NAME").toString();
                        }
                    }
                    
                    if(row.get("DCV_METHOD") != null && !row.get("DCV_METHOD").equals("")){
                        
                        order_dcv_method = row.get("DCV_METHOD").toString();
                    }
                    
                    if(row.get("IS_RENEWED") != null && !row.get("IS_RENEWED").equals("")){
                        
                        // Any value other than "true", ignoring case, is shown as "No".
                        boolean isRenewed = Boolean.parseBoolean(row.get("IS_RENEWED").toString());
                        if(isRenewed){
                            order_is_renewed = "Yes";
                        }
                        else{
                            order_is_renewed = "No";
                        }
                    }
                    
                    if(row.get("ORGANIZATION_ID") != null && !row.get("ORGANIZATION_ID").equals("")){
                        String org_id = row.get("ORGANIZATION_ID").toString();
                        
                        criteria = new Criteria(new Column("PKI_DIGICERT_ORGANIZATIONS","ID"),org_id,QueryConstants.EQUAL);
                        DataObject obj = PKILookupUtil.getPersistence().get("PKI_DIGICERT_ORGANIZATIONS",criteria);
                        
                        if(!obj.isEmpty()){
                            
                            Row orgRow = obj.getRow("PKI_DIGICERT_ORGANIZATIONS");
                            order_org_name = orgRow.get("DISPLAY_NAME").toString();
                        }
                    }
                    
                    if(row.get("RENEWED_ORDER_ID") != null && !row.get("RENEWED_ORDER_ID").equals("")){
                        
                        renewed_order_id = row.get("RENEWED_ORDER_ID").toString();

                    }

                    if(row.get("TECHNICAL_FIRST_NAME") != null && !row.get("TECHNICAL_FIRST_NAME").equals("")){
                        
                        technical_name = row.get("TECHNICAL_FIRST_NAME").toString();
                        if(row.get("TECHNICAL_LAST_NAME") != null && !row.get("TECHNICAL_LAST_NAME").equals("")){
                            
                            technical_name = technical_name +" "+row.get("TECHNICAL_LAST_NAME");

                        }
                    }
                    
                    if(row.get("VALIDITY_YEARS") != null && !row.get("VALIDITY_YEARS").equals("")){
                        
                        validity_years = row.get("VALIDITY_YEARS").toString();

                    }
                    
                    if(row.get("VALIDITY_DAYS") != null && !row.get("VALIDITY_DAYS").equals("")){
                        
                        validity_days = row.get("VALIDITY_DAYS").toString();

                    }

                    if(row.get("CUSTOM_EXPIRATION_DATE") != null && !row.get("CUSTOM_EXPIRATION_DATE").equals("")){
                        
                        custom_expiration_data = row.get("CUSTOM_EXPIRATION_DATE").toString();

                    }
                            
                    if(cRow.get("KEY_SIZE") != null && !cRow.get("KEY_SIZE").equals("")){
                        
                        keySize = cRow.get("KEY_SIZE").toString();
                    }

                    if(cRow.get("SERIAL_NUMBER") != null && !cRow.get("SERIAL_NUMBER").equals("")){
                        
                        serialNumber = cRow.get("SERIAL_NUMBER").toString();
                    }

                    if(cRow.get("THUMBPRINT") != null && !cRow.get("THUMBPRINT").equals("")){
                        
                        thumbPrint = cRow.get("THUMBPRINT").toString();
                    }
                    
                    if(cRow.get("SIGNATURE_HASH") != null && !cRow.get("SIGNATURE_HASH").equals("")){
                        
                        signatureHash = cRow.get("SIGNATURE_HASH").toString();
                    }

                    if(cRow.get("DNS_NAMES") != null && !cRow.get("DNS_NAMES").equals("")){
                        
                        san = cRow.get("DNS_NAMES").toString();
                    }
                    
                    // CERTIFICATE_ID is read without a null check; a null value throws into the
                    // outer catch.
                    certificateId = cRow.get("CERTIFICATE_ID").toString();

                    // Every key is always present in the entry; absent values show as "-" or "NA",
                    // except COMMON_NAME and PRODUCT_NAME, which are copied as stored.
                    jobj.put("COMMON_NAME",cRow.get("COMMON_NAME"));

                    jobj.put("SAN",san);

                    jobj.put("PRODUCT_NAME",row.get("PRODUCT_NAME"));

                    jobj.put("ORDER_NUMBER",row.get("ORDER_ID").toString());

                    jobj.put("CONTAINER_NAME",order_container_name);

                    jobj.put("ORG_NAME",order_org_name);
                    
                    jobj.put("TECHNICAL_NAME",technical_name);
                    
                    jobj.put("VALIDITY_DAYS",validity_days);
                    
                    jobj.put("VALIDIYT_YEARS",validity_years);
                    
                    jobj.put("CUSTOM_EXPIRY",custom_expiration_data);
                    
                    jobj.put("IS_RENEWED",order_is_renewed);
                            
                    jobj.put("RENEWED_ORDER_ID",renewed_order_id);
                    
                    jobj.put("CERTIFICATE_ID", certificateId);
                    
                    jobj.put("KEY_SIZE",keySize);
                    
                    jobj.put("SIGNATURE_HASH",signatureHash);
                    
                    jobj.put("SERIAL_NUMBER",serialNumber);
                    
                    jobj.put("THUMB_PRINT",thumbPrint);

                    jobj.put("VALID_FROM",vFrom);

                    jobj.put("VALID_TO",vTo);

                    jobj.put("STATUS", final_status);

                    jobj.put("PURCHASE_DATE",cTime);
                    
                    jobj.put("USER_NAME", userName);
                    
                    jobj.put("DIGICERT_USER_NAME",digicert_user_name);
                    
                    jobj.put("ASSOCIATED_CREDS", credNames);
                    
                    ordersList.add(jobj);
                }
                
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in DigiCertImpl getOrdersReportList : {0} ", ex);
        } 

        map.put("ordersList", ordersList);

        return map;
    }



  /**
   * Adds every order-certificate column, aliased as "TABLE.COLUMN", to the given query and returns
   * that same object, so the caller's query is changed in place.
   */
  public SelectQueryImpl getSelectQueryForDigicertOrderCertificates(SelectQueryImpl selectquery) {

    selectquery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "AUTO_ID", "PKI_DIGICERT_ORDER_CERTIFICATES.AUTO_ID"));
    selectquery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "CERTIFICATE_ID", "PKI_DIGICERT_ORDER_CERTIFICATES.CERTIFICATE_ID"));
    selectquery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "DIGICERT_USER_ID", "PKI_DIGICERT_ORDER_CERTIFICATES.DIGICERT_USER_ID"));
    selectquery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "ORDER_AUTO_ID", "PKI_DIGICERT_ORDER_CERTIFICATES.ORDER_AUTO_ID"));
    selectquery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "ORDER_ID", "PKI_DIGICERT_ORDER_CERTIFICATES.ORDER_ID"));
    selectquery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "THUMBPRINT", "PKI_DIGICERT_ORDER_CERTIFICATES.THUMBPRINT"));
    selectquery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "SERIAL_NUMBER", "PKI_DIGICERT_ORDER_CERTIFICATES.SERIAL_NUMBER"));
    selectquery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "COMMON_NAME", "PKI_DIGICERT_ORDER_CERTIFICATES.COMMON_NAME"));
    selectquery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "DNS_NAMES", "PKI_DIGICERT_ORDER_CERTIFICATES.DNS_NAMES"));
    selectquery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "SIGNATURE_HASH", "PKI_DIGICERT_ORDER_CERTIFICATES.SIGNATURE_HASH"));
    selectquery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "SERVER_PLATFORM_ID", "PKI_DIGICERT_ORDER_CERTIFICATES.SERVER_PLATFORM_ID"));
    selectquery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "COMMENTS", "PKI_DIGICERT_ORDER_CERTIFICATES.COMMENTS"));
    selectquery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "KEY_CONTENT", "PKI_DIGICERT_ORDER_CERTIFICATES.KEY_CONTENT"));
    selectquery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "CSR_CONTENT", "PKI_DIGICERT_ORDER_CERTIFICATES.CSR_CONTENT"));
    selectquery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "REVOKED_BY", "PKI_DIGICERT_ORDER_CERTIFICATES.REVOKED_BY"));
    selectquery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "VALID_FROM", "PKI_DIGICERT_ORDER_CERTIFICATES.VALID_FROM"));
    selectquery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "VALID_TO", "PKI_DIGICERT_ORDER_CERTIFICATES.VALID_TO"));
    selectquery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "CERT_STATUS", "PKI_DIGICERT_ORDER_CERTIFICATES.CERT_STATUS"));
    selectquery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "CERT_SAVE_STATUS", "PKI_DIGICERT_ORDER_CERTIFICATES.CERT_SAVE_STATUS"));
    selectquery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "DATE_CREATED", "PKI_DIGICERT_ORDER_CERTIFICATES.DATE_CREATED"));
    selectquery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "STORE_TYPE", "PKI_DIGICERT_ORDER_CERTIFICATES.STORE_TYPE"));
    selectquery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "EMAIL", "PKI_DIGICERT_ORDER_CERTIFICATES.EMAIL"));
    selectquery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "KEY_SIZE", "PKI_DIGICERT_ORDER_CERTIFICATES.KEY_SIZE"));
    selectquery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "STORE_PASSWORD", "PKI_DIGICERT_ORDER_CERTIFICATES.STORE_PASSWORD"));
    selectquery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "CERTIFICATE_ISSUANCE_TYPE", "PKI_DIGICERT_ORDER_CERTIFICATES.CERTIFICATE_ISSUANCE_TYPE"));

    return selectquery;
  }

  /**
   * Builds one JSON entry per visible order for display. Any exception ends the loop early; the
   * map still holds the entries collected before it, and is never left without "ordersList".
   */
  public HashMap getOrdersList(Criteria showCriteria) {
    HashMap map = new HashMap();
    ArrayList ordersList = new ArrayList();
    // Pattern gives an abbreviated month name, an unpadded day, the year and a 24-hour time; one
    // instance is reused for every row in this call.
    SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy HH:mm");
    try {
      Criteria criteria = null;
      // Limits non-administrators to their own orders; when this returns null, only the caller's
      // filter, if any, applies.
      criteria = AuditAPI.getInstance().getLoggedInUserCriteriaForPMP_KMPExceptAdmin(criteria, new Column("PKI_DIGICERT_ORDERS", "LOGINID"));

      SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERT_ORDERS"));
      queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ORDERS", "*"));
      queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "*"));
      queryImpl.addSelectColumn(new Column("PKI_DigiCertOrderCertificateVersionMap", "*"));

      queryImpl.addJoin(new Join("PKI_DIGICERT_ORDERS", "PKI_DIGICERT_ORDER_CERTIFICATES", new String[]{"AUTO_ID"}, new String[]{"ORDER_AUTO_ID"}, Join.LEFT_JOIN));
      queryImpl.addJoin(new Join("PKI_DIGICERT_ORDER_CERTIFICATES", "PKI_DigiCertOrderCertificateVersionMap", new String[]{"AUTO_ID"}, new String[]{"AUTO_ID"}, Join.LEFT_JOIN));
      if (showCriteria != null) {
        if (criteria != null) {
          criteria = criteria.and(showCriteria);
        } else {
          criteria = showCriteria;
        }
      }
      if (criteria != null) {
        queryImpl.setCriteria(criteria);
      }

      DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);
      DataObject userObj = PKILookupUtil.getPersistence().get("PKI_DIGICERT_USERS", (Criteria) null);
      boolean userTableUpdated = false;
      if (!dobj.isEmpty()) {
        // The false flag turns off ascending order, so orders are listed by DATE_CREATED with the
        // ascending flag off.
        SortColumn column = new SortColumn("PKI_DIGICERT_ORDERS", "DATE_CREATED", false);
        dobj.sortRows("PKI_DIGICERT_ORDERS", new SortColumn[]{column});
        Iterator itr = dobj.getRows("PKI_DIGICERT_ORDERS");
        while (itr.hasNext()) {
          Row row = (Row) itr.next();
          JSONObject jobj = new JSONObject();
          String userName = "NA";
          // A missing USERNAME makes toString throw; swallowing it keeps the "NA" default instead
          // of aborting the whole list.
          try {
            userName = row.get("USERNAME").toString();
          } catch (Exception e) {
          }
          if (userName == null) {
            userName = "NA";
          }

          String auto_id = row.get("AUTO_ID").toString();
          // IS_RENEWED is left out of the entry entirely when the column is null or empty.
          if (row.get("IS_RENEWED") != null && !row.get("IS_RENEWED").equals("")) {
            boolean isRenewed = Boolean.parseBoolean(row.get("IS_RENEWED").toString());
            if (isRenewed) {
              jobj.put("IS_RENEWED", "Yes");
            } else {
              jobj.put("IS_RENEWED", "No");
            }
          }
          jobj.put("ORDER_ID", row.get("ORDER_ID"));
          jobj.put("USER_NAME", IAMEncoder.encodeHTML(userName));
          jobj.put("PRODUCT_NAME", row.get("PRODUCT_NAME"));
          // Reusing criteria is harmless here because the main query has already run; from now on
          // it only filters rows already loaded.
          criteria = new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "ORDER_AUTO_ID"), auto_id, QueryConstants.EQUAL);
          criteria = criteria.and(new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "CERTIFICATE_ISSUANCE_TYPE"), "primary", QueryConstants.EQUAL));
          // Only the "primary" certificate describes the order. If none matches, cRow is null and
          // the resulting exception ends the listing.
          Row cRow = dobj.getRow("PKI_DIGICERT_ORDER_CERTIFICATES", criteria);
          jobj.put("COMMON_NAME", IAMEncoder.encodeHTML((String) cRow.get("COMMON_NAME")));

          String cert_status = cRow.get("CERT_SAVE_STATUS").toString();
          String vFrom;
          String vTo;
          // Both dates are shown as "-" if either one is missing, so the pair never appears
          // half-filled.
          if (cRow.get("VALID_FROM") == null || cRow.get("VALID_TO") == null || cRow.get("VALID_FROM").toString().equals("") || cRow.get("VALID_TO").toString().equals("")) {
            vFrom = "-";
            vTo = "-";
          } else {
            Date validfrom = (Date) cRow.get("VALID_FROM");
            Date validto = (Date) cRow.get("VALID_TO");
            vFrom = sdf.format(validfrom);
            vTo = sdf.format(validto);
          }
          jobj.put("VALID_FROM", vFrom);
          jobj.put("VALID_TO", vTo);

          String digicert_user_name = null;
          String digicert_user_id = null;
          if (cRow.get("DIGICERT_USER_ID") != null && !cRow.get("DIGICERT_USER_ID").equals("")) {
            digicert_user_id = cRow.get("DIGICERT_USER_ID").toString();
          }
          if (digicert_user_id != null) {
            criteria = new Criteria(new Column("PKI_DIGICERT_USERS", "USER_ID"), digicert_user_id, QueryConstants.EQUAL);
            Row userRow = (Row) userObj.getRow("PKI_DIGICERT_USERS", criteria);

            // Refresh the users table once if the user is not known yet
            if(userRow == null && !userTableUpdated) {
              populateUsersTable(userName);
              userTableUpdated = true;
              userObj = PKILookupUtil.getPersistence().get("PKI_DIGICERT_USERS", (Criteria) null);
              userRow = (Row) userObj.getRow("PKI_DIGICERT_USERS", criteria);
            }
            if (userRow != null && userRow.get("FIRST_NAME") != null && !userRow.get("FIRST_NAME").equals("")) {
              digicert_user_name = userRow.get("FIRST_NAME") + " " + userRow.get("LAST_NAME");
            }
          }
          if (digicert_user_name == null) {
            digicert_user_name = "NA";
          }
          jobj.put("DIGICERT_USER_NAME", IAMEncoder.encodeHTML(digicert_user_name));

          String order_status = row.get("ORDER_STATUS").toString();
          jobj.put("ORDER_STATUS", order_status);
          // STATUS reports "saved" for an issued order whose certificate is saved, while
          // ORDER_STATUS keeps the raw value.
          if (order_status.equalsIgnoreCase("issued") && cert_status.equals("saved")) {
            order_status = "saved";
          }
          jobj.put("STATUS", getStatusText(order_status));

          boolean hasPrivateKey = false;
          if (cRow.get("KEY_CONTENT") != null) {
            // The key has to be decrypted to tell a stored but blank key from a real one.
            String privkey = KMPMgmtUtil.decryptKey(cRow.get("KEY_CONTENT"));
            hasPrivateKey = privkey != null && !privkey.trim().isEmpty();
          }
          jobj.put("isPrivateKey", hasPrivateKey);

          criteria = new Criteria(new Column("PKI_DigiCertOrderCertificateVersionMap", "AUTO_ID"), cRow.getLong("AUTO_ID"), QueryConstants.EQUAL);
          Row versionMapRow = dobj.getRow("PKI_DigiCertOrderCertificateVersionMap", criteria);
          if (versionMapRow != null) {
            jobj.put("VersionID", versionMapRow.get("VERSION_ID"));
          }

          jobj.put("AUTHORIZATION", row.get("AUTHORIZATION_STATUS"));
          Date creationtime = (Date) row.get("DATE_CREATED");
          String cTime = sdf.format(creationtime);
          jobj.put("PURCHASE_DATE", cTime);
          jobj.put("ORDER_NUMBER", row.get("ORDER_ID"));
          jobj.put("IMPORTED", row.get("IMPORTED"));

          ordersList.add(jobj);

        }
      }
    } catch (Exception ex) {
      logger.log(Level.INFO, "Exception in DigiCertImpl getOrdersList : {0} ", ex);
    }
    map.put("ordersList", ordersList);
    return map;
  }

  /**
   * ids is a comma-separated list of ORDER_ID values with no trimming. The outcome is returned
   * under "Message" and "Status".
   */
  public HashMap deleteOrders(String ids, String userName) {
    HashMap map = new HashMap();
    HashMap auditMap = new HashMap();
    String msg = "";
    String status = "Failure";
    String reason = "";
    String key_params = null;
    String keyStoreMsg = null;
    PKIOperations.AuditTypes operation = PKIOperations.AuditTypes.DIGICERT_DELETE_ORDERS;
    try {
      msg = I18N.getMsg("godaddy.deleteorders.fail");
      reason = "godaddy.deleteorders.fail";
      keyStoreMsg = I18N.getMsg("ssl.order.delete.keystore.not.allowed");
      String[] order_ids = ids.split(",");
      int lengthOdIds = order_ids.length;
      DataObject dobj = null;
      // The array makes this match any of the listed order IDs.
      Criteria criteria = new Criteria(new Column("PKI_DIGICERT_ORDERS", "ORDER_ID"), order_ids, QueryConstants.IN);
      SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("PKI_DIGICERT_ORDERS"));
      selectQuery.addSelectColumn(new Column("PKI_DIGICERT_ORDERS", "*"));
      selectQuery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "*"));
      selectQuery.addJoin(new Join("PKI_DIGICERT_ORDERS", "PKI_DIGICERT_ORDER_CERTIFICATES", new String[]{"AUTO_ID"}, new String[]{"ORDER_AUTO_ID"}, Join.LEFT_JOIN));

      // Non-administrators may delete only their own orders
      if (!PKIApiAuthentication.getInstance().getUserRole().equals("Administrator")) {
        // Every requested ID must resolve to an order owned by this user. Unknown, foreign or
        // duplicated IDs all make the count differ, and the whole batch is refused.
        criteria = criteria.and(new Criteria(new Column("PKI_DIGICERT_ORDERS", "LOGINID"), UserManagementUtil.getInstance().getLoginID(userName), QueryConstants.EQUAL));
        selectQuery.setCriteria(criteria);
        dobj = PKILookupUtil.getPersistence().get(selectQuery);
        int numberOfRows = dobj.size("PKI_DIGICERT_ORDERS");
        if (lengthOdIds != numberOfRows) {
          // The catch block matches on this exact text; changing it breaks the refusal path.
          throw new Exception("cannot delete orders");
        }
      } else {
        selectQuery.setCriteria(criteria);
        dobj = PKILookupUtil.getPersistence().get(selectQuery);
      }
      // If nothing matched, status stays "Failure" but the audit entry is still written, with null
      // key_params.
      if (!dobj.isEmpty()) {
        Iterator itr = dobj.getRows("PKI_DIGICERT_ORDERS");
        while (itr.hasNext()) {
          Row row = (Row) itr.next();
          Long auto_id = (Long) row.get("AUTO_ID");
          Criteria certCriteria = new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "ORDER_AUTO_ID"), auto_id, QueryConstants.EQUAL);
          certCriteria = certCriteria.and(new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "CERTIFICATE_ISSUANCE_TYPE"), "primary", QueryConstants.EQUAL));
          Row cert_row = (Row) dobj.getRow("PKI_DIGICERT_ORDER_CERTIFICATES", certCriteria);
          // One order whose primary certificate holds a non-blank private key blocks the whole
          // batch, before anything is deleted.
          if (cert_row != null && cert_row.get("KEY_CONTENT") != null && !KMPMgmtUtil.decryptKey(cert_row.get("KEY_CONTENT")).trim().isEmpty()) {
            // The catch block compares this message to keyStoreMsg, so both must be read from the
            // same I18N key.
            throw new Exception(I18N.getMsg("ssl.order.delete.keystore.not.allowed"));
          }
          // Collects the deleted order IDs as a comma-joined list for the audit record.
          if (key_params == null) {
            key_params = row.get("ORDER_ID").toString();
          } else {
            key_params = key_params + "," + row.get("ORDER_ID").toString();
          }
        }
        criteria = new Criteria(new Column("PKI_DIGICERT_ORDERS", "ORDER_ID"), order_ids, QueryConstants.IN);
        // Rows are removed from the loaded object and take effect only when update persists it.
        dobj.deleteRows("PKI_DIGICERT_ORDERS", criteria);
        PKILookupUtil.getPersistence().update(dobj);
        status = "Success";
        msg = I18N.getMsg("godaddy.deleteorders.successnotify");
        reason = "godaddy.deleteorders.successaudit";
      }
    } catch (Exception ex) {
      logger.log(Level.INFO, "Exception in DigiCertImpl deleteOrders : {0} ", ex);
      // Both early returns skip the audit entry; any other exception falls through and is audited
      // as a failure.
      if (ex.toString().contains("cannot delete orders")) {
        map.put("Message", "Cannot delete the orders");
        map.put("Status", "Failure");
        return map;
      } else if (keyStoreMsg != null && keyStoreMsg.equals(ex.getMessage())) {
        map.put("Message", ex.getMessage());
        // status is still "Failure" at this point.
        map.put("Status", status);
        return map;
      }
    }
    auditMap.put("userName", userName);
    auditMap.put("operation", operation);
    auditMap.put("key_params", key_params);
    auditMap.put("reason", reason);
    AuditAPI.getInstance().populatePKIAudit(auditMap);
    map.put("Message", msg);
    map.put("Status", status);
    return map;
  }

  public HashMap getExistingOrders(ApiRequestParams params) {
    String credId = params.request.getParameter("credId");
    // parseBoolean gives false for a missing parameter, so by default nothing is excluded.
    boolean excludeExpired = Boolean.parseBoolean(params.request.getParameter("excludeExpired"));
    boolean excludeRevoked = Boolean.parseBoolean(params.request.getParameter("excludeRevoked"));

    String userName = PKIApiAuthentication.getInstance().getLoginName();

    return getExistingOrders(credId, excludeExpired, excludeRevoked, userName, null);
  }


    /**
     * Get existing orders from the DigiCert to import into the product
     * @param credId Key for belonging credential
     * @param excludeExpired Should expired orders to be imported or not
     * @param excludeRevoked Should revoked orders to be imported or not
     * @param userName Login name of the user who triggers this import
     * @param endStatusUpdater used for updating end status in scheduled import 
     * @return - import orders status
     */
    public HashMap getExistingOrders(String credId, boolean excludeExpired, boolean excludeRevoked, String userName,ImportOrdersScheduleEndStatusUpdate endStatusUpdater){
    	HashMap map = new HashMap();
        HashMap auditMap = new HashMap();
    	String msg = "";
    	String status = "Failure";
        String key_params = null;
    	String reason = "sslstore.fetchexisting.fail";
        PKIOperations.AuditTypes operation = PKIOperations.AuditTypes.DIGICERT_IMPORT_ORDERS;
        JSONObject response = new JSONObject();
        boolean newImports = false;
        boolean existingImports = false;
        // This starts true and is only ever cleared, never set back; see the existing-order
        // branch.
        boolean anotherUserImported = true;
        // The latch exists only for a scheduled import and is handed to the background detail
        // task.
        CountDownLatch latch = (endStatusUpdater != null) ? new CountDownLatch(1) : null ;
        try{
        	String loginId = Long.toString(UserManagementUtil.getInstance().getLoginID(userName).longValue());
        	Criteria criteria = new Criteria(new Column("PKI_DIGICERT_ACCOUNT", "ACCOUNT_ID"), credId, QueryConstants.EQUAL);
        	msg = I18N.getMsg("sslstore.fetchexisting.fail");
        	DataObject dobj = PKILookupUtil.getPersistence().get("PKI_DIGICERT_ACCOUNT", criteria);
        	if(!dobj.isEmpty()){
	            Row row = dobj.getFirstRow("PKI_DIGICERT_ACCOUNT");
	            String key = row.get("KEY").toString();
	            String credName = row.get("CREDENTIAL_NAME").toString();
	            String url = baseUrl + "/order/certificate";
	            response = getFromDigiCert(key, url);
	            String errorMessage = null;
	            // Error messages are joined with commas, for example "a" and "b" give "a,b". The
	            // generic failure key stays unless at least one message text is non-empty. Status
	            // stays Failure either way.
	            if (response.has("errors")){
	            	JSONArray errors = response.getJSONArray("errors");
	            	for(int i = 0; i< errors.length(); i++){
	            		JSONObject error = errors.getJSONObject(i);
	            		String message = error.getString("message");
	            		if(errorMessage == null){
	            			errorMessage = message;
	            		}else{
	            			errorMessage = errorMessage + "," + message;
	            		}
	            	}
	            	logger.log(Level.INFO, "Error in DigiCertImpl getExistingOrders : {0} " ,errorMessage);
	            	if(!(errorMessage == null || errorMessage.equals(""))){
	            		key_params = errorMessage;
                        msg = errorMessage;
	            		reason = "sslstore.fetchexisting.failerror";
	            	}
	            }else if(response.has("orders")){
	            	//to parse date
	            	DateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	                 sourceFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	                 // This formats and parses in the JVM default time zone with a 12-hour clock
	                 // and an AM/PM marker, so the a pattern letter must stay paired with hh.
	                 DateFormat localFormat = new SimpleDateFormat("yyy-MM-dd hh:mm:ss a");
	            	int offset = 0;
	            	int limit = 0;
	            	int total = 0;
	            	if (response.has("page")) {
	                	JSONObject page = response.getJSONObject("page");
	                	offset = page.getInt("offset");
	                	limit = page.getInt("limit");
	                	total = page.getInt("total");
	                }
	            	
	            	// This loads every stored order with its certificates and account mappings,
	            	// not only this account's. The same DataObject collects every change, so an
	            	// order added earlier in this run is found as existing if it shows up again.
	            	SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERT_ORDERS"));
			        queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ORDERS", "*"));
			        queryImpl.addSelectColumn(new Column("PKI_DIGICERTACCOUNTORDERSMAPPING", "*"));
			        queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "*"));
			        queryImpl.addJoin(new Join("PKI_DIGICERT_ORDERS", "PKI_DIGICERT_ORDER_CERTIFICATES", new String[]{"AUTO_ID"}, new String[]{"ORDER_AUTO_ID"}, Join.LEFT_JOIN));
			        queryImpl.addJoin(new Join("PKI_DIGICERT_ORDERS", "PKI_DIGICERTACCOUNTORDERSMAPPING", new String[]{"AUTO_ID"}, new String[]{"AUTO_ID"}, Join.LEFT_JOIN));		        
			        dobj = PKILookupUtil.getPersistence().get(queryImpl);
			        
	            	// Paging example: with limit 100 and total 250, pages are fetched at offsets
	            	// 0, 100 and 200, and the step to 300 exceeds total and leaves the loop.
	            	while(offset <= total){
	            		if (debug) {
	                        if(response.has("page")) {
	                            JSONObject page = response.getJSONObject("page");
	                            logger.log(Level.INFO, "Debug from DigiCertImpl getExistingOrders page : {0} ", page);
	                        }
	        				logger.log(Level.INFO, "Debug from DigicertImpl getExistingOrder offset : {0} ", offset);
	            		}
	            		JSONArray orders = response.getJSONArray("orders");
	            		if (debug) {
	            			logger.log(Level.INFO, "Debug from DigicertImpl getExistingOrder total orders : {0} ", orders.length());
	            		}
	            		for(int i = 0; i< orders.length(); i++){
	                		JSONObject jobj = orders.getJSONObject(i);
	                		// A failure on one order is logged and only that order is skipped.
	                		// Orders before it may already be persisted, because a new order
	                		// triggers an immediate update.
	                		try{
	                			String order_status = jobj.getString("status");
		                		String order_id = jobj.get("id").toString();
		                		JSONObject certificate = jobj.getJSONObject("certificate");
		                		String certificate_id = certificate.get("id").toString();
		                		String common_name = "";
								if (certificate.has("common_name")) {
									common_name = certificate.get("common_name").toString();
								}
								JSONArray dns_names = new JSONArray();
								if (certificate.has("dns_names")) {
									dns_names = certificate.getJSONArray("dns_names");
								}
			            		String san = "";
								for (int k = 0; k < dns_names.length(); k++) {
									if (san.equals("")) {
										san = dns_names.get(k).toString();
									} else {
										san = san + "," + dns_names.get(k).toString();
									}
								}
								// status, certificate.id, signature_hash, is_renewed,
								// date_created, validity_years, container and product are
								// required, and a missing one throws. common_name, dns_names,
								// organization and dcv_method fall back to an empty value.
								String signature_hash = certificate.getString("signature_hash");
								String user_id = "";
								boolean is_renewed = jobj.getBoolean("is_renewed");
								String date_created = jobj.get("date_created").toString();
								Date utc_date_created = sourceFormat.parse(date_created);
								Date local_date_created = localFormat.parse(localFormat.format(utc_date_created));	//to get date in local time zone
								String organization_id = "";
								try{
									JSONObject organization = jobj.getJSONObject("organization");
									organization_id = organization.get("id").toString();
								}catch(Exception ex){
									
								}
				        		String validity_years = jobj.get("validity_years").toString();
				        		JSONObject container = jobj.getJSONObject("container");
				        		String container_id = container.get("id").toString();
				        		JSONObject product = jobj.getJSONObject("product");
				        		String name_id = product.get("name_id").toString();
				        		String name = product.get("name").toString();
				        		String type = product.get("type").toString();
								String dcv_method = "";
								if (jobj.has("dcv_method")) {
									dcv_method = jobj.getString("dcv_method");
								}
				        		criteria = new Criteria(new Column("PKI_DIGICERT_ORDERS", "ORDER_ID"), order_id, QueryConstants.EQUAL);
				        		Row orderRow = dobj.getRow("PKI_DIGICERT_ORDERS", criteria);
				        		// Existing orders are matched by ORDER_ID alone, whatever account
				        		// they came from. USERNAME is overwritten with the current user,
				        		// but LOGINID keeps the first importer.
				        		if (orderRow != null) {	// Already imported order
				        			existingImports = true;
	        						orderRow.set("ORDER_STATUS", order_status);
				        			orderRow.set("IS_RENEWED", is_renewed);
				        			orderRow.set("DATE_CREATED", new Timestamp(local_date_created.getTime()));
				        			orderRow.set("ORGANIZATION_ID", organization_id);
				        			orderRow.set("VALIDITY_YEARS", validity_years);
				        			orderRow.set("CONTAINER_ID", container_id);
				        			orderRow.set("PRODUCT_NAME", name);
				        			orderRow.set("PRODUCT_NAME_ID", name_id);
				        			orderRow.set("PRODUCT_TYPE", type);
				        			orderRow.set("USERNAME", userName);
				        			orderRow.set("DCV_METHOD", dcv_method);
				        			String oldLoginId = orderRow.get("LOGINID").toString();
				        			// This clears anotherUserImported as soon as one existing
				        			// order belongs to the current login, so the "imported by
				        			// another admin" message needs every existing order to belong
				        			// to someone else.
				        			if (oldLoginId.equalsIgnoreCase(loginId)) {	// Order already imported by the current user
				        				anotherUserImported = false;
				        			}
				        			dobj.updateRow(orderRow);
				        			criteria = new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "CERTIFICATE_ID"), certificate_id, QueryConstants.EQUAL);
				        			Row cRow = dobj.getRow("PKI_DIGICERT_ORDER_CERTIFICATES", criteria);
				        			boolean isNewCertRow = false;
				        			// A certificate id not stored yet, for example after a
				        			// reissue, gets a new row tied to the existing order. A known
				        			// id is updated in place.
				        			if (cRow == null) {
				        				isNewCertRow = true;
				        				cRow = new Row("PKI_DIGICERT_ORDER_CERTIFICATES");
				        				cRow.set("ORDER_ID", Long.parseLong(order_id));
				        				String orderAutoId = orderRow.get("AUTO_ID").toString();
				        				cRow.set("ORDER_AUTO_ID", Long.parseLong(orderAutoId));
				        			}
				        			cRow.set("COMMON_NAME", common_name);
				        			cRow.set("CERTIFICATE_ID", Long.parseLong(certificate_id));
				        			cRow.set("DNS_NAMES", san);
				        			cRow.set("SIGNATURE_HASH", signature_hash);
				        			cRow.set("CERT_STATUS", order_status);
				        			cRow.set("CERTIFICATE_ISSUANCE_TYPE", "primary");
				        			if (isNewCertRow) {
				        				dobj.addRow(cRow);
				        			} else {
				        				dobj.updateRow(cRow);
				        			}
			        					
				        			// This returns isExisting, isMappingRowExists and autoId. A
				        			// missing key makes the boolean cast throw, and the per-order
				        			// catch then skips the order. The mapping row links the order
				        			// to this credential only when no such link exists yet.
				        			HashMap isExistingMap = isDigicertOrderRowAlreadyExists(order_id,credId);
									boolean isExisting = (boolean)isExistingMap.get("isExisting");
									if(isExisting) {
										boolean isMappingRowExists = (boolean)isExistingMap.get("isMappingRowExists");
										String autoId = isExistingMap.get("autoId").toString();
				        				if (!isMappingRowExists) {
				        					Row mappingRow = new Row("PKI_DIGICERTACCOUNTORDERSMAPPING");
				        					mappingRow.set("AUTO_ID", autoId);
				        					mappingRow.set("ACCOUNT_ID_KMP", credId);
				        					dobj.addRow(mappingRow);
				        				}
									}
				        		} else {	// Same order not available in DigiCert order table. Hence importing that order.
				        			newImports = true;
				        			orderRow = new Row("PKI_DIGICERT_ORDERS");
			        				orderRow.set("ORDER_ID", Long.parseLong(order_id));
		        					orderRow.set("ORDER_STATUS", order_status);
				        			orderRow.set("IS_RENEWED", is_renewed);
				        			orderRow.set("DATE_CREATED", new Timestamp(local_date_created.getTime()));
				        			orderRow.set("ORGANIZATION_ID", organization_id);
				        			orderRow.set("VALIDITY_YEARS", validity_years);
				        			orderRow.set("CONTAINER_ID", container_id);
				        			orderRow.set("PRODUCT_NAME", name);
				        			orderRow.set("PRODUCT_NAME_ID", name_id);
				        			orderRow.set("PRODUCT_TYPE", type);
				        			orderRow.set("USERNAME", userName);
				        			orderRow.set("DCV_METHOD", dcv_method);
				        			orderRow.set("LOGINID", loginId);
				        			orderRow.set("IMPORTED", true);
				        			orderRow.set("KEY_ON_RENEWAL", "uploadcsr");
				        			dobj.addRow(orderRow);
				        			// The order row is written before its AUTO_ID is read, because
				        			// the mapping row and the certificate row below both take that
				        			// AUTO_ID as their key.
				        			PKILookupUtil.getPersistence().update(dobj);
				        			String auto_id = orderRow.get("AUTO_ID").toString();
				        			Row mappingRow = new Row("PKI_DIGICERTACCOUNTORDERSMAPPING");
				        			mappingRow.set("ACCOUNT_ID_KMP", credId);
				        			mappingRow.set("AUTO_ID", Long.parseLong(auto_id));
				        			dobj.addRow(mappingRow);
			        				
				        			Row cRow = new Row("PKI_DIGICERT_ORDER_CERTIFICATES");
									cRow.set("ORDER_ID", Long.parseLong(order_id));
				        			cRow.set("COMMON_NAME", common_name);
				        			cRow.set("CERTIFICATE_ID", Long.parseLong(certificate_id));
				        			cRow.set("DNS_NAMES", san);
				        			cRow.set("CERT_STATUS", order_status);
				        			cRow.set("SIGNATURE_HASH", signature_hash);
				        			cRow.set("CERTIFICATE_ISSUANCE_TYPE", "primary");
				        			cRow.set("ORDER_AUTO_ID", Long.parseLong(auto_id));
				        			dobj.addRow(cRow);
				        		}
	                		} catch (Exception ex) {
	                			logger.log(Level.INFO, MessageFormat.format("DigiCertImpl getExistingOrders failed to import order : {0} ", jobj), ex);
	                			if (debug) {
		                  			logger.log(Level.INFO, "getExistingOrders inside loop Response : {0} ", response);
	                  		  	}
	                		}
            			}
	            		offset = offset + limit;
	            		if (offset > total) {	// All the orders are imported. Go out of loop
	            			break;
	            		}
	            		if (debug) {
            				logger.log(Level.INFO, "Debug from DigicertImpl getExistingOrder after offset increment offset : {0} ", offset);
	            		}
	            		url = baseUrl + "/order/certificate?offset=" + offset;
	            		response = getFromDigiCert(key, url);
	            	}
	            	// Updates to existing orders, their certificate rows and new mapping rows are
	            	// only written here, after all pages are processed.
	            	PKILookupUtil.getPersistence().update(dobj);
	            	status = "Success";
					// Outside KMP the message tells apart three cases: only orders already
					// imported by others, nothing at all, or a real import. KMP always reports
					// success.
					if (!PKIClientUtil.isKMP) {
						if (existingImports && !newImports && anotherUserImported) {
							msg = I18N.getMsg("digicert.ordersimported.byanotheradmin");
							reason = "digicert.ordersimported.byanotheradmin";
						} else if (!existingImports && !newImports) {
							msg = I18N.getMsg("digicert.ordersimport.noorders");
							reason = "digicert.ordersimport.noorders";
						} else {
                            msg = I18N.getMsg("sslstore.existingorder.success", PKIServerUtil.productFullName);
                            reason = "pki.digi.order.import.success";
							key_params = credName;
						}
					} else {
						msg = I18N.getMsg("sslstore.existingorder.success", PKIServerUtil.productFullName);
						reason = "pki.digi.order.import.success";
						key_params = credName;
					}
					
					// fetch the complete order details in a background task
					 getOrderCompleteDetailsThread obj = new getOrderCompleteDetailsThread(key,null,null, 5, userName, excludeExpired, excludeRevoked,true,latch);
					 	// passing 1 minute as initial delay
					 	KmpTaskThreadMgmt.doKmpRunTimeGetDigiCertOrderCompleteDetailsThreadTasks(obj,1,TimeUnit.MINUTES,-1);
	            }else{
                    // A reply with neither errors nor orders counts as success with nothing to
                    // import.
                    status = "Success";
                    // No errors and no orders in the DigiCert response
	            	msg = I18N.getMsg("digicert.ordersimport.noorders");
	        		reason = "digicert.ordersimport.noorders";
	            }          	
        	}else {
        		msg= I18N.getMsg("digicert.account.notavailabe");
        		reason = "sslstore.fetchexisting.failerror";
        		key_params = msg;
        	}
        }catch(Exception ex){
        	logger.log(Level.INFO, "Exception in DigiCertImpl getExistingOrders : {0} ",ex);
        	if (debug) {
      			logger.log(Level.INFO, "getExistingOrders Response : {0} ", response);
        }
        }finally {
			if (endStatusUpdater != null) { 
				endStatusUpdater.setcaName("DIGICERT");
				endStatusUpdater.setStatus(status);
				endStatusUpdater.setMessage(msg);
				ImportExistingOrders.getInstance().updateEndStatusOnImportOrdersEnds(endStatusUpdater);
			}
		}
        // The audit is written on every path, after the end-status update.
        auditMap.put("userName",userName);
        auditMap.put("operation",operation);
        auditMap.put("key_params",key_params);
        auditMap.put("reason",reason);
        AuditAPI.getInstance().populatePKIAudit(auditMap);
        map.put("Status", status);
        map.put("Message", msg);
        return map;
    }

    /**
     * Method to refresh static tables in the database for the DigiCert
     * @param table The type of table to be refreshed
     * @return The status of the operation
     */
    public HashMap updateDigiCertTable(String table){
    	HashMap map = new HashMap();
    	String userName = PKIApiAuthentication.getInstance().getLoginName();
    	String status = "Failure";
    	String msg = "";
        try{
        	// Outside KMP the caller needs the DigiCert role. Without it the method returns at
        	// once with no audit and no table change.
        	if(!PKIClientUtil.isKMP && !AuthUtil.getUserCredential().getRoles().contains("DigiCert")){
        		map.put("Status", "Failure");
        		map.put("Message", "Cannot retrive the credentials ");
        		return map;
        	}
        	msg = I18N.getMsg("digicert.updatetable.failed");
        	// A null criteria fetches every DigiCert account, and each one is refreshed in turn.
        	DataObject dobj = PKILookupUtil.getPersistence().get("PKI_DIGICERT_ACCOUNT", (Criteria) null);
        	if(!dobj.isEmpty()){
        		Iterator itr = dobj.getRows("PKI_DIGICERT_ACCOUNT");
       		 	while(itr.hasNext()){
       		 		Row row = (Row) itr.next();
       		 		String key = row.get("KEY").toString();
       		 		if(table.equals("products")){
       		 			// Only products and organizations return a map. It replaces the previous
       		 			// one, so with several accounts only the last account's map survives, and
       		 			// its Status and Message are overwritten below.
       		 			map = populateProductsTable(key, userName);
       		 		}else if(table.equals("organizations")){
       		 			map = populateOrganizationsTable(key, userName);
       		 		}else if(table.equals("containers")){
       		 			populateContainersTable(key, userName);
       		 		}else if(table.equals("domains")){
       		 			populateDomainsTable(key, userName);
       		 		}
       		 	status = "Success";
    			msg = I18N.getMsg("digicert.updatetable.success");
       		 	}
        	}else {
        		msg = I18N.getMsg("digicert.updatetable.failed.error");
        	}
        	
        }catch(Exception ex){
        	logger.log(Level.INFO, "Exception in DigiCertImpl updateDigiCertTable : {0} ",ex);
        }
        map.put("Status", status);
        map.put("Message", msg);
        return map;
    }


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
                criteria = new Criteria(new Column("PKI_DIGICERT_PRODUCTS", "TYPE"), product_types, QueryConstants.IN);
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
                    jobj.put("NAME", row.get("NAME"));
                    jobj.put("VALIDATION_TYPE", row.get("VALIDATION_TYPE"));
                    jobj.put("VALIDITY_YEARS", row.get("ALLOWED_VALIDITY_YEARS"));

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
            queryImpl.addJoin(new Join("PKI_DIGICERT_DOMAINS", "PKI_DIGICERT_DOMAINS_VALIDATION", new String[] { "AUTO_ID" }, new String[] { "DOMAIN_AUTO_ID" }, Join.LEFT_JOIN));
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
                    jobj.put("NAME", row.get("NAME"));
                    String validated = "-";
                    // This filters the joined DataObject in memory rather than running a new
                    // query; 0 compares for equality on the parent's AUTO_ID.
                    criteria = new Criteria(new Column("PKI_DIGICERT_DOMAINS_VALIDATION", "DOMAIN_AUTO_ID"), auto_id, QueryConstants.EQUAL);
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
                            obj.put("VALIDATED", row.get("NAME"));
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
            // The listing got through, so it is a success (an empty table gives an empty list).
            status = "Success";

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
            queryImpl.addJoin(new Join("PKI_DIGICERT_ORGANIZATIONS", "PKI_DIGICERT_ORGANIZATIONS_VALIDATION", new String[] { "AUTO_ID" }, new String[] { "ORG_AUTO_ID" }, Join.LEFT_JOIN));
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
                    jobj.put("DISPLAY_NAME", row.get("DISPLAY_NAME"));
                    jobj.put("STATUS", row.get("STATUS").toString().toUpperCase());
                    String validated = "";
                    criteria = new Criteria(new Column("PKI_DIGICERT_ORGANIZATIONS_VALIDATION", "ORG_AUTO_ID"), auto_id, QueryConstants.EQUAL);
                    Iterator itr1 = dobj.getRows("PKI_DIGICERT_ORGANIZATIONS_VALIDATION", criteria);
                    boolean hasValidation = false;
                    while (itr1.hasNext()) {
                        row = (Row) itr1.next();
                        String vTo = "-";
                        if (row.get("STATUS").equals("active")) {
                            hasValidation = true;
                            JSONObject obj = new JSONObject(jobj.toString());
                            obj.put("VALIDATED", row.get("NAME"));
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
            // The listing got through, so it is a success (an empty table gives an empty list).
            status = "Success";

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
                criteria = new Criteria(new Column("PKI_DIGICERT_ACCOUNT", "ACCOUNT_ID"), credId, QueryConstants.EQUAL);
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
                addCriteria = new Criteria(new Column("PKI_DIGICERT_ACCOUNT", "ACCOUNT_ID"), credId, QueryConstants.EQUAL);
            } else {

                // Names are checked before keys, so a request repeating both reports the name
                // clash.
                boolean isAvailable = digiCredAvailability(keyCredName);
                if (isAvailable) {
                    map.put("Status", status);
                    map.put("Message", I18N.getMsg("pki.azure.cred.exists", new Object[0]));
                    return map;
                }

                addCriteria = new Criteria(new Column("PKI_DIGICERT_ACCOUNT", "KEY"), key, QueryConstants.EQUAL);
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
            queryImpl.addJoin(new Join("PKI_DIGICERT_ORDERS", "PKI_DIGICERT_ORDER_CERTIFICATES", new String[]{"AUTO_ID"}, new String[]{"ORDER_AUTO_ID"}, Join.LEFT_JOIN));
            queryImpl.addJoin(new Join("PKI_DIGICERT_ORDER_CERTIFICATES", "PKI_DIGICERT_USERS", new String[]{"DIGICERT_USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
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
                // getCertificate. On a retry newCriteria (the orders the limit left undone) goes to
                // the first step run, the one that hit the limit; the later steps never ran, so
                // they get oldCriteria (all orders).
                if (callMethods > 4) {
                    if (newCriteria != null) {
                        populateOrderInfo(key, newCriteria, userName, excludeExpired, excludeRevoked, isImportOrders);
                    } else {
                        populateOrderInfo(key, oldCriteria, userName, excludeExpired, excludeRevoked, isImportOrders);
                    }
                    call++;
                }
                if (!isAPILimited() && callMethods > 3) {
                    if (call == 0 && newCriteria != null) {
                        getOrderReissues(key, newCriteria, userName, excludeExpired, excludeRevoked, isImportOrders);
                    } else {
                        getOrderReissues(key, oldCriteria, userName, excludeExpired, excludeRevoked, isImportOrders);
                    }
                    call++;
                }
                if (!isAPILimited() && callMethods > 2) {
                    if (call == 0 && newCriteria != null) {
                        getOrderDuplicates(key, newCriteria, userName, excludeExpired, excludeRevoked, isImportOrders);
                    } else {
                        getOrderDuplicates(key, oldCriteria, userName, excludeExpired, excludeRevoked, isImportOrders);
                    }
                    call++;
                }
                if (!isAPILimited()) {
                    if (call == 0 && newCriteria != null) {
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
            queryImpl.addJoin(new Join("PKI_DIGICERT_ORDERS", "PKI_DIGICERT_ORDER_CERTIFICATES", new String[]{"AUTO_ID"}, new String[]{"ORDER_AUTO_ID"}, Join.LEFT_JOIN));
             if ((downloadOld==false)|| (userName.equalsIgnoreCase("system"))) {
                criteria = new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "CERTIFICATE_ISSUANCE_TYPE"), "old", QueryConstants.NOT_EQUAL);
            }
            if (!downloadDuplicate) {
                if(criteria != null){
                    // Java evaluates the receiver before the argument, so and() is called on the
                    // earlier condition even though criteria is reassigned inside the call. The
                    // result combines both conditions.
                    criteria = criteria.and(criteria = new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "CERTIFICATE_ISSUANCE_TYPE"), "duplicate",QueryConstants.NOT_EQUAL));
                }
                else{
                    criteria = new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "CERTIFICATE_ISSUANCE_TYPE"), "duplicate",QueryConstants.NOT_EQUAL);
                }
            }
            // The saved-status filter applies only to untargeted runs with redownload off. A
            // caller-supplied oldCriteria still reaches certificates that are already saved.
            if(oldCriteria == null && !reDownload){
                if(criteria != null){
                    criteria = criteria.and(criteria = new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "CERT_SAVE_STATUS"), "saved",QueryConstants.NOT_EQUAL));
                }
                else{
                    criteria = new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "CERT_SAVE_STATUS"), "saved",QueryConstants.NOT_EQUAL);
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
                    criteria = criteria.and(new Criteria(new Column("PKI_DIGICERT_ORDERS", "ORDER_STATUS"), "expired", QueryConstants.NOT_EQUAL));
                    criteria = criteria.and(new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "CERT_STATUS"), "expired", QueryConstants.NOT_EQUAL));
                } else {
                    criteria = new Criteria(new Column("PKI_DIGICERT_ORDERS", "ORDER_STATUS"), "expired", QueryConstants.NOT_EQUAL);
                    criteria = criteria.and(new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "CERT_STATUS"), "expired", QueryConstants.NOT_EQUAL));
                }
            }
            if (excludeRevoked) {
                if (criteria != null) {
                    criteria = criteria.and(new Criteria(new Column("PKI_DIGICERT_ORDERS", "ORDER_STATUS"), "revoked", QueryConstants.NOT_EQUAL));
                    criteria = criteria.and(new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "CERT_STATUS"), "revoked", QueryConstants.NOT_EQUAL));
                } else {
                    criteria = new Criteria(new Column("PKI_DIGICERT_ORDERS", "ORDER_STATUS"), "revoked", QueryConstants.NOT_EQUAL);
                    criteria = criteria.and(new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "CERT_STATUS"), "revoked", QueryConstants.NOT_EQUAL));
                }
            }
            if(criteria != null){
                queryImpl.setCriteria(criteria);
            }
            DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);
            if (!dobj.isEmpty()) {
                Iterator itr = dobj.getRows("PKI_DIGICERT_ORDERS");
                while (itr.hasNext()) {
                    HashMap updateVersionMap = null;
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
                            Long.valueOf(auto_id), QueryConstants.EQUAL);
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
                                                "AUTO_ID"), ids.toArray(new Long[0]), QueryConstants.IN);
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
    
    
  
    /**
     * Upserts the version for autoId: it inserts a row when none exists, otherwise it overwrites
     * VERSION_ID on the first match. Errors are logged, never thrown.
     */
    public void createOrUpdateOrderVersionMapping(Long autoId, Long versionId) {
        Persistence persistence = PKILookupUtil.getPersistence();
        try {
	            DataObject dataObject = persistence.get("PKI_DigiCertOrderCertificateVersionMap", new Criteria(new Column("PKI_DigiCertOrderCertificateVersionMap", "AUTO_ID"), autoId, QueryConstants.EQUAL));
	            Row mapRow;
	            if (dataObject == null || dataObject.isEmpty()) {
	                mapRow = new Row("PKI_DigiCertOrderCertificateVersionMap");
	                mapRow.set("AUTO_ID", autoId);
	                mapRow.set("VERSION_ID", versionId); 
	                dataObject = new WritableDataObject(); 
	                dataObject.addRow(mapRow);
	                persistence.add(dataObject);
	            } else {
	                mapRow = dataObject.getFirstRow("PKI_DigiCertOrderCertificateVersionMap");
	                mapRow.set("VERSION_ID", versionId); 
	                dataObject.updateRow(mapRow);
	                persistence.update(dataObject);
	            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to create/update order-version mapping in Digicert. " +
            		"autoId=" + autoId + ", versionId=" + versionId, e);
        }
    }
    
    /**
     * Returns null when the order has no primary certificate row. If a lookup fails after the row
     * is found, the exception is logged and an empty map is returned. Only the first matching row
     * is used.
     */
    public HashMap getParentOrderSSLId(String orderId,String userName){
    	HashMap map = null;
    	try{
    		Criteria criteria = new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "ORDER_ID"), orderId, QueryConstants.EQUAL);
    		 criteria = criteria.and(new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "CERTIFICATE_ISSUANCE_TYPE"), "primary", QueryConstants.EQUAL));
    		DataObject dobj=PKILookupUtil.getPersistence().get("PKI_DIGICERT_ORDER_CERTIFICATES", criteria);
    		Row row =  dobj.getRow("PKI_DIGICERT_ORDER_CERTIFICATES");
    		if(row != null){
    			map = new HashMap<String, Object>();
    			String prevVersionSerialNumber = (String)row.get("SERIAL_NUMBER");
                String commonName = row.get("COMMON_NAME").toString();
                Long savedSSLId = PKIClientUtil.getInstance().getSSLCertId(commonName, null, prevVersionSerialNumber);
                Long resId = PKIClientUtil.getInstance().getResourceIdForCert(commonName, null, prevVersionSerialNumber);
                
    			logger.log(Level.INFO,MessageFormat.format("Digicert::: Previous version's SSLResourceId:: {0} with reqId: {1} ", savedSSLId, orderId));
    			map.put("UpdateExisting", true);
    			map.put("SSLResourceIdToUpdate", savedSSLId);
    			map.put("ResourceIdToUpdate", resId);
    			map.put("UserNameToUpdate", userName);
    			map.put("OlderSerialNumber", prevVersionSerialNumber);
    		}
    	}catch(Exception ex){
    		logger.log(Level.INFO,"Exception in DigicertImpl getParentOrderSSLId:",ex);
    	}
    	return map;
    }
    
    /**
     * Line breaks are stripped first so each certificate can be cut from the end of the previous
     * footer to the end of the next one, then rewrapped by formatCert. Returns an empty array when
     * no footer is found. Returns null when a footer appears without a header or any block fails
     * to parse.
     */
    public X509Certificate[] convertCertificateToPemFormat(String certContent) {
    	X509Certificate[] certChain = null;
    	try{
    		String cert="";
    		List<X509Certificate> certArray=new LinkedList<X509Certificate>();
    	    certContent=certContent.replace("\n", "").replace("\r", "");
    	    int start=certContent.indexOf(PKIClientUtil.certificate_Header);
    	    int end=certContent.indexOf(PKIClientUtil.certificate_footer);
    	    while(end!=-1){
    	        end=end+PKIClientUtil.certificate_footer.length();
    	        cert=certContent.substring(start,end);
    	       
    	        String pemCert=formatCert(cert);
    	        X509Certificate x509Cert = GoDaddyUtil.getInstance().getCertificateObject(pemCert);
    	        certArray.add(x509Cert);
    	        // The next block starts right after this footer, so formatCert expects it to begin
    	        // with the header text.
    	        start=end;
    	        end=certContent.indexOf(PKIClientUtil.certificate_footer,start);
    	    }
    	    certChain=new X509Certificate[certArray.size()];
    	    for(int i=0;i < certArray.size();i++){
    	    	certChain[i]=certArray.get(i);
    	        
    	    }
    	}catch(Exception ex){
     		logger.log(Level.INFO,"Exception in DigicertImpl convertCertificateToPemFormat:",ex);
     	}
    	
    	return certChain;
    }
    /**
     * Same wrapping as formatCert, but for PKCS7 blocks. cert must begin with the PKCS7 header and
     * contain its footer, otherwise substring throws.
     */
    public String formatP7BCert(String cert){
        String formattedCert="";
        String header="-----BEGIN PKCS7-----";
        String footer="-----END PKCS7-----";
    	int start=header.length();
    	int end=cert.indexOf(footer);
    	String cert_content=cert.substring(start,end);
    	formattedCert+=header+"\n";
        int startIndex=0;
        int endIndex=77; // lines of 77 chars
        while(endIndex<=cert_content.length()) {
            String line=cert_content.substring(startIndex,endIndex);
            formattedCert+=line+"\n";
            startIndex+=77;
            endIndex+=77;
        }
        if(startIndex<cert_content.length()){
            String line=cert_content.substring(startIndex);
            formattedCert+=line+"\n";
        }
        formattedCert+=footer+"\n";
        return formattedCert;
    }
    
    /**
     * Assumes cert begins with the header and contains the footer. The body between them is
     * rewrapped into 77-character lines: 200 characters give lines of 77, 77 and 46, and an exact
     * multiple adds no empty line.
     */
    public String formatCert(String cert) {
    	String pemCert="";
    	int start=PKIClientUtil.certificate_Header.length();
    	int end=cert.indexOf(PKIClientUtil.certificate_footer);
    	String cert_content=cert.substring(start,end);
    	pemCert+=PKIClientUtil.certificate_Header+"\n";
        int startIndex=0;
        int endIndex=77; // lines of 77 chars
        while(endIndex<=cert_content.length()) {
            String line=cert_content.substring(startIndex,endIndex);
            pemCert+=line+"\n";
            startIndex+=77;
            endIndex+=77;
        }
        if(startIndex<cert_content.length()){
            String line=cert_content.substring(startIndex);
            pemCert+=line+"\n";
        }
        pemCert+=PKIClientUtil.certificate_footer+"\n";
        return pemCert;
    }
    
    /**
     * Fetches the reissued certificates of each DigiCert order and updates or inserts their
     * PKI_DIGICERT_ORDER_CERTIFICATES rows. A null oldCriteria loads every order. A failure for
     * one order is logged and the loop continues.
     */
    public void getOrderReissues(String key, Criteria oldCriteria,String userName,boolean excludeExpired, boolean excludeRevoked, boolean isImportOrders) {
    	
    	if(oldCriteria == null) {
    	  logger.log(Level.INFO, "Fetching reissue certificates list DigiCertImpl");
    	}
    	
    	// Declared outside the loop so the failure logs can show the last response received.
    	JSONObject response = new JSONObject();
    	try {
    		Criteria criteria = null;
    		SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERT_ORDERS"));
    		queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ORDERS", "*"));
    		queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "*"));
    		queryImpl.addJoin(new Join("PKI_DIGICERT_ORDERS", "PKI_DIGICERT_ORDER_CERTIFICATES", new String[] { "AUTO_ID" },
    				new String[] { "ORDER_AUTO_ID" }, Join.LEFT_JOIN));

    		if(oldCriteria != null) {
    			queryImpl.setCriteria(oldCriteria);
    		}
    		DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);

    		if (!dobj.isEmpty()) {
    			DateFormat sourceFormat=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    			sourceFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    			DateFormat localFormat =new SimpleDateFormat("yyy-MM-dd hh:mm:ss a");

    			Row row;
    			Iterator itr = dobj.getRows("PKI_DIGICERT_ORDERS");
    			// Rows are copied into a list so the orders not yet handled can be picked out by
    			// position when the request limit is hit.
    			List<Row> orderRows = new ArrayList<>();
    			while(itr.hasNext()) {
    				orderRows.add((Row)itr.next());
    			}
    			for(int idx = 0;idx < orderRows.size();idx++) {
    				row = orderRows.get(idx);
    				String order_id = row.get("ORDER_ID").toString();
    				String auto_id = row.get("AUTO_ID").toString();
    				if(debug) {
    					logger.log(Level.INFO, "Fetching reissue certs list for order:"+order_id);
    				}
    				
    				try {
    					String url = baseUrl+"order/certificate/"+order_id+"/reissue";
    					response = getFromDigiCert(key, url);
    					String errorMessage = null;
    					if(response.has("errors")) {
    						JSONArray errors = response.getJSONArray("errors");
    						boolean apiLimit = false;
    						for(int i=0;i< errors.length();i++) {
    							JSONObject error = errors.getJSONObject(i);
    							if(error.has("code")) {
    								String code = error.getString("code");
    								if(code.equalsIgnoreCase("request_limit_exceeded")) {
    									apiLimit = true;
    								}
    							}
    							String message = error.getString("message");
    							if(errorMessage == null) {
    								errorMessage = message;
    							}
    							else {
    								errorMessage = errorMessage+","+message;
    							}
    						}
    						logger.log(Level.INFO, MessageFormat.format("Error in DigiCertImpl getOrderReissues: {0} ", errorMessage));
    						// A request-limit error outside an import is only logged, and the loop
    						// moves on to the next order without retrying this one.
    						if(apiLimit && isImportOrders){
    							setApiLimited(true);
								logger.log(Level.INFO, "Error in DigiCertImpl getOrderReissues REST API request limit exceeded , trying to fetch reissues info after few mins");
    							// retry the remaining orders later
    							ArrayList<Long> ids = new ArrayList<>();
    							for (int i = idx; i < orderRows.size(); i++) {
										Row r = orderRows.get(i);
										ids.add(Long.valueOf(r.get("AUTO_ID").toString()));
									}
    							// The retry set starts at the current index, not idx+1, because
    							// this order's reissues were not fetched. The scheduled task
    							// reruns those remaining AUTO_IDs after 15 minutes, and this call
    							// returns at once.
    							criteria = new Criteria(new Column("PKI_DIGICERT_ORDERS","AUTO_ID"), ids.toArray(new Long[0]), QueryConstants.IN);
    							getOrderCompleteDetailsThread obj = new getOrderCompleteDetailsThread(key, oldCriteria,criteria,4,userName, excludeExpired,excludeRevoked,isImportOrders,null);
    							KmpTaskThreadMgmt.doKmpRunTimeGetDigiCertOrderCompleteDetailsThreadTasks(obj,15,TimeUnit.MINUTES,-1);
    							return;
    						}
    					}
    					else if(response.has("certificates")) {
    						JSONArray certificates = response.getJSONArray("certificates");
    						for(int i=0;i<certificates.length();i++) {
    							JSONObject certObj = certificates.getJSONObject(i);

    							String certId = certObj.get("id").toString();
    							// A non-numeric id throws here and abandons the rest of this
    							// order.
    							long certificate_id = Long.valueOf(certId);
    							criteria = new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "CERTIFICATE_ID"),certificate_id, QueryConstants.EQUAL);
    							// The lookup is against rows already loaded by the join, so a
    							// certificate not among those rows is inserted as new.
    							Row cRow = dobj.getRow("PKI_DIGICERT_ORDER_CERTIFICATES", criteria);

    							String thumbprint="";
    							String serial_number="";
    							String common_name="";
    							if (certObj.has("common_name")) {
    								common_name = certObj.getString("common_name");
    							}
    							String san="";
    							String server_platform_id="";
    							if(certObj.has("dns_names")) {
    								// dns_names may arrive as a single string or as an array.
    								// getString fails on an array, and the array is then joined
    								// with commas, so ["a.com","b.com"] gives "a.com,b.com".
    								try {
    									san=certObj.getString("dns_names");
    								}catch(Exception e) {
    									JSONArray dns_names = new JSONArray();
    									if(certObj.has("dns_names")) {
    										dns_names = certObj.getJSONArray("dns_names");
    									}
    									for(int k=0;k<dns_names.length();k++) {
    										if(san.equals("")) {
    											san=dns_names.get(k).toString();
    										}
    										else {
    											san+=","+dns_names.get(k).toString();
    										}
    									}
    								}
    							}
    							if(certObj.has("thumbprint")) {
    								thumbprint = certObj.getString("thumbprint");
    							}
    							if(certObj.has("serial_number")) {
    								serial_number = certObj.getString("serial_number");
    							}
    							if(certObj.has("server_platform")) {
    								JSONObject server_platform = certObj.getJSONObject("server_platform");
    								server_platform_id = server_platform.get("id").toString();
    							}
    							String date_created="";
    							if (certObj.has("date_created")) {
    								date_created = certObj.get("date_created").toString();
    								// The UTC text is parsed to an instant, then formatted and
    								// parsed back in the JVM default zone, which drops fractions
    								// of a second. Timestamp.toString then renders that local time
    								// ending in ".0". A missing date_created is stored as an empty
    								// string.
    								Date utc_date_created = sourceFormat.parse(date_created);
    								Date local_date_created=localFormat.parse(localFormat.format(utc_date_created));
    								date_created = new Timestamp(local_date_created.getTime()).toString();
    							}
    							String csr = null;
    							if (certObj.has("csr")) {
    								csr = certObj.getString("csr");
    							}
    							String key_size="";
    							String signature_hash="";
    							String digicert_user_id="";
    							if (certObj.has("key_size")) {
    								key_size = certObj.get("key_size").toString();				
    							}
    							if(certObj.has("user_id")) {
    								digicert_user_id =  certObj.get("user_id").toString(); 
    							}
    							if (certObj.has("signature_hash")) {
    								signature_hash = certObj.getString("signature_hash");
    							}
    							// status is required. If it is missing, the exception skips the
    							// rest of this order's certificates and its update.
    							String cert_status = certObj.getString("status");
    							if(cRow != null) {
    								String cert_type = cRow.get("CERTIFICATE_ISSUANCE_TYPE").toString();
    								// A matched primary certificate keeps its type; every other
    								// matched or newly inserted certificate is marked "old".
    								if(!cert_type.equalsIgnoreCase("primary")) {
    									//certificate rekey/reissue
    									cRow.set("CERTIFICATE_ISSUANCE_TYPE", "old");
    								}
    								cRow.set("CERT_STATUS", cert_status);
    								cRow.set("COMMON_NAME", common_name);
    								cRow.set("CSR_CONTENT", csr);
    								cRow.set("DATE_CREATED", date_created);
    								cRow.set("DNS_NAMES", san);
    								cRow.set("KEY_SIZE", key_size);
    								cRow.set("ORDER_ID", Long.valueOf(Long.parseLong(order_id)));
    								cRow.set("SERIAL_NUMBER", serial_number);
    								cRow.set("SERVER_PLATFORM_ID", server_platform_id);
    								cRow.set("SIGNATURE_HASH", signature_hash);
    								cRow.set("THUMBPRINT", thumbprint);
    								// An empty user id leaves any stored DIGICERT_USER_ID
    								// unchanged.
    								if(!digicert_user_id.equals("")) {
    									cRow.set("DIGICERT_USER_ID", digicert_user_id);
    								}
    								cRow.set("ORDER_AUTO_ID", Long.valueOf(Long.parseLong(auto_id)));
    								dobj.updateRow(cRow);
    							}
    							else {
    								cRow = new Row("PKI_DIGICERT_ORDER_CERTIFICATES");
    								cRow.set("CERTIFICATE_ID", Long.valueOf(certificate_id));
    								cRow.set("CERTIFICATE_ISSUANCE_TYPE", "old");
    								cRow.set("CERT_STATUS", cert_status);
    								cRow.set("COMMON_NAME", common_name);
    								cRow.set("CSR_CONTENT", csr);
    								cRow.set("DATE_CREATED", date_created);
    								cRow.set("DNS_NAMES", san);
    								cRow.set("KEY_SIZE", key_size);
    								cRow.set("ORDER_ID", Long.valueOf(Long.parseLong(order_id)));
    								cRow.set("SERIAL_NUMBER", serial_number);
    								cRow.set("SERVER_PLATFORM_ID", server_platform_id);
    								cRow.set("SIGNATURE_HASH", signature_hash);
    								if(!digicert_user_id.equals("")) {
    									cRow.set("DIGICERT_USER_ID", digicert_user_id);
    								}
    								cRow.set("THUMBPRINT", thumbprint);
    								cRow.set("ORDER_AUTO_ID", Long.valueOf(Long.parseLong(auto_id)));
    								dobj.addRow(cRow);
    							}
    						}
    						// The whole joined data object is written once per order, so changes
    						// held from earlier orders go out again with it. If an order fails
    						// midway, rows it already added or changed stay in dobj and are
    						// written by the next order that reaches this update.
    						PKILookupUtil.getPersistence().update(dobj);
    					} 
    				}catch(Exception ex) {
    					logger.log(Level.INFO, MessageFormat.format("Exception in DigiCertImpl getOrderReissues failed to populate order info: {0} ",order_id));
    					if(debug) {
    						logger.log(Level.INFO, MessageFormat.format("DigiCertImpl getOrderReissues failed to populate info order response: {0} ",response));
    					}
    					logger.log(Level.FINEST,"Exception in DigiCertImpl getOrderReissues : ",ex);

    				}
    			}
    		}
    	}catch(Exception ex) {
    		logger.log(Level.INFO,"Exception in DigiCertImpl getOrderReissues:",ex);
    		if(debug) {
    			logger.log(Level.INFO, "response getOrderReissues:",response);
    		}
    	}
    }


	/**
	 * Get the duplicate certificate details from digicert for the stored orders
	 * and store them locally. When the REST API request limit is hit during an
	 * import, the remaining orders are rescheduled for a later run.
	 */
	public void getOrderDuplicates(String key, Criteria dbcriteria, String reciever, boolean exclude_exp_certs, boolean exclude_rev_certs, boolean importOrders)
	{
		if (dbcriteria == null)
		{
			logger.log(Level.INFO, "Fetching the duplicate certificats list DigiCertImpl");
		}

		// Initialised up front so the catch blocks can log it even when no request was made.
		JSONObject response = new JSONObject();
		try
		{
			Criteria criteria = null;
			SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERT_ORDERS"));
			queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ORDERS", "*"));
			queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "*"));

			queryImpl.addJoin(new Join("PKI_DIGICERT_ORDERS", "PKI_DIGICERT_ORDER_CERTIFICATES", new String[]
			{ "AUTO_ID" }, new String[]
			{ "ORDER_AUTO_ID" }, Join.LEFT_JOIN));

			// With no criteria, every stored order is fetched and queried.
			if (dbcriteria != null)
			{
				queryImpl.setCriteria(dbcriteria);
			}

			DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);
			if (!dobj.isEmpty())
			{
				DateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				sourceFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

				DateFormat localFormat = new SimpleDateFormat("yyy-MM-dd hh:mm:ss a");

				// Rows are copied into a list so the index of the failing order can mark where the
				// rescheduled remainder begins.
				Iterator itr = dobj.getRows("PKI_DIGICERT_ORDERS");
				List<Row> orderRows = new ArrayList<>();
				while (itr.hasNext())
				{
					orderRows.add((Row) itr.next());
				}

				// dobj is shared by all orders, so any change left in it, even by an order that
				// later threw, is written by the next update call.
				for (int idx = 0; idx < orderRows.size(); idx++)
				{
					Row row = orderRows.get(idx);
					String order_id = row.get("ORDER_ID").toString();
					String auto_id = row.get("AUTO_ID").toString();
					if (debug)
					{
						logger.log(Level.INFO, MessageFormat.format("Fetching the duplicate certs list for order: {0} ", order_id));
					}

					try
					{
						String url = baseUrl + "order/certificate/" + order_id + "/duplicate";

						// Each order replaces response, so the outer catch logs only the last one
						// received.
						response = getFromDigiCert(key, url);

						String errorMessage = null;
						boolean apiLimit = false;

						if (response.has("errors"))
						{
							JSONArray errors = response.getJSONArray("errors");
							for (int i = 0; i < errors.length(); i++)
							{
								JSONObject error = errors.getJSONObject(i);
								if (error.has("code"))
								{
									String code = error.getString("code");
									// A single error with this code, in any letter case, is enough
									// to trigger rescheduling.
									if (code.equalsIgnoreCase("request_limit_exceeded"))
									{
										apiLimit = true;
									}
								}

								// message is required. If it is missing, the exception skips this
								// order, even when the limit flag was already raised.
								String message = error.getString("message");
								if (errorMessage == null)
								{
									errorMessage = message;
								}
								else
								{
									errorMessage += "," + message;
								}
							}

							logger.log(Level.INFO, MessageFormat.format("Error in DigiCertImpl getOrderDuplicates: {0} ", errorMessage));

							// Without importOrders a request limit is only logged, and the loop
							// goes on to the next order.
							if (apiLimit && importOrders)
							{
								setApiLimited(true);
								logger.log(Level.INFO, "Error in DigiCertImpl getOrderDuplicates REST API request limit exceeded , trying to fetch duplicates info after few mins");

								// reschedule the current and all remaining orders
								ArrayList<Long> ids = new ArrayList<>();
								// The range starts at idx, not idx + 1, so the order that hit the
								// limit is retried along with every order not yet reached.
								for (int i = idx; i < orderRows.size(); i++)
								{
									Row r = orderRows.get(i);
									ids.add(Long.valueOf(r.get("AUTO_ID").toString()));
								}

								criteria = new Criteria(new Column("PKI_DIGICERT_ORDERS", "AUTO_ID"), ids.toArray(new Long[0]), QueryConstants.IN);

								getOrderCompleteDetailsThread obj = new getOrderCompleteDetailsThread(key, dbcriteria, criteria, 3, reciever, exclude_exp_certs, exclude_rev_certs, importOrders, null);

								KmpTaskThreadMgmt.doKmpRunTimeGetDigiCertOrderCompleteDetailsThreadTasks(obj, 15, TimeUnit.MINUTES, -1);

								// Returning here stops this run. Orders before idx that had
								// certificates were already persisted, and the rest are left to
								// the rescheduled task.
								return;
							}

						}

						else
						{
							if (response.has("certificates"))
							{
								JSONArray certificates = new JSONArray();
								certificates = response.getJSONArray("certificates");
								for (int i = 0; i < certificates.length(); i++)
								{
									JSONObject certObj = certificates.getJSONObject(i);
									String certId = certObj.get("id").toString();
									Long certificate_id = Long.valueOf(certId);
									criteria = new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "CERTIFICATE_ID"), certificate_id, QueryConstants.EQUAL);

									// The match is made against rows already loaded by the join,
									// so a certificate not yet stored gets a new row below.
									Row cRow = dobj.getRow("PKI_DIGICERT_ORDER_CERTIFICATES", criteria);

									String thumbprint = "";
									String serial_number = "";
									String common_name = "";
									if (certObj.has("common_name"))
									{
										common_name = certObj.getString("common_name");
									}
									String san = "";
									String server_platform_id = "";
									JSONArray dns_names = new JSONArray();
									if (certObj.has("dns_names"))
									{
										dns_names = certObj.getJSONArray("dns_names");
									}
									for (int k = 0; k < dns_names.length(); k++)
									{
										// Names are comma-joined, so ["a.example","b.example"]
										// becomes "a.example,b.example". An empty array leaves "".
										if (san.equals(""))
										{
											san = dns_names.get(k).toString();
										}
										else
										{
											san += "," + dns_names.get(k).toString();
										}
									}
									if (certObj.has("thumbprint"))
									{
										thumbprint = certObj.getString("thumbprint");
									}
									if (certObj.has("serial_number"))
									{
										serial_number = certObj.getString("serial_number");
									}
									if (certObj.has("server_platform"))
									{
										JSONObject server_platform = certObj.getJSONObject("server_platform");
										server_platform_id = server_platform.get("id").toString();
									}
									String date_created = "";
									if (certObj.has("date_created"))
									{
										date_created = certObj.get("date_created").toString();
										Date utc_date_created = sourceFormat.parse(date_created);
										// Formatting and re-parsing in the JVM zone keeps the
										// instant but drops milliseconds. For example,
										// 14:30:00.750 UTC in a UTC+2 JVM is stored as 16:30:00.0
										// local time.
										Date local_date_created = localFormat.parse(localFormat.format(utc_date_created));
										date_created = new Timestamp(local_date_created.getTime()).toString();
									}
									String csr = null;
									if (certObj.has("csr"))
									{
										csr = certObj.getString("csr");
									}
									String key_size = "";
									String signature_hash = "";
									String digicert_user_id = "";
									if (certObj.has("key_size"))
									{
										key_size = certObj.get("key_size").toString();
									}
									if (certObj.has("user_id"))
									{
										digicert_user_id = certObj.get("user_id").toString();
									}
									if (certObj.has("signature_hash"))
									{
										signature_hash = certObj.getString("signature_hash");
									}

									// status is required. If it is missing, getString throws, and
									// the per-order catch skips the rest of this order.
									String cert_status = certObj.getString("status");
									if (cRow != null)
									{
										String cert_type = cRow.get("CERTIFICATE_ISSUANCE_TYPE").toString();
										// A primary certificate keeps its type. Any other existing
										// row is relabelled duplicate.
										if (!cert_type.equalsIgnoreCase("primary"))
										{
											cRow.set("CERTIFICATE_ISSUANCE_TYPE", "duplicate");
										}

										cRow.set("CERT_STATUS", cert_status);
										cRow.set("COMMON_NAME", common_name);
										cRow.set("CSR_CONTENT", csr);
										cRow.set("DATE_CREATED", date_created);
										cRow.set("DNS_NAMES", san);
										cRow.set("KEY_SIZE", key_size);
										cRow.set("ORDER_ID", Long.valueOf(Long.parseLong(order_id)));
										cRow.set("SERIAL_NUMBER", serial_number);
										cRow.set("SERVER_PLATFORM_ID", server_platform_id);
										cRow.set("SIGNATURE_HASH", signature_hash);
										// An absent user_id leaves an existing row's
										// DIGICERT_USER_ID unchanged instead of clearing it.
										if (!digicert_user_id.equals(""))
										{
											cRow.set("DIGICERT_USER_ID", Long.valueOf(Long.parseLong(digicert_user_id)));
										}
										cRow.set("THUMBPRINT", thumbprint);
										cRow.set("ORDER_AUTO_ID", Long.valueOf(Long.parseLong(auto_id)));
										dobj.updateRow(cRow);
									}

									else
									{

										cRow = new Row("PKI_DIGICERT_ORDER_CERTIFICATES");
										cRow.set("CERTIFICATE_ID", certificate_id);
										cRow.set("CERTIFICATE_ISSUANCE_TYPE", "duplicate");
										cRow.set("CERT_STATUS", cert_status);
										cRow.set("COMMON_NAME", common_name);
										cRow.set("CSR_CONTENT", csr);
										cRow.set("DATE_CREATED", date_created);
										cRow.set("DNS_NAMES", san);
										cRow.set("KEY_SIZE", key_size);
										cRow.set("ORDER_ID", Long.valueOf(Long.parseLong(order_id)));
										cRow.set("SERIAL_NUMBER", serial_number);
										cRow.set("SERVER_PLATFORM_ID", server_platform_id);
										cRow.set("SIGNATURE_HASH", signature_hash);
										if (!digicert_user_id.equals(""))
										{
											cRow.set("DIGICERT_USER_ID", Long.valueOf(Long.parseLong(digicert_user_id)));
										}
										cRow.set("THUMBPRINT", thumbprint);
										cRow.set("ORDER_AUTO_ID", Long.valueOf(Long.parseLong(auto_id)));
										dobj.addRow(cRow);
									}
								}

								// The whole shared dobj is written, but only for orders whose
								// response lists certificates.
								PKILookupUtil.getPersistence().update(dobj);
							}
						}

					}
					catch (Exception ex)
					{
						logger.log(Level.INFO, MessageFormat.format("Exception in DigiCertImpl getOrderDuplicates failed to populate order info: {0} ", order_id), ex);
						if (debug)
						{
							logger.log(Level.INFO, MessageFormat.format("DigiCertImpl getOrderDuplicates failed to populate info order response: {0} ", response), ex);
						}
					}
				}

			}
		}

		catch (Exception ex)
		{
			logger.log(Level.INFO, "Exception in DigiCertImpl getOrderDuplicates:", ex);
			if (debug)
			{
				logger.log(Level.INFO, MessageFormat.format("response getOrderDuplicates: {0} ", response), ex);
			}
		}

	}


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
            queryImpl.addJoin(new Join("PKI_DIGICERT_ORDERS", "PKI_DIGICERT_ORDER_CUSTOMFIELDS", new String[]{"AUTO_ID"}, new String[]{"ORDER_AUTO_ID"}, Join.LEFT_JOIN));
            queryImpl.addJoin(new Join("PKI_DIGICERT_ORDERS", "PKI_DIGICERT_ORDER_CERTIFICATES", new String[]{"AUTO_ID"}, new String[]{"ORDER_AUTO_ID"}, Join.LEFT_JOIN));
            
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
                            criteria = new Criteria(new Column("PKI_DIGICERT_ORDERS", "AUTO_ID"), ids.toArray(new Long[0]), QueryConstants.IN);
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
                            criteria = new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "CERTIFICATE_ID"), certificate_id, QueryConstants.EQUAL);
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

                            criteria = new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "ORDER_AUTO_ID"), Long.parseLong(auto_id), QueryConstants.EQUAL);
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
                            criteria = new Criteria(new Column("PKI_DIGICERT_ORDER_CUSTOMFIELDS", "ORDER_AUTO_ID"), Long.valueOf(auto_id), QueryConstants.EQUAL);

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
                queryImpl.addJoin(new Join("PKI_DIGICERT_USERS", "PKI_DIGICERTACCOUNTUSERMAPPING", new String[]{"AUTO_ID"}, new String[]{"AUTO_ID"}, Join.LEFT_JOIN));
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
                queryImpl.addJoin(new Join("PKI_DIGICERT_CONTAINERS", "PKI_DIGICERTACCOUNTCONTAINERMAPPING", new String[]{"AUTO_ID"}, new String[]{"AUTO_ID"}, Join.LEFT_JOIN));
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
                queryImpl.addJoin(new Join("PKI_DIGICERT_DOMAINS", "PKI_DIGICERTACCOUNTDOMAINMAPPING", new String[]{"AUTO_ID"}, new String[]{"AUTO_ID"}, Join.LEFT_JOIN));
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


     /**
      * Returns a map with "Status" ("Success" or "Failure") and a localized "Message". The key
      * must match a row in PKI_DIGICERT_ACCOUNT, because its account id and credential name are
      * read before the request is sent.
      */
     public HashMap populateOrganizationsTable(String key, String userName) {
        HashMap map = new HashMap();
        HashMap auditMap = new HashMap();
        PKIOperations.AuditTypes operation = null;
        // Starts as the failure reason. It changes only on the success paths, so an exception or a
        // response with neither "errors" nor "organizations" is audited as a failure.
        String reason = "digicert.organizations.failed";
        long doneBy = UserManagementUtil.getUserId(userName);
        String msg = "";
        String status = "Failure";
        String errorMessage = null;
        String key_params = null;
        String credName = null;
        JSONObject response = new JSONObject();
        HashMap accountMap = this.getLocalAccountId(key);
        String accountId = accountMap.get("accountId").toString();
        credName = accountMap.get("credName").toString();
        try {
            msg = I18N.getMsg(reason, new Object[]{});
            operation = PKIOperations.AuditTypes.DIGICERT_ORGANIZATIONS;
            Criteria criteria = null;
            String url = baseUrl +  "/organization?include_validation=true";
            response = getFromDigiCert(key, url);
            // All error messages are joined with commas. For example, errors "A" and "B" give
            // "A,B", which the audit later stores as "A,B::credName".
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
            } else  if(response.has("organizations")){
                key_params = credName;
                SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERT_ORGANIZATIONS"));
                queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ORGANIZATIONS", "*"));
                queryImpl.addSelectColumn(new Column("PKI_DIGICERTACCOUNTORGANIZATIONMAPPING", "*"));
                queryImpl.addJoin(new Join("PKI_DIGICERT_ORGANIZATIONS", "PKI_DIGICERTACCOUNTORGANIZATIONMAPPING", new String[]{"AUTO_ID"}, new String[]{"AUTO_ID"}, Join.LEFT_JOIN));
                DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);
                JSONArray orgArray = response.getJSONArray("organizations");
                if (orgArray.length() > 0) {
                    // The formats are created on every call instead of being shared. sourceFormat
                    // reads API timestamps as UTC, and localFormat uses the JVM default zone.
                    DateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); 
                    sourceFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    DateFormat localFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    for (int i = 0; i < orgArray.length(); i++) {
                        // A fresh data object is used for each organization, so each update writes
                        // only that organization's rows.
                        dobj = new WritableDataObject();
                        JSONObject org = orgArray.getJSONObject(i);
                        String id = org.get("id").toString();
                        String org_status = "";
                        String name = "";
                        String display_name = "";
                        boolean is_active = false;
                        String assumed_name = "";
                        String address = "";
                        String address2 = "";
                        String zip = "";
                        String city = "";
                        String state = "";
                        String country = "";
                        String telephone = "";
                        String container_id = "";
                        boolean is_hidden = false;
                        if (org.has("status") && org.get("status") != null) {
                            org_status = org.getString("status");
                        }
                        if (org.has("name") && org.get("name") != null) {
                            name = org.getString("name");
                        }
                        if (org.has("assumed_name") && org.get("assumed_name") != null) {
                            assumed_name = org.getString("assumed_name");
                        }
                        if (org.has("display_name") && org.get("display_name") != null) {
                            display_name = org.getString("display_name");
                        }
                        if (org.has("is_active") && org.get("is_active") != null) {
                            is_active = org.getBoolean("is_active");
                        }
                        if (org.has("address") && org.get("address") != null) {
                            address = org.getString("address");
                        }
                        if (org.has("address2") && org.get("address2") != null) {
                            address2 = org.getString("address2");
                        }
                        if (org.has("zip") && org.get("zip") != null) {
                            // toString accepts both numeric and string values for zip. The same
                            // applies to telephone and the container id.
                            zip = org.get("zip").toString();
                        }
                        if (org.has("city") && org.get("city") != null) {
                            city = org.getString("city");
                        }
                        if (org.has("state") && org.get("state") != null) {
                            state = org.getString("state");
                        }
                        if (org.has("country") && org.get("country") != null) {
                            country = org.getString("country");
                        }
                        if (org.has("telephone") && org.get("telephone") != null) {
                            telephone = org.get("telephone").toString();
                        }
                        if (org.has("container") && org.get("container") != null) {
                            JSONObject container = org.getJSONObject("container");
                            container_id = container.get("id").toString();
                        }
                        // The lookup is scoped by account. An organization that is already stored
                        // keeps its stored fields and validations. Only a missing link to this
                        // account is added.
                        HashMap isExistingMap = this.isDigicertOrganizationRowAlreadyExists(id, accountId);
                        boolean isExisting = Boolean.parseBoolean(isExistingMap.get("isExisting").toString());
                        if (isExisting) {
                            boolean isMappingRowExists = Boolean.parseBoolean(isExistingMap.get("isMappingRowExists").toString());
                            if (!isMappingRowExists) {
                                Row mappingRow = new Row("PKI_DIGICERTACCOUNTORGANIZATIONMAPPING");
                                String autoId = isExistingMap.get("autoId").toString();
                                mappingRow.set("ACCOUNT_ID_KMP", accountId);
                                mappingRow.set("AUTO_ID", autoId);
                                dobj.addRow(mappingRow);
                                PKILookupUtil.getPersistence().update(dobj);
                            }
                        } else {
                            Row orgRow = new Row("PKI_DIGICERT_ORGANIZATIONS");
                            orgRow.set("ADDRESS", address);
                            orgRow.set("ADDRESS2", address2);
                            orgRow.set("ASSUMED_NAME", assumed_name);
                            orgRow.set("CITY", city);
                            orgRow.set("CONTAINER_ID", container_id);
                            orgRow.set("COUNTRY", country);
                            orgRow.set("DISPLAY_NAME", display_name);
                            orgRow.set("ID", id);
                            orgRow.set("IS_ACTIVE", is_active);
                            // New organizations are always stored with IS_HIDDEN false.
                            orgRow.set("IS_HIDDEN", is_hidden);
                            orgRow.set("NAME", name);
                            orgRow.set("STATE", state);
                            orgRow.set("STATUS", org_status);
                            orgRow.set("TELEPHONE", telephone);
                            orgRow.set("ZIP", zip);
                            dobj.addRow(orgRow);
                            // The organization row must be written before its AUTO_ID is read.
                            // That AUTO_ID is the key that the mapping and validation rows refer
                            // to.
                            PKILookupUtil.getPersistence().update(dobj);
                            String auto_id = orgRow.get("AUTO_ID").toString();
                            Row mappingRow = new Row("PKI_DIGICERTACCOUNTORGANIZATIONMAPPING");
                            mappingRow.set("AUTO_ID", auto_id);
                            mappingRow.set("ACCOUNT_ID_KMP", accountId);
                            dobj.addRow(mappingRow);
                            PKILookupUtil.getPersistence().update(dobj);
                            // Validations are stored only when the organization row is new.
                            if (org.has("validations") && org.get("validations") != null) {
                                JSONArray validations = org.getJSONArray("validations");
                                for (int k = 0; k < validations.length(); k++) {
                                    Row validationRow = new Row("PKI_DIGICERT_ORGANIZATIONS_VALIDATION");
                                    JSONObject obj = validations.getJSONObject(k);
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
                                        // The UTC string is parsed to an instant, formatted in the
                                        // default zone and parsed back in that zone. For example,
                                        // 00:00:00 UTC becomes 05:30:00 in a UTC+5:30 JVM and
                                        // parses back to the same instant.
                                        Date utcDate = sourceFormat.parse(date_created);
                                        Date localDate = localFormat.parse(localFormat.format(utcDate));
                                        validationRow.set("DATE_CREATED", new Timestamp(localDate.getTime()));
                                    } else {
                                        // A missing date is stored as null instead of an empty
                                        // value.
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
                                    validationRow.set("ORG_ID", id);
                                    validationRow.set("ORG_AUTO_ID", auto_id);
                                    dobj.addRow(validationRow);
                                }
                                // All of one organization's validation rows are written in a
                                // single update.
                                PKILookupUtil.getPersistence().update(dobj);
                            }
                        }
                    }
                    // Success is reported only after every organization is processed. If an
                    // exception happens partway through, the organizations already written stay
                    // stored, but the call reports Failure.
                    status = "Success";
                    reason = "digicert.organizations.success";
                    msg = I18N.getMsg(reason, new Object[]{});
                } else {
                    // An empty organization list still counts as a success, with a message of its
                    // own.
                    status = "Success";
                    reason = "digicert.orgsimport.noorgs";
                    msg = I18N.getMsg(reason, new Object[]{});
                }
            }
        } catch (Exception ex) {
            // The exception is logged and not rethrown, so the audit entry and the result map are
            // still produced.
            logger.log(Level.INFO, "Exception in DigiCertImpl populateOrganizationsTable:", ex);
            if (debug) {
                logger.log(Level.INFO, MessageFormat.format("populateOrganizationsTable Response: {0} ", response), ex);
            }
        }
        // API error messages override the reason set earlier and are stored in the audit
        // parameters ahead of the credential name.
        if (errorMessage != null) {
            reason = "digicert.organizations.failed.error";
            key_params = errorMessage + "::" + credName;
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
     
     /**
      * Returns "accountId" and "credName" from the first account row that matches the key. Returns
      * null when no row matches or the lookup throws.
      */
     public HashMap getLocalAccountId(String key){
        HashMap returnMap = new HashMap();
        try{
            Criteria criteria = new Criteria(new Column("PKI_DIGICERT_ACCOUNT", "KEY"), key, QueryConstants.EQUAL);
            DataObject dobj = PKILookupUtil.getPersistence().get("PKI_DIGICERT_ACCOUNT", criteria);
            if(dobj.isEmpty()){
                return null;
            }
            Row accountRow = dobj.getFirstRow("PKI_DIGICERT_ACCOUNT");
            returnMap.put("accountId", accountRow.get("ACCOUNT_ID"));
            returnMap.put("credName", accountRow.get("CREDENTIAL_NAME"));
            return returnMap;
        } catch(Exception ex){
            logger.log(Level.INFO, "Unable to get account Id from PKI_DIGICERT_ACCOUNTS:",ex);
        }
        return null;
    }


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
                queryImpl.addJoin(new Join("PKI_DIGICERT_PRODUCTS", "PKI_DIGICERTACCOUNTPRODUCTMAPPING", new String[]{"AUTO_ID"}, new String[]{"AUTO_ID"}, Join.LEFT_JOIN));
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
                            Criteria criteria = new Criteria(new Column("PKI_DIGICERT_PRODUCTS", "NAME_ID"), name_id, QueryConstants.EQUAL);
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


    /**
     * Returns isExisting, plus productRow, isMappingRowExists and autoId when a product with this
     * NAME_ID is found. Only nameId and accountId affect the lookup. Callers must check for keys,
     * because a failure leaves the map empty or partly filled.
     */
    public HashMap isDigicertProductRowAlreadyExists(String nameId, String groupName, String name, String type, String validationType, String allowedValidity, String accountId) {

        //checks whether the digicert product row is already present in PKI_DIGICERT_PRODUCTS table

        HashMap returnMap = new HashMap();

        try {

            Criteria criteria = new Criteria(new Column("PKI_DIGICERT_PRODUCTS", "NAME_ID"), nameId, QueryConstants.EQUAL);
            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERT_PRODUCTS"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_PRODUCTS", "*"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERTACCOUNTPRODUCTMAPPING", "*"));
            queryImpl.addJoin(new Join("PKI_DIGICERT_PRODUCTS","PKI_DIGICERTACCOUNTPRODUCTMAPPING",new String[]{"AUTO_ID"},new String[]{"AUTO_ID"},Join.LEFT_JOIN));
            queryImpl.setCriteria(criteria);

            // One query fetches the product row and all of its mapping rows, for every account.
            // The account check below filters this result in memory and makes no second database
            // call.
            DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);

            // An empty result means no product matched NAME_ID, so the map then holds only
            // isExisting=false.
            if(dobj.isEmpty()) {
                returnMap.put("isExisting",false);
                return returnMap;
            }
            returnMap.put("isExisting",true);
            // Only one product row is read here. If several rows share a NAME_ID, the other rows
            // are not returned.
            Row productRow = dobj.getRow("PKI_DIGICERT_PRODUCTS");
            returnMap.put("productRow",productRow);

            // AUTO_ID is turned into a String, and that String is used both to filter the mapping
            // rows and as the returned autoId.
            String autoId = dobj.getRow("PKI_DIGICERT_PRODUCTS").get("AUTO_ID").toString();

            // Then look up the mapping row of the given account

            criteria = new Criteria(new Column("PKI_DIGICERTACCOUNTPRODUCTMAPPING", "ACCOUNT_ID_KMP"), accountId,QueryConstants.EQUAL);
            // Both conditions are needed because the fetched result holds the mapping rows of
            // every account for this AUTO_ID. Matching on AUTO_ID alone would report a mapping
            // that belongs to another account.
            criteria = criteria.and(new Criteria(new Column("PKI_DIGICERTACCOUNTPRODUCTMAPPING", "AUTO_ID"), autoId, QueryConstants.EQUAL));

            // Null here means the product exists but this account has no mapping row. The result
            // is then isExisting=true and isMappingRowExists=false.
            Row mappingRow = dobj.getRow("PKI_DIGICERTACCOUNTPRODUCTMAPPING",criteria);

            if(mappingRow !=null) {
                returnMap.put("isMappingRowExists", true);
            }
            else {
                returnMap.put("isMappingRowExists", false);
            }
            // autoId is returned whether or not a mapping exists, so a caller can map this account
            // to the existing row instead of inserting a duplicate.
            returnMap.put("autoId", autoId);
        }catch (Exception ex) {
            // If an exception is thrown after isExisting was set to true, the map can hold
            // isExisting=true with no autoId or isMappingRowExists.
            logger.log(Level.INFO,"Unable to check whether the product exists in KMP",ex);
        }
        return returnMap;
    }

    /**
     * Works like the product check but is keyed on the organization ID, and returns no row object.
     * The keys are isExisting, isMappingRowExists and autoId.
     */
    public HashMap isDigicertOrganizationRowAlreadyExists(String digicertOrgId,String accountId) {

        //checks whether the digicert organization row is already present in PKI_DIGICERT_ORGANIZATIONS

        HashMap returnMap = new HashMap();

        try {

            Criteria criteria = new Criteria(new Column("PKI_DIGICERT_ORGANIZATIONS", "ID"), digicertOrgId, QueryConstants.EQUAL);
            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERT_ORGANIZATIONS"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ORGANIZATIONS", "*"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERTACCOUNTORGANIZATIONMAPPING", "*"));
            queryImpl.addJoin(new Join("PKI_DIGICERT_ORGANIZATIONS","PKI_DIGICERTACCOUNTORGANIZATIONMAPPING",new String[]{"AUTO_ID"},new String[]{"AUTO_ID"},Join.LEFT_JOIN));
            queryImpl.setCriteria(criteria);

            DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);

            if(dobj.isEmpty()) {
                returnMap.put("isExisting",false);
                return returnMap;
            }
            returnMap.put("isExisting",true);

            // As in the product check, only one organization row is read, and its AUTO_ID is used
            // as a String.
            String autoId = dobj.getRow("PKI_DIGICERT_ORGANIZATIONS").get("AUTO_ID").toString();

            // Then look up the mapping row of the given account

            criteria = new Criteria(new Column("PKI_DIGICERTACCOUNTORGANIZATIONMAPPING", "ACCOUNT_ID_KMP"), accountId,QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(new Column("PKI_DIGICERTACCOUNTORGANIZATIONMAPPING", "AUTO_ID"), autoId, QueryConstants.EQUAL));

            Row mappingRow = dobj.getRow("PKI_DIGICERTACCOUNTORGANIZATIONMAPPING",criteria);

            if(mappingRow !=null) {
                returnMap.put("isMappingRowExists", true);
            }
            else {
                returnMap.put("isMappingRowExists", false);
            }
            returnMap.put("autoId", autoId);
        }catch (Exception ex) {
            logger.log(Level.INFO,"Unable to check whether the digicert organization exists in KMP",ex);
        }
        return returnMap;
    }

    /**
     * Works like the organization check, for a domain ID and the domain mapping table.
     */
    public HashMap isDigicertDomainRowAlreadyExists(String digicertDomainId,String accountId) {

        //checks whether the digicert domain row is already present in PKI_DIGICERT_DOMAINS

        HashMap returnMap = new HashMap();

        try {

            Criteria criteria = new Criteria(new Column("PKI_DIGICERT_DOMAINS", "ID"), digicertDomainId, QueryConstants.EQUAL);
            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERT_DOMAINS"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_DOMAINS", "*"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERTACCOUNTDOMAINMAPPING", "*"));
            queryImpl.addJoin(new Join("PKI_DIGICERT_DOMAINS","PKI_DIGICERTACCOUNTDOMAINMAPPING",new String[]{"AUTO_ID"},new String[]{"AUTO_ID"},Join.LEFT_JOIN));
            queryImpl.setCriteria(criteria);

            DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);

            if(dobj.isEmpty()) {
                returnMap.put("isExisting",false);
                return returnMap;
            }
            returnMap.put("isExisting",true);

            String autoId = dobj.getRow("PKI_DIGICERT_DOMAINS").get("AUTO_ID").toString();

            // Then look up the mapping row of the given account

            criteria = new Criteria(new Column("PKI_DIGICERTACCOUNTDOMAINMAPPING", "ACCOUNT_ID_KMP"), accountId,QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(new Column("PKI_DIGICERTACCOUNTDOMAINMAPPING", "AUTO_ID"), autoId, QueryConstants.EQUAL));

            Row mappingRow = dobj.getRow("PKI_DIGICERTACCOUNTDOMAINMAPPING",criteria);

            if(mappingRow !=null) {
                returnMap.put("isMappingRowExists", true);
            }
            else {
                returnMap.put("isMappingRowExists", false);
            }
            returnMap.put("autoId", autoId);
        }catch (Exception ex) {
            logger.log(Level.INFO,"Unable to check whether the digicert organization exists in KMP",ex);
        }
        return returnMap;
    }

    /**
     * Works like the organization check, but matches USER_ID instead of ID.
     */
    public HashMap isDigicertUserRowAlreadyExists(String userId,String accountId) {

        //checks whether the digicert user row is already present in PKI_DIGICERT_USERS

        HashMap returnMap = new HashMap();

        try {

            Criteria criteria = new Criteria(new Column("PKI_DIGICERT_USERS", "USER_ID"), userId, QueryConstants.EQUAL);
            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERT_USERS"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_USERS", "*"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERTACCOUNTUSERMAPPING", "*"));
            queryImpl.addJoin(new Join("PKI_DIGICERT_USERS","PKI_DIGICERTACCOUNTUSERMAPPING",new String[]{"AUTO_ID"},new String[]{"AUTO_ID"},Join.LEFT_JOIN));
            queryImpl.setCriteria(criteria);

            DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);

            if(dobj.isEmpty()) {
                returnMap.put("isExisting",false);
                return returnMap;
            }
            returnMap.put("isExisting",true);

            String autoId = dobj.getRow("PKI_DIGICERT_USERS").get("AUTO_ID").toString();

            // Then look up the mapping row of the given account

            criteria = new Criteria(new Column("PKI_DIGICERTACCOUNTUSERMAPPING", "ACCOUNT_ID_KMP"), accountId,QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(new Column("PKI_DIGICERTACCOUNTUSERMAPPING", "AUTO_ID"), autoId, QueryConstants.EQUAL));

            Row mappingRow = dobj.getRow("PKI_DIGICERTACCOUNTUSERMAPPING",criteria);

            if(mappingRow !=null) {
                returnMap.put("isMappingRowExists", true);
            }
            else {
                returnMap.put("isMappingRowExists", false);
            }
            returnMap.put("autoId", autoId);
        }catch (Exception ex) {
            logger.log(Level.INFO,"Unable to check whether the digicert organization exists in KMP",ex);
        }
        return returnMap;
    }

    /**
     * Works like the organization check, for a container ID and the container mapping table.
     */
    public HashMap isDigicertContainerRowAlreadyExists(String containerId,String accountId) {

        //checks whether the digicert container row is already present in PKI_DIGICERT_CONTAINERS

        HashMap returnMap = new HashMap();

        try {

            Criteria criteria = new Criteria(new Column("PKI_DIGICERT_CONTAINERS", "ID"), containerId, QueryConstants.EQUAL);
            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERT_CONTAINERS"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_CONTAINERS", "*"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERTACCOUNTCONTAINERMAPPING", "*"));
            queryImpl.addJoin(new Join("PKI_DIGICERT_CONTAINERS","PKI_DIGICERTACCOUNTCONTAINERMAPPING",new String[]{"AUTO_ID"},new String[]{"AUTO_ID"},Join.LEFT_JOIN));
            queryImpl.setCriteria(criteria);

            DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);

            if(dobj.isEmpty()) {
                returnMap.put("isExisting",false);
                return returnMap;
            }
            returnMap.put("isExisting",true);

            String autoId = dobj.getRow("PKI_DIGICERT_CONTAINERS").get("AUTO_ID").toString();

            // Then look up the mapping row of the given account

            criteria = new Criteria(new Column("PKI_DIGICERTACCOUNTCONTAINERMAPPING", "ACCOUNT_ID_KMP"), accountId,QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(new Column("PKI_DIGICERTACCOUNTCONTAINERMAPPING", "AUTO_ID"), autoId, QueryConstants.EQUAL));

            Row mappingRow = dobj.getRow("PKI_DIGICERTACCOUNTCONTAINERMAPPING",criteria);

            if(mappingRow !=null) {
                returnMap.put("isMappingRowExists", true);
            }
            else {
                returnMap.put("isMappingRowExists", false);
            }
            returnMap.put("autoId", autoId);
        }catch (Exception ex) {
            logger.log(Level.INFO,"Unable to check whether the digicert organization exists in KMP",ex);
        }
        return returnMap;
    }

    /**
     * Works like the organization check, but matches ORDER_ID. The mapping table here is
     * PKI_DIGICERTACCOUNTORDERSMAPPING, with a plural ORDERS.
     */
    public HashMap isDigicertOrderRowAlreadyExists(String orderId,String accountId) {

        //checks whether the order row is already present in PKI_DIGICERT_ORDERS table
        HashMap returnMap = new HashMap();

        try {

            Criteria criteria = new Criteria(new Column("PKI_DIGICERT_ORDERS", "ORDER_ID"), orderId, QueryConstants.EQUAL);
            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERT_ORDERS"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ORDERS", "*"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERTACCOUNTORDERSMAPPING", "*"));
            queryImpl.addJoin(new Join("PKI_DIGICERT_ORDERS","PKI_DIGICERTACCOUNTORDERSMAPPING",new String[]{"AUTO_ID"},new String[]{"AUTO_ID"},Join.LEFT_JOIN));
            queryImpl.setCriteria(criteria);

            DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);

            if(dobj.isEmpty()) {
                returnMap.put("isExisting",false);
                return returnMap;
            }
            returnMap.put("isExisting",true);

            String autoId = dobj.getRow("PKI_DIGICERT_ORDERS").get("AUTO_ID").toString();

            // Then look up the mapping row of the given account

            criteria = new Criteria(new Column("PKI_DIGICERTACCOUNTORDERSMAPPING", "ACCOUNT_ID_KMP"), accountId,QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(new Column("PKI_DIGICERTACCOUNTORDERSMAPPING", "AUTO_ID"), autoId, QueryConstants.EQUAL));

            Row mappingRow = dobj.getRow("PKI_DIGICERTACCOUNTORDERSMAPPING",criteria);

            if(mappingRow !=null) {
                returnMap.put("isMappingRowExists", true);
            }
            else {
                returnMap.put("isMappingRowExists", false);
            }
            returnMap.put("autoId", autoId);
        }catch (Exception ex) {
            logger.log(Level.INFO,"Unable to check whether the digicert order exists in KMP",ex);
        }
        return returnMap;
    }

    /**
     * Lists every account mapped to this product AUTO_ID. It returns credIds, a list of
     * ACCOUNT_ID_KMP strings, and credNames, the matching CREDENTIAL_NAME values joined with ", ".
     * If nothing is mapped, it returns an empty list and "-".
     */
    public HashMap getCredAssociatedWithProducts(String autoId){

        HashMap returnMap = new HashMap();
        try {

            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERTACCOUNTPRODUCTMAPPING"));

            queryImpl.addSelectColumn(new Column("PKI_DIGICERTACCOUNTPRODUCTMAPPING", "*"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ACCOUNT","ACCOUNT_ID"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ACCOUNT","CREDENTIAL_NAME"));
            // This join links each mapping row to its account row, so the account's credential
            // name arrives in the same query.
            queryImpl.addJoin(new Join("PKI_DIGICERTACCOUNTPRODUCTMAPPING", "PKI_DIGICERT_ACCOUNT", new String[]{"ACCOUNT_ID_KMP"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));

            Criteria accountCriteria = new Criteria(new Column("PKI_DIGICERTACCOUNTPRODUCTMAPPING","AUTO_ID"),autoId, QueryConstants.EQUAL);
            queryImpl.setCriteria(accountCriteria);
            DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);

            Iterator itr;
            Row mappingRow;
            // "-" is the value shown when no account is mapped. The first name found replaces it,
            // and later names are appended. For example, accounts 3 and 7 with names "Prod" and
            // "Test" give credIds [3, 7] and credNames "Prod, Test", in iteration order.
            String credNames = "-";
            ArrayList credIds = new ArrayList();


            if(!dobj.isEmpty()){

                itr = dobj.getRows("PKI_DIGICERTACCOUNTPRODUCTMAPPING");

                while(itr.hasNext()){
                    mappingRow = (Row) itr.next();
                    String accountId = mappingRow.get("ACCOUNT_ID_KMP").toString();

                    Criteria criteria = new Criteria(new Column("PKI_DIGICERT_ACCOUNT","ACCOUNT_ID"),accountId,QueryConstants.EQUAL);
                    // The account row is found in memory among the rows already fetched. If it is
                    // not there, the next line throws, and the map comes back without credIds or
                    // credNames.
                    Row accountRow = dobj.getRow("PKI_DIGICERT_ACCOUNT",criteria);
                    String credName = accountRow.get("CREDENTIAL_NAME").toString();
                    if(credNames.equals("-")){
                        credNames = credName;
                    }else{
                        credNames = credNames+", "+credName;
                    }
                    credIds.add(accountId);
                }
            }
            returnMap.put("credIds",credIds);
            returnMap.put("credNames",credNames);

        }catch(Exception ex){
            // On failure both keys are missing, not set to their empty defaults.
            logger.log(Level.INFO,"Unable to get credentails associated with the products");
        }
        return returnMap;
    }

    /**
     * Works like getCredAssociatedWithProducts, but for the domain mapping table.
     */
    public HashMap getCredAssociatedWithDomains(String autoId){

        HashMap returnMap = new HashMap();
        try {

            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERTACCOUNTDOMAINMAPPING"));

            queryImpl.addSelectColumn(new Column("PKI_DIGICERTACCOUNTDOMAINMAPPING", "*"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ACCOUNT","ACCOUNT_ID"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ACCOUNT","CREDENTIAL_NAME"));
            queryImpl.addJoin(new Join("PKI_DIGICERTACCOUNTDOMAINMAPPING", "PKI_DIGICERT_ACCOUNT", new String[]{"ACCOUNT_ID_KMP"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));

            Criteria accountCriteria = new Criteria(new Column("PKI_DIGICERTACCOUNTDOMAINMAPPING","AUTO_ID"),autoId, QueryConstants.EQUAL);
            queryImpl.setCriteria(accountCriteria);
            DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);

            Iterator itr;
            Row mappingRow;
            // "-" stays when no account is mapped. Otherwise the names are joined with ", " in
            // iteration order.
            String credNames = "-";
            ArrayList credIds = new ArrayList();


            if(!dobj.isEmpty()){

                itr = dobj.getRows("PKI_DIGICERTACCOUNTDOMAINMAPPING");

                while(itr.hasNext()){
                    mappingRow = (Row) itr.next();
                    String accountId = mappingRow.get("ACCOUNT_ID_KMP").toString();

                    Criteria criteria = new Criteria(new Column("PKI_DIGICERT_ACCOUNT","ACCOUNT_ID"),accountId,QueryConstants.EQUAL);
                    Row accountRow = dobj.getRow("PKI_DIGICERT_ACCOUNT",criteria);
                    String credName = accountRow.get("CREDENTIAL_NAME").toString();
                    if(credNames.equals("-")){
                        credNames = credName;
                    }else{
                        credNames = credNames+", "+credName;
                    }
                    credIds.add(accountId);
                }
            }
            returnMap.put("credIds",credIds);
            returnMap.put("credNames",credNames);

        }catch(Exception ex){
            logger.log(Level.INFO,"Unable to get credentails associated with the domains");
        }
        return returnMap;
    }

    /**
     * Works like getCredAssociatedWithProducts, but for the organization mapping table.
     */
    public HashMap getCredAssociatedWithOrganizations(String autoId){

        HashMap returnMap = new HashMap();
        try {

            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERTACCOUNTORGANIZATIONMAPPING"));

            queryImpl.addSelectColumn(new Column("PKI_DIGICERTACCOUNTORGANIZATIONMAPPING", "*"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ACCOUNT","ACCOUNT_ID"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ACCOUNT","CREDENTIAL_NAME"));
            queryImpl.addJoin(new Join("PKI_DIGICERTACCOUNTORGANIZATIONMAPPING", "PKI_DIGICERT_ACCOUNT", new String[]{"ACCOUNT_ID_KMP"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));

            Criteria accountCriteria = new Criteria(new Column("PKI_DIGICERTACCOUNTORGANIZATIONMAPPING","AUTO_ID"),autoId, QueryConstants.EQUAL);
            queryImpl.setCriteria(accountCriteria);
            DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);

            Iterator itr;
            Row mappingRow;
            // "-" stays when no account is mapped. Otherwise the names are joined with ", " in
            // iteration order.
            String credNames = "-";
            ArrayList credIds = new ArrayList();


            if(!dobj.isEmpty()){

                itr = dobj.getRows("PKI_DIGICERTACCOUNTORGANIZATIONMAPPING");

                while(itr.hasNext()){
                    mappingRow = (Row) itr.next();
                    String accountId = mappingRow.get("ACCOUNT_ID_KMP").toString();

                    Criteria criteria = new Criteria(new Column("PKI_DIGICERT_ACCOUNT","ACCOUNT_ID"),accountId,QueryConstants.EQUAL);
                    Row accountRow = dobj.getRow("PKI_DIGICERT_ACCOUNT",criteria);
                    String credName = accountRow.get("CREDENTIAL_NAME").toString();
                    if(credNames.equals("-")){
                        credNames = credName;
                    }else{
                        credNames = credNames+", "+credName;
                    }
                    credIds.add(accountId);
                }
            }
            returnMap.put("credIds",credIds);
            returnMap.put("credNames",credNames);

        }catch(Exception ex){
            logger.log(Level.INFO,"Unable to get credentails associated with the domains");
        }
        return returnMap;
    }

    
    /**
     * Returns "credIds" as a list of ACCOUNT_ID_KMP values and "credNames" joined by ", ", e.g.
     * "A, B". With no mapping rows these are an empty list and "-". Any exception leaves the map
     * empty, so both keys can be absent.
     */
    public HashMap getCredAssociatedWithOrders(String autoId){
        HashMap returnMap = new HashMap();
        try {
            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERTACCOUNTORDERSMAPPING"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERTACCOUNTORDERSMAPPING", "*"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ACCOUNT", "ACCOUNT_ID"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ACCOUNT", "CREDENTIAL_NAME"));
            queryImpl.addJoin(new Join("PKI_DIGICERTACCOUNTORDERSMAPPING", "PKI_DIGICERT_ACCOUNT", new String[]{"ACCOUNT_ID_KMP"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
            Criteria accountCriteria = new Criteria(new Column("PKI_DIGICERTACCOUNTORDERSMAPPING", "AUTO_ID"), autoId, QueryConstants.EQUAL);
            queryImpl.setCriteria(accountCriteria);
            DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);
            String credNames = "-";
            ArrayList credIds = new ArrayList();
            if(!dobj.isEmpty()){
                Iterator itr = dobj.getRows("PKI_DIGICERTACCOUNTORDERSMAPPING");
                while(itr.hasNext()){
                    Row mappingRow = (Row)itr.next();
                    String accountId = mappingRow.get("ACCOUNT_ID_KMP").toString();
                    Criteria criteria = new Criteria(new Column("PKI_DIGICERT_ACCOUNT","ACCOUNT_ID") , accountId,QueryConstants.EQUAL);
                    // The account row comes from the joined result already in memory, so no extra
                    // query runs per mapping row.
                    Row accountRow = dobj.getRow("PKI_DIGICERT_ACCOUNT",criteria);
                    String credName = accountRow.get("CREDENTIAL_NAME").toString();
                    if (credNames.equals("-")) {
                        credNames = credName;
                    }
                    else {
                        credNames = credNames + ", " +credName;
                    }
                    credIds.add(accountId);
                }
            }
            returnMap.put("credIds", credIds);
            returnMap.put("credNames", credNames);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Unable to get credentails associated with the domains");
        }
        return returnMap;
    }
    
    
    public HashMap deleteDigicertCredentials(String credId[],String userName) throws Exception{
        HashMap returnMap = new HashMap();
        
        // Outside KMP, only users holding the DigiCert role may delete. This early reply uses the
        // "Status" and "Message" keys, while the paths below use "isSuccess" and "message".
        if(!PKIClientUtil.isKMP && !AuthUtil.getUserCredential().getRoles().contains("DigiCert")){
            returnMap.put("Status", "Failure");
            returnMap.put("Message", "Cannot retrive the credentials ");
            return returnMap;
        }
        
        HashMap auditMap = new HashMap();
        PKIOperations.AuditTypes operation = PKIOperations.AuditTypes.DIGICERT_CRED_DELETE;
        auditMap.put("operation", operation);
        auditMap.put("userName", userName);
        
        try{
            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERT_ACCOUNT"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ACCOUNT", "*"));
            Criteria credIdCriteria = new Criteria(new Column("PKI_DIGICERT_ACCOUNT", "ACCOUNT_ID"), credId, QueryConstants.IN);
            queryImpl.setCriteria(credIdCriteria);
            DataObject dobj = PKILookupUtil.getPersistence().get(queryImpl);
            // When no account matches, returnMap stays empty and the audit is still written,
            // without a reason or key_params.
            if(!dobj.isEmpty()){
                
                Iterator itr = dobj.getRows("PKI_DIGICERT_ACCOUNT");
                // Names are gathered before deleteRows because the rows leave the DataObject
                // afterwards. Names "A" and "B" give "A,B", with no space.
                String credNames = "";
                while(itr.hasNext()){
                    Row credRow = (Row)itr.next();
                    String credName = credRow.get("CREDENTIAL_NAME").toString();
                    if(!credNames.equals("")) credNames += ",";
                    credNames += credName;
                }
            
                // The same criteria that selected the rows drives the delete, so only the rows
                // just read and named are removed. The removal is stored only by the update call
                // that follows.
                dobj.deleteRows("PKI_DIGICERT_ACCOUNT", credIdCriteria);
                PKILookupUtil.getPersistence().update(dobj);
                returnMap.put("isSuccess", true);
                returnMap.put("message", I18N.getMsg("pki.digi.cred.deleted", new Object[]{credNames}));
                auditMap.put("reason", "pki.digi.cred.deleted");
                auditMap.put("key_params", credNames);
            }
        }catch(Exception ex){
            returnMap.put("isSuccess", false);
            returnMap.put("message", I18N.getMsg("pki.digi.cred.delete.failed", new Object[0]));
            auditMap.put("reason", "pki.digi.cred.delete.failed");
        }
        // Reached on success, failure and no-match paths alike, so every delete attempt is
        // audited.
        AuditAPI.getInstance().populatePKIAudit(auditMap);
        return returnMap;
    }
    
    
    public String getDigicertOrderIdFromAutoId(String autoId){
        try{
            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERT_ORDERS"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ORDERS", "AUTO_ID"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ORDERS", "ORDER_ID"));
            queryImpl.setCriteria( new Criteria(new Column("PKI_DIGICERT_ORDERS", "AUTO_ID"), autoId, QueryConstants.EQUAL));
            DataObject  dobj = PKILookupUtil.getPersistence().get(queryImpl);
            // Returns null both when no order has this auto id and when the lookup throws.
            if(dobj.isEmpty())       return null;
            return dobj.getFirstRow("PKI_DIGICERT_ORDERS").get("ORDER_ID").toString();
        }catch(Exception ex){
            logger.log(Level.INFO, "Unable to get DigiCert order ID from auto ID: {0}", ex);
        }
        return null;
    }
    
    
    public String getDigicertCredIdFromOrders(String orderId,String userName){
        try{
            String userRole = UserManagementUtil.getInstance().getUserRoleForUser(userName);
            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERT_ORDERS"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERT_ORDERS", "AUTO_ID"));
            queryImpl.addSelectColumn(new Column("PKI_DIGICERTACCOUNTORDERSMAPPING", "*"));
            queryImpl.addJoin(new Join("PKI_DIGICERT_ORDERS", "PKI_DIGICERTACCOUNTORDERSMAPPING", new String[]{"AUTO_ID"},new String[]{"AUTO_ID"},Join.INNER_JOIN));
            Criteria criteria = new Criteria(new Column("PKI_DIGICERT_ORDERS", "ORDER_ID"), orderId, QueryConstants.EQUAL);
            // Non-administrators only match orders whose LOGINID is their own, so another user's
            // order yields null.
            if (!userRole.equals("Administrator")) {
                criteria = criteria.and(new Criteria(new Column("PKI_DIGICERT_ORDERS", "LOGINID"), UserManagementUtil.getInstance().getLoginID(userName), QueryConstants.EQUAL));
            }
            queryImpl.setCriteria( criteria);
            DataObject  dobj = PKILookupUtil.getPersistence().get(queryImpl);
            if(dobj.isEmpty())       return null;
            // Ids are joined with "," and no space, e.g. "3,7".
            Iterator itr = dobj.getRows("PKI_DIGICERTACCOUNTORDERSMAPPING");
            String credIds = "";
            while(itr.hasNext()){
                Row mappingRow = (Row)itr.next();
                String credId = mappingRow.get("ACCOUNT_ID_KMP").toString();
                if(!credIds.equals(""))  credIds = credIds + ",";
                credIds = credIds + credId;
            }
            return credIds;
        }catch(Exception ex){
            logger.log(Level.INFO, "Unable to get digicert credential Id from order Id");
        }
        return null;
    }
    
    
    /**
     * Returns true when a credential with this exact name already exists, meaning true signals the
     * name is unavailable.
     */
    public boolean digiCredAvailability(String credName){
        try{
            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_DIGICERT_ACCOUNT"));
            queryImpl.addSelectColumn(new Column ("PKI_DIGICERT_ACCOUNT", "*"));
            Criteria criteria = new Criteria(new Column("PKI_DIGICERT_ACCOUNT", "CREDENTIAL_NAME"), credName, QueryConstants.EQUAL);
            queryImpl.setCriteria(criteria);
            DataObject  dobj = PKILookupUtil.getPersistence().get(queryImpl);
            if(!dobj.isEmpty())     return true;
            else                    return false;
        }catch(Exception ex){
            logger.log(Level.INFO, "Unable to check whether the digicert credential name is already taken");
        }
        // A failed lookup reports the name as taken, so a new credential is never created under a
        // name whose uniqueness could not be checked.
        return true;
    }
    
    public void exportDigiCertOrderPrivateKey(ApiRequestParams params) throws Exception{
        // This parse is outside the try. A missing or non-numeric ORDER_ID throws to the caller,
        // and no audit is written.
        Long orderId = Long.valueOf(params.request.getParameter("ORDER_ID"));
        HashMap auditMap = new HashMap();
        // The audit user comes from the API login rather than from a parameter.
        auditMap.put("userName", PKIApiAuthentication.getInstance().getLoginName());
        try{
            auditMap.put("operation", PKIOperations.AuditTypes.DIGICERT_EXPORT_PRIVATEKEY);
            Criteria criteria = new Criteria(new Column("PKI_DIGICERT_ORDERS", "ORDER_ID"), orderId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(new Column("PKI_DIGICERT_ORDER_CERTIFICATES", "CERTIFICATE_ISSUANCE_TYPE"), "primary", QueryConstants.EQUAL));
            criteria = AuditAPI.getInstance().getLoggedInUserCriteriaForPMP_KMPExceptAdmin(criteria, new Column("PKI_DIGICERT_ORDERS", "LOGINID"));
            SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("PKI_DIGICERT_ORDERS"));
            selectQuery.addSelectColumn(new Column("PKI_DIGICERT_ORDERS","AUTO_ID"));
            selectQuery.addSelectColumn(new Column("PKI_DIGICERT_ORDERS","LOGINID"));
            selectQuery.addSelectColumn(new Column("PKI_DIGICERT_ORDERS", "ORDER_ID"));
            selectQuery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES","AUTO_ID"));
            selectQuery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES","ORDER_AUTO_ID"));
            selectQuery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES","COMMON_NAME"));
            selectQuery.addSelectColumn(new Column("PKI_DIGICERT_ORDER_CERTIFICATES","KEY_CONTENT"));
            selectQuery.addJoin(new Join("PKI_DIGICERT_ORDERS","PKI_DIGICERT_ORDER_CERTIFICATES", new String[]{"AUTO_ID"},new String[]{"ORDER_AUTO_ID"},Join.LEFT_JOIN));
            selectQuery.setCriteria(criteria);
            DataObject dataObject = PKILookupUtil.getPersistence().get(selectQuery);
            // The key of the order's current (primary) certificate is exported.
            Row row =  dataObject.getFirstRow("PKI_DIGICERT_ORDER_CERTIFICATES");
            String keyContent = KMPMgmtUtil.decryptKey(row.get("KEY_CONTENT"));
            String commonName = row.get("COMMON_NAME").toString();
            SimpleDateFormat sdf = new SimpleDateFormat("MM_dd_H_mm_ss");
            Date date = new Date();
            String time=sdf.format(date);
            String fileName = commonName+"_"+time+".key";
            File file = PKIServerUtil.createTextFile(fileName, keyContent);
            PKIServerUtil.textFileDownload(params, fileName, file);
            auditMap.put("key_params",commonName);
            auditMap.put("reason", "ca.exportprivatekey.success");
            // The success audit is written only after the download call returns. Any exception in
            // the block is logged and nothing is audited.
            AuditAPI.getInstance().populatePKIAudit(auditMap);
        }
        catch(Exception e){
            logger.log(Level.INFO,"Exception in DigiCertImpl exportPrivateKey:",e);
        }
        
    }
    
        public void exportDigiCertOrderCertVersion(ApiRequestParams params){
        Long versionId = Long.valueOf(params.request.getParameter("versionId"));
        if(versionId==null){
            return;
        }
        // The criteria are built outside the try, so exceptions raised while building them reach
        // the caller.
        Criteria criteria = new Criteria(new Column("PKI_DigiCertOrderCertificateVersionMap","VERSION_ID"), versionId, QueryConstants.EQUAL);
        criteria = AuditAPI.getInstance().getLoggedInUserCriteriaForPMP_KMPExceptAdmin(criteria, new Column("PKI_DIGICERT_ORDERS","LOGINID"),PKIApiAuthentication.getInstance().getLoginName());
        try{
            SelectQuery sq = new SelectQueryImpl(Table.getTable("PKI_DIGICERT_ORDERS"));
            sq.addSelectColumn(Column.getColumn("PKI_DIGICERT_ORDERS", "AUTO_ID", "PKI_DIGICERT_ORDERS.AUTO_ID"));
            sq.addSelectColumn(Column.getColumn("PKI_DIGICERT_ORDERS","LOGINID"));
            sq.addSelectColumn(Column.getColumn("PKI_DIGICERT_ORDER_CERTIFICATES", "AUTO_ID", "PKI_DIGICERT_ORDER_CERTIFICATES.AUTO_ID"));
            sq.addSelectColumn(Column.getColumn("PKI_DIGICERT_ORDER_CERTIFICATES", "ORDER_AUTO_ID"));
            sq.addSelectColumn(Column.getColumn("PKI_DigiCertOrderCertificateVersionMap", "*"));
            sq.addJoin(new Join("PKI_DIGICERT_ORDERS", "PKI_DIGICERT_ORDER_CERTIFICATES", new String[] {"AUTO_ID"}, new String[] {"ORDER_AUTO_ID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("PKI_DIGICERT_ORDER_CERTIFICATES", "PKI_DigiCertOrderCertificateVersionMap", new String[] {"AUTO_ID"}, new String[] {"AUTO_ID"}, Join.INNER_JOIN));
            sq.setCriteria(criteria);
            DataObject dobj = PKILookupUtil.getPersistence().get(sq);
            // Nothing is exported when the version is not visible to the logged-in user
            if(dobj.isEmpty())
                return;
        }
        catch(Exception e){
            logger.log(Level.INFO,"Exception in exportDigiCertOrderCertVersion in dataobject retrieval:",e);
            return;
        }
            // Runs only once the version query returned rows for this user. It sits outside the
            // try, so export failures reach the caller.
            InventoryAPI.getInstance().exportCertificateVersion(params, versionId, PKIOperations.AuditTypes.DIGICERT_EXPORT_CERTIFICATE, "ca.exportcertificate.success", ".cer", "DigiCert");
    }

    /**
     * The dispatcher's calls, /pkiapi/digicert/<apiName> (POST), for the caller: each job above
     * with the request parameters it reads (OrderId and Comments where it takes them as
     * arguments), answered with its result as JSON; the exports answer with the file.
     */
    public void processRequest(ApiRequestParams params) throws Exception {
        String loginName = PKIApiAuthentication.getInstance().getLoginName();
        String api = params.apiName;
        String orderId = params.request.getParameter("OrderId");
        String credId = params.request.getParameter("credId");
        HashMap map = new HashMap();
        if (api.equalsIgnoreCase("addDigiCertAccount")) {
            map = addDigiCertAccount(params.request.getParameter("key"), params.request.getParameter("credName"), Boolean.parseBoolean(params.request.getParameter("isUpdate")), credId, loginName);
        } else if (api.equalsIgnoreCase("getDigicertCredentailsList")) {
            map = getDigicertCredentailsList(credId);
        } else if (api.equalsIgnoreCase("deleteDigicertCredentials")) {
            map = deleteDigicertCredentials(params.request.getParameterValues("credId"), loginName);
        } else if (api.equalsIgnoreCase("getDigiCertProductsList")) {
            map = getDigiCertProductsList();
        } else if (api.equalsIgnoreCase("getDigiCertDomainsList")) {
            map = getDigiCertDomainsList();
        } else if (api.equalsIgnoreCase("getDigiCertOrgsList")) {
            map = getDigiCertOrgsList();
        } else if (api.equalsIgnoreCase("getContainersList")) {
            map = getContainersList(credId);
        } else if (api.equalsIgnoreCase("addOrganization")) {
            map = addOrganization(params);
        } else if (api.equalsIgnoreCase("getNewOrderView")) {
            map = getNewOrderView(Boolean.parseBoolean(params.request.getParameter("IsRenewOrder")), params.request.getParameter("OldOrderID"),
                    new Criteria(new Column("PKI_DIGICERT_PRODUCTS", "TYPE"), params.request.getParameter("ProductType"), QueryConstants.EQUAL), credId, loginName);
        } else if (api.equalsIgnoreCase("getRenewOrderDetails")) {
            map = getRenewOrderDetails(orderId, loginName);
        } else if (api.equalsIgnoreCase("createOrder")) {
            map = createOrder(params, null, PKIOperations.AuditTypes.ADD_NEW_CERTIFICATE, loginName);
        } else if (api.equalsIgnoreCase("reissueView")) {
            map = reissueView(orderId, loginName);
        } else if (api.equalsIgnoreCase("reissue")) {
            map = reissue(params);
        } else if (api.equalsIgnoreCase("cancelOrder")) {
            map = cancelOrder(orderId, params.request.getParameter("Comments"), loginName);
        } else if (api.equalsIgnoreCase("revoke")) {
            map = revoke(orderId, params.request.getParameter("Comments"), loginName);
        } else if (api.equalsIgnoreCase("getOrderCompleteStatus")) {
            map = getOrderCompleteStatus(orderId, loginName);
        } else if (api.equalsIgnoreCase("updateOrderStatus")) {
            map = updateOrderStatus(orderId, loginName);
        } else if (api.equalsIgnoreCase("getOrderDetails")) {
            map = getOrderDetails(orderId, loginName);
        } else if (api.equalsIgnoreCase("getOrdersList")) {
            map = getOrdersList(null);
        } else if (api.equalsIgnoreCase("getOrdersReportList")) {
            HashMap<String, String> filters = new HashMap<String, String>();
            for (String name : java.util.Collections.list(params.request.getParameterNames())) {
                filters.put(name, params.request.getParameter(name));
            }
            map = getOrdersReportList(filters, loginName);
        } else if (api.equalsIgnoreCase("deleteOrders")) {
            map = deleteOrders(orderId, loginName);
        } else if (api.equalsIgnoreCase("getExistingOrders")) {
            map = getExistingOrders(params);
        } else if (api.equalsIgnoreCase("digiCertProductAgreementConsent")) {
            boolean consented = digiCertProductAgreementConsent(params.request.getParameter("ProductCode"), loginName, orderId, params.request.getParameter("new_auto_id"));
            map.put("Status", consented ? "Success" : "Failure");
        } else if (api.equalsIgnoreCase("exportDigiCertOrderPrivateKey")) {
            exportDigiCertOrderPrivateKey(params);
            return;
        } else if (api.equalsIgnoreCase("exportDigiCertOrderCertVersion")) {
            exportDigiCertOrderCertVersion(params);
            return;
        } else {
            return;
        }
        JsonResponse.getInstance().sendMapResponse(params, map);
    }

    public void processGet(ApiRequestParams params) throws Exception {
    }

    public void processPut(ApiRequestParams params) throws Exception {
    }

    public void processDelete(ApiRequestParams params) throws Exception {
    }
}

/*
 * Runs the server side of remote certificate agents: registering them against per-user install
 * keys, checking their auth tokens, queuing jobs in PKI_KMPJobQueue, answering their polls,
 * serving certificate, key, keystore and CSR bytes, and turning their replies into audit and
 * deployment-report rows. A job is inserted by addAgentJob, then picked oldest-first and marked
 * pulled by getJobs through getOPJobsFromQueue. It is then converted to a JSON instruction, often
 * guarded by a Timer running AgentJobsTimerTask, and closed through setJobStatus once results
 * arrive. The class also stores DNS-provider credentials, install-key validity properties, ping
 * times and the agent zip bundle, and many methods log failures instead of throwing.
 */
package com.calvodex.pki.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.pki.PKIConstants;
import com.calvodex.pki.api.ApiRequestParams;
import com.calvodex.pki.api.impl.AuditAPI;
import com.calvodex.pki.audit.PKIOperations;
import com.calvodex.pki.framework.KMPMgmtUtil;
import com.calvodex.pki.security.PKISecurityUtil;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.pki.api.PKIApiAuthentication;
import java.util.Iterator;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import com.adventnet.i18n.I18N;
import com.calvodex.pki.agent.ssl.discovery.AgentJobsTimerTask;
import com.calvodex.pki.agent.ssl.discovery.AgentSSLDiscovery;
import com.calvodex.pki.agent.ssl.discovery.AgentSSLDiscoveryUtil;
import com.calvodex.pki.agent.ssl.discovery.AgentWindowsFsSSLDiscovery;
import com.calvodex.pki.discovery.SSLDiscovery;
import com.calvodex.pki.letsencrypt.LetsEncryptImpl;
import com.calvodex.pki.schedule.ScheduleAudit;
import com.calvodex.pki.ssl.PKIAgentSSLDeploymentParams;
import com.calvodex.pki.ssl.PKICertificateRediscoveryUtil;
import com.calvodex.pki.ssl.PKICertificateRenewalUtil;
import java.util.Timer;
import javax.servlet.http.HttpServletResponse;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.Persistence;
import com.calvodex.pki.framework.management.KmpServerMgmt;
import java.text.SimpleDateFormat;
import org.apache.commons.lang3.StringUtils;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.organization.OrganizationUtil;
import com.adventnet.passtrix.utils.StandAloneUtils;
import com.calvodex.pki.CreateCert.GenerateCSR;
import com.calvodex.pki.CreateCert.PKICreateCert;
import com.calvodex.pki.acme.ACMEIntegration;
import com.calvodex.pki.importusers.PasswordGenerator;
import com.calvodex.pki.report.PKIReports;
import com.calvodex.pki.ssl.impl.ExistingSSL;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.pki.api.impl.InventoryAPI;
import com.calvodex.pki.ssl.PKIDeployCertificate;
import com.calvodex.pki.ssl.PKIKeyStoreConversionUtil;
import com.calvodex.pki.ssl.sign.PKICertificateSign;
import com.calvodex.pki.ssl.IISBindingInfo;
import com.calvodex.pki.ssl.PKISSLDeploymentParams;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.LinkedList;
import com.calvodex.pki.admin.usermgmt.UserManagementUtil;
import com.calvodex.pki.api.impl.AddNewCertifiacte;
import com.calvodex.pki.api.impl.CertRequest;
import com.calvodex.pki.discovery.PKIWinCertStoreDiscovery;
import com.calvodex.pki.ssl.PKIMSCACertificateSign;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.json.JSONArray;

public class AgentUtil
{

    private static org.slf4j.Logger 	log = LoggerFactory.getLogger(AgentUtil.class);
    private static Logger logger = Logger.getLogger(AgentUtil.class.getName());
    /**
     * Returned by getInstance only while it is non-null and PKIConstants.isKMPCloud is false; in
     * every other case each getInstance call builds a fresh AgentUtil.
     */
    public static AgentUtil inst = null;
    /**
     * Values of PKI_KMPJobQueue.STATUS. getOPJobsFromQueue selects only rows equal to
     * jobStatus_NEW and rewrites the one it picks to jobStatus_PULLED, and setJobComplete writes
     * jobStatus_COMPLETED. The strings are matched with query equality, so their exact spelling
     * and case decide which rows a poll sees.
     */
    public static String jobStatus_NEW = "new";
    public static String jobStatus_PULLED = "pulled";
    public static String jobStatus_COMPLETED = "completed";
    /**
     * Another STATUS string; setJobStatus writes whatever status it is given, so this value
     * reaches the table only through a caller passing it there.
     */
    public static String jobStatus_TimedOut = "timedout";
    
    

    /**
     * Reply strings of AuthAgent; an exception during authentication yields the separate literal
     * SERVER_PROBLEM, which has no constant here.
     */
    public static String agentAuthentication_Success = "AUTHENTICATED";
    public static String agentAuthentication_Fail = "AUTHENTICATION_FAILED";
    public static String agentAuthentication_old = "OLD_AGENT";
    public static String agentAuthentication_JobIdNotFound="JOBID_NOT_FOUND";
    /**
     * Message keys in the same dotted form that updateAgentPingStatusTable passes through
     * I18N.getMsg before storing the text in PKI_KMPAgentsStatusInfo.MESSAGE, so these are
     * resource keys rather than display text.
     */
    public static String agentStatusMsg_ADDED = "pki.agentstatus.add";
    public static String agentStatusMsg_AUTHFAILURE = "pki.agentstatus.authfail";
    public static String agentStatusMsg_AUTHSUCCESS = "pki.agentstatus.authsuccess";
    public static String agentStatusMsg_JOBFETCHED = "pki.agentstatus.jobfetch";
    public static String agentStatusMsg_JOBCOMPLETED = "pki.agentstatus.jobcompleted";
    public static String agentStatusMsg_SSL_DEPLOYMENT = "pki.agentstatus.sslDeployed";
    public static String agentStatusMsg_SSL_DEPLOYMENT_AUDIT = "pki.agentstatus.sslDeployAudit";
    public static String agentStatusMsg_IISBINDING_AUDIT = "pki.agentstatus.iisbindAudit";
    public static String agentStatusMsg_KEYSTOREFETCH = "pki.agentstatus.keystorefetch";
    public static String agentStatusMsg_STORESLIST_RECEIVED = "pki.agentstatus.storelistreceive";
    public static String agentStatusMsg_TEMPLATESLIST_RECEIVED = "pki.agentstatus.templatelistreceive";
    public static String agentStatusMsg_RESPONSE_DomainSSLDiscovery = "pki.agentstatus.domainssldiscovery.response";
    public static String agentStatusMsg_RESPONSE_StoreSSLDiscovery = "pki.agentstatus.storessldiscovery.response";
    public static String agentStatusMsg_RESPONSE_MSCASSLDiscovery = "pki.agentstatus.mscassldiscovery.response";
    public static String agentStatusMsg_RESPONSE_WindowsFSSSLDiscovery = "pki.agentstatus.winpathssldiscovery.response";
    public static String agentStatusMsg_FILESLIST_RECEIVED = "pki.agentStatus.filesList.received";
    public static String agentStatusMsg_SyncStatus_RECEIVED = "pki.agentStatus.syncstatus.received";
    /**
     * Operation names that getNumberOfNonScheduleDiscoveryJob treats as discovery jobs, passed to
     * an IN criterion; Arrays.asList returns a fixed-size list backed by the array, so adding to
     * it throws and a new operation must be added to the array literal.
     */
    private static List discoveryJobsList = Arrays.asList(new String[]{"DomainSSLDiscovery", "StoreSSLDiscovery",
            "MSCASSLDiscovery", "WindowsFSDiscovery", "WindowsFSSelectedDiscovery"});
 
    
   
   
    
    /**
     * The class keeps no instance fields, only statics, so a freshly built AgentUtil behaves
     * exactly like the shared one; cloud mode simply never reuses inst.
     */
    public static AgentUtil getInstance()
    {
        if(inst != null && !PKIConstants.isKMPCloud) 
        {
            return inst;
        }
        return new AgentUtil();
    }
    
    
    
    /**
     * Registers an agent or re-keys one, writing the agent's HTTP reply to out and returning the
     * AGENT_ID or -1. A lookup by IP or name picks the path: no match without isReInstall inserts
     * a new row; a Linux osType in the else branch is refused; a reinstall rewrites tokens and
     * details on the first matched row; anything else is refused as already available. Both
     * success paths end by calling revokeInstallKey for the key that authorised the install.
     */
    public Long AddAgent(String agentName, String ipAddress, String userName, String osType, Long installKeyId, boolean isReInstall, String versionNo, String agentPath, int schInterval, String caName,PrintWriter out)
    {
        try
        {
            // Matching on either column means an agent that changed its IP but kept its name, or
            // was renamed on the same IP, lands on its existing row instead of creating a
            // duplicate.
            Criteria criteria = new Criteria(new Column("PKI_KMPAgentsInfo", "IPADDRESS"), ipAddress, QueryConstants.EQUAL);
             criteria = criteria.or(new Criteria(new Column("PKI_KMPAgentsInfo", "AGENT_NAME"), agentName, QueryConstants.EQUAL));
            DataObject dobj = PKILookupUtil.getUtiltyPersistence().get("PKI_KMPAgentsInfo", criteria);
            Row row  = null;
            Timestamp timestamp = new Timestamp(new Date().getTime());
            // A new row is written only when neither IP nor name is known and the caller did not
            // ask for a reinstall; every other combination, including an empty lookup with
            // isReInstall true, goes to the else branch, which reads the first matched row.
            if (dobj.isEmpty() && !isReInstall)
            {
                //Adding this agent as a new one. No entry was available for this IP or agent name
                row = new Row("PKI_KMPAgentsInfo");
                row.set("AGENT_NAME", agentName);
                row.set("IPADDRESS", ipAddress);
                row.set("USER_NAME", userName);
                row.set("OSTYPE", osType);
                row.set("TIME", timestamp);
                // LOGINNAME and PASSWORD hold remote-login credentials that AddLinuxAgent fills
                // (the password encrypted) and getAgentCredentialList decrypts; agents registered
                // through this path store empty strings there.
                row.set("LOGINNAME", "");
                row.set("PASSWORD", "");
                row.set("VERSION", versionNo);
                row.set("AGENT_PATH", agentPath);
                row.set("SCHEDULE_INTERVAL", schInterval);
                row.set("CA_NAME", caName);
                //generating a new auth token for this registration
                String authToken = new BigInteger(64, PKIClientUtil.pki_SECURE_RANDOM).toString(16);
                row.set("AUTH_TOKEN", authToken);
                // The second token is generated in every mode, but stored and sent back only
                // outside cloud mode.
                String MeAuthToken = new BigInteger(64, PKIClientUtil.pki_SECURE_RANDOM).toString(16);
                if(!PKIConstants.isKMPCloud)
                {
                    row.set("MEAUTH_TOKEN", MeAuthToken);
                }
                // The persistence layer assigns AGENT_ID on insert and fills it into dobj during
                // update, which is why the id is read from dobj only after the update call.
                dobj = new WritableDataObject();
                dobj.addRow(row);
                PKILookupUtil.getPersistence().update(dobj);
                // The agent receives its credentials as one JSON line
                // {"authToken":...,"meauthtoken":...}; in cloud mode nothing is printed and the
                // caller only gets the returned id.
                if(!PKIConstants.isKMPCloud)
                {
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("authToken", authToken);
                    jsonObj.put("meauthtoken", MeAuthToken);
                    out.println(jsonObj.toString());
                }
                Long agentId = (Long)dobj.getFirstValue("PKI_KMPAgentsInfo", "AGENT_ID");
                logger.log(Level.INFO, MessageFormat.format("Agent {0} ( {1} ) added with agentId= {2}", agentName, PKISecurityUtil.getInstance().getMaskedContent(ipAddress), agentId));
                // revokeInstallKey leaves a time-limited install key usable while it is still
                // within its validity window, so one key can register several agents until it
                // expires.
                revokeInstallKey(installKeyId);
                return agentId;
            }
            else
            {       
                   // With the OR criterion two different rows can match (one by IP, one by name);
                   // only the first row returned is inspected and updated.
                   row = dobj.getFirstRow("PKI_KMPAgentsInfo");
                   // Version and IP are captured before the row is overwritten so the audits
                   // further down can record old::new pairs.
                   String existingVersion = (String)row.get("VERSION");
                   String oldIpAddress = (String)row.get("IPADDRESS");
                   // Any existing match is left untouched when the caller reports Linux, and the
                   // agent is told "Failed".
                   if("Linux".equalsIgnoreCase(osType))
                   {
                      logger.log(Level.INFO, "Already an agent available as Linux OS, not overwriting this.");
                      out.println("Failed");
                      return -1L;
                   }
                   else
                   {
                           boolean isVersionChanged=false;
                           boolean isIPChanged=false;
                            //reinstalling the agent.. so the authToken is again reset
                           if(isReInstall)
                           {
                                Long agentId = (Long)row.get("AGENT_ID");
                                    String authToken = new BigInteger(64, PKIClientUtil.pki_SECURE_RANDOM).toString(16);
                                    String MeAuthToken = new BigInteger(64,PKIClientUtil.pki_SECURE_RANDOM).toString(16);
                                    if(!PKIConstants.isKMPCloud)
                                    {
                                        row.set("MEAUTH_TOKEN", MeAuthToken);
                                    }
                                    row.set("AUTH_TOKEN", authToken);
                                    row.set("VERSION",versionNo);
                                    row.set("USER_NAME",userName);
                                    row.set("AGENT_PATH",agentPath);
                                    row.set("SCHEDULE_INTERVAL", schInterval);
                                    row.set("CA_NAME", caName);
                                    // The IP is overwritten with the caller's address, which is
                                    // what lets a reinstall from a new address take over a row
                                    // found by name.
                                    row.set("IPADDRESS", ipAddress);
                                    dobj.updateRow(row);
                                    PKILookupUtil.getUtiltyPersistence().update(dobj);
                                    logger.log(Level.INFO, MessageFormat.format("Agent {0} ( {1} ) updated with authToken", agentName, PKISecurityUtil.getInstance().getMaskedContent(ipAddress)));
                                    revokeInstallKey(installKeyId);
                                    // Reply and audits happen only outside cloud mode; in cloud
                                    // mode the reinstall still rewrites the row and revokes the
                                    // key but prints nothing.
                                    if(!PKIConstants.isKMPCloud)
                                    {
                                        JSONObject jsonObj = new JSONObject();
                                        jsonObj.put("authToken", authToken);
                                        jsonObj.put("meauthtoken", MeAuthToken);
                                        out.println(jsonObj.toString());
                                        // Audit key params take the form
                                        // agentName::oldVersion::newVersion; a null stored version
                                        // skips this audit.
                                        if(existingVersion!=null && !existingVersion.equals(versionNo))
                                        {
                                             logger.log(Level.INFO, MessageFormat.format("AGENTVERSION_UPDATE:: agentversion: {0} and agentversion: {1} are equal. Hence not upating", existingVersion, versionNo));
                                             AuditAPI.getInstance().addPKIAudit("System", PKIOperations.AuditTypes.AGENT_VERSION_UPGRADE, "pki.agent.upgrade.success",agentName+"::"+existingVersion+"::"+versionNo);
                                        }
                                        // Compares the IP read before the update with the new one
                                        // and, when they differ, audits agentName::oldIp::newIp.
                                        if(oldIpAddress!=null && !oldIpAddress.equals(ipAddress))
                                        {
                                            logger.log(Level.INFO, "WARNING:::::: Agent's ipaddress has been changed. Going to update new Ipaddress::");
                                            AuditAPI.getInstance().addPKIAudit("System", PKIOperations.AuditTypes.AGENT_IP_UPDATE, "pki.agent.ipchange.success", agentName+"::"+oldIpAddress+"::"+ipAddress);
                                        }
                                      
                                        // Every successful non-cloud reinstall is audited as a key
                                        // refresh, whether or not version or IP changed.
                                        AuditAPI.getInstance().addPKIAudit("System", PKIOperations.AuditTypes.AGENT_KEY_REFRESH, "pki.agent.keytoration.success",agentName);
                                    }
                                    return agentId;
                            }
                            else
                            {
                                logger.log(Level.INFO, MessageFormat.format("Agent {0} ( {1} ) already available.Cannot install again. Try Reinstall with new installkey", agentName, PKISecurityUtil.getInstance().getMaskedContent(ipAddress)));
                                // Plain-text reply for a known agent registering again without the
                                // reinstall flag; the caller gets -1.
                                out.println("ALREADY_AVAILABLE");
                                return -1L;
                                
                            }
                    }
            }
        }
        catch(Exception ex)
        {
            // Any failure, including database errors, answers the agent with "Failed" and returns
            // -1, so callers cannot tell a refusal from an error by the return value.
            logger.log(Level.INFO, "Exception in AgentUtil AddAgent:", ex);
            out.println("Failed");
            return -1L;
        }
        
    }
    
    /**
     * Resolves the agent by name, or by IP when the name is blank, then loads the row matching
     * that id and user name and accepts only if its AUTH_TOKEN equals the supplied token. Returns
     * AUTHENTICATED, AUTHENTICATION_FAILED for an unknown agent or mismatch, and SERVER_PROBLEM
     * when an exception is caught.
     */
    public String AuthAgent(String agentName, String ipAddress, String userName, String authToken)
    {
        try
        {
            String agentIdStr = getAgentId(ipAddress,agentName);
            if(agentIdStr==null)
            {
                // Unknown callers are logged at FINEST with the IP masked, so they are invisible
                // at normal log levels.
                logger.log(Level.FINEST, MessageFormat.format("WARNING:: UNKNOWN AGENT Call from ip: {0}", PKISecurityUtil.getInstance().getMaskedContent(ipAddress)));
                return agentAuthentication_Fail;
            }
            // A null userName is replaced by the agent's own stored USER_NAME, which makes the
            // user check below always match for that row and leaves the token as the only test.
            userName = (userName==null)?getInstance().getAgentColumnVal(Long.valueOf(agentIdStr), "USER_NAME"):userName;
            Criteria criteria = new Criteria(new Column("PKI_KMPAgentsInfo", "AGENT_ID"), agentIdStr, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(new Column("PKI_KMPAgentsInfo", "USER_NAME"), userName, QueryConstants.EQUAL));
            DataObject dobj = PKILookupUtil.getUtiltyPersistence().get("PKI_KMPAgentsInfo", criteria);
            
            // getRow filters the already fetched rows in memory; if no fetched row carries this
            // token, or nothing was fetched because the user did not match, the result is a
            // failure.
            criteria = new Criteria(new Column("PKI_KMPAgentsInfo", "AUTH_TOKEN"), authToken, QueryConstants.EQUAL);
            String responseStr = (dobj.getRow("PKI_KMPAgentsInfo",criteria) == null) ? agentAuthentication_Fail : agentAuthentication_Success;
            return responseStr;
         
        }
        catch (Exception e)
        {
            logger.log(Level.INFO,MessageFormat.format("Agent Authentication Error:: {0}",e.getMessage()));
            return "SERVER_PROBLEM";
        }
        
    }
    
    /**
     * Returns a one-element list holding a map of login details for one agent row: LOGINNAME, the
     * decrypted PASSWORD, AGENT_NAME as serverName, PORT, and isKey false. The agent id must
     * exist, since the first row is used without an emptiness check.
     */
    public ArrayList getAgentCredentialList(String agentId) throws Exception
    {
        ArrayList list = new ArrayList();
        Criteria criteria = new Criteria(new Column("PKI_KMPAgentsInfo", "AGENT_ID"), agentId, QueryConstants.EQUAL);
        DataObject dobj = PKILookupUtil.getPersistence().get("PKI_KMPAgentsInfo", criteria);
        Row row = dobj.getFirstRow("PKI_KMPAgentsInfo");
        HashMap map = new HashMap();
        map.put("userName", row.get("LOGINNAME"));
        map.put("password", KMPMgmtUtil.decryptPassword(row.get("PASSWORD").toString()));
        map.put("serverName", row.get("AGENT_NAME"));
        map.put("port", row.get("PORT"));
        map.put("isKey", false);
        list.add(map);
        return list;
    }
    
    /**
     * Dispatches on the provider key and returns the saved row's DNS_ID. dns_server must be
     * non-null because equals is called on it; an unrecognised key saves nothing and returns null.
     */
    public String saveDNSServer(ApiRequestParams params, String dns_server) throws Exception {
    	String dns_id = null;
    	if(dns_server.equals("azure")) {
    		dns_id = saveAzureDNS(params);
    	}
    	else if(dns_server.equals("cloudflare")) {
    		dns_id = saveCloudflareDNS(params);
    	}
    	else if(dns_server.equals("route53")) {
    		dns_id = saveRoute53DNS(params);
    	}
    	else if(dns_server.equals("rfc2136")) {
    		dns_id = saveRFC2136DNS(params);
    	}
    	else if(dns_server.equals("godaddy")) {
    		dns_id = saveGoDaddyDNS(params);
    	}
    	else if(dns_server.equals("cloudns")) {
    		dns_id = saveClouDNS(params);
    	}	
    	else if(dns_server.equals("dnsmadeeasy")) {
    		dns_id = saveDNSMadeEasyDNS(params);
    	}
    	return dns_id;
    }
    
    /**
     * Upserts one credential row read from the request parameters cloudns_label, cloudns_auth and
     * cloudns_password, returning its DNS_ID as a string.
     */
    public String saveClouDNS(ApiRequestParams params) throws Exception {
    	String dns_id = null;
    	String label = params.request.getParameter("cloudns_label");
    	String auth = params.request.getParameter("cloudns_auth");
		String password = params.request.getParameter("cloudns_password");
		// A row is the same entry only when both LABEL and KEY match; a new auth value under an
		// existing label creates a second row.
		Criteria criteria = new Criteria(new Column("PKI_CLOUDNSINFO", "LABEL"), label, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(new Column("PKI_CLOUDNSINFO", "KEY"), auth, QueryConstants.EQUAL));
		DataObject dobj = PKILookupUtil.getPersistence().get("PKI_CLOUDNSINFO", criteria);
		Row row = null;
		if(!dobj.isEmpty()) {
			row = dobj.getFirstRow("PKI_CLOUDNSINFO");
			row.set("LABEL", label);
			row.set("KEY", auth);
			row.set("SECRET", password);
			dobj.updateRow(row);
    	}
		else {
	    	dobj = new WritableDataObject();
			row = new Row("PKI_CLOUDNSINFO");
			row.set("LABEL", label);
			row.set("KEY", auth);
			row.set("SECRET", password);
			dobj.addRow(row);
	    }	
		PKILookupUtil.getPersistence().update(dobj);
		// DNS_ID is read after update for both branches, because a newly added row only receives
		// its generated id when the update inserts it.
		dns_id = row.get("DNS_ID").toString();
		return dns_id;
    }
    
    /**
     * Upserts a dynamic-update credential row from the rfc2136_* request parameters and returns
     * DNS_ID. The key material is stored through KMPMgmtUtil.getEncryptedKeyStream rather than as
     * plain text.
     */
    public String saveRFC2136DNS(ApiRequestParams params) throws Exception {
    	String dns_id = null;
    	String dns_ip = params.request.getParameter("rfc2136_dns");
    	String key_name = params.request.getParameter("rfc2136_keyname");
    	String zone_name = params.request.getParameter("rfc2136_zonename");
    	String key_content = params.request.getParameter("rfc2136_keycontent");
    	String key_alg = params.request.getParameter("rfc2136_algorithm");
    	// KEY_NAME always takes part in the match; DNS_IP is added only when supplied, so an empty
    	// DNS_IP matches rows with any server address.
    	Criteria criteria = new Criteria(new Column("PKI_RFC2136UPDATEINFO", "KEY_NAME"), key_name,
                QueryConstants.EQUAL);
    	// Example: key name k1, DNS_IP empty, zone given as z1 gives KEY_NAME = k1 AND ZONE_NAME =
    	// z1; with the zone also empty the zone part becomes ZONE_NAME = '' OR ZONE_NAME IS NULL.
    	if(dns_ip != null && !dns_ip.equals("")) {
    		criteria = criteria.and(new Criteria(new Column("PKI_RFC2136UPDATEINFO", "DNS_IP"), dns_ip,
                    QueryConstants.EQUAL));
    	}
    	if(zone_name != null && !zone_name.equals("")) {
    		criteria = criteria.and(new Criteria(new Column("PKI_RFC2136UPDATEINFO", "ZONE_NAME"), zone_name,
                    QueryConstants.EQUAL));
    	}
    	else {		
    	    // no zone given: match entries whose zone is empty or unset
    	    Criteria zoneCriteria = new Criteria(new Column("PKI_RFC2136UPDATEINFO", "ZONE_NAME"), "",
                    QueryConstants.EQUAL);
    	    zoneCriteria = zoneCriteria.or(new Criteria(new Column("PKI_RFC2136UPDATEINFO", "ZONE_NAME"), null,
                    QueryConstants.EQUAL));
    	    criteria = criteria.and(zoneCriteria);
	    }	
    	DataObject dobj = PKILookupUtil.getPersistence().get("PKI_RFC2136UPDATEINFO", criteria);
    	Row row = null;
    	if(!dobj.isEmpty()) {
			row = dobj.getFirstRow("PKI_RFC2136UPDATEINFO");
			// Every column of the matched row is overwritten with the submitted values, including
			// DNS_IP and ZONE_NAME even when they were empty and so not part of the match.
			row.set("DNS_IP", dns_ip);
			row.set("KEY_NAME", key_name);
			row.set("KEY_FILE", KMPMgmtUtil.getEncryptedKeyStream(key_content));
			row.set("ALGORITHM", key_alg);
			row.set("ZONE_NAME", zone_name);
			dobj.updateRow(row);
	    }
    	else {
    		dobj = new WritableDataObject();
    		row = new Row("PKI_RFC2136UPDATEINFO");
    		row.set("DNS_IP", dns_ip);
    		row.set("KEY_NAME", key_name);
    		row.set("KEY_FILE", KMPMgmtUtil.getEncryptedKeyStream(key_content));
    		row.set("ALGORITHM", key_alg);
    		row.set("ZONE_NAME", zone_name);
    		dobj.addRow(row);
	    }
    	PKILookupUtil.getPersistence().update(dobj);
    	// As with the other providers, the id is read only after update so that an inserted row
    	// has its generated DNS_ID.
    	dns_id = row.get("DNS_ID").toString();
    	return dns_id;
    }
    
    /**
     * Upserts a credential row matched on the dnsmadeeasy_label parameter alone and returns its
     * DNS_ID.
     */
    public String saveDNSMadeEasyDNS(ApiRequestParams params) throws Exception {
    	String dns_id = null;
    	String key = params.request.getParameter("dnsmadeeasy_key");
    	String secret = params.request.getParameter("dnsmadeeasy_secret");
    	String label = params.request.getParameter("dnsmadeeasy_label");
    	Criteria criteria = new Criteria(new Column("PKI_DNSMADEEASYINFO", "LABEL"), label,
                QueryConstants.EQUAL);
    	DataObject dobj = PKILookupUtil.getPersistence().get("PKI_DNSMADEEASYINFO", criteria);	
    	Row row;
    	// On a match only SECRET (and the same LABEL) is rewritten; KEY keeps its stored value.
    	if(!dobj.isEmpty()) {	
	        row = dobj.getFirstRow("PKI_DNSMADEEASYINFO");
	        row.set("SECRET", secret);
	        row.set("LABEL", label);
	        // An existing row already has its DNS_ID, so it is read before the update; the insert
	        // branch reads it only after the update.
	        dns_id = row.get("DNS_ID").toString();
	        dobj.updateRow(row);
	        PKILookupUtil.getPersistence().update(dobj);
    	}
    	else {
    		dobj = new WritableDataObject();
			row = new Row("PKI_DNSMADEEASYINFO");
			row.set("KEY", key);
			row.set("LABEL", label);
	        row.set("SECRET", secret);
	        dobj.addRow(row);
	        PKILookupUtil.getPersistence().update(dobj);
	        dns_id = row.get("DNS_ID").toString();
    	}
    	return dns_id;
    }
    
    /**
     * Upserts a credential row keyed by the godaddy_key parameter; a known key only gets its
     * SECRET replaced, an unknown key gets a new row, and the DNS_ID of either is returned.
     */
    public String saveGoDaddyDNS(ApiRequestParams params) throws Exception {
    	String dns_id = null;
    	String key = params.request.getParameter("godaddy_key");
    	String secret = params.request.getParameter("godaddy_secret");
    	Criteria criteria = new Criteria(new Column("PKI_GODADDYDNSINFO", "KEY"), key,
                QueryConstants.EQUAL);
    	DataObject dobj = PKILookupUtil.getPersistence().get("PKI_GODADDYDNSINFO", criteria);	
    	Row row;
    	if(!dobj.isEmpty()) {	
	        row = dobj.getFirstRow("PKI_GODADDYDNSINFO");
	        row.set("SECRET", secret);
	        dns_id = row.get("DNS_ID").toString();
	        dobj.updateRow(row);
	        PKILookupUtil.getPersistence().update(dobj);
    	}
    	else {
    		dobj = new WritableDataObject();
			row = new Row("PKI_GODADDYDNSINFO");
			row.set("KEY", key);
	        row.set("SECRET", secret);
	        dobj.addRow(row);
	        PKILookupUtil.getPersistence().update(dobj);
	        dns_id = row.get("DNS_ID").toString();
    	}
    	return dns_id;
    }
    
    
    /**
     * Upserts a credential row keyed by the route53_key parameter: a known key only has SECRET
     * replaced, an unknown one is inserted, and the row's DNS_ID is returned.
     */
    public String saveRoute53DNS(ApiRequestParams params) throws Exception {
    	String dns_id = null;
    	String key = params.request.getParameter("route53_key");
    	String secret = params.request.getParameter("route53_secret");
    	Criteria criteria = new Criteria(new Column("PKI_ROUTE53DNSINFO", "KEY"), key,
                QueryConstants.EQUAL);
    	DataObject dobj = PKILookupUtil.getPersistence().get("PKI_ROUTE53DNSINFO", criteria);	
    	Row row;
    	if(!dobj.isEmpty()) {	
	        row = dobj.getFirstRow("PKI_ROUTE53DNSINFO");
	        row.set("SECRET", secret);
	        dns_id = row.get("DNS_ID").toString();
	        dobj.updateRow(row);
	        PKILookupUtil.getPersistence().update(dobj);
    	}
    	else {
    		dobj = new WritableDataObject();
			row = new Row("PKI_ROUTE53DNSINFO");
			row.set("KEY", key);
	        row.set("SECRET", secret);
	        dobj.addRow(row);
	        PKILookupUtil.getPersistence().update(dobj);
	        dns_id = row.get("DNS_ID").toString();
    	}
    	return dns_id;
    }
    
    /**
     * Upserts a credential row keyed by the cloudflare_email parameter, replacing X_AUTH_KEY for a
     * known address and inserting a row otherwise, and returns DNS_ID.
     */
    public String saveCloudflareDNS(ApiRequestParams params) throws Exception {
    	String dns_id = null;
    	String email = params.request.getParameter("cloudflare_email");
    	String auth_key = params.request.getParameter("cloudflare_auth_key");
    	Criteria criteria = new Criteria(new Column("PKI_CLOUDFLAREDNSINFO", "X_AUTH_EMAIL"), email,
                QueryConstants.EQUAL);
    	DataObject dobj = PKILookupUtil.getPersistence().get("PKI_CLOUDFLAREDNSINFO", criteria);	
    	Row row;
    	if(!dobj.isEmpty()) {	
	        row = dobj.getFirstRow("PKI_CLOUDFLAREDNSINFO");
	        row.set("X_AUTH_KEY", auth_key);
	        row.set("X_AUTH_EMAIL", email);
	        dns_id = row.get("DNS_ID").toString();
	        dobj.updateRow(row);
	        PKILookupUtil.getPersistence().update(dobj);
    	}
    	else {
    		dobj = new WritableDataObject();
			row = new Row("PKI_CLOUDFLAREDNSINFO");
			row.set("X_AUTH_EMAIL", email);
	        row.set("X_AUTH_KEY", auth_key);
	        dobj.addRow(row);
	        PKILookupUtil.getPersistence().update(dobj);
	        dns_id = row.get("DNS_ID").toString();
    	}
    	return dns_id;
    }


//Azure related methods

    public String saveAzureDNS(ApiRequestParams params) throws Exception
    {

        // Upserts the credential row for the Azure DNS provider and returns its DNS_ID. A null
        // params stores the literal "NA" in every column, so such calls share a single "NA" row.
        String dns_id = null;
        String sub_id = "NA";
        String tenant_id = "NA";
        String client_id = "NA";
        String secret = "NA";
        String resource_group_name = "NA";

        if (params != null) {

            sub_id = params.request.getParameter("azure_subscription_id");
            tenant_id = params.request.getParameter("azure_tenant_id");
            client_id = params.request.getParameter("azure_client_id");
            secret = params.request.getParameter("azure_secret");
            resource_group_name = params.request.getParameter("azure_resource_group");
        }
        // TENANTID is not part of the match: a new tenant with the same subscription, client,
        // secret and resource group updates the existing row, while any change to the secret
        // inserts a new row.
        Criteria criteria = new Criteria(new Column("PKI_AZUREDNSINFO", "SUBSCRIPTIONID"), sub_id, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(new Column("PKI_AZUREDNSINFO", "CLIENTID"), client_id, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(new Column("PKI_AZUREDNSINFO", "SECRET"), secret, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(new Column("PKI_AZUREDNSINFO", "RESOURCEGROUPNAME"), resource_group_name, QueryConstants.EQUAL));
        DataObject dobj = PKILookupUtil.getPersistence().get("PKI_AZUREDNSINFO", criteria);
        if (!dobj.isEmpty()) {
            Row row = dobj.getFirstRow("PKI_AZUREDNSINFO");
            row.set("SUBSCRIPTIONID", sub_id);
            row.set("TENANTID", tenant_id);
            row.set("CLIENTID", client_id);
            row.set("SECRET", secret);
            row.set("RESOURCEGROUPNAME", resource_group_name);
            dns_id = row.get("DNS_ID").toString();
            dobj.updateRow(row);
            PKILookupUtil.getPersistence().update(dobj);

        } else {
            dobj = new WritableDataObject();
            Row row = new Row("PKI_AZUREDNSINFO");
            row.set("SUBSCRIPTIONID", sub_id);
            row.set("TENANTID", tenant_id);
            row.set("CLIENTID", client_id);
            row.set("SECRET", secret);
            row.set("RESOURCEGROUPNAME", resource_group_name);
            dobj.addRow(row);
            PKILookupUtil.getPersistence().update(dobj);
            dns_id = row.get("DNS_ID").toString();

        }
        return dns_id;
    }

//Linux related Methods

    public String AddLinuxAgent(String serverName, String loginName, String password, String userName, int port) throws Exception {
        // Creates or updates a Linux agent row keyed by AGENT_NAME, storing the remote-login name,
        // encrypted password and port, and returns AGENT_ID as a string. No AUTH_TOKEN is set
        // here, and getAllAgentsList and isAgentFound only list rows whose AUTH_TOKEN is non-null.
        String agentId = null;
        // Only the name is matched, so an existing row with this name, whatever its OSTYPE, is the
        // one updated.
        Criteria criteria = new Criteria(new Column("PKI_KMPAgentsInfo", "AGENT_NAME"), serverName, QueryConstants.EQUAL);
        DataObject dobj = PKILookupUtil.getPersistence().get("PKI_KMPAgentsInfo", criteria);
        Timestamp timestamp = new Timestamp(new java.util.Date().getTime());
        if (dobj.isEmpty()) {

            Row row = new Row("PKI_KMPAgentsInfo");
            row.set("AGENT_NAME", serverName);
            row.set("USER_NAME", userName);
            row.set("LOGINNAME", loginName);
            // The password is encrypted before storage and decrypted again by
            // getAgentCredentialList.
            row.set("PASSWORD", KMPMgmtUtil.encryptPassword(password));
            row.set("OSTYPE", "Linux");
            row.set("TIME", timestamp);
            row.set("PORT", port);
            dobj = new WritableDataObject();
            dobj.addRow(row);
            PKILookupUtil.getPersistence().update(dobj);
            // The generated AGENT_ID is available on the row only after the persistence update has
            // inserted it.
            agentId = row.get("AGENT_ID").toString();

        } else {
            // The update branch leaves OSTYPE and TIME as they were and blanks IPADDRESS, so a
            // later AddAgent IP lookup no longer finds this row by address.
            Row row = dobj.getFirstRow("PKI_KMPAgentsInfo");
            row.set("AGENT_NAME", serverName);
            row.set("USER_NAME", userName);
            row.set("LOGINNAME", loginName);
            row.set("PASSWORD", KMPMgmtUtil.encryptPassword(password));
            row.set("IPADDRESS", "");
            row.set("PORT", port);
            dobj.updateRow(row);
            PKILookupUtil.getPersistence().update(dobj);
            agentId = row.get("AGENT_ID").toString();

        }

        return agentId;
    }

    /**
     * Returns the stored OSTYPE as a string; the agent must exist because toString is called on
     * the value without a null check.
     */
    public String agentOsType(String agentId) throws Exception {
        String osType = "";
        Criteria criteria = new Criteria(new Column("PKI_KMPAgentsInfo", "AGENT_ID"), agentId, QueryConstants.EQUAL);
        DataObject dobj = PKILookupUtil.getPersistence().get("PKI_KMPAgentsInfo", criteria);
        osType = dobj.getFirstValue("PKI_KMPAgentsInfo", "OSTYPE").toString();
        return osType;
    }

//Linux AddLinuxAgent ends here

//Multiple Agent

    public String checkAgentAvailabilty(String domain) {
        // Returns the ids of all agents mapped to the domain as one comma-separated string, e.g.
        // agents 4 and 9 give "4,9"; it returns null when there is no mapping or a lookup error
        // occurred.
        String available = null;
        try {
            Criteria criteria = new Criteria(new Column("PKI_KMPAgentDomainMapping", "DOMAIN"), domain, QueryConstants.EQUAL);
            DataObject dobj = PKILookupUtil.getPersistence().get("PKI_KMPAgentDomainMapping", criteria);
            if (!dobj.isEmpty()) {
                Iterator itr = dobj.getRows("PKI_KMPAgentDomainMapping");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    String agent = row.get("AGENT_ID").toString();
                    if (available == null) {
                        available = agent;
                    } else {
                        available = available + "," + agent;
                    }

                }
            }

        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in AgentUtil checkAgentAvailability:", ex);
        }
        return available;
    }

    /**
     * Returns WEBROOT_PATH for the agent/domain pair; the mapping must exist because toString is
     * called on the value directly. getJobs uses it to build challenge file paths.
     */
    public String getWebRootPath(String domain, String agentId) throws Exception {

        String path = null;
        Criteria criteria = new Criteria(new Column("PKI_KMPAgentDomainMapping", "AGENT_ID"), agentId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(new Column("PKI_KMPAgentDomainMapping", "DOMAIN"), domain, QueryConstants.EQUAL));
        DataObject dobj = PKILookupUtil.getPersistence().get("PKI_KMPAgentDomainMapping", criteria);
        path = dobj.getFirstValue("PKI_KMPAgentDomainMapping", "WEBROOT_PATH").toString();
        return path;
    }
    /**
     * Stores the CA name an agent reported and audits it under the logged-in API user. A blank or
     * null caName is still written but audited with the failure message; an exception also
     * produces a failure audit.
     */
    public void updateAgentCA(Long agentId, String caName) {
        String agentName = "";
        String userName = PKIApiAuthentication.getInstance().getLoginName();

        try {
            // The name is read first so that the failure audit in the catch block can name the
            // agent; if this lookup itself throws, the audit carries an empty name.
            agentName = getAgentName(agentId);
            logger.log(Level.INFO, MessageFormat.format("Successfully retrived caName from agent: {0} ca: {1}", agentId, caName));
            DataObject dobj = PKILookupUtil.getUtiltyPersistence().get("PKI_KMPAgentsInfo",
                    new Criteria(new Column("PKI_KMPAgentsInfo", "AGENT_ID"), agentId, QueryConstants.EQUAL));
            if (!dobj.isEmpty()) {
                Row row = dobj.getFirstRow("PKI_KMPAgentsInfo");
                row.set("CA_NAME", caName);
                dobj.updateRow(row);
                PKILookupUtil.getUtiltyPersistence().update(dobj);
                // Success versus failure depends only on whether caName has non-blank text, not on
                // whether the update reached any row.
                String msg = caName != null && !caName.trim().isEmpty() ? "pki.agent.audit.caUpdate.success"
                        : "pki.agent.audit.caUpdate.failure";
                Long auditId = AuditAPI.getInstance().addPKIAudit(userName, PKIOperations.AuditTypes.AGENT_GET_CA, msg, agentName);
                logger.log(Level.INFO, "added aduti...." + auditId);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, MessageFormat.format("Exception in updating caName fo agent: {0}", agentId), ex);
            // The failure audit has its own try so that an audit error is logged instead of
            // escaping from a method that otherwise never throws.
            try {
                Long auditId = AuditAPI.getInstance().addPKIAudit(userName, PKIOperations.AuditTypes.AGENT_GET_CA, "pki.agent.audit.caUpdate.failure", agentName);

            } catch (Exception e) {
                logger.log(Level.INFO, MessageFormat.format("Exception in setting audit for agent GETCA operaion: {0}", agentName));
            }
        }
    }

    /**
     * Wraps the request in an addFetchKeyStoreJobsThread and runs it on the shared scheduled
     * executor, so this returns at once and any failure happens on the executor thread rather than
     * in the caller.
     */
    public void addFetchKeyStoreJobs(String domains, String req_id, String userName) throws Exception {

        addFetchKeyStoreJobsThread obj = new addFetchKeyStoreJobsThread(this, domains, req_id, userName);

        ScheduledThreadPoolExecutor scheduledExecutor = PKIClientUtil.getInstance().getScheduledExecutor();
        scheduledExecutor.execute(obj);

    }

    /**
     * Returns KEYSTORE_PATH for the agent/domain pair, turning an empty string into null so
     * callers only need a null check; the mapping itself must exist.
     */
    public String getCertificatePath(String domain, String agentId) throws Exception {

        String path = null;
        Criteria criteria = new Criteria(new Column("PKI_KMPAgentDomainMapping", "AGENT_ID"), agentId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(new Column("PKI_KMPAgentDomainMapping", "DOMAIN"), domain, QueryConstants.EQUAL));
        DataObject dobj = PKILookupUtil.getPersistence().get("PKI_KMPAgentDomainMapping", criteria);
        path = dobj.getFirstValue("PKI_KMPAgentDomainMapping", "KEYSTORE_PATH").toString();
        if (path.equals("")) {
            path = null;

        }
        return path;
    }

    /**
     * Queues a job with IS_DMS false; see the full overload.
     */
    public Long addAgentJob(String operation, String agentId, String userName, String id1, String id2, String id3) {
        return addAgentJob(operation, agentId, userName, id1, id2, id3, false);
    }

    /**
     * Inserts a job row for the agent and returns the generated JOB_ID, or null when the agent's
     * version is too old or the insert fails. ID1 is stored as given, while null ID2/ID3 are
     * stored as "NA"; getJobs and other readers test for that "NA".
     */
    public Long addAgentJob(String operation, String agentId, String userName, String id1, String id2, String id3, boolean isDMS) {
        logger.log(Level.FINEST, "Adding job to Agent");
        java.util.Date date = new java.util.Date();
        java.sql.Timestamp timestamp = new java.sql.Timestamp(date.getTime());
        Long jobId = null;
        // agentId must be numeric: parseLong runs outside the try, so a non-numeric id throws to
        // the caller. checkWithAgentVersion also answers false when the stored version is null or
        // unparsable, so such agents receive no jobs.
        if (!checkWithAgentVersion(Long.parseLong(agentId), PKIServerUtil.getCSharpAgentInitialVersion())) {
            logger.log(Level.INFO, "Cannot add job to agent, as agent version is outdated");
            return null;
        }
        try {
            // STATUS is not set here; getOPJobsFromQueue only picks rows whose STATUS equals
            // jobStatus_NEW.
            DataObject dobj = new WritableDataObject();
            Row row = new Row("PKI_KMPJobQueue");
            row.set("OPERATION", operation);
            row.set("AGENT_ID", agentId);
            row.set("START_TIME", timestamp);
            row.set("USER_NAME", userName);
            row.set("ID1", id1);
            row.set("IS_DMS", isDMS);
            if (id2 != null) {
                row.set("ID2", id2);
            } else {
                row.set("ID2", "NA");
            }
            if (id3 != null) {
                row.set("ID3", id3);
            } else {
                row.set("ID3", "NA");
            }
            dobj.addRow(row);
            PKILookupUtil.getUtiltyPersistence().update(dobj);
            // JOB_ID is read from the data object after update, where the persistence layer has
            // filled in the generated key.
            jobId = (Long) dobj.getValue("PKI_KMPJobQueue", "JOB_ID", row);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in AgentUtil addAgentJob:", ex);
        }

        return jobId;

    }

    /**
     * Reads one named column of a job row, e.g. "ID2" as used by getCsrIdForMscaSignOperation, and
     * casts it to String; the job must exist.
     */
    public String getSingleAgentInformation(String jobid, String idNumber) throws Exception {

        String information = (String) PKILookupUtil.getPersistence().get("PKI_KMPJobQueue", new Criteria(new Column("PKI_KMPJobQueue", "JOB_ID"),
                jobid, QueryConstants.EQUAL)).getFirstValue("PKI_KMPJobQueue", idNumber);
        return information;
    }

    /**
     * Looks up by IP only, because the empty name makes the two-argument overload fall back to
     * IPADDRESS.
     */
    public String getAgentId(String ipAddress) {

        return getAgentId(ipAddress, "");

    }

    /**
     * Treats an agent as alive when its last ping is younger than its SCHEDULE_INTERVAL in
     * seconds. A missing agent, missing status row, null ping time, or any exception all give
     * false.
     */
    public boolean checkIfAgentAlive(Long agentId) {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("PKI_KMPAgentsInfo"));
        sq.addSelectColumn(new Column("PKI_KMPAgentsInfo", "*"));
        sq.addSelectColumn(new Column("PKI_KMPAgentsStatusInfo", "*"));
        sq.addJoin(new Join("PKI_KMPAgentsInfo", "PKI_KMPAgentsStatusInfo", new String[]{"AGENT_ID"}, new String[]{"AGENT_ID"}, Join.LEFT_JOIN));
        sq.setCriteria(new Criteria(new Column("PKI_KMPAgentsInfo", "AGENT_ID"), agentId, QueryConstants.EQUAL));
        try {
            DataObject dobj = PKILookupUtil.getUtiltyPersistence().get(sq);
            if (dobj.isEmpty()) {
                return false;
            }
            Row row = dobj.getFirstRow("PKI_KMPAgentsInfo");
            // A null SCHEDULE_INTERVAL fails the unboxing here and lands in the catch, which also
            // ends with false.
            int scheduleInterval = (Integer) row.get("SCHEDULE_INTERVAL");
            Row statusRow = dobj.getRow("PKI_KMPAgentsStatusInfo", row);
            if (statusRow == null) {
                return false;
            }
            Date lastPing = (Date) statusRow.get("LAST_PING_TIME");
            if (lastPing == null) {
                return false;
            }

            Long lastTime = lastPing.getTime();
            Long currentTime = new Date().getTime();
            // Example: interval 60 gives 60000 ms; a ping 45 s ago (45000 ms) counts as alive, one
            // 61 s ago does not.
            int interval = scheduleInterval * 1000;
            logger.log(Level.FINEST, " CHECK_AGENT_ALIVE:: lastPing:" + lastTime + " currentTime:" + currentTime + "  interval:" + interval);
            if (currentTime - lastTime < interval) {
                return true;
            }
        } catch (Exception e) {
            logger.log(Level.ALL, MessageFormat.format("Exception in finding isAgentAlive:: {0}", e));
        }
        return false;

    }

    /**
     * Returns the first AGENT_ID as a string, or null when none matches or the lookup throws. A
     * non-blank name takes precedence, so the IP is used only when the name is null or blank.
     */
    public String getAgentId(String ipAddress, String agentName) {
        Criteria criteria;
        if (agentName != null && !agentName.trim().isEmpty()) {
            criteria = new Criteria(new Column("PKI_KMPAgentsInfo", "AGENT_NAME"), agentName, QueryConstants.EQUAL);
        } else {
            criteria = new Criteria(new Column("PKI_KMPAgentsInfo", "IPADDRESS"), ipAddress, QueryConstants.EQUAL);
        }
        String agentId = null;
        try {
            DataObject dobj = PKILookupUtil.getUtiltyPersistence().get("PKI_KMPAgentsInfo", criteria);
            if (!dobj.isEmpty()) {
                agentId = dobj.getFirstValue("PKI_KMPAgentsInfo", "AGENT_ID").toString();
            }
        } catch (Exception e) {
            logger.log(Level.INFO, MessageFormat.format("WARNING:: No agent exists in db with ip: {0} and agentname: {1}", PKISecurityUtil.getInstance().getMaskedContent(ipAddress), agentName), e);
        }
        return agentId;
    }


    /**
     * Answers one agent poll. It resolves the agent, takes at most one new job (getOPJobsFromQueue
     * returns only the oldest and marks it pulled), maps its operation and ID1-ID3 into a JSON
     * instruction, and prints one line to the response. Many job types also start a Timer that
     * runs an AgentJobsTimerTask after a timeout, and discovery jobs mark their discovery as sent.
     * When no job is queued nothing at all is printed.
     */
    public void getJobs(String agentName, String ipAddress, String userName, String osType, HttpServletResponse response) {
        logger.log(Level.INFO, MessageFormat.format("Agent {0} ({1}) pulling jobs", agentName, PKISecurityUtil.getInstance().getMaskedContent(ipAddress)));
        PrintWriter out = null;
        try {
            out = response.getWriter();
        } catch (Exception e) {
            logger.log(Level.INFO, e.toString());
        }

        // This object only survives for the not-added and error replies; each job replaces it with
        // a fresh object, so a normal job reply carries no isJobFetched key.
        JSONObject jsonObject = new JSONObject();
        JSONObject jobj;
        jsonObject.put("isJobFetched", "false");
        logger.log(Level.INFO, MessageFormat.format("Agent {0} ({1}) pulling jobs", agentName, PKISecurityUtil.getInstance().getMaskedContent(ipAddress)));
        try {
            String agentId = getAgentId(ipAddress, agentName);
            if (agentId == null) {
                // Reply {"isJobFetched":"false","reason":"Agent_Not_Added"} when neither name nor
                // IP is known.
                jsonObject.put("reason", "Agent_Not_Added");
                out.println(jsonObject.toString());
                return;
            }
            Long discoveryAuditId;
            boolean job = false;
            // Passing true marks the job pulled before its instruction is built, so a job whose
            // case fails below is not offered again on the next poll.
            List jobList = getOPJobsFromQueue(agentId, true);
            if (jobList.size() > 0) { //jobs are available for agent
                for (int i = 0; i < jobList.size(); i++) {
                    jsonObject = new JSONObject();
                    jobj = (JSONObject) jobList.get(i);
                    Long auditId;
                    String operation = jobj.get("operation").toString();
                    String jobId = jobj.get("jobId").toString();
                    String operationKey = operation;
                    int jobCode = -1;
                    // Operation names map to integer codes first so that several operations can
                    // share one case below (2/3, 7-9, 11/12); an unknown name keeps -1 and reaches
                    // the default branch, which only logs.
                    switch(operationKey) {
                    case "GetCA":
                        jobCode = 0;
                        break;
                    case "MSCASigning":
                        jobCode = 1;
                        break;
                    case "MSCARenewal":
                        jobCode = 2;
                        break;
                    case "MSCAAutoRenewal":
                        jobCode = 3;
                        break;
                    case "AGENT_MSCA_CERT_REVOKE":
                        jobCode = 4;
                        break;
                    case "AGENT_MSCA_CERT_DELETE":
                        jobCode = 5;
                        break;
                    case "AGENT_DEPLOY_WINDOWS":
                        jobCode = 6;
                        break;
                    case "LIST_IIS_SITES":
                        jobCode = 7;
                        break;
                    case "LIST_IIS_BINDINGS_OF_SITE":
                        jobCode = 8;
                        break;
                    case "LIST_ALL_SITES_AND_BINDING":
                        jobCode = 9;
                        break;
                    case "AGENT_DEPLOY_IISBINDING":
                        jobCode = 10;
                        break;
                    case "AGENT_DEPLOY_MSSTORE":
                        jobCode = 11;
                        break;
                    case "AGENT_DEPLOY_IIS":
                        jobCode = 12;
                        break;
                    case "challenge":
                        jobCode = 13;
                        break;
                    case "deleteChallenge":
                        jobCode = 14;
                        break;
                    case "fetchKeyStore":
                        jobCode = 15;
                        break;
                    case "fetchCertificate":
                        jobCode = 16;
                        break;
                    case "fetchPrivateKey":
                        jobCode = 17;
                        break;
                    case "fetchFullChain":
                        jobCode = 18;
                        break;
                    case "DomainSSLDiscovery":
                        jobCode = 19;
                        break;
                    case "GetStoresList":
                        jobCode = 20;
                        break;
                    case "GetFilesList":
                        jobCode = 21;
                        break;
                    case "GetRemoteFilesList":
                        jobCode = 22;
                        break;
                    case "WindowsFSDiscovery":
                        jobCode = 23;
                        break;
                    case "WindowsFSSelectedDiscovery":
                        jobCode = 24;
                        break;
                    case "WindowsRemoteFSDiscovery":
                        jobCode = 25;
                        break;
                    case "StoreSSLDiscovery":
                        jobCode = 26;
                        break;
                    case "GetTemplatesList":
                        jobCode = 27;
                        break;
                    case "MSCASSLDiscovery":
                        jobCode = 28;
                        break;
                    case "SyncStatusCheck":
                        jobCode = 29;
                        break;
                    default:
                        break;
                    }
                    switch(jobCode) {
                        // GetCA needs no parameters: the reply is just jobId and jobName.
                        case 0: {
                            //METHOD GetCA
                            logger.log(Level.INFO, "Getting caname from agent:" + agentName + "::::::");
                            jsonObject = new JSONObject();
                            jsonObject.put("jobId", jobId);
                            jsonObject.put("jobName", operation);
                            job = true;
                            break;

                        }
                        // ID1 carries the template, ID2 the CSR id (read again later by
                        // getCsrIdForMscaSignOperation), ID3 an optional CA name.
                        case 1: {
                            //METHOD MSCASigning          
                            logger.log(Level.INFO, "MSCASigning::::::");
                            String templateName = jobj.get("id1").toString();
                            String csrId = jobj.get("id2").toString();
                            String caNameFromAgent = (String) jobj.get("id3");
                            jsonObject.put("template", templateName);
                            jsonObject.put("csrId", csrId);
                            // addAgentJob stores a missing ID3 as "NA", so that value, compared
                            // case-insensitively, means no CA name is sent and the agent picks its
                            // own.
                            if(caNameFromAgent != null && !"NA".equalsIgnoreCase(caNameFromAgent)) {
                            	jsonObject.put("caName", caNameFromAgent);
                            }
                            jsonObject.put("jobName", operation);
                            jsonObject.put("jobId", jobId);
                            job = true;
                            break;

                        }
                        // Manual and automatic renewal send the same jobName, MSCARenewal, so the
                        // agent handles both alike; ID2 here is a certificate id rather than a CSR
                        // id.
                        case 2:
                        case 3: { //CASE FOR AUTO RENEWAL
                            //METHOD MSCASigning renewal
                            logger.log(Level.INFO, "MSCASigningRenewal::::::");
                            String templateName = jobj.get("id1").toString();
                            String certId = jobj.get("id2").toString();
                            logger.log(Level.INFO, "MSCASigningRenewal:::::: for certId:" + certId);
                            jsonObject.put("jobId", jobId);
                            jsonObject.put("jobName", "MSCARenewal");
                            jsonObject.put("template", templateName);
                            jsonObject.put("csrId", certId);
                            String caConfig = null;
                            HashMap renewalDetails = PKICertificateRenewalUtil.getInstance().getCAConfigForMscaAgentRenewal(Long.valueOf(certId));
            	            String caServer = (String) renewalDetails.get("CAServerName");
            	            String ca = (String) renewalDetails.get("CAName");
            	            // The CA is addressed as server\name, e.g. server ca01 and CA Issuing
            	            // give ca01\Issuing; caName is sent only when both parts are
            	            // non-empty.
            	            if(caServer != null && !caServer.isEmpty() && ca != null && !ca.isEmpty()) {
            	            	caConfig = caServer + "\\" + ca;
            	            }
            	            if(caConfig != null) {
            	            	jsonObject.put("caName", caConfig);
            	            }
            	            job = true;
            	            Long jobIdLong = Long.valueOf(jobId);
            	            // The timer fires AgentJobsTimerTask after the default deployment
            	            // timeout in seconds; the marker stored under
            	            // agentCARenewalTimerTaskMap is removed by updateMSCARenewalStatus
            	            // when the agent's result arrives.
            	            Timer timer = new Timer();
                            timer.schedule(new AgentJobsTimerTask(jobIdLong, certId), new Long(AgentSSLDiscoveryUtil.agent_SSL_DEPLOYMENT_DEFAULT_TIMEOUT * 1000));
            	            logger.log(Level.INFO, "AGENT_MSCA_RENEWAL_JOB::::TimerTask Created  for job:"+operation+" jobId:"+jobId+"and certId:"+certId);
            	            PKIClientUtil.addGlobalValues("agentCARenewalTimerTaskMap", String.valueOf(jobIdLong), "TimerRunning");
                            break;
                        }
                        // Revoke and delete jobs (this case and the next) pass ID1 through as
                        // cmdargs and mark an audit entry as request-sent.
                        case 4: {
                            //MASC revoking certificate job
                            logger.log(Level.INFO, "MSCARevokingCertificate::::::");
                            String certValue = jobj.get("id1").toString();
                            jsonObject.put("jobId", jobId);
                            jsonObject.put("jobName", operation);
                            jsonObject.put("cmdargs", certValue);
                            // ID2 is expected as auditId::..., and only the part before the first
                            // "::" is used; "NA" splits to ["NA"].
                            String[] auditInfo = jobj.get("id2").toString().split("::");
                            AuditAPI.getInstance().setAuditReason(auditInfo[0], "pki.agentDiscovery.requestSent", null);
                            job = true;
                            break;
                        }
                        case 5: {
                            //MASC deleting certificate job
                            logger.log(Level.INFO, "MSCADeletingCertificate::::::");
                            String certValue = jobj.get("id1").toString();
                            jsonObject.put("jobId", jobId);
                            jsonObject.put("jobName", operation);
                            jsonObject.put("cmdargs", certValue);
                            String[] auditInfo = jobj.get("id2").toString().split("::");
                            AuditAPI.getInstance().setAuditReason(auditInfo[0], "pki.agentDiscovery.requestSent", null);
                            job = true;
                            break;
                        }
                        // ID1 lists deployment ids separated by commas; each is expanded into one
                        // parameter string of comma-separated fields sent as deployment0,
                        // deployment1 and so on.
                        case 6: {
                            //Agent Deployment Windows Path
                            logger.log(Level.INFO, "Windows Path deployment job");
                            String deployIdStr = jobj.get("id1").toString();
                            if (deployIdStr != null) {
                                String[] depIds = deployIdStr.split(",");
                                PKIAgentSSLDeploymentParams param = new PKIAgentSSLDeploymentParams(depIds, Long.valueOf(agentId), agentName, "Agent_Windows", userName);
                                ArrayList deployParamsList = param.getDeployParamsAsString(agentId);
                                logger.log(Level.INFO, "AGENT_DEPLOY_WINDOWS:: Starting Windows certificate deployment");
                                String outputparams = "";
                                String[] arr = null;
                                // Field order per parameter string: certid, path, isX509, isJKS,
                                // certfiletype, certname, then optionally keystorefiletype and
                                // keystorename; empty fields are left out of the JSON.
                                for (int i1 = 0; i1 < deployParamsList.size(); i1++) {
                                    outputparams = deployParamsList.get(i1).toString();
                                    arr = outputparams.split(",");
                                    JSONObject deployobj = new JSONObject();
                                    if ((arr[0] != null) && (!arr[0].equals(""))) {
                                        deployobj.put("certid", arr[0]);
                                    }
                                    if ((arr[1] != null) && (!arr[1].equals(""))) {
                                        deployobj.put("path", arr[1]);
                                    }
                                    if ((arr[2] != null) && (!arr[2].equals(""))) {
                                        deployobj.put("isX509", arr[2]);
                                    }
                                    if ((arr[3] != null) && (!arr[3].equals(""))) {
                                        deployobj.put("isJKS", arr[3]);
                                    }
                                    if ((arr[4] != null) && (!arr[4].equals(""))) {
                                        deployobj.put("certfiletype", arr[4]);
                                    }
                                    if ((arr[5] != null) && (!arr[5].equals(""))) {
                                        deployobj.put("certname", arr[5]);
                                    }
                                    // The keystore fields are present only when the parameter
                                    // string has more than six fields.
                                    if (arr.length > 6) {
                                        if ((arr[6] != null) && (!arr[6].equals(""))) {
                                            deployobj.put("keystorefiletype", arr[6]);
                                        }
                                        if ((arr[7] != null) && (!arr[7].equals(""))) {
                                            deployobj.put("keystorename", arr[7]);
                                        }
                                    }
                                    jsonObject.put("deployment" + i1, deployobj);
                                }
                                jsonObject.put("jobId", jobId);
                                jsonObject.put("jobName", operation);
                                logger.log(Level.INFO, "AGENT_DEPLOY_WINDOWS:: Completed PATH certificate deployment in agent:" + agentName);
                                Long jobIdLong = Long.valueOf(jobId);
                                Timer timer = new Timer();
                                // The timer receives the deployment ids; the job is also recorded
                                // with addDataInTimerTaskTable, and updateAgentDeployAudit removes
                                // that record when the agent reports back.
                                timer.schedule(new AgentJobsTimerTask(jobIdLong, deployIdStr, null), new Long(AgentSSLDiscoveryUtil.agent_SSL_DEPLOYMENT_DEFAULT_TIMEOUT * 1000));
                                logger.log(Level.INFO, MessageFormat.format("AGENT_DEPLOY_WINDOWS::::TimerTask Created  for job: {0} jobId: {1} and deploymentIds: {2}", operation, jobId, deployIdStr));
                                PKIAgentSSLDeploymentParams.addDataInTimerTaskTable(jobIdLong);
                                job = true;
                            }
                            break;
                        }
                        // Site and binding listing jobs carry a prepared command in ID1, which is
                        // forwarded unchanged.
                        case 7: 
                        case 8:
                        case 9: {
                            //Agent IIS site/binding listing job
                            String command = jobj.get("id1").toString();
                            // An empty command leaves this job's object empty, so the reply
                            // becomes reason No_Jobs even though the job is already marked pulled.
                            if (command == null || command.equals("")) {
                                logger.log(Level.INFO, MessageFormat.format("{0}:::: Cannot execute command as the command is: {1}", operation, command));
                                job = false;
                                break;
                            }
                            jsonObject.put("jobId", jobId);
                            jsonObject.put("jobName", operation);
                            jsonObject.put("command", command);
                            job = true;
                            break;
                        }
                        // Sends the certificates for IIS binding: ID1 lists deployment ids and ID2
                        // lists binding ids, both comma-separated. The binding commands themselves
                        // follow later, from updateAgentDeployAudit, after at least one
                        // certificate has deployed.
                        case 10: {
                            //Agent Deploy Windows MSStore IISBINDING job
                            logger.log(Level.INFO, " IIS Binding Job");
                            String deployInfoIdsStr = jobj.get("id1").toString();
                            String iisBindingIdsStr = jobj.get("id2").toString();
                            if (iisBindingIdsStr != null && deployInfoIdsStr != null) {
                                String[] bindIds = iisBindingIdsStr.split(",");
                                String[] depIds = deployInfoIdsStr.split(",");
                                // Each binding id must be numeric; a parse failure ends in the
                                // outer catch with the SERVER SIDE ISSUE reply.
                                ArrayList bindList = new ArrayList<Long>();
                                for (int indx = 0; indx < bindIds.length; indx++) {
                                    bindList.add(Long.parseLong(bindIds[indx]));
                                }
                                Long[] bindInfoArr = (Long[]) bindList.toArray(new Long[bindList.size()]);
                                PKIAgentSSLDeploymentParams param = new PKIAgentSSLDeploymentParams(depIds, Long.valueOf(agentId), agentName, "Agent_IISBinding", bindInfoArr, userName);
                                logger.log(Level.INFO, "AGENT_DEPLOY_IISBINDING:::Going to deploy in MSStore for IISBinding::");
                                ArrayList deployParamsList = param.getDeployParamsAsString();
                                logger.log(Level.INFO, "AGENT_DEPLOY_IISBINDING:: Starting MSStore certificate deployment for IISBinding");
                                String[] arr = null;
                                for (int i1 = 0; i1 < deployParamsList.size(); i1++) {
                                    // Fields per parameter string: certid, iskeyStore, keypass,
                                    // accType, enableExportPrivKey.
                                    arr = deployParamsList.get(i1).toString().split(",");
                                    JSONObject deployobj = new JSONObject();
                                    deployobj.put("certid", arr[0]);
                                    deployobj.put("iskeyStore", arr[1]);
                                    deployobj.put("keypass", arr[2]);
                                    deployobj.put("accType", arr[3]);
                                    deployobj.put("enableExportPrivKey", arr[4]);
                                    jsonObject.put("deployment" + i1, deployobj);
                                }
                                jsonObject.put("paramsType", "IISBINDING_DEPLOY_PARAMS_SENT");
                            }
                            job = true;
                            jsonObject.put("jobId", jobId);
                            jsonObject.put("jobName", operation);
                            // The timer and timer-table entry are created even when one of the id
                            // lists was null, since they sit outside that check.
                            Timer timer = new Timer();
                            timer.schedule(new AgentJobsTimerTask(Long.valueOf(jobId), deployInfoIdsStr, iisBindingIdsStr), new Long(AgentSSLDiscoveryUtil.agent_SSL_DEPLOYMENT_DEFAULT_TIMEOUT * 1000));
                            logger.log(Level.INFO, "AGENT_DEPLOY_IISBINDING::::TimerTask Created  for job:" + operation + " jobId:" + jobId + "and deploymentIds:" + deployInfoIdsStr);
                            PKIAgentSSLDeploymentParams.addDataInTimerTaskTable(Long.valueOf(jobId));
                            break;
                        }
                        // MSStore and IIS deployments share this case; the operation name picks
                        // the deployment type Agent_IIS or Agent_MSStore and the paramsType
                        // marker.
                        case 11: 
                        case 12: 
                        {
                            //Agent Deploy Windows MSStore job
                            logger.log(Level.INFO, "MSSTORE deployment job");
                            String deployIdStr = jobj.get("id1").toString();
                            if (deployIdStr != null) {
                                String[] depIds = deployIdStr.split(",");
                                String depType = operation.equalsIgnoreCase("AGENT_DEPLOY_IIS") ? "Agent_IIS" : "Agent_MSStore";
                                PKIAgentSSLDeploymentParams param = new PKIAgentSSLDeploymentParams(depIds, Long.valueOf(agentId), agentName, depType, userName);
                                ArrayList deployParamsList = param.getDeployParamsAsString("" + param.agentId);
                                logger.log(Level.INFO, operation + ":: Starting MSStore certificate deployment");
                                for (int i1 = 0; i1 < deployParamsList.size(); i1++) {
                                    JSONObject deployobj = new JSONObject();
                                    String[] arr = deployParamsList.get(i1).toString().split(",");
                                    deployobj.put("certid", arr[0]);
                                    deployobj.put("isKeyStore", arr[1]);
                                    deployobj.put("keyPass", arr[2]);
                                    // IIS deployments always send ComputerAcc "2"; MSStore uses
                                    // the fourth field of the parameter string.
                                    deployobj.put("ComputerAcc", operation.equalsIgnoreCase("AGENT_DEPLOY_IIS") ? "2" : arr[3]);
                                    deployobj.put("enableExportPrivKey", arr[4]);
                                    // A sixth field, when present, names the target store.
                                    if(arr.length > 5){
                                        deployobj.put("StoreName", arr[5]);
                                    }
                                    jsonObject.put("deployment" + i1, deployobj);
                                }
                                if(operation.equalsIgnoreCase("AGENT_DEPLOY_IIS"))
                                	jsonObject.put("paramsType", "IIS_DEPLOY_PARAMS_SENT");
                                else
                                	jsonObject.put("paramsType", "MSSTORE_DEPLOY_PARAMS_SENT");
                                jsonObject.put("jobId", jobId);
                                jsonObject.put("jobName", operation);
                                logger.log(Level.INFO, "AGENT_DEPLOY_MSSTORE/IIS:: Completed MSStore/IIS certificate deployment");
                                Timer timer = new Timer();
                                timer.schedule(new AgentJobsTimerTask(Long.valueOf(jobId), deployIdStr, null), new java.lang.Long(AgentSSLDiscoveryUtil.agent_SSL_DEPLOYMENT_DEFAULT_TIMEOUT * 1000));
                                logger.log(Level.INFO, MessageFormat.format("TimerTask Created  for job: {0} jobId: {1} and deploymentIds: {2}", operation, jobId, deployIdStr));
                                PKIAgentSSLDeploymentParams.addDataInTimerTaskTable(Long.valueOf(jobId));
                            }
                            job = true;
                            break;
                        }
                        // Places an HTTP validation file in the domain's web root. When ID1 is
                        // null the file description comes from ID3 as JSON (Domain, FileName,
                        // FileContent) and goes under pki-validation; otherwise ID1 is a challenge
                        // id whose token and content come from the parsed challenge and go under
                        // acme-challenge.
                        case 13: {
                            //Agent Challenge job
                            logger.log(Level.INFO, "Challenge job");
                            String domain = null;
                            String filename = null;
                            String content = null;
                            String challengeId = null;
                            String path = null;
                            String validationFolder = "acme-challenge";
                            // JSONObject.put with a null value leaves the key absent, and isNull
                            // answers true for an absent key, so a null ID1 column takes this
                            // branch.
                            if (jobj.isNull("id1")) {
                                validationFolder = "pki-validation";
                                JSONObject fileObj = new JSONObject(jobj.getString("id3"));
                                domain = fileObj.getString("Domain");
                                filename = fileObj.getString("FileName");
                                content = fileObj.getString("FileContent");
                                path = this.getWebRootPath(domain, agentId);
                            } else {
                                challengeId = jobj.get("id1").toString();
                                HashMap<String, String> challenge = LetsEncryptImpl.getInstance().parsedChallengeForAgent(challengeId);
                                // A challenge that is no longer pending is completed at once and
                                // skipped with continue, so this poll prints nothing for it.
                                if (challenge.get("status") == null || !challenge.get("status").equalsIgnoreCase("pending")) {
                                    setJobComplete(jobId);
                                    continue;
                                }
                                domain = challenge.get("domain");
                                filename = challenge.get("token");
                                content = challenge.get("challengeContent");
                                path = this.getWebRootPath(domain, agentId);
                            }
                            // Linux gets one task1 string, e.g. web root /srv/site and token tok
                            // give mkdir -p '/srv/site/.well-known/acme-challenge';echo 'CONTENT'
                            // > '/srv/site/.well-known/acme-challenge/tok'.
                            if (osType.equalsIgnoreCase("Linux")) {
                                String target = path + "/.well-known/" + validationFolder;
                                String directory = "mkdir -p " + quoteForPosixShell(target);
                                content = "echo " + quoteForPosixShell(content) + " > " + quoteForPosixShell(target + "/" + filename);
                                jsonObject.put("task1", directory + ";" + content);
                            } else {
                                // Windows gets two tasks, task1 mkdir
                                // "C:\site\.well-known\acme-challenge" and task2 echo
                                // CONTENT>"...\tok", with the content escaped for echo rather than
                                // quoted.
                                String target = path + "\\.well-known\\" + validationFolder;
                                String directory = "mkdir " + quoteForWindowsShell(target);
                                content = "echo " + escapeForWindowsEcho(content) + ">" + quoteForWindowsShell(target + "\\" + filename);
                                jsonObject.put("task1", directory);
                                jsonObject.put("task2", content);
                            }
                            jsonObject.put("jobId", jobId);
                            jsonObject.put("jobName", operation);
                            job = true;
                            break;
                        }
                        // Removes a challenge file: ID1 is the file name and ID2 the domain used
                        // to look up the web root. Only the acme-challenge folder is targeted,
                        // never pki-validation.
                        case 14: {
                            //Agent deleteChallenge job
                            logger.log(Level.INFO, "Delete Challenge job");
                            String removeFile;
                            String filename = jobj.get("id1").toString();
                            String domain = jobj.get("id2").toString();
                            String path = this.getWebRootPath(domain, agentId);
                            if (osType.equalsIgnoreCase("Linux")) {
                                removeFile = "rm " + quoteForPosixShell(path + "/.well-known/acme-challenge/" + filename);
                            } else {
                                removeFile = "del " + quoteForWindowsShell(path + "\\.well-known\\acme-challenge\\" + filename);
                            }
                            jsonObject.put("jobId", jobId);
                            jsonObject.put("jobName", operation);
                            jsonObject.put("cmdargs", removeFile);
                            job = true;
                            break;
                        }
                        // Tells the agent where to save a keystore it will download. A null ID1
                        // means an SSL-store fetch: reqid becomes "-1", which fetchKeyStore later
                        // routes to sslStoreFetchKeyStore, and file name and folder come from the
                        // ID3 JSON. Otherwise ID1, ID2 and ID3 are request id, file name and
                        // folder.
                        case 15: {
                            //Agent KeyStore fetch job
                            logger.log(Level.INFO, "Fetch Key Store");
                            String req_id = null;
                            String fileName = null;
                            String path = null;
                            if (jobj.isNull("id1")) {
                                req_id = "-1";
                                JSONObject fileObj = new JSONObject(jobj.getString("id3"));
                                fileName = fileObj.getString("storeFileName");
                                path = fileObj.getString("certPath");
                            } else {
                                req_id = jobj.get("id1").toString();
                                fileName = jobj.get("id2").toString();
                                path = jobj.get("id3").toString();
                            }
                            jsonObject.put("reqid", req_id);
                            // Both branches join folder and file with a forward slash; only
                            // Windows also receives a mkdir command for the folder.
                            if (osType.equalsIgnoreCase("Linux")) {
                                jsonObject.put("path", path + "/" + fileName);
                            } else {
                                String directory = "mkdir " + quoteForWindowsShell(path);
                                jsonObject.put("directory", directory);
                                jsonObject.put("path", path + "/" + fileName);
                            }
                            jsonObject.put("jobId", jobId);
                            jsonObject.put("jobName", operation);
                            job = true;
                            break;
                        }
                        // Same layout as the keystore fetch, with the file name taken from
                        // certFileName for SSL-store fetches.
                        case 16: {
                            //Agent certificate fetch job
                            logger.log(Level.INFO, "Fetch Certificate");
                            String req_id = null;
                            String fileName = null;
                            String path = null;
                            if (jobj.isNull("id1")) {
                                req_id = "-1";
                                JSONObject fileObj = new JSONObject(jobj.getString("id3"));
                                fileName = fileObj.getString("certFileName");
                                path = fileObj.getString("certPath");
                            } else {
                                req_id = jobj.get("id1").toString();
                                fileName = jobj.get("id2").toString();
                                path = jobj.get("id3").toString();
                            }
                            jsonObject.put("reqid", req_id);
                            if (osType.equalsIgnoreCase("Linux")) {
                                jsonObject.put("path", path + "/" + fileName);
                            } else {
                                String directory = "mkdir " + quoteForWindowsShell(path);
                                jsonObject.put("directory", directory);
                                jsonObject.put("path", path + "/" + fileName);
                            }
                            jsonObject.put("jobId", jobId);
                            jsonObject.put("jobName", operation);
                            job = true;
                            break;
                        }
                        // Same layout as the keystore fetch with the file name taken from
                        // keyFileName, except that folder and file are joined with a backslash on
                        // both OS branches.
                        case 17: {
                            //Agent key fetch job
                            logger.log(Level.INFO, "Fetch Private Key");
                            String req_id = null;
                            String fileName = null;
                            String path = null;
                            if (jobj.isNull("id1")) {
                                req_id = "-1";
                                JSONObject fileObj = new JSONObject(jobj.getString("id3"));
                                fileName = fileObj.getString("keyFileName");
                                path = fileObj.getString("certPath");
                            } else {
                                req_id = jobj.get("id1").toString();
                                fileName = jobj.get("id2").toString();
                                path = jobj.get("id3").toString();
                            }
                            jsonObject.put("reqid", req_id);
                            if (osType.equalsIgnoreCase("Linux")) {
                                jsonObject.put("path", path + "\\" + fileName);
                            } else {
                                String directory = "mkdir " + quoteForWindowsShell(path);
                                jsonObject.put("directory", directory);
                                jsonObject.put("path", path + "\\" + fileName);
                            }
                            jsonObject.put("jobId", jobId);
                            jsonObject.put("jobName", operation);
                            job = true;
                            break;
                        }
                        // Same layout as the keystore fetch with the file name taken from
                        // fullChainFileName.
                        case 18: {
                            //Agent full chain certificate fetch job
                            logger.log(Level.INFO, "Fetch full chain certificate");
                            String req_id = null;
                            String fileName = null;
                            String path = null;
                            if (jobj.isNull("id1")) {
                                req_id = "-1";
                                JSONObject fileObj = new JSONObject(jobj.getString("id3"));
                                fileName = fileObj.getString("fullChainFileName");
                                path = fileObj.getString("certPath");
                            } else {
                                req_id = jobj.get("id1").toString();
                                fileName = jobj.get("id2").toString();
                                path = jobj.get("id3").toString();
                            }
                            jsonObject.put("reqid", req_id);
                            if (osType.equalsIgnoreCase("Linux")) {
                                jsonObject.put("path", path + "/" + fileName);
                            } else {
                                String directory = "mkdir " + quoteForWindowsShell(path);
                                jsonObject.put("directory", directory);
                                jsonObject.put("path", path + "/" + fileName);
                            }
                            jsonObject.put("jobId", jobId);
                            jsonObject.put("jobName", operation);
                            job = true;
                            break;
                        }
                        // Domain scan: ID1 is the agent discovery audit id, whose stored details
                        // supply the IP range and ports sent to the agent.
                        case 19: {
                            //Agent Domain Discovery job
                            logger.log(Level.INFO, "Agent Discovery job");
                            String agentDiscoveryAuditId = jobj.get("id1").toString();
                            HashMap map = AgentSSLDiscoveryUtil.getInstance().getAgentDiscoveryDetails_Domain(agentDiscoveryAuditId);
                            Integer timeout = (Integer) map.get("timeout");
                            jsonObject.put("jobName", "DomainSSLDiscovery");
                            jsonObject.put("jobId", jobId);
                            jsonObject.put("fromIP", map.get("fromIP"));
                            jsonObject.put("toIP", map.get("toIP"));
                            jsonObject.put("ports", map.get("ports"));
                            logger.log(Level.INFO, "Domain Discovery Job addeed to Queue for " + map);
                            job = true;
                            logger.log(Level.INFO, "Domain DiscoveryAudit status going to be changed");
                            AgentSSLDiscovery discoveryObj = AgentSSLDiscoveryUtil.getInstance().getAgentSSLDiscovery(Long.valueOf(jobId));
                            // The discovery record is looked up by job id and marked as sent, so
                            // the UI status advances before the agent answers.
                            discoveryObj.setStatus(I18N.getMsg(AgentSSLDiscoveryUtil.agentDiscoveryStatus_SENT));
                            // Scheduled discoveries also move their schedule audit to JOB_STARTED.
                            if (discoveryObj.scheduleId != null) {
                                logger.log(Level.INFO, MessageFormat.format("Associated ScheduleId for this agentDiscovery with jobId: {0} is: {1}", jobId, discoveryObj.scheduleId));
                                ScheduleAudit.getInstance().setPKIScheduleAuditStatus("JOB_STARTED", discoveryObj.scheduleAuditId);
                            }
                            // Rediscovery always uses its own fixed timeout; otherwise the stored
                            // timeout is used, or the default when none is stored. Example: a
                            // stored timeout of 300 starts a timer of 300000 ms.
                            timeout = (discoveryObj.isRediscovery) ? PKICertificateRediscoveryUtil.agent_TIMEOUT_REDISC_DOMAIN : ((timeout != null) ? timeout : AgentSSLDiscoveryUtil.agent_SSL_DISCOVERY_DEFAULT_TIMEOUT);
                            discoveryAuditId = (Long) map.get("discoveryAuditId");
                            Long jobIdLong = Long.valueOf(jobId);
                            Timer timer = new Timer();
                            timer.schedule(new AgentJobsTimerTask(jobIdLong, discoveryAuditId), timeout * 1000);
                            logger.log(Level.INFO, MessageFormat.format("TimerTask Created  for job: {0} jobId: {1} and discoveryAuditId: {2} with timeout: {3}", "DomainSSLDiscovery", jobId, discoveryAuditId, timeout));
                            break;
                        }
                        // Store listing needs only jobId and jobName; an audit entry records the
                        // request under the job's user.
                        case 20: {
                            logger.log(Level.INFO, "Agent StoreList fetch job");
                            jsonObject.put("jobId", jobId);
                            jsonObject.put("jobName", operation);
                            job = true;
                            auditId = AuditAPI.getInstance().addPKIAudit(userName, PKIOperations.AuditTypes.AGENT_GET_STORESLIST, "pki.agent.audit.storesListRetrieval", agentName);
                            logger.log(Level.INFO, "!!!!!!!!!!!!! Agent StoreList fetch job !!!!!!!!!" + auditId);
                            break;
                        }
                        // File listing forwards the folder from ID1 without an audit.
                        case 21: {
                            logger.log(Level.INFO, "Agent FilesList fetch job");
                            String path = jobj.get("id1").toString();
                            jsonObject.put("jobId", jobId);
                            jsonObject.put("jobName", operation);
                            jsonObject.put("path", path);
                            job = true;
                            logger.log(Level.INFO, "!!!!!!!!!!!!! Agent FilesList fetch job !!!!!!!!!");
                            break;
                        }
                        // Remote file listing forwards ID1 like the local one but is audited as a
                        // store-list retrieval.
                        case 22: {
                            logger.log(Level.INFO, "Agent FilesList fetch job");
                            jsonObject.put("jobId", jobId);
                            jsonObject.put("jobName", operation);
                            String path = jobj.get("id1").toString();
                            jsonObject.put("path", path);
                            job = true;
                            auditId = AuditAPI.getInstance().addPKIAudit(userName, PKIOperations.AuditTypes.AGENT_GET_STORESLIST, "pki.agent.audit.storesListRetrieval", agentName);
                            logger.log(Level.INFO, MessageFormat.format("!!!!!!!!!!!!! Agent StoreList fetch job !!!!!!!!!", auditId));
                            break;
                        }
                        // File-system scan: the discovery object is loaded for this job id, and
                        // its path record supplies the folder to scan.
                        case 23: {
                            //Agent windows fs scan Discovery job
                            logger.log(Level.INFO, "Agent FilesList fetch job");
                            AgentWindowsFsSSLDiscovery disc = (AgentWindowsFsSSLDiscovery) AgentSSLDiscoveryUtil.getInstance().loadAgentDiscoveries(jobId).get(Long.parseLong(jobId));
    			    		jsonObject.put("jobId", jobId);
                            jsonObject.put("jobName", operation);
                            HashMap pathMap = AgentSSLDiscoveryUtil.getInstance().getDiscoveryDetails_WindowsFS(disc.pathInfoId);
                            jsonObject.put("path", pathMap.get("Path"));
                            job = true;
                            disc.setStatus(I18N.getMsg(AgentSSLDiscoveryUtil.agentDiscoveryStatus_SENT));
                            Long jobIdLong = Long.valueOf(jobId);
                            Timer timer = new Timer();
                            // The timeout comes from the discovery object, in seconds.
                            timer.schedule(new AgentJobsTimerTask(jobIdLong, disc.discoveryAuditId), disc.timeout * 1000);
                            logger.log(Level.INFO, MessageFormat.format("TimerTask Created  for job: {0} jobId: {1} and discoveryAuditId: {2} with timeout: {3}", "StoreSSLDiscovery", jobId, disc.discoveryAuditId, disc.timeout));
            	            break;
                        }
                        // A selected-files scan reuses the jobName WindowsFSDiscovery, so the
                        // agent runs the same scan limited to the listed files.
                        case 24: {
                            //Agent selected windows fs scan Discovery job
                            logger.log(Level.INFO, "Agent FilesList fetch job");
                            AgentWindowsFsSSLDiscovery disc = (AgentWindowsFsSSLDiscovery) AgentSSLDiscoveryUtil.getInstance().loadAgentDiscoveries(jobId).get(Long.parseLong(jobId));
                            jsonObject.put("jobId", jobId);
                            jsonObject.put("jobName", "WindowsFSDiscovery");
                            HashMap pathMap = AgentSSLDiscoveryUtil.getInstance().getDiscoveryDetails_WindowsFS(disc.pathInfoId);
                            String filePaths = (String) pathMap.get("SelectedFiles");
                            List<String> selectedFiles = new ArrayList<>();
                            // SelectedFiles is comma-separated with blanks dropped, e.g. "a.pfx,
                            // ,b.cer" becomes {"0":"a.pfx","1":"b.cer"}.
                            if(filePaths != null && !filePaths.isEmpty()){
                                String[] files = filePaths.split(",");
                                for(String file : files) {
                                    file = file.trim();
                                    if (!file.isEmpty()) {
                                        selectedFiles.add(file);
                                    }
                                }
                            }
                            JSONObject deployObj = new JSONObject();
                            for (int listInd = 0; listInd < selectedFiles.size(); listInd++) {
                                deployObj.put(String.valueOf(listInd), selectedFiles.get(listInd));
                            }
                            jsonObject.put("path", pathMap.get("Path"));
                            jsonObject.put("files", deployObj);
                            job = true;
                            disc.setStatus(I18N.getMsg(AgentSSLDiscoveryUtil.agentDiscoveryStatus_SENT));
                            Long jobIdLong = Long.valueOf(jobId);
                            Timer timer = new Timer();
                            // This timer uses a fixed 50000 ms delay rather than the discovery's
                            // stored timeout.
                            timer.schedule(new AgentJobsTimerTask(jobIdLong, disc.discoveryAuditId), 50000);
                            logger.log(Level.INFO, MessageFormat.format("TimerTask Created  for job: {0} jobId: {1} and discoveryAuditId: {2} with timeout: {3}", "StoreSSLDiscovery", jobId, disc.discoveryAuditId, disc.timeout));
                            break;
                        }
                        // Another listing request: the folder in ID1 is forwarded and the request
                        // is audited as a store-list retrieval.
                        case 25: {
                            logger.log(Level.INFO, "Agent FilesList fetch job");
                            String path = jobj.get("id1").toString();
                            jsonObject.put("jobId", jobId);
                            jsonObject.put("jobName", operation);
                            jsonObject.put("path", path);
                            job = true;
                            auditId = AuditAPI.getInstance().addPKIAudit(userName, PKIOperations.AuditTypes.AGENT_GET_STORESLIST, "pki.agent.audit.storesListRetrieval", agentName);
                            logger.log(Level.INFO, MessageFormat.format("!!!!!!!!!!!!! Agent StoreList fetch job !!!!!!!!!", auditId));
                            break;
                        }
                        // Certificate-store scan: ID1 is the agent discovery audit id whose
                        // details give the store name and timeout.
                        case 26: {
                            //Agent CertStores Discovery job
                            logger.log(Level.INFO, "Agent CertStores certificate fetch job");
                            String agentDiscoveryAuditId = jobj.get("id1").toString();
                            HashMap map = AgentSSLDiscoveryUtil.getInstance().getAgentDiscoveryDetails_CertStore(agentDiscoveryAuditId);
                            Integer timeout = (Integer) map.get("timeout");
                            jsonObject.put("StoreName", map.get("StoreName"));
                            String cName = (String) map.get("cNameToRedisc");
                            // For rediscovery the common name to look for is sent; otherwise the
                            // key still carries a newline string instead of being omitted.
                            if (cName != null) {
                                logger.log(Level.INFO, MessageFormat.format("Agent_CertStore_Rediscovery::: {0}", cName));
                                jsonObject.put("cNameToRedisc", cName);
                            } else {
                                jsonObject.put("cNameToRedisc", "\n");
                            }
                            jsonObject.put("jobId", jobId);
                            jsonObject.put("jobName", operation);
                            job = true;
                            logger.log(Level.INFO, "CertStore DiscoveryAudit status going to be changed");
                            AgentSSLDiscovery discoveryObj = AgentSSLDiscoveryUtil.getInstance().getAgentSSLDiscovery(Long.valueOf(jobId));
                            discoveryObj.setStatus(I18N.getMsg(AgentSSLDiscoveryUtil.agentDiscoveryStatus_SENT));
                            // A stored timeout wins, else the default discovery timeout, both in
                            // seconds.
                            timeout = (timeout != null) ? timeout : AgentSSLDiscoveryUtil.agent_SSL_DISCOVERY_DEFAULT_TIMEOUT;
                            discoveryAuditId = (Long) map.get("discoveryAuditId");
                            Long jobIdLong = Long.valueOf(jobId);
                            Timer timer = new Timer();
                            timer.schedule(new AgentJobsTimerTask(jobIdLong, discoveryAuditId), timeout * 1000);
                            logger.log(Level.INFO, MessageFormat.format("TimerTask Created  for job: {0} jobId: {1} and discoveryAuditId: {2} with timeout: {3}", "StoreSSLDiscovery", jobId, discoveryAuditId, timeout));
                            break;
                        }
                        // Template listing: the caName sent to the agent is the unchanged ID1
                        // value.
                        case 27: {
                            //Agent MSCA TemplatesList fetch job
                            logger.log(Level.INFO, "Agent MSCA TemplatesList fetch job");
                            jsonObject.put("jobId", jobId);
                            jsonObject.put("jobName", operation);
                            String caNameFromAgent =  (String) jobj.get("id1");
                            String remoteCAServerName = caNameFromAgent;
                            if(caNameFromAgent != null) {
                            	caNameFromAgent = caNameFromAgent.replace("\\", "_");
                            	caNameFromAgent.split("_");
                            }
                            jsonObject.put("caName", remoteCAServerName);
                            job = true;
                            logger.log(Level.INFO, "!!!!!!!!!!!!! Agent TemplatesList fetch job !!!!!!!!!");
                            break;
                        }
                        // CA scan: command arguments come from the discovery details, and the CA
                        // name from ID2, with NO_CA sent only when that value is absent.
                        case 28: {
                            //Agent MSCA Discovery job
                            logger.log(Level.INFO, "Agent MSCA certificate fetch job");
                            String agentDiscoveryAuditId = jobj.get("id1").toString();
                            HashMap map = AgentSSLDiscoveryUtil.getInstance().getAgentDiscoveryDetails_MSCA(agentDiscoveryAuditId);
                            Integer timeout = (Integer) map.get("timeout");
                            jsonObject.put("jobId", jobId);
                            jsonObject.put("jobName", operation);
                            jsonObject.put("CmdArgs", map.get("CmdArgs"));
                            String caNameFromAgent =  (String) jobj.get("id2");
                            if (caNameFromAgent != null) {
                                jsonObject.put("caName", caNameFromAgent);
                            } else {
                                jsonObject.put("caName", "NO_CA");
                            }
                            job = true;
                            logger.log(Level.INFO, "MSCA DiscoveryAudit status going to be changed");
                            AgentSSLDiscovery discoveryObj = AgentSSLDiscoveryUtil.getInstance().getAgentSSLDiscovery(Long.valueOf(jobId));
                            discoveryObj.setStatus(I18N.getMsg(AgentSSLDiscoveryUtil.agentDiscoveryStatus_SENT));
                            if (discoveryObj.scheduleId != null) {
                                logger.log(Level.INFO, MessageFormat.format("Associated ScheduleId for this agentDiscovery with jobId: {0} is: {1}", jobId, discoveryObj.scheduleId));
                                ScheduleAudit.getInstance().setPKIScheduleAuditStatus("JOB_STARTED", discoveryObj.scheduleAuditId);
                            }
                            timeout = (timeout != null) ? timeout : AgentSSLDiscoveryUtil.agent_SSL_DISCOVERY_DEFAULT_TIMEOUT;
                            discoveryAuditId = (Long) map.get("discoveryAuditId");
                            Long jobIdLong = Long.valueOf(jobId);
                            Timer timer = new Timer();
                            timer.schedule(new AgentJobsTimerTask(jobIdLong, discoveryAuditId), timeout * 1000);
                            logger.log(Level.INFO, MessageFormat.format("TimerTask Created  for job: {0} jobId: {1} and discoveryAuditId: {2} with timeout: {3}", "MSCASSLDiscovery", jobId, discoveryAuditId, timeout));
                            break;
                        }
                        
                        // ID1 lists mapping ids separated by commas; each prepared parameter value
                        // is sent as check0, check1 and so on.
                        case 29: {
                            //Sync Status check 
                            logger.log(Level.INFO, "AGent:: SyncStatusCheck :operation:::");
                            String mappingIds = jobj.get("id1").toString();
                            // The helper returns both the parameter list and a total timeout in
                            // seconds for all checks together.
                            HashMap map = SSLDiscovery.getInstance().getAgentParamsAsString(mappingIds);
                            ArrayList paramsList = (ArrayList) map.get("paramsList");
                            Integer timeout = (Integer) map.get("totalTimeout");
                            for(int in = 0 ; in < paramsList.size(); in++){
                                JSONObject depObj = new JSONObject();
                                depObj.put("paramsValue", paramsList.get(in));
                                jsonObject.put("check" + in, depObj);
                            }
                            jsonObject.put("paramsType", "SYNC_STATUS_CHECK_PARAMS_SENT");
                            jsonObject.put("jobId", jobId);
                            jsonObject.put("jobName", operation);
                            job = true;
                            // The timer task is built with the agent name, job user and mapping
                            // ids, and jobType set to SyncStatusCheck.
                            AgentJobsTimerTask timertask = new AgentJobsTimerTask(agentName, Long.valueOf(jobId), jobj.getString("jobUser"), mappingIds.split(","));
                            timertask.jobType = "SyncStatusCheck";
                            Timer timer = new Timer();
                            timer.schedule(timertask, timeout * 1000);
                            // The timer is stored in the global map syncStatusAgentTimerMap under
                            // the job id, so other code can find it by job id.
                            PKIClientUtil.addGlobalValues("syncStatusAgentTimerMap", jobId, timer);
                            logger.log(Level.INFO, MessageFormat.format("TimerTask Created  for job: {0} jobId: {1} and  with timeout: {2}", "MSCASSLDiscovery", jobId, timeout));
                            break;
                        }
                        default: {
                            logger.log(Level.ALL, MessageFormat.format("Match not found in switch::{0}", operation));
                            break;
                        }
                    }
                    logger.log(Level.FINEST, "Job pull complete");
                    // An object left empty by its case, as for an empty listing command or an
                    // unknown operation, is replaced by reason No_Jobs so the agent still gets a
                    // parsable line.
                    if (jsonObject == null || jsonObject.length() == 0) {
                        jsonObject.put("reason", "No_Jobs");
                        out.println(jsonObject.toString());
                    } else {
                        out.println(jsonObject);
                    }
                }
            }
        } catch (Exception ex) {
            // Whatever fields the failing case had already added stay in the reply next to the two
            // failure keys.
            jsonObject.put("isJobFetched", "false");
            jsonObject.put("reason", "SERVER SIDE ISSUE");
            out.println(jsonObject);
            logger.log(Level.SEVERE, "Exception in AgentUtil getJobs:", ex);
        }
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' so the POSIX shell
     * reads it as one word, e.g. it's becomes 'it'\''s'; null becomes the text 'null'.
     */
    private static String quoteForPosixShell(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * Strips double quotes, CR and LF and wraps the rest in double quotes, e.g. C:\my "dir"
     * becomes "C:\my dir"; the removed quotes are lost, not escaped.
     */
    private static String quoteForWindowsShell(String value) {
        return "\"" + String.valueOf(value).replace("\"", "").replace("\r", "").replace("\n", "") + "\"";
    }

    /**
     * Prepares text for a cmd echo: CR and LF are dropped and each of ^ & | < > ( ) % ! " gets a
     * caret in front, e.g. a&b%c becomes a^&b^%c and ^ becomes ^^.
     */
    private static String escapeForWindowsEcho(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : String.valueOf(value).toCharArray()) {
            if (c == '\r' || c == '\n') {
                continue;
            }
            if ("^&|<>()%!\"".indexOf(c) >= 0) {
                sb.append('^');
            }
            sb.append(c);
        }
        return sb.toString();
    }

     
    /**
     * Returns a list holding at most one job, the agent's oldest row with STATUS new, as JSON with
     * operation, jobUser, id1-id3 and jobId. With updateStatus true that row is set to pulled, so
     * successive polls walk the queue oldest first.
     */
    public List getOPJobsFromQueue(String agentId, boolean updateStatus) throws Exception
    {
        List jobList = new ArrayList();
        Criteria criteria = new Criteria(Column.getColumn("PKI_KMPJobQueue", "AGENT_ID"), agentId,QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("PKI_KMPJobQueue", "STATUS"), jobStatus_NEW,QueryConstants.EQUAL));
        // Ascending START_TIME puts the oldest job first; only that first row is used even when
        // several are waiting.
        SortColumn sortcolumn = new SortColumn("PKI_KMPJobQueue","START_TIME",true);
        SelectQueryImpl sq = new SelectQueryImpl(new Table("PKI_KMPJobQueue"));
        sq.addSelectColumn(Column.getColumn("PKI_KMPJobQueue", "*"));
        sq.addSortColumn(sortcolumn);
        sq.setCriteria(criteria);
        DataObject dobj = PKILookupUtil.getUtiltyPersistence().get(sq);
        // Null columns are dropped by JSONObject.put, so readers such as getJobs test with isNull
        // rather than for the text "null".
        if (!dobj.isEmpty())
        {
            Row row = dobj.getFirstRow("PKI_KMPJobQueue");
            JSONObject jobj = new JSONObject();
            jobj.put("operation", row.get("OPERATION"));
            jobj.put("jobUser", row.get("USER_NAME"));
            jobj.put("id1", row.get("ID1"));
            jobj.put("id2", row.get("ID2"));
            jobj.put("id3", row.get("ID3"));
            jobj.put("jobId", row.get("JOB_ID"));
            jobList.add(jobj);
            // The status change goes through getPersistence although the read used the utility
            // persistence.
            if (updateStatus)
            {
                row.set("STATUS", jobStatus_PULLED);
                dobj.updateRow(row);
                PKILookupUtil.getPersistence().update(dobj);
            }
        }
        return jobList;

    }

    /**
     * Marks the job completed through the utility persistence and returns the summary built by
     * setJobStatus.
     */
    public JSONObject setJobComplete(String jobId) throws Exception
    {
        return setJobStatus(jobId, jobStatus_COMPLETED, true);
    }

    /**
     * Writes END_TIME now and the given STATUS on the job and returns operation, id (ID1) and
     * userName, plus id2/id3 for challenge jobs. The job must exist: the first row is used without
     * a null check.
     */
    public JSONObject setJobStatus(String jobId, String status, boolean isUtilPersistence) throws Exception
    {
        Persistence persistence = null; 
        if(isUtilPersistence){
            persistence = PKILookupUtil.getUtiltyPersistence();
        }else{
            persistence = PKILookupUtil.getPersistence();
        }        
        Timestamp timestamp = new Timestamp(new Date().getTime());
        Criteria criteria = new Criteria(Column.getColumn("PKI_KMPJobQueue", "JOB_ID"), jobId,QueryConstants.EQUAL);
        DataObject dobj = persistence.get("PKI_KMPJobQueue", criteria);
        Row row = dobj.getFirstRow("PKI_KMPJobQueue");
        JSONObject jobj = new JSONObject();
        String operation = row.get("OPERATION").toString();
        jobj.put("operation", operation);
        jobj.put("id", row.get("ID1"));
        // Challenge jobs also return ID2 and ID3 because JobComplete needs the verify flag and the
        // file or domain data from them.
        if (operation.equalsIgnoreCase("challenge"))
        {
            jobj.put("id2", row.get("ID2"));
            jobj.put("id3", row.get("ID3"));
        }
        jobj.put("userName", row.get("USER_NAME"));
        row.set("END_TIME", timestamp);
        row.set("STATUS", status);
        dobj.updateRow(row);
        persistence.update(dobj);
        return jobj;
    }

    /**
     * Handles an agent's completion notice: closes the job, writes an audit, and for a challenge
     * job that came with a challenge id records deployment success and may start verification.
     * Errors are only logged.
     */
    public void JobComplete(String jobId, String ipAddress, String agentName){
        logger.log(Level.INFO, "Agent job completed");
        try {
            JSONObject jobj = setJobComplete(jobId);
            String operation = jobj.get("operation").toString();
            String userName = jobj.get("userName").toString();
            String agentId = getAgentId(ipAddress, agentName);
            HashMap auditMap = new HashMap();
            auditMap.put("userName", userName);
            auditMap.put("operation", PKIOperations.AuditTypes.AGENT);
            // id3 is only present for challenge jobs
            Object id3 = jobj.opt("id3");
            // commonName becomes the ID3 text for challenge jobs and stays NA for any other
            // operation; the key params then read commonName::agentName.
            String commonName = "NA";
            if (id3 instanceof JSONObject) {
                JSONObject fileObj = (JSONObject) id3;
                commonName = fileObj.has("Domain") ? fileObj.getString("Domain") : "";
            }
            else if (id3 instanceof String) {
                commonName = (String) id3;
            }
            String key_params = commonName + "::" + agentName;
            auditMap.put("key_params", key_params);
            // The same audit reason is used for every completed operation, not only challenges.
            auditMap.put("reason", "letsencrypt.pushchallengefile.success");
            AuditAPI.getInstance().populatePKIAudit(auditMap);
            // File-validation challenges (null ID1) skip both the status update and verification.
            if( operation.equalsIgnoreCase("challenge") && (!jobj.isNull("id")) )
            {
                String verify = jobj.get("id2").toString();
                String challengeId = jobj.get("id").toString();
                changeDomainDeployStatus(challengeId, agentId, "Success");
                // Verification starts only when ID2 holds "yes"; addAgentJob stores "NA" for a
                // missing ID2, so verification must be requested explicitly.
                if(verify.equalsIgnoreCase("yes"))
                {
                    LetsEncryptImpl.getInstance().agentVerifyChallenge(challengeId, userName,agentId, "Windows");
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO,"Exception in AgentUtil JobComplete:",ex);
        }
    }

    /**
     * Sets STATUS on the first PKI_DomainDeployStatus row for this challenge and agent; no row
     * means no change, and errors are only logged.
     */
    public void changeDomainDeployStatus(String challengeId, String agentId, String status)
    {
        try {
            Criteria criteria = new Criteria(Column.getColumn("PKI_DomainDeployStatus", "CHALLENGE_ID"), challengeId,QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("PKI_DomainDeployStatus", "AGENT_ID"), agentId,QueryConstants.EQUAL));
            DataObject dobj = PKILookupUtil.getPersistence().get("PKI_DomainDeployStatus", criteria);
            if (!dobj.isEmpty())
            {
                Row row = dobj.getFirstRow("PKI_DomainDeployStatus");
                row.set("STATUS", status);
                dobj.updateRow(row);
                PKILookupUtil.getPersistence().update(dobj);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO,"Exception in AgentUtil changeDomainDeployStatus:",ex);
        }
    }

    /**
     * Delegates the download of the agent package to KmpServerMgmt with the same request.
     */
    public void downloadAgent (ApiRequestParams params) throws Exception {
        KmpServerMgmt.downloadAgent(params);
    }
	
	
	/**
	 * Returns the calling user's install key, creating it if needed, plus whether time-limited
	 * keys are enabled and when the key expires. Each login name has one key row; a key is reused
	 * only while a positive validity is set, the key is still in its window and regeneration was
	 * not requested.
	 */
	public HashMap createAndAddAgentInstallKey(ApiRequestParams params) throws Exception {
        HashMap generatedValue = new HashMap();
        try {
            String installKey="";
            String loginName = PKIApiAuthentication.getInstance().getLoginName();
           // Only the text "true" (any case) requests regeneration; a null params, as passed by
           // setAgentInstallKeyValidity, never regenerates.
           boolean isToRegenerate= (params != null) ? "true".equalsIgnoreCase(params.request.getParameter("regenerate")):false;
            Criteria cri = new Criteria(Column.getColumn("PKI_KMPAgentInstallKey", "USERNAME"), loginName, QueryConstants.EQUAL);
            DataObject dobj = PKILookupUtil.getPersistence().get("PKI_KMPAgentInstallKey", cri);
            int validityMin=getAgentInstallKeyValidityMin();
            Date keyCreatedAt=null;
            // First key for this user: the row is inserted with IS_REVOKED false and the creation
            // time recorded before the add.
            if (dobj.isEmpty()) {
                logger.log(Level.INFO,"Cretaing installkey for the first time for username:"+loginName+" isRegenerate::::"+isToRegenerate);
               
                dobj = new WritableDataObject();
                Row row = new Row("PKI_KMPAgentInstallKey");
               installKey = new BigInteger(64, PKIClientUtil.pki_SECURE_RANDOM).toString(16);
                row.set("USERNAME", loginName);
                row.set("IS_REVOKED", false);
                row.set("AGENT_INSTALL_KEY", installKey);
                row.set("CREATED_TIME",new Timestamp(new Date().getTime()));
                dobj.addRow(row);
                keyCreatedAt =(Date)row.get("CREATED_TIME");
                PKILookupUtil.getUtiltyPersistence().add(dobj);
            } else {
                logger.log(Level.INFO,"Regenerating installkey  for username:"+loginName);
                Row row = dobj.getFirstRow("PKI_KMPAgentInstallKey");
                //Reuse the existing key while it is still valid
                if(validityMin>0 && isSingleKeyValid(row)&&!isToRegenerate){
                    installKey = row.getString("AGENT_INSTALL_KEY");
                    keyCreatedAt = (Date)row.get("CREATED_TIME");
                }else{
                    //Else regenerate a new key
                    installKey = new BigInteger(64, PKIClientUtil.pki_SECURE_RANDOM).toString(16);
                    // Regeneration overwrites the single row, clearing any revocation and
                    // restarting the validity window from now.
                    row.set("USERNAME", loginName);
                    row.set("IS_REVOKED", false);
                    row.set("AGENT_INSTALL_KEY", installKey);
                    row.set("CREATED_TIME",new Timestamp(new Date().getTime()));
                    dobj.updateRow(row);
                    PKILookupUtil.getUtiltyPersistence().update(dobj);
                    keyCreatedAt = (Date)row.get("CREATED_TIME");
                }
            }
           int maxHours=getAgentInstallKeyMaxValidityHours();
           // The configured minutes are capped at the maximum hours times 60; when the maximum is
           // missing or 0 the cap becomes 0, so the key is reported as not time-limited.
           validityMin=validityMin>(maxHours*60)?(maxHours*60):validityMin;
           generatedValue.put("isSingleKeyAuthenticationEnabled", validityMin>0);
           if( validityMin>0) {
              SimpleDateFormat sdf = PKIServerUtil.getDateFormatWithTime();
              // Example: a 48 h validity is 2880 min, capped by a 24 h maximum to 1440 min; a key
              // created at 10:00 shows an ExpiredOn of 10:00 the next day.
              long validityTill = keyCreatedAt.getTime() + validityMin * 60 * 1000L;
              Date validDate = new Date(validityTill);
              generatedValue.put("ExpiredOn",sdf.format(validDate));
         }
            generatedValue.put("isSuccess", true);
            generatedValue.put("value",installKey);
            // The host name is returned so the install screen can show which server the agent
            // should contact.
            generatedValue.put("serverName", AuthUtil.getLocalHostName());
        } catch (Exception e) {
            logger.log(Level.INFO,"Exception in creating installkey ofr KmpAgent",e);
            generatedValue.put("isSuccess", false);
            // Every failure yields isSuccess false and a generic message; the key value is absent
            // from the map.
            generatedValue.put("failMsg", I18N.getMsg("pki.agent.SingleInstallKey.failMsg",new Object[] {}));
        }
        return generatedValue;
    }

    /**
     * Reads the AGENT_INSTALLKEY_VALIDITY_HOURS property and returns it in minutes, e.g. "12"
     * gives 720. Absent, null, non-numeric or zero values give 0, meaning validity is off.
     */
    private int getAgentInstallKeyValidityMin() {
        try {
            Criteria typeCrit = new Criteria(Column.getColumn("PKI_PropertyList", "PROPERTY_TYPE"), "AGENT_INSTALLKEY", QueryConstants.EQUAL);
            Criteria nameCrit = new Criteria(Column.getColumn("PKI_PropertyList", "PROPERTY_NAME"), "AGENT_INSTALLKEY_VALIDITY_HOURS", QueryConstants.EQUAL);
            DataObject propDobj = PKILookupUtil.getPersistence().get("PKI_PropertyList", typeCrit.and(nameCrit));
            if( !propDobj.isEmpty()) {
               String hoursStr = (String) propDobj.getFirstValue("PKI_PropertyList", "PROPERTY_VALUE");
               // StringUtils.isNumeric rejects "", "-5" and "1.5"; a digit string too long for int
               // throws in parseInt and ends as 0 in the catch.
               if (hoursStr == null || !StringUtils.isNumeric(hoursStr)) {
                  return 0;
               } else {
                  int hours = Integer.parseInt(hoursStr);
                  return hours>0?hours*60:0;
               }
            }else{
               return 0;
            }
        } catch (Exception e) {
            logger.log(Level.INFO,"Exception reading agent install key validity from PKI_PropertyList",e);
            return 0;
        }
    }
 
   /**
    * Reads AGENT_INSTALLKEY_VALIDITY_MAXHOURS in hours with the same rules as the validity reader;
    * missing or invalid values give 0.
    */
   private int getAgentInstallKeyMaxValidityHours() {
      try {
         Criteria typeCrit = new Criteria(Column.getColumn("PKI_PropertyList", "PROPERTY_TYPE"), "AGENT_INSTALLKEY", QueryConstants.EQUAL);
         Criteria nameCrit = new Criteria(Column.getColumn("PKI_PropertyList", "PROPERTY_NAME"), "AGENT_INSTALLKEY_VALIDITY_MAXHOURS", QueryConstants.EQUAL);
         DataObject propDobj = PKILookupUtil.getPersistence().get("PKI_PropertyList", typeCrit.and(nameCrit));
         if(propDobj.isEmpty()){
            return 0;
         }
         String hoursStr = (String) propDobj.getFirstValue("PKI_PropertyList", "PROPERTY_VALUE");
         if (hoursStr == null || !StringUtils.isNumeric(hoursStr)) {
            return 0;
         } else {
            int hours = Integer.parseInt(hoursStr);
            return hours>0?hours:0;
         }
      } catch (Exception e) {
         return 0;
      }
   }
    
   /**
    * Saves the validity in hours as a property, audits the change, and for a positive value
    * returns the user's current key details as well. Values above the configured maximum are
    * rejected before anything is stored.
    */
   public HashMap setAgentInstallKeyValidity (int validHours,String userName) throws Exception {
        HashMap result = new HashMap();
        try {
            int maxHours = getAgentInstallKeyMaxValidityHours();
            // With no maximum configured (0), any positive value is rejected, so time-limited keys
            // cannot be enabled until a maximum exists.
            if(validHours > maxHours){
                result.put("isSuccess",false);
                result.put("failMsg", I18N.getMsg("pki.agent.maxTime",new Object[]{maxHours}));
                return result;
            }
            // A negative value is stored as 0, which the readers treat as validity disabled.
            validHours = validHours < 0 ? 0 : validHours; 
            Criteria typeCrit = new Criteria(Column.getColumn("PKI_PropertyList", "PROPERTY_TYPE"), "AGENT_INSTALLKEY", QueryConstants.EQUAL);
            Criteria nameCrit = new Criteria(Column.getColumn("PKI_PropertyList", "PROPERTY_NAME"), "AGENT_INSTALLKEY_VALIDITY_HOURS", QueryConstants.EQUAL);
            DataObject propDobj = PKILookupUtil.getPersistence().get("PKI_PropertyList", typeCrit.and(nameCrit));
            if (propDobj.isEmpty()) {
                DataObject newDobj = new WritableDataObject();
                Row row = new Row("PKI_PropertyList");
                row.set("PROPERTY_TYPE", "AGENT_INSTALLKEY");
                row.set("PROPERTY_NAME", "AGENT_INSTALLKEY_VALIDITY_HOURS");
                row.set("PROPERTY_VALUE", String.valueOf(validHours));
                newDobj.addRow(row);
                PKILookupUtil.getPersistence().add(newDobj);
            } else {
                Row row = propDobj.getFirstRow("PKI_PropertyList");
                row.set("PROPERTY_VALUE", String.valueOf(validHours));
                propDobj.updateRow(row);
                PKILookupUtil.getPersistence().update(propDobj);
            }

            // A positive value replaces result with the install-key map, so the caller gets the
            // key and its expiry together with isSuccess.
            if(validHours>0){
            result = createAndAddAgentInstallKey(null);
            AuditAPI.getInstance().addPKIAudit(userName, PKIOperations.AuditTypes.AGENT_INSTALLKEY_VALIDITY_SET, "pki.agent.installkey.validity.enabled", String.valueOf(validHours));
            } else {
                AuditAPI.getInstance().addPKIAudit(userName, PKIOperations.AuditTypes.AGENT_INSTALLKEY_VALIDITY_SET, "pki.agent.installkey.validity.disabled", "");
            }
            result.put("isSuccess", true);
        } catch (Exception e) {
            logger.log(Level.INFO,"Exception setting agent install key validity",e);
            result.put("isSuccess", false);
            result.put("failMsg", I18N.getMsg("pki.agent.installkey.validity.saveFailed",new Object[]{}));
        }
        return result;
   }
    
   /**
    * Returns the stored validity and maximum, both in hours, with 0 for any missing or non-numeric
    * value.
    */
   public HashMap getAgentInstallKeyValidity () throws Exception {
        HashMap result = new HashMap();
        try {
            int maxHours=getAgentInstallKeyMaxValidityHours();
            int validHours = 0;
            Criteria typeCrit = new Criteria(Column.getColumn("PKI_PropertyList", "PROPERTY_TYPE"), "AGENT_INSTALLKEY", QueryConstants.EQUAL);
            Criteria nameCrit = new Criteria(Column.getColumn("PKI_PropertyList", "PROPERTY_NAME"), "AGENT_INSTALLKEY_VALIDITY_HOURS", QueryConstants.EQUAL);
            DataObject propDobj = PKILookupUtil.getPersistence().get("PKI_PropertyList", typeCrit.and(nameCrit));
            if(!propDobj.isEmpty()){
                Row row = propDobj.getFirstRow("PKI_PropertyList");
                String validHoursStr = row.getString("PROPERTY_VALUE");
                validHours = (validHoursStr != null && StringUtils.isNumeric(validHoursStr)) ? Integer.parseInt(validHoursStr) : 0;
            }
            result.put("validityHour", validHours);
            result.put("validityMaxHour", maxHours);
            result.put("isSuccess", true);
        } catch (Exception e) {
            logger.log(Level.INFO,"Exception setting agent install key validity",e);
            result.put("isSuccess", false);
            result.put("failMsg", I18N.getMsg("pki.agent.installkey.validity.retrieveFailed",new Object[]{}));
        }
        return result;
   }

   /**
    * @param row the install key row
    * @return true:if key is valid and false if it is not valid
    * @throws Exception
    */
   private boolean isSingleKeyValid(Row row) throws Exception {
      // Two modes: with a positive validity the key is judged only by its creation time plus the
      // capped window, ignoring IS_REVOKED; otherwise it is valid exactly while IS_REVOKED is
      // false.
      int maxHours=getAgentInstallKeyMaxValidityHours();
      Long installKeyId = (Long) row.get("AGENT_INSTALL_KEY_ID");
      Date keyCreatedAt = (Date) row.get("CREATED_TIME");
      int validityMin = getAgentInstallKeyValidityMin();
      if (validityMin > 0) {
         // Example: created 09:00 with 120 min and a 24 h cap stays valid until 11:00. With no
         // maximum configured the cap is 0, the window ends at creation time and every key reads
         // as expired.
         validityMin=validityMin>(maxHours*60)?(maxHours*60):validityMin;
         long validityTill = keyCreatedAt.getTime() + validityMin * 60 * 1000L;
         if (System.currentTimeMillis() < validityTill) {
            logger.log(Level.INFO,MessageFormat.format("WARNING::::SKIP TO REVOKE:: AgentInstallkey is valid for {0}min(s) validTill {1} with keyId: {2}", validityMin,new Date(validityTill),installKeyId));
            return true;
         } else {
            logger.log(Level.INFO,MessageFormat.format("WARNING::::AgentInstallkey Expired!! This is valid for {0}min(s) validTill {1} with keyId: {2}", validityMin,new Date(validityTill),installKeyId));
            return false;
         }
      }
      boolean isValid = !row.getBoolean("IS_REVOKED");
      logger.log(Level.FINEST,MessageFormat.format("WARNING::::AgentInstallkey  with keyId validity status: {0} :: {1}",installKeyId, isValid));
      return isValid;
   }

   /**
    * Deletes every install-key row not yet revoked, for all users, leaving only revoked rows.
    */
   public void removeSingleInstallationKey()
    {
        try {
            PKILookupUtil.getPersistence().delete(new Criteria(Column.getColumn("PKI_KMPAgentInstallKey", "IS_REVOKED"), false, QueryConstants.EQUAL));
            logger.log(Level.INFO,"All valid SingleInstallkeys are deleted successfully");
        } catch (Exception e){
            logger.log(Level.INFO,"Exception in deleting SingleInstallKey",e);
        }

    }

    /**
     * Marks the install key that authorised a registration as revoked, unless time-limited
     * validity is on and the key is still inside its window, in which case it stays usable.
     * Failures are logged, never thrown.
     */
    private void revokeInstallKey(Long installKeyId) throws Exception {
        try {
            Criteria cri = new Criteria(Column.getColumn("PKI_KMPAgentInstallKey", "AGENT_INSTALL_KEY_ID"), installKeyId, QueryConstants.EQUAL);
            DataObject dobj = PKILookupUtil.getUtiltyPersistence().get("PKI_KMPAgentInstallKey", cri);
            if (!dobj.isEmpty()) {
               Row row = dobj.getRow("PKI_KMPAgentInstallKey");
               boolean isKeyValid = isSingleKeyValid(row);
               int validityMin = getAgentInstallKeyValidityMin();
               logger.log(Level.INFO,"Revoking::: KeyId:"+installKeyId+" keyalidityTime:"+validityMin+" and isKeyValid="+isKeyValid);
                // Revocation happens when validity is off, or when the time-limited key has
                // already expired.
                if(validityMin==0||!isKeyValid) {
               row.set("IS_REVOKED", true);
               dobj.updateRow(row);
               PKILookupUtil.getUtiltyPersistence().update(dobj);
               logger.log(Level.FINEST,MessageFormat.format("InstallKey: {0} is revoked",PKISecurityUtil.getInstance().getMaskedContent(row.getString("AGENT_INSTALL_KEY"))));
            }
        } } catch (Exception e) { 
            logger.log(Level.INFO,"Exception in deleting installkey ofr KmpAgent:",e);
        }
    }
   
    /**
     * Entry point for an agent install: the user, key and an unrevoked state must match a key row,
     * and the key must pass isSingleKeyValid before AddAgent runs. Returns AddAgent's result or
     * -1.
     */
    public Long installAgent(String agentName, String ipAddress, String userName, String osType, String installKey,boolean isReInstall, String versionNo, String agentPath, int schInterval, String caName, PrintWriter out) {

        try {
            // All three conditions must hold at once, so a key issued to another user, or one
            // already revoked, finds no row.
            Criteria cri = (new Criteria(Column.getColumn("PKI_KMPAgentInstallKey", "USERNAME"), userName, QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("PKI_KMPAgentInstallKey", "AGENT_INSTALL_KEY"), installKey, QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("PKI_KMPAgentInstallKey", "IS_REVOKED"), false, QueryConstants.EQUAL));
            DataObject dobj = PKILookupUtil.getUtiltyPersistence().get("PKI_KMPAgentInstallKey", cri);
            if (!dobj.isEmpty()) {
                Row installKeyRow = dobj.getFirstRow("PKI_KMPAgentInstallKey");
                Long installKeyId = installKeyRow.getLong("AGENT_INSTALL_KEY_ID");
                //checking singleinstallKey is valid or not
                if(isSingleKeyValid(installKeyRow)) {
                    // An unrevoked key that is still valid goes on to AddAgent, which prints the
                    // agent's reply and revokes the key when validity is off.
                    return AddAgent(agentName, ipAddress, userName, osType, installKeyId, isReInstall, versionNo, agentPath, schInterval, caName, out);
                }else{
                    // An expired time-limited key is audited and answered with a plain-text
                    // message.
                    AuditAPI.getInstance().addPKIAudit(userName,PKIOperations.AuditTypes.AGENT_AUTH_FAILED, "pki.agent.authentication.failed", agentName + "::"+ ipAddress);
                    logger.log(Level.INFO,"invalid user or installkey");
                    out.println("invalid user or installkey");
                    return -1L;
                }
            } else {
                // When no key row matches, the failure is audited but nothing is written to out.
                AuditAPI.getInstance().addPKIAudit(userName, PKIOperations.AuditTypes.AGENT_AUTH_FAILED, "pki.agent.authentication.failed", agentName + "::"+ ipAddress);
                logger.log(Level.INFO,"invalid user or installkey");
                return -1L;
            }
        } catch (Exception exception) {
            logger.log(Level.INFO,MessageFormat.format( "Cannot install agent from: {0} ," +
                    "ipAddress: {1},userName: {2} Exception is:", agentName,
                    PKISecurityUtil.getInstance().getMaskedContent(ipAddress), userName), exception);
            return -1L;
        }
    }


    /* This is for to fetch the SSLStore data */
    public void sslStoreFetchKeyStore(String jobId, HttpServletResponse response, String userName, String agentName) throws Exception {

        // Serves a file for an SSL-store fetch job (req_id "-1"): ID3 of the job holds Serial and
        // commonName, which select the PKI_SSLCertVersion row. The operation decides what is sent:
        // whole keystore, PEM full chain, certificate, or otherwise the private key as PEM. An
        // audit and a deployment-report row are written before the bytes.
        InputStream is = null;
        Criteria criteria = new Criteria(new Column("PKI_KMPJobQueue", "JOB_ID"), jobId, QueryConstants.EQUAL);
        DataObject dobj = PKILookupUtil.getPersistence().get("PKI_KMPJobQueue", criteria);
        Row row = dobj.getFirstRow("PKI_KMPJobQueue");
        String operation = row.get("OPERATION").toString();
        JSONObject fileObj = new JSONObject(row.get("ID3").toString());
        String certSerial = fileObj.getString("Serial");
        String commonName = fileObj.getString("commonName");
        //for auditting what data its run
        boolean success = false;
        HashMap auditMap = new HashMap();
        HashMap deployMap = new HashMap();
        auditMap.put("userName", userName);
        auditMap.put("operation", PKIOperations.AuditTypes.AGENT);
        String key_params = "";

        // The certificate version is found by domain name plus serial number, so the same name
        // with another serial is a different version.
        criteria = new Criteria(new Column("PKI_SSLCertVersion", "CERT_DOMAIN_NAME"), commonName, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(new Column("PKI_SSLCertVersion", "SERIALNUMBER"), certSerial, QueryConstants.EQUAL));
        dobj = PKILookupUtil.getUtiltyPersistence().get("PKI_SSLCertVersion", criteria);
        row = dobj.getFirstRow("PKI_SSLCertVersion");
        String password = null;
        // A keystore is decrypted only when one is stored; without it only fetchCertificate can
        // succeed, and nothing is written to the response.
        if (row.get("KEYSTORE_CONTENT") != null && !row.get("KEYSTORE_CONTENT").equals("")) {
            password = KMPMgmtUtil.decryptPassword(row.get("KEYSTORE_PASS").toString());
            is = (InputStream) row.get("KEYSTORE_CONTENT");
            is = KMPMgmtUtil.decryptInputStream(is);
        }
        key_params = commonName + "::" + agentName;
        auditMap.put("key_params", key_params);
        if (operation.equalsIgnoreCase("fetchKeyStore") && is != null) //pull entire keystore
        {
            success = true;
            auditMap.put("reason", "sslstore.agent.pullkeystore");
            deployMap.put("reason", "sslstore.agent.pullkeystore");
        } else if (operation.equalsIgnoreCase("fetchFullChain") && is != null) {
            success = true;

            KeyStore ks = PKIClientUtil.getInstance().getKeyStore(is, password);
            is.reset();
            String fullChain = null;
            // The chain of the first alias is written as PEM blocks joined by newlines, e.g. leaf,
            // intermediate and root give three blocks in that order.
            Certificate[] certs = ks.getCertificateChain(ks.aliases().nextElement());
            for (int i = 0; i < certs.length; i++) {
                Certificate cert = certs[i];
                StringWriter sw = new StringWriter();
                JcaPEMWriter writer = new JcaPEMWriter(sw);
                writer.writeObject(cert);
                writer.close();
                if (fullChain == null) {
                    fullChain = sw.getBuffer().toString();
                } else {
                    fullChain = fullChain + "\n" + sw.getBuffer().toString();
                }
            }
            is = new ByteArrayInputStream(fullChain.getBytes());
            auditMap.put("reason", "sslstore.agent.pullfullchain");
            deployMap.put("reason", "sslstore.agent.pullfullchain");
        } else if (operation.equalsIgnoreCase("fetchCertificate")) {
            success = true;
            String certContent = KMPMgmtUtil.decryptKey(row.get("CERTIFICATE"));
            is = new ByteArrayInputStream(certContent.getBytes());

            auditMap.put("reason", "sslstore.agent.pullcertificate");
            deployMap.put("reason", "sslstore.agent.pullcertificate");
        } else if (is != null) {
            success = true;
            KeyStore ks = PKIClientUtil.getInstance().getKeyStore(is, password);
            is.reset();
            PrivateKey privateKey = null;
            // The first alias that is a key entry and yields a key wins; the key password is taken
            // to be the same as the store password.
            Enumeration aliases = ks.aliases();
            while (aliases.hasMoreElements()) {
                String strAlias = (String) aliases.nextElement();
                if (ks.isKeyEntry(strAlias)) {
                    privateKey = (PrivateKey) ks.getKey(strAlias, password.toCharArray());
                    if (privateKey != null) {
                        break;
                    }
                }
            }
            is = new ByteArrayInputStream(PKIClientUtil.savePrivateKey(privateKey).getBytes(StandardCharsets.UTF_8));
            auditMap.put("reason", "sslstore.agent.pullprivatekey");
            deployMap.put("reason", "sslstore.agent.pullprivatekey");
        }
        // Audit, report and response are written only when one of the branches succeeded.
        if (success) {
            AuditAPI.getInstance().populatePKIAudit(auditMap);
            deployMap.put("commonName", commonName);
            deployMap.put("cert_id", -1L);
            deployMap.put("cert_owner_id", -1L);
            deployMap.put("serverName", agentName);
            deployMap.put("loginName", userName);
            deployMap.put("path", "");
            deployMap.put("depType", "Windows");
            deployMap.put("userName", userName);
            deployMap.put("port", null);
            deployMap.put("status", "SUCCESS");
            deployMap.put("key_params", key_params);
            PKIReports.getInstance().populateCertDeploymentReport(deployMap);
            // The whole payload is buffered so that Content-Length can be set before writing.
            byte[] data = IOUtils.toByteArray(is);
            //Add the file to the response
            response.setContentLength(data.length);
            response.getOutputStream().write(data);
        }
    }

    /**
     * Returns ID2 of the job, the CSR id for signing jobs, or "" when the lookup fails.
     */
    public String getCsrIdForMscaSignOperation(String jobId) {
        try {
            String csrId = getSingleAgentInformation(jobId, "ID2");
            return csrId;
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while fetching csr id from job id, mostly the job Id should be the mistake");
        }
        return "";
    }

    /**
     * Sends the agent the CSR body it submits to the CA. For a renewal, csrReqId is a certificate
     * id and a CSR is built from the existing or a new key; otherwise it is a PKIGeneratedCert
     * NEWCERTID whose stored CSR is sent. Exceptions are logged, not thrown.
     */
    public void fetchSigningKeyStore(String jobOwner, String jobId, Long agentId, String csrReqId, HttpServletResponse response, String userName, String agentName, boolean isRenewal) throws IOException {
        try {

            byte[] data = null;
            String csr = null;
            if (isRenewal) {

                // status is never changed on this path; the renewal result is recorded later by
                // updateMSCARenewalStatus.
                String status = "FAILURE";
                HashMap auditMap = new HashMap();
                auditMap.put("userName", "System");
                auditMap.put("operation", PKIOperations.AuditTypes.MSCA_RENEWAL);
                HashMap newKeyStoreInfoMap = new HashMap();
                try {
                    Long certId = Long.valueOf(csrReqId);
                    ExistingSSL ssl = new ExistingSSL(certId, jobOwner);
                    DataObject dobj = getJobDO(Long.valueOf(jobId));
                    Row row = dobj.getFirstRow("PKI_KMPJobQueue");
                    // ID3 "true"/"false" overrides the certificate's own new-key setting; null or
                    // "NA" keeps ssl.isNewKey.
                    boolean isNewKey = (row.get("ID3")!=null && !"NA".equals(row.get("ID3")))?"true".equalsIgnoreCase((String) row.get("ID3")):ssl.isNewKey;
                    auditMap.put("key_params", ssl.getCertCommonName());
                    // Reusing the current key is possible only when a keystore is stored; without
                    // one no CSR is produced and nothing is sent.
                    if (!isNewKey && !ssl.getIsKeyStoreAvailable()) {
                        auditMap.put("reason", "java.ssl.msca.renewal.newKey");
                        status = "FAILURE";
                    } else {
                        String keyPass = null;
                        // A new key reuses the existing keystore password when there is one,
                        // otherwise a generated password.
                        if (ssl.getIsKeyStoreAvailable()) {
                            keyPass = ssl.getKeyPass();
                        } else {
                            keyPass = PasswordGenerator.generatePassword();
                            logger.log(Level.INFO, MessageFormat.format("Setting Renwal password for jobId in HashMap::: {0} for cert: {1}", jobId, ssl.getCertCommonName()));
                        }
                        HashMap map = PKICertificateRenewalUtil.getInstance().getCSRForMSCARenewal(ssl, keyPass, isNewKey);
                        csr = (String) map.get("CSR");
                        KeyStore ks = (KeyStore) map.get("KEYSTORE");
                        // The new keystore is saved under the job id so updateMSCARenewalStatus
                        // can join the issued certificate with its private key when the result
                        // arrives.
                        if (isNewKey) {
                            newKeyStoreInfoMap.put("KEYPASS", keyPass);
                            newKeyStoreInfoMap.put("KEYSTORE", ks);
                            Update_PKIAgentKeyStoreTable(Long.parseLong(jobId), ks, keyPass);
                        }


                    }
                    if (csr != null) {
                        // Only the PEM header and footer are removed; in this renewal path the
                        // line breaks of the base64 body stay.
                        if (csr.contains("-----BEGIN NEW CERTIFICATE REQUEST-----")) {
                            csr = csr.replace("-----BEGIN NEW CERTIFICATE REQUEST-----", "");
                            csr = csr.replace("-----END NEW CERTIFICATE REQUEST-----", "");
                        } else {
                            csr = csr.replace("-----BEGIN CERTIFICATE REQUEST-----", "");
                            csr = csr.replace("-----END CERTIFICATE REQUEST-----", "");
                        }
                        data = csr!=null?csr.getBytes():null;
                        //Add the file to the response
                        response.setContentLength(data.length);
                        response.getOutputStream().write(data);
                        logger.log(Level.INFO, MessageFormat.format("Sending keystore for Renewal to Agent:: for ceertifcateId: {0} and jobId: {1}", csrReqId, jobId));
                    }
                } catch (Exception e) {
                    // populatePKIAudit runs only when an exception is caught.
                    AuditAPI.getInstance().populatePKIAudit(auditMap);
                    logger.log(Level.INFO, MessageFormat.format("Error in getting ssl values from db for certid: {0}", csrReqId), e);
                }

            } else {
                // The stored CSR is decrypted, and its header, footer and all newlines are
                // removed, e.g. "-----BEGIN CERTIFICATE REQUEST-----\nMIIB..\n-----END CERTIFICATE
                // REQUEST-----" becomes "MIIB..".
                Criteria criteria = new Criteria(new Column("PKIGeneratedCert", "NEWCERTID"), csrReqId, QueryConstants.EQUAL);
                DataObject dobj = PKILookupUtil.getUtiltyPersistence().get("PKIGeneratedCert", criteria);
                String csrContent = KMPMgmtUtil.decryptKey(dobj.getFirstValue("PKIGeneratedCert", "GEN_CERTIFICATE"));
                if (csrContent.contains("-----BEGIN NEW CERTIFICATE REQUEST-----")) {
                    csrContent = csrContent.replace("-----BEGIN NEW CERTIFICATE REQUEST-----", "");
                    csrContent = csrContent.replace("-----END NEW CERTIFICATE REQUEST-----", "");
                } else {
                    csrContent = csrContent.replace("-----BEGIN CERTIFICATE REQUEST-----", "");
                    csrContent = csrContent.replace("-----END CERTIFICATE REQUEST-----", "");
                }
                csrContent = csrContent.replaceAll("\n", "");
                data = csrContent.getBytes();
                //Add the file to the response
                response.setContentLength(data.length);
                response.getOutputStream().write(data);
                logger.log(Level.INFO, MessageFormat.format("Sending keystore  to Agent:: for csrId: {0} and jobId: {1}", csrReqId, jobId));
            }


        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in AgentUtil fetchKeyStore:", ex);
        }
    }

    /**
     * Builds a renewal CSR for an existing certificate and returns it with the keystore under CSR
     * and KEYSTORE. With isNewKey a fresh self-signed keystore with the same subject, SAN,
     * algorithm and strength provides the key; otherwise the existing key material is loaded with
     * keyPass.
     */
    public HashMap getCSRForMSCARenewal(ExistingSSL ssl, String keyPass, boolean isNewKey) throws Exception {
        String cName = ssl.getCertCommonName();
        String dName = ssl.getSubjectDN();
        String keyAlg = ssl.getKeyAlgorithm();
        String sigAlg = ssl.getSignatureAlgorithm();
        // The signature name is the parsed digest plus a key-algorithm suffix, e.g. SHA256 with
        // RSA gives SHA256withRSA; other key algorithms get no suffix.
        sigAlg = PKIClientUtil.parseSignatureAlgorithm(sigAlg);
        if (keyAlg.equalsIgnoreCase("RSA")) {
            sigAlg = sigAlg + "withRSA";
        } else if (keyAlg.equalsIgnoreCase("DSA")) {
            sigAlg = sigAlg + "withDSA";
        } else if (keyAlg.equalsIgnoreCase("EC")) {
            sigAlg = sigAlg + "withECDSA";
        }
        int keyLen = ssl.getKeyStrength();
        String san = ssl.getSanString();
        // Without a stored keystore the type falls back to JKS.
        String storeType = (ssl.getIsKeyStoreAvailable()) ? ssl.getKeyStoreType() : "JKS";
        KeyStore ks = null;
        String csr = null;
        PrivateKey privKey = null;
        HashMap returnMap = new HashMap();
        if (isNewKey) {
            // The type "key" (a bare key file) cannot hold a keystore, so a new key goes into JKS
            // instead.
            storeType = storeType.equalsIgnoreCase("key") ? "JKS" : storeType;
            HashMap createdCretMap = PKICreateCert.createSelfCertificate(cName, dName, 365L, keyAlg, sigAlg, keyLen, keyPass, san, storeType, false);
            X509Certificate xcert = (X509Certificate) createdCretMap.get("Certificate");
            ks = (KeyStore) createdCretMap.get("KeyStore");
            // The private key is read from the new keystore under the common name as alias.
            csr = GenerateCSR.generatePKCS10(dName, (PrivateKey) ks.getKey(cName, keyPass.toCharArray()), xcert.getPublicKey(), sigAlg, san, null, null);
            privKey = (PrivateKey) createdCretMap.get("PRIVATE_KEY");
        } else {
            InputStream ksStream = ssl.getKeyStoreStream();
            logger.log(Level.INFO, MessageFormat.format("CERTIFICATE_RENEWAL::::StoreTYpe : {0}", storeType));

            PublicKey pubKey = null;
            KeyPair pair = null;
            // For a real keystore the private key is read under the common name, while the public
            // key comes from the certificate of the first alias.
            if (!storeType.equalsIgnoreCase("key")) {
                ks = KeyStore.getInstance(storeType);
                ks.load(ksStream, keyPass.toCharArray());
                privKey = (PrivateKey) ks.getKey(cName, keyPass.toCharArray());
                Certificate xcert = ks.getCertificate(ks.aliases().nextElement());
                pubKey = xcert.getPublicKey();
                pair = new KeyPair(pubKey, privKey);

            } else {
                // A bare key file is parsed as text into a key pair, and KEYSTORE stays null in
                // the returned map.
                String keyContent = IOUtils.toString(ksStream, StandardCharsets.UTF_8.name());
                pair = LetsEncryptImpl.getInstance().getKeyPair(keyContent, keyPass);
                privKey = pair.getPrivate();
                pubKey = pair.getPublic();
            }
            csr = GenerateCSR.generatePKCS10(dName, privKey, pubKey, sigAlg, san, null, null);
        }
        returnMap.put("CSR", csr);
        returnMap.put("KEYSTORE", ks);
        return returnMap;

    }

    /**
     * Serves files for fetch jobs: req_id "-1" is an SSL-store fetch handled by
     * sslStoreFetchKeyStore; any other value is an ACME request id. The job's operation selects
     * keystore, full chain, certificate, or by default the private key. Exceptions are logged
     * only.
     */
    public void fetchKeyStore(String jobOwner, String jobId, String req_id, HttpServletResponse response, String userName, String agentName) throws IOException {
        try {
            InputStream is = null;
            if (req_id.equals("-1")) {
                //this is for real ssl store support.
                sslStoreFetchKeyStore(jobId, response, userName, agentName);
            } else {
                String operation = getJobOperation(jobId);
                //for auditting what data its run
                HashMap auditMap = new HashMap();
                HashMap deployMap = new HashMap();
                auditMap.put("userName", userName);
                auditMap.put("operation", PKIOperations.AuditTypes.AGENT);
                String key_params = "";

                Criteria criteria = new Criteria(new Column("PKI_LetsEncryptRequests", "REQUEST_ID"), req_id, QueryConstants.EQUAL);
                // The request lookup is narrowed to requests the logged-in user may see, apart
                // from administrators.
                criteria = AuditAPI.getInstance().getLoggedInUserCriteriaForPMP_KMPExceptAdmin(criteria, new Column("PKI_LetsEncryptRequests", "REQUESTER_ID"));
                SelectQuery query = ACMEIntegration.getInstance().getRequestServerMappingQuery();
                query.setCriteria(criteria);
                DataObject dobj = PKILookupUtil.getUtiltyPersistence().get((SelectQuery) query);
                // The join with the server mapping gives the issuing ACME server, whose name is
                // added to the audit key params as domains::agent::server.
                long acmeServerId = (Long) dobj.getFirstValue("PKI_ACME_SERVER_REQUEST_MAPPPING", "ACME_SERVER_ID");
                Row row = dobj.getFirstRow("PKI_LetsEncryptRequests");
                String domains = dobj.getFirstValue("PKI_LetsEncryptRequests", "DOMAINS").toString();
                key_params = domains + "::" + agentName + "::" + ACMEIntegration.getInstance().getACMEServerNameFromServerId(acmeServerId);
                auditMap.put("key_params", key_params);
                if (operation.equalsIgnoreCase("fetchKeyStore")) //pull entire keystore
                {
                    is = KMPMgmtUtil.decryptInputStream((InputStream) row.get("KEYSTORE_CONTENT"));
                    auditMap.put("reason", "pki.agent.pullkeystore");
                    deployMap.put("reason", "pki.agent.pullkeystore");
                } else if (operation.equalsIgnoreCase("fetchFullChain")) {
                    String certContent = KMPMgmtUtil.decryptKey(row.get("CERTIFICATE"));
                    String interId = row.get("INTERMEDIATE_ID").toString();
                    String interCert = LetsEncryptImpl.getInstance().getIntermediateCertificate(interId);
                    // The intermediate certificate is appended directly after the leaf with no
                    // separator added.
                    certContent = certContent + interCert;
                    is = new ByteArrayInputStream(certContent.getBytes());
                    auditMap.put("reason", "pki.agent.pullfullchain");
                    deployMap.put("reason", "pki.agent.pullfullchain");
                } else if (operation.equalsIgnoreCase("fetchCertificate")) {
                    String certContent = KMPMgmtUtil.decryptKey(row.get("CERTIFICATE"));
                    is = new ByteArrayInputStream(certContent.getBytes());

                    auditMap.put("reason", "pki.agent.pullcertificate");
                    deployMap.put("reason", "pki.agent.pullcertificate");
                } else {
                    // fetchPrivateKey and any operation not listed above send the decrypted
                    // KEY_CONTENT.
                    String keyContent = KMPMgmtUtil.decryptKey(row.get("KEY_CONTENT"));
                    is = new ByteArrayInputStream(keyContent.getBytes());
                    auditMap.put("reason", "pki.agent.pullprivatekey");
                    deployMap.put("reason", "pki.agent.pullprivatekey");
                }
                AuditAPI.getInstance().populatePKIAudit(auditMap);
                deployMap.put("commonName", domains);
                deployMap.put("cert_id", -1L);
                deployMap.put("cert_owner_id", -1L);
                deployMap.put("serverName", agentName);
                deployMap.put("loginName", userName);
                deployMap.put("path", "");
                deployMap.put("depType", "Windows");
                deployMap.put("userName", userName);
                deployMap.put("port", null);
                deployMap.put("status", "SUCCESS");
                deployMap.put("key_params", key_params);
                PKIReports.getInstance().populateCertDeploymentReport(deployMap);

                // The payload is fully buffered so that Content-Length is known before writing.
                byte[] data = IOUtils.toByteArray(is);
                //Add the file to the response
                response.setContentLength(data.length);
                response.getOutputStream().write(data);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in AgentUtil fetchKeyStore:", ex);
        }
    }

    /**
     * Returns the job's OPERATION; the job must exist, since toString is called without a null
     * check.
     */
    public String getJobOperation(String jobId) throws Exception {
        Criteria criteria = new Criteria(new Column("PKI_KMPJobQueue", "JOB_ID"), jobId, QueryConstants.EQUAL);
        DataObject dobj = PKILookupUtil.getUtiltyPersistence().get("PKI_KMPJobQueue", criteria);
        String operation = dobj.getFirstValue("PKI_KMPJobQueue", "OPERATION").toString();
        return operation;
    }

    /**
     * Writes KMPData.json into the KMPAgent folder under the Catalina base with the server name
     * and port, a 60-second schedule, the user, an organisation agent key, log level and version.
     * An existing file is overwritten. Returns false on any exception.
     */
    public boolean createConfFile(String serverName, int serverPort, String userName) {
        String SERVER_HOME = KmpServerMgmt.getCatalinaBase();
        String scheduleInterval = 60 + "";
        String agentKey = "MSPOOO_DEFAULT";
        try {
            String fileName = SERVER_HOME + File.separator + "KMPAgent" + File.separator + "KMPData.json";
            String version = "6600";
            // Outside KMP mode the build number of the standalone product is written instead of
            // the fixed version text.
            if (!PKIClientUtil.isKMP) {
                version = StandAloneUtils.PMP_BUILD_NO.toString();
            }

            // With MSP enabled the agent key comes from the current thread's organisation; an MSP
            // admin working in another organisation gets the MSPOOO_ prefix added.
            if (MSPUtil.isMSPEnabled) {
                String orgId = MSPUtil.getOrgIdFromThreadLocal();
                agentKey = OrganizationUtil.getAgentKeyForOrgId(orgId);
                if (MSPUtil.isMSPAdminOnOtherOrg()) {
                    agentKey = "MSPOOO_" + agentKey;
                }
            }


            BufferedWriter out = new BufferedWriter(new FileWriter(fileName));
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ServerName", serverName);
            jsonObject.put("ServerPort", serverPort);
            jsonObject.put("ScheduleInterval", scheduleInterval);
            jsonObject.put("UserName", userName);
            jsonObject.put("OrgAgentKey", agentKey);
            jsonObject.put("LogLevel", 0);
            jsonObject.put("Version", version);
            jsonObject.put("TLSversion", "1.2");
            out.write(jsonObject.toString());
            out.close();
            return true;
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in AgentUtil createConfFile:", ex);
        }
        return false;
    }



    /**
     * Brings a stored agent row in line with what the agent just reported: version, IP and
     * schedule interval each change only when they differ. The row is written and audited only
     * when at least one changed, and errors are logged only.
     */
    public void updateAgentVersionAndIpAddress(Long agentId, String agentVersion,
            String newIpAddr, int scheduleInt) {
        String existingVersion = null;
        String ipAddress = null;
        boolean isIPChanged = false;
        boolean isVersionChanged = false;
        boolean scheduleIntervalChanged = false;
        try {
            com.adventnet.persistence.DataObject dobj = PKILookupUtil.getUtiltyPersistence()
                    .get("PKI_KMPAgentsInfo", new Criteria(new Column("PKI_KMPAgentsInfo", "AGENT_ID"), agentId, QueryConstants.EQUAL));
            if (!dobj.isEmpty()) {
                Row row = dobj.getFirstRow("PKI_KMPAgentsInfo");
                existingVersion = (String) row.get("VERSION");
                ipAddress = (String) row.get("IPADDRESS");
                // A null SCHEDULE_INTERVAL fails the unboxing and ends in the catch, so nothing is
                // updated for such a row.
                int existingInterval = (Integer) row.get("SCHEDULE_INTERVAL");
                // A stored version of null is never replaced here; only a differing non-null value
                // counts as a change.
                if (existingVersion != null && !existingVersion.equals(agentVersion)) {
                    row.set("VERSION", agentVersion);
                    logger.log(Level.INFO, MessageFormat.format("AGENTVERSION_UPDATE:: agentversion: {0} and agentversion: {1} are equal. Hence not upating", existingVersion, agentVersion));
                    isVersionChanged = true;
                }

                // Likewise a stored IP of null is never replaced.
                if (ipAddress != null && !ipAddress.equals(newIpAddr)) {
                    row.set("IPADDRESS", newIpAddr);
                    isIPChanged = true;
                    logger.log(Level.INFO, "WARNING:::::: Agent's ipaddress has been changed. Going to update new Ipaddress::");

                }
                // A reported interval of 0 means "not sent" and keeps the stored interval.
                if (scheduleInt !=0 && existingInterval != scheduleInt) {
                    scheduleIntervalChanged= true;
                    row.set("SCHEDULE_INTERVAL", scheduleInt);
                    logger.log(Level.INFO, "WARNING:::::: Agent's schdedule Interval has been changed. Going to update new scheduleInterval::");
                }
                if (isIPChanged || isVersionChanged || scheduleIntervalChanged) {
                    String agentName = (String) row.getString("AGENT_NAME");
                    dobj.updateRow(row);
                    PKILookupUtil.getUtiltyPersistence().update(dobj);
                    if (isVersionChanged) {
                        AuditAPI.getInstance().addPKIAudit("System", PKIOperations.AuditTypes.AGENT_VERSION_UPGRADE, "pki.agent.upgrade.success", agentName + "::" + existingVersion + "::" + agentVersion);
                    }

                    if (isIPChanged) {
                        AuditAPI.getInstance().addPKIAudit("System", PKIOperations.AuditTypes.AGENT_IP_UPDATE, "pki.agent.ipchange.success", agentName + "::" + ipAddress + "::" + newIpAddr);
                    }
                    if(scheduleIntervalChanged){
                        // Interval changes are audited under the IP-update audit type with key
                        // params agentName::oldInterval::newInterval.
                        AuditAPI.getInstance().addPKIAudit("System", PKIOperations.AuditTypes.AGENT_IP_UPDATE, "pki.agent.scheduleInterval.success", agentName + "::" + existingInterval + "::" + scheduleInt);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, MessageFormat.format("Exception in updating version number from existingVersion: {0} to agentVersion: {1} for agentId: {2}", existingVersion, agentVersion, agentId), e);
        }
    }

    /**
     * Checks whether the agent's version is at least the supported version.
     *
     * @param agentId
     * @param supportedVersion
     * @return true if the agent version is greater than or equal to supportedVersion
     */
    public boolean checkWithAgentVersion(Long agentId, String supportedVersion) {
        try {

            String agentVersion = getAgentColumnVal(agentId, "VERSION");
            if (agentVersion == null) {
                return false;
            }

            // Dots are removed and the digits compared as integers, e.g. 1.2.3 becomes 123 against
            // 1.2.0 as 120, so both versions need the same number of digits for the order to
            // follow version order. Non-numeric text ends in the catch and gives false.
            int agentValue = Integer.parseInt(agentVersion.replace(".", ""));
            int featureValue = Integer.parseInt(supportedVersion.replace(".", ""));
            logger.log(Level.INFO, MessageFormat.format("AGENT_SUPPORTED_VERSION_CHECK:: agentVersionFromDB: {0} and supportedVersionInt: {1}", agentValue, featureValue));
            return agentValue >= featureValue;

        } catch (Exception ex) {
            logger.log(Level.INFO, "Error in checking older version ", ex);
        }
        return false;
    }

    /**
     * Counts the new, non-scheduled discovery jobs that are still waiting in the queue.
     *
     * @return
     * @throws Exception
     */
    public int getNumberOfNonScheduleDiscoveryJob() throws Exception {

        // Counts discovery jobs still queued as new whose discovery audit is not tied to a
        // schedule and whose status text is the queued message.
        SelectQuery selectQuery = new SelectQueryImpl(new Table("PKI_KMPJobQueue"));

        Column columnCountOfJobId = new Column("PKI_KMPJobQueue", "JOB_ID");

        selectQuery.addSelectColumn(columnCountOfJobId);

        Column columnCountOfAgentId = new Column("PKI_KMPJobQueue", "AGENT_ID");

        selectQuery.addSelectColumn(columnCountOfAgentId);

        Column columnCount = new Column("PKI_KMPJobQueue", "OPERATION");

        selectQuery.addSelectColumn(columnCount);

        columnCount = new Column("PKI_KMPJobQueue", "STATUS");

        selectQuery.addSelectColumn(columnCount);

        // Jobs and agent discovery audits are joined on AGENT_ID, so a queued job is combined with
        // every discovery audit of the same agent.
        Join joinAgentDiscoveryAuditInfo = new Join("PKI_KMPJobQueue", "PKIAgentDiscoveryAuditInfo",

                new String[]{"AGENT_ID"}, new String[]{"AGENT_ID"},

                Join.LEFT_JOIN);

        selectQuery.addJoin(joinAgentDiscoveryAuditInfo);

        columnCount = new Column("PKIAgentDiscoveryAuditInfo", "DISCOVERYAUDITID");

        selectQuery.addSelectColumn(columnCount);

        columnCount = new Column("PKIAgentDiscoveryAuditInfo", "AGENTDISCOVERYAUDITID");

        selectQuery.addSelectColumn(columnCount);

        columnCount = new Column("PKIAgentDiscoveryAuditInfo", "AGENT_ID");

        selectQuery.addSelectColumn(columnCount);

        // The inner join keeps only agent audits that have a PKIDiscoveryAudit row.
        Join joinDiscoveryAudit = new Join("PKIAgentDiscoveryAuditInfo", "PKIDiscoveryAudit",

                new String[]{"DISCOVERYAUDITID"}, new String[]{"DISCOVERYAUDITID"},

                Join.INNER_JOIN);

        selectQuery.addJoin(joinDiscoveryAudit);

        columnCount = new Column("PKIDiscoveryAudit", "DISCOVERYAUDITID");

        selectQuery.addSelectColumn(columnCount);

        columnCount = new Column("PKIDiscoveryAudit", "STATUS");

        selectQuery.addSelectColumn(columnCount);

        // A left join to the schedule audit, combined with SCHEDULEAUDIT_ID = null below, keeps
        // only audits without a schedule.
        Join joinPKIScheduleDiscoveryAudit = new Join("PKIAgentDiscoveryAuditInfo", "PKIScheduleDiscoveryAudit",
                new String[]{"DISCOVERYAUDITID"}, new String[]{"DISCOVERYAUDITID"},

                Join.LEFT_JOIN);

        selectQuery.addJoin(joinPKIScheduleDiscoveryAudit);

        columnCount = new Column("PKIScheduleDiscoveryAudit", "SCHEDULEDISCOVERYAUDITID");

        selectQuery.addSelectColumn(columnCount);

        columnCount = new Column("PKIScheduleDiscoveryAudit", "DISCOVERYAUDITID");

        selectQuery.addSelectColumn(columnCount);

        columnCount = new Column("PKIScheduleDiscoveryAudit", "SCHEDULEAUDIT_ID");

        selectQuery.addSelectColumn(columnCount);

        Criteria criteria = new Criteria(new Column("PKI_KMPJobQueue", "STATUS"), jobStatus_NEW, QueryConstants.EQUAL);

        criteria = criteria.and(new Criteria(new Column("PKI_KMPJobQueue", "OPERATION"), discoveryJobsList.toArray(), QueryConstants.IN));

        criteria = criteria.and(new Criteria(new Column("PKIScheduleDiscoveryAudit", "SCHEDULEAUDIT_ID"), null, QueryConstants.EQUAL));

        // The status is compared with this exact English text, so a change to the stored wording
        // would change the count.
        criteria = criteria.and(new Criteria(new Column("PKIDiscoveryAudit", "STATUS"), "Task request added to queue. Agent will start task soon.", QueryConstants.EQUAL));

        selectQuery.setCriteria(criteria);

        DataObject dataObject = PKILookupUtil.getUtiltyPersistence().get(selectQuery);

        // The count is the number of PKIDiscoveryAudit rows the result holds, not the number of
        // job rows.
        Iterator iterator = dataObject.getRows("PKIDiscoveryAudit");

        int countValue = 0;

        while (iterator.hasNext()) {

            iterator.next();

            countValue++;

        }

        return countValue;

    }

    /**
     * Returns JOB_ID of the first matching job; the criteria must refer to PKI_KMPJobQueue
     * columns.
     */
    public Long getJobIdByCriteria(Criteria cri) throws DataAccessException {
        DataObject dobj = PKILookupUtil.getPersistence().get("PKI_KMPJobQueue", cri);
        return (Long) dobj.getFirstValue("PKI_KMPJobQueue", "JOB_ID");
    }

    public String getAgentName(Long agentId) throws Exception {
        return getAgentColumnVal(agentId, "AGENT_NAME");
    }

    /**
     * Returns one column of an agent row as a string: "-" when no agent has this id, null when the
     * column is null, otherwise its toString value.
     */
    public String getAgentColumnVal(Long agentId, String columnName) throws Exception {
        String agentName = "-";

        com.adventnet.persistence.DataObject dobj = PKILookupUtil.getUtiltyPersistence()
                .get("PKI_KMPAgentsInfo", new Criteria(new Column("PKI_KMPAgentsInfo", "AGENT_ID"), agentId, QueryConstants.EQUAL));
        if (!dobj.isEmpty()) {
            agentName = dobj.getFirstValue("PKI_KMPAgentsInfo", columnName) != null ? dobj.getFirstValue("PKI_KMPAgentsInfo", columnName).toString() : null;
        }
        return agentName;
    }

    /**
     * Reads ID1 of the job through a primary-key lookup; the caller receives it as the discovery
     * audit id.
     */
    public String getAgentDiscoveryAuditId(Long jobId) throws Exception {
        Row pkRow = new Row("PKI_KMPJobQueue");
        pkRow.set("JOB_ID", jobId);
        com.adventnet.persistence.DataObject dobj = PKILookupUtil.getPersistence().get("PKI_KMPJobQueue", pkRow);
        return (String) dobj.getFirstValue("PKI_KMPJobQueue", "ID1");
    }

    public HashMap getAllAgentsList(String userName, String osType) throws Exception {
        return getAllAgentsList(userName, osType, false);
    }

    /**
     * Maps agent names to ids, or ids to names when isIdToNameMap is set, for one OS type, and
     * only for agents with an AUTH_TOKEN.
     */
    public HashMap getAllAgentsList(String userName, String osType, boolean isIdToNameMap) throws Exception {

        HashMap map = new HashMap();
        Criteria cri = new Criteria(new Column("PKI_KMPAgentsInfo", "OSTYPE"), osType, QueryConstants.EQUAL)
                .and(new Criteria(new Column("PKI_KMPAgentsInfo", "AUTH_TOKEN"), null, QueryConstants.NOT_EQUAL));

        // Outside KMP mode only agents registered by the given user are listed.
        if (!PKIClientUtil.isKMP) {
            Criteria cri1 = new Criteria(new Column("PKI_KMPAgentsInfo", "USER_NAME"), userName, QueryConstants.EQUAL);
            cri = cri.and(cri1);
        }
        com.adventnet.persistence.DataObject dobj = PKILookupUtil.getPersistence().get("PKI_KMPAgentsInfo", cri);
        if (!dobj.isEmpty()) {
            Iterator it = dobj.getRows("PKI_KMPAgentsInfo");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                // Two agents with the same name collapse to one entry in the name-to-id map, the
                // later row winning.
                if (isIdToNameMap) {
                    map.put(((Long) row.get("AGENT_ID")), ((String) row.get("AGENT_NAME")));
                } else {
                    map.put(row.get("AGENT_NAME"), row.get("AGENT_ID"));
                }

            }
        }
        return map;
    }

    /**
     * Reports whether any agent with an AUTH_TOKEN exists; outside KMP mode non-admin users see
     * only their own agents.
     */
    public boolean isAgentFound() throws Exception {
        Criteria cri = new Criteria(new Column("PKI_KMPAgentsInfo", "AUTH_TOKEN"), null, QueryConstants.NOT_EQUAL);
        if (!PKIClientUtil.isKMP) {
            String userName = PKIApiAuthentication.getInstance().getLoginName();
            Criteria cri1 = new Criteria(new Column("PKI_KMPAgentsInfo", "USER_NAME"), userName, QueryConstants.EQUAL);
            // The login name "admin", matched in any case, bypasses the user filter.
            cri = (userName.equalsIgnoreCase("admin")) ? cri :cri.and(cri1);
        }

        com.adventnet.persistence.DataObject dobj = PKILookupUtil.getPersistence().get("PKI_KMPAgentsInfo", cri);
        return (!dobj.isEmpty());
    }

    /**
     * Records the time of the agent's latest contact, and optionally a localised message, in
     * PKI_KMPAgentsStatusInfo; checkIfAgentAlive compares that time with the schedule interval. An
     * id of -1 is ignored, and failures are logged at FINEST only.
     */
    public void updateAgentPingStatusTable(Long agentId, String message) {
        if(agentId == -1){
            logger.log(Level.FINEST, MessageFormat.format("AGENT_PING_STATUS:cannot update agent ping status for agentId: {0}", agentId));
            return;
        }
        try {
            Criteria cri = new Criteria(new Column("PKI_KMPAgentsStatusInfo", "AGENT_ID"), agentId, QueryConstants.EQUAL);
            DataObject dobj = PKILookupUtil.getUtiltyPersistence().get("PKI_KMPAgentsStatusInfo", cri);
            // The first ping of an agent inserts its status row; later pings update the same row.
            if (dobj.isEmpty()) {
                logger.log(Level.FINEST, MessageFormat.format("AGENT_PING_STATUS:Adding new Agent information in agentpingstatus table for agentId: {0}", agentId));
                dobj = new WritableDataObject();
                Row row = new Row("PKI_KMPAgentsStatusInfo");
                row.set("AGENT_ID", agentId);
                row.set("LAST_PING_TIME", new Timestamp(new Date().getTime()));
                // A null message leaves the stored MESSAGE unchanged on update.
                if (message != null) {
                    row.set("MESSAGE", I18N.getMsg(message, new Object[0]));
                }
                dobj.addRow(row);
                PKILookupUtil.getUtiltyPersistence().add(dobj);
            } else {
                logger.log(Level.FINEST, MessageFormat.format("AGENT_PING_STATUS:updating Agent information in agentpingstatus table  for agentId: {0}", agentId));
                Row row = dobj.getFirstRow("PKI_KMPAgentsStatusInfo");
                row.set("LAST_PING_TIME", new Timestamp(new Date().getTime()));
                if (message != null) {
                    row.set("MESSAGE", I18N.getMsg(message, new Object[0]));
                }
                dobj.updateRow(row);
                PKILookupUtil.getUtiltyPersistence().update(dobj);
            }
        } catch (Exception e) {
            logger.log(Level.FINEST, MessageFormat.format("Exception in adding ping status for agentId= {0} for message: {1}", agentId, message), e);
        }
    }

    /**
     * Streams one certificate or keystore for a deployment job straight to the response. The
     * certificate is looked up only among those visible to the job owner. isKeyStore selects key
     * material converted for the deployment type; otherwise the certificate is sent as PEM/CER,
     * DER or a PKCS#7 chain. Errors are logged only.
     */
    public void deployFileToAgent(String jobOwner, String jobId, String certId, boolean isKeyStore, String certFileType, String keyFileType, String deployType, HttpServletResponse response, String userName, String agentName) {
        InputStream is = null;
        byte[] data = null;
        try {
            if (certId == null) {
                logger.log(Level.INFO, MessageFormat.format("AGENT_DEPLOY_WINDOWS::: CertId is null found:: Error in dedploying for jobId: {0} in agentName: {1}", jobId, agentName));
            }
            logger.log(Level.INFO, MessageFormat.format("AGENT_DEPLOY_WINDOWS::::Going to deploy in windows path for jobId: {0} cert Id: {1}", jobId, certId));
            SelectQuery sq = InventoryAPI.getInstance().getSelectQueryToGetCertDetails();
            Criteria criteria = new Criteria(new Column("PKI_SSLCertificateDetails", "SSL_RESOURCEID"), certId, QueryConstants.EQUAL);
            criteria = PKIServerUtil.getInstance().getCertificateCriteriaForKMP_PMP(criteria, jobOwner);
            sq.setCriteria(criteria);
            DataObject dobj = PKILookupUtil.getUtiltyPersistence().get(sq);
            if (dobj.isEmpty()) {
                logger.log(Level.INFO, MessageFormat.format("AGENT_DEPLOY_WINDOWS::: CertId: {0} not found in DB, Hence jobId: {1} failed for agentName: {2}", certId, jobId, agentName));
            } else {
                Row row = dobj.getFirstRow("PKI_SSLCertificateDetails");
                if (isKeyStore) {
                    // Key material is sent only when both content and type are stored; otherwise
                    // only a log line is written.
                    if (row.get("KEYSTORE_CONTENT") != null && row.get("KEYSTORE_TYPE") != null) {
                        if (deployType.equalsIgnoreCase("AGENT_MSSTORE_DEPLOY_KEYSTORE")) {
                            is = KMPMgmtUtil.decryptInputStream((InputStream) row.get("KEYSTORE_CONTENT"));
                            String password = KMPMgmtUtil.decryptPassword((String) row.get("KEYSTORE_PASS"));
                            String keypassword = KMPMgmtUtil.decryptPassword((String) row.get("KEY_PASS"));
                            // Certificate-store deployments receive PKCS12, so a JKS keystore is
                            // converted first.
                            if (row.get("KEYSTORE_TYPE").toString().equalsIgnoreCase("jks")) {
                                is = PKIKeyStoreConversionUtil.convertKeyStore(is, password, "jks", "pkcs12", keypassword);
                            }
                            // Setting the system property pki.msstoredeploy.3des to true
                            // re-encodes the PKCS12 with triple DES.
                            if ("true".equalsIgnoreCase(System.getProperty("pki.msstoredeploy.3des", "false"))) {
                                is = PKIKeyStoreConversionUtil.convertToTripleDESPKCS12(is, password, keypassword);
                            }
                        } else if (deployType.equalsIgnoreCase("AGENT_WINDOWS_DEPLOY_KEYSTORE")) {
                            String certContent = KMPMgmtUtil.decryptKey(row.get("CURRENT_CERTIFICATE"));
                            is = KMPMgmtUtil.decryptInputStream((InputStream) row.get("KEYSTORE_CONTENT"));
                            String keyStoreType = (String) row.get("KEYSTORE_TYPE");
                            String password = KMPMgmtUtil.decryptPassword((String) row.get("KEYSTORE_PASS"));
                            String keypassword = KMPMgmtUtil.decryptPassword((String) row.get("KEY_PASS"));
                            InputStream exportStream = null;
                            // For path deployments a requested key file type converts the
                            // keystore; without one the decrypted keystore is sent as stored.
                            if (keyFileType != null && !keyFileType.isEmpty()) {
                                exportStream = PKIDeployCertificate.getInstance().convertKeyFile(keyStoreType, keyFileType, certContent, is, password, keypassword);
                                is = exportStream;
                            }

                        }

                        data = IOUtils.toByteArray(is);
                        response.setContentLength(data.length);
                        logger.log(Level.INFO, MessageFormat.format("WRITING file in agent response:::DER=CERTYPE:: {0}", data.length));
                        response.getOutputStream().write(data);
                    } else {
                        logger.log(Level.INFO, MessageFormat.format("AGENT_DEPLOY_WINDOWS::: CertId: {0} Keystore not found for jobId: {1} in agentName: {2}", certId, jobId, agentName));
                    }
                } else {

                    // A null, CER or CRT type sends the stored certificate after decryption,
                    // unchanged.
                    if (certFileType == null || "CER".equals(certFileType) || "CRT".equals(certFileType)) {
                        is = KMPMgmtUtil.decryptInputStream((InputStream) row.get("CURRENT_CERTIFICATE"));
                        data = IOUtils.toByteArray(is);
                        response.setContentLength(data.length);
                        logger.log(Level.INFO, MessageFormat.format("WRITING file in agent response:::CER=CERTYPE:: {0}", data.length));

                        response.getOutputStream().write(data);
                    } else if ("DER".equals(certFileType)) {
                        // DER sends the binary encoding of the first certificate parsed from the
                        // stored content.
                        String certContent = KMPMgmtUtil.decryptKey(row.get("CURRENT_CERTIFICATE"));
                        java.security.cert.X509Certificate curCert = PKIClientUtil.getInstance().getCertificate(certContent)[0];
                        is = new ByteArrayInputStream(curCert.getEncoded());
                        data = IOUtils.toByteArray(is);
                        response.setContentLength(data.length);
                        logger.log(Level.INFO, MessageFormat.format("WRITING file in agent response:::DER=CERTYPE:: {0}", data.length));
                        response.getOutputStream().write(data);
                    } else {
                        // Any other type sends the PKCS#7 chain, copied to the response without a
                        // Content-Length.
                        X509Certificate[] newCertChain = PKIDeployCertificate.getInstance().getP7BCertChain(Long.valueOf(certId));
                        InputStream inStream = PKICertificateSign.generatePKCS7(newCertChain);
                        IOUtils.copy(inStream, response.getOutputStream());
                    }


                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, MessageFormat.format("Exception in deploying for jobId: {0} certId: {1} and isKeyStore: {2} in agentName: {3}", jobId, certId, isKeyStore, agentName), e);

        }
    }

    /**
     * Copies the positional fields of a path-deployment parameter string into JSON under the same
     * keys getJobs uses, skipping null or empty fields. Fields from the sixth onward are optional.
     */
    public void getJobDataForDeploymentJobs(JSONObject depInfoHolder, String[] arr) {
        if (arr[0] != null && !arr[0].equals("")) {
            depInfoHolder.put("certid", arr[0]);
        }
        if (arr[1] != null && !arr[1].equals("")) {
            depInfoHolder.put("path", arr[1]);
        }
        if (arr[2] != null && !arr[2].equals("")) {
            depInfoHolder.put("isX509", arr[2]);
        }
        if (arr[3] != null && !arr[3].equals("")) {
            depInfoHolder.put("isJKS", arr[3]);
        }
        if (arr[4] != null && !arr[4].equals("")) {
            depInfoHolder.put("certfiletype", arr[4]);
        }
        if (arr.length > 5 && arr[5] != null && !arr[5].equals("")) {
            depInfoHolder.put("certname", arr[5]);
        }
        if (arr.length > 6 && arr[6] != null && !arr[6].equals("")) {
            depInfoHolder.put("keystorefiletype", arr[6]);
        }
        if (arr.length > 7 && arr[7] != null && !arr[7].equals("")) {
            depInfoHolder.put("keystorename", arr[7]);
        }
    }

    
    /**
     * Copies the fields of a store-deployment parameter string into JSON; the first five must be
     * present, and the store defaults to My when no sixth field exists.
     */
    public void getJobDataForMSStoreDeploymentJobs(JSONObject depInfoHolder,String[] details) {
        depInfoHolder.put("certid", details[0]);
        depInfoHolder.put("isKeyStore", details[1]);
        depInfoHolder.put("keyPass", details[2]);
        depInfoHolder.put("ComputerAcc", details[3]);
        depInfoHolder.put("enableExportPrivKey", details[4]);
        if(details.length >= 6){
            depInfoHolder.put("StoreName", details[5]);
        }else{
            depInfoHolder.put("StoreName", "My");
        }
    }

    /**
     * Returns the files of one deployment as a list instead of writing them to a response: the
     * keystore first when isKeyStore, then the certificate when isCertificate. The keystore entry
     * is a MIME Base64 String while certificate entries are byte arrays, so readers must check
     * element types. Errors leave a shorter list.
     */
    public ArrayList getForAgentDeployment(String jobId, String certId, boolean isKeyStore, boolean isCertificate,
        String certFileType, String keyFileType, String deployType, String agentName)
    {
        ArrayList deployList = new ArrayList();
        InputStream is = null;
        byte[] data = null;

        try {
            if (certId == null) {
                logger.log(Level.INFO, "AGENT_DEPLOY_WINDOWS::: CertId is null found:: Error in dedploying for jobId:"+jobId+" in agentName:"+agentName);
            }
            logger.log(Level.ALL, "AGENT_DEPLOY_WINDOWS::::Going to deploy in windows path for jobId:"+jobId+" cert Id:"+certId);
            Criteria cri = new Criteria(new Column("PKI_SSLCertificateDetails", "SSL_RESOURCEID"), certId, QueryConstants.EQUAL);
            DataObject dobj = PKILookupUtil.getPersistence().get("PKI_SSLCertificateDetails", cri);
            if (dobj.isEmpty()) {
                logger.log(Level.INFO, "AGENT_DEPLOY_WINDOWS::: CertId:"+certId+" not found in DB, Hence jobId:"+jobId+"  failed for agentName:"+agentName);
            } else {
                Row row = dobj.getFirstRow("PKI_SSLCertificateDetails");
                if (isKeyStore) {
                    // Keystore conversion follows the same rules as deployFileToAgent.
                    if(row.get("KEYSTORE_CONTENT") != null && row.get("KEYSTORE_TYPE") != null){
                    if (deployType.equalsIgnoreCase("AGENT_MSSTORE_DEPLOY_KEYSTORE")) {

                    is = KMPMgmtUtil.decryptInputStream((InputStream) row.get("KEYSTORE_CONTENT"));
                    String password = KMPMgmtUtil.decryptPassword((String) row.get("KEYSTORE_PASS"));
                    String keypassword = KMPMgmtUtil.decryptPassword((String) row.get("KEY_PASS"));
                    if (row.get("KEYSTORE_TYPE").toString().equalsIgnoreCase("jks")){
                        is = PKIKeyStoreConversionUtil.convertKeyStore( is, password, "jks", "pkcs12", keypassword);
                    }
                    if("true".equalsIgnoreCase(System.getProperty("pki.msstoredeploy.3des", "false"))){
                        is = PKIKeyStoreConversionUtil.convertToTripleDESPKCS12(is, password, keypassword);
                    }
                    } else if (deployType.equalsIgnoreCase("AGENT_WINDOWS_DEPLOY_KEYSTORE")) {
                    String certContent = KMPMgmtUtil.decryptKey(row.get("CURRENT_CERTIFICATE"));
                    is = KMPMgmtUtil.decryptInputStream((InputStream) row.get("KEYSTORE_CONTENT"));
                    String keyStoreType = (String) row.get("KEYSTORE_TYPE");
                    String password = KMPMgmtUtil.decryptPassword((String)row.get("KEYSTORE_PASS"));
                    String keypassword = KMPMgmtUtil.decryptPassword((String) row.get("KEY_PASS"));
                    InputStream exportStream = null;
                    if ((keyFileType != null) && (!keyFileType.isEmpty())) { 
                        exportStream = PKIDeployCertificate.getInstance().convertKeyFile(keyStoreType, keyFileType, certContent, is, password, keypassword);
                        is = exportStream;
                    }
                    }
                    data = IOUtils.toByteArray(is);
                    logger.log(Level.INFO, "WRITING file in agent response:::DER=CERTYPE::"+data.length);
                    deployList.add(Base64.getMimeEncoder().encodeToString(data));
                } else {
                    logger.log(Level.INFO, "AGENT_DEPLOY_WINDOWS::: CertId:"+certId+" Keystore not found for jobId:"+jobId+" in agentName:"+agentName);
                }
                }
                if (isCertificate)
                {
                    if ((certFileType == null) || ("CER".equals(certFileType)) || ("CRT".equals(certFileType))) {
                        InputStream certContentStream = (InputStream)row.get("CURRENT_CERTIFICATE");
                        // The certificate stream is rewound before decryption.
                        certContentStream.reset();
                        String certContent = KMPMgmtUtil.decryptKey(certContentStream);
                        data = IOUtils.toByteArray(IOUtils.toInputStream(certContent));
                        logger.log(Level.INFO, "WRITING file in agent response:::CER=CERTYPE::"+data.length);
                        deployList.add(data);
                    }
                    else {
                        if ("DER".equals(certFileType))
                        {
                            String certContent = KMPMgmtUtil.decryptKey(row.get("CURRENT_CERTIFICATE"));
                            X509Certificate curCert = PKIClientUtil.getInstance().getCertificate(certContent)[0];
                            is = new ByteArrayInputStream(curCert.getEncoded());
                            data = IOUtils.toByteArray(is);
                            logger.log(Level.INFO, "WRITING file in agent response:::DER=CERTYPE::"+data.length);
                            deployList.add(data);
                        } else {
                            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                            X509Certificate[] newCertChain = PKIDeployCertificate.getInstance().getP7BCertChain(Long.valueOf(certId));
                            InputStream inStream = PKICertificateSign.generatePKCS7(newCertChain);
                            IOUtils.copy(inStream, outputStream);
                            data = outputStream.toByteArray();
                            deployList.add(data);
                        }
                    }

                }
            }

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in retrieviving file for jobId:"+jobId+" certId:"+certId+"and isKeyStore:"+isKeyStore+" in agentName:"+agentName, e);
        } 
        return deployList;
    }
    
    /**
     * Resolves the deployment parameters from the job alone, deriving agent and deployment type
     * from the job and agent tables.
     */
    public PKIAgentSSLDeploymentParams getAgentSSLDeploymentParams(String jobId) throws Exception{
        return getAgentSSLDeploymentParams(jobId, null, null, null);
    }
    /**
     * Builds the deployment parameters for a job from its ID1 deployment ids and, for IIS binding,
     * its ID2 binding ids. A null agentId means agent and deployment type are read from the
     * database. Returns null for an unknown job, no deployment ids, or a binding job without
     * binding ids.
     */
    public PKIAgentSSLDeploymentParams getAgentSSLDeploymentParams(String jobId, Long agentId, String agentName,
            String deployType) throws Exception{
        DataObject dobj = null;
        String userName = null;
                
        if(agentId==null){// agent details and deploy type are read from the job queue
             SelectQuery sq = new SelectQueryImpl(new Table("PKI_KMPJobQueue"));
            sq.addJoin(new Join("PKI_KMPJobQueue", "PKI_KMPAgentsInfo", new String[]{"AGENT_ID"}, new String[]{"AGENT_ID"},Join.INNER_JOIN));
            sq.setCriteria(new Criteria(new Column("PKI_KMPJobQueue", "JOB_ID"), jobId, QueryConstants.EQUAL));
            sq.addSelectColumn(new Column("PKI_KMPJobQueue", "*"));
            sq.addSelectColumn(new Column("PKI_KMPAgentsInfo", "AGENT_ID"));
            sq.addSelectColumn(new Column("PKI_KMPAgentsInfo", "AGENT_NAME"));
            dobj = PKILookupUtil.getUtiltyPersistence().get(sq);
            Row row = dobj.getFirstRow("PKI_KMPAgentsInfo");
            agentId = (Long) row.get("AGENT_ID");
            agentName = (String) row.get("AGENT_NAME");
            row = dobj.getFirstRow("PKI_KMPJobQueue");
            String operation = (String) row.get("OPERATION");
            
            // The operation maps to a deployment type: AGENT_DEPLOY_MSSTORE to Agent_MSStore,
            // AGENT_DEPLOY_IIS to Agent_IIS, AGENT_DEPLOY_IISBINDING to Agent_IISBinding, anything
            // else to Agent_Windows.
            deployType = operation.equalsIgnoreCase("AGENT_DEPLOY_MSSTORE")?"Agent_MSStore":
                (operation.equalsIgnoreCase("AGENT_DEPLOY_IIS")?"Agent_IIS":
                (operation.equalsIgnoreCase("AGENT_DEPLOY_IISBINDING")?"Agent_IISBinding":"Agent_Windows"));
            logger.log(Level.INFO, MessageFormat.format("AGENT_DEPLOY_AUDIT:::: operation: {0} deployType set is: {1}", operation,deployType));
        }else{
            dobj = PKILookupUtil.getUtiltyPersistence().get("PKI_KMPJobQueue",
                        new Criteria(new Column("PKI_KMPJobQueue", "JOB_ID"), jobId,
                        QueryConstants.EQUAL));
        }
        if(dobj!=null && !dobj.isEmpty()){
            Row row = dobj.getFirstRow("PKI_KMPJobQueue");
            String deployIds = (String) row.get("ID1");
            Long[] bindInfoIds=null;
            if(deployIds == null){
                logger.log(Level.INFO,MessageFormat.format("AGENT_DEPLOY_AUDIT:::::NO_DEPLOY_INFO_FOUND {0}", deployIds));
                return null;
            }
            Long[] bindInfoIdArr = null;
            String bindInfoIdsValue = (String) row.get("ID2");
            userName = (String) row.get("USER_NAME");
            if("Agent_IISBinding".equals(deployType)){
                // "NA" is what addAgentJob stores for a missing ID2, so it counts as no binding
                // ids.
                if(bindInfoIdsValue==null || bindInfoIdsValue.equals("NA")){
                     logger.log(Level.INFO,MessageFormat.format("AGENT_DEPLOY_AUDIT:::::NO_IISBINDING_INFO_FOUND {0}", deployIds));
                    return null;
                }

                String[] bindInfoIdsStr = bindInfoIdsValue.split(",");
                bindInfoIdArr = new Long[bindInfoIdsStr.length];
                for(int i=0;i<bindInfoIdsStr.length;i++){
                    bindInfoIdArr[i] = Long.valueOf(bindInfoIdsStr[i]);
                }

            }
            // Deployment ids are taken as the comma-separated parts of ID1.
            return new PKIAgentSSLDeploymentParams(deployIds.split(","), agentId, agentName, deployType, bindInfoIdArr,userName);
        }
        logger.log(Level.INFO,MessageFormat.format("AGENT_DEPLOY_AUDIT:::::INVALID_JOB_ID {0}", jobId));
        return null;
    }

    /**
     * Turns an agent's deployment report into audit and deployment-report rows and returns the
     * report ids. deployStatusStr is "certId:status,..." or TIMEOUT, which records every
     * deployment with status -13. For IIS binding with at least one success it then prints the
     * binding commands to out; other types complete the job when out is given.
     */
    public List updateAgentDeployAudit(String jobId, String deployStatusStr, Long agentId, String agentName, String deployType,PrintWriter out)
    {

        HashMap<Long, ArrayList<Integer>> deployStatusMap = new HashMap<>();
        PKIAgentSSLDeploymentParams agentSSLDeployParams = null;
        List reportIds = new LinkedList();
        boolean atleastOneSuccess=false;
        boolean isTimedout = false;

        if(deployStatusStr == null || deployStatusStr.equals("")){
            logger.log(Level.INFO, MessageFormat.format("AGENT_DEPLOY_AUDIT:::::Cannot update status of jobId as the deployStatus receevived is: {0}", deployStatusStr));
        }else if (deployStatusStr.equals("TIMEOUT")){
            isTimedout = true;
        }else{
            // Example: "12:1,12:-3,15:2" gives {12:[1,-3], 15:[2]}; a certificate may report
            // several statuses, one audit each.
            String[] deployStatusArr = deployStatusStr.split(",");

            for (int i = 0; i < deployStatusArr.length; i++) {
                String certIdAndStatus = deployStatusArr[i];
                String[] valArr = certIdAndStatus.split(":");
                Long certId = Long.valueOf(valArr[0]+"");
                ArrayList list = deployStatusMap.containsKey(certId)?deployStatusMap.get(certId):new ArrayList();
                String status = valArr[1];
                list.add(Integer.valueOf(status));
                deployStatusMap.put(certId, list);

            }
        }

        try {
           logger.log(Level.INFO, "Going to remove jobId:"+jobId+"  with deployType:"+deployType+"  from the table PKI_AGENTTIMERTASKDATAS:");
           // The job's timer-table record is removed first, before the audits are built.
           PKIAgentSSLDeploymentParams.deleteDataFromTimerTaskTable(Long.valueOf(jobId));
            
           // When the caller did not know the agent, agent, name and type are taken from the
           // resolved parameters.
           agentSSLDeployParams = getAgentSSLDeploymentParams(jobId, agentId, agentName, deployType);
           if(agentId==null){
                agentId = agentSSLDeployParams.agentId;
                agentName = agentSSLDeployParams.agentName;
                deployType = agentSSLDeployParams.deployType;
           }
            HashMap deployParamsMap = agentSSLDeployParams.deployParamsMap;
            ArrayList<HashMap> auditList = new ArrayList<>();

            Iterator it = deployParamsMap.keySet().iterator();
            while (it.hasNext()) {
                Long deployId = (Long) it.next();
                PKISSLDeploymentParams param = (PKISSLDeploymentParams) deployParamsMap.get(deployId);
                Long sslIdFromParam = param.sslResourceId;
                String cNameForAudit = param.commonName;
                // For binding deployments the status is looked up under the first binding's
                // certificate id, and that binding's common name is used in the audit.
                if(param.deployType.equals("Agent_IISBinding") || (param.bindingInfoList!=null && param.bindingInfoList.size()>0)){
                    sslIdFromParam = ((IISBindingInfo) param.bindingInfoList.get(0)).certId;
                    cNameForAudit = ((IISBindingInfo) param.bindingInfoList.get(0)).commonName;
                }
                // A certificate the agent did not report gets an empty list and therefore no
                // audit.
                ArrayList<Integer> list = isTimedout ? new ArrayList<>(Arrays.asList(-13)) : deployStatusMap.getOrDefault(sslIdFromParam, new ArrayList<>());
                Iterator listIt = list.iterator();
                while (listIt.hasNext()) {
                    int statusInt = ((Integer)listIt.next()).intValue();
                    // key_params is built by the deploy helper from the status and export formats,
                    // then prefixed with "Agent " and suffixed with the display type.
                    String key_params = agentName + "::"+cNameForAudit.replace(" ", "-")+" of format ";
                    String deployTypeDisplay = param.deployType.equals("Agent_Windows")?"Windows":(!param.deployType.equals("Agent_IIS") && !param.deployType.equals("Agent_IISBinding")?"MSStore":"IIS");
                    key_params = PKIDeployCertificate.getInstance().getAuditKeyParams(statusInt, key_params, param.certExportType, 
                        param.keyExportType,agentName,cNameForAudit);
                     key_params = "Agent "+key_params + "::"+deployTypeDisplay;
                    String reason = PKIDeployCertificate.getInstance().getDeployAuditMessage(statusInt);

                    HashMap auditMap = param.getNewAuditInfoMap();
                    auditMap.put("depType", param.getDeployTypeDisplay());
                    auditMap.put("commonName", param.commonName);
                    auditMap.put("cert_id", param.sslResourceId);
                    auditMap.put("cert_owner_id", param.sslResourceOwnerId);
                    auditMap.put("reason", reason);
                    auditMap.put("key_params", key_params);

                    // Positive status codes count as success, zero and negatives as failure.
                    auditMap.put("status", statusInt > 0 ? "SUCCESS" : "FAILURE");
                    if(param.deployType.equals("Agent_MSStore")) {
                        int agentValue=0;
                        if(agentId!=null){
                            try{
                                String agentVersion = AgentUtil.getInstance().getAgentColumnVal(agentId.longValue(), "VERSION");
                                agentValue = Integer.parseInt(agentVersion.replace(".", ""));
                            }catch(Exception e){
                                logger.log(Level.INFO, "Error in getting Agent Version Check", e);
                            }

                        }
                        boolean isToAppendKeyExportAttr = param.enablePrivKeyExport;
                        // the status code tells which account's store the agent used
                        String accountString = ((statusInt== 16) 
                                || (statusInt== 14)
                                || (statusInt== 36)
                                || (statusInt== 34)
                                || (statusInt== -16) 
                                || (-statusInt== -14)
                                || (statusInt== -36)
                                || (statusInt== -34)) ? "computer" : ((statusInt== 26)
                                || (statusInt== 24) 
                                || (statusInt== -26 )
                                || (statusInt== -24)) ? "user" : "computer";
                        String fileTypeInAudit = cNameForAudit.replace(" ","-") + " of format " +param.certExportType + " and " + param.keyExportType;
                        // For status codes 34, 14 and 24 only the certificate format is recorded
                        // and the private-key-exportable text is left out.
                        if(((statusInt==34) || (statusInt==14) || (statusInt==24))){
                            fileTypeInAudit = cNameForAudit.replace(" ","-") + " of format " +param.certExportType;
                            isToAppendKeyExportAttr=false;
                        }
                        setMSStoreAuditKeyParams(agentName, accountString, isToAppendKeyExportAttr,fileTypeInAudit, auditMap,param.storeName);
                    }
                    auditList.add(auditMap);
                    // One positive status anywhere is enough to start the binding step below.
                    atleastOneSuccess = atleastOneSuccess || statusInt > 0;
                    // A failed binding deployment adds one FAILURE audit for each binding it would
                    // have configured.
                    if (param.deployType.equals("Agent_IISBinding") && statusInt <= 0) {
                        for (int i = 0; i < param.bindingInfoList.size(); i++) {
                            IISBindingInfo info = (IISBindingInfo) param.bindingInfoList.get(i);
                            HashMap bindAuditMap = param.getNewAuditInfoMap();
                            bindAuditMap.put("commonName", param.commonName);
                            bindAuditMap.put("cert_id", param.sslResourceId);
                            bindAuditMap.put("cert_owner_id", param.sslResourceOwnerId);
                            bindAuditMap.put("reason", "pki.deploy.iisbind.failed");

                            String bindStr = info.bindIpAddress + ":" + info.bindPort + ":" + info.bindHost;
                            // Code 1 reads "added", -1 "add", 2 "updated" and any other value
                            // "update".
                            String operationName = ((statusInt==1)? "added":(statusInt == -1)?"add":(statusInt == 2)? "updated":"update");
                            key_params = bindStr + "::" + operationName + "::" + info.siteName + "::"+info.commonName+"::"+param.serverName;

                            bindAuditMap.put("key_params", key_params);
                            bindAuditMap.put("status", "FAILURE");
                            auditList.add(bindAuditMap);
                        }
                    }
                }
              
            }
            // Report rows and audits are written in bulk from the same list of maps.
            reportIds = PKIReports.getInstance().populateBulkCertDeploymentReport(auditList);
            AuditAPI.getInstance().populateBulkPKIAudit(auditList);

            // Binding jobs stay open here; updateAgentIISBindingAudit completes them after the
            // bindings are reported.
            if(out!=null && !deployType.equals("Agent_IISBinding")){
                setJobComplete(jobId);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "AGENT_DEPLOY_AUDIT:::::ERROR in creating PKIAgentSSLDeploymentParams and adding audit of agent deploy", e);
        }


        logger.log(Level.INFO, "atleastOneSuccess:::" + atleastOneSuccess+" and deployType::"+deployType);
        // Reply protocol: START_BINDING_COMMANDS, then a binding id line and a command line per
        // binding, then IISBINDING_DEPLOY_PARAMS_SENT.
        if (out != null && (atleastOneSuccess && "Agent_IISBinding".equals(deployType))) {
           logger.log(Level.INFO, MessageFormat.format("AGENT_DEPLOY_AUDIT::::: COMPLETED PKIAgentSSLDeploymentParams audit for jobId: {0} GOING to start iisbinding", jobId));
            out.println("START_BINDING_COMMANDS");
            HashMap iisBindingParams = agentSSLDeployParams.getAllBindingCommands();
            logger.log(Level.INFO, "AGENT_DEPLOY_IISBINDING:: Starting IISBinding  certificate deployment in IISBinding msstore");
            Iterator it = iisBindingParams.keySet().iterator();

                while (it.hasNext()) {
                    Long bindInfoId = (Long) it.next();
                    String command = (String) iisBindingParams.get(bindInfoId);
                    out.println(bindInfoId);
                    out.println(command);
                }
            out.println("IISBINDING_DEPLOY_PARAMS_SENT");
        }
        return reportIds;
    }

    /**
     * Builds the store-deployment audit key params, e.g. "computer account My store of Agent srv1
     * with Private Key Exportable::CN of format PEM::MSStore".
     */
    private void setMSStoreAuditKeyParams(String agentName, String accountType, boolean enablePrivKeyExport, 
            String key_params, HashMap auditMap,String storeName){
        String agentNameInAudit =accountType+" account "+storeName+" store of Agent ";
        agentNameInAudit = agentNameInAudit + (enablePrivKeyExport ?(agentName+" with Private Key Exportable"):agentName);
        key_params = agentNameInAudit+ "::"+key_params+"::MSStore";
        auditMap.put("key_params", key_params);
}
     /**
      * Prints the binding commands of a binding job: for each deployment a job id line, then a
      * binding id line and a command line per binding. Errors are logged, and the lines written
      * before a failure stay in the output.
      */
     public void doIISBinding(String jobId,Long agentId, String agentName,PrintWriter out)
    {

        try {
           
           PKIAgentSSLDeploymentParams agentSSLDeployParams = getAgentSSLDeploymentParams(jobId, agentId, agentName, "Agent_IISBinding");
            HashMap deployParamsMap = agentSSLDeployParams.deployParamsMap;
            

            Iterator it = deployParamsMap.keySet().iterator();
            while (it.hasNext()) {
                Long deployId = (Long) it.next();
                
                HashMap<Long,String> commandMap = agentSSLDeployParams.getBindingCommands(deployId);
                // The job id is printed once per deployment, so a job with several deployments
                // repeats it before each group.
                out.println(jobId);
                Iterator it1 = commandMap.keySet().iterator();
                while(it1.hasNext()){
                    Long bindInfoId = (Long) it1.next();
                    String command = commandMap.get(bindInfoId);
                    logger.log(Level.FINEST, MessageFormat.format("Going to send command: {0}", command));
                    out.println(bindInfoId);
                    out.println(command);
                }
                

            }
        } catch (Exception e) {
            logger.log(Level.INFO,MessageFormat.format("AGENT_IIS_BINDING:::: Error in updating iisbinding jobId: {0}", jobId), e);
        }
    }



    /**
     * Audits the binding results an agent reported as "bindId:status,...", e.g. "7:1,8:-2" records
     * binding 7 as added (success) and 8 as a failed update. Bindings missing from the result get
     * no audit, and the job is completed afterwards.
     */
    public void updateAgentIISBindingAudit(String jobId, String bindingId, String result, Long agentId, String agentName) {
        HashMap<Long, Integer> bindingStatusMap = new HashMap<Long, Integer>();
        if (result != null && !result.equals("")) {
            // A binding id reported twice keeps the later status.
            String[] bindingStatusArr = result.split(",");
            for (int i = 0; i < bindingStatusArr.length; i++) {
                String bindIdAndStatus = bindingStatusArr[i];
                String[] valArr = bindIdAndStatus.split(":");
                String bindId = valArr[0];
                String status = valArr[1];
                bindingStatusMap.put(Long.valueOf(bindId), Integer.valueOf(status));
            }
        } else {
            logger.log(Level.INFO, MessageFormat.format("Cannot update status of jobId as the deployStatus receevived is: {0}", result));
        }
        try {
            ArrayList<HashMap> auditList = new ArrayList<HashMap>();
            PKIAgentSSLDeploymentParams agentSSLDeployParams = getAgentSSLDeploymentParams(jobId, agentId, agentName, "Agent_IISBinding");
            HashMap deployParamsMap = agentSSLDeployParams.deployParamsMap;
            Iterator it = deployParamsMap.keySet().iterator();
            while (it.hasNext()) {
                Long deployId = (Long) it.next();
                PKISSLDeploymentParams param = (PKISSLDeploymentParams) deployParamsMap.get(deployId);
                for (int i = 0; i < param.bindingInfoList.size(); i++) {
                    IISBindingInfo info = (IISBindingInfo) param.bindingInfoList.get(i);
                    Long bindInfoId = info.bindInfoId;
                    // Only bindings named in the result are audited.
                    if (bindingStatusMap.containsKey(bindInfoId)) {
                        int statusInt = bindingStatusMap.get(bindInfoId).intValue();
                        HashMap iisAuditMap = param.getIISBindingAuditInfoMap(info);
                        iisAuditMap.put("reason", (statusInt < 0) ? "pki.deploy.agent.iisbind.failed" : "pki.deploy.agent.iisbind.success");
                        String bindStr = info.bindIpAddress + ":" + info.bindPort + ":" + info.bindHost;
                        String operationName = (statusInt == 1) ? "added" : ((statusInt == -1) ? "add" : ((statusInt == 2) ? "updated" : "update"));
                        String key_params = bindStr + "::" + operationName + "::" + info.siteName + "::" + info.commonName + "::" + param.serverName;
                        iisAuditMap.put("key_params", key_params);
                        String status = (statusInt < 0) ? "FAILURE" : "SUCCESS";
                        iisAuditMap.put("status", status);
                        iisAuditMap.put("commonName", info.commonName);
                        iisAuditMap.put("cert_id", info.certId);
                        iisAuditMap.put("cert_owner_id", param.sslResourceOwnerId);
                        iisAuditMap.put("depType", param.getDeployTypeDisplay());
                        auditList.add(iisAuditMap);
                        if (info.restart) {
                            HashMap iisRestartAuditMap = param.getIISBindingAuditInfoMap(info);
                            // The restart audit says success only from status 2 upward, but its
                            // status field is SUCCESS for any non-negative code, so code 1 gives a
                            // restartFailed reason with SUCCESS status.
                            iisRestartAuditMap.put("reason", (statusInt < 2) ? "pki.deploy.iisbind.restartFailed" : "pki.deploy.iisbind.restartSuccess");
                            key_params = info.siteName + "::" + param.serverName;
                            iisRestartAuditMap.put("key_params", key_params);
                            status = (statusInt < 0) ? "FAILURE" : "SUCCESS";
                            iisRestartAuditMap.put("status", status);
                            iisRestartAuditMap.put("commonName", info.commonName);
                            iisRestartAuditMap.put("cert_id", info.certId);
                            iisRestartAuditMap.put("cert_owner_id", param.sslResourceOwnerId);
                            iisRestartAuditMap.put("depType", param.getDeployTypeDisplay());
                            auditList.add(iisRestartAuditMap);
                        }
                    }
                }
            }
            PKIReports.getInstance().populateBulkCertDeploymentReport(auditList);
            AuditAPI.getInstance().populateBulkPKIAudit(auditList);
            // Completion runs after the audits, inside the same try, so an audit error leaves the
            // job uncompleted.
            setJobComplete(jobId);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in Auditing Agent IISBinding ", e);
        }
    }

    /**
     * Loads the job row joined with its agent's id and name; the inner join returns nothing for a
     * job whose agent row is gone.
     */
    public DataObject getJobDO(Long jobId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("PKI_KMPJobQueue"));
        sq.addJoin(new Join("PKI_KMPJobQueue", "PKI_KMPAgentsInfo", new String[]{"AGENT_ID"},
                new String[]{"AGENT_ID"}, Join.INNER_JOIN));
        sq.setCriteria(new Criteria(new Column("PKI_KMPJobQueue", "JOB_ID"), jobId, QueryConstants.EQUAL));
        sq.addSelectColumn(new Column("PKI_KMPJobQueue", "*"));
        sq.addSelectColumn(new Column("PKI_KMPAgentsInfo", "AGENT_ID"));
        sq.addSelectColumn(new Column("PKI_KMPAgentsInfo", "AGENT_NAME"));
        DataObject dobj = PKILookupUtil.getPersistence().get(sq);
        return dobj;
    }

    /**
     * Finishes a CA renewal from the agent's returned certificate text. It stores the issued
     * certificate as a new version of the existing one, paired with the current or job-saved key,
     * then audits, updates renewal status, redeploys, and passes the new id to shared users.
     * Failures are logged at FINEST.
     */
    public void updateMSCARenewalStatus(Long jobId, String caServerName, String caName, String caIPAddr, String renewedCert) {
        try {
            // Removing the timer marker first tells the pending renewal timer task that a result
            // has arrived.
            PKIClientUtil.deleteGlobalValue("agentCARenewalTimerTaskMap", String.valueOf(jobId));
            HashMap auditMap = new HashMap();
            auditMap.put("operation", PKIOperations.AuditTypes.MSCA_RENEWAL);
            auditMap.put("reason", "java.ssl.msca.sign.certificate.failed");
            String message = "jjava.ssl.msca.renewal.certificate.failed";
            DataObject dobj = getJobDO(jobId);
            Row row = dobj.getFirstRow("PKI_KMPAgentsInfo");
            Long agentId = (Long) row.get("AGENT_ID");
            String agentName = (String) row.get("AGENT_NAME");
            // get the template details for renewal from queue entry
            row = dobj.getFirstRow("PKI_KMPJobQueue");
            String operationName = (String) row.get("OPERATION");
            // isAutoRenewal is fixed to true here, so the deployment and auto-renewed steps below
            // run on every call.
            boolean isAutoRenewal = true;
            String templateName = (String) row.get("ID1");
            String certIdStr = (String) row.get("ID2");
            boolean isNewKey = false;
            String userName = (String) row.get("USER_NAME");
            userName = (userName == null) ? "System" : userName;
            auditMap.put("userName", userName);
            Long certId = Long.valueOf(certIdStr);
            logger.log(Level.INFO, MessageFormat.format("Going to get ExistingSSL Object for certificateid: {0}", certIdStr));
            ExistingSSL ssl = new ExistingSSL(certId);
            String status = "FAILURE";
            HashMap resMap = new HashMap();
            InputStream keyStoreStream = null;
            String templateDisplayName = templateName;
            Long renewedCertId = null;
            if (ssl != null) {
                InputStream ins = null;
                InputStream ksStream = null;
                KeyStore ks = null;
                String keyPass = null;
                // ID3 "true"/"false" overrides the certificate's own new-key setting, the same
                // rule fetchSigningKeyStore applied when it built the CSR.
                isNewKey = ((row.get("ID3") == null || "NA".equals(row.get("ID3"))) ? ssl.isNewKey : "true".equalsIgnoreCase((String) row.get("ID3")));
                auditMap.put("key_params", ssl.getCertCommonName());
                // An empty parse result means the agent returned an error instead of a
                // certificate; the first parsed certificate is used otherwise.
                ArrayList sendList = PKIClientUtil.getInstance().parseCertString(renewedCert);
                String storeType = ssl.getIsKeyStoreAvailable() ? ssl.getKeyStoreType() : "JKS";
                keyPass = ssl.getKeyPass();
                if (!sendList.isEmpty()) {
                    String pcCert = (String) sendList.get(0);
                    InputStream certIs = new ByteArrayInputStream(pcCert.getBytes());
                    DataObject dobj1 = PKILookupUtil.getPersistence().get("PKI_SSLCertificateDetails", new Criteria(new Column("PKI_SSLCertificateDetails", "SSL_RESOURCEID"), ssl.getSSLResourceId(), QueryConstants.EQUAL));
                    InputStream content = (InputStream) dobj1.getFirstValue("PKI_SSLCertificateDetails", "KEYSTORE_CONTENT");
                    ksStream = KMPMgmtUtil.decryptInputStream(content);
                    Long olderVersionId = InventoryAPI.getInstance().getLatestCertVersionID(ssl.getSSLResourceId());
                    // A new key, or a certificate without a stored keystore, uses the keystore
                    // fetchSigningKeyStore saved under this job id.
                    if (isNewKey || !(ssl.getIsKeyStoreAvailable())) {
                        HashMap ksInfoMap = getAgentKeyStoreInfo(jobId);
                        keyPass = (String) ksInfoMap.get("KEYPASS");
                        ks = (KeyStore) ksInfoMap.get("KEYSTORE");
                    }
                    // A bare key file type or a missing keystore skips pairing, and the stored
                    // keystore stream is passed on instead.
                    if (!ssl.getKeyStoreType().equalsIgnoreCase("key") && ks != null) {
                        ins = CertRequest.loadCertificateIntoPrivateKey(ks, certIs, keyPass, ssl.getCertCommonName(), storeType);
                    }
                    // The template's display name comes from the agent's template list, then from
                    // the certificate's core data when its template matches, and finally falls
                    // back to the template name.
                    templateDisplayName = AgentSSLDiscoveryUtil.getInstance().getMSCATemplateDisplayName(agentId, templateName);
                    if (templateDisplayName == null || templateDisplayName.equals("")) {
                        DataObject coreCertDO = PKILookupUtil.getPersistence().get("PKI_SSLCoreCertData", new Criteria(new Column("PKI_SSLCoreCertData", "SSL_RESOURCEID"), ssl.getSSLResourceId(), QueryConstants.EQUAL));
                        String coreCertTemplate = (String) coreCertDO.getFirstValue("PKI_SSLCoreCertData", "CERTIFICATE_TEMPLATE");
                        if (coreCertTemplate != null && templateName.equals(coreCertTemplate)) {
                            templateDisplayName = (String) coreCertDO.getFirstValue("PKI_SSLCoreCertData", "TEMPLATE_NAME");
                        }
                    }
                    templateDisplayName = (templateDisplayName == null || templateDisplayName.equals("")) ? templateName : templateDisplayName;
                    HashMap updateVersionMap = null;
                    // These entries make addCertificate update the existing certificate as a new
                    // version instead of adding a separate one.
                    updateVersionMap = new HashMap();
                    updateVersionMap.put("UpdateExisting", true);
                    updateVersionMap.put("SSLResourceIdToUpdate", ssl.getSSLResourceId());
                    updateVersionMap.put("ResourceIdToUpdate", ssl.getResourceId());
                    updateVersionMap.put("UserNameToUpdate", userName);
                    updateVersionMap.put("OlderSerialNumber", ssl.getSerialNumber());
                    updateVersionMap.put("caIPAddr", caIPAddr);
                    resMap = AddNewCertifiacte.getInstance().addCertificate(PKIClientUtil.getInstance().getCertificate(pcCert), -1, ((ins != null) ? ins : ksStream), keyPass, storeType, false, caIPAddr, "MSCA_SSL", templateName, templateDisplayName, ssl.createdBy, null, updateVersionMap);
                    // On success the CA store info, template mapping and renewed-from link are
                    // recorded and the new certificate id is kept for the steps after this block.
                    if (resMap.get("status").equals("Success")) {
                        PKIWinCertStoreDiscovery.getInstance().updateMSCertStoreInfo(caServerName, null, null, null, caName, templateName, true, String.valueOf(agentId));
                        message = "pki.certificate.renewal.success";
                        status = "SUCCESS";
                        renewedCertId = (Long) resMap.get("res_id");
                        Long templateInfoId = AgentSSLDiscoveryUtil.getInstance().addMSCATemplateInfo(agentId, caServerName, templateName, null, false, false, null, null);
                        logger.log(Level.INFO, MessageFormat.format("AGENT_MSCA_RENEWAL:: templateInfoId is:: {0}", templateInfoId));
                        if (templateInfoId != null) {
                            ArrayList list = new ArrayList();
                            list.add(renewedCertId);
                            AgentSSLDiscoveryUtil.getInstance().addCertMapping(list, "AGENT_TEMPLATE_ID", templateInfoId, null, null);
                        }
                        HashMap renewedFromDetails = new HashMap();
                        renewedFromDetails.put(certId, olderVersionId);
                        PKICertificateRenewalUtil.getInstance().setRenewedFrom(renewedFromDetails, isAutoRenewal);
                    } else {
                        status = "FAILURE";
                        message = (String) resMap.get("msg");
                    }
                } else {
                    status = "FAILURE";
                    // The failure message is chosen by looking for specific error text in the
                    // agent's output, with a generic message otherwise.
                    if (renewedCert.contains("Failed Request Submit - [800706ba]")) {
                        message = "java.ssl.msca.sign.certificate.failed.servernotreachable";
                    } else if (renewedCert.contains("Failed Request Submit - [80070057]")) {
                        message = "java.ssl.msca.sign.certificate.failed.incorrectparameter";
                    } else if (renewedCert.contains("disposition = 2")) {
                        message = "java.ssl.msca.sign.certificate.failed.checktemplate";
                    } else {
                        message = "java.ssl.msca.sign.certificate.failed";
                    }
                }
            }
            // The temporary keystore for this job is deleted on every path that reaches here,
            // success or failure.
            deleteAgentKeyStoreInfo(jobId);
            auditMap.put("Status", status);
            auditMap.put("Message", message);
            auditMap.put("reason", message);
            AuditAPI.getInstance().populatePKIAudit(auditMap);
            // update the renewal table logc below
            Long userId = ("System".equalsIgnoreCase(userName)) ? -999L : UserManagementUtil.getInstance().getLoginID(userName);
            // A user name without a login id is recorded as System with id -999.
            if (userId == null) {
                userId = -999L;
                userName = "System";
            }
            PKIMSCACertificateSign.updateMSCARenewalStatus(ssl.getSSLResourceId(), 3, ssl.getCertCommonName(), caServerName, caName, templateDisplayName, status, String.valueOf(agentId), userId, userName);
            // Deployment to the certificate's servers runs even when renewal failed, in which case
            // renewedCertId is passed as null.
            if (isAutoRenewal) {
                logger.log(Level.INFO, MessageFormat.format("MSCA_RENEWAL eith agent successful..Going to start deployment for all the servers of certId: {0} with renewedCertId: {1}", ssl.getSSLResourceId(), renewedCertId));
                PKIDeployCertificate.getInstance().deployCertificateToWildcardServers(String.valueOf(ssl.getSSLResourceId()), (renewedCertId != null ? "" + renewedCertId : null), null, false, true, ssl.getDnsName(), userName);
                PKICertificateRenewalUtil.getInstance().setAutoRenewed(new Long[]{ssl.getSSLResourceId()});
            }
            // Allow renewal to shared users
            if (renewedCertId != null) {
                // Only a successful renewal, with a new certificate id, is shared with users of
                // the old certificate.
                HashMap existingVsRenewedCertId = new HashMap();
                existingVsRenewedCertId.put(certId, renewedCertId);
                KmpServerMgmt.setRenewedCertIdToSharedUsers(existingVsRenewedCertId, userName);
            }
        } catch (Exception e) {
            logger.log(Level.FINEST, MessageFormat.format("Exception in MSCA REnewal :: {0}", e.getMessage()));
        }
    }


    /**
     * Records a renewal that received no agent answer as a failure: one audit, and a renewal
     * status row that uses the agent name as CA server and "NA" as CA name.
     */
    public void updateMSCARenewalTimeoutStatus(Long jobId, Long certId) {
        try {
            HashMap auditMap = new HashMap();
            auditMap.put("operation", PKIOperations.AuditTypes.MSCA_RENEWAL);
            String certName = PKIClientUtil.getInstance().getSSLResourceName(certId);
            DataObject dobj = getJobDO(jobId);
            Row row = dobj.getFirstRow("PKI_KMPAgentsInfo");
            Long agentId = (Long) row.get("AGENT_ID");
            String agentName = (String) row.get("AGENT_NAME");
            // get the template details for renewal from queue entry
            row = dobj.getFirstRow("PKI_KMPJobQueue");
            String templateName = (String) row.get("ID1");
            String userName = (String) row.get("USER_NAME");
            userName = (userName == null) ? "System" : userName;
            auditMap.put("userName", userName);
            auditMap.put("key_params", certName);
            auditMap.put("reason", "java.ssl.msca.sign.certificate.failed");
            AuditAPI.getInstance().populatePKIAudit(auditMap);
            // A System user, or a name with no login id, is recorded as System with id -999.
            Long userId = ("System".equalsIgnoreCase(userName)) ? -999L : UserManagementUtil.getInstance().getLoginID(userName);
            if (userId == null) {
                userId = -999L;
                userName = "System";
            }
            String templateDisplayName = AgentSSLDiscoveryUtil.getInstance().getMSCATemplateDisplayName(agentId, templateName);
            templateDisplayName = (templateDisplayName == null) ? templateName : templateDisplayName;
            PKIMSCACertificateSign.updateMSCARenewalStatus(certId, 3, certName, agentName, "NA", templateDisplayName, "FAILURE", String.valueOf(agentId), userId, userName);
        } catch (Exception e) {
            logger.log(Level.INFO, "AGENT_MSCA_RENEWAL:::: Oprtaion timerout audit- Error occured could not update", e);
        }
    }
    /**
     * Delegates the sync-status result to KmpServerMgmt; exceptions are only logged.
     */
    public void updateSyncStatus(Long jobId, Long agentId, String outputString) {
        try {
            KmpServerMgmt.updateSyncStatus(jobId, agentId, outputString);
        }catch(Exception ex)
        {
            logger.log(Level.INFO,"Exception on updateSyncStatus {0}",ex.toString());
        }

    }


    /**
     * Serialises the keystore with keyPass, encrypts both, and inserts a PKI_AgentKeyStore row for
     * the job. Each call adds a row, and getAgentKeyStoreInfo reads the first row for the job id.
     * A null job id or keystore stores nothing.
     */
    private void Update_PKIAgentKeyStoreTable(Long jobId, KeyStore ks, String keyPass) {
        InputStream keystoreStream = null;
        if (jobId == null || ks == null) {
            logger.log(Level.FINEST, MessageFormat.format("Keystore/JobId is null for jobId: {0}", jobId));
        } else {
            try {
                ByteArrayOutputStream keyStoreStream = new ByteArrayOutputStream();
                ks.store(keyStoreStream, keyPass.toCharArray());
                keystoreStream = (new ByteArrayInputStream(keyStoreStream.toByteArray()));
                DataObject dobj = new WritableDataObject();
                Row row = new Row("PKI_AgentKeyStore");
                row.set("JOB_ID", jobId);
                row.set("KEYSTORE_PASS", KMPMgmtUtil.encryptPassword(keyPass));
                row.set("KEYSTORE_CONTENT", KMPMgmtUtil.encryptCert(keystoreStream));
                row.set("CREATED_DATE", new Timestamp(new Date().getTime()));
                dobj.addRow(row);
                PKILookupUtil.getUtiltyPersistence().add(dobj);
            } catch (Exception e) {
                logger.log(Level.INFO, MessageFormat.format("Error in updating PKI_AGENTKEYSTORE table for jobId: {0}", jobId));
            }
        }
    }

    /**
     * Loads the job's saved keystore and its decrypted password into a map under KEYSTORE and
     * KEYPASS, or returns null when the job id is null, nothing is stored, or loading fails.
     */
    private HashMap getAgentKeyStoreInfo(Long jobId) {
        if (jobId == null) {
            logger.log(Level.FINEST, MessageFormat.format("Keystore/JobId is null for jobId: {0}", jobId));
            return null;
        }
        try {
            Criteria cri = new Criteria(new Column("PKI_AgentKeyStore", "JOB_ID"), jobId, QueryConstants.EQUAL);
            DataObject dobj = PKILookupUtil.getUtiltyPersistence().get("PKI_AgentKeyStore", cri);
            if (dobj.isEmpty()) {
                return null;
            }
            HashMap returnMap = new HashMap();
            Row row = dobj.getFirstRow("PKI_AgentKeyStore");
            String storePass = KMPMgmtUtil.decryptPassword((String) row.get("KEYSTORE_PASS"));
            InputStream storeIs = KMPMgmtUtil.decryptInputStream((InputStream) row.get("KEYSTORE_CONTENT"));
            KeyStore keystore = PKIClientUtil.getInstance().getKeyStore(storeIs, storePass);
            returnMap.put("KEYSTORE", keystore);
            returnMap.put("KEYPASS", storePass);
            return returnMap;
        } catch (Exception e) {
            logger.log(Level.INFO, MessageFormat.format("Error in getting keystore from PKI_AGENTKEYSTORE table for jobId: {0}", jobId));
            return null;
        }
    }

    /**
     * Copies every entry of the zip held in memory into a new zip and appends newFile with
     * newContent when no entry of that name exists. An entry that already has that name keeps its
     * old content. Only entry names are carried over, so entries get fresh metadata. After an
     * error the bytes written so far are returned.
     */
    private static byte[] modifyInnerZip(byte[] zipData, String newFile, String newContent) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];

        ZipInputStream zis = null;
        ZipOutputStream zos = null;
        try {
            zis = new ZipInputStream(new ByteArrayInputStream(zipData));
            zos = new ZipOutputStream(baos);

            ZipEntry entry;
            boolean fileExists = false; // Flag to check if the file already exists

            // Entries are copied fully in a loop, since a single read may return only part of an
            // entry.
            while ((entry = zis.getNextEntry()) != null) {
                zos.putNextEntry(new ZipEntry(entry.getName()));

                int len;
                while ((len = zis.read(buffer)) > 0) {
                    zos.write(buffer, 0, len);
                }

                zos.closeEntry();
                zis.closeEntry();
                if (entry.getName().equals(newFile)) {
                    fileExists = true;
                }
            }
            //write new file if not exists in KMPAgent.zip
            if(!fileExists) {
                zos.putNextEntry(new ZipEntry(newFile));
                zos.write(newContent.getBytes());
                zos.closeEntry();
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in modify KMPAgent.zip", ex);
        } finally {
            if (zis != null) {
                zis.close();
            }
            if (zos != null) {
                zos.close();
            }
        }
        return baos.toByteArray();
    }

    /**
     * Rewrites the zip at mainZip with newFile added at top level, or, when addInsideKMPAgentZip
     * is set, inside a nested KMPAgent.zip entry. The result is written to updated.zip in the
     * working directory, then mainZip is deleted and updated.zip renamed in its place.
     */
    public void modifyZip(String mainZip, String newFile, String newContent, boolean addInsideKMPAgentZip) throws IOException {
        File tempMainZip = new File("updated.zip");
        byte[] buffer = new byte[1024];

        ZipInputStream zis = null;
        ZipOutputStream zos = null;
        try {
            zis = new ZipInputStream(new FileInputStream(mainZip));
            zos = new ZipOutputStream(new FileOutputStream(tempMainZip));
            ZipEntry entry;
            boolean nestedZipModified = false;

            while ((entry = zis.getNextEntry()) != null) {
                // The nested zip is read into memory in full, rebuilt by modifyInnerZip and
                // written back under the same name.
                if (addInsideKMPAgentZip && entry.getName().equals("KMPAgent.zip")) {
                    logger.info("Modifying KMPAgent.Zip");
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int len;
                    while ((len = zis.read(buffer)) > 0) {
                        baos.write(buffer, 0, len);
                    }

                    byte[] modifiedNestedZip = modifyInnerZip(baos.toByteArray(), newFile, newContent);
                    zos.putNextEntry(new ZipEntry("KMPAgent.zip"));
                    zos.write(modifiedNestedZip);
                    zos.closeEntry();

                    nestedZipModified = true;

                } else {
                    zos.putNextEntry(new ZipEntry(entry.getName()));

                    int len;
                    while ((len = zis.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }

                    zos.closeEntry();
                }
                zis.closeEntry();
            }
            // When the nested zip was requested but not present, the file is added at top level
            // instead.
            if(!addInsideKMPAgentZip || !nestedZipModified) {
                zos.putNextEntry(new ZipEntry(newFile));
                zos.write(newContent.getBytes());
                zos.closeEntry();
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in modifying ZIp", ex);
        } finally {
            if (zis != null) {
                zis.close();
            }
            if (zos != null) {
                zos.close();
            }
        }

        // Replacement happens only when mainZip could be deleted; otherwise updated.zip stays next
        // to it and an error is logged.
        File ogkeyStore = new File(mainZip);
        if (ogkeyStore.delete()) {
            tempMainZip.renameTo(ogkeyStore);
        } else {
            logger.severe("Failed to replace the original ZIP file.");
        }
    }
    
    /**
     * Deletes every PKI_AgentKeyStore row for the job; errors are only logged.
     */
    private void deleteAgentKeyStoreInfo(Long jobId) {
        if (jobId == null) {
            logger.log(Level.FINEST, MessageFormat.format("Keystore/JobId is null for jobId: {0}", jobId));
        }
        try {
            Criteria cri = new Criteria(new Column("PKI_AgentKeyStore", "JOB_ID"), jobId, QueryConstants.EQUAL);
            PKILookupUtil.getPersistence().delete(cri);
            logger.log(Level.INFO,MessageFormat.format("KeyStore generated fro jobId: {0} has been deleted successfully", jobId));
        } catch (Exception e) {
            logger.log(Level.INFO,
                    MessageFormat.format("Error in deleting keystore from PKI_AGENTKEYSTORE table for jobId: {0}", jobId));
        }
    }

    /**
     * Lists all jobs of an agent, newest first, with operation, times, user and status as strings
     * and "NA" for null values. Status is Success with the list, or Failure when the id is not
     * numeric or the query fails.
     */
    public JSONObject getAgentJobsQueue(String agentId) {
        JSONObject result = new JSONObject();
        JSONArray jobsList = new JSONArray();
        try {
            Criteria criteria = new Criteria(new Column("PKI_KMPJobQueue", "AGENT_ID"), Long.parseLong(agentId), QueryConstants.EQUAL);
            SelectQueryImpl sq = new SelectQueryImpl(new Table("PKI_KMPJobQueue"));
            sq.addSelectColumn(new Column("PKI_KMPJobQueue", "*"));
            // false sorts START_TIME descending, the reverse of the oldest-first order
            // getOPJobsFromQueue uses.
            SortColumn sortColumn = new SortColumn("PKI_KMPJobQueue", "START_TIME", false);
            sq.addSortColumn(sortColumn);
            sq.setCriteria(criteria);

            DataObject dobj = PKILookupUtil.getPersistence().get(sq);
            JSONObject jobj = null;
            if (!dobj.isEmpty()) {
                SimpleDateFormat sdf = PKIServerUtil.getDateFormatWithTime();
                for (Iterator itr = dobj.getRows("PKI_KMPJobQueue"); itr.hasNext();) {
                    Row row = (Row) itr.next();
                    jobj = new JSONObject();
                    Object operation = row.get("OPERATION");
                    jobj.put("OPERATION", operation != null ? operation.toString() : "NA");
                    Object startTime = row.get("START_TIME");
                    // Times are formatted with the server's date-time format; END_TIME stays NA
                    // until setJobStatus writes it.
                    jobj.put("START_TIME", startTime != null ? sdf.format(startTime) : "NA");
                    Object endTime = row.get("END_TIME");
                    jobj.put("END_TIME", endTime != null ? sdf.format(endTime) : "NA");
                    Object userName = row.get("USER_NAME");
                    jobj.put("USER_NAME", userName != null ? userName.toString() : "NA");
                    Object status = row.get("STATUS");
                    jobj.put("STATUS", status != null ? status.toString() : "NA");
                    jobsList.put(jobj);
                }

            }
            result.put("Status", "Success");
            result.put("jobsQueue", jobsList);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in getAgentJobsQueue: ", ex);
            result.put("Status", "Failure");
        }
        return result;
    }
}

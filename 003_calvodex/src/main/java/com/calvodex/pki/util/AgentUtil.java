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

/**
 * Registers and authenticates agents and stores DNS provider credentials in the persistence layer.
 */
public class AgentUtil
{

    private static org.slf4j.Logger 	log = LoggerFactory.getLogger(AgentUtil.class);
    private static Logger logger = Logger.getLogger(AgentUtil.class.getName());
    public static AgentUtil inst = null;
    public static String jobStatus_NEW = "new";
    public static String jobStatus_PULLED = "pulled";
    public static String jobStatus_COMPLETED = "completed";
    public static String jobStatus_TimedOut = "timedout";
    
    

    public static String agentAuthentication_Success = "AUTHENTICATED";
    public static String agentAuthentication_Fail = "AUTHENTICATION_FAILED";
    public static String agentAuthentication_old = "OLD_AGENT";
    public static String agentAuthentication_JobIdNotFound="JOBID_NOT_FOUND";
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
    private static List discoveryJobsList = Arrays.asList(new String[]{"DomainSSLDiscovery", "StoreSSLDiscovery",
            "MSCASSLDiscovery", "WindowsFSDiscovery", "WindowsFSSelectedDiscovery"});
 
    
   
   
    
    public static AgentUtil getInstance()
    {
        // In cloud mode every call returns a new instance; otherwise inst is reused once it has
        // been set.
        if(inst != null && !PKIConstants.isKMPCloud) 
        {
            return inst;
        }
        return new AgentUtil();
    }
    
    
    
    /**
     * Registers or re-registers an agent and writes the outcome to out: a JSON object with the
     * tokens, "ALREADY_AVAILABLE" or "Failed". It returns the agent id, or -1 on every failure.
     */
    public Long AddAgent(String agentName, String ipAddress, String userName, String osType, Long installKeyId, boolean isReInstall, String versionNo, String agentPath, int schInterval, String caName,PrintWriter out)
    {
        try
        {
            // The agent matches on IP address or agent name, so a stored row sharing either one
            // blocks a fresh add and is the row a reinstall rewrites.
            Criteria criteria = new Criteria(new Column("PKI_KMPAgentsInfo", "IPADDRESS"), ipAddress, QueryConstants.EQUAL);
             criteria = criteria.or(new Criteria(new Column("PKI_KMPAgentsInfo", "AGENT_NAME"), agentName, QueryConstants.EQUAL));
            DataObject dobj = PKILookupUtil.getUtiltyPersistence().get("PKI_KMPAgentsInfo", criteria);
            Row row  = null;
            Timestamp timestamp = new Timestamp(new Date().getTime());
            if (dobj.isEmpty() && !isReInstall)
            {
                //Adding this agent as a new one. No entry was available for this IP or agent name
                row = new Row("PKI_KMPAgentsInfo");
                row.set("AGENT_NAME", agentName);
                row.set("IPADDRESS", ipAddress);
                row.set("USER_NAME", userName);
                row.set("OSTYPE", osType);
                row.set("TIME", timestamp);
                row.set("LOGINNAME", "");
                row.set("PASSWORD", "");
                row.set("VERSION", versionNo);
                row.set("AGENT_PATH", agentPath);
                row.set("SCHEDULE_INTERVAL", schInterval);
                row.set("CA_NAME", caName);
                //generating a new auth token for this registration
                String authToken = new BigInteger(64, PKIClientUtil.pki_SECURE_RANDOM).toString(16);
                row.set("AUTH_TOKEN", authToken);
                String MeAuthToken = new BigInteger(64, PKIClientUtil.pki_SECURE_RANDOM).toString(16);
                // MEAUTH_TOKEN is stored and returned only outside cloud mode, although a value is
                // always generated.
                if(!PKIConstants.isKMPCloud)
                {
                    row.set("MEAUTH_TOKEN", MeAuthToken);
                }
                dobj = new WritableDataObject();
                dobj.addRow(row);
                PKILookupUtil.getPersistence().update(dobj);
                if(!PKIConstants.isKMPCloud)
                {
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("authToken", authToken);
                    jsonObj.put("meauthtoken", MeAuthToken);
                    out.println(jsonObj.toString());
                }
                // AGENT_ID is read only after the update, because the id is filled in on insert
                // and the new row has none before it is stored.
                Long agentId = (Long)dobj.getFirstValue("PKI_KMPAgentsInfo", "AGENT_ID");
                logger.log(Level.INFO, MessageFormat.format("Agent {0} ( {1} ) added with agentId= {2}", agentName, PKISecurityUtil.getInstance().getMaskedContent(ipAddress), agentId));
                // The install key is revoked only after the row has been stored, so a failure
                // before this point leaves the key usable for another attempt.
                revokeInstallKey(installKeyId);
                return agentId;
            }
            else
            {       
                   row = dobj.getFirstRow("PKI_KMPAgentsInfo");
                   String existingVersion = (String)row.get("VERSION");
                   String oldIpAddress = (String)row.get("IPADDRESS");
                   // A matching Linux agent is never overwritten, not even on reinstall; the
                   // caller gets "Failed" and -1.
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
                                    row.set("IPADDRESS", ipAddress);
                                    dobj.updateRow(row);
                                    PKILookupUtil.getUtiltyPersistence().update(dobj);
                                    logger.log(Level.INFO, MessageFormat.format("Agent {0} ( {1} ) updated with authToken", agentName, PKISecurityUtil.getInstance().getMaskedContent(ipAddress)));
                                    revokeInstallKey(installKeyId);
                                    // In cloud mode no tokens are written to the client and none
                                    // of these audits are recorded.
                                    if(!PKIConstants.isKMPCloud)
                                    {
                                        JSONObject jsonObj = new JSONObject();
                                        jsonObj.put("authToken", authToken);
                                        jsonObj.put("meauthtoken", MeAuthToken);
                                        out.println(jsonObj.toString());
                                        // The version audit is recorded only when a stored version
                                        // exists and differs from the new one.
                                        if(existingVersion!=null && !existingVersion.equals(versionNo))
                                        {
                                             logger.log(Level.INFO, MessageFormat.format("AGENTVERSION_UPDATE:: agentversion: {0} and agentversion: {1} are equal. Hence not upating", existingVersion, versionNo));
                                             AuditAPI.getInstance().addPKIAudit("System", PKIOperations.AuditTypes.AGENT_VERSION_UPGRADE, "pki.agent.upgrade.success",agentName+"::"+existingVersion+"::"+versionNo);
                                        }
                                        // The IP change audit is recorded only when a stored
                                        // address exists and differs from the caller's.
                                        if(oldIpAddress!=null && !oldIpAddress.equals(ipAddress))
                                        {
                                            logger.log(Level.INFO, "WARNING:::::: Agent's ipaddress has been changed. Going to update new Ipaddress::");
                                            AuditAPI.getInstance().addPKIAudit("System", PKIOperations.AuditTypes.AGENT_IP_UPDATE, "pki.agent.ipchange.success", agentName+"::"+oldIpAddress+"::"+ipAddress);
                                        }
                                      
                                        AuditAPI.getInstance().addPKIAudit("System", PKIOperations.AuditTypes.AGENT_KEY_REFRESH, "pki.agent.keytoration.success",agentName);
                                    }
                                    return agentId;
                            }
                            else
                            {
                                logger.log(Level.INFO, MessageFormat.format("Agent {0} ( {1} ) already available.Cannot install again. Try Reinstall with new installkey", agentName, PKISecurityUtil.getInstance().getMaskedContent(ipAddress)));
                                out.println("ALREADY_AVAILABLE");
                                return -1L;
                                
                            }
                    }
            }
        }
        catch(Exception ex)
        {
            logger.log(Level.INFO, "Exception in AgentUtil AddAgent:", ex);
            out.println("Failed");
            return -1L;
        }
        
    }
    
    /**
     * Returns agentAuthentication_Success or agentAuthentication_Fail, and "SERVER_PROBLEM" when
     * the lookup throws.
     */
    public String AuthAgent(String agentName, String ipAddress, String userName, String authToken)
    {
        try
        {
            String agentIdStr = getAgentId(ipAddress,agentName);
            if(agentIdStr==null)
            {
                logger.log(Level.FINEST, MessageFormat.format("WARNING:: UNKNOWN AGENT Call from ip: {0}", PKISecurityUtil.getInstance().getMaskedContent(ipAddress)));
                return agentAuthentication_Fail;
            }
            // When the agent sends no user name, the stored one is used, so the check then rests
            // only on the agent id and the token.
            userName = (userName==null)?getInstance().getAgentColumnVal(Long.valueOf(agentIdStr), "USER_NAME"):userName;
            Criteria criteria = new Criteria(new Column("PKI_KMPAgentsInfo", "AGENT_ID"), agentIdStr, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(new Column("PKI_KMPAgentsInfo", "USER_NAME"), userName, QueryConstants.EQUAL));
            DataObject dobj = PKILookupUtil.getUtiltyPersistence().get("PKI_KMPAgentsInfo", criteria);
            
            // The token is matched against the rows already fetched for this id and user, so a
            // right token with a wrong user still fails.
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
     * Expects the agent row to exist; with no row the lookup yields nothing and an exception
     * reaches the caller. The list always holds exactly one map.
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
     * Provider names must match exactly, case included. An unknown name returns null, and a null
     * name throws.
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
    
    public String saveClouDNS(ApiRequestParams params) throws Exception {
    	String dns_id = null;
    	String label = params.request.getParameter("cloudns_label");
    	String auth = params.request.getParameter("cloudns_auth");
		String password = params.request.getParameter("cloudns_password");
		// A ClouDNS entry counts as the same one only when both label and auth key match, so a new
		// auth key under an old label adds another row.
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
		// DNS_ID is read after the update so that a newly inserted row carries its generated id.
		dns_id = row.get("DNS_ID").toString();
		return dns_id;
    }
    
    public String saveRFC2136DNS(ApiRequestParams params) throws Exception {
    	String dns_id = null;
    	String dns_ip = params.request.getParameter("rfc2136_dns");
    	String key_name = params.request.getParameter("rfc2136_keyname");
    	String zone_name = params.request.getParameter("rfc2136_zonename");
    	String key_content = params.request.getParameter("rfc2136_keycontent");
    	String key_alg = params.request.getParameter("rfc2136_algorithm");
    	Criteria criteria = new Criteria(new Column("PKI_RFC2136UPDATEINFO", "KEY_NAME"), key_name,
                QueryConstants.EQUAL);
    	// The DNS address narrows the match only when given; key name is always part of it.
    	if(dns_ip != null && !dns_ip.equals("")) {
    		criteria = criteria.and(new Criteria(new Column("PKI_RFC2136UPDATEINFO", "DNS_IP"), dns_ip,
                    QueryConstants.EQUAL));
    	}
    	// With no zone given, only stored entries without a zone match, so the same key with and
    	// without a zone makes two rows.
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
			// An existing row takes every submitted value, so an empty DNS address or zone
			// replaces the stored one.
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
    	dns_id = row.get("DNS_ID").toString();
    	return dns_id;
    }
    
    public String saveDNSMadeEasyDNS(ApiRequestParams params) throws Exception {
    	String dns_id = null;
    	String key = params.request.getParameter("dnsmadeeasy_key");
    	String secret = params.request.getParameter("dnsmadeeasy_secret");
    	String label = params.request.getParameter("dnsmadeeasy_label");
    	// DNS Made Easy entries are matched by label alone; on a match the stored KEY is kept and
    	// only SECRET is replaced.
    	Criteria criteria = new Criteria(new Column("PKI_DNSMADEEASYINFO", "LABEL"), label,
                QueryConstants.EQUAL);
    	DataObject dobj = PKILookupUtil.getPersistence().get("PKI_DNSMADEEASYINFO", criteria);	
    	Row row;
    	if(!dobj.isEmpty()) {	
	        row = dobj.getFirstRow("PKI_DNSMADEEASYINFO");
	        row.set("SECRET", secret);
	        row.set("LABEL", label);
	        // An existing row already has its id, so it can be read before the update; the new row
	        // below has to wait until after insert.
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
    
    public String saveGoDaddyDNS(ApiRequestParams params) throws Exception {
    	String dns_id = null;
    	String key = params.request.getParameter("godaddy_key");
    	String secret = params.request.getParameter("godaddy_secret");
    	// GoDaddy entries are matched by API key, so resubmitting a key only replaces its secret.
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
    
    
    public String saveRoute53DNS(ApiRequestParams params) throws Exception {
    	String dns_id = null;
    	String key = params.request.getParameter("route53_key");
    	String secret = params.request.getParameter("route53_secret");
    	// Route 53 entries are matched by access key, so resubmitting a key only replaces its
    	// secret.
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
    
    public String saveCloudflareDNS(ApiRequestParams params) throws Exception {
    	String dns_id = null;
    	String email = params.request.getParameter("cloudflare_email");
    	String auth_key = params.request.getParameter("cloudflare_auth_key");
    	// Cloudflare entries are matched by email, so a new auth key for a known email replaces
    	// the old one rather than adding a row.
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
    
    
    
}

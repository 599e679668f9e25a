package com.calvodex.pki.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.pki.api.ApiRequestParams;
import com.calvodex.pki.api.PKIApiAuthentication;
import com.calvodex.pki.api.impl.AuditAPI;
import com.calvodex.pki.audit.PKIOperations;
import com.calvodex.pki.framework.KMPMgmtUtil;
import com.calvodex.pki.security.PKISecurityUtil;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentUtil {

    private static Logger logger = Logger.getLogger(AgentUtil.class.getName());

//Azure related methods

    public String saveAzureDNS(ApiRequestParams params) throws Exception
    {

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
        // The match covers subscription, client, secret and resource group but not tenant, so a
        // matching row takes the new tenant while keeping one row per that combination.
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
            // DNS_ID is read only after the new row has been persisted, as in the other insert
            // paths here.
            dns_id = row.get("DNS_ID").toString();

        }
        return dns_id;
    }

//Linux related Methods

    public String AddLinuxAgent(String serverName, String loginName, String password, String userName, int port) throws Exception {
        String agentId = null;
        // Agents are matched by AGENT_NAME alone, so adding a known server name updates that agent
        // instead of adding a second one.
        Criteria criteria = new Criteria(new Column("PKI_KMPAgentsInfo", "AGENT_NAME"), serverName, QueryConstants.EQUAL);
        DataObject dobj = PKILookupUtil.getPersistence().get("PKI_KMPAgentsInfo", criteria);
        Timestamp timestamp = new Timestamp(new java.util.Date().getTime());
        if (dobj.isEmpty()) {

            Row row = new Row("PKI_KMPAgentsInfo");
            row.set("AGENT_NAME", serverName);
            row.set("USER_NAME", userName);
            row.set("LOGINNAME", loginName);
            // The password is stored encrypted in both branches, never as given.
            row.set("PASSWORD", KMPMgmtUtil.encryptPassword(password));
            row.set("OSTYPE", "Linux");
            row.set("TIME", timestamp);
            row.set("PORT", port);
            dobj = new WritableDataObject();
            dobj.addRow(row);
            PKILookupUtil.getPersistence().update(dobj);
            agentId = row.get("AGENT_ID").toString();

        } else {
            // An existing agent keeps its OSTYPE and TIME, and its IPADDRESS is cleared to an
            // empty string. Only a new agent gets OSTYPE "Linux" and a creation time.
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
        // Builds a comma-separated list of every agent mapped to the domain, such as "3,7". Null
        // means no mapping or a failed lookup.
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
     * Both agent and domain must match, because one agent can serve several domains with different
     * paths.
     */
    public String getWebRootPath(String domain, String agentId) throws Exception {

        String path = null;
        Criteria criteria = new Criteria(new Column("PKI_KMPAgentDomainMapping", "AGENT_ID"), agentId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(new Column("PKI_KMPAgentDomainMapping", "DOMAIN"), domain, QueryConstants.EQUAL));
        DataObject dobj = PKILookupUtil.getPersistence().get("PKI_KMPAgentDomainMapping", criteria);
        path = dobj.getFirstValue("PKI_KMPAgentDomainMapping", "WEBROOT_PATH").toString();
        return path;
    }
    public void updateAgentCA(Long agentId, String caName) {
        String agentName = "";
        String userName = PKIApiAuthentication.getInstance().getLoginName();

        try {
            agentName = getAgentName(agentId);
            logger.log(Level.INFO, MessageFormat.format("Successfully retrived caName from agent: {0} ca: {1}", agentId, caName));
            DataObject dobj = PKILookupUtil.getUtiltyPersistence().get("PKI_KMPAgentsInfo",
                    new Criteria(new Column("PKI_KMPAgentsInfo", "AGENT_ID"), agentId, QueryConstants.EQUAL));
            if (!dobj.isEmpty()) {
                Row row = dobj.getFirstRow("PKI_KMPAgentsInfo");
                row.set("CA_NAME", caName);
                dobj.updateRow(row);
                PKILookupUtil.getUtiltyPersistence().update(dobj);
                // The new CA name is saved even when blank; only the audit message tells success
                // from failure. With no agent row, nothing is saved or audited.
                String msg = caName != null && !caName.trim().isEmpty() ? "pki.agent.audit.caUpdate.success"
                        : "pki.agent.audit.caUpdate.failure";
                Long auditId = AuditAPI.getInstance().addPKIAudit(userName, PKIOperations.AuditTypes.AGENT_GET_CA, msg, agentName);
                logger.log(Level.INFO, "added aduti...." + auditId);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, MessageFormat.format("Exception in updating caName fo agent: {0}", agentId), ex);
            // The failure audit uses whatever agentName was fetched, which stays empty if the
            // lookup itself threw.
            try {
                Long auditId = AuditAPI.getInstance().addPKIAudit(userName, PKIOperations.AuditTypes.AGENT_GET_CA, "pki.agent.audit.caUpdate.failure", agentName);

            } catch (Exception e) {
                logger.log(Level.INFO, MessageFormat.format("Exception in setting audit for agent GETCA operaion: {0}", agentName));
            }
        }
    }

    /**
     * Jobs are added on the shared scheduled executor, so this returns before they run and their
     * failures never reach the caller.
     */
    public void addFetchKeyStoreJobs(String domains, String req_id, String userName) throws Exception {

        addFetchKeyStoreJobsThread obj = new addFetchKeyStoreJobsThread(this, domains, req_id, userName);

        ScheduledThreadPoolExecutor scheduledExecutor = PKIClientUtil.getInstance().getScheduledExecutor();
        scheduledExecutor.execute(obj);

    }

    public String getCertificatePath(String domain, String agentId) throws Exception {

        String path = null;
        Criteria criteria = new Criteria(new Column("PKI_KMPAgentDomainMapping", "AGENT_ID"), agentId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(new Column("PKI_KMPAgentDomainMapping", "DOMAIN"), domain, QueryConstants.EQUAL));
        DataObject dobj = PKILookupUtil.getPersistence().get("PKI_KMPAgentDomainMapping", criteria);
        path = dobj.getFirstValue("PKI_KMPAgentDomainMapping", "KEYSTORE_PATH").toString();
        // An empty KEYSTORE_PATH is returned as null, so callers only need a null check.
        if (path.equals("")) {
            path = null;

        }
        return path;
    }

    /**
     * Same as the full overload with isDMS set to false.
     */
    public Long addAgentJob(String operation, String agentId, String userName, String id1, String id2, String id3) {
        return addAgentJob(operation, agentId, userName, id1, id2, id3, false);
    }

    public Long addAgentJob(String operation, String agentId, String userName, String id1, String id2, String id3, boolean isDMS) {
        logger.log(Level.FINEST, "Adding job to Agent");
        java.util.Date date = new java.util.Date();
        java.sql.Timestamp timestamp = new java.sql.Timestamp(date.getTime());
        Long jobId = null;
        // The agent id must parse as a long; a non-numeric id throws here, outside the try, so it
        // reaches the caller. Agents below the initial C# agent version get no job and null is
        // returned.
        if (!checkWithAgentVersion(Long.parseLong(agentId), PKIServerUtil.getCSharpAgentInitialVersion())) {
            logger.log(Level.INFO, "Cannot add job to agent, as agent version is outdated");
            return null;
        }
        try {
            DataObject dobj = new WritableDataObject();
            Row row = new Row("PKI_KMPJobQueue");
            row.set("OPERATION", operation);
            row.set("AGENT_ID", agentId);
            row.set("START_TIME", timestamp);
            row.set("USER_NAME", userName);
            row.set("ID1", id1);
            row.set("IS_DMS", isDMS);
            // Absent ID2 and ID3 are stored as "NA", while ID1 is stored as given, null included.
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
            jobId = (Long) dobj.getValue("PKI_KMPJobQueue", "JOB_ID", row);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in AgentUtil addAgentJob:", ex);
        }

        // Null means the version check or the insert failed, and callers cannot tell which.
        return jobId;

    }

    /**
     * idNumber names the job column to read, such as ID1, ID2 or ID3, and that value is cast to
     * String.
     */
    public String getSingleAgentInformation(String jobid, String idNumber) throws Exception {

        String information = (String) PKILookupUtil.getPersistence().get("PKI_KMPJobQueue", new Criteria(new Column("PKI_KMPJobQueue", "JOB_ID"),
                jobid, QueryConstants.EQUAL)).getFirstValue("PKI_KMPJobQueue", idNumber);
        return information;
    }

    /**
     * The empty agent name makes the lookup go by IP address.
     */
    public String getAgentId(String ipAddress) {

        return getAgentId(ipAddress, "");

    }

    public boolean checkIfAgentAlive(Long agentId) {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("PKI_KMPAgentsInfo"));
        sq.addSelectColumn(new Column("PKI_KMPAgentsInfo", "*"));
        sq.addSelectColumn(new Column("PKI_KMPAgentsStatusInfo", "*"));
        sq.addJoin(new Join("PKI_KMPAgentsInfo", "PKI_KMPAgentsStatusInfo", new String[]{"AGENT_ID"}, new String[]{"AGENT_ID"}, 1));
        sq.setCriteria(new Criteria(new Column("PKI_KMPAgentsInfo", "AGENT_ID"), agentId, QueryConstants.EQUAL));
        try {
            DataObject dobj = PKILookupUtil.getUtiltyPersistence().get(sq);
            if (dobj.isEmpty()) {
                return false;
            }
            Row row = dobj.getFirstRow("PKI_KMPAgentsInfo");
            // A null SCHEDULE_INTERVAL fails on unboxing to int, and the catch below turns that
            // into false.
            int scheduleInterval = (Integer) row.get("SCHEDULE_INTERVAL");
            Row statusRow = dobj.getRow("PKI_KMPAgentsStatusInfo", row);
            // An agent with no status row or no recorded ping is treated as not alive.
            if (statusRow == null) {
                return false;
            }
            Date lastPing = (Date) statusRow.get("LAST_PING_TIME");
            if (lastPing == null) {
                return false;
            }

            Long lastTime = lastPing.getTime();
            Long currentTime = new Date().getTime();
            int interval = scheduleInterval * 1000;
            logger.log(Level.FINEST, " CHECK_AGENT_ALIVE:: lastPing:" + lastTime + " currentTime:" + currentTime + "  interval:" + interval);
            // Alive only while the time since the last ping is under one schedule interval. With
            // SCHEDULE_INTERVAL 60 the limit is 60000 ms, so a ping 45 s ago counts as alive and
            // one exactly 60 s ago does not.
            if (currentTime - lastTime < interval) {
                return true;
            }
        } catch (Exception e) {
            logger.log(Level.ALL, MessageFormat.format("Exception in finding isAgentAlive:: {0}", e));
        }
        return false;

    }

    public String getAgentId(String ipAddress, String agentName) {
        Criteria criteria;
        // A non-blank agent name takes precedence, and the IP address is then ignored. Only the
        // first matching row is used, and null comes back when none matches or the lookup fails.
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
            // The IP address is masked before logging.
            logger.log(Level.INFO, MessageFormat.format("WARNING:: No agent exists in db with ip: {0} and agentname: {1}", PKISecurityUtil.getInstance().getMaskedContent(ipAddress), agentName), e);
        }
        return agentId;
    }

}

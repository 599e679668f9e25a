/*
 * Reads and writes, through the shared persistence, the records behind agent SSL discoveries.
 * These are the settings of each agent discovery audit and the discovery of a job
 * (AgentSSLDiscovery, or AgentWindowsFsSSLDiscovery when several jobs are loaded). They also
 * include MS CA template records per agent and the PKI_AgentCertMapping rows that tie certificates
 * to templates or stores. It also finishes Linux path discoveries: populateSSLGroups adds new
 * certificates and records one outcome row per file, and completeDiscoveryAudit closes the audit.
 * The singleton holds no state; the status strings and timeouts are shared constants.
 */
package com.calvodex.pki.agent.ssl.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.pki.util.PKILookupUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The SSL discoveries agents run and the certificates they found: discovery details per job, the
 * MS CA templates each agent reported and which certificate came from which template or store.
 */
public class AgentSSLDiscoveryUtil
{
    /**
     * These are STATUS values of PKIDiscoveryAudit. SUCCESS and FAILURE are final and make
     * AgentSSLDiscovery.setStatus stamp END_TIME.
     */
    public static String agentDiscoveryStatus_SENT = "pki.agentDiscovery.requestSent";
    public static String agentDiscoveryStatus_SUCCESS = "SUCCESS";
    public static String agentDiscoveryStatus_FAILURE = "FAILURE";
    public static String agentIIS_SitesList_JOBNAME = "LIST_IIS_SITES";
    public static String agentIIS_BindingOfSiteList_JOBNAME = "LIST_IIS_BINDINGS_OF_SITE";
    public static String agentIIS_SitesAndBindingsList_JOBNAME = "LIST_ALL_SITES_AND_BINDING";
    /** Seconds. */
    public static int agent_SSL_DEPLOYMENT_DEFAULT_TIMEOUT = 300;
    /**
     * Seconds; AgentWindowsFsSSLDiscovery falls back to it when the info row has no TIMEOUT.
     */
    public static Integer agent_SSL_DISCOVERY_DEFAULT_TIMEOUT = 600;
    public static String sslObject_cName = "cName";
    public static String sslObject_resName = "resName";
    public static String sslObject_ip = "ip";
    public static String sslObject_port = "port";
    public static String sslObject_resId = "resId";
    public static String sslObject_ssl_resId = "ssl_resId";
    public static String sslObject_serialNumber = "serialNumber";
    public static String sslObject_currentVersionId = "currentVersionId";
    public static String sslObject_expiryDate = "expiryDate";
    public static String sslObject_hasNoWildCard = "hasNoWildCard";
    public static String sslObject_isCertContentChanged = "isCertContentChanged";
    public static String sslObject_isNewDomainDiscovered = "isNewDomainDiscovered";
    public static String sslObject_isDBDuplicate_SSL = "isDBDuplicate_SSL";
    public static String sslObject_isDBDuplicate = "isDBDuplicate";
    public static String sslObject_versionIdOfThisSerialNo = "versionIdOfThisSerialNo";

    private static final AgentSSLDiscoveryUtil inst = new AgentSSLDiscoveryUtil();

    public static AgentSSLDiscoveryUtil getInstance()
    {
        return inst;
    }

    /**
     * Builds a single-column equality criterion; every lookup here is built from these, combined
     * with and().
     */
    private static Criteria eq(String table, String column, Object value)
    {
        return new Criteria(new Column(table, column), value, QueryConstants.EQUAL);
    }

    /** The agent template mapping of the certificate, with the template row (and its AGENT_ID). */
    public DataObject getAssociatedAgentDO(Long sslId, String certType, Object unused) throws Exception
    {
        // This is an inner join, so a mapping row with no matching template row, such as one that
        // names only a store, is left out of the result.
        SelectQueryImpl sq = new SelectQueryImpl(new Table("PKI_AgentCertMapping"));
        sq.addSelectColumn(new Column("PKI_AgentCertMapping", "*"));
        sq.addSelectColumn(new Column("PKI_AgentMSCATemplateInfo", "*"));
        sq.addJoin(new Join("PKI_AgentCertMapping", "PKI_AgentMSCATemplateInfo", new String[]{"AGENT_TEMPLATE_ID"}, new String[]{"AGENT_TEMPLATE_ID"}, Join.INNER_JOIN));
        sq.setCriteria(eq("PKI_AgentCertMapping", "SSL_RESOURCEID", sslId));
        return PKILookupUtil.getPersistence().get(sq);
    }

    /** The Windows certificate stores the certificate was found in. */
    public ArrayList<String> getStoreNames(Long sslId, String certType) throws Exception
    {
        ArrayList<String> names = new ArrayList<>();
        // Several mapping rows of one certificate may name the same store or none. Nulls are
        // skipped and each name is listed once, in row order.
        Iterator it = PKILookupUtil.getPersistence().get("PKI_AgentCertMapping", eq("PKI_AgentCertMapping", "SSL_RESOURCEID", sslId)).getRows("PKI_AgentCertMapping");
        while (it.hasNext()) {
            Object store = ((Row) it.next()).get("STORE_NAME");
            if (store != null && !names.contains(store)) {
                names.add((String) store);
            }
        }
        return names;
    }

    /** Maps each certificate to the agent record named by the column (for example AGENT_TEMPLATE_ID). */
    public void addCertMapping(List sslIds, String column, Long id, Object unused1, Object unused2) throws Exception
    {
        // Only the missing pairs are collected and then added in one call. A pair already in
        // PKI_AgentCertMapping is not added again, so repeating a call with the same ids adds
        // nothing.
        DataObject dobj = new WritableDataObject();
        for (Object sslId : sslIds) {
            // column names the mapping column to fill, for example AGENT_TEMPLATE_ID with the
            // template id, as AgentSSLDiscoveryTask passes.
            Criteria c = eq("PKI_AgentCertMapping", "SSL_RESOURCEID", sslId).and(eq("PKI_AgentCertMapping", column, id));
            if (PKILookupUtil.getPersistence().get("PKI_AgentCertMapping", c).isEmpty()) {
                Row row = new Row("PKI_AgentCertMapping");
                row.set("SSL_RESOURCEID", sslId);
                row.set(column, id);
                dobj.addRow(row);
            }
        }
        PKILookupUtil.getPersistence().add(dobj);
    }

    /** The id of the agent's template record, added when the agent reports it the first time. */
    public Long addMSCATemplateInfo(Long agentId, String caServerName, String templateName, String displayName, boolean b1, boolean b2, Object o1, Object o2) throws Exception
    {
        // A template is keyed by agent, CA server name and template name. A known key returns the
        // existing record's id without writing.
        Criteria c = eq("PKI_AgentMSCATemplateInfo", "AGENT_ID", agentId).and(eq("PKI_AgentMSCATemplateInfo", "CA_SERVER_NAME", caServerName)).and(eq("PKI_AgentMSCATemplateInfo", "TEMPLATE_NAME", templateName));
        DataObject dobj = PKILookupUtil.getPersistence().get("PKI_AgentMSCATemplateInfo", c);
        if (dobj.isEmpty()) {
            Row row = new Row("PKI_AgentMSCATemplateInfo");
            row.set("AGENT_ID", agentId);
            row.set("CA_SERVER_NAME", caServerName);
            row.set("TEMPLATE_NAME", templateName);
            row.set("TEMPLATE_DISPLAY_NAME", displayName);
            dobj.addRow(row);
            PKILookupUtil.getPersistence().add(dobj);
        }
        // In both cases the id is read from the same DataObject: either the row that was fetched
        // or the row that was just added.
        return (Long) dobj.getFirstValue("PKI_AgentMSCATemplateInfo", "AGENT_TEMPLATE_ID");
    }

    public String getMSCATemplateDisplayName(Long agentId, String templateName) throws Exception
    {
        // This matches on agent and template name only. When several CA servers have the template,
        // the first row's display name is returned.
        Criteria c = eq("PKI_AgentMSCATemplateInfo", "AGENT_ID", agentId).and(eq("PKI_AgentMSCATemplateInfo", "TEMPLATE_NAME", templateName));
        return (String) PKILookupUtil.getPersistence().get("PKI_AgentMSCATemplateInfo", c).getFirstValue("PKI_AgentMSCATemplateInfo", "TEMPLATE_DISPLAY_NAME");
    }

    private Row getInfoRow(Criteria criteria) throws Exception
    {
        // Only the first matching info row is used.
        return PKILookupUtil.getPersistence().get("PKIAgentDiscoveryAuditInfo", criteria).getFirstRow("PKIAgentDiscoveryAuditInfo");
    }

    private Row getInfoRow(String agentDiscoveryAuditId) throws Exception
    {
        // agentDiscoveryAuditId must be a decimal string; Long.valueOf throws
        // NumberFormatException for anything else.
        return getInfoRow(eq("PKIAgentDiscoveryAuditInfo", "AGENTDISCOVERYAUDITID", Long.valueOf(agentDiscoveryAuditId)));
    }

    /**
     * Builds the settings every discovery type shares; each getAgentDiscoveryDetails_ method then
     * adds its own columns. row must not be null, so an unknown id ends in NullPointerException
     * here.
     */
    private HashMap getDetails(Row row) throws Exception
    {
        HashMap map = new HashMap();
        map.put("timeout", row.getInt("TIMEOUT"));
        map.put("discoveryAuditId", row.getLong("DISCOVERYAUDITID"));
        return map;
    }

    public HashMap getAgentDiscoveryDetails_Domain(String agentDiscoveryAuditId) throws Exception
    {
        Row row = getInfoRow(agentDiscoveryAuditId);
        HashMap map = getDetails(row);
        map.put("fromIP", row.get("FROM_IP"));
        map.put("toIP", row.get("TO_IP"));
        map.put("ports", row.get("PORTS"));
        return map;
    }

    public HashMap getAgentDiscoveryDetails_CertStore(String agentDiscoveryAuditId) throws Exception
    {
        Row row = getInfoRow(agentDiscoveryAuditId);
        HashMap map = getDetails(row);
        map.put("StoreName", row.get("STORE_NAME"));
        map.put("cNameToRedisc", row.get("CNAME_TO_REDISC"));
        return map;
    }

    public HashMap getAgentDiscoveryDetails_MSCA(String agentDiscoveryAuditId) throws Exception
    {
        Row row = getInfoRow(agentDiscoveryAuditId);
        HashMap map = getDetails(row);
        map.put("CmdArgs", row.get("CMD_ARGS"));
        return map;
    }

    private Row getScheduleRow(Long discoveryAuditId) throws Exception
    {
        // Null when the discovery has no schedule audit row; AgentSSLDiscovery then leaves the
        // schedule ids null.
        return PKILookupUtil.getPersistence().get("PKIScheduleDiscoveryAudit", eq("PKIScheduleDiscoveryAudit", "DISCOVERYAUDITID", discoveryAuditId)).getFirstRow("PKIScheduleDiscoveryAudit");
    }

    /** The discovery the agent job runs. */
    public AgentSSLDiscovery getAgentSSLDiscovery(Long jobId) throws Exception
    {
        // A job without an info row gives null here, and getLong below throws
        // NullPointerException. AgentSSLDiscoveryTask treats that as a failure with no audit to
        // update.
        Row row = getInfoRow(eq("PKIAgentDiscoveryAuditInfo", "JOB_ID", jobId));
        return new AgentSSLDiscovery(row, getScheduleRow(row.getLong("DISCOVERYAUDITID")));
    }

    /** The Windows path discoveries of the jobs, by job id (a comma list of job ids). */
    public HashMap<Long, AgentSSLDiscovery> loadAgentDiscoveries(String jobIds) throws Exception
    {
        HashMap<Long, AgentSSLDiscovery> map = new HashMap<>();
        // Each id is trimmed, and a job without an info row is left out rather than failing. A
        // non-numeric id throws. For example, "12, 15" with only job 12 known gives {12=its
        // discovery}.
        for (String jobId : jobIds.split(",")) {
            Row row = getInfoRow(eq("PKIAgentDiscoveryAuditInfo", "JOB_ID", Long.valueOf(jobId.trim())));
            if (row != null) {
                map.put(Long.valueOf(jobId.trim()), new AgentWindowsFsSSLDiscovery(row, getScheduleRow(row.getLong("DISCOVERYAUDITID"))));
            }
        }
        return map;
    }

    /** {Path, SelectedFiles} of a Windows path discovery. */
    public HashMap getDiscoveryDetails_WindowsFS(Long pathInfoId) throws Exception
    {
        Row row = PKILookupUtil.getPersistence().get("PKI_WindowsFSPathInfo", eq("PKI_WindowsFSPathInfo", "PATH_INFO_ID", pathInfoId)).getFirstRow("PKI_WindowsFSPathInfo");
        HashMap map = new HashMap();
        map.put("Path", row.get("PATH"));
        map.put("SelectedFiles", row.get("SELECTED_FILES"));
        return map;
    }

    /**
     * Adds the new certificates a Linux path discovery found to the inventory (as certificates of
     * the server) and records every found certificate's outcome: the ids of those added.
     */
    public ArrayList<Long> populateSSLGroups(com.calvodex.pki.discovery.ssl.PKILinuxPathSSLDiscovery disc) throws Exception
    {
        ArrayList<Long> ids = new ArrayList<>();
        DataObject dobj = new WritableDataObject();
        for (com.calvodex.pki.discovery.ssl.PKILinuxPathSSLDiscoveryItem item : disc.validItems) {
            // An item not marked NEW is recorded as Exists without being added; for a NEW item the
            // status becomes the one addCertificate returned.
            String status = "Exists";
            if (item.sslDuplicateType == com.calvodex.pki.discovery.ssl.PKILinuxPathSSLDiscoveryItem.NEW) {
                // When the item has keystore bytes, they are passed as a stream together with the
                // keystore's password and type.
                HashMap result = com.calvodex.pki.api.impl.AddNewCertifiacte.getInstance().addCertificate(item.chain, -1, item.keyStore == null ? null : new java.io.ByteArrayInputStream(item.keyStore),
                        item.keyStorePassword, item.storeType, false, disc.machineName, "Domain", null, null, disc.startedBy, null, null);
                status = (String) result.get("status");
                item.auditMessage = (String) result.get("msg");
                // Only a Success result counts. Its res_id goes into the returned list and into
                // sslIdsToFileNamesMapping, which records the file each new certificate came from.
                if ("Success".equals(status)) {
                    ids.add((Long) result.get("res_id"));
                    disc.sslIdsToFileNamesMapping.put(result.get("res_id"), item.fileName);
                }
            }
            // Each valid item gets one outcome row, whether added or not, and all rows are written
            // in a single add after the loop.
            Row row = new Row("PKI_DiscoveryStakeHolder");
            row.set("DISCOVERYAUDITID", disc.discoveryAuditId);
            row.set("NAME", item.fileName);
            row.set("STATUS", status);
            row.set("MESSAGE", item.auditMessage);
            dobj.addRow(row);
        }
        PKILookupUtil.getPersistence().add(dobj);
        return ids;
    }

    /** The keystore files found without their password were kept with the discovery's outcomes. */
    public void addKeystoreFilesInDB(com.calvodex.pki.discovery.ssl.PKILinuxPathSSLDiscovery disc)
    {
        disc.flush();
    }

    /** Ends the discovery: SUCCESS unless it failed. */
    public void completeDiscoveryAudit(com.calvodex.pki.discovery.ssl.PKILinuxPathSSLDiscovery disc) throws Exception
    {
        Criteria c = eq("PKIDiscoveryAudit", "DISCOVERYAUDITID", disc.discoveryAuditId);
        DataObject dobj = PKILookupUtil.getPersistence().get("PKIDiscoveryAudit", c);
        Row row = dobj.getFirstRow("PKIDiscoveryAudit");
        if (row != null) {
            // A FAILURE already recorded is kept; any other status, including the request-sent
            // status, becomes SUCCESS. END_TIME is stamped either way.
            row.set("STATUS", agentDiscoveryStatus_FAILURE.equals(row.get("STATUS")) ? agentDiscoveryStatus_FAILURE : agentDiscoveryStatus_SUCCESS);
            row.set("END_TIME", new java.sql.Timestamp(System.currentTimeMillis()));
            dobj.updateRow(row);
            PKILookupUtil.getPersistence().update(dobj);
        }
    }
}

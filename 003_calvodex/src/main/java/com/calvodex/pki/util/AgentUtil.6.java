package com.calvodex.pki.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.pki.api.PKIApiAuthentication;
import com.calvodex.pki.api.impl.AuditAPI;
import com.calvodex.pki.api.impl.InventoryAPI;
import com.calvodex.pki.audit.PKIOperations;
import com.calvodex.pki.framework.KMPMgmtUtil;
import com.calvodex.pki.ssl.PKIDeployCertificate;
import com.calvodex.pki.ssl.PKIKeyStoreConversionUtil;
import com.calvodex.pki.ssl.sign.PKICertificateSign;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class AgentUtil {

    private static Logger logger = Logger.getLogger(AgentUtil.class.getName());
    public static String jobStatus_NEW = "new";
    private static List discoveryJobsList = Arrays.asList("DomainSSLDiscovery", "StoreSSLDiscovery", "MSCASSLDiscovery", "WindowsFSDiscovery", "WindowsFSSelectedDiscovery");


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
                int existingInterval = (Integer) row.get("SCHEDULE_INTERVAL");
                // A null stored version or IP is never overwritten. Only a differing non-null
                // value is replaced.
                if (existingVersion != null && !existingVersion.equals(agentVersion)) {
                    row.set("VERSION", agentVersion);
                    logger.log(Level.INFO, MessageFormat.format("AGENTVERSION_UPDATE:: agentversion: {0} and agentversion: {1} are equal. Hence not upating", existingVersion, agentVersion));
                    isVersionChanged = true;
                }

                if (ipAddress != null && !ipAddress.equals(newIpAddr)) {
                    row.set("IPADDRESS", newIpAddr);
                    isIPChanged = true;
                    logger.log(Level.INFO, "WARNING:::::: Agent's ipaddress has been changed. Going to update new Ipaddress::");

                }
                // A scheduleInt of 0 means the agent sent no interval, so the stored interval is
                // kept.
                if (scheduleInt !=0 && existingInterval != scheduleInt) {
                    scheduleIntervalChanged= true;
                    row.set("SCHEDULE_INTERVAL", scheduleInt);
                    logger.log(Level.INFO, "WARNING:::::: Agent's schdedule Interval has been changed. Going to update new scheduleInterval::");
                }
                // All changes go out in one update, and audits are written only after that update
                // succeeds.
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
                        AuditAPI.getInstance().addPKIAudit("System", PKIOperations.AuditTypes.AGENT_IP_UPDATE, "pki.agent.scheduleInterval.success", agentName + "::" + existingInterval + "::" + scheduleInt);
                    }
                }
            }
        } catch (Exception e) {
            // Every failure, including a null SCHEDULE_INTERVAL during unboxing, is logged and
            // swallowed. The caller gets no signal.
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
            // A missing agent ("-") is not caught here. It fails parsing below and also yields
            // false.
            if (agentVersion == null) {
                return false;
            }

            // Dots are stripped and the digits compared as one integer, so "1.2.3" becomes 123 and
            // "1.2.0" becomes 120, giving true. A version with a non-numeric part fails to parse
            // and falls through to false.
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

        SelectQuery selectQuery = new SelectQueryImpl(new Table("PKI_KMPJobQueue"));

        Column columnCountOfJobId = new Column("PKI_KMPJobQueue", "JOB_ID");

        selectQuery.addSelectColumn(columnCountOfJobId);

        Column columnCountOfAgentId = new Column("PKI_KMPJobQueue", "AGENT_ID");

        selectQuery.addSelectColumn(columnCountOfAgentId);

        Column columnCount = new Column("PKI_KMPJobQueue", "OPERATION");

        selectQuery.addSelectColumn(columnCount);

        columnCount = new Column("PKI_KMPJobQueue", "STATUS");

        selectQuery.addSelectColumn(columnCount);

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

        // The inner join after the left join means a queue job only survives if its agent has an
        // audit row with a matching discovery audit.
        Join joinDiscoveryAudit = new Join("PKIAgentDiscoveryAuditInfo", "PKIDiscoveryAudit",

                new String[]{"DISCOVERYAUDITID"}, new String[]{"DISCOVERYAUDITID"},

                Join.INNER_JOIN);

        selectQuery.addJoin(joinDiscoveryAudit);

        columnCount = new Column("PKIDiscoveryAudit", "DISCOVERYAUDITID");

        selectQuery.addSelectColumn(columnCount);

        columnCount = new Column("PKIDiscoveryAudit", "STATUS");

        selectQuery.addSelectColumn(columnCount);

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

        // Matching a null SCHEDULEAUDIT_ID through the left join keeps only discovery audits that
        // have no schedule audit row, so scheduled discoveries are left out of the count.
        criteria = criteria.and(new Criteria(new Column("PKIScheduleDiscoveryAudit", "SCHEDULEAUDIT_ID"), null, QueryConstants.EQUAL));

        // The status must match this queue message exactly; a discovery whose audit status has
        // moved on is no longer counted.
        criteria = criteria.and(new Criteria(new Column("PKIDiscoveryAudit", "STATUS"), "Task request added to queue. Agent will start task soon.", QueryConstants.EQUAL));

        selectQuery.setCriteria(criteria);

        DataObject dataObject = PKILookupUtil.getUtiltyPersistence().get(selectQuery);

        // This counts rows of the PKIDiscoveryAudit table in the result rather than queue rows, so
        // one discovery audit reached through several queue jobs is counted once per distinct
        // audit row.
        Iterator iterator = dataObject.getRows("PKIDiscoveryAudit");

        int countValue = 0;

        while (iterator.hasNext()) {

            iterator.next();

            countValue++;

        }

        return countValue;

    }

    public Long getJobIdByCriteria(Criteria cri) throws DataAccessException {
        // Only the JOB_ID of the first matching row is returned when several jobs match.
        DataObject dobj = PKILookupUtil.getPersistence().get("PKI_KMPJobQueue", cri);
        return (Long) dobj.getFirstValue("PKI_KMPJobQueue", "JOB_ID");
    }

    public String getAgentName(Long agentId) throws Exception {
        return getAgentColumnVal(agentId, "AGENT_NAME");
    }

    public String getAgentColumnVal(Long agentId, String columnName) throws Exception {
        // With no agent row the result is "-", but when the row exists and the column is null the
        // result is null. Callers must handle both.
        String agentName = "-";

        com.adventnet.persistence.DataObject dobj = PKILookupUtil.getUtiltyPersistence()
                .get("PKI_KMPAgentsInfo", new Criteria(new Column("PKI_KMPAgentsInfo", "AGENT_ID"), agentId, QueryConstants.EQUAL));
        if (!dobj.isEmpty()) {
            agentName = dobj.getFirstValue("PKI_KMPAgentsInfo", columnName) != null ? dobj.getFirstValue("PKI_KMPAgentsInfo", columnName).toString() : null;
        }
        return agentName;
    }

    public String getAgentDiscoveryAuditId(Long jobId) throws Exception {
        Row pkRow = new Row("PKI_KMPJobQueue");
        pkRow.set("JOB_ID", jobId);
        // The lookup is by primary key, so at most one queue row matches. ID1 holds the agent
        // discovery audit id as a string.
        com.adventnet.persistence.DataObject dobj = PKILookupUtil.getPersistence().get("PKI_KMPJobQueue", pkRow);
        return (String) dobj.getFirstValue("PKI_KMPJobQueue", "ID1");
    }

    public HashMap getAllAgentsList(String userName, String osType) throws Exception {
        return getAllAgentsList(userName, osType, false);
    }

    public HashMap getAllAgentsList(String userName, String osType, boolean isIdToNameMap) throws Exception {

        HashMap map = new HashMap();
        // Agents without an AUTH_TOKEN are excluded.
        Criteria cri = new Criteria(new Column("PKI_KMPAgentsInfo", "OSTYPE"), osType, QueryConstants.EQUAL)
                .and(new Criteria(new Column("PKI_KMPAgentsInfo", "AUTH_TOKEN"), null, QueryConstants.NOT_EQUAL));

        // Outside KMP the list is limited to agents owned by userName.
        if (!PKIClientUtil.isKMP) {
            Criteria cri1 = new Criteria(new Column("PKI_KMPAgentsInfo", "USER_NAME"), userName, QueryConstants.EQUAL);
            cri = cri.and(cri1);
        }
        com.adventnet.persistence.DataObject dobj = PKILookupUtil.getPersistence().get("PKI_KMPAgentsInfo", cri);
        if (!dobj.isEmpty()) {
            Iterator it = dobj.getRows("PKI_KMPAgentsInfo");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                // The flag picks the map direction. In the name-to-id form, agents sharing a name
                // overwrite each other and only the last row read is kept.
                if (isIdToNameMap) {
                    map.put(((Long) row.get("AGENT_ID")), ((String) row.get("AGENT_NAME")));
                } else {
                    map.put(row.get("AGENT_NAME"), row.get("AGENT_ID"));
                }

            }
        }
        return map;
    }

    public boolean isAgentFound() throws Exception {
        Criteria cri = new Criteria(new Column("PKI_KMPAgentsInfo", "AUTH_TOKEN"), null, QueryConstants.NOT_EQUAL);
        if (!PKIClientUtil.isKMP) {
            String userName = PKIApiAuthentication.getInstance().getLoginName();
            Criteria cri1 = new Criteria(new Column("PKI_KMPAgentsInfo", "USER_NAME"), userName, QueryConstants.EQUAL);
            // An "admin" login, matched case-insensitively, sees all agents. Other users see only
            // their own.
            cri = (userName.equalsIgnoreCase("admin")) ? cri :cri.and(cri1);
        }

        com.adventnet.persistence.DataObject dobj = PKILookupUtil.getPersistence().get("PKI_KMPAgentsInfo", cri);
        return (!dobj.isEmpty());
    }

    public void updateAgentPingStatusTable(Long agentId, String message) {
        // -1 is treated as an unknown agent and skipped before any lookup.
        if(agentId == -1){
            logger.log(Level.FINEST, MessageFormat.format("AGENT_PING_STATUS:cannot update agent ping status for agentId: {0}", agentId));
            return;
        }
        try {
            Criteria cri = new Criteria(new Column("PKI_KMPAgentsStatusInfo", "AGENT_ID"), agentId, QueryConstants.EQUAL);
            DataObject dobj = PKILookupUtil.getUtiltyPersistence().get("PKI_KMPAgentsStatusInfo", cri);
            // The first ping inserts the status row and later pings update it, so each agent keeps
            // at most one row created here.
            if (dobj.isEmpty()) {
                logger.log(Level.FINEST, MessageFormat.format("AGENT_PING_STATUS:Adding new Agent information in agentpingstatus table for agentId: {0}", agentId));
                dobj = new WritableDataObject();
                Row row = new Row("PKI_KMPAgentsStatusInfo");
                row.set("AGENT_ID", agentId);
                row.set("LAST_PING_TIME", new Timestamp(new Date().getTime()));
                // A null message leaves any earlier MESSAGE in place. Otherwise the key is
                // resolved through I18N before it is stored.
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

    public void deployFileToAgent(String jobOwner, String jobId, String certId, boolean isKeyStore, String certFileType, String keyFileType, String deployType, HttpServletResponse response, String userName, String agentName) {
        InputStream is = null;
        byte[] data = null;
        try {
            // A null certId is only logged. The lookup still runs, and with no matching row
            // nothing is written to the response.
            if (certId == null) {
                logger.log(Level.INFO, MessageFormat.format("AGENT_DEPLOY_WINDOWS::: CertId is null found:: Error in dedploying for jobId: {0} in agentName: {1}", jobId, agentName));
            }
            logger.log(Level.INFO, MessageFormat.format("AGENT_DEPLOY_WINDOWS::::Going to deploy in windows path for jobId: {0} cert Id: {1}", jobId, certId));
            SelectQuery sq = InventoryAPI.getInstance().getSelectQueryToGetCertDetails();
            Criteria criteria = new Criteria(new Column("PKI_SSLCertificateDetails", "SSL_RESOURCEID"), certId, QueryConstants.EQUAL);
            // The criteria are narrowed by the job owner, so a certificate outside that owner's
            // scope is reported as not found.
            criteria = PKIServerUtil.getInstance().getCertificateCriteriaForKMP_PMP(criteria, jobOwner);
            sq.setCriteria(criteria);
            DataObject dobj = PKILookupUtil.getUtiltyPersistence().get(sq);
            if (dobj.isEmpty()) {
                logger.log(Level.INFO, MessageFormat.format("AGENT_DEPLOY_WINDOWS::: CertId: {0} not found in DB, Hence jobId: {1} failed for agentName: {2}", certId, jobId, agentName));
            } else {
                Row row = dobj.getFirstRow("PKI_SSLCertificateDetails");
                if (isKeyStore) {
                    if (row.get("KEYSTORE_CONTENT") != null && row.get("KEYSTORE_TYPE") != null) {
                        if (deployType.equalsIgnoreCase("AGENT_MSSTORE_DEPLOY_KEYSTORE")) {
                            is = KMPMgmtUtil.decryptInputStream((InputStream) row.get("KEYSTORE_CONTENT"));
                            String password = KMPMgmtUtil.decryptPassword((String) row.get("KEYSTORE_PASS"));
                            String keypassword = KMPMgmtUtil.decryptPassword((String) row.get("KEY_PASS"));
                            // JKS keystores are converted to PKCS12 first, so the optional 3DES
                            // step below receives PKCS12 when the source was JKS.
                            if (row.get("KEYSTORE_TYPE").toString().equalsIgnoreCase("jks")) {
                                is = PKIKeyStoreConversionUtil.convertKeyStore(is, password, "jks", "pkcs12", keypassword);
                            }
                            // The 3DES re-encoding is off unless the system property is set to
                            // true.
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
                            // With no keyFileType, the decrypted stored keystore is sent as it is.
                            if (keyFileType != null && !keyFileType.isEmpty()) {
                                exportStream = PKIDeployCertificate.getInstance().convertKeyFile(keyStoreType, keyFileType, certContent, is, password, keypassword);
                                is = exportStream;
                            }

                        }

                        data = IOUtils.toByteArray(is);
                        // The content length is set from the full byte array before the body is
                        // written.
                        response.setContentLength(data.length);
                        logger.log(Level.INFO, MessageFormat.format("WRITING file in agent response:::DER=CERTYPE:: {0}", data.length));
                        response.getOutputStream().write(data);
                    } else {
                        logger.log(Level.INFO, MessageFormat.format("AGENT_DEPLOY_WINDOWS::: CertId: {0} Keystore not found for jobId: {1} in agentName: {2}", certId, jobId, agentName));
                    }
                } else {

                    // A null file type defaults to the stored certificate content as it is.
                    if (certFileType == null || "CER".equals(certFileType) || "CRT".equals(certFileType)) {
                        is = KMPMgmtUtil.decryptInputStream((InputStream) row.get("CURRENT_CERTIFICATE"));
                        data = IOUtils.toByteArray(is);
                        response.setContentLength(data.length);
                        logger.log(Level.INFO, MessageFormat.format("WRITING file in agent response:::CER=CERTYPE:: {0}", data.length));

                        response.getOutputStream().write(data);
                    } else if ("DER".equals(certFileType)) {
                        String certContent = KMPMgmtUtil.decryptKey(row.get("CURRENT_CERTIFICATE"));
                        // Only the first certificate of the parsed content is DER-encoded and
                        // sent.
                        java.security.cert.X509Certificate curCert = PKIClientUtil.getInstance().getCertificate(certContent)[0];
                        is = new ByteArrayInputStream(curCert.getEncoded());
                        data = IOUtils.toByteArray(is);
                        response.setContentLength(data.length);
                        logger.log(Level.INFO, MessageFormat.format("WRITING file in agent response:::DER=CERTYPE:: {0}", data.length));
                        response.getOutputStream().write(data);
                    } else {
                        // Any other file type gets a PKCS#7 chain, which is streamed without a
                        // content length.
                        X509Certificate[] newCertChain = PKIDeployCertificate.getInstance().getP7BCertChain(Long.valueOf(certId));
                        InputStream inStream = PKICertificateSign.generatePKCS7(newCertChain);
                        IOUtils.copy(inStream, response.getOutputStream());
                    }


                }
            }
        } catch (Exception e) {
            // The response may already be partly written when an exception is logged here.
            logger.log(Level.INFO, MessageFormat.format("Exception in deploying for jobId: {0} certId: {1} and isKeyStore: {2} in agentName: {3}", jobId, certId, isKeyStore, agentName), e);

        }
    }

    public void getJobDataForDeploymentJobs(JSONObject depInfoHolder, String[] arr) {
        // arr must have at least five elements. Indices 5 to 7 are read only when present.
        if (arr[0] != null && !arr[0].equals("")) {
            // Null or empty entries leave their key absent rather than storing an empty value.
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
}

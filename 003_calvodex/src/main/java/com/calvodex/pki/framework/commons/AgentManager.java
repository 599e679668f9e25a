/*
 * Hands each agent request to the shared AgentUtil singleton and, after most of those calls,
 * records the agent's activity in its ping status table with a status message that fits the call.
 * It also turns agent command output for MSCA certificate delete and revoke jobs into
 * per-certificate status rows and audit reasons. The job context for this comes from the
 * PKI_KMPJobQueue row, whose ID2 column holds '::'-separated audit fields. verifyJobsAndUserName
 * gates job-scoped requests. It checks that the job belongs to the agent, that an Operator runs
 * only the permitted operations, and that the job is still NEW or PULLED; otherwise it writes a
 * failure marker to the response.
 */
package com.calvodex.pki.framework.commons;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.pki.PKIConstants;
import com.calvodex.pki.admin.usermgmt.UserManagementUtil;
import com.calvodex.pki.agent.ssl.discovery.AgentSSLDiscoveryUtil;
import com.calvodex.pki.api.impl.AuditAPI;
import com.calvodex.pki.api.impl.InventoryAPI;
import com.calvodex.pki.audit.PKIOperations;
import com.calvodex.pki.autorenewal.AutoRenewalOrderHandler;
import com.calvodex.pki.ssl.PKIMSCARevokeUtil;
import com.calvodex.pki.util.AgentUtil;
import com.calvodex.pki.util.PKILookupUtil;
import com.calvodex.pki.util.PKIServerUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AgentManager {

    private static Logger logger = Logger.getLogger(AgentManager.class.getName());
    /**
     * Shared instance that getInstance creates lazily; it is public, so callers can read or
     * replace it directly.
     */
    public static AgentManager instance = null;

    /**
     * Creates the shared instance on the first call and returns that same object on later calls.
     */
    public static AgentManager getInstance() {
        if (instance == null) {
            instance = new AgentManager();
        }
        return instance;
    }

    /**
     * Returns a separate instance that is not stored in the shared field.
     */
    public static AgentManager getNewInstance() {
        return new AgentManager();
    }


    /**
     * AgentUtil writes the agent's jobs to the response. The ping row is then updated with a null
     * status message, while the fetch and deploy calls below pass a named status constant.
     */
    public void fetchJobs(long agentId, String agentName, String ipAddress, String userName, String osType, HttpServletResponse response) {

        AgentUtil.getInstance().getJobs(agentName, ipAddress, userName, osType, response);
        // checking status of the agent usage

        AgentUtil.getInstance().updateAgentPingStatusTable(agentId, null);

    }

    /**
     * Returns the agent id from AgentUtil.installAgent without touching the ping status table,
     * unlike the other request handlers here.
     */
    public long installAgentOnKmp(HttpServletRequest request,  boolean isReInstall , String agentName, String ipAddress, String userName, String osType , int scheduleInterval, String caName, PrintWriter out) {

        // The installKey header takes precedence over the request parameter; when both are absent,
        // AgentUtil receives null.
        String installKey = request.getHeader("installKey") != null ? request.getHeader("installKey") : request.getParameter("installKey");
        String versionNo = request.getParameter("version");
        String agentPath = request.getParameter("agentPath");

        long agentId = AgentUtil.getInstance().installAgent(agentName, ipAddress, userName, osType, installKey, isReInstall, versionNo, agentPath,scheduleInterval,caName, out);

        return agentId;
    }

    /**
     * Marks the job complete first, then records the ping with a null status message.
     */
    public void jobComplete(String jobId, long agentId, String agentName, String ipAddress) {

        AgentUtil.getInstance().JobComplete(jobId, ipAddress, agentName);
        AgentUtil.getInstance().updateAgentPingStatusTable(agentId, null);
    }

    public void fetchKeyStore(String jobOwner, long agentId, String jobId, String req_id, String userName, String agentName, HttpServletResponse response) throws IOException {

        AgentUtil.getInstance().fetchKeyStore(jobOwner, jobId, req_id, response, userName, agentName);
        AgentUtil.getInstance().updateAgentPingStatusTable(agentId, AgentUtil.agentStatusMsg_KEYSTOREFETCH);
    }

    /**
     * The keystore flag sent to AgentUtil comes from reqType's suffix, so reqType must be
     * non-null; for example, a reqType ending in "DEPLOY_KEYSTORE" gives true and any other value
     * gives false.
     */
    public void agentDeployment(String jobOwner, long agentId, String jobId, String agentName, String certId, boolean isDeployKeyStore, String certFileType, String keyFileType, String reqType, String userName, HttpServletResponse response)
    {
        AgentUtil.getInstance().deployFileToAgent(jobOwner, jobId, certId, reqType.endsWith("DEPLOY_KEYSTORE"), certFileType, keyFileType, reqType, response, userName, agentName);
        AgentUtil.getInstance().updateAgentPingStatusTable(agentId, AgentUtil.agentStatusMsg_SSL_DEPLOYMENT);
    }
    /**
     * Shares AgentUtil.fetchSigningKeyStore with fetchSigningKeyStore below; the final argument
     * here is false, while that method passes true with a request certificate id.
     */
    public void fetchCsrSignKeyStore(String jobOwner, long agentId, String jobId, String csrReqId, String agentName, String userName, HttpServletResponse response) throws IOException {

        AgentUtil.getInstance().fetchSigningKeyStore(jobOwner, jobId, agentId, csrReqId, response, userName, agentName, false);
        // checking status of the agent usage
        AgentUtil.getInstance().updateAgentPingStatusTable(agentId, AgentUtil.agentStatusMsg_KEYSTOREFETCH);
    }

    public void fetchSigningKeyStore(String jobOwner, long agentId, String jobId, String requestCertId, String agentName, String userName, HttpServletResponse response) throws IOException {

        AgentUtil.getInstance().fetchSigningKeyStore(jobOwner, jobId, agentId, requestCertId, response, userName, agentName, true);
        logger.log(Level.INFO, MessageFormat.format("Going to calling csr generation for jobId:::{0} and  certId:{1}", jobId,requestCertId));
        // checking status of the agent usage
        AgentUtil.getInstance().updateAgentPingStatusTable(agentId, AgentUtil.agentStatusMsg_KEYSTOREFETCH);
    }

    /**
     * jobIdStr must parse as a long. Otherwise the unchecked NumberFormatException escapes before
     * any status is stored.
     */
    public void syncStatusCheck(String jobIdStr, long agentId, String outputString, PrintWriter out) throws IOException {

        Long jobId = Long.valueOf((String) jobIdStr);
        AgentUtil.getInstance().updateSyncStatus(jobId, agentId, outputString);
        // checking status of the agent usage

        AgentUtil.getInstance().updateAgentPingStatusTable(agentId, AgentUtil.agentStatusMsg_SyncStatus_RECEIVED);
        // The acknowledgement marker is written only after the sync status and the ping row have
        // both been updated.
        out.println("Recieved_Syncstatus_data");

    }

    /**
     * Counts the delete as successful when the agent output contains the CertUtil deleteRow
     * success line or equals the discovery success constant. The job's ID2 field is read as audit
     * id, certificate id and deleted-by, for example "55::1001::3".
     */
    public void mscaCertificateDelete(String jobIdStr, String outputString) {

        Persistence persistence = PKILookupUtil.getPersistence();
        Long jobId = Long.valueOf((String) jobIdStr);
        boolean checkIftheCommandRanSuccessfully = outputString.contains("CertUtil: -deleteRow command completed successfully") || outputString.equals(AgentSSLDiscoveryUtil.agentDiscoveryStatus_SUCCESS);

        Criteria criteria = new Criteria(new Column("PKI_KMPJobQueue", "JOB_ID"), jobId, QueryConstants.EQUAL);

        try {
            DataObject dobj = persistence.get("PKI_KMPJobQueue", criteria);
            Row row = dobj.getFirstRow("PKI_KMPJobQueue");
            // A missing job row or an ID2 with fewer than three '::' fields throws here; the catch
            // below logs the exception and writes no status or audit.
            String[] auditInfo = row.get("ID2").toString().split("::");
            String certId = auditInfo[1];
            long sslId = Long.parseLong(certId);
            String loginName = row.get("USER_NAME").toString();
            String reason = null;
            DataObject dob = PKIMSCARevokeUtil.getInstance().getMSCADO(auditInfo[1].split(","), loginName);
            HashMap maps = PKIMSCARevokeUtil.getInstance().getMSCADetails(dob);
            ArrayList list = new ArrayList<>();
            HashMap innerMap = (HashMap) maps.get(sslId);
            HashMap statusPopulateMap = new HashMap<>();
            statusPopulateMap.put("SSL_RESOURCEID", sslId);
            statusPopulateMap.put("COMMON_NAME", innerMap.get("commonName"));
            statusPopulateMap.put("SERIAL_NUMBER", innerMap.get("serialNumber"));
            statusPopulateMap.put("VERSION_ID", (long) innerMap.get("versionId"));
            // Starts as Failure and is switched to Deleted only when the command succeeded, so
            // each outcome still produces a status row.
            statusPopulateMap.put("DELETE_STATUS", "Failure");
            statusPopulateMap.put("DELETED_BY", auditInfo[2]);
            statusPopulateMap.put("DELETED_LOGINNAME",loginName);
            statusPopulateMap.put("caName", innerMap.get("caName"));
            statusPopulateMap.put("templateName", innerMap.get("templateName"));
            if (checkIftheCommandRanSuccessfully) {
                reason = "pki.agent.msca.cert.delete.successResponse";
                statusPopulateMap.put("DELETE_STATUS", "Deleted");
            } else {
                reason = "pki.agent.msca.cert.delete.failedResponse";
            }
            list.add(statusPopulateMap);
            // Sets the audit reason on the audit entry with id auditInfo[0] for both outcomes,
            // with no key parameters.
            AuditAPI.getInstance().setAuditReason(auditInfo[0], reason, null);
            PKIMSCARevokeUtil.getInstance().populateDeleteStatusTable(list, certId.split(","));
            // Inventory records are removed only after the delete status row has been written, and
            // only on success.
            if (checkIftheCommandRanSuccessfully) {
                Criteria deleteCertCriteria = new Criteria(new Column("PKI_SSLCoreCertData", "SSL_RESOURCEID"), certId, QueryConstants.EQUAL);
                InventoryAPI.getInstance().deleteCertsForCriteria(deleteCertCriteria);
                logger.log(Level.INFO, "certificate is deleted from the agent machine and also in kmp reposotory.");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.toString());
        }

    }

    /**
     * Splits the agent output on blank lines into one block per revoked certificate. It reads ID2
     * as audit id, index 1 unused here, revoking login name, revoke reason used in the audit text,
     * comma-separated SSL ids, and the reason stored in each status row.
     */
    public void mscaCertificateRevoke(String jobIdStr, String agentName, String outputString) throws IOException {

        Persistence persistence = PKILookupUtil.getPersistence();
        HashMap auditMap = new HashMap<>();
        Long jobId = Long.valueOf((String) jobIdStr);
        String successCommand = "";
        String failureCommand = "";
        String revokeReason = "";
        String[] auditForEachCertificate = outputString.split("\\n\\n");
        try {
            Criteria criteria = new Criteria(new Column("PKI_KMPJobQueue", "JOB_ID"), jobId, QueryConstants.EQUAL);
            DataObject dobj = persistence.get("PKI_KMPJobQueue", criteria);
            Row row = dobj.getFirstRow("PKI_KMPJobQueue");
            String[] auditInfo = row.get("ID2").toString().split("::");
            revokeReason = auditInfo[3];
            long revokedById = UserManagementUtil.getInstance().getLoginID(auditInfo[2]);
            String[] sslIds = auditInfo[4].split(",");
            DataObject dob = PKIMSCARevokeUtil.getInstance().getMSCADO(sslIds, row.get("USER_NAME").toString());
            HashMap map = PKIMSCARevokeUtil.getInstance().getMSCADetails(dob);
            auditMap.put("userName", auditInfo[2]);
            auditMap.put("operation", PKIOperations.AuditTypes.MSCA_REVOKE);
            HashMap revokeStatusPopulateMap = null;
            ArrayList list = new ArrayList<>();
            int j = 0;
            // In cloud mode the first output block is skipped, so certificate blocks start at
            // index 1.
            if (PKIConstants.isKMPCloud) {
                j = 1;
            }
            boolean skipUnwantedCommand = false;


            for (int i = j; i < auditForEachCertificate.length; i++) {
                String result = auditForEachCertificate[i];
                // Blocks made of a single newline, which can appear between the blank-line
                // separators, carry no certificate and are skipped.
                if (result.equals("\n")) {
                    continue;
                }
                boolean checkIftheCommandRanSuccessfully = result.contains("CertUtil: -revoke command completed successfully");
                // Captures the quoted text after "Revoking" at the block start; for example, the
                // block 'Revoking "1a2b"...' gives serial 1a2b. Without a match the serial stays
                // null and is still passed to the lookup.
                Pattern pattern = Pattern.compile("^Revoking\\s+\"([^\"]+)\"");
                Matcher matcher = pattern.matcher(result);
                String serialNumber = null;
                if (matcher.find()) {
                    serialNumber = matcher.group(1);
                }
                // The serial lookup supplies the common name and certificate id. certDetail is
                // then replaced by that id's entry in the MSCA details map, which supplies
                // version, CA and template. A missing entry throws, and the catch below handles
                // it.
                HashMap certDetail = PKIServerUtil.getInstance().getCertificateDetailBySerialNumber(serialNumber, row.get("USER_NAME").toString());
                String commonName = (String) certDetail.get("cName");
                long certid = (long) certDetail.get("certId");
                certDetail = (HashMap) map.get(certid);
                revokeStatusPopulateMap = new HashMap<>();
                revokeStatusPopulateMap.put("SSL_RESOURCEID", certid);
                revokeStatusPopulateMap.put("COMMON_NAME", commonName);
                revokeStatusPopulateMap.put("SERIAL_NUMBER", serialNumber);
                revokeStatusPopulateMap.put("VERSION_ID", (long) certDetail.get("versionId"));
                revokeStatusPopulateMap.put("REVOKE_REASON", auditInfo[5]);
                // Defaults to Failure; it becomes Revoked only when the block contains the
                // CertUtil revoke success line.
                revokeStatusPopulateMap.put("REVOKE_STATUS", "Failure");
                revokeStatusPopulateMap.put("REVOKED_BY", revokedById);
                revokeStatusPopulateMap.put("REVOKED_LOGINNAME",auditInfo[2]);
                revokeStatusPopulateMap.put("caName", certDetail.get("caName"));
                revokeStatusPopulateMap.put("templateName", certDetail.get("templateName"));
                if (checkIftheCommandRanSuccessfully) {
                    // Joins names with commas, so two successes named a.com and b.com give
                    // "a.com,b.com".
                    successCommand = successCommand.isEmpty() ? commonName : successCommand + "," + commonName;
                    revokeStatusPopulateMap.put("REVOKE_STATUS", "Revoked");
                } else {
                    failureCommand = failureCommand.isEmpty() ? commonName : failureCommand + "," + commonName;
                }
                list.add(revokeStatusPopulateMap);
            }

            // Writes the status rows for every processed block in one call, after the loop.
            PKIMSCARevokeUtil.getInstance().populateRevokeStatusTable(list, sslIds);

            if (!successCommand.isEmpty()) {
                // Key parameters take the form names::reason::agent, for example
                // "a.com,b.com::r::agent1".
                String keyParam = successCommand + "::" + revokeReason + "::" + agentName;
                String reason = "pki.agent.msca.cert.revoke.successResponse";
                AuditAPI.getInstance().setAuditReason(auditInfo[0], reason, keyParam);
            }
            if (!failureCommand.isEmpty()) {
                // When every certificate failed, the original audit entry gets the failure reason.
                // When results are mixed, that entry keeps the success reason and the failures are
                // recorded as a separate audit row through populatePKIAudit.
                if (successCommand.isEmpty()) {
                    String keyParam = failureCommand + "::" + revokeReason + "::" + agentName;
                    String reason = "pki.agent.msca.cert.revoke.failedResponse";
                    AuditAPI.getInstance().setAuditReason(auditInfo[0], reason, keyParam);
                } else {
                    auditMap.put("key_params", (failureCommand + "::" + revokeReason + "::" + agentName));
                    auditMap.put("reason", "pki.agent.msca.cert.revoke.failedResponse");
                    AuditAPI.getInstance().populatePKIAudit(auditMap);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.toString());
        }

    }

    /**
     * Returns the job's stored USER_NAME, which can differ from the caller's userName, when the
     * job belongs to this agent and is still active. Every rejection writes a marker to the
     * response and returns null.
     */
    public String verifyJobsAndUserName(HttpServletResponse response, Long agentId, String userName, String jobId) {
        String jobsUserName = null;
        try {
            // Get job
            if (jobId == null || jobId.trim().isEmpty()) {
                logger.log(Level.WARNING, MessageFormat.format("WARNING::: MISSING JOB ID:: jobId={0} userName={1}", jobId, userName));
                response.getWriter().println(AgentUtil.agentAuthentication_Fail);
                return null;
            }
            String jobStatus = null;
            try {
                Criteria criteria = (new Criteria(new Column("PKI_KMPJobQueue", "JOB_ID"), jobId, QueryConstants.EQUAL)).
                        and(new Criteria(new Column("PKI_KMPJobQueue", "AGENT_ID"), agentId, QueryConstants.EQUAL));
                // Matching on both JOB_ID and AGENT_ID means a job id that belongs to another
                // agent yields JobIdNotFound rather than that job.
                DataObject dobj = PKILookupUtil.getUtiltyPersistence().get("PKI_KMPJobQueue", criteria);
                Row jobRow = dobj.getFirstRow("PKI_KMPJobQueue");
                if (jobRow == null) {
                    logger.log(Level.WARNING, MessageFormat.format("WARNING::: INVALID JOB ID:: jobId={0} agentId={1} userName={2}", jobId, agentId, userName));
                    response.getWriter().println(AgentUtil.agentAuthentication_JobIdNotFound);
                    return null;
                }
                String operationName = jobRow.getString("OPERATION");
               /* Operators may only run the challenge, delete challenge and keystore/certificate/private key/full chain fetch operations.*/

                String[] operatorAgentOperations = {"challenge", "deletechallenge", "fetchkeystore", "fetchcertificate", "fetchprivatekey", "fetchfullchain"};
                // Operation names are compared in lower case, so "FetchKeyStore" passes for an
                // Operator. A null operation skips the role check entirely.
                if (operationName != null && UserManagementUtil.getInstance().getUserRoleForUser(userName).equals("Operator") && (!Arrays.asList(operatorAgentOperations).contains(operationName.toLowerCase()))){
                    logger.log(Level.WARNING, MessageFormat.format("WARNING::: INVALID JOB ID:: jobId={0} agentId={1} userName={2}", jobId, agentId, userName));
                    response.getWriter().println(AgentUtil.agentStatusMsg_AUTHFAILURE);
                    return null;
                }
                jobStatus = jobRow.getString("STATUS");
                jobsUserName = jobRow.getString("USER_NAME");
            } catch (Exception e) {
                logger.log(Level.WARNING, MessageFormat.format("WARNING::: INVALID JOB ID:: jobId={0} agentId={1} userName={2}", jobId, agentId, userName));
                response.getWriter().println(AgentUtil.agentAuthentication_Fail);
            }

            // Only the NEW and PULLED statuses count as active; any other status, or none, is
            // rejected.
            if (jobStatus == null || (!AgentUtil.jobStatus_NEW.equals(jobStatus) && !AgentUtil.jobStatus_PULLED.equals(jobStatus))){
                logger.log(Level.WARNING, MessageFormat.format("WARNING::: JOB NOT ACTIVE:: jobId={0} status={1}", jobId, jobStatus));
                response.getWriter().println(AgentUtil.agentAuthentication_Fail);
                return null;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in verifying the job for jobId={0} agentId={1} userName={2}", new Object[]{jobId, agentId, userName});
        }
        return jobsUserName;
    }

    /**
     * AgentUtil returns the deployment report ids, which are then linked to this job for
     * auto-renewal, so jobId must parse as a long. The ping row is updated last.
     */
    public void updateAgentDeployAudit(String jobId, String deployStatusStr, Long agentId, String agentName, String deployType, PrintWriter out) {
        List reportIds = AgentUtil.getInstance().updateAgentDeployAudit(jobId,deployStatusStr, agentId, agentName, deployType, out);
        AutoRenewalOrderHandler.build().mapAgentJobAndDeploymentReport(Long.valueOf(jobId)).accept(reportIds);
        AgentUtil.getInstance().updateAgentPingStatusTable(agentId, AgentUtil.agentStatusMsg_SSL_DEPLOYMENT_AUDIT);
    }public void updateAgentIISBindingAudit(String jobId,String bindingOutput,Long agentId,String agentName) {
        // Passes null as the second argument; only the binding output text is forwarded.
        AgentUtil.getInstance().updateAgentIISBindingAudit(jobId,null,bindingOutput, agentId, agentName);
        AgentUtil.getInstance().updateAgentPingStatusTable(agentId, AgentUtil.agentStatusMsg_IISBINDING_AUDIT);
    }





}

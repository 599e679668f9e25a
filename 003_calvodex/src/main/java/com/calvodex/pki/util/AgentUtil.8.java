package com.calvodex.pki.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.pki.admin.usermgmt.UserManagementUtil;
import com.calvodex.pki.agent.ssl.discovery.AgentSSLDiscoveryUtil;
import com.calvodex.pki.api.impl.AddNewCertifiacte;
import com.calvodex.pki.api.impl.AuditAPI;
import com.calvodex.pki.api.impl.CertRequest;
import com.calvodex.pki.api.impl.InventoryAPI;
import com.calvodex.pki.audit.PKIOperations;
import com.calvodex.pki.discovery.PKIWinCertStoreDiscovery;
import com.calvodex.pki.framework.KMPMgmtUtil;
import com.calvodex.pki.framework.management.KmpServerMgmt;
import com.calvodex.pki.report.PKIReports;
import com.calvodex.pki.ssl.IISBindingInfo;
import com.calvodex.pki.ssl.PKIAgentSSLDeploymentParams;
import com.calvodex.pki.ssl.PKICertificateRenewalUtil;
import com.calvodex.pki.ssl.PKIDeployCertificate;
import com.calvodex.pki.ssl.PKIMSCACertificateSign;
import com.calvodex.pki.ssl.PKISSLDeploymentParams;
import com.calvodex.pki.ssl.impl.ExistingSSL;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentUtil {

    private static Logger logger = Logger.getLogger(AgentUtil.class.getName());


    public void updateAgentIISBindingAudit(String jobId, String bindingId, String result, Long agentId, String agentName) {
        HashMap<Long, Integer> bindingStatusMap = new HashMap<Long, Integer>();
        // On a null or empty result the map stays empty, so no binding is audited, but the empty
        // list is still reported and the job is still marked complete.
        if (result != null && !result.equals("")) {
            String[] bindingStatusArr = result.split(",");
            for (int i = 0; i < bindingStatusArr.length; i++) {
                String bindIdAndStatus = bindingStatusArr[i];
                // Each entry must be "bindId:status" with numeric parts. A missing colon or
                // non-numeric text throws here, before the try block, so the exception reaches the
                // caller and nothing is audited.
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
                    // Only bindings the agent reported on get audit entries; other bindings of the
                    // same deployment are skipped.
                    if (bindingStatusMap.containsKey(bindInfoId)) {
                        int statusInt = bindingStatusMap.get(bindInfoId).intValue();
                        HashMap iisAuditMap = param.getIISBindingAuditInfoMap(info);
                        // Binding status codes from the agent: 1 added, -1 add failed, 2 updated,
                        // anything else is treated as an update; any negative code is a failure.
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
                            // The restart entry reports success only for a code of 2 or more,
                            // while its FAILURE/SUCCESS status uses the same sign test as the
                            // binding entry above.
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
            // Runs only if both report calls succeed; on any exception the job is not marked
            // complete.
            setJobComplete(jobId);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in Auditing Agent IISBinding ", e);
        }
    }

    /**
     * Callers read the first PKI_KMPAgentsInfo and PKI_KMPJobQueue rows without checks, so the job
     * must exist and be joined to an agent.
     */
    public DataObject getJobDO(Long jobId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("PKI_KMPJobQueue"));
        sq.addJoin(new Join("PKI_KMPJobQueue", "PKI_KMPAgentsInfo", new String[]{"AGENT_ID"},
                new String[]{"AGENT_ID"}, 2));
        sq.setCriteria(new Criteria(new Column("PKI_KMPJobQueue", "JOB_ID"), jobId, 0));
        sq.addSelectColumn(new Column("PKI_KMPJobQueue", "*"));
        sq.addSelectColumn(new Column("PKI_KMPAgentsInfo", "AGENT_ID"));
        sq.addSelectColumn(new Column("PKI_KMPAgentsInfo", "AGENT_NAME"));
        DataObject dobj = PKILookupUtil.getPersistence().get(sq);
        return dobj;
    }

    public void updateMSCARenewalStatus(Long jobId, String caServerName, String caName, String caIPAddr, String renewedCert) {
        try {
            // Removed first so the pending timer entry is cleared even when a later step throws.
            PKIClientUtil.deleteGlobalValue("agentCARenewalTimerTaskMap", String.valueOf(jobId));
            HashMap auditMap = new HashMap();
            auditMap.put("operation", PKIOperations.AuditTypes.MSCA_RENEWAL);
            // Failure defaults; they are overwritten below once the outcome is known.
            auditMap.put("reason", "java.ssl.msca.sign.certificate.failed");
            String message = "jjava.ssl.msca.renewal.certificate.failed";
            DataObject dobj = getJobDO(jobId);
            Row row = dobj.getFirstRow("PKI_KMPAgentsInfo");
            Long agentId = (Long) row.get("AGENT_ID");
            String agentName = (String) row.get("AGENT_NAME");
            // get the template details for renewal from queue entry
            row = dobj.getFirstRow("PKI_KMPJobQueue");
            String operationName = (String) row.get("OPERATION");
            boolean isAutoRenewal = true;
            String templateName = (String) row.get("ID1");
            String certIdStr = (String) row.get("ID2");
            boolean isNewKey = false;
            String userName = (String) row.get("USER_NAME");
            userName = (userName == null) ? "System" : userName;
            auditMap.put("userName", userName);
            // ID2 holds the certificate id as text; a non-numeric value throws and the whole
            // renewal ends in the catch block without an audit.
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
                // ID3 null or "NA" falls back to the certificate's own isNewKey flag; otherwise
                // only "true", in any case, means a new key.
                isNewKey = ((row.get("ID3") == null || "NA".equals(row.get("ID3"))) ? ssl.isNewKey : "true".equalsIgnoreCase((String) row.get("ID3")));
                auditMap.put("key_params", ssl.getCertCommonName());
                ArrayList sendList = PKIClientUtil.getInstance().parseCertString(renewedCert);
                // Without a stored keystore the new certificate is written as JKS.
                String storeType = ssl.getIsKeyStoreAvailable() ? ssl.getKeyStoreType() : "JKS";
                keyPass = ssl.getKeyPass();
                // An empty list means the agent sent no parseable certificate, so the text is
                // matched against known CA error strings below.
                if (!sendList.isEmpty()) {
                    String pcCert = (String) sendList.get(0);
                    InputStream certIs = new ByteArrayInputStream(pcCert.getBytes());
                    DataObject dobj1 = PKILookupUtil.getPersistence().get("PKI_SSLCertificateDetails", new Criteria(new Column("PKI_SSLCertificateDetails", "SSL_RESOURCEID"), ssl.getSSLResourceId(), 0));
                    InputStream content = (InputStream) dobj1.getFirstValue("PKI_SSLCertificateDetails", "KEYSTORE_CONTENT");
                    ksStream = KMPMgmtUtil.decryptInputStream(content);
                    // Read before addCertificate so it names the version being replaced; it is
                    // recorded as the renewed-from version.
                    Long olderVersionId = InventoryAPI.getInstance().getLatestCertVersionID(ssl.getSSLResourceId());
                    // A new key, or a certificate with no stored keystore, needs the keystore the
                    // agent saved for this job; a PKI_AgentKeyStore row must exist for the job
                    // here.
                    if (isNewKey || !(ssl.getIsKeyStoreAvailable())) {
                        HashMap ksInfoMap = getAgentKeyStoreInfo(jobId);
                        keyPass = (String) ksInfoMap.get("KEYPASS");
                        ks = (KeyStore) ksInfoMap.get("KEYSTORE");
                    }
                    // The certificate is merged into a keystore only for non-"key" store types
                    // with a keystore loaded; otherwise the stored keystore stream is passed to
                    // addCertificate as is.
                    if (!ssl.getKeyStoreType().equalsIgnoreCase("key") && ks != null) {
                        ins = CertRequest.loadCertificateIntoPrivateKey(ks, certIs, keyPass, ssl.getCertCommonName(), storeType);
                    }
                    // Display name lookup order: the agent's template info, then the core
                    // certificate data when its template matches, then the raw template name.
                    templateDisplayName = AgentSSLDiscoveryUtil.getInstance().getMSCATemplateDisplayName(agentId, templateName);
                    if (templateDisplayName == null || templateDisplayName.equals("")) {
                        DataObject coreCertDO = PKILookupUtil.getPersistence().get("PKI_SSLCoreCertData", new Criteria(new Column("PKI_SSLCoreCertData", "SSL_RESOURCEID"), ssl.getSSLResourceId(), 0));
                        String coreCertTemplate = (String) coreCertDO.getFirstValue("PKI_SSLCoreCertData", "CERTIFICATE_TEMPLATE");
                        if (coreCertTemplate != null && templateName.equals(coreCertTemplate)) {
                            templateDisplayName = (String) coreCertDO.getFirstValue("PKI_SSLCoreCertData", "TEMPLATE_NAME");
                        }
                    }
                    templateDisplayName = (templateDisplayName == null || templateDisplayName.equals("")) ? templateName : templateDisplayName;
                    HashMap updateVersionMap = null;
                    updateVersionMap = new HashMap();
                    // Adds the renewed certificate as a new version of the existing resource
                    // instead of a separate resource.
                    updateVersionMap.put("UpdateExisting", true);
                    updateVersionMap.put("SSLResourceIdToUpdate", ssl.getSSLResourceId());
                    updateVersionMap.put("ResourceIdToUpdate", ssl.getResourceId());
                    updateVersionMap.put("UserNameToUpdate", userName);
                    updateVersionMap.put("OlderSerialNumber", ssl.getSerialNumber());
                    updateVersionMap.put("caIPAddr", caIPAddr);
                    resMap = AddNewCertifiacte.getInstance().addCertificate(PKIClientUtil.getInstance().getCertificate(pcCert), -1, ((ins != null) ? ins : ksStream), keyPass, storeType, false, caIPAddr, "MSCA_SSL", templateName, templateDisplayName, ssl.createdBy, null, updateVersionMap);
                    // Exact, case-sensitive match on "Success"; any other status takes the failure
                    // branch with the returned message.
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
                    // Checked in order; the first matching error text decides the message.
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
            // Reached on success and failure alike, so the per-job keystore is cleared either way
            // unless an exception was thrown earlier.
            deleteAgentKeyStoreInfo(jobId);
            auditMap.put("Status", status);
            auditMap.put("Message", message);
            auditMap.put("reason", message);
            AuditAPI.getInstance().populatePKIAudit(auditMap);
            // update the renewal table logc below
            Long userId = ("System".equalsIgnoreCase(userName)) ? -999L : UserManagementUtil.getInstance().getLoginID(userName);
            if (userId == null) {
                userId = -999L;
                userName = "System";
            }
            PKIMSCACertificateSign.updateMSCARenewalStatus(ssl.getSSLResourceId(), 3, ssl.getCertCommonName(), caServerName, caName, templateDisplayName, status, String.valueOf(agentId), userId, userName);
            // isAutoRenewal is never set false in this method, so server deployment and
            // setAutoRenewed run after every outcome, with a null renewed id when renewal failed.
            if (isAutoRenewal) {
                logger.log(Level.INFO, MessageFormat.format("MSCA_RENEWAL eith agent successful..Going to start deployment for all the servers of certId: {0} with renewedCertId: {1}", ssl.getSSLResourceId(), renewedCertId));
                PKIDeployCertificate.getInstance().deployCertificateToWildcardServers(String.valueOf(ssl.getSSLResourceId()), (renewedCertId != null ? "" + renewedCertId : null), null, false, true, ssl.getDnsName(), userName);
                PKICertificateRenewalUtil.getInstance().setAutoRenewed(new Long[]{ssl.getSSLResourceId()});
            }
            // Allow renewal to shared users
            if (renewedCertId != null) {
                HashMap existingVsRenewedCertId = new HashMap();
                existingVsRenewedCertId.put(certId, renewedCertId);
                KmpServerMgmt.setRenewedCertIdToSharedUsers(existingVsRenewedCertId, userName);
            }
        } catch (Exception e) {
            // Logged at FINEST with only the message, so failures here are invisible at default
            // log levels.
            logger.log(Level.FINEST, MessageFormat.format("Exception in MSCA REnewal :: {0}", e.getMessage()));
        }
    }


    /**
     * Records a timed-out renewal: always audited and stored as FAILURE, with the agent name in
     * place of the CA server and "NA" as the CA name.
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
            Long userId = ("System".equalsIgnoreCase(userName)) ? -999L : UserManagementUtil.getInstance().getLoginID(userName);
            if (userId == null) {
                userId = -999L;
                userName = "System";
            }
            String templateDisplayName = AgentSSLDiscoveryUtil.getInstance().getMSCATemplateDisplayName(agentId, templateName);
            // Only null falls back to the template name; an empty display name is kept.
            templateDisplayName = (templateDisplayName == null) ? templateName : templateDisplayName;
            PKIMSCACertificateSign.updateMSCARenewalStatus(certId, 3, certName, agentName, "NA", templateDisplayName, "FAILURE", String.valueOf(agentId), userId, userName);
        } catch (Exception e) {
            logger.log(Level.INFO, "AGENT_MSCA_RENEWAL:::: Oprtaion timerout audit- Error occured could not update", e);
        }
    }
    public void updateSyncStatus(Long jobId, Long agentId, String outputString) {
        try {
            KmpServerMgmt.updateSyncStatus(jobId, agentId, outputString);
        }catch(Exception ex)
        {
            logger.log(Level.INFO,"Exception on updateSyncStatus {0}",ex.toString());
        }

    }


    /**
     * Stores the keystore for a job, serialized with keyPass and then encrypted along with the
     * password. keyPass must not be null; a failure is logged and no row is written.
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
     * Returns the decrypted keystore under "KEYSTORE" and its password under "KEYPASS", or null
     * for a null jobId, a missing row or any error. Only the first row for the job is used.
     */
    private HashMap getAgentKeyStoreInfo(Long jobId) {
        if (jobId == null) {
            logger.log(Level.FINEST, MessageFormat.format("Keystore/JobId is null for jobId: {0}", jobId));
            return null;
        }
        try {
            Criteria cri = new Criteria(new Column("PKI_AgentKeyStore", "JOB_ID"), jobId, 0);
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
}

package com.calvodex.pki.util;
import com.adventnet.i18n.I18N;
import com.calvodex.pki.agent.ssl.discovery.AgentJobsTimerTask;
import com.calvodex.pki.agent.ssl.discovery.AgentSSLDiscovery;
import com.calvodex.pki.agent.ssl.discovery.AgentSSLDiscoveryUtil;
import com.calvodex.pki.agent.ssl.discovery.AgentWindowsFsSSLDiscovery;
import com.calvodex.pki.api.impl.AuditAPI;
import com.calvodex.pki.audit.PKIOperations;
import com.calvodex.pki.discovery.SSLDiscovery;
import com.calvodex.pki.letsencrypt.LetsEncryptImpl;
import com.calvodex.pki.schedule.ScheduleAudit;
import com.calvodex.pki.security.PKISecurityUtil;
import com.calvodex.pki.ssl.PKIAgentSSLDeploymentParams;
import com.calvodex.pki.ssl.PKICertificateRediscoveryUtil;
import com.calvodex.pki.ssl.PKICertificateRenewalUtil;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;

/**
 * Server-side handling of agents that poll for queued jobs. It turns each queued job into the JSON
 * command the agent runs.
 */
public class AgentUtil {

    private static Logger logger = Logger.getLogger(AgentUtil.class.getName());

    /**
     * Answers an agent's poll by writing one JSON object per line to the response, one per queued
     * job. An unknown agent gets a single {"isJobFetched":"false","reason":"Agent_Not_Added"}
     * line. With an empty queue nothing is written. Per-job objects do not carry isJobFetched.
     */
    public void getJobs(String agentName, String ipAddress, String userName, String osType, HttpServletResponse response) {
        // The agent's IP address is masked before it is written to the log.
        logger.log(Level.INFO, MessageFormat.format("Agent {0} ({1}) pulling jobs", agentName, PKISecurityUtil.getInstance().getMaskedContent(ipAddress)));
        PrintWriter out = null;
        try {
            out = response.getWriter();
        } catch (Exception e) {
            logger.log(Level.INFO, e.toString());
        }

        JSONObject jsonObject = new JSONObject();
        JSONObject jobj;
        // This initial object is only written for the Agent_Not_Added case or reused by the catch
        // block. Each job in the loop starts a fresh object.
        jsonObject.put("isJobFetched", "false");
        logger.log(Level.INFO, MessageFormat.format("Agent {0} ({1}) pulling jobs", agentName, PKISecurityUtil.getInstance().getMaskedContent(ipAddress)));
        try {
            String agentId = getAgentId(ipAddress, agentName);
            if (agentId == null) {
                jsonObject.put("reason", "Agent_Not_Added");
                out.println(jsonObject.toString());
                return;
            }
            Long discoveryAuditId;
            boolean job = false;
            List jobList = getOPJobsFromQueue(agentId, true);
            if (jobList.size() > 0) { //jobs are available for agent
                for (int i = 0; i < jobList.size(); i++) {
                    // A fresh object per job, so fields from one job never leak into the next
                    // line.
                    jsonObject = new JSONObject();
                    jobj = (JSONObject) jobList.get(i);
                    Long auditId;
                    // Both operation and jobId are required. JSONObject.get throws when a key is
                    // absent, and that lands in the catch below.
                    String operation = jobj.get("operation").toString();
                    String jobId = jobj.get("jobId").toString();
                    String operationKey = operation;
                    int jobCode = -1;
                    // Maps the queued operation name to a numeric code. The string match is exact
                    // and case-sensitive. Any name not listed leaves jobCode at -1 and falls to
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
                    // Grouped cases share one handler: 2/3 renewal, 7/8/9 IIS listing, 11/12
                    // MSStore/IIS deploy.
                    switch(jobCode) {
                        case 0: {
                            //METHOD GetCA
                            logger.log(Level.INFO, "Getting caname from agent:" + agentName + "::::::");
                            jsonObject = new JSONObject();
                            jsonObject.put("jobId", jobId);
                            jsonObject.put("jobName", operation);
                            job = true;
                            out.println(jsonObject.toString());
                            break;

                        }
                        case 1: {
                            //METHOD MSCASigning          
                            logger.log(Level.INFO, "MSCASigning::::::");
                            String templateName = jobj.get("id1").toString();
                            String csrId = jobj.get("id2").toString();
                            String caNameFromAgent = (String) jobj.get("id3");
                            jsonObject.put("template", templateName);
                            jsonObject.put("csrId", csrId);
                            // caName is sent only when id3 is present and is not "NA" (any case).
                            // Otherwise the key is omitted.
                            if(caNameFromAgent != null && !"NA".equalsIgnoreCase(caNameFromAgent)) {
                            	jsonObject.put("caName", caNameFromAgent);
                            }
                            jsonObject.put("jobName", operation);
                            jsonObject.put("jobId", jobId);
                            job = true;
                            break;

                        }
                        case 2:
                        case 3: { //CASE FOR AUTO RENEWAL
                            //METHOD MSCASigning renewal
                            logger.log(Level.INFO, "MSCASigningRenewal::::::");
                            String templateName = jobj.get("id1").toString();
                            String certId = jobj.get("id2").toString();
                            logger.log(Level.INFO, "MSCASigningRenewal:::::: for certId:" + certId);
                            jsonObject.put("jobId", jobId);
                            // Auto-renewal (code 3) is sent under the same job name as manual
                            // renewal. The agent sees no difference between the two.
                            jsonObject.put("jobName", "MSCARenewal");
                            jsonObject.put("template", templateName);
                            jsonObject.put("csrId", certId);
                            String caConfig = null;
                            HashMap renewalDetails = PKICertificateRenewalUtil.getInstance().getCAConfigForMscaAgentRenewal(Long.valueOf(certId));
            	            String caServer = (String) renewalDetails.get("CAServerName");
            	            String ca = (String) renewalDetails.get("CAName");
            	            // caName is built as server\name only when both parts are non-empty.
            	            // For example, server ca01 and name Issuing give ca01\Issuing. If
            	            // either part is missing, caName is left out.
            	            if(caServer != null && !caServer.isEmpty() && ca != null && !ca.isEmpty()) {
            	            	caConfig = caServer + "\\" + ca;
            	            }
            	            if(caConfig != null) {
            	            	jsonObject.put("caName", caConfig);
            	            }
            	            job = true;
            	            Long jobIdLong = Long.valueOf(jobId);
            	            Timer timer = new Timer();
                            // The delay is the default deployment timeout in seconds times 1000.
                            // For example, 300 gives 300000 ms. Each call creates its own Timer,
                            // and each Timer runs its own thread.
                            timer.schedule(new AgentJobsTimerTask(jobIdLong, certId), new Long(AgentSSLDiscoveryUtil.agent_SSL_DEPLOYMENT_DEFAULT_TIMEOUT * 1000));
            	            logger.log(Level.INFO, "AGENT_MSCA_RENEWAL_JOB::::TimerTask Created  for job:"+operation+" jobId:"+jobId+"and certId:"+certId);
            	            // Records that a renewal timer is running, keyed by the job id as a
            	            // string.
            	            PKIClientUtil.addGlobalValues("agentCARenewalTimerTaskMap", String.valueOf(jobIdLong), "TimerRunning");
                            break;
                        }
                        case 4: {
                            //MASC revoking certificate job
                            logger.log(Level.INFO, "MSCARevokingCertificate::::::");
                            String certValue = jobj.get("id1").toString();
                            jsonObject.put("jobId", jobId);
                            jsonObject.put("jobName", operation);
                            jsonObject.put("cmdargs", certValue);
                            // id2 holds parts separated by "::". Only the first part is used, as
                            // the audit id for the reason update.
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
                        case 6: {
                            //Agent Deployment Windows Path
                            logger.log(Level.INFO, "Windows Path deployment job");
                            String deployIdStr = jobj.get("id1").toString();
                            if (deployIdStr != null) {
                                // id1 is a comma-separated list of deployment ids.
                                String[] depIds = deployIdStr.split(",");
                                PKIAgentSSLDeploymentParams param = new PKIAgentSSLDeploymentParams(depIds, Long.valueOf(agentId), agentName, "Agent_Windows", userName);
                                ArrayList deployParamsList = param.getDeployParamsAsString(agentId);
                                logger.log(Level.INFO, "AGENT_DEPLOY_WINDOWS:: Starting Windows certificate deployment");
                                String outputparams = "";
                                String[] arr = null;
                                for (int i1 = 0; i1 < deployParamsList.size(); i1++) {
                                    outputparams = deployParamsList.get(i1).toString();
                                    // Each deploy parameter string is positional and
                                    // comma-separated: certid, path, isX509, isJKS, certfiletype,
                                    // certname, then optionally keystorefiletype and keystorename.
                                    // Empty fields are left out of the object.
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
                                    // The keystore fields are read only when the string has more
                                    // than six parts.
                                    if (arr.length > 6) {
                                        if ((arr[6] != null) && (!arr[6].equals(""))) {
                                            deployobj.put("keystorefiletype", arr[6]);
                                        }
                                        if ((arr[7] != null) && (!arr[7].equals(""))) {
                                            deployobj.put("keystorename", arr[7]);
                                        }
                                    }
                                    // Deployments are keyed deployment0, deployment1 and so on, in
                                    // list order.
                                    jsonObject.put("deployment" + i1, deployobj);
                                }
                                jsonObject.put("jobId", jobId);
                                jsonObject.put("jobName", operation);
                                logger.log(Level.INFO, "AGENT_DEPLOY_WINDOWS:: Completed PATH certificate deployment in agent:" + agentName);
                                Long jobIdLong = Long.valueOf(jobId);
                                Timer timer = new Timer();
                                timer.schedule(new AgentJobsTimerTask(jobIdLong, deployIdStr, null), new Long(AgentSSLDiscoveryUtil.agent_SSL_DEPLOYMENT_DEFAULT_TIMEOUT * 1000));
                                logger.log(Level.INFO, MessageFormat.format("AGENT_DEPLOY_WINDOWS::::TimerTask Created  for job: {0} jobId: {1} and deploymentIds: {2}", operation, jobId, deployIdStr));
                                // Registers the job id in the timer-task table alongside the
                                // timeout timer just scheduled.
                                PKIAgentSSLDeploymentParams.addDataInTimerTaskTable(jobIdLong);
                                job = true;
                            }
                            break;
                        }
                        case 7: 
                        case 8:
                        case 9: {
                            //Agent IIS site/binding listing job
                            String command = jobj.get("id1").toString();
                            // An empty command leaves the object empty, so the agent receives
                            // No_Jobs for this entry.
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
                        case 10: {
                            //Agent Deploy Windows MSStore IISBINDING job
                            logger.log(Level.INFO, " IIS Binding Job");
                            String deployInfoIdsStr = jobj.get("id1").toString();
                            String iisBindingIdsStr = jobj.get("id2").toString();
                            if (iisBindingIdsStr != null && deployInfoIdsStr != null) {
                                String[] bindIds = iisBindingIdsStr.split(",");
                                String[] depIds = deployInfoIdsStr.split(",");
                                ArrayList bindList = new ArrayList<Long>();
                                for (int indx = 0; indx < bindIds.length; indx++) {
                                    // Every binding id must parse as a long. A non-numeric entry
                                    // throws and is handled by the outer catch.
                                    bindList.add(Long.parseLong(bindIds[indx]));
                                }
                                Long[] bindInfoArr = (Long[]) bindList.toArray(new Long[bindList.size()]);
                                PKIAgentSSLDeploymentParams param = new PKIAgentSSLDeploymentParams(depIds, Long.valueOf(agentId), agentName, "Agent_IISBinding", bindInfoArr, userName);
                                logger.log(Level.INFO, "AGENT_DEPLOY_IISBINDING:::Going to deploy in MSStore for IISBinding::");
                                ArrayList deployParamsList = param.getDeployParamsAsString();
                                logger.log(Level.INFO, "AGENT_DEPLOY_IISBINDING:: Starting MSStore certificate deployment for IISBinding");
                                String[] arr = null;
                                for (int i1 = 0; i1 < deployParamsList.size(); i1++) {
                                    // The IIS-binding parameter string is positional: certid,
                                    // iskeyStore, keypass, accType, enableExportPrivKey. All five
                                    // fields are required.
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
                            // The timeout timer and the table entry are created even when the ids
                            // are null. In that case no deployment entries were added.
                            Timer timer = new Timer();
                            timer.schedule(new AgentJobsTimerTask(Long.valueOf(jobId), deployInfoIdsStr, iisBindingIdsStr), new Long(AgentSSLDiscoveryUtil.agent_SSL_DEPLOYMENT_DEFAULT_TIMEOUT * 1000));
                            logger.log(Level.INFO, "AGENT_DEPLOY_IISBINDING::::TimerTask Created  for job:" + operation + " jobId:" + jobId + "and deploymentIds:" + deployInfoIdsStr);
                            PKIAgentSSLDeploymentParams.addDataInTimerTaskTable(Long.valueOf(jobId));
                            break;
                        }
                        case 11: 
                        case 12: 
                        {
                            //Agent Deploy Windows MSStore job
                            logger.log(Level.INFO, "MSSTORE deployment job");
                            String deployIdStr = jobj.get("id1").toString();
                            if (deployIdStr != null) {
                                String[] depIds = deployIdStr.split(",");
                                // AGENT_DEPLOY_IIS deploys as Agent_IIS. AGENT_DEPLOY_MSSTORE
                                // deploys as Agent_MSStore.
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
                                    // IIS deployment always sends "2" for ComputerAcc. MSStore
                                    // deployment takes it from the fourth field.
                                    deployobj.put("ComputerAcc", operation.equalsIgnoreCase("AGENT_DEPLOY_IIS") ? "2" : arr[3]);
                                    deployobj.put("enableExportPrivKey", arr[4]);
                                    // StoreName is sent only when the parameter string has a sixth
                                    // field.
                                    if(arr.length > 5){
                                        deployobj.put("StoreName", arr[5]);
                                    }
                                    jsonObject.put("deployment" + i1, deployobj);
                                }
                                // The paramsType value tells the agent which parameter layout the
                                // deployment entries use.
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
                        case 13: {
                            //Agent Challenge job
                            logger.log(Level.INFO, "Challenge job");
                            String domain = null;
                            String filename = null;
                            String content = null;
                            String challengeId = null;
                            String path = null;
                            String validationFolder = "acme-challenge";
                            // A null id1 selects the file-based check: content goes under
                            // .well-known/pki-validation, and domain, file name and content come
                            // from the JSON text in id3. Otherwise id1 is an ACME challenge id and
                            // the file goes under .well-known/acme-challenge.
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
                                // A challenge whose status is missing or not "pending"
                                // (case-insensitive) is marked complete. The continue then skips
                                // the println below, so no line at all is written for this job.
                                if (challenge.get("status") == null || !challenge.get("status").equalsIgnoreCase("pending")) {
                                    setJobComplete(jobId);
                                    continue;
                                }
                                domain = challenge.get("domain");
                                filename = challenge.get("token");
                                content = challenge.get("challengeContent");
                                path = this.getWebRootPath(domain, agentId);
                            }
                            // osType is matched case-insensitively against "Linux". Every other
                            // value, including any non-Windows OS, gets the Windows-style
                            // commands.
                            if (osType.equalsIgnoreCase("Linux")) {
                                String target = path + "/.well-known/" + validationFolder;
                                // mkdir -p creates missing parent directories and does not fail
                                // when the directory already exists. That lets the echo that
                                // follows in the same task run on every poll.
                                String directory = "mkdir -p " + quoteForPosixShell(target);
                                content = "echo " + quoteForPosixShell(content) + " > " + quoteForPosixShell(target + "/" + filename);
                                // On Linux both steps travel in one task, joined by ';', so the
                                // echo runs even if mkdir reports an error.
                                jsonObject.put("task1", directory + ";" + content);
                            } else {
                                String target = path + "\\.well-known\\" + validationFolder;
                                String directory = "mkdir " + quoteForWindowsShell(target);
                                // There is no space before '>'. cmd would otherwise write that
                                // space into the file as part of the echoed text.
                                content = "echo " + escapeForWindowsEcho(content) + ">" + quoteForWindowsShell(target + "\\" + filename);
                                // On Windows, mkdir and echo are sent as two separate tasks
                                // (task1, task2) rather than joined.
                                jsonObject.put("task1", directory);
                                jsonObject.put("task2", content);
                            }
                            jsonObject.put("jobId", jobId);
                            jsonObject.put("jobName", operation);
                            job = true;
                            break;
                        }
                        case 14: {
                            //Agent deleteChallenge job
                            logger.log(Level.INFO, "Delete Challenge job");
                            String removeFile;
                            String filename = jobj.get("id1").toString();
                            String domain = jobj.get("id2").toString();
                            String path = this.getWebRootPath(domain, agentId);
                            if (osType.equalsIgnoreCase("Linux")) {
                                // The delete path is always under acme-challenge, whatever folder
                                // the challenge job wrote to.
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
                        case 15: {
                            //Agent KeyStore fetch job
                            logger.log(Level.INFO, "Fetch Key Store");
                            String req_id = null;
                            String fileName = null;
                            String path = null;
                            // A null id1 means the file details come from the JSON text in id3,
                            // and reqid is sent as "-1". Otherwise id1, id2 and id3 hold request
                            // id, file name and directory.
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
                            if (osType.equalsIgnoreCase("Linux")) {
                                jsonObject.put("path", path + "/" + fileName);
                            } else {
                                // Only the Windows branch sends a mkdir command for the target
                                // directory.
                                String directory = "mkdir " + quoteForWindowsShell(path);
                                jsonObject.put("directory", directory);
                                jsonObject.put("path", path + "/" + fileName);
                            }
                            jsonObject.put("jobId", jobId);
                            jsonObject.put("jobName", operation);
                            job = true;
                            break;
                        }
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
                                // This fetch joins directory and file with a backslash on both OS
                                // types.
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
                        case 19: {
                            //Agent Domain Discovery job
                            logger.log(Level.INFO, "Agent Discovery job");
                            String agentDiscoveryAuditId = jobj.get("id1").toString();
                            HashMap map = AgentSSLDiscoveryUtil.getInstance().getAgentDiscoveryDetails_Domain(agentDiscoveryAuditId);
                            // The stored timeout is in seconds and may be null.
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
                            discoveryObj.setStatus(I18N.getMsg(AgentSSLDiscoveryUtil.agentDiscoveryStatus_SENT));
                            if (discoveryObj.scheduleId != null) {
                                logger.log(Level.INFO, MessageFormat.format("Associated ScheduleId for this agentDiscovery with jobId: {0} is: {1}", jobId, discoveryObj.scheduleId));
                                // The schedule audit is marked JOB_STARTED only for discoveries
                                // started by a schedule.
                                ScheduleAudit.getInstance().setPKIScheduleAuditStatus("JOB_STARTED", discoveryObj.scheduleAuditId);
                            }
                            // Timeout precedence is the rediscovery constant first, then the
                            // stored timeout, then the default. The result is in seconds, and the
                            // timer below multiplies it by 1000. For example, 120 gives a delay of
                            // 120000 ms.
                            timeout = (discoveryObj.isRediscovery) ? PKICertificateRediscoveryUtil.agent_TIMEOUT_REDISC_DOMAIN : ((timeout != null) ? timeout : AgentSSLDiscoveryUtil.agent_SSL_DISCOVERY_DEFAULT_TIMEOUT);
                            discoveryAuditId = (Long) map.get("discoveryAuditId");
                            Long jobIdLong = Long.valueOf(jobId);
                            Timer timer = new Timer();
                            timer.schedule(new AgentJobsTimerTask(jobIdLong, discoveryAuditId), timeout * 1000);
                            logger.log(Level.INFO, MessageFormat.format("TimerTask Created  for job: {0} jobId: {1} and discoveryAuditId: {2} with timeout: {3}", "DomainSSLDiscovery", jobId, discoveryAuditId, timeout));
                            break;
                        }
                        case 20: {
                            logger.log(Level.INFO, "Agent StoreList fetch job");
                            jsonObject.put("jobId", jobId);
                            jsonObject.put("jobName", operation);
                            job = true;
                            auditId = AuditAPI.getInstance().addPKIAudit(userName, PKIOperations.AuditTypes.AGENT_GET_STORESLIST, "pki.agent.audit.storesListRetrieval", agentName);
                            // The audit id returned for the store-list retrieval is only logged
                            // here.
                            logger.log(Level.INFO, "!!!!!!!!!!!!! Agent StoreList fetch job !!!!!!!!!" + auditId);
                            break;
                        }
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
                        case 23: {
                            //Agent windows fs scan Discovery job
                            logger.log(Level.INFO, "Agent FilesList fetch job");
                            // The discovery is loaded by job id, and its pathInfoId selects the
                            // path record that is sent to the agent.
                            AgentWindowsFsSSLDiscovery disc = (AgentWindowsFsSSLDiscovery) AgentSSLDiscoveryUtil.getInstance().loadAgentDiscoveries(jobId).get(Long.parseLong(jobId));
    			    		jsonObject.put("jobId", jobId);
                            jsonObject.put("jobName", operation);
                            HashMap pathMap = AgentSSLDiscoveryUtil.getInstance().getDiscoveryDetails_WindowsFS(disc.pathInfoId);
                            jsonObject.put("path", pathMap.get("Path"));
                            job = true;
                            // Status is set to SENT before the timeout timer starts, so a later
                            // timeout acts on a discovery already marked as sent.
                            disc.setStatus(I18N.getMsg(AgentSSLDiscoveryUtil.agentDiscoveryStatus_SENT));
                            Long jobIdLong = Long.valueOf(jobId);
                            Timer timer = new Timer();
                            timer.schedule(new AgentJobsTimerTask(jobIdLong, disc.discoveryAuditId), disc.timeout * 1000);
                            logger.log(Level.INFO, MessageFormat.format("TimerTask Created  for job: {0} jobId: {1} and discoveryAuditId: {2} with timeout: {3}", "StoreSSLDiscovery", jobId, disc.discoveryAuditId, disc.timeout));
            	            break;
                        }
                        case 24: {
                            //Agent selected windows fs scan Discovery job
                            logger.log(Level.INFO, "Agent FilesList fetch job");
                            AgentWindowsFsSSLDiscovery disc = (AgentWindowsFsSSLDiscovery) AgentSSLDiscoveryUtil.getInstance().loadAgentDiscoveries(jobId).get(Long.parseLong(jobId));
                            jsonObject.put("jobId", jobId);
                            // The selected-files job is sent under the plain WindowsFSDiscovery
                            // name, with an extra files object.
                            jsonObject.put("jobName", "WindowsFSDiscovery");
                            HashMap pathMap = AgentSSLDiscoveryUtil.getInstance().getDiscoveryDetails_WindowsFS(disc.pathInfoId);
                            String filePaths = (String) pathMap.get("SelectedFiles");
                            List<String> selectedFiles = new ArrayList<>();
                            // Splits the comma list, trims each name and drops blanks. For
                            // example, " a.pfx, ,b.cer" becomes {"0":"a.pfx","1":"b.cer"}. A null
                            // or empty list gives an empty files object.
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
                            // The delay here is a fixed 50000 ms (50 s), not disc.timeout. The log
                            // line below still prints disc.timeout.
                            timer.schedule(new AgentJobsTimerTask(jobIdLong, disc.discoveryAuditId), 50000);
                            logger.log(Level.INFO, MessageFormat.format("TimerTask Created  for job: {0} jobId: {1} and discoveryAuditId: {2} with timeout: {3}", "StoreSSLDiscovery", jobId, disc.discoveryAuditId, disc.timeout));
                            break;
                        }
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
                        case 26: {
                            //Agent CertStores Discovery job
                            logger.log(Level.INFO, "Agent CertStores certificate fetch job");
                            String agentDiscoveryAuditId = jobj.get("id1").toString();
                            HashMap map = AgentSSLDiscoveryUtil.getInstance().getAgentDiscoveryDetails_CertStore(agentDiscoveryAuditId);
                            Integer timeout = (Integer) map.get("timeout");
                            jsonObject.put("StoreName", map.get("StoreName"));
                            String cName = (String) map.get("cNameToRedisc");
                            if (cName != null) {
                                logger.log(Level.INFO, MessageFormat.format("Agent_CertStore_Rediscovery::: {0}", cName));
                                jsonObject.put("cNameToRedisc", cName);
                            } else {
                                // When there is no name to rediscover, a newline is sent, so the
                                // cNameToRedisc key is always present.
                                jsonObject.put("cNameToRedisc", "\n");
                            }
                            jsonObject.put("jobId", jobId);
                            jsonObject.put("jobName", operation);
                            job = true;
                            logger.log(Level.INFO, "CertStore DiscoveryAudit status going to be changed");
                            AgentSSLDiscovery discoveryObj = AgentSSLDiscoveryUtil.getInstance().getAgentSSLDiscovery(Long.valueOf(jobId));
                            discoveryObj.setStatus(I18N.getMsg(AgentSSLDiscoveryUtil.agentDiscoveryStatus_SENT));
                            // The stored timeout in seconds is used if present, else the default
                            // discovery timeout.
                            timeout = (timeout != null) ? timeout : AgentSSLDiscoveryUtil.agent_SSL_DISCOVERY_DEFAULT_TIMEOUT;
                            discoveryAuditId = (Long) map.get("discoveryAuditId");
                            Long jobIdLong = Long.valueOf(jobId);
                            Timer timer = new Timer();
                            timer.schedule(new AgentJobsTimerTask(jobIdLong, discoveryAuditId), timeout * 1000);
                            logger.log(Level.INFO, MessageFormat.format("TimerTask Created  for job: {0} jobId: {1} and discoveryAuditId: {2} with timeout: {3}", "StoreSSLDiscovery", jobId, discoveryAuditId, timeout));
                            break;
                        }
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
                            // caName carries id1 exactly as received, backslashes included.
                            jsonObject.put("caName", remoteCAServerName);
                            job = true;
                            logger.log(Level.INFO, "!!!!!!!!!!!!! Agent TemplatesList fetch job !!!!!!!!!");
                            break;
                        }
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
                            // "NO_CA" is sent when no CA name was queued with the job.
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
                            // The stored timeout in seconds is used if present, else the default
                            // discovery timeout.
                            timeout = (timeout != null) ? timeout : AgentSSLDiscoveryUtil.agent_SSL_DISCOVERY_DEFAULT_TIMEOUT;
                            discoveryAuditId = (Long) map.get("discoveryAuditId");
                            Long jobIdLong = Long.valueOf(jobId);
                            Timer timer = new Timer();
                            timer.schedule(new AgentJobsTimerTask(jobIdLong, discoveryAuditId), timeout * 1000);
                            logger.log(Level.INFO, MessageFormat.format("TimerTask Created  for job: {0} jobId: {1} and discoveryAuditId: {2} with timeout: {3}", "MSCASSLDiscovery", jobId, discoveryAuditId, timeout));
                            break;
                        }
                        
                        case 29: {
                            //Sync Status check 
                            logger.log(Level.INFO, "AGent:: SyncStatusCheck :operation:::");
                            // id1 is a comma-separated list of mapping ids. The same list, split,
                            // is handed to the timer task.
                            String mappingIds = jobj.get("id1").toString();
                            HashMap map = SSLDiscovery.getInstance().getAgentParamsAsString(mappingIds);
                            ArrayList paramsList = (ArrayList) map.get("paramsList");
                            Integer timeout = (Integer) map.get("totalTimeout");
                            // Each parameter string is sent as {"paramsValue": ...} under check0,
                            // check1 and so on, in list order.
                            for(int in = 0 ; in < paramsList.size(); in++){
                                JSONObject depObj = new JSONObject();
                                depObj.put("paramsValue", paramsList.get(in));
                                jsonObject.put("check" + in, depObj);
                            }
                            jsonObject.put("paramsType", "SYNC_STATUS_CHECK_PARAMS_SENT");
                            jsonObject.put("jobId", jobId);
                            jsonObject.put("jobName", operation);
                            job = true;
                            // This task is built with the agent name, job user and mapping ids,
                            // and its jobType is set to SyncStatusCheck, unlike the other jobs'
                            // timer tasks.
                            AgentJobsTimerTask timertask = new AgentJobsTimerTask(agentName, Long.valueOf(jobId), jobj.getString("jobUser"), mappingIds.split(","));
                            timertask.jobType = "SyncStatusCheck";
                            Timer timer = new Timer();
                            // totalTimeout is in seconds. For example, 90 gives a delay of 90000
                            // ms.
                            timer.schedule(timertask, timeout * 1000);
                            // The Timer object itself is stored under the job id in
                            // syncStatusAgentTimerMap.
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
                    // An unknown operation, or a branch that puts nothing (such as an empty IIS
                    // command), leaves the per-job object empty. The agent then gets
                    // {"reason":"No_Jobs"} for that slot.
                    if (jsonObject == null || jsonObject.length() == 0) {
                        jsonObject.put("reason", "No_Jobs");
                        out.println(jsonObject.toString());
                    } else {
                        out.println(jsonObject);
                    }
                }
            }
        } catch (Exception ex) {
            // These keys are added to whatever object was being built when the exception hit, so
            // partial fields of the failing job can come along. Lines already printed for earlier
            // jobs stay sent, and later jobs in the list are not processed.
            jsonObject.put("isJobFetched", "false");
            jsonObject.put("reason", "SERVER SIDE ISSUE");
            out.println(jsonObject);
            logger.log(Level.SEVERE, "Exception in AgentUtil getJobs:", ex);
        }
    }

    /**
     * Wraps the value in single quotes so a POSIX shell treats it as one literal word. Each
     * embedded quote becomes '\'' (close the quote, add an escaped quote, reopen it). For example,
     * it's becomes 'it'\''s'. A null value is quoted as the text 'null'.
     */
    private static String quoteForPosixShell(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * Wraps the value in double quotes for cmd. Embedded double quotes are removed rather than
     * escaped, so the value cannot close the surrounding quotes. CR and LF are also removed, so
     * the result stays on one command line. For example, a"b, a line break, then c becomes "abc".
     * A null value becomes "null".
     */
    private static String quoteForWindowsShell(String value) {
        return "\"" + String.valueOf(value).replace("\"", "").replace("\r", "").replace("\n", "") + "\"";
    }

    /**
     * Puts a caret before each character in the set ^ & | < > ( ) % ! " so cmd's echo prints it
     * literally instead of acting on it. CR and LF are dropped so the echo stays one line. For
     * example, a&b(1) becomes a^&b^(1^). A null value gives the text null.
     */
    private static String escapeForWindowsEcho(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : String.valueOf(value).toCharArray()) {
            if (c == '\r' || c == '\n') {
                continue;
            }
            // The caret itself is in this set, so a literal ^ in the value is emitted as ^^.
            if ("^&|<>()%!\"".indexOf(c) >= 0) {
                sb.append('^');
            }
            sb.append(c);
        }
        return sb.toString();
    }
}

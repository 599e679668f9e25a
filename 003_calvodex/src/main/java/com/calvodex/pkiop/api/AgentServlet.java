/*
 * Handles HTTP calls from key-management agents: GET carries control requests (ping, install,
 * authentication, job fetch, deployment and audit reports, keystore and CSR downloads), and POST
 * carries a job's output as an uploaded file. Both methods look up the agent id from the caller's
 * IP and agent name and check its token through AgentUtil. When MSP is on, they bind the
 * organization found from the org key to PMPThreadLocal so later lookups on the thread are scoped
 * to it. GET then checks most request types against the agent's queued job before handing off to
 * AgentManager. POST checks that the job belongs to the agent, reads the upload (spooling zip or
 * large output to the AgentDiscovery folder under the server home), and then either wakes a thread
 * waiting in KmpAgentImpl.agentResponseWaiterMap or schedules a discovery task.
 */
package com.calvodex.pkiop.api;

import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPThreadLocal;
import com.adventnet.passtrix.organization.OrganizationUtil;
import com.calvodex.pki.agent.ssl.discovery.AgentResponseWaiter;
import com.calvodex.pki.agent.ssl.discovery.AgentSSLDiscoveryTask;
import com.calvodex.pki.agent.ssl.discovery.AgentSSLDiscoveryUtil;
import com.calvodex.pki.framework.KMPMgmtUtil;
import com.calvodex.pki.framework.commons.AgentManager;
import com.calvodex.pki.framework.management.KmpTaskThreadMgmt;
import com.calvodex.pki.security.PKISecurityUtil;
import com.calvodex.pki.ssl.PKIDeployCertificate;
import com.calvodex.pki.util.AgentUtil;
import com.calvodex.pki.util.PKIClientUtil;
import com.calvodex.pkiop.agent.KmpAgentImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class AgentServlet extends HttpServlet{
	
	private static Logger logger = Logger.getLogger(AgentServlet.class.getName());
	
	/**
	 * Request types that skip the per-job check in doGet. contains compares with exact case,
	 * unlike the equalsIgnoreCase dispatch, so only these spellings skip it.
	 */
	private static ArrayList jobIdNotRequired = new ArrayList(Arrays.asList("FetchJobs","InstallAgent","AuthenticateAgent","pingTest"));
	
	/**
	 * Every branch writes a plain-text token or result to the response, and the agent reads it.
	 * Values sent as headers take precedence over the same-named query parameters.
	 */
	public void doGet(HttpServletRequest request,HttpServletResponse response)throws IOException{
		PrintWriter out = null;
		
		String reqType = request.getParameter("RequestType");
		
		String ipAddress = request.getRemoteAddr();
		String agentName = request.getParameter("agentname");
		String userName = request.getHeader("username") != null ? (String)request.getHeader("username") :(String) request.getParameter("username");
		String osType = request.getParameter("os");
		  
		String orgAgentKey = request.getHeader("orgKey") != null ? (String)request.getHeader("orgKey") :(String) request.getParameter("orgKey");
		 
		 String authToken = request.getHeader("authToken") != null ? (String)request.getHeader("authToken") :(String) request.getParameter("authToken");
		 
		 String jobOwnerName = null;
		 
		 // pingTest is answered before any organization or authentication check. If the
		 // RequestType parameter is missing, reqType is null and this call throws
		 // NullPointerException before anything is written.
		 if(reqType.equalsIgnoreCase("pingTest")){
			 response.getWriter().print("PING_SUCCESSS");
			 return;
		 }
		
		 // Under MSP, the organization must be resolved and stored on the thread before the agent
		 // lookup and authentication below, since those calls run with this organization context
		 // set.
		 if(MSPUtil.isMSPEnabled) {
			 
			 if(orgAgentKey == null || "".equals(orgAgentKey)) {
				 response.getWriter().println("Invalid_Org_AgentKey");
				 return;
			 }
			 // MSP admin keys carry a prefix; the org key is the part after the last underscore
			 if(orgAgentKey.startsWith("MSPOOO_")) {
				 PMPThreadLocal.setIsMSPUser("true");
				 PMPThreadLocal.setIsMSPAdmin("true");
				 int x = orgAgentKey.lastIndexOf("_");
				 // After a startsWith("MSPOOO_") match, lastIndexOf finds at least that
				 // underscore, so x is never -1 here. For example, "MSPOOO_k1" becomes "k1".
				 if(x != -1) {
					 orgAgentKey = orgAgentKey.substring(x+1);
				 }
			 }
			 String organizationId = OrganizationUtil.getOrgIdForAgentKey(orgAgentKey);
			 if(organizationId == null) {
				 logger.log(Level.INFO, MessageFormat.format("Invalid Org-AgentKey from {0}. Try again with the new Agent Downloaded from the WebClient",PKISecurityUtil.getInstance().getMaskedContent(request.getRemoteAddr())));
				 out = response.getWriter();
				 out.println("Invalid_Org_AgentKey");
				 return;
			 }
			 PMPThreadLocal.setIsClientCall("true");
			 PMPThreadLocal.setSkipOrganizationFilter("false");
			 PMPThreadLocal.setOrganization(organizationId);
			 
		 }
		 
		 // Agents are identified by remote IP plus agent name. An unknown pair yields -1, which is
		 // still passed to the status updates below.
		 String agentIdStr = AgentUtil.getInstance().getAgentId(ipAddress, agentName);
		 
		 Long agentId = (agentIdStr != null)  ? Long.valueOf(agentIdStr) :  -1L;
		 
		 	// Install and reinstall requests carry no token yet, so they skip authentication and
		 	// go to the else branch at the end. Every other type must authenticate first.
		 	if(!reqType.equalsIgnoreCase("InstallAgent") && !reqType.equalsIgnoreCase("ReInstallAgent")){
		 	String authResponseStr = AgentUtil.getInstance().AuthAgent(agentName, ipAddress, userName,authToken);
		 	
			if(!AgentUtil.agentAuthentication_Success.equals(authResponseStr)){
				out = response.getWriter();
				 logger.log(Level.INFO,MessageFormat.format("WARNING::: AUTHENTICATION FAILED:: from {0} for agentName={1} userName={2}",PKISecurityUtil.getInstance().getMaskedContent(ipAddress),agentName,userName));
				 out.println(AgentUtil.agentAuthentication_Fail);
				 //update the Agent status
				 AgentUtil.getInstance().updateAgentPingStatusTable(agentId,AgentUtil.agentStatusMsg_AUTHFAILURE);
				 return;
			}
			 AgentUtil.getInstance().updateAgentPingStatusTable(agentId,AgentUtil.agentStatusMsg_AUTHSUCCESS);
			// A successful authentication echoes the success string back. If a version is sent,
			// the stored version, IP and schedule interval are refreshed as well.
			if(reqType.equalsIgnoreCase("AuthenticateAgent")){
				String agentVersion = request.getParameter("version");
				if(agentVersion != null){
						String schIntervalStr = request.getParameter("scheduleInt");
						// The interval falls back to 60 when the parameter is missing or not all
						// digits. A digit string beyond int range, such as "99999999999", still
						// passes isNumeric, and Integer.valueOf then throws NumberFormatException.
						int schInterval = (schIntervalStr != null && StringUtils.isNumeric(schIntervalStr)) ? Integer.valueOf(schIntervalStr): 60;
					   AgentUtil.getInstance().updateAgentVersionAndIpAddress(agentId,agentVersion,ipAddress,schInterval);
				}
				out = response.getWriter();
				out.println(authResponseStr);
				return;
			}
			//Verify the job id unless the request type needs none
		
			if(!jobIdNotRequired.contains(reqType)){
				String jobId = request.getParameter("jobId");
				// The response is handed in, and a null owner name means verification failed. This
				// method then returns without writing anything itself. The returned owner name is
				// used by the keystore, deploy and signing branches below.
				jobOwnerName=AgentManager.getInstance().verifyJobsAndUserName(response,agentId,userName,jobId);
				 if(jobOwnerName == null){
					 logger.log(Level.INFO,"JobId Verification Failed,skipping executing this job");
					 return;
				 }
			 }
		
		if(reqType.equalsIgnoreCase("FetchJobs")){
			AgentManager.getInstance().fetchJobs(agentId,agentName,ipAddress,userName,osType,response);
		}else if(reqType.equalsIgnoreCase("JobComplete")){
			String jobId = request.getParameter("jobId");
			AgentManager.getInstance().jobComplete(jobId,agentId,agentName,ipAddress);
			
		}else if(reqType.equalsIgnoreCase("fetchKeyStore")){
			AgentManager.getInstance().fetchKeyStore(jobOwnerName,agentId,request.getParameter("jobId"),request.getParameter("reqId"),userName,agentName,response);
			
		}else if(reqType.equalsIgnoreCase("AGENT_WINDOWS_DEPLOY_X509") || reqType.equalsIgnoreCase("AGENT_WINDOWS_DEPLOY_KEYSTORE") || reqType.equalsIgnoreCase("AGENT_MSSTORE_DEPLOY_X509") || reqType.equalsIgnoreCase("AGENT_MSSTORE_DEPLOY_KEYSTORE")){
			// The keystore flag comes from an exact-case endsWith check. For example,
			// AGENT_MSSTORE_DEPLOY_KEYSTORE gives true, and AGENT_WINDOWS_DEPLOY_X509 gives false.
			AgentManager.getInstance().agentDeployment(jobOwnerName,agentId,request.getParameter("jobId"),agentName,request.getParameter("certId"),reqType.endsWith("DEPLOY_KEYSTORE"),request.getParameter("certFileType"),request.getParameter("keyFileType"),reqType,userName,response);
		}else if(reqType.equalsIgnoreCase("AGENT_DEPLOY_WINDOWS_AUDIT")  || reqType.equalsIgnoreCase("AGENT_DEPLOY_MSSTORE_AUDIT")  || reqType.equalsIgnoreCase("AGENT_DEPLOY_IIS_AUDIT") || reqType.equalsIgnoreCase("AGENT_DEPLOY_IISBINDING_AUDIT")){
			out = response.getWriter();
			String jobId = request.getParameter("jobId");
			String deployStatus = request.getParameter("deployStatus");
			// Maps the audit request type to its deploy type. For example, AGENT_DEPLOY_IIS_AUDIT
			// gives "Agent_IIS", and AGENT_DEPLOY_WINDOWS_AUDIT falls through to "Agent_Windows".
			String deployType = reqType.equalsIgnoreCase("AGENT_DEPLOY_MSSTORE_AUDIT") ? "Agent_MSStore" : (reqType.equalsIgnoreCase("AGENT_DEPLOY_IIS_AUDIT") ?  "Agent_IIS" : (reqType.equalsIgnoreCase("AGENT_DEPLOY_IISBINDING_AUDIT") ? "Agent_IISBinding" :  "Agent_Windows"));
			AgentManager.getInstance().updateAgentDeployAudit(jobId,deployStatus,agentId,agentName,deployType,out);
		}else if((reqType.equalsIgnoreCase("IIS_BINDING_AUDIT") )){
			String jobId = request.getParameter("jobId");
			String bindingOutput = request.getParameter("bindingStatus");
			AgentManager.getInstance().updateAgentIISBindingAudit(jobId,bindingOutput,agentId,agentName);
		}else if(reqType.equalsIgnoreCase("FetchCSRSignKeyStore")){
			// The CSR to sign is looked up from the job, so the agent only has to send the jobId.
			String csrId = AgentUtil.getInstance().getCsrIdForMscaSignOperation(request.getParameter("jobId"));
			AgentManager.getInstance().fetchCsrSignKeyStore(jobOwnerName,agentId,request.getParameter("jobId"),csrId,agentName,userName,response);
			logger.log(Level.INFO,MessageFormat.format("Going to get csr file for jobId:::{0} and  reqId:{1}",request.getParameter("jobId"),csrId));
		}else if(reqType.equalsIgnoreCase("MSCARenewal")){
			logger.log(Level.INFO, "Going to calling csr generation for jobId:::"+request.getParameter("jobId")+"and  certId:"+request.getParameter("reqId"));
			AgentManager.getInstance().fetchSigningKeyStore(jobOwnerName,agentId,request.getParameter("jobId"),request.getParameter("reqId"),agentName,userName,response);
		}
		}else{
			  // Install path: the install key authorizes registration in place of the auth token.
			  // installAgent writes its result to out and returns the new agent id, whose status
			  // is then set to ADDED.
			  String installKey = request.getHeader("installKey") != null ? (String)request.getHeader("installKey") :(String) request.getParameter("installKey");
			  
			  out = response.getWriter();
			  boolean isReInstall = reqType.equalsIgnoreCase("ReInstallAgent");
			 
			  String versionNo = request.getParameter("version");
			  String agentPath = request.getParameter("agentPath");
			  String schIntervalStr = request.getParameter("scheduleInt");
			  String caName = request.getParameter("caName");
			  // Same default as on authentication: 60 when the interval is missing or non-numeric.
			  int schInterval = (schIntervalStr != null && StringUtils.isNumeric(schIntervalStr)) ? Integer.valueOf(schIntervalStr): 60;
			  agentId = AgentUtil.getInstance().installAgent(agentName,ipAddress,userName,osType,installKey,isReInstall,versionNo,agentPath,schInterval,caName,out);
			  AgentUtil.getInstance().updateAgentPingStatusTable(agentId,AgentUtil.agentStatusMsg_ADDED);
		}
	}

	@SuppressWarnings("resource")
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		FileOutputStream outStream = null;
		boolean isOutputInFile = false;
		  PrintWriter out = response.getWriter();
		  
		  String authToken = request.getHeader("authToken") != null ? (String)request.getHeader("authToken") :(String) request.getParameter("authToken");
		  String userName = request.getHeader("username") != null ? (String)request.getHeader("username") :(String) request.getParameter("username");
		  
		  String ipAddress = request.getRemoteAddr();
		  String jobIdStr = request.getParameter("jobId");
		  // The job id is accepted as either "jobId" or "JobId", and the lower-case form wins when
		  // both are sent.
		  jobIdStr = jobIdStr == null ? request.getParameter("JobId") : jobIdStr;
		  
		  String orgAgentKey = request.getHeader("orgKey") != null ? (String)request.getHeader("orgKey") :(String) request.getParameter("orgKey");
		  String agentName = request.getParameter("agentname");
		  
		  String agentIdStr = AgentUtil.getInstance().getAgentId(ipAddress, agentName);
		  Long agentId = (agentIdStr != null)  ? Long.valueOf(agentIdStr) :  -1L;
		  
		  
		  String authResponseStr = AgentUtil.getInstance().AuthAgent(agentName, ipAddress, userName, authToken);
		  ArrayList<UploadedFileItem> filesList = (ArrayList<UploadedFileItem>) (request).getAttribute("MULTIPART_FORM_REQUEST");
		  File f = null;
		  // Only the last uploaded item is kept. With an empty list, f stays null, and the
		  // FileInputStream constructor below throws NullPointerException, which is wrapped in
		  // RuntimeException.
		  for(UploadedFileItem uploadedFileItem:filesList){
			  f = uploadedFileItem.getUploadedFile();
		  }
		  InputStream fileStream =null;
		  // The stream is opened before the try whose finally closes it. An open failure therefore
		  // propagates as RuntimeException with nothing to close.
		  try{
			  fileStream=new FileInputStream(f); 
				}catch(Exception e)
				{
				throw new RuntimeException(e);
				}
		  try{
		  if(!AgentUtil.agentAuthentication_Success.equals(authResponseStr)){
			 
				 logger.log(Level.INFO,MessageFormat.format("WARNING::: AUTHENTICATION FAILED:: from {0} for agentname={1} userName={2} for jobId:{3}",PKISecurityUtil.getInstance().getMaskedContent(ipAddress),agentName,userName,jobIdStr));
				 String output = IAMEncoder.encodeHTML(AgentUtil.agentAuthentication_Fail+"\r\n Cannot send output to Server. Discovery Failed for jobId:"+jobIdStr);
				 out.println(output);
				 AgentUtil.getInstance().updateAgentPingStatusTable(agentId,AgentUtil.agentStatusMsg_AUTHFAILURE);
				 return;
		  }
		 
		  if(MSPUtil.isMSPEnabled) {
				 
				 if(orgAgentKey == null || "".equals(orgAgentKey)) {
					 out.println("Invalid_Org_AgentKey");
					 return;
				 }
				 if(orgAgentKey.startsWith("MSPOOO_")) {
					 PMPThreadLocal.setIsMSPUser("true");
					 PMPThreadLocal.setIsMSPAdmin("true");
					 int x = orgAgentKey.lastIndexOf("_");
					 if(x != -1) {
						 orgAgentKey = orgAgentKey.substring(x+1);
					 }
				 }
				 String organizationId = OrganizationUtil.getOrgIdForAgentKey(orgAgentKey);
				 if(organizationId == null) {
					 logger.log(Level.INFO, MessageFormat.format("Invalid Org-AgentKey from {0}. Try again with the new Agent Downloaded from the WebClient",PKISecurityUtil.getInstance().getMaskedContent(ipAddress)));
					 out.println("Invalid_Org_AgentKey");
					 return;
				 }
				 PMPThreadLocal.setIsClientCall("true");
				 PMPThreadLocal.setSkipOrganizationFilter("false");
				 PMPThreadLocal.setOrganization(organizationId);
				 
		  }
		  
		  
		  // A missing or non-numeric job id ends the request with only a log line and an empty
		  // response body.
		  if(jobIdStr == null || !StringUtils.isNumeric(jobIdStr.trim())){
			  logger.log(Level.INFO, "Warning:::::Post Call without jobId or invalid jobId");
			  return;
		  }
		  // As on GET, the job must be one queued for this agent.
		  if(!agentId.equals(getJobAgentId(jobIdStr.trim()))){
			  logger.log(Level.WARNING, MessageFormat.format("WARNING::: INVALID JOB ID:: jobId={0} agentId={1} userName={2}", jobIdStr, agentId, userName));
			  out.println(AgentUtil.agentAuthentication_JobIdNotFound);
			  return;
		  }
				// For a FileInputStream, available() gives the bytes left in the file, so this is
				// the upload size. It decides below whether the output is spooled to disk.
				int length = fileStream.available();
				String jobType = request.getParameter("jobType");
				// These three file-system discovery jobs send a zip archive, which is saved as a
				// file and never turned into a string.
				boolean receivingZip = "WindowsFSDiscovery".equals(jobType) || "WindowsRemoteFSDiscovery".equals(jobType) || "WindowsFSSelectedDiscovery".equals(jobType);
				 logger.log(Level.INFO,MessageFormat.format("Goign to read contents from inputstream, Length for JobId=>{0} length= {1} and jobType={2}",jobIdStr,length,jobType));
				 fileStream.mark(0);
				InputStream is= fileStream;
				if(receivingZip){
					try{
						String fileName = "FileDiscovery_"+jobIdStr+".zip";
						logger.log(Level.INFO,MessageFormat.format("ContentLength is greaterThean 10MB or jobIdStr={0} contentLength={1}. Goign to create new File{2}",jobIdStr,length,fileName));
						String homeDir = createDownloadDir();
						File file = new File(homeDir+File.separator+"AgentDiscovery"+File.separator+fileName);
						// The zip is copied to AgentDiscovery/FileDiscovery_<jobId>.zip under the
						// server home, replacing any earlier file for the same job. The discovery
						// task later reads it by job id.
						PKISecurityUtil.FilesCopy_PKISecured(is, file, StandardCopyOption.REPLACE_EXISTING,false);
						isOutputInFile = true;
						logger.log(Level.INFO,MessageFormat.format(" Zip file Output write completed for jobId{0} in fileName:{1} size:{2}",jobIdStr,fileName,length));
					}catch(Exception e){
						logger.log(Level.INFO, "Error in dowloading the zip from the Agent",e);
						out.println("ERROR_IN_PROCESSING");
						return;
					}
					
				}else if(length > 10*1024*1024){//10MB
				String fileName = jobIdStr+".txt";
				logger.log(Level.INFO,MessageFormat.format("ContentLength is greaterThean 10MB or jobIdStr={0} contentLength={1}. Goign to create new File{2}",jobIdStr,length,fileName));
				String homeDir = createDownloadDir();
				File file = new File(homeDir+File.separator+"AgentDiscovery"+File.separator+fileName);
					try {
						outStream = PKISecurityUtil.getFileOutputStream_PKISecured(file, false);
						int read = 0;
						byte[] bytes = new byte[1024];

						// Copies in 1024-byte chunks until read returns -1. A 3000-byte tail, for
						// example, takes three reads of 1024, 1024 and 952 bytes.
						while ((read = is.read(bytes)) != -1) {
							outStream.write(bytes, 0, read);
						}
						isOutputInFile = true;

					} catch (Exception ex) {
						logger.log(Level.INFO, "Exception in opening the file for writing", ex);
						out.println("ERROR_IN_PROCESSING");
						return;
					} finally {
						if(outStream != null)
						outStream.close();
					}
					// The upload stream is exhausted, so it is closed and replaced by a stream
					// over the saved file. Because fileStream is reassigned too, the outer finally
					// closes the new stream.
					fileStream.close();
					is = fileStream = new FileInputStream(file);
				}
				// Zip uploads leave outputString null. Every other job type gets the whole output
				// as one string for the handlers below.
				String outputString = !receivingZip ? PKISecurityUtil.getInstance().streamToString_PKISecured(is) : null;
				if("GetFilesList".equals(jobType)){
					String responseStr = "Successfully retrieved the storesList";
					Long jobId = Long.valueOf(jobIdStr);
					// A server thread waiting on this job registered its waiter under the Long job
					// id. Handing the output over and calling notifyAll must happen while holding
					// the waiter's monitor, or notifyAll throws IllegalMonitorStateException.
					AgentResponseWaiter waiterObj = (AgentResponseWaiter)KmpAgentImpl.agentResponseWaiterMap.get(jobId);
					logger.log(Level.INFO,MessageFormat.format("waiterObj for GetFilesList jobId:{0} is {1}",jobId,waiterObj));
					if(waiterObj != null){
						synchronized (waiterObj) {
							waiterObj.setAgentResponse(outputString);
							waiterObj.notifyAll();
						}
					}else{
						// When no waiter exists, the agent is told so in HTML-encoded form, and
						// the ping status is still updated.
						responseStr = IAMEncoder.encodeHTML("No GetFilesList jobs found for jobId:"+jobIdStr);
					}
					out.println(responseStr);
					AgentUtil.getInstance().updateAgentPingStatusTable(agentId,AgentUtil.agentStatusMsg_FILESLIST_RECEIVED);
				}else if("SyncStatusCheck".equals(jobType)) {
					AgentManager.getInstance().syncStatusCheck(jobIdStr,agentId,outputString,out);
				}
				else if("AGENT_MSCA_CERT_DELETE".equals(jobType)){
					AgentManager.getInstance().mscaCertificateDelete(jobIdStr,outputString);
				}else if("AGENT_MSCA_CERT_REVOKE".equals(jobType)){
					AgentManager.getInstance().mscaCertificateRevoke(jobIdStr,agentName,outputString);
				}else if("MSCASigning".equals(jobType)||"MSCARenewal".equals(jobType)){
					String caName = request.getParameter("caName");
					String caServerName = request.getParameter("caServerName");
					String caIPAddr = request.getParameter("caIPAddr");
					String responseStr = "Successfully retrieved the signed certificate from "+caServerName+"\\"+caName+"  with ipaddr:"+caIPAddr;
					
					Long jobId = Long.valueOf(jobIdStr);
					AgentResponseWaiter waiterObj = (AgentResponseWaiter)KmpAgentImpl.agentResponseWaiterMap.get(jobId);
					logger.log(Level.INFO,MessageFormat.format("MSCARENEWAL:::waiterObj for Certificate Signing jobId:{0} is {1} caServerName:{2}  and caName:{3}",jobId,waiterObj,PKISecurityUtil.getInstance().getMaskedContent(caServerName),caName));
					if(waiterObj != null){
						synchronized (waiterObj) {
							waiterObj.setAgentResponse(outputString);
							waiterObj.setCAName(caName);
							waiterObj.setCaServerName(caServerName);
							waiterObj.setCaIPAddr(caIPAddr);
							waiterObj.notifyAll();
							
						}
						AgentUtil.getInstance().updateAgentPingStatusTable(agentId,"pki.operation.mscasign");
					}else if(PKIClientUtil.isValueExist("agentCARenewalTimerTaskMap", String.valueOf(jobId))){
						AgentUtil.getInstance().updateMSCARenewalStatus(jobId,caServerName,caName,caIPAddr,outputString);
						AgentUtil.getInstance().updateAgentPingStatusTable(agentId,"pki.operation.mscarenewal");
					}else{
						responseStr = IAMEncoder.encodeHTML("No GetStoresList jobs found for jobId:"+jobIdStr);
					}
					out.println(IAMEncoder.encodeHTML(responseStr));
				} else if (AgentSSLDiscoveryUtil.agentIIS_SitesList_JOBNAME.equals(jobType)
						|| AgentSSLDiscoveryUtil.agentIIS_SitesAndBindingsList_JOBNAME.equals(jobType)
						|| AgentSSLDiscoveryUtil.agentIIS_BindingOfSiteList_JOBNAME.equals(jobType)) {
					
					logger.log(Level.INFO, MessageFormat.format(" Data receeived for job:{0}", jobType));
					String responseStr =  "Successfully retrieved the agent command output";
					Long jobId = Long.valueOf(jobIdStr);
					AgentResponseWaiter waiterObj = (AgentResponseWaiter)KmpAgentImpl.agentResponseWaiterMap.get(jobId);
					logger.log(Level.INFO,MessageFormat.format("waiterObj for {0} jobId:{1} is {2}",jobType,jobId,waiterObj));
					if(waiterObj != null){
						synchronized (waiterObj) {
							waiterObj.setAgentResponse(outputString);
							waiterObj.notifyAll();
						}
						
					}else{
						responseStr = IAMEncoder.encodeHTML("No "+jobType+" jobs found for jobId:"+jobIdStr);
					}
					out.println(responseStr);
					AgentUtil.getInstance().updateAgentPingStatusTable(agentId,PKIDeployCertificate.getInstance().getAgentResponeI18NMsgKey(jobType, "AgentOperationName"));
				}else if("GetStoresList".equals(jobType)){
					String responseStr = "Successfully retrieved the storesList";
					Long jobId = Long.valueOf(jobIdStr);
					AgentResponseWaiter waiterObj = (AgentResponseWaiter)KmpAgentImpl.agentResponseWaiterMap.get(jobId);
					logger.log(Level.INFO,MessageFormat.format("waiterObj for GetStoresList jobId:{0} is {1}",jobId,waiterObj));
					if(waiterObj != null){
						synchronized (waiterObj) {
							waiterObj.setAgentResponse(outputString);
							waiterObj.notifyAll();
						}
						
					}else{
						responseStr = IAMEncoder.encodeHTML("No GetStoresList jobs found for jobId:"+jobIdStr);
					}
					out.println(responseStr);
					AgentUtil.getInstance().updateAgentPingStatusTable(agentId,AgentUtil.agentStatusMsg_STORESLIST_RECEIVED);
				}else if("GetTemplatesList".equals(jobType)){
					String responseStr = "Successfully retrieved the templatesList";
					Long jobId = Long.valueOf(jobIdStr);
					AgentResponseWaiter waiterObj = (AgentResponseWaiter)KmpAgentImpl.agentResponseWaiterMap.get(jobId);
					logger.log(Level.INFO,MessageFormat.format("waiterObj for GetTemplatesList jobId:{0} is {1}",jobId,waiterObj));
					if(waiterObj != null){
						synchronized (waiterObj) {
							waiterObj.setAgentResponse(outputString);
							waiterObj.notifyAll();
						}
					}else{
						responseStr = IAMEncoder.encodeHTML("No GetTemplatesList jobs found for jobId:"+jobIdStr);
					}
					out.println(responseStr);
					AgentUtil.getInstance().updateAgentPingStatusTable(agentId,AgentUtil.agentStatusMsg_TEMPLATESLIST_RECEIVED);
				}else if("GetCA".equals(jobType)){
					// For GetCA, the whole output string is stored as the agent's CA name, and no
					// reply is written.
					String caName = outputString;
					AgentUtil.getInstance().updateAgentCA(agentId,caName);
				}else if("DomainSSLDiscovery".equals(jobType) || "StoreSSLDiscovery".equals(jobType) || "MSCASSLDiscovery".equals(jobType) || receivingZip){
					try{
					HashMap otherParams = new HashMap<>();
					otherParams.put("caIPAddr", request.getParameter("caIPAddr"));
					// When output was spooled to disk, the task gets only the job id, and
					// outputString with caIPAddr is not passed.
					AgentSSLDiscoveryTask task = isOutputInFile ? new AgentSSLDiscoveryTask(jobIdStr) : new AgentSSLDiscoveryTask(jobIdStr,outputString,otherParams);	
					KmpTaskThreadMgmt.doKmpRunTimeAgentDiscoveryScheduledTasks(task);
					out.println("STARTED_TO_PROCESS_BYE_BYE");
					
					// Chooses the status message by job type. For example, StoreSSLDiscovery maps
					// to agentStatusMsg_RESPONSE_StoreSSLDiscovery, and all three file-system jobs
					// map to the WindowsFS message.
					String message = "DomainSSLDiscovery".equals(jobType) ? AgentUtil.agentStatusMsg_RESPONSE_DomainSSLDiscovery : ("StoreSSLDiscovery".equals(jobType) ? AgentUtil.agentStatusMsg_RESPONSE_StoreSSLDiscovery :  ( "MSCASSLDiscovery".equals(jobType)? AgentUtil.agentStatusMsg_RESPONSE_MSCASSLDiscovery : ( "WindowsFSDiscovery".equals(jobType) || "WindowsRemoteFSDiscovery".equals(jobType) ||  "WindowsFSSelectedDiscovery".equals(jobType)? AgentUtil.agentStatusMsg_RESPONSE_WindowsFSSSLDiscovery : "UNKNOWN_JOB")));
					AgentUtil.getInstance().updateAgentPingStatusTable(agentId,message);
					}catch(Exception e){
						logger.log(Level.INFO, MessageFormat.format("Exception in Processing AgentDiscovery output for jobId:{0},Exception is",jobIdStr),e);
						out.println("ERROR_IN_PROCESSING");
					}
				}else{
					// Any other jobType is only logged, and the agent gets an empty reply.
					logger.log(Level.INFO,MessageFormat.format("Undefined  JobName:{0}",request.getParameter("jobName")));
				}
		  } finally {
			  fileStream.close();
		  }
	}
	
	/**
	 * Returns the server home directory and makes sure its AgentDiscovery subfolder exists. The
	 * result of mkdirs is not checked, so a failure shows up later when the file is opened.
	 */
	private String  createDownloadDir() {
		String homeDir = KMPMgmtUtil.getServerHomeDirectory();
		 homeDir = homeDir == null ? KMPMgmtUtil.getServerHomeDirectory() : homeDir;
			File agentDiscoveryHome = new File(homeDir+File.separator+"AgentDiscovery");
			if(!agentDiscoveryHome.exists())
				agentDiscoveryHome.mkdirs();
			return homeDir;
	}

	/** The agent that the job is queued for; null for no such job. */
	private Object getJobAgentId(String jobId) throws ServletException {
		try {
			// Reads AGENT_ID from the PKI_KMPJobQueue row of the job's data object. Any lookup or
			// parse failure is rethrown as ServletException, so the container handles it instead
			// of doPost.
			return AgentUtil.getInstance().getJobDO(Long.valueOf(jobId)).getFirstValue("PKI_KMPJobQueue", "AGENT_ID");
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}
		
	}

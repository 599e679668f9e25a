package com.calvodex.pki.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pki.api.impl.AuditAPI;
import com.calvodex.pki.framework.KMPMgmtUtil;
import com.calvodex.pki.report.PKIReports;
import com.calvodex.pki.ssl.IISBindingInfo;
import com.calvodex.pki.ssl.PKIAgentSSLDeploymentParams;
import com.calvodex.pki.ssl.PKIDeployCertificate;
import com.calvodex.pki.ssl.PKIKeyStoreConversionUtil;
import com.calvodex.pki.ssl.PKISSLDeploymentParams;
import com.calvodex.pki.ssl.sign.PKICertificateSign;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class AgentUtil
{

    private static Logger logger=Logger.getLogger(AgentUtil.class.getName());
    
    public void getJobDataForMSStoreDeploymentJobs(JSONObject depInfoHolder,String[] details) {
        depInfoHolder.put("certid", details[0]);
        depInfoHolder.put("isKeyStore", details[1]);
        depInfoHolder.put("keyPass", details[2]);
        depInfoHolder.put("ComputerAcc", details[3]);
        depInfoHolder.put("enableExportPrivKey", details[4]);
        // The store name is optional in details. At least five entries are required, and without a
        // sixth the "My" store is used.
        if(details.length >= 6){
            depInfoHolder.put("StoreName", details[5]);
        }else{
            depInfoHolder.put("StoreName", "My");
        }
    }

    /**
     * Returns the keystore first (when isKeyStore) and then the certificate (when isCertificate).
     * Any exception is only logged, so the list may hold just the keystore or nothing at all.
     */
    public ArrayList getForAgentDeployment(String jobId, String certId, boolean isKeyStore, boolean isCertificate,
        String certFileType, String keyFileType, String deployType, String agentName)
    {
        ArrayList deployList = new ArrayList();
        InputStream is = null;
        byte[] data = null;

        try {
            // A null cert id is only logged, and the lookup still runs with it.
            if (certId == null) {
                logger.log(Level.INFO, "AGENT_DEPLOY_WINDOWS::: CertId is null found:: Error in dedploying for jobId:"+jobId+" in agentName:"+agentName);
            }
            logger.log(Level.ALL, "AGENT_DEPLOY_WINDOWS::::Going to deploy in windows path for jobId:"+jobId+" cert Id:"+certId);
            Criteria cri = new Criteria(new Column("PKI_SSLCertificateDetails", "SSL_RESOURCEID"), certId, 0);
            DataObject dobj = PKILookupUtil.getPersistence().get("PKI_SSLCertificateDetails", cri);
            if (dobj.isEmpty()) {
                logger.log(Level.INFO, "AGENT_DEPLOY_WINDOWS::: CertId:"+certId+" not found in DB, Hence jobId:"+jobId+"  failed for agentName:"+agentName);
            } else {
                Row row = dobj.getFirstRow("PKI_SSLCertificateDetails");
                if (isKeyStore) {
                    if(row.get("KEYSTORE_CONTENT") != null && row.get("KEYSTORE_TYPE") != null){
                    if (deployType.equalsIgnoreCase("AGENT_MSSTORE_DEPLOY_KEYSTORE")) {

                    is = KMPMgmtUtil.decryptInputStream((InputStream) row.get("KEYSTORE_CONTENT"));
                    String password = KMPMgmtUtil.decryptPassword((String) row.get("KEYSTORE_PASS"));
                    String keypassword = KMPMgmtUtil.decryptPassword((String) row.get("KEY_PASS"));
                    // A JKS keystore is converted to PKCS12 before the optional 3DES re-encoding,
                    // so that step receives the converted stream.
                    if (row.get("KEYSTORE_TYPE").toString().equalsIgnoreCase("jks")){
                        is = PKIKeyStoreConversionUtil.convertKeyStore( is, password, "jks", "pkcs12", keypassword);
                    }
                    // 3DES re-encoding is off unless the system property equals "true", ignoring
                    // case.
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
                    // With no key file type, the decrypted keystore is sent unconverted.
                    if ((keyFileType != null) && (!keyFileType.isEmpty())) { 
                        exportStream = PKIDeployCertificate.getInstance().convertKeyFile(keyStoreType, keyFileType, certContent, is, password, keypassword);
                        is = exportStream;
                    }
                    }
                    data = IOUtils.toByteArray(is);
                    logger.log(Level.INFO, "WRITING file in agent response:::DER=CERTYPE::"+data.length);
                    // The keystore entry is a line-wrapped MIME Base64 String, while the
                    // certificate entries added below are raw byte[]. Readers of this list must
                    // handle both element types.
                    deployList.add(Base64.getMimeEncoder().encodeToString(data));
                } else {
                    logger.log(Level.INFO, "AGENT_DEPLOY_WINDOWS::: CertId:"+certId+" Keystore not found for jobId:"+jobId+" in agentName:"+agentName);
                }
                }
                if (isCertificate)
                {
                    if ((certFileType == null) || ("CER".equals(certFileType)) || ("CRT".equals(certFileType))) {
                        InputStream certContentStream = (InputStream)row.get("CURRENT_CERTIFICATE");
                        // The Windows keystore branch already read this same CURRENT_CERTIFICATE
                        // stream when decrypting certContent, so it is rewound here before being
                        // read again. This relies on the stream supporting reset.
                        certContentStream.reset();
                        String certContent = KMPMgmtUtil.decryptKey(certContentStream);
                        // IOUtils.toInputStream(String) encodes with the platform default charset,
                        // so these bytes follow the server's default encoding.
                        data = IOUtils.toByteArray(IOUtils.toInputStream(certContent));
                        logger.log(Level.INFO, "WRITING file in agent response:::CER=CERTYPE::"+data.length);
                        deployList.add(data);
                    }
                    else {
                        if ("DER".equals(certFileType))
                        {
                            String certContent = KMPMgmtUtil.decryptKey(row.get("CURRENT_CERTIFICATE"));
                            // Only the first certificate parsed from the content is DER-encoded.
                            // Any further chain entries are not sent.
                            X509Certificate curCert = PKIClientUtil.getInstance().getCertificate(certContent)[0];
                            is = new ByteArrayInputStream(curCert.getEncoded());
                            data = IOUtils.toByteArray(is);
                            logger.log(Level.INFO, "WRITING file in agent response:::DER=CERTYPE::"+data.length);
                            deployList.add(data);
                        } else {
                            // Every other file type is sent as a PKCS7 chain. Here certId must
                            // parse as a Long; otherwise the exception is caught and no
                            // certificate is added.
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
            // Errors are logged at INFO and whatever was collected so far is returned.
            logger.log(Level.INFO, "Exception in retrieviving file for jobId:"+jobId+" certId:"+certId+"and isKeyStore:"+isKeyStore+" in agentName:"+agentName, e);
        } 
        return deployList;
    }
    
    /**
     * Passing null agent details makes the agent and deploy type be read from the job queue.
     */
    public PKIAgentSSLDeploymentParams getAgentSSLDeploymentParams(String jobId) throws Exception{
        return getAgentSSLDeploymentParams(jobId, null, null, null);
    }
    public PKIAgentSSLDeploymentParams getAgentSSLDeploymentParams(String jobId, Long agentId, String agentName,
            String deployType) throws Exception{
        DataObject dobj = null;
        String userName = null;
                
        // With no agent id, the agent and the deploy type come from the job row. Any operation
        // other than the three listed maps to Agent_Windows.
        if(agentId==null){// agent details and deploy type are read from the job queue
             SelectQuery sq = new SelectQueryImpl(new Table("PKI_KMPJobQueue"));
            sq.addJoin(new Join("PKI_KMPJobQueue", "PKI_KMPAgentsInfo", new String[]{"AGENT_ID"}, new String[]{"AGENT_ID"},2));
            sq.setCriteria(new Criteria(new Column("PKI_KMPJobQueue", "JOB_ID"), jobId, 0));
            sq.addSelectColumn(new Column("PKI_KMPJobQueue", "*"));
            sq.addSelectColumn(new Column("PKI_KMPAgentsInfo", "AGENT_ID"));
            sq.addSelectColumn(new Column("PKI_KMPAgentsInfo", "AGENT_NAME"));
            dobj = PKILookupUtil.getUtiltyPersistence().get(sq);
            Row row = dobj.getFirstRow("PKI_KMPAgentsInfo");
            agentId = (Long) row.get("AGENT_ID");
            agentName = (String) row.get("AGENT_NAME");
            row = dobj.getFirstRow("PKI_KMPJobQueue");
            String operation = (String) row.get("OPERATION");
            
            deployType = operation.equalsIgnoreCase("AGENT_DEPLOY_MSSTORE")?"Agent_MSStore":
                (operation.equalsIgnoreCase("AGENT_DEPLOY_IIS")?"Agent_IIS":
                (operation.equalsIgnoreCase("AGENT_DEPLOY_IISBINDING")?"Agent_IISBinding":"Agent_Windows"));
            logger.log(Level.INFO, MessageFormat.format("AGENT_DEPLOY_AUDIT:::: operation: {0} deployType set is: {1}", operation,deployType));
        }else{
            dobj = PKILookupUtil.getUtiltyPersistence().get("PKI_KMPJobQueue",
                        new Criteria(new Column("PKI_KMPJobQueue", "JOB_ID"), jobId,
                        0));
        }
        if(dobj!=null && !dobj.isEmpty()){
            Row row = dobj.getFirstRow("PKI_KMPJobQueue");
            String deployIds = (String) row.get("ID1");
            Long[] bindInfoIds=null;
            // ID1 holds the comma-separated deploy ids. Without them there is nothing to deploy,
            // and callers receive null.
            if(deployIds == null){
                logger.log(Level.INFO,MessageFormat.format("AGENT_DEPLOY_AUDIT:::::NO_DEPLOY_INFO_FOUND {0}", deployIds));
                return null;
            }
            Long[] bindInfoIdArr = null;
            String bindInfoIdsValue = (String) row.get("ID2");
            userName = (String) row.get("USER_NAME");
            if("Agent_IISBinding".equals(deployType)){
                // ID2 holds comma-separated binding ids, for example "12,15" giving [12, 15]. A
                // null value or "NA" means no bindings. A non-numeric entry throws to the caller.
                // For other deploy types, ID2 is ignored.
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
            // Deploy ids are passed as unparsed strings, so "3,7" becomes {"3","7"}.
            return new PKIAgentSSLDeploymentParams(deployIds.split(","), agentId, agentName, deployType, bindInfoIdArr,userName);
        }
        logger.log(Level.INFO,MessageFormat.format("AGENT_DEPLOY_AUDIT:::::INVALID_JOB_ID {0}", jobId));
        return null;
    }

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
            // Parsing runs before the try block, so an entry without a colon or with a non-numeric
            // part throws out of this method to the caller. Format is certId:status pairs
            // separated by commas. For example, "101:16,101:-1,102:5" gives {101=[16,-1],
            // 102=[5]}. Statuses for a repeated cert id are kept in arrival order.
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
           // The timer task row is removed first, so it is gone even when building the params or
           // writing the audit fails below.
           PKIAgentSSLDeploymentParams.deleteDataFromTimerTaskTable(Long.valueOf(jobId));
            
           agentSSLDeployParams = getAgentSSLDeploymentParams(jobId, agentId, agentName, deployType);
           // Without an agent id, the agent and deploy type read from the job are used for the
           // audit and the binding check below.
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
                // For IIS bindings, and for any entry that carries binding info, the status is
                // looked up and audited under the first binding's cert id and common name instead
                // of the entry's own sslResourceId.
                if(param.deployType.equals("Agent_IISBinding") || (param.bindingInfoList!=null && param.bindingInfoList.size()>0)){
                    sslIdFromParam = ((IISBindingInfo) param.bindingInfoList.get(0)).certId;
                    cNameForAudit = ((IISBindingInfo) param.bindingInfoList.get(0)).commonName;
                }
                ArrayList<Integer> list = deployStatusMap.get(sslIdFromParam);
                Iterator listIt = list.iterator();
                while (listIt.hasNext()) {
                    // A timed-out job records every entry with status -13 instead of the agent's
                    // value.
                    int statusInt = isTimedout?-13:((Integer)listIt.next()).intValue();
                    String key_params = agentName + "::"+cNameForAudit.replace(" ", "-")+" of format ";
                    // Agent_Windows shows as Windows, Agent_IIS and Agent_IISBinding as IIS, and
                    // any other type as MSStore.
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

                    // Only positive status codes count as success; zero and negatives are
                    // failures.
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
                        // Codes not listed in the account check fall back to the computer account.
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
                        // For these positive codes the audit names only the certificate format and
                        // drops the private-key-exportable note.
                        if(((statusInt==34) || (statusInt==14) || (statusInt==24))){
                            fileTypeInAudit = cNameForAudit.replace(" ","-") + " of format " +param.certExportType;
                            isToAppendKeyExportAttr=false;
                        }
                        // This replaces the key_params put earlier in the map.
                        setMSStoreAuditKeyParams(agentName, accountString, isToAppendKeyExportAttr,fileTypeInAudit, auditMap,param.storeName);
                    }
                    auditList.add(auditMap);
                    // One positive status anywhere in the job is enough to start the binding
                    // phase.
                    atleastOneSuccess = atleastOneSuccess || statusInt > 0;
                    // A failed IIS binding adds one extra FAILURE audit per binding, keyed as
                    // ip:port:host::operation::site::commonName::server.
                    if (param.deployType.equals("Agent_IISBinding") && statusInt <= 0) {
                        for (int i = 0; i < param.bindingInfoList.size(); i++) {
                            IISBindingInfo info = (IISBindingInfo) param.bindingInfoList.get(i);
                            HashMap bindAuditMap = param.getNewAuditInfoMap();
                            bindAuditMap.put("commonName", param.commonName);
                            bindAuditMap.put("cert_id", param.sslResourceId);
                            bindAuditMap.put("cert_owner_id", param.sslResourceOwnerId);
                            bindAuditMap.put("reason", "pki.deploy.iisbind.failed");

                            String bindStr = info.bindIpAddress + ":" + info.bindPort + ":" + info.bindHost;
                            String operationName = ((statusInt==1)? "added":(statusInt == -1)?"add":(statusInt == 2)? "updated":"update");
                            key_params = bindStr + "::" + operationName + "::" + info.siteName + "::"+info.commonName+"::"+param.serverName;

                            bindAuditMap.put("key_params", key_params);
                            bindAuditMap.put("status", "FAILURE");
                            auditList.add(bindAuditMap);
                        }
                    }
                }
              
            }
            // The report and the audit are built from the same list, so each entry appears in
            // both.
            reportIds = PKIReports.getInstance().populateBulkCertDeploymentReport(auditList);
            AuditAPI.getInstance().populateBulkPKIAudit(auditList);

            // IIS binding jobs are not marked complete here, because the binding command phase
            // still follows. Without a writer, no job is marked complete.
            if(out!=null && !deployType.equals("Agent_IISBinding")){
                setJobComplete(jobId);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "AGENT_DEPLOY_AUDIT:::::ERROR in creating PKIAgentSSLDeploymentParams and adding audit of agent deploy", e);
        }


        logger.log(Level.INFO, "atleastOneSuccess:::" + atleastOneSuccess+" and deployType::"+deployType);
        // Binding commands go out only when at least one status was positive. The agent reads
        // START_BINDING_COMMANDS, then pairs of lines (binding id, then command), then
        // IISBINDING_DEPLOY_PARAMS_SENT.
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
     * Builds key_params such as "computer account My store of Agent agent1 with Private Key
     * Exportable::cn of format X and Y::MSStore".
     */
    private void setMSStoreAuditKeyParams(String agentName, String accountType, boolean enablePrivKeyExport, 
            String key_params, HashMap auditMap,String storeName){
        String agentNameInAudit =accountType+" account "+storeName+" store of Agent ";
        agentNameInAudit = agentNameInAudit + (enablePrivKeyExport ?(agentName+" with Private Key Exportable"):agentName);
        key_params = agentNameInAudit+ "::"+key_params+"::MSStore";
        auditMap.put("key_params", key_params);
}
     /**
      * For each deploy id this writes the job id line, then pairs of lines (binding id, then
      * command), without the start and end markers used after the audit. Exceptions are logged, so
      * output may stop partway.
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
         
}

package com.calvodex.pkiop.api.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pki.api.ApiRequestParams;
import com.calvodex.pki.api.RESTApiModule;
import com.calvodex.pki.api.impl.AuditAPI;
import com.calvodex.pki.audit.PKIOperations;
import com.calvodex.pki.framework.KMPMgmtUtil;
import com.calvodex.pki.security.PKISecurityUtil;
import com.calvodex.pki.util.PKILookupUtil;
import com.calvodex.pki.util.SSHUtil;
import com.calvodex.pkiop.ssh.GenerateSSHKey;
import com.calvodex.pkiop.ssh.util.SSHConnectionUtil;
import com.maverick.ssh.SshAuthentication;
import com.maverick.ssh.SshClient;
import com.sshtools.scp.ScpClient;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class SSHImpl implements RESTApiModule{

    private static Logger logger = Logger.getLogger(SSHImpl.class.getName());

    /**
     * Builds authorized-keys text for every key mapped to userid. commandsjson is an array of
     * objects mapping private key id to a line prefix. Returns "Status" and "filecontent"; an
     * audit record is written only on failure.
     */
    public HashMap getAuthFile(String userid, String keyids, String commandsjson, String loginName) throws Exception 
    {
        JSONObject jobj=new JSONObject();
        // Parsed before the try, so malformed JSON reaches the caller with no audit entry.
        JSONArray commandObjects = new JSONArray (commandsjson);
        HashMap sendMap = new HashMap();
        boolean isAuthenticate = false;
        boolean flag =false;
        StringBuilder keyData = new StringBuilder();
        ArrayList keyContentlist =new ArrayList();
        SshAuthentication sshAuth = null;
        String userName = null;
        String hostName = null;
        String path = null;
        SshClient ssh = null;
        long resid = 0;
        int port = 0;
        String status="";
        HashMap auditMap =new HashMap();
        HashMap conMap =new HashMap();
        auditMap.put("userName", loginName);
        auditMap.put("operation", PKIOperations.AuditTypes.ADD_COMMAND);
        String reason="pki.addcommand.getauthfile.failed";
        String key_params="";
        String uName = null;

        // When this is true, no connection is opened and the result holds only the generated
        // lines.
        boolean isOverWriteKeyFile = SSHConnectionUtil.getInstance().getKeyFileConfigType();

         // merge the per-key command prefixes of all entries into one lookup object
         for (int i = 0; i < commandObjects.length (); i ++)
         {
                 JSONObject obj = (JSONObject) commandObjects.get (i);
                Iterator itr=obj.keys();
                while(itr.hasNext())
                {
                    String key=(String)itr.next();
                    jobj.put(key,obj.get(key));
                }
         }
        try{
            if(!isOverWriteKeyFile){
                // If the lookup failed, the map is empty and unboxing "port" throws, ending in the
                // catch with status "Failure".
                conMap = getSSHConnectionDetails(Long.parseLong(userid));
                userName = (String)conMap.get("username");
                uName = userName;
                hostName = (String)conMap.get("hostname");
                port = (Integer)conMap.get("port");
                path = (String)conMap.get("path");
                resid = Long.parseLong(conMap.get("resource_id").toString());            
                // conMap is replaced by the connection result; "Status", "ssh", "Level", "Reason",
                // "userName" and "hostName" are read from it below.
                conMap = SSHConnectionUtil.getInstance().getSSHConnectionByCheckingLS(userid,Long.toString(resid),true,true,null);
                status=conMap.get("Status").toString();
                ssh=(SshClient)conMap.get("ssh");
            }

            SelectQueryImpl queryImpl=new SelectQueryImpl(new Table("PKI_SSHPrivPubMappings"));
            queryImpl.addSelectColumn(new Column("PKI_SSHPrivPubMappings", "*"));
            queryImpl.addSelectColumn(new Column("PKI_SSHPrivPubKeys", "PRIVATEKEYID"));
            queryImpl.addSelectColumn(new Column("PKI_SSHPrivPubKeys", "PUBLICKEY"));
            queryImpl.addSelectColumn(new Column("PKI_SSHPrivPubKeys", "PRIVKEYPASSWORD"));
            queryImpl.addSelectColumn(new Column("PKI_SSHPrivPubKeys", "KEYNAME"));
            queryImpl.addSelectColumn(new Column("PKI_SSHPrivPubKeys", "COMMENTS"));
            queryImpl.addSelectColumn(new Column("PKI_SSHPrivPubKeys", "ENCRYPTION_TYPE"));
            queryImpl.addSelectColumn(new Column("PKI_SSHKeyBackup", "VERSION_ID"));
            queryImpl.addSelectColumn(new Column("PKI_SSHKeyBackup", "KEYID"));
            queryImpl.addSelectColumn(new Column("PKI_SSHKeyBackup", "PRIVATEKEY"));
            queryImpl.addSelectColumn(new Column("PKI_UserKeyCommand", "*"));
            queryImpl.addJoin(new Join( "PKI_SSHPrivPubMappings",  "PKI_SSHPrivPubKeys",new String[]{"PRIVATEKEYID"} , new String[]{"PRIVATEKEYID"} , 1));
            queryImpl.addJoin(new Join( "PKI_SSHPrivPubMappings",  "PKI_SSHKeyBackup", new String[]{"VERSION_ID"}, new String[]{"VERSION_ID"}, 1));
            queryImpl.addJoin(new Join( "PKI_SSHPrivPubMappings",  "PKI_UserKeyCommand", new String[]{"PRIVATEKEYID"}, new String[]{"KEY_ID"}, 1));
            Criteria userIdCrit=new Criteria(new Column("PKI_SSHPrivPubMappings", "REUSERID"), userid, 0);
            queryImpl.setCriteria(userIdCrit);
            DataObject data = PKILookupUtil.getPersistence().get(queryImpl);
            
            for( Iterator itr= data.getRows("PKI_SSHPrivPubMappings") ; itr.hasNext(); )
            {
                Row row = (Row)itr.next();
                String privId = row.get("PRIVATEKEYID").toString();
                // The backup row is chosen by the mapping's VERSION_ID, so the mapped version is
                // used, not necessarily the newest one.
                long mappingVersionId = (Long)row.get("VERSION_ID");
                String passPhrase = KMPMgmtUtil.decryptPassword((String)data.getValue("PKI_SSHPrivPubKeys", "PRIVKEYPASSWORD", new Criteria(new Column("PKI_SSHPrivPubKeys", "PRIVATEKEYID"), privId, 0)));
                String comment = (String)data.getValue("PKI_SSHPrivPubKeys", "COMMENTS", new Criteria(new Column("PKI_SSHPrivPubKeys", "PRIVATEKEYID"), privId, 0));
                String keyContent=null;
                String backupPublicKey = null;
                Criteria verCrit = new Criteria(new Column("PKI_SSHKeyBackup", "VERSION_ID"), mappingVersionId, 0);
                // A mapping whose version has no backup row makes verRow null, and the whole call
                // fails.
                Row verRow = data.getRow("PKI_SSHKeyBackup", verCrit);
                keyContent = KMPMgmtUtil.decryptKey(verRow.get("PRIVATEKEY"));
                // The public key is rebuilt from the decrypted private key of the mapped backup
                // version, so it always matches that version; the selected PUBLICKEY column is not
                // read here.
                backupPublicKey = GenerateSSHKey.getInstance().getPublicKeyFromPrivateKey(keyContent, passPhrase, comment);
                Criteria commandCriteria = new Criteria(new Column("PKI_UserKeyCommand", "KEY_ID"), privId, 0);
                commandCriteria = commandCriteria.and(new Criteria(new Column("PKI_UserKeyCommand", "USER_ID"), userid, 0));
                row = data.getRow("PKI_UserKeyCommand", commandCriteria);

                // The two lists differ on purpose. With stored command C, request prefix P and
                // public key K, keyContentlist gets "C K" but the file content gets "P K"; an
                // empty P gives just "K". Without a stored command the list entry is "K".
                if(row!=null){
                    String command = (String)row.get("COMMAND");
                    keyContentlist.add(command +" "+backupPublicKey);
                    // org.json's get throws when the key is absent, so every private key id mapped
                    // to this user must appear in commandsjson, even with an empty string; a
                    // missing id sends the whole call to the catch with status "Failure".
                    if(!jobj.get(privId).equals("")){
                        backupPublicKey=jobj.get(privId)+" "+backupPublicKey;
                    }
                    keyData.append(backupPublicKey);
                    keyData.append("\n");
                }
                else{
                    keyContentlist.add(backupPublicKey);
                    if(!jobj.get(privId).equals("")){
                        backupPublicKey=jobj.get(privId)+" "+backupPublicKey;
                    }
                    keyData.append(backupPublicKey);
                    keyData.append("\n");
                }

            }
    
            if(!isOverWriteKeyFile){
                if (status.equalsIgnoreCase("Success")) {
                    try {
                        ScpClient scp = new ScpClient(ssh);
                        long user_id=Long.parseLong(userid);
                        // The remote file's content is appended after the generated lines.
                        // keyContentlist goes along with it in stored-command form.
                        keyData.append(SSHConnectionUtil.getInstance().getRemoteUserKeyFile(scp, hostName, path, user_id, keyContentlist, userName, null, null));
                        ssh.disconnect();  
                        sendMap.put("Status", "Success");
                        sendMap.put("filecontent", keyData.toString());  
                    }
                    catch (Exception ex) {
                        logger.log(Level.INFO, MessageFormat.format("Exception in getting authorized file from remote user:{0}@{1}",PKISecurityUtil.getInstance().getMaskedContent(userName),PKISecurityUtil.getInstance().getMaskedContent(hostName)), ex);
                        sendMap.put("Status", "Failed");
                        sendMap.put("filecontent", I18N.getMsg("pki.getauthfile.failed", new Object[0]));
                        // flag makes the finally block write the audit entry.
                        flag=true;
                        reason="pki.addcommand.getauthfile.failed";
                        key_params=userName + "::" + hostName;
                        auditMap.put("reason",reason);
                        auditMap.put("key_params",key_params);
                    }  

                }else{
                    // A failure with Level "End Box" is on the target host. Any other level is on
                    // an intermediate host, whose user and host are appended, giving key_params
                    // such as "u::h::u2@h2".
                    flag=true;
                    key_params=userName + "::" + hostName;
                    String level=conMap.get("Level").toString();
                    String reason1 = conMap.get("Reason").toString();

                    if(level.equals("End Box")){
                        
                        if(reason1.equalsIgnoreCase("Authentication Failure")){
                            sendMap.put("Status", "Failed");
                            sendMap.put("filecontent", I18N.getMsg("pki.getauthfile.authfail", new Object[0]));
                            reason="pki.getauthfile.failed.authentication";
                        }else if(reason1.equalsIgnoreCase("Connection Failure")){
                            sendMap.put("Status", "Failed");
                            sendMap.put("filecontent", I18N.getMsg("pki.getauthfile.confail", new Object[0]));
                            reason="pki.getauthfile.failed.connection";
                        }
                    }else{
                        // These overwrite the target's names, so later key_params carry the
                        // intermediate host's names.
                        userName=conMap.get("userName").toString();
                        hostName=conMap.get("hostName").toString();
                        key_params = key_params+"::"+userName+"@"+hostName;
                        if(reason1.equalsIgnoreCase("Authentication Failure")){
                            sendMap.put("Status", "Failed");
                            sendMap.put("filecontent", I18N.getMsg("pki.getauthfile.lsauthfail", new Object[0]));
                            reason="pki.getauthfile.failed.lsauthentication";
                        }else if(reason1.equalsIgnoreCase("Connection Failure")){
                            sendMap.put("Status", "Failed");
                            sendMap.put("filecontent", I18N.getMsg("pki.getauthfile.lsconfail", new Object[0]));
                            reason="pki.getauthfile.failed.lsconnection";
                        }
                    }
                
                    auditMap.put("reason",reason);
                    auditMap.put("key_params",key_params);
                }
            }else{
                    // Without a remote read the result is always "Success" and no audit is
                    // written.
                    sendMap.put("Status", "Success");
                    sendMap.put("filecontent", keyData.toString());
            }  
            
        }catch(Exception ex){
             logger.log(Level.INFO, "Exception in getAuthFile : ", ex);
             // This path reports "Failure", while connection and copy errors report "Failed";
             // callers telling success from error must treat both as failure.
             sendMap.put("Status", "Failure");
             sendMap.put("filecontent", I18N.getMsg("pki.getauthfile.failednotify", new Object[0]));
             flag=true;
             auditMap.put("reason","pki.addcommand.getauthfile.failed");
             auditMap.put("key_params",userName + "::" + hostName);
        }finally{
            // Successful reads are never audited.
            if(flag){
                AuditAPI.getInstance().populatePKIAudit(auditMap);
            }
        }
        return sendMap;
    }

    /**
     * Returns username, hostname, port, path and resource_id for the first mapping of userid. Any
     * failure is logged and yields an empty map, because the puts come only after every read.
     */
    public HashMap getSSHConnectionDetails(long userid) {
        HashMap sendMap = new HashMap();

        try {
            Row row;

            List list = new ArrayList();
            list.add("Resources");
            list.add("PKI_SSHResourceToUserMapping");
            list.add("SSHResourceInfo");

            Criteria ct = new Criteria(Column.getColumn("PKI_SSHResourceToUserMapping", "RESUSERID"), userid, 0);
            DataObject dobj = PKILookupUtil.getPersistence().get(list, ct);

            // A missing row in any of the three tables ends in the catch, so the map is never
            // partly filled.
            row = dobj.getFirstRow("PKI_SSHResourceToUserMapping");
            long resourceId = (Long)row.get("RESOURCEID");
            String userName = (String)row.get("USERNAME");
            String path = (String)row.get("DIR_PATH");

            row = dobj.getFirstRow("Resources");
            String resourceName = (String)row.get("RESOURCENAME");

            row = dobj.getFirstRow("SSHResourceInfo");
            int port = (Integer)row.get("PORT");

            sendMap.put("username", userName);
            sendMap.put("hostname", resourceName);
            sendMap.put("port", port);
            sendMap.put("path", path);
            sendMap.put("resource_id", resourceId);

            // User, host and path are masked before logging.
            logger.log(Level.INFO, MessageFormat.format("getSSHConnectionDetails : username:{0} resourceName:{1} port:{2} path:{3}",PKISecurityUtil.getInstance().getMaskedContent(userName),PKISecurityUtil.getInstance().getMaskedContent(resourceName),port,PKISecurityUtil.getInstance().getMaskedContent(path)));
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in getSSHConnectionDetails : ", ex);
        }

        return sendMap;
    }

    /**
     * This module does no work for GET, PUT or DELETE; these return at once.
     */
    @Override
    public void processGet(ApiRequestParams params) throws Exception {

    }
    @Override
    public void processPut(ApiRequestParams params) throws Exception {

    }
    @Override
    public void processDelete(ApiRequestParams params) throws Exception {

    }

    /**
     * Copies the private key file, the public key file, or both for one key into the remote user's
     * home. A null or empty file name skips that file. Errors inside the try are logged and
     * audited, not rethrown.
     */
    public void getKeyContentToCopyToUser(long userid,long resid,String userName,String resName,int port,String keyid,String privateKeyFileName,String publicKeyFileName,String loginName) throws IOException,Exception
    {
        InputStream publicKeyStream = null;
        InputStream privateKeyStream = null;
        // This runs before the try, so a non-numeric keyid reaches the caller with no audit entry.
        String keyName = SSHUtil.getInstance().getKeyNameForKeyId(Long.parseLong(keyid));
        String command = null;
        HashMap conMap =new HashMap();
        SshClient ssh=null;
        String status="Failure";
        boolean audit = false;
        HashMap auditMap=new HashMap();
        auditMap.put("userName", loginName);
        String reason = "pki.copykeyfile.failed";
        PKIOperations.AuditTypes operation = PKIOperations.AuditTypes.PUSH_KEYFILE_TO_USER;
        auditMap.put("operation",operation);
        // Audit parameters take the form keyName::userName::resName, with ::user@host added when
        // an intermediate host fails.
        String key_params = keyName+"::"+userName+"::"+resName;

        try{
            conMap = SSHConnectionUtil.getInstance().getSSHConnectionByCheckingLS(Long.toString(userid), Long.toString(resid),true,true,null);
            status=conMap.get("Status").toString();

            if (status.equalsIgnoreCase("Success")) {

                ssh=(SshClient)conMap.get("ssh");
            SelectQueryImpl queryImpl=new SelectQueryImpl(new Table("PKI_SSHPrivPubMappings"));
            queryImpl.addSelectColumn(new Column("PKI_SSHPrivPubMappings", "*"));
            queryImpl.addSelectColumn(new Column("PKI_SSHPrivPubKeys", "PRIVATEKEYID"));
            queryImpl.addSelectColumn(new Column("PKI_SSHPrivPubKeys", "PUBLICKEY"));
            queryImpl.addSelectColumn(new Column("PKI_SSHPrivPubKeys", "PRIVKEYPASSWORD"));
            queryImpl.addSelectColumn(new Column("PKI_SSHPrivPubKeys", "KEYNAME"));
            queryImpl.addSelectColumn(new Column("PKI_SSHPrivPubKeys", "COMMENTS"));
            queryImpl.addSelectColumn(new Column("PKI_SSHKeyBackup", "VERSION_ID"));
            queryImpl.addSelectColumn(new Column("PKI_SSHKeyBackup", "KEYID"));
            queryImpl.addSelectColumn(new Column("PKI_SSHKeyBackup", "PRIVATEKEY"));
            queryImpl.addSelectColumn(new Column("PKI_UserKeyCommand", "*"));
            queryImpl.addJoin(new Join( "PKI_SSHPrivPubMappings",  "PKI_SSHPrivPubKeys",new String[]{"PRIVATEKEYID"} , new String[]{"PRIVATEKEYID"} , 2));
            queryImpl.addJoin(new Join( "PKI_SSHPrivPubMappings",  "PKI_SSHKeyBackup", new String[]{"VERSION_ID"}, new String[]{"VERSION_ID"}, 2));
            queryImpl.addJoin(new Join( "PKI_SSHPrivPubMappings",  "PKI_UserKeyCommand", new String[]{"PRIVATEKEYID"}, new String[]{"KEY_ID"}, 1));
            Criteria userIdCrit=new Criteria(new Column("PKI_SSHPrivPubMappings", "REUSERID"), userid, 0);
            userIdCrit = userIdCrit.and(new Criteria(new Column("PKI_SSHPrivPubKeys", "PRIVATEKEYID"), keyid, 0));
            queryImpl.setCriteria(userIdCrit);
            DataObject data = PKILookupUtil.getPersistence().get(queryImpl);

            Iterator itr = data.getRows("PKI_SSHPrivPubMappings");
            // One target path serves both files.
            String path = SSHConnectionUtil.getInstance().getRemoteUserHomePath(userid, userName);
            String privateKeyContent = null;
            String keypassphrase = null;
            String keycomment = null;

            while( itr.hasNext() ){
                Row row = (Row)itr.next();

                String privId = row.get("PRIVATEKEYID").toString();
                long mappingVersionId = (Long)row.get("VERSION_ID");
                String passPhrase = KMPMgmtUtil.decryptPassword((String)data.getValue("PKI_SSHPrivPubKeys", "PRIVKEYPASSWORD", new Criteria(new Column("PKI_SSHPrivPubKeys", "PRIVATEKEYID"), privId, 0)));
                String comment = (String)data.getValue("PKI_SSHPrivPubKeys", "COMMENTS", new Criteria(new Column("PKI_SSHPrivPubKeys", "PRIVATEKEYID"), privId, 0));
    
                String keyContent=null;
                Criteria verCrit = new Criteria(new Column("PKI_SSHKeyBackup", "VERSION_ID"), mappingVersionId, 0);
                Row verRow = data.getRow("PKI_SSHKeyBackup", verCrit);
                keyContent = KMPMgmtUtil.decryptKey(verRow.get("PRIVATEKEY"));

                Criteria commandCriteria = new Criteria(new Column("PKI_UserKeyCommand", "KEY_ID"), privId, 0);
                commandCriteria = commandCriteria.and(new Criteria(new Column("PKI_UserKeyCommand", "USER_ID"), userid, 0));
                row = data.getRow("PKI_UserKeyCommand", commandCriteria);

                // The query already limits rows to keyid, but this string match also needs keyid
                // in the same decimal form as the stored id: "0012" parses to 12 for the query yet
                // fails here. With no match, privateKeyContent stays null and the copy below
                // throws into the catch.
                if (privId.equals(keyid)) {

                    if (row != null) {
                        command = (String) row.get("COMMAND");
                    }
                    privateKeyContent = keyContent;
                    keypassphrase = passPhrase;
                    keycomment = comment;
                }
            }
            ScpClient scp = new ScpClient(ssh);

            if(privateKeyFileName!=null && !privateKeyFileName.equals("")){
                privateKeyStream = new ByteArrayInputStream(privateKeyContent.getBytes("UTF-8"));
                // The size passed is the char count, which equals the UTF-8 byte count only while
                // the content is ASCII.
                SSHConnectionUtil.getInstance().connectAndCopyKeyFileToUser(loginName,scp,ssh,privateKeyContent.length(),privateKeyStream,path,userName,resName,privateKeyFileName,keyName);
            }

            if(publicKeyFileName!=null && !publicKeyFileName.equals("")){

                String publicKeyContent = GenerateSSHKey.getInstance().getPublicKeyFromPrivateKey(privateKeyContent, keypassphrase, keycomment);
                // The stored command is used as the prefix here, not a prefix from the request.
                if(command!=null){
                    publicKeyContent=command +" "+publicKeyContent;
                }

                publicKeyStream = new ByteArrayInputStream(publicKeyContent.getBytes("UTF-8"));

                SSHConnectionUtil.getInstance().connectAndCopyKeyFileToUser(loginName,scp, ssh, publicKeyContent.length(), publicKeyStream, path, userName, resName, publicKeyFileName, keyName);
            }
            // The session is closed only after both copies have run.
            ssh.disconnect();
            }else{
                audit = true;
                String level=conMap.get("Level").toString();
                String reason1 = conMap.get("Reason").toString();

                if(level.equals("End Box")){
                    if(reason1.equalsIgnoreCase("Authentication Failure")){
                       reason="pki.copykeyfile.authfailed"; 
                    }else if(reason1.equalsIgnoreCase("Connection Failure")){
                       reason="pki.copykeyfile.connfailed"; 
                    }
                }else{
                    userName=conMap.get("userName").toString();
                    String hostName=conMap.get("hostName").toString();
                    key_params = key_params + "::" +userName+"@"+hostName; 
                    if(reason1.equalsIgnoreCase("Authentication Failure")){
                       reason="pki.copykeyfile.lsauthfailed"; 
                    }else if(reason1.equalsIgnoreCase("Connection Failure")){
                       reason="pki.copykeyfile.connfailed"; 
                    }
                }
            }
            
        }catch(Exception ex){
             logger.log(Level.INFO, "Exception in getKeyContentToCopyToUser : ", ex);
             // reason keeps its initial value, so exceptions are audited as
             // "pki.copykeyfile.failed".
             audit = true;
        }finally{
             // Closing a ByteArrayInputStream has no effect, so these calls cannot raise the
             // declared IOException.
             if(privateKeyStream != null){
               privateKeyStream.close();
             }

             if(publicKeyStream != null){
               publicKeyStream.close();
             }

             if(audit){
                auditMap.put("reason",reason);
                auditMap.put("key_params",key_params);
                AuditAPI.getInstance().populatePKIAudit(auditMap); 
            }
        }
    }

}

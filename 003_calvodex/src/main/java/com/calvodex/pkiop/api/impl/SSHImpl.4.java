package com.calvodex.pkiop.api.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pki.api.RESTApiModule;
import com.calvodex.pki.api.impl.AuditAPI;
import com.calvodex.pki.audit.PKIOperations;
import com.calvodex.pki.framework.KMPMgmtUtil;
import com.calvodex.pki.security.PKISecurityUtil;
import com.calvodex.pki.util.PKILookupUtil;
import com.calvodex.pkiop.ssh.util.SSHConnectionUtil;
import com.maverick.ssh.SshAuthentication;
import com.maverick.ssh.SshClient;
import com.sshtools.scp.ScpClient;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class SSHImpl implements RESTApiModule {
    
    private static Logger logger = Logger.getLogger(SSHImpl.class.getName());
    private static final String FAILED                                          = "Failed";
    private static final String AUTHENTICATION_FAILURE                          = "Authentication Failure";
    private static final String PKI_GETAUTHFILE_FAILEDNOTIFY                    = "pki.getauthfile.failednotify";
    private static final String PKI_GETAUTHFILE_AUTHFAIL                        = "pki.getauthfile.authfail";
    private static final String PKI_GETAUTHFILE_LSAUTHFAIL                      = "pki.getauthfile.lsauthfail";
    private static final String KEY_STR                                         ="keyContent";
    
    private static final String PKI_ADDCOMMAND_SUCCESSNOTIFY                    = "pki.addcommand.successnotify";
    private static final String UNIX_PASSWORD_SUCCESS                           = "Success";
    private static final String PKI_ADDCOMMAND_FAILNOTIFY                       = "pki.addcommand.failnotify";
    private static final String PKI_ADDCOMMAND_FAIL                             = "pki.addcommand.fail";
    private static final String PKI_ADDCOMMAND_SUCCESS_FILE                     = "pki.addcommand.success.file";
    private static final String PKI_ADDCOMMAND_FAIL_FILE                        = "pki.addcommand.fail.file";
    private static final String PKI_GETAUTHFILE_FAILED_AUTHENTICATION           = "pki.getauthfile.failed.authentication";
    private static final String PKI_GETAUTHFILE_FAILED_LSCONNECTION             = "pki.getauthfile.failed.lsconnection";
    private static final String KEY_NAME                                        = "KEYNAME";
    private static final String PKI_SSH_PRIV_PUB_MAPPINGS                       = "PKI_SSHPrivPubMappings";
    private static final String PKI_SSH_PRIV_PUB_KEYS                           = "PKI_SSHPrivPubKeys";
    private static final String PRIVATE_KEY_ID                                  = "PRIVATEKEYID";
    private static final String PKI_USER_KEY_COMMAND                            = "PKI_UserKeyCommand";
    private static final String PKI_SSH_KEY_BACKUP                              = "PKI_SSHKeyBackup";
    private static final String REUSERID                                        = "REUSERID";
    private static final String VERSION_ID                                      = "VERSION_ID";
    
    public HashMap getAuthKeyFile(String userid) {
        HashMap sendMap = new HashMap();
        String keyFile = null;
        String userName = null;
        String hostName = null;
        String path = null;
        SshClient ssh = null;
        String resid = null;
        int port = 0;
        StringBuilder keyData = new StringBuilder();
        String Status = "Failure";
        try {
            // The failure status and message are preset so that any exception, or an unrecognised
            // failure reason, still returns a complete failure response.
            sendMap.put("Status", FAILED);
            sendMap.put("Message", I18N.getMsg(PKI_GETAUTHFILE_FAILEDNOTIFY));
            HashMap conMap = getSSHConnectionDetails(Long.parseLong(userid));
            userName = (String) conMap.get("username");
            hostName = (String) conMap.get("hostname");
            port = (Integer) conMap.get("port");
            path = (String) conMap.get("path");
            resid = conMap.get("resource_id").toString();
            // The stored connection details have already been read, so this map now holds only the
            // connection attempt's result.
            conMap = SSHConnectionUtil.getInstance().getSSHConnectionByCheckingLS(userid, resid, true, true, null);
            Status = conMap.get("Status").toString();
            if (Status.equals("Success")) {
                ssh = (SshClient) conMap.get("ssh");
                try {
                    ScpClient scp = new ScpClient(ssh);
                    long user_id = Long.parseLong(userid);
                    keyData = SSHConnectionUtil.getInstance().getRemoteUserKeyFile(scp, hostName, path, user_id, null, userName, null, null);
                    // The session is closed as soon as the file content is in memory, and the
                    // parsing below works offline.
                    ssh.disconnect();
                    keyFile = keyData.toString();
                    String[] keys = keyFile.split("\n");
                    HashMap keyMap = SSHConnectionUtil.getInstance().getPublicKeysForAuthorizedKeys(Long.parseLong(userid));
                    HashMap keyContent = (HashMap) keyMap.get(KEY_STR);
                    HashMap keyNames = (HashMap) keyMap.get("keyNames");
                    String innerHtml = "";

                    // Lines whose key type and body match a managed key are highlighted with the key's name
                    for(int i = 0; i < keys.length; i++){
                        // Lines are joined with newlines so the returned HTML keeps the file's
                        // line structure.
                        if(i > 0) innerHtml += "\n";
                        // Only the first two whitespace-separated tokens are compared, so "ssh-rsa
                        // AAAAB3 user@pc" matches on "ssh-rsa AAAAB3" and the trailing comment is
                        // ignored.
                        String[] keyParts = keys[i].split("\\s+");
                        String actualKey = "";
                        if(keyParts.length == 1){
                            actualKey = keyParts[0];
                        }else if(keyParts.length >= 2){
                            actualKey = keyParts[0] + " " + keyParts[1];
                        }else{
                            actualKey = keys[i];
                        }

                        if(keyContent.containsKey(actualKey)){
                            String key_id = keyContent.get(actualKey).toString();
                            // Every matched key id needs an entry in keyNames. A missing name
                            // throws, and the whole fetch is reported as failed.
                            String key_name = keyNames.get(key_id).toString();
                            // The key name is encoded for an attribute context and the line for
                            // element text, because the result is returned as HTML.
                            innerHtml += "<span class='highlightedtext' title=\"" + IAMEncoder.encodeHTMLAttribute(key_name) + "\">" + IAMEncoder.encodeHTML(keys[i]) + "</span>";
                        } else {
                            innerHtml += "<span>"+IAMEncoder.encodeHTML(keys[i])+"</span>";
                        }
                    }

                    sendMap.put("Status", "Success");
                    sendMap.put("keyFile", innerHtml);
                    sendMap.put("Message", I18N.getMsg("pki.authkey.remoteuser.successs"));

                } catch (Exception ex) {
                     logger.log(Level.INFO, MessageFormat.format("Exception in getting authorized file from remote user:{0}@{1}",PKISecurityUtil.getInstance().getMaskedContent(userName),PKISecurityUtil.getInstance().getMaskedContent(hostName)), ex);
                     sendMap.put("Status", FAILED);
                     sendMap.put("Message", I18N.getMsg(PKI_GETAUTHFILE_FAILEDNOTIFY));
                 } 
            } else {
                // An "End Box" failure selects the plain messages, and any other level selects the
                // ls variants. Reasons other than the two named ones keep the preset message.
                String level = conMap.get("Level").toString();
                String reason1 = conMap.get("Reason").toString();
                if (level.equals("End Box")) {
                    if(reason1.equalsIgnoreCase(AUTHENTICATION_FAILURE)){
                        sendMap.put("Status", FAILED);
                        sendMap.put("Message", I18N.getMsg(PKI_GETAUTHFILE_AUTHFAIL));
                    }else if(reason1.equalsIgnoreCase("Connection Failure")){
                        sendMap.put("Status", FAILED);
                        sendMap.put("Message", I18N.getMsg("pki.getauthfile.confail"));
                    }
                } else {
                    if(reason1.equalsIgnoreCase(AUTHENTICATION_FAILURE)){
                        sendMap.put("Status", FAILED);
                        sendMap.put("Message", I18N.getMsg(PKI_GETAUTHFILE_LSAUTHFAIL));
                    }else if(reason1.equalsIgnoreCase("Connection Failure")){
                        sendMap.put("Status", FAILED);
                        sendMap.put("Message", I18N.getMsg("pki.getauthfile.lsconfail"));
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in SSHImpl getAuthKeyFile:", ex);
        }
        return sendMap;
    }

    public HashMap pushAuthFile(String userid, String keyids, String commandsjson, String jsonStr, String loginName) throws Exception {
        JSONObject jobj = new JSONObject(jsonStr);
        String filecontent = (String) jobj.get("FILE_CONTENT");
        // Parsing and the connection-detail lookup run before the try block, so failures here
        // propagate to the caller and no audit record is written.
        InputStream stream = new ByteArrayInputStream(filecontent.getBytes("UTF-8"));
        JSONObject cobj = new JSONObject();
        JSONArray commandObjects = new JSONArray(commandsjson);
        // All command objects are merged into one JSON object, and a later duplicate key
        // overwrites an earlier one, e.g. [{"5":"ls"},{"5":"pwd"}] gives {"5":"pwd"}.
        for (int i = 0; i < commandObjects.length(); i++) {
            JSONObject obj = (JSONObject) commandObjects.get(i);
            java.util.Iterator itr = obj.keys();
            while (itr.hasNext()) {
                String key = (String) itr.next();
                cobj.put(key, obj.get(key));
            }
        }
        String status = "Failure";
        HashMap auditMap = new HashMap<String, String>();
        HashMap sendMap = new HashMap();
        HashMap conMap = getSSHConnectionDetails(Long.parseLong(userid));
        String userName = (String) conMap.get("username");
        String hostName = (String) conMap.get("hostname");
        String path = (String) conMap.get("path");
        String resid = conMap.get("resource_id").toString();
        PKIOperations.AuditTypes operation = PKIOperations.AuditTypes.ADD_COMMAND;
        String message = I18N.getMsg(PKI_ADDCOMMAND_FAILNOTIFY);
        String key_params = userName + "::" + hostName;
        auditMap.put("operation", operation);
        auditMap.put("userName", loginName);
        auditMap.put("reason", PKI_ADDCOMMAND_FAIL);
        try {
            conMap = SSHConnectionUtil.getInstance().getSSHConnectionByCheckingLS(userid, resid, true, true, null);
            status = conMap.get("Status").toString();
            if (status.equals(UNIX_PASSWORD_SUCCESS)) {
                SshClient ssh = (SshClient) conMap.get("ssh");
                ScpClient scp = new ScpClient(ssh);
                long user_id = Long.parseLong(userid);
                if (SSHConnectionUtil.getInstance().putKeyFileToRemoteUser(scp, filecontent.length(), stream, path, ssh, user_id, hostName, userName)) {
                    // Command mappings are updated only after the file has been written remotely.
                    // Because the success reason and message are set after this call, an exception
                    // here leaves the failure values in the audit and the response.
                    updateUserKeyCommand(cobj, userid, keyids, userName, hostName, loginName);
                    auditMap.put("reason", PKI_ADDCOMMAND_SUCCESS_FILE);
                    message = I18N.getMsg(PKI_ADDCOMMAND_SUCCESSNOTIFY);
                } else {
                    status = "Failure";
                    auditMap.put("reason", PKI_ADDCOMMAND_FAIL_FILE);
                } 
            } else {
                status = "Failure";
                String level = conMap.get("Level").toString();
                String reason = conMap.get("Reason").toString();
                if (level.equals("End Box")) {
                    if(reason.equalsIgnoreCase(AUTHENTICATION_FAILURE)){
                        auditMap.put("reason", PKI_GETAUTHFILE_FAILED_AUTHENTICATION);
                    }else if(reason.equalsIgnoreCase("Connection Failure")){
                        auditMap.put("reason", "pki.getauthfile.failed.connection");
                    }
                } else {
                    // Here the failure is not at the end box, so the reported user and host come
                    // from the connection result. They are appended to the audit key, e.g.
                    // "alice::db1" becomes "alice::db1::bob@gw".
                    userName = conMap.get("userName").toString();
                    hostName = conMap.get("hostName").toString();
                    key_params = key_params + "::" +userName+"@"+hostName;
                    if(reason.equalsIgnoreCase(AUTHENTICATION_FAILURE)){
                        auditMap.put("reason", "pki.getauthfile.failed.lsauthentication");
                    }else if(reason.equalsIgnoreCase("Connection Failure")){
                        auditMap.put("reason", PKI_GETAUTHFILE_FAILED_LSCONNECTION);
                    }
                }
            }
        } catch (Exception ex) {
            status = "Failure";
            logger.log(Level.INFO, "Exception in pushAuthFile : ", ex);
        } finally {
            auditMap.put("key_params", key_params);
            AuditAPI.getInstance().populatePKIAudit(auditMap);
        }
        sendMap.put("Status", status);
        sendMap.put("Message", message);
        return sendMap;
    }

    /**
     * Tries each private key mapped to this remote user and returns the first client that
     * authenticated and is still connected. If no key succeeds, the client is returned
     * unauthenticated, or null if the connection could not be opened, so callers must check its
     * state.
     */
    public SshClient getSshClientWithAuthByKey(String userid, String userName, String hostName, int port, SshClient sshClient) {
        SshClient ssh = sshClient;
        boolean isAuthenticate = false;
        SshAuthentication sshAuth = null;
        try {
            if (ssh == null) {
                ssh = SSHConnectionUtil.getInstance().getSSHConnection(hostName, port, userName, true);
            }
            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table(PKI_SSH_PRIV_PUB_MAPPINGS));
            queryImpl.addSelectColumn(new Column(PKI_SSH_PRIV_PUB_MAPPINGS, "*"));
            queryImpl.addSelectColumn(new Column(PKI_SSH_PRIV_PUB_KEYS, PRIVATE_KEY_ID));
            queryImpl.addSelectColumn(new Column(PKI_SSH_PRIV_PUB_KEYS, "PUBLICKEY"));
            queryImpl.addSelectColumn(new Column(PKI_SSH_PRIV_PUB_KEYS, "PRIVKEYPASSWORD"));
            queryImpl.addSelectColumn(new Column(PKI_SSH_PRIV_PUB_KEYS, KEY_NAME));
            queryImpl.addSelectColumn(new Column(PKI_SSH_PRIV_PUB_KEYS, "COMMENTS"));
            queryImpl.addSelectColumn(new Column(PKI_SSH_PRIV_PUB_KEYS, "ENCRYPTION_TYPE"));
            queryImpl.addSelectColumn(new Column(PKI_SSH_KEY_BACKUP, VERSION_ID));
            queryImpl.addSelectColumn(new Column(PKI_SSH_KEY_BACKUP, "KEYID"));
            queryImpl.addSelectColumn(new Column(PKI_SSH_KEY_BACKUP, "PRIVATEKEY"));
            queryImpl.addSelectColumn(new Column(PKI_USER_KEY_COMMAND, "*"));
            queryImpl.addJoin(new Join(PKI_SSH_PRIV_PUB_MAPPINGS, PKI_SSH_PRIV_PUB_KEYS, new String[]{PRIVATE_KEY_ID}, new String[]{PRIVATE_KEY_ID}, 1));
            queryImpl.addJoin(new Join(PKI_SSH_PRIV_PUB_MAPPINGS, PKI_SSH_KEY_BACKUP, new String[]{VERSION_ID}, new String[]{VERSION_ID}, 1));
            queryImpl.addJoin(new Join(PKI_SSH_PRIV_PUB_MAPPINGS, PKI_USER_KEY_COMMAND, new String[]{PRIVATE_KEY_ID}, new String[]{"KEY_ID"}, 1));
            Criteria userIdCrit = new Criteria(new Column(PKI_SSH_PRIV_PUB_MAPPINGS, REUSERID), userid, 0);
            queryImpl.setCriteria(userIdCrit);
            DataObject data = PKILookupUtil.getPersistence().get(queryImpl);
            Iterator itr = data.getRows(PKI_SSH_PRIV_PUB_MAPPINGS);
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                String privId = row.get(PRIVATE_KEY_ID).toString();
                // The value must be a Long. Any other type throws, and the unauthenticated client
                // is returned.
                long mappingVersionId = (long) row.get(VERSION_ID);

                String encPassPhrase = (String)data.getValue(PKI_SSH_PRIV_PUB_KEYS, "PRIVKEYPASSWORD", new Criteria(new Column(PKI_SSH_PRIV_PUB_KEYS, PRIVATE_KEY_ID), privId, 0));
                String passPhrase = KMPMgmtUtil.decryptPassword(encPassPhrase);

                Criteria verCrit = new Criteria(new Column(PKI_SSH_KEY_BACKUP, VERSION_ID), mappingVersionId, 0);
                // This is the backup version pinned by the mapping. If no row matches, a null
                // pointer is raised and the loop ends through the catch.
                Row verRow = data.getRow(PKI_SSH_KEY_BACKUP, verCrit);
                String keyContent = KMPMgmtUtil.decryptKey(verRow.get("PRIVATEKEY"));

                // Keys bound to a command for this user are not used for authentication
                Criteria commandCriteria = new Criteria(new Column(PKI_USER_KEY_COMMAND, "KEY_ID"), privId, 0);
                commandCriteria = commandCriteria.and(new Criteria(new Column(PKI_USER_KEY_COMMAND, "USER_ID"), userid, 0));
                row = data.getRow(PKI_USER_KEY_COMMAND, commandCriteria);
                if (row != null || isAuthenticate) {
                    continue;
                }
                sshAuth = SSHConnectionUtil.getInstance().getSshKeyAuthentication(keyContent, passPhrase);
                // Authentication must return 1 and the client must still be connected. Otherwise
                // the next key is tried on the same client.
                if (ssh.authenticate(sshAuth) == 1) {
                    if (ssh.isConnected()) {
                        isAuthenticate = true;
                        return ssh;
                    }
                }
            }
            // Reached when every key was skipped or rejected.
            return ssh;
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in SSHImpl getSshClientWithAuthByKey:", ex);
        }
        return ssh;
    }

}

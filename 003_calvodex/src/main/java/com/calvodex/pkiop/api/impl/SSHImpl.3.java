package com.calvodex.pkiop.api.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.passtrix.pki.PKIDataProcessor;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.pki.admin.usermgmt.UserManagementUtil;
import com.calvodex.pki.api.RESTApiModule;
import com.calvodex.pki.api.impl.AuditAPI;
import com.calvodex.pki.audit.PKIOperations;
import com.calvodex.pki.framework.KMPMgmtUtil;
import com.calvodex.pki.landingserver.LandingServerAPI;
import com.calvodex.pki.security.PKISecurityUtil;
import com.calvodex.pki.util.PKILookupUtil;
import com.calvodex.pkiop.ssh.PKILinuxUtil;
import com.calvodex.pkiop.ssh.util.SSHConnectionUtil;
import com.maverick.ssh.SshClient;
import com.sshtools.publickey.SshPrivateKeyFileFactory;
import com.sshtools.scp.ScpClient;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * REST module for SSH resources: deleting resources, classifying stored keys, per-key forced
 * commands, gathering login credentials and rewriting a user's authorized keys file. Most
 * operations write an audit entry through AuditAPI.
 */
public class SSHImpl implements RESTApiModule {
    private static Logger logger = Logger.getLogger(SSHImpl.class.getName());

    /**
     * Resources handled by the landing server API are excluded first, and only the remaining ids
     * in "rids" are deleted. The method returns a JSON object with "Status" and "Message".
     */
    public JSONObject deleteResources(String[] res_ids, boolean isDeleteWithoutDisassociation, String loginName) throws Exception {
        JSONObject jobj = new JSONObject();
        String msg = "";
        long loginId = UserManagementUtil.getUserId(loginName);
        PKIOperations.AuditTypes operation = PKIOperations.AuditTypes.DELETE_SSH_RESOURCES;
        String reason = "";
        String result = "";
        HashMap auditMap = new HashMap();
        auditMap.put("userName", loginName);
        auditMap.put("operation", operation);
        try {
            PKILookupUtil.getPersistence();
            String user_ids = null;
            HashMap lsMap = LandingServerAPI.getInstance().excludeLSRidDelete(res_ids, loginName);
            String[] resArr = (String[]) lsMap.get("rids");
            // A single empty or null element counts as no resources, which covers an id list split
            // from an empty string. The message from the landing server check is returned as is.
            if (resArr == null || resArr.length == 0 || resArr.length == 1 && (resArr[0] == null || resArr[0].equals(""))) {
                jobj.put("Status", "Failed");
                jobj.put("Message", lsMap.get("Message"));
                return jobj;
            }
            Criteria criteria = new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESOURCEID"), (Object) resArr, 8);
            criteria = criteria.and(new Criteria(new Column("PKI_SSHResourceToUserMapping", "IS_ASSOCIATED"), (Object) "1", 0));
            DataObject dobj = PKILookupUtil.getPersistence().get("PKI_SSHResourceToUserMapping", criteria);
            // When disassociation is wanted and users are still associated, their RESUSERIDs are
            // joined with commas (for example "5,9") and handed to deleteResourceUser together
            // with the resources.
            if (!isDeleteWithoutDisassociation && !dobj.isEmpty()) {
                Row row;
                Iterator itr = dobj.getRows("PKI_SSHResourceToUserMapping");
                while (itr.hasNext()) {
                    row = (Row) itr.next();
                    if (user_ids != null) {
                        user_ids = user_ids + "," + row.get("RESUSERID");
                        continue;
                    }
                    user_ids = row.get("RESUSERID").toString();
                }
                HashMap map = SSHImpl.getInstance().deleteResourceUser(user_ids, resArr, loginName);
                // If another disassociation is already running, the request fails and is audited,
                // and the method returns before the login user mapping below is cleared.
                if (map.get("Message").equals(I18N.getMsg("pki.keydisassociation.alreadyOneProcessIsInProgress", new Object[0]))) {
                    msg = I18N.getMsg("pki.keydisassociation.alreadyOneProcessIsInProgress", new Object[0]);
                    jobj.put("Message", msg);
                    jobj.put("Status", "Failed");
                    reason = "resource.deletion.failed.previousProcessInProgress";
                    auditMap.put("reason", reason);
                    AuditAPI.getInstance().populatePKIAudit(auditMap);
                    return jobj;
                }
            } else {
                reason = "";
                result = SSHImpl.getInstance().deleteResourcesWithoutDisassociation(resArr);
                auditMap.put("key_params", result);
                reason = "resource.deletion.success";
                auditMap.put("reason", reason);
                AuditAPI.getInstance().populatePKIAudit(auditMap);
                jobj.put("Status", "Success");
                jobj.put("Message", "Deleted Successfully");
            }
            // Reached on both branches unless the early return above was taken.
            SSHImpl.getInstance().removeEntryFromResUserToLoginUserMap(loginId);
        } catch (Exception ex) {
            reason = "resource.deletion.failed";
            auditMap.put("reason", reason);
            logger.log(Level.INFO, "Exception in resource deletion:", ex);
            AuditAPI.getInstance().populatePKIAudit(auditMap);
            jobj.put("Status", "Failed");
            jobj.put("Message", "Delete Operation failed");
        }
        return jobj;
    }

    /**
     * Returns "key" ("private" or "public"), "keyType" and "keyName" for a stored key. The user id
     * passed to the lookup is always 0.
     */
    public static HashMap getPublicOrPrivateKeyWithKeyType(long keyId) {
        String key = "";
        HashMap map = new HashMap();
        long userId = 0L;
        HashMap keyMap = PKILinuxUtil.getPrivKeyString(keyId, userId);
        String privateKey = (String) keyMap.get("privateKey");
        String publicKey = (String) keyMap.get("publicKey");
        try {
            // Content that parses as a private key file is a private key; anything else is treated as public
            SshPrivateKeyFileFactory.parse(privateKey.getBytes());
            key = "private";
        } catch (Exception ex) {
            key = "public";
        }
        map.put("key", key);
        map.put("keyType", (String) keyMap.get("keyType"));
        map.put("keyName", (String) keyMap.get("keyName"));
        return map;
    }

    /**
     * Same classification as getPublicOrPrivateKeyWithKeyType, returning only "private" or
     * "public".
     */
    public static String checkPublicOrPrivateKey(long keyId) {
        String key = "";
        long userId = 0L;
        HashMap keyMap = PKILinuxUtil.getPrivKeyString(keyId, userId);
        String privateKey = (String) keyMap.get("privateKey");
        String publicKey = (String) keyMap.get("publicKey");
        try {
            SshPrivateKeyFileFactory.parse(privateKey.getBytes());
            key = "private";
        } catch (Exception ex) {
            key = "public";
        }
        return key;
    }

    /**
     * Deletes the commands stored for this user on the given key ids. A non-numeric id throws
     * before the query runs, so nothing is deleted and the exception is only logged.
     */
    public void deleteUserKeyCommand(long userid, String[] keys) {
        try {
            long[] key_ids = new long[keys.length];
            for (int i = 0; i < keys.length; ++i) {
                key_ids[i] = Long.parseLong(keys[i]);
            }
            Criteria criteria = new Criteria(new Column("PKI_UserKeyCommand", "USER_ID"), (Object) userid, 0);
            criteria = criteria.and(new Criteria(new Column("PKI_UserKeyCommand", "KEY_ID"), (Object) key_ids, 8));
            DataObject dobj = PKILookupUtil.getPersistence().get("PKI_UserKeyCommand", criteria);
            dobj.deleteRows("PKI_UserKeyCommand", criteria);
            PKILookupUtil.getPersistence().update(dobj);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in deleteUserKeyCommand : ", ex);
        }
    }

    /**
     * Associated keys whose content no longer appears as a substring of the edited file are
     * collected for disassociation. For example, if keys 3 and 7 are associated and the file
     * contains only key 3's text, the result is {"confirm": name of key 7, "keyids": "7"}. The
     * file is not written in that case, so the caller has to confirm first.
     */
    public HashMap pushEditAuthFile(String userid, String fileContent, String loginName) {
        HashMap keyMap = SSHConnectionUtil.getInstance().getPublicKeysForAuthorizedKeys(Long.parseLong(userid));
        HashMap keyContent = (HashMap) keyMap.get("keyContent");
        HashMap keyNames = (HashMap) keyMap.get("keyNames");
        String keynames = null;
        String disKeyIds = null;
        Iterator it = keyContent.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            String key = (String) entry.getKey();
            if (fileContent.contains(key)) continue;
            if (disKeyIds == null) {
                disKeyIds = entry.getValue().toString();
                keynames = keyNames.get(entry.getValue().toString()).toString();
                continue;
            }
            disKeyIds = disKeyIds + "," + entry.getValue().toString();
            keynames = keynames + "," + keyNames.get(entry.getValue().toString()).toString();
        }
        HashMap map = new HashMap();
        if (disKeyIds != null) {
            map.put("confirm", keynames);
            map.put("keyids", disKeyIds);
        } else {
            // Every associated key is still present, so the file is written with no keys to
            // disassociate.
            map = this.putKeyAuthFile(userid, fileContent, disKeyIds, loginName);
        }
        return map;
    }

    /**
     * cobj maps each key id to a command. A non-empty value adds the command or replaces the
     * existing one. An empty value deletes the existing command. Every id in keyids must be
     * present in cobj and in PKI_SSHPrivPubKeys. Otherwise the exception is thrown inside the
     * loop, both updates below are skipped, and no change is persisted, although audit entries
     * already written for earlier ids remain.
     */
    public void updateUserKeyCommand(JSONObject cobj, String userid, String keyids, String username, String hostname, String loginName) {
        String[] key_ids = keyids.split(",");
        String keyid = null;
        Row row = null;
        HashMap auditMap = new HashMap();
        auditMap.put("userName", loginName);
        PKIOperations.AuditTypes operation = PKIOperations.AuditTypes.ADD_COMMAND;
        String reason = "";
        String key_params = "";
        try {
            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("PKI_SSHPrivPubKeys"));
            queryImpl.addSelectColumn(new Column("PKI_SSHPrivPubKeys", "*"));
            queryImpl.addSelectColumn(new Column("PKI_UserKeyCommand", "*"));
            queryImpl.addJoin(new Join("PKI_SSHPrivPubKeys", "PKI_UserKeyCommand", new String[]{"PRIVATEKEYID"}, new String[]{"KEY_ID"}, 1));
            Criteria criteria = new Criteria(new Column("PKI_SSHPrivPubKeys", "PRIVATEKEYID"), (Object) key_ids, 8);
            queryImpl.setCriteria(criteria);
            DataObject robj = PKILookupUtil.getPersistence().get(queryImpl);
            DataObject wobj = new WritableDataObject();
            for (int i = 0; i < key_ids.length; ++i) {
                keyid = key_ids[i];
                criteria = new Criteria(new Column("PKI_SSHPrivPubKeys", "PRIVATEKEYID"), (Object) keyid, 0);
                String keyname = robj.getValue("PKI_SSHPrivPubKeys", "KEYNAME", criteria).toString();
                criteria = new Criteria(new Column("PKI_UserKeyCommand", "KEY_ID"), (Object) keyid, 0);
                criteria = criteria.and(new Criteria(new Column("PKI_UserKeyCommand", "USER_ID"), (Object) userid, 0));
                row = robj.getRow("PKI_UserKeyCommand", criteria);
                if (row != null) {
                    if (!cobj.get(keyid).equals("")) {
                        String oldcommand = (String) row.get("COMMAND");
                        String newcommand = (String) cobj.get(keyid);
                        row.set("COMMAND", cobj.get(keyid));
                        row.set("CREATED_BY", (Object) loginName);
                        robj.updateRow(row);
                        // Rewriting the same command still updates CREATED_BY, but it is audited
                        // only when the text changes.
                        if (!oldcommand.equals(newcommand)) {
                            key_params = cobj.get(keyid) + "::" + keyname + "::" + username + "::" + hostname;
                            operation = PKIOperations.AuditTypes.UPDATE_COMMAND;
                            reason = "pki.addcommand.update";
                            auditMap.put("operation", operation);
                            auditMap.put("reason", reason);
                            auditMap.put("key_params", key_params);
                            AuditAPI.getInstance().populatePKIAudit(auditMap);
                        }
                    } else {
                        String command = (String) row.get("COMMAND");
                        key_params = command + "::" + keyname + "::" + username + "::" + hostname;
                        operation = PKIOperations.AuditTypes.DELETE_COMMAND;
                        reason = "pki.addcommand.delete";
                        auditMap.put("operation", operation);
                        auditMap.put("reason", reason);
                        auditMap.put("key_params", key_params);
                        AuditAPI.getInstance().populatePKIAudit(auditMap);
                        robj.deleteRow(row);
                    }
                } else if (!cobj.get(keyid).equals("")) {
                    Row nrow = new Row("PKI_UserKeyCommand");
                    nrow.set("KEY_ID", (Object) keyid);
                    nrow.set("USER_ID", (Object) userid);
                    nrow.set("COMMAND", cobj.get(keyid));
                    nrow.set("CREATED_BY", (Object) loginName);
                    wobj.addRow(nrow);
                    // Audit key_params take the form "command::keyname::username::hostname".
                    key_params = cobj.get(keyid) + "::" + keyname + "::" + username + "::" + hostname;
                    operation = PKIOperations.AuditTypes.ADD_COMMAND;
                    reason = "pki.addcommand.add";
                    auditMap.put("operation", operation);
                    auditMap.put("reason", reason);
                    auditMap.put("key_params", key_params);
                    AuditAPI.getInstance().populatePKIAudit(auditMap);
                }
            }
            // Existing rows live in robj and new rows in wobj, so both have to be persisted.
            // Nothing is written until every key id has been processed.
            PKILookupUtil.getPersistence().update(robj);
            PKILookupUtil.getPersistence().update(wobj);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in updateUserKeyCommand : ", ex);
        }
    }

    /**
     * Gathers credentials for logging in to a resource, in this order: the user's PKI account
     * password, the user's stored resource credential, the admin credential (only for rootLogin
     * when the user is not the admin), and the PKI account of the row matched at the end. Each
     * entry holds "userName", "password" and "isKey" set to false. On an unknown resource or any
     * exception, the result is an empty or partial list.
     */
    public ArrayList getUserCredentials(long userid, long resid, boolean rootLogin) {
        ArrayList list = new ArrayList();
        Row row = null;
        DataObject doi = null;
        SelectQueryImpl queryImpl = null;
        Criteria criteria = null;
        boolean rootUser = true;
        try {
            queryImpl = new SelectQueryImpl(new Table("PKI_SSHResourceToUserMapping"));
            queryImpl.addSelectColumn(new Column("PKI_SSHResourceToUserMapping", "RESUSERID"));
            queryImpl.addSelectColumn(new Column("PKI_SSHResourceToUserMapping", "RESOURCEID"));
            queryImpl.addSelectColumn(new Column("PKI_SSHResourceToUserMapping", "ISADMIN"));
            queryImpl.addSelectColumn(new Column("PKIResourceCredentials", "*"));
            queryImpl.addJoin(new Join("PKI_SSHResourceToUserMapping", "PKIResourceCredentials", new String[]{"RESUSERID"}, new String[]{"RESUSERID"}, 1));
            criteria = new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESOURCEID"), (Object) resid, 0);
            queryImpl.setCriteria(criteria);
            doi = PKILookupUtil.getPersistence().get(queryImpl);
            if (!doi.isEmpty()) {
                criteria = new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESUSERID"), (Object) userid, 0);
                String[] pmp_userpassword = PKIDataProcessor.getPasswordForPKIAccount(userid);
                // Index 0 is the user name and index 1 is the password. Only a non-empty array is
                // checked.
                if (pmp_userpassword != null && pmp_userpassword.length > 0) {
                    HashMap map = new HashMap();
                    map.put("password", pmp_userpassword[1]);
                    map.put("userName", pmp_userpassword[0]);
                    map.put("isKey", false);
                    list.add(map);
                }
                row = doi.getRow("PKIResourceCredentials", criteria);
                if (row != null) {
                    String userName;
                    String password;
                    HashMap map = new HashMap();
                    userName = (String) row.get("USER_NAME");
                    password = KMPMgmtUtil.decryptPassword((String) row.get("PASSWORD"));
                    map.put("password", password);
                    map.put("userName", userName);
                    map.put("isKey", false);
                    list.add(map);
                    criteria = new Criteria(new Column("PKI_SSHResourceToUserMapping", "ISADMIN"), (Object) 1, 0);
                    row = doi.getRow("PKI_SSHResourceToUserMapping", criteria);
                    // rootUser is cleared only when the user's own credential row exists and the
                    // admin row belongs to the same user. This keeps the admin credential from
                    // being added twice.
                    if (row != null) {
                        // The requested user is itself the admin user of the resource
                        String id = row.get("RESUSERID").toString();
                        if (id.equals(String.valueOf(userid))) {
                            rootUser = false;
                        }
                    }
                }
                if (rootLogin && rootUser) {
                    criteria = new Criteria(new Column("PKI_SSHResourceToUserMapping", "ISADMIN"), (Object) 1, 0);
                    row = doi.getRow("PKIResourceCredentials", criteria);
                    if (row != null) {
                        String userName;
                        String password;
                        HashMap map = new HashMap();
                        userName = (String) row.get("USER_NAME");
                        password = KMPMgmtUtil.decryptPassword((String) row.get("PASSWORD"));
                        map.put("password", password);
                        map.put("userName", userName);
                        map.put("isKey", false);
                        list.add(map);
                    }
                }
                // This reuses whichever criteria was assigned last above. It is the ISADMIN filter
                // when either earlier branch ran, and otherwise the RESUSERID filter for this
                // user.
                row = doi.getRow("PKI_SSHResourceToUserMapping", criteria);
                if (row != null) {
                    long rootuserId = (Long) row.get("RESUSERID");
                    pmp_userpassword = PKIDataProcessor.getPasswordForPKIAccount(rootuserId);
                    if (pmp_userpassword != null && pmp_userpassword.length > 0) {
                        HashMap map = new HashMap();
                        map.put("password", pmp_userpassword[1]);
                        map.put("userName", pmp_userpassword[0]);
                        map.put("isKey", false);
                        list.add(map);
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in getUserCredentials : ", ex);
        }
        return list;
    }

    /**
     * Writes fileContent over the user's authorized keys file through SCP. On success it
     * disassociates disKeyIds locally. Exactly one audit entry is written at the end on every
     * path. Status is "Failed" when no connection was made and "Failure" when an exception was
     * thrown.
     */
    public HashMap putKeyAuthFile(String userid, String fileContent, String disKeyIds, String loginName) {
        ScpClient scp;
        HashMap conMap;
        String Message = "";
        HashMap sendMap = new HashMap();
        HashMap auditMap = new HashMap();
        auditMap.put("userName", loginName);
        String userName = null;
        String hostName = null;
        String path = null;
        SshClient ssh = null;
        String resid = null;
        int port = 0;
        String level = null;
        String reason = "";
        String Status = "Failed";
        PKIOperations.AuditTypes operation = null;
        String key_params = "";
        try {
            InputStream stream = new ByteArrayInputStream(fileContent.getBytes("UTF-8"));
            conMap = this.getSSHConnectionDetails(Long.parseLong(userid));
            userName = (String) conMap.get("username");
            hostName = (String) conMap.get("hostname");
            port = (Integer) conMap.get("port");
            path = (String) conMap.get("path");
            resid = conMap.get("resource_id").toString();
            operation = PKIOperations.AuditTypes.AUTHORIZEDKEYS_FILE_EDIT;
            auditMap.put("operation", operation);
            key_params = userName + "::" + hostName;
            // Failure reason and message are set before connecting, so any path that does not
            // reach a success overwrite is audited as failed.
            reason = "authfile.edit.failed";
            Message = I18N.getMsg("authfile.edit.failednotify", new Object[0]);
            // The connection may go through a landing server. On failure, "Level" and "Reason" say
            // where and why.
            conMap = SSHConnectionUtil.getInstance().getSSHConnectionByCheckingLS(userid, resid, true, true, null);
            Status = conMap.get("Status").toString();
            if (Status.equals("Success")) {
                ssh = (SshClient) conMap.get("ssh");
                try {
                    scp = new ScpClient(ssh);
                    long user_id = Long.parseLong(userid);
                    // available() on a ByteArrayInputStream is the full UTF-8 byte count, not the
                    // character count. For example, "é" is 1 character but 2 bytes.
                    if (SSHConnectionUtil.getInstance().putKeyFileToRemoteUser(scp, stream.available(), stream, path, ssh, user_id, hostName, userName)) {
                        reason = "authfile.edit.success";
                        Status = "Success";
                        Message = I18N.getMsg("authfile.edit.successnotify", new Object[0]);
                        // Keys are disassociated in the database only after the remote file was
                        // written successfully.
                        if (disKeyIds != null) {
                            SSHKeysImpl.getInstance().keyDissociationLocally(userid, disKeyIds, operation, loginName);
                        }
                    }
                    // This is not reached if the transfer throws, so the connection is not
                    // disconnected on that path.
                    ssh.disconnect();
                } catch (Exception ex) {
                    logger.log(Level.INFO, MessageFormat.format("Exception in SSHImpl putKeyAuthFile:{0}@{1}", PKISecurityUtil.getInstance().getMaskedContent(userName), PKISecurityUtil.getInstance().getMaskedContent(hostName)), ex);
                    Status = "Failure";
                }
            } else {
                level = conMap.get("Level").toString();
                String reason1 = conMap.get("Reason").toString();
                // Reasons other than authentication or connection failure keep the default failed
                // reason and message.
                if (level.equals("End Box")) {
                    if (reason1.equalsIgnoreCase("Authentication Failure")) {
                        reason = "authfile.edit.failedauthentication";
                        Message = I18N.getMsg("pki.getauthfile.authfail", new Object[0]);
                    } else if (reason1.equalsIgnoreCase("Connection Failure")) {
                        reason = "authfile.edit.failedconnection";
                        Message = I18N.getMsg("pki.getauthfile.confail", new Object[0]);
                    }
                } else {
                    // The failure happened at the landing server rather than at the end box
                    userName = conMap.get("userName").toString();
                    hostName = conMap.get("hostName").toString();
                    // For example, key_params become "user::host::lsuser@lshost", which records
                    // both the end box and the landing server account.
                    key_params = key_params + "::" + userName + "@" + hostName;
                    if (reason1.equalsIgnoreCase("Authentication Failure")) {
                        reason = "authfile.edit.lsfailedauthentication";
                        Message = I18N.getMsg("pki.getauthfile.authfail", new Object[0]);
                    } else if (reason1.equalsIgnoreCase("Connection Failure")) {
                        reason = "authfile.edit.lsfailedconnection";
                        Message = I18N.getMsg("pki.getauthfile.confail", new Object[0]);
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in SSHImpl putKeyAuthFile:", ex);
            Status = "Failure";
        }
        sendMap.put("Message", Message);
        sendMap.put("Status", Status);
        auditMap.put("reason", reason);
        auditMap.put("key_params", key_params);
        AuditAPI.getInstance().populatePKIAudit(auditMap);
        return sendMap;
    }
}

/*
 * Creates a fresh key for one resource user and deploys it over SSH, then writes one PKI audit
 * entry for the outcome. run looks up the user's connection details and connects. Only after a
 * successful connection does it call createKey, which generates a pair through GenerateSSHKey and
 * stores it through AddNewSSHKey. AssociateUserToPrivateKeyTask.associate then installs the key
 * and stores its mapping. A failed connection takes its reason from getFailureReason with the
 * createanddeploy prefix, and any exception becomes the failed reason.
 */
package com.calvodex.pkiop.ssh;

import com.calvodex.pki.api.PKIApiAuthentication;
import com.calvodex.pki.api.impl.AuditAPI;
import com.calvodex.pki.audit.PKIOperations;
import com.calvodex.pkiop.api.impl.SSHImpl;
import com.calvodex.pkiop.ssh.util.SSHConnectionUtil;
import com.maverick.ssh.SshClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates a new key for a remote user (named user@resource and the time) and deploys it into the
 * user's authorized keys.
 */
public class CreateKeyAndDeployTask implements Runnable
{
    private static Logger logger = Logger.getLogger(CreateKeyAndDeployTask.class.getName());
    private final long userId;
    private final String comment;
    private final int keyLength;
    private final String keyType;
    private final String loginName;

    public CreateKeyAndDeployTask(long userId, String comment, int keyLength, String keyType, String loginName)
    {
        this.userId = userId;
        this.comment = comment;
        this.keyLength = keyLength;
        this.keyType = keyType;
        this.loginName = loginName;
    }

    /** A new key for the user, stored: {KeyId, versionId, keyName}. */
    public static HashMap createKey(String userName, String resName, String comment, int keyLength, String keyType, String loginName) throws Exception
    {
        // The pattern yields 17 digits, from the year down to milliseconds, so two keys for the
        // same user and resource only share a name if both are created in the same millisecond.
        String keyName = userName + "@" + resName + "_" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
        // The pair is generated without a passphrase (null); pair[0] is the private key in OpenSSH
        // form and is the only part passed to saveSSHKey.
        String[] pair = GenerateSSHKey.getInstance().generateKeyPair(keyType, keyLength, null, comment);
        HashMap map = AddNewSSHKey.getInstance().saveSSHKey(keyName, pair[0], null, comment, keyType, keyLength, false, loginName);
        // The returned map must also carry KeyId and versionId as Long values, since run casts
        // them directly.
        map.put("keyName", keyName);
        return map;
    }

    public void run()
    {
        // Read before the try, so a failure here writes no audit and propagates out of run, with
        // the login user not yet set.
        HashMap details = SSHImpl.getInstance().getSSHConnectionDetails(userId);
        String userName = (String) details.get("username");
        String resName = (String) details.get("hostname");
        String reason;
        // Stays empty in the audit when nothing was created, for example on a connection failure.
        String keyName = "";
        try {
            PKIApiAuthentication.getInstance().setLoginUser(loginName);
            HashMap conMap = SSHConnectionUtil.getInstance().getSSHConnectionByCheckingLS(String.valueOf(userId), details.get("resource_id").toString(), true, true, null);
            if ("Success".equals(conMap.get("Status"))) {
                SshClient ssh = (SshClient) conMap.get("ssh");
                try {
                    // The key is created only after the connection succeeds, so a failed
                    // connection creates no key. If associate then throws, the stored key is not
                    // removed here and the reason becomes failed.
                    HashMap key = createKey(userName, resName, comment, keyLength, keyType, loginName);
                    keyName = (String) key.get("keyName");
                    AssociateUserToPrivateKeyTask.associate(ssh, (Long) key.get("KeyId"), (Long) key.get("versionId"), userId, (Long) details.get("resource_id"), userName, resName);
                    reason = "pki.sshkeys.createanddeploy.success";
                } finally {
                    ssh.disconnect();
                }
            } else {
                reason = AssociateUserToPrivateKeyTask.getFailureReason(conMap, "pki.sshkeys.createanddeploy.");
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in CreateKeyAndDeployTask", ex);
            reason = "pki.sshkeys.createanddeploy.failed";
        }
        // Audits both outcomes; keyName holds the created name only when createKey returned.
        try {
            AuditAPI.getInstance().addPKIAudit(loginName, PKIOperations.AuditTypes.CREATE_AND_DEPLOY, reason, keyName + "::" + userName + "::" + resName);
            PKIApiAuthentication.getInstance().setLoginUser(null);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Cannot audit the key deployment", ex);
        }
    }
}

/*
 * Associates one key version, found by its fingerprint, with a list of remote users of one
 * resource, handling the users one after another on the running thread. For each user run opens an
 * SSH connection through SSHConnectionUtil and hands it to associate, which writes the version's
 * public key into authorized keys while taking out the key parts of every version, then stores the
 * user-to-resource mapping. The outcome becomes a reason string whose '.success' suffix sets the
 * flag recorded in the key rotation audit run. Each user the loop reaches is then marked true in
 * the userMap of the SSHConnectionUtil given.
 */
package com.calvodex.pkiop.ssh;

import com.calvodex.pki.api.PKIApiAuthentication;
import com.calvodex.pki.api.impl.AuditAPI;
import com.calvodex.pki.audit.PKIOperations;
import com.calvodex.pki.schedule.ScheduleAudit;
import com.calvodex.pki.util.SSHUtil;
import com.calvodex.pkiop.ssh.util.SSHConnectionUtil;
import com.maverick.ssh.SshClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Associates a key (its version with the fingerprint given) with remote users of a resource: its
 * public key goes into each user's authorized keys, in place of the key's other versions, and the
 * association is stored. Each user's outcome is recorded in the key rotation audit run and the
 * audit.
 */
public class AssociateUserToPrivateKeyTask implements Runnable
{
    private static Logger logger = Logger.getLogger(AssociateUserToPrivateKeyTask.class.getName());
    private final String host;
    private final int port;
    private final long keyId;
    private final List<Long> users;
    private final long resId;
    private final String fingerPrint;
    /**
     * Audit run whose per-user rows setKeyRotationUserStatus fills in, one call per user that the
     * loop reaches.
     */
    private final long keyRotationAuditId;
    /**
     * Only used in the log message when run fails outside the per-user loop.
     */
    private final long totalUserCount;
    /**
     * run puts true into its userMap for each user it finishes, whatever the outcome.
     */
    private final SSHConnectionUtil sshConObj;
    private final String loginName;

    public AssociateUserToPrivateKeyTask(String host, int port, long keyId, List<Long> users, long resId, String fingerPrint, long keyRotationAuditId, long totalUserCount, SSHConnectionUtil sshConObj, String loginName)
    {
        this.host = host;
        this.port = port;
        this.keyId = keyId;
        this.users = users;
        this.resId = resId;
        this.fingerPrint = fingerPrint;
        this.keyRotationAuditId = keyRotationAuditId;
        this.totalUserCount = totalUserCount;
        this.sshConObj = sshConObj;
        this.loginName = loginName;
    }

    /**
     * Pushes the key's version into the user's authorized keys over the connection given and
     * stores the association; the audit reason of the outcome.
     */
    public static String associate(SshClient ssh, long keyId, long versionId, long userId, long resId, String userName, String host) throws Exception
    {
        SSHConnectionUtil con = SSHConnectionUtil.getInstance();
        String publicKey = con.getPublicKeyOfVersion(keyId, versionId);
        // The version's key is the only line to add, and the key parts of all versions of the key
        // are the parts to take out. If this throws, no mapping is stored and the exception goes
        // to the caller.
        con.updateAuthorizedKeys(ssh, userId, userName, host, Collections.singletonList(publicKey), con.getAllVersionKeyParts(keyId));
        // updateAssoMapping takes a user id to resource id map; here it holds a single entry.
        HashMap userToRes = new HashMap();
        userToRes.put(userId, resId);
        con.updateAssoMapping(keyId, userToRes, versionId);
        // Only reached when both calls returned normally; callers treat a reason ending in
        // '.success' as success.
        return "pki.sshkeys.association.success";
    }

    /** The audit reason of a failed connection result. */
    public static String getFailureReason(HashMap conMap, String prefix)
    {
        // With prefix 'pki.sshkeys.association.', Level 'End Box' and Reason 'Authentication
        // Failure' give 'pki.sshkeys.association.authfailed'; any other Level and Reason give
        // 'pki.sshkeys.association.lsconnfailed'.
        boolean endBox = "End Box".equals(conMap.get("Level"));
        boolean auth = "Authentication Failure".equals(conMap.get("Reason"));
        return prefix + (endBox ? "" : "ls") + (auth ? "authfailed" : "connfailed");
    }

    public void run()
    {
        try {
            // Sets the login user before any lookup; the outer finally resets it to null even when
            // the setup lookups throw.
            PKIApiAuthentication.getInstance().setLoginUser(loginName);
            // Resolved once for all users. If this or the key name lookup throws, no user is
            // processed or marked in userMap, and only the outer log records it.
            long versionId = SSHConnectionUtil.getInstance().getVersionIdFromFingerPrint(fingerPrint);
            String keyName = SSHUtil.getInstance().getKeyNameForKeyId(keyId);
            // Loops over a snapshot copy of users, so later changes to the caller's list do not
            // affect this loop.
            for (Long userId : new ArrayList<>(users)) {
                try {
                    String userName = SSHConnectionUtil.getInstance().getResourceUserName(userId);
                    String reason;
                    HashMap conMap = SSHConnectionUtil.getInstance().getSSHConnectionByCheckingLS(userId.toString(), String.valueOf(resId), true, true, null);
                    if ("Success".equals(conMap.get("Status"))) {
                        SshClient ssh = (SshClient) conMap.get("ssh");
                        try {
                            reason = associate(ssh, keyId, versionId, userId, resId, userName, host);
                        } catch (Exception ex) {
                            logger.log(Level.INFO, "Exception in associating the key", ex);
                            // Only an exception whose message is exactly ERROR_PATH_NOT_FOUND maps
                            // to the pathnotfound reason; any other maps to failed.
                            reason = "ERROR_PATH_NOT_FOUND".equals(ex.getMessage()) ? "pki.sshkeys.association.pathnotfound" : "pki.sshkeys.association.failed";
                        } finally {
                            // Runs after both success and failure, so the connection is closed
                            // before any audit is written.
                            ssh.disconnect();
                        }
                    } else {
                        reason = getFailureReason(conMap, "pki.sshkeys.association.");
                    }
                    boolean success = reason.endsWith(".success");
                    ScheduleAudit.getInstance().setKeyRotationUserStatus(keyRotationAuditId, userId, success, reason);
                    AuditAPI.getInstance().addPKIAudit(loginName, PKIOperations.AuditTypes.SSH_KEY_ASSOCIATION, reason, keyName + "::" + userName + "::" + host);
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Exception in associating the key for user " + userId, ex);
                    try {
                        ScheduleAudit.getInstance().setKeyRotationUserStatus(keyRotationAuditId, userId, false, "pki.sshkeys.association.failed");
                    } catch (Exception e) {
                        logger.log(Level.INFO, "Exception in recording the key rotation status", e);
                    }
                } finally {
                    // Marks the user as done whatever the outcome, including an exception.
                    sshConObj.userMap.put(userId, true);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in AssociateUserToPrivateKeyTask of " + totalUserCount + " users", ex);
        } finally {
            try {
                PKIApiAuthentication.getInstance().setLoginUser(null);
            } catch (Exception ex) {
                logger.log(Level.FINE, "Cannot clear the task user", ex);
            }
        }
    }
}

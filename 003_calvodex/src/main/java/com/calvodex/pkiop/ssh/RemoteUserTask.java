/*
 * Enumerates the login users of a resource on its own thread. It acts as loginName, connects with
 * stored credentials through getSSHConnectionByCheckingLS, and runs "cat /etc/passwd". The output
 * is parsed by getLoginUsers into "user,home" entries, which are passed to SSHImpl.populateUsers.
 * Every outcome (success, no users, connection failure or exception) ends in one DISCOVER_KEYS
 * audit carrying a reason key.
 */
package com.calvodex.pkiop.ssh;

import com.calvodex.pki.api.PKIApiAuthentication;
import com.calvodex.pki.api.impl.AuditAPI;
import com.calvodex.pki.audit.PKIOperations;
import com.calvodex.pki.util.PKIClientUtil;
import com.calvodex.pkiop.api.impl.SSHImpl;
import com.calvodex.pkiop.ssh.util.SSHConnectionUtil;
import com.maverick.ssh.SshClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Enumerates the users of a Linux resource: logged in as one of its users (with the stored
 * credentials), it reads the password file and adds the users that can log in (a login shell),
 * with their home folders.
 */
public class RemoteUserTask implements Runnable
{
    private static Logger logger = Logger.getLogger(RemoteUserTask.class.getName());
    private final long resId;
    private final long userId;
    private final String osType;
    private final String loginName;

    public RemoteUserTask(long resId, long userId, String osType, int retry, String loginName)
    {
        this.resId = resId;
        this.userId = userId;
        this.osType = osType;
        this.loginName = loginName;
    }

    /** "user,home" of each account of the password file text that has a login shell. */
    static ArrayList getLoginUsers(String passwd)
    {
        ArrayList users = new ArrayList();
        // Each passwd line has 7 colon fields: f[5] is the home folder and f[6] is the shell.
        // "alice:x:1001:1001::/home/alice:/bin/bash" gives "alice,/home/alice". Shells ending in
        // nologin, false or sync are skipped. split drops trailing empty fields, so blank lines,
        // short lines and lines with an empty shell fall below 7 fields and are skipped.
        for (String line : passwd.split("\n")) {
            String[] f = line.trim().split(":");
            if (f.length >= 7 && !f[6].endsWith("nologin") && !f[6].endsWith("false") && !f[6].endsWith("sync")) {
                users.add(f[0] + "," + f[5]);
            }
        }
        return users;
    }

    public void run()
    {
        String reason;
        try {
            PKIApiAuthentication.getInstance().setLoginUser(loginName);
            // The stored credentials are used, including the admin's, with passwords tried before
            // keys.
            HashMap conMap = SSHConnectionUtil.getInstance().getSSHConnectionByCheckingLS(String.valueOf(userId), String.valueOf(resId), true, true, null);
            if ("Success".equals(conMap.get("Status"))) {
                SshClient ssh = (SshClient) conMap.get("ssh");
                try {
                    ArrayList users = getLoginUsers(SSHConnectionUtil.getInstance().execute(ssh, "cat /etc/passwd"));
                    SSHImpl.getInstance().populateUsers(users, resId);
                    reason = users.isEmpty() ? "pki.resource.enumeration.nousers" : "pki.resource.enumeration.success";
                } finally {
                    // Disconnecting in finally closes the session even when populateUsers throws.
                    ssh.disconnect();
                }
            } else {
                // The reason key is built from the failure details under the
                // "pki.resource.enumeration." prefix.
                reason = AssociateUserToPrivateKeyTask.getFailureReason(conMap, "pki.resource.enumeration.");
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in enumerating the " + osType + " users", ex);
            // An exception still leads to the audit below, with the failed reason.
            reason = "pki.resource.enumeration.failed";
        }
        try {
            AuditAPI.getInstance().addPKIAudit(loginName, PKIOperations.AuditTypes.DISCOVER_KEYS, reason, PKIClientUtil.getInstance().getResourceName(resId));
            PKIApiAuthentication.getInstance().setLoginUser(null);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Cannot audit the enumeration", ex);
        }
    }
}

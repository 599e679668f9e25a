/*
 * Connects to one resource with a password or key credential. For each mapped resource user (all
 * of them, or the ids given) it reads authorized_keys and each id_* private key file in the user's
 * .ssh folder. addKey stores any key not yet known by fingerprint as a discovered key and
 * associates public keys with the user. run counts the new keys and then audits the outcome with
 * the host and that count.
 */
package com.calvodex.pkiop.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.pki.api.PKIApiAuthentication;
import com.calvodex.pki.api.impl.AuditAPI;
import com.calvodex.pki.audit.PKIOperations;
import com.calvodex.pki.security.PKISecurityImpl;
import com.calvodex.pki.util.PKIClientUtil;
import com.calvodex.pki.util.PKILookupUtil;
import com.calvodex.pkiop.ssh.AddNewSSHKey;
import com.calvodex.pkiop.ssh.GenerateSSHKey;
import com.calvodex.pkiop.ssh.util.SSHConnectionUtil;
import com.maverick.ssh.SshClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Discovers the keys of the users of a resource: logged in with the credential given, it reads each
 * user's authorized keys and the private keys without passphrase in the user's .ssh folder. Each key
 * is stored (once, by fingerprint) as a discovered key and associated with the user.
 */
public class DiscoverSSHKeysTask implements Runnable
{
    private static Logger logger = Logger.getLogger(DiscoverSSHKeysTask.class.getName());
    private final String host;
    private final String userName;
    private final String password;
    private final String keyContent;
    private final String keyPassphrase;
    private final long resId;
    private final long userId;
    private final boolean isKeyLogin;
    private final List userIds;
    private final String loginName;

    /** userIds: the resource users to discover, null for all users of the resource. */
    public DiscoverSSHKeysTask(String host, String userName, String password, String keyContent, String keyPassphrase, long resId, long userId, boolean isKeyLogin, List userIds, int port, String loginName)
    {
        this.host = host;
        this.userName = userName;
        this.password = password;
        this.keyContent = keyContent;
        this.keyPassphrase = keyPassphrase;
        this.resId = resId;
        this.userId = userId;
        this.isKeyLogin = isKeyLogin;
        this.userIds = userIds;
        this.loginName = loginName;
    }

    /** Stores the key found with the user (when new) and associates it; true when it is new. */
    private boolean addKey(String key, long resUserId, String resUserName, int index) throws Exception
    {
        // A version id of 0 means no stored version has this fingerprint, so the key is new.
        String fingerPrint = GenerateSSHKey.getInstance().getFingerPrint(key, null);
        long versionId = SSHConnectionUtil.getInstance().getVersionIdFromFingerPrint(fingerPrint);
        boolean isNew = versionId == 0;
        long keyId;
        if (isNew) {
            // The first whitespace-separated token of the derived public key is its type, e.g.
            // "ssh-rsa".
            String[] parts = GenerateSSHKey.getInstance().getPublicKeyFromPrivateKey(key, null, null).split("\\s+");
            // User deploy on resource web01 with index 3 gives "deploy@web01_3"; a name already
            // taken gets the current milliseconds appended.
            String name = resUserName + "@" + PKIClientUtil.getInstance().getResourceName(resId) + "_" + index;
            if (AddNewSSHKey.getInstance().getKeyIdByName(name) != 0) {
                name = name + "_" + System.currentTimeMillis();
            }
            String[] line = key.trim().split("\\s+");
            // A public key line with more than two tokens uses its last token as the comment, e.g.
            // "ssh-ed25519 AAAA... deploy@laptop" gives "deploy@laptop"; other keys get null.
            String comment = GenerateSSHKey.isPublicKeyLine(key) && line.length > 2 ? line[line.length - 1] : null;
            HashMap saved = AddNewSSHKey.getInstance().saveSSHKey(name, key.trim(), null, comment, parts[0], 0, true, loginName);
            keyId = (Long) saved.get("KeyId");
            versionId = (Long) saved.get("versionId");
        } else {
            // A known key is found through the backup version that holds the fingerprint.
            keyId = (Long) PKILookupUtil.getPersistence().get("PKI_SSHKeyBackup", new Criteria(new Column("PKI_SSHKeyBackup", "VERSION_ID"), versionId, QueryConstants.EQUAL)).getFirstValue("PKI_SSHKeyBackup", "KEYID");
        }
        // Only public key lines are associated with the user, and an existing association is not
        // added again; a private key file is stored but not mapped to the user.
        if (GenerateSSHKey.isPublicKeyLine(key) && !SSHConnectionUtil.getInstance().checkKeyAssociationToUser(keyId, resUserId)) {
            HashMap userToRes = new HashMap();
            userToRes.put(resUserId, resId);
            SSHConnectionUtil.getInstance().updateAssoMapping(keyId, userToRes, versionId);
        }
        // Only new keys count, so finding the same key again adds 0 to the total.
        return isNew;
    }

    public void run()
    {
        String reason = "pki.sshkeys.discovery.failed";
        int found = 0;
        try {
            // The login user is set for the task and cleared after the audit.
            PKIApiAuthentication.getInstance().setLoginUser(loginName);
            ArrayList creds = isKeyLogin ? SSHConnectionUtil.generateCredentialList(userName, keyContent, keyPassphrase) : SSHConnectionUtil.generateCredentialList(userName, password);
            HashMap conMap = SSHConnectionUtil.getInstance().getSSHConnectionByCheckingLS(String.valueOf(userId), String.valueOf(resId), true, true, creds);
            // Any status other than Success leaves no session, and the reason tells an
            // authentication failure from any other connection failure.
            if (!"Success".equals(conMap.get("Status"))) {
                reason = "Authentication Failure".equals(conMap.get("Reason")) ? "pki.sshkeys.discovery.authfailed" : "pki.sshkeys.discovery.connfailed";
            } else {
                SshClient ssh = (SshClient) conMap.get("ssh");
                try {
                    Criteria users = new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESOURCEID"), resId, QueryConstants.EQUAL);
                    // Without a user list, every user mapped to the resource is scanned.
                    if (userIds != null) {
                        users = users.and(new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESUSERID"), userIds, QueryConstants.IN));
                    }
                    for (Iterator it = PKILookupUtil.getPersistence().get("PKI_SSHResourceToUserMapping", users).getRows("PKI_SSHResourceToUserMapping"); it.hasNext();) {
                        Row user = (Row) it.next();
                        long resUserId = (Long) user.get("RESUSERID");
                        String resUserName = (String) user.get("USERNAME");
                        // The home path passes the pattern check before it is put into shell
                        // commands.
                        String sshDir = PKISecurityImpl.checkMatchesRCEPatternLinux(SSHConnectionUtil.getInstance().getRemoteUserHomePath(resUserId, resUserName) + "/.ssh");
                        // index runs across both loops of one user so that names do not repeat,
                        // e.g. two authorized keys get 1 and 2 and the first id_ file gets 3.
                        int index = 0;
                        for (String line : SSHConnectionUtil.getInstance().execute(ssh, "cat " + sshDir + "/authorized_keys").split("\n")) {
                            String key = SSHConnectionUtil.getKeyPart(line);
                            // Any text before the key part, such as options, is dropped. An
                            // exception from an authorized key ends the whole discovery, unlike
                            // one from a key file.
                            if (key != null && GenerateSSHKey.isPublicKeyLine(line.substring(line.indexOf(key)))) {
                                found += addKey(line.substring(line.indexOf(key)), resUserId, resUserName, ++index) ? 1 : 0;
                            }
                        }
                        for (String file : SSHConnectionUtil.getInstance().execute(ssh, "ls -1 " + sshDir).split("\n")) {
                            // id_rsa and id_ed25519 are read, but id_rsa.pub is not, and files not
                            // starting with id_ are ignored.
                            if (file.startsWith("id_") && !file.endsWith(".pub")) {
                                String key = SSHConnectionUtil.getInstance().execute(ssh, "cat " + sshDir + "/" + PKISecurityImpl.checkMatchesRCEPatternLinux(file));
                                try {
                                    found += addKey(key, resUserId, resUserName, ++index) ? 1 : 0;
                                } catch (Exception ex) {
                                    // A key file that cannot be processed is skipped, so the other
                                    // files and users are still scanned.
                                    logger.log(Level.INFO, "Skipping the key file " + file + ": " + ex.getMessage());
                                }
                            }
                        }
                    }
                    // Success is set only after every selected user has been scanned.
                    reason = "pki.sshkeys.discovery.success";
                } finally {
                    // The session is closed whether or not the scan completes.
                    ssh.disconnect();
                }
            }
        } catch (Exception ex) {
            // After an exception the reason stays as set so far, and found keeps the keys stored
            // before it.
            logger.log(Level.INFO, "Exception in discovering the keys of " + host, ex);
        }
        try {
            // The audit records the reason and "host::count", e.g. "web01::4".
            AuditAPI.getInstance().addPKIAudit(loginName, PKIOperations.AuditTypes.DISCOVER_KEYS, reason, host + "::" + found);
            PKIApiAuthentication.getInstance().setLoginUser(null);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Cannot audit the key discovery", ex);
        }
    }
}

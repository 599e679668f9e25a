/*
 * Follows up on key and user discovery with three independent operations: replacing discovered
 * keys with a new managed RSA key per user, re-encrypting every stored version of a private key
 * under a new passphrase, and enumerating users or a home folder once a credential is added. The
 * singleton keeps no state. createUserSSHKeys and enumerateNewUserFromRemoteMachine return once
 * their tasks are submitted. applyPassPhrase works synchronously on PKI_SSHPrivPubKeys and
 * PKI_SSHKeyBackup and reports through a Status/Message map.
 */
package com.calvodex.pkiop.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pki.framework.KMPMgmtUtil;
import com.calvodex.pki.util.PKIClientUtil;
import com.calvodex.pki.util.PKILookupUtil;
import com.calvodex.pkiop.api.impl.SSHImpl;
import com.calvodex.pkiop.ssh.CreateKeyAndDeployTask;
import com.calvodex.pkiop.ssh.DissociateUserToPrivateKeyTask;
import com.calvodex.pkiop.ssh.RemoteUserTask;
import com.calvodex.pkiop.ssh.util.SSHConnectionUtil;
import com.maverick.ssh.SshClient;
import com.sshtools.publickey.SshPrivateKeyFileFactory;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyEncryptionContext;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter;

/**
 * What follows the discovery of keys and users: managed keys in place of discovered ones, a
 * passphrase for a stored key, and the enumeration a new credential starts.
 */
public class DiscoverSSHKeys
{
    private static Logger logger = Logger.getLogger(DiscoverSSHKeys.class.getName());
    private static final DiscoverSSHKeys inst = new DiscoverSSHKeys();

    public static DiscoverSSHKeys getInstance()
    {
        return inst;
    }

    /**
     * Gives each user a new managed key (RSA 2048), deployed into its authorized keys, and takes the
     * discovered keys given out of them.
     */
    public void createUserSSHKeys(long[] userIds, long[] resIds, String loginName, String[] discoveredKeyIds) throws Exception
    {
        for (long userId : userIds) {
            // Submitted without waiting; the creation and the removal below are separate tasks,
            // and nothing here orders one after the other.
            PKIClientUtil.getInstance().getAssoExecutor().execute(new CreateKeyAndDeployTask(userId, null, 2048, "ssh-rsa", loginName));
            // With no discovered key ids the user only gets the new key.
            if (discoveredKeyIds != null && discoveredKeyIds.length > 0) {
                ArrayList<Long> users = new ArrayList<>();
                users.add(userId);
                long resId = PKIClientUtil.getInstance().getSSHResourceIdFromUserId(userId);
                SSHConnectionUtil con = new SSHConnectionUtil();
                // Each user gets its own SSHConnectionUtil whose userMap holds only this user,
                // flagged false, and the task receives it.
                con.userMap.put(userId, false);
                // The discovered key ids go as one comma-separated string, e.g. {"5","9"} becomes
                // "5,9", and the user list holds only this user.
                PKIClientUtil.getInstance().getAssoExecutor().execute(new DissociateUserToPrivateKeyTask(PKIClientUtil.getInstance().getResourceName(resId), PKIClientUtil.getInstance().getSSHResourcePort(resId),
                        String.join(",", discoveredKeyIds), users, resId, false, false, con, 1, null, loginName, false));
            }
        }
    }

    /**
     * Protects a stored private key with the passphrase: every version of the key is written again,
     * encrypted with it. {Status, Message}.
     */
    public HashMap applyPassPhrase(long keyId, String passPhrase) throws Exception
    {
        HashMap map = new HashMap();
        try {
            DataObject key = PKILookupUtil.getPersistence().get("PKI_SSHPrivPubKeys", new Criteria(new Column("PKI_SSHPrivPubKeys", "PRIVATEKEYID"), keyId, QueryConstants.EQUAL));
            Row keyRow = key.getFirstRow("PKI_SSHPrivPubKeys");
            // The current passphrase is needed to parse each stored version before it can be
            // written again.
            String oldPassPhrase = KMPMgmtUtil.decryptPassword((String) keyRow.get("PRIVKEYPASSWORD"));
            DataObject versions = PKILookupUtil.getPersistence().get("PKI_SSHKeyBackup", new Criteria(new Column("PKI_SSHKeyBackup", "KEYID"), keyId, QueryConstants.EQUAL));
            // Each version is rewritten as an OpenSSH private key encrypted with AES-256 in CTR
            // mode under the new passphrase.
            OpenSSHKeyEncryptionContext enc = new OpenSSHKeyEncryptionContext();
            enc.setPassword(passPhrase);
            enc.setCipherName("AES");
            enc.setCipherMode("CTR");
            enc.setCipherType("256");
            for (Iterator it = versions.getRows("PKI_SSHKeyBackup"); it.hasNext();) {
                Row version = (Row) it.next();
                // Versions are stored encrypted: each is decrypted and parsed with the old
                // passphrase back into a key pair, so a version that cannot be opened throws and
                // the whole call fails.
                KeyPair pair = SshPrivateKeyFileFactory.parse(KMPMgmtUtil.decryptKey(version.get("PRIVATEKEY")).getBytes(StandardCharsets.UTF_8)).toKeyPair(oldPassPhrase);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The comment of the main key row is reused for every version.
                OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(pair, (String) keyRow.get("COMMENTS"), enc, out);
                String encrypted = out.toString(StandardCharsets.UTF_8.name());
                version.set("PRIVATEKEY", KMPMgmtUtil.encryptPassword(encrypted));
                versions.updateRow(version);
                // Only the version whose fingerprint matches the main row is also copied into that
                // row's PRIVATEKEY, keeping the current key equal to its backup.
                if (keyRow.get("FINGERPRINT").equals(version.get("FINGERPRINT"))) {
                    keyRow.set("PRIVATEKEY", KMPMgmtUtil.encryptPassword(encrypted));
                }
            }
            // The new passphrase is stored encrypted so the next call can open the keys with it.
            keyRow.set("PRIVKEYPASSWORD", KMPMgmtUtil.encryptPassword(passPhrase));
            key.updateRow(keyRow);
            // Persistence is only updated after every version has been re-encrypted, so an
            // exception inside the loop skips both updates.
            PKILookupUtil.getPersistence().update(versions);
            PKILookupUtil.getPersistence().update(key);
            map.put("Status", "Success");
            map.put("Message", I18N.getMsg("pki.sshkeys.passphrase.applied"));
        } catch (Exception ex) {
            logger.log(Level.INFO, "Cannot apply the passphrase to key " + keyId, ex);
            map.put("Status", "Failure");
            map.put("Message", I18N.getMsg("pki.sshkeys.passphrase.failed"));
        }
        return map;
    }

    /**
     * After a credential was added: an admin's enumerates the resource's users, another user's
     * fills in the user's home folder.
     */
    public void enumerateNewUserFromRemoteMachine(long resId, long userId, boolean isAdmin, String loginName) throws Exception
    {
        if (isAdmin) {
            // An admin credential enumerates the resource's users through RemoteUserTask, and the
            // method returns without the home folder step.
            PKIClientUtil.getInstance().getScheduledExecutor().execute(new RemoteUserTask(resId, userId, "Linux", 0, loginName));
            return;
        }
        // A non-admin only fills in its own home folder, on a background task the method does not
        // wait for.
        PKIClientUtil.getInstance().getScheduledExecutor().execute(() -> {
            try {
                HashMap conMap = SSHConnectionUtil.getInstance().getSSHConnectionByCheckingLS(String.valueOf(userId), String.valueOf(resId), false, true, null);
                if ("Success".equals(conMap.get("Status"))) {
                    SshClient ssh = (SshClient) conMap.get("ssh");
                    String home;
                    try {
                        // The shell prints the login user's home, e.g. "/home/deploy", and
                        // trimming drops the trailing newline. The connection is closed even when
                        // the command fails.
                        home = SSHConnectionUtil.getInstance().execute(ssh, "echo $HOME").trim();
                    } finally {
                        ssh.disconnect();
                    }
                    ArrayList users = new ArrayList();
                    // The entry joins the resource user name and the home with a comma, e.g.
                    // "deploy,/home/deploy".
                    users.add(SSHConnectionUtil.getInstance().getResourceUserName(userId) + "," + home);
                    SSHImpl.getInstance().populateUsers(users, resId);
                }
            } catch (Exception ex) {
                // A failed connection status does nothing, and exceptions are only logged because
                // no caller waits for the result.
                logger.log(Level.INFO, "Cannot read the home folder of user " + userId, ex);
            }
        });
    }
}

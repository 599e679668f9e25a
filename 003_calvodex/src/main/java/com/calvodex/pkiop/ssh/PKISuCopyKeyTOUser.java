/*
 * Installs keys for resource users on resources where the server logs in with a normal (non-admin)
 * credential and makes the file change as root through su. getCredentials joins the resource's
 * stored credentials to their user mappings, and getCredential picks the admin row (ISADMIN 1) or
 * the normal row (ISADMIN 0). suCopy connects with the normal credential and copies the public key
 * line to a temporary file by SCP. It then runs a su root command that appends the line to the
 * user's authorized_keys if it is absent, types the decrypted admin password, and reads the output
 * for a completion marker. The two inner Runnables walk a resource-to-users map such as
 * getResUsersMap builds, call suCopy per user, store the mapping on success and add a PKI audit
 * entry for every user.
 */
package com.calvodex.pkiop.ssh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pki.api.PKIApiAuthentication;
import com.calvodex.pki.api.impl.AuditAPI;
import com.calvodex.pki.audit.PKIOperations;
import com.calvodex.pki.framework.KMPMgmtUtil;
import com.calvodex.pki.schedule.ScheduleAudit;
import com.calvodex.pki.security.PKISecurityImpl;
import com.calvodex.pki.util.PKIClientUtil;
import com.calvodex.pki.util.PKILookupUtil;
import com.calvodex.pki.util.SSHUtil;
import com.calvodex.pkiop.ssh.util.SSHConnectionUtil;
import com.maverick.ssh.Shell;
import com.maverick.ssh.ShellProcessController;
import com.maverick.ssh.SshClient;
import com.sshtools.scp.ScpClient;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Puts keys into users' authorized keys on resources where the admin (root) may not log in over
 * SSH: the server logs in with a normal user's credential, copies the key there and switches to
 * root with su (typing the admin's password) to append it to the user's file.
 */
public class PKISuCopyKeyTOUser
{
    private static Logger logger = Logger.getLogger(PKISuCopyKeyTOUser.class.getName());
    private static final PKISuCopyKeyTOUser inst = new PKISuCopyKeyTOUser();

    public static PKISuCopyKeyTOUser getInstance()
    {
        return inst;
    }

    /** The users (comma separated ids) by resource id. */
    public HashMap getResUsersMap(String userIds) throws Exception
    {
        HashMap map = new HashMap();
        // Spaces are stripped before splitting, so '4, 9' gives the ids '4' and '9'.
        String[] ids = userIds.replace(" ", "").split(",");
        // Ids with no mapping row are dropped. Each resource id collects its users, so users 4 and
        // 9 on resource 2 give {2: [4, 9]}, with list order following the rows returned.
        for (Iterator it = PKILookupUtil.getPersistence().get("PKI_SSHResourceToUserMapping", new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESUSERID"), ids, QueryConstants.IN)).getRows("PKI_SSHResourceToUserMapping"); it.hasNext();) {
            Row row = (Row) it.next();
            ((ArrayList) map.computeIfAbsent(row.get("RESOURCEID"), k -> new ArrayList())).add(row.get("RESUSERID"));
        }
        return map;
    }

    private DataObject getCredentials(long resId) throws Exception
    {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("PKIResourceCredentials"));
        sq.addSelectColumn(new Column("PKIResourceCredentials", "*"));
        sq.addSelectColumn(new Column("PKI_SSHResourceToUserMapping", "*"));
        // The inner join keeps only credentials whose RESUSERID has a mapping row, which carries
        // the ISADMIN flag that getCredential filters on.
        sq.addJoin(new Join("PKIResourceCredentials", "PKI_SSHResourceToUserMapping", new String[]{"RESUSERID"}, new String[]{"RESUSERID"}, Join.INNER_JOIN));
        sq.setCriteria(new Criteria(new Column("PKIResourceCredentials", "RESOURCEID"), resId, QueryConstants.EQUAL));
        return PKILookupUtil.getPersistence().get(sq);
    }

    private Row getCredential(DataObject creds, int isAdmin) throws Exception
    {
        // Picks a mapping row with the given ISADMIN value, then returns the credential row of
        // that user, or null when there is no such mapping row.
        Row user = creds.getRow("PKI_SSHResourceToUserMapping", new Criteria(new Column("PKI_SSHResourceToUserMapping", "ISADMIN"), isAdmin, QueryConstants.EQUAL));
        return user == null ? null : creds.getRow("PKIResourceCredentials", new Criteria(new Column("PKIResourceCredentials", "RESUSERID"), user.get("RESUSERID"), QueryConstants.EQUAL));
    }

    /** {RootCredAvailable, NormalCredAvailable, ResourceName} of the resource. */
    public HashMap checkIfCredentialsAvailable(long resId) throws Exception
    {
        DataObject creds = getCredentials(resId);
        HashMap map = new HashMap();
        // Availability only means a matching row exists; the password itself is not tried.
        map.put("RootCredAvailable", getCredential(creds, 1) != null);
        map.put("NormalCredAvailable", getCredential(creds, 0) != null);
        map.put("ResourceName", PKIClientUtil.getInstance().getResourceName(resId));
        return map;
    }

    /**
     * Appends the public key to the user's authorized keys through su; the audit reason of the
     * outcome.
     */
    private String suCopy(long resId, long userId, String publicKey) throws Exception
    {
        DataObject creds = getCredentials(resId);
        Row root = getCredential(creds, 1);
        Row normal = getCredential(creds, 0);
        String host = PKIClientUtil.getInstance().getResourceName(resId);
        // Builds a credential list from the normal user's name and decrypted password and passes
        // it to the connection call below.
        ArrayList credList = SSHConnectionUtil.generateCredentialList((String) normal.get("USER_NAME"), KMPMgmtUtil.decryptPassword((String) normal.get("PASSWORD")));
        HashMap conMap = SSHConnectionUtil.getInstance().getSSHConnectionByCheckingLS(String.valueOf(userId), String.valueOf(resId), false, true, credList);
        if (!"Success".equals(conMap.get("Status"))) {
            // No connection means nothing was copied. For example, an End Box authentication
            // failure gives 'pki.sshkeys.sucopy.authfailed'.
            return AssociateUserToPrivateKeyTask.getFailureReason(conMap, "pki.sshkeys.sucopy.");
        }
        SshClient ssh = (SshClient) conMap.get("ssh");
        try {
            // The user name and the home path both pass through checkMatchesRCEPatternLinux before
            // they are placed into the shell script below.
            String userName = PKISecurityImpl.checkMatchesRCEPatternLinux(SSHConnectionUtil.getInstance().getResourceUserName(userId));
            String home = PKISecurityImpl.checkMatchesRCEPatternLinux(SSHConnectionUtil.getInstance().getRemoteUserHomePath(userId, userName));
            // The nanoTime suffix gives each copy its own file name under /tmp.
            String tmp = "/tmp/pki_sucopy_" + System.nanoTime();
            // The trailing newline makes the appended key end its own line in authorized_keys.
            byte[] line = (publicKey.trim() + "\n").getBytes(StandardCharsets.UTF_8);
            new ScpClient(ssh).put(new ByteArrayInputStream(line), line.length, tmp, tmp);
            String key = SSHConnectionUtil.getKeyPart(publicKey);
            // Creates .ssh and authorized_keys if they are missing. The temp file is appended only
            // when grep finds no line containing the second space-separated field of getKeyPart's
            // result, so a repeated copy adds no duplicate. Then the modes are set to 700 and 600
            // and chown is tried, with its failure ignored. PKI_SU_COPY_DONE is printed only if
            // every earlier step in the && chain succeeded.
            String script = "mkdir -p " + home + "/.ssh && touch " + home + "/.ssh/authorized_keys && (grep -qF '" + key.split(" ")[1] + "' " + home + "/.ssh/authorized_keys || cat " + tmp + " >> " + home + "/.ssh/authorized_keys)"
                    + " && chmod 700 " + home + "/.ssh && chmod 600 " + home + "/.ssh/authorized_keys && (chown -R " + userName + " " + home + "/.ssh || true) && echo PKI_SU_COPY_DONE";
            Shell shell = new Shell(ssh);
            ShellProcessController controller = new ShellProcessController(shell.executeCommand("su root -c \"" + script + "\""));
            // Waits one second so that the password is typed after su has started.
            Thread.sleep(1000);
            controller.typeAndReturn(KMPMgmtUtil.decryptPassword((String) root.get("PASSWORD")));
            shell.close();
            boolean done = false;
            String output;
            // Drains the output until readLine returns null. The copy counts as done if any
            // trimmed line is exactly the marker, so a password prompt or other lines do not
            // affect the result.
            while ((output = controller.readLine()) != null) {
                done |= output.trim().equals("PKI_SU_COPY_DONE");
            }
            // Removes the temp file over the normal user's connection once the output is read,
            // whether or not the marker appeared.
            SSHConnectionUtil.getInstance().execute(ssh, "rm -f " + tmp);
            return done ? "pki.sshkeys.sucopy.success" : "pki.sshkeys.sucopy.failed";
        } finally {
            ssh.disconnect();
        }
    }

    /** Creates a key per user of the resources (resource id to user ids) and copies it in with su. */
    public class prepareCreateAndDeploy implements Runnable
    {
        /**
         * Resource id to an ArrayList of user ids, such as getResUsersMap returns.
         */
        private final HashMap resMap;
        private final String comment;
        private final String keyType;
        private final int keyLength;
        private final String loginName;

        public prepareCreateAndDeploy(HashMap resMap, String comment, String keyType, int keyLength, String loginName)
        {
            this.resMap = resMap;
            this.comment = comment;
            this.keyType = keyType;
            this.keyLength = keyLength;
            this.loginName = loginName;
        }

        public void run()
        {
            // Keys and user ids are parsed from their text form, so the map may hold them as Long
            // or String values.
            for (Object o : resMap.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                long resId = Long.parseLong(entry.getKey().toString());
                for (Object u : (ArrayList) entry.getValue()) {
                    long userId = Long.parseLong(u.toString());
                    String reason;
                    // Stays empty in the audit if the failure comes before the key is created.
                    String params = "";
                    try {
                        String userName = SSHConnectionUtil.getInstance().getResourceUserName(userId);
                        String resName = PKIClientUtil.getInstance().getResourceName(resId);
                        // A new key is created and stored for each user before suCopy runs; the
                        // mapping is added only when the copy reports success.
                        HashMap key = CreateKeyAndDeployTask.createKey(userName, resName, comment, keyLength, keyType, loginName);
                        params = key.get("keyName") + "::" + userName + "::" + resName;
                        long keyId = (Long) key.get("KeyId");
                        long versionId = (Long) key.get("versionId");
                        reason = suCopy(resId, userId, SSHConnectionUtil.getInstance().getPublicKeyOfVersion(keyId, versionId));
                        if (reason.endsWith(".success")) {
                            HashMap userToRes = new HashMap();
                            userToRes.put(userId, resId);
                            SSHConnectionUtil.getInstance().updateAssoMapping(keyId, userToRes, versionId);
                        }
                    } catch (Exception ex) {
                        logger.log(Level.INFO, "Exception in the su create and deploy", ex);
                        reason = "pki.sshkeys.sucopy.failed";
                    }
                    // Runs for every user, failures included; populatePKIAudit gets the map built
                    // by audit.
                    AuditAPI.getInstance().populatePKIAudit(audit(loginName, PKIOperations.AuditTypes.CREATE_AND_DEPLOY, reason, params));
                }
            }
        }
    }

    /** Associates the key with the users of the resources (resource id to user ids) through su. */
    public class prepareAssociateKey implements Runnable
    {
        /**
         * Same resource id to user id list layout as in prepareCreateAndDeploy.
         */
        private final HashMap resMap;
        private final String loginName;
        private final long keyId;
        private final String fingerPrint;
        private final long keyRotationAuditId;
        private final SSHConnectionUtil sshConObj;

        public prepareAssociateKey(HashMap resMap, String loginName, long keyId, String fingerPrint, long keyRotationAuditId, long totalUserCount, SSHConnectionUtil sshConObj)
        {
            this.resMap = resMap;
            this.loginName = loginName;
            this.keyId = keyId;
            this.fingerPrint = fingerPrint;
            this.keyRotationAuditId = keyRotationAuditId;
            this.sshConObj = sshConObj;
        }

        public void run()
        {
            for (Object o : resMap.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                long resId = Long.parseLong(entry.getKey().toString());
                for (Object u : (ArrayList) entry.getValue()) {
                    long userId = Long.parseLong(u.toString());
                    String reason;
                    String params = "";
                    try {
                        // The login user is set again for each user before the lookups.
                        PKIApiAuthentication.getInstance().setLoginUser(loginName);
                        params = SSHUtil.getInstance().getKeyNameForKeyId(keyId) + "::" + SSHConnectionUtil.getInstance().getResourceUserName(userId) + "::" + PKIClientUtil.getInstance().getResourceName(resId);
                        // Resolved separately for each user, from the fingerprint given at
                        // construction.
                        long versionId = SSHConnectionUtil.getInstance().getVersionIdFromFingerPrint(fingerPrint);
                        reason = suCopy(resId, userId, SSHConnectionUtil.getInstance().getPublicKeyOfVersion(keyId, versionId));
                        if (reason.endsWith(".success")) {
                            HashMap userToRes = new HashMap();
                            userToRes.put(userId, resId);
                            SSHConnectionUtil.getInstance().updateAssoMapping(keyId, userToRes, versionId);
                        }
                        // Records the rotation status for successes and for su or connection
                        // failures alike; exceptions record failed below.
                        ScheduleAudit.getInstance().setKeyRotationUserStatus(keyRotationAuditId, userId, reason.endsWith(".success"), reason);
                    } catch (Exception ex) {
                        logger.log(Level.INFO, "Exception in the su key association", ex);
                        reason = "pki.sshkeys.sucopy.failed";
                        try {
                            ScheduleAudit.getInstance().setKeyRotationUserStatus(keyRotationAuditId, userId, false, reason);
                        } catch (Exception e) {
                            logger.log(Level.INFO, "Exception in recording the key rotation status", e);
                        }
                    }
                    AuditAPI.getInstance().populatePKIAudit(audit(loginName, PKIOperations.AuditTypes.SSH_KEY_ASSOCIATION, reason, params));
                    // Marks the user done in the shared userMap after its audit entry.
                    sshConObj.userMap.put(userId, true);
                }
            }
        }
    }

    /**
     * populatePKIAudit gets these four keys; userName holds the acting login name, not the
     * resource user.
     */
    private static HashMap audit(String loginName, PKIOperations.AuditTypes operation, String reason, String params)
    {
        HashMap map = new HashMap();
        map.put("userName", loginName);
        map.put("operation", operation);
        map.put("reason", reason);
        map.put("key_params", params);
        return map;
    }
}

package com.calvodex.pkiop.ssh.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.pki.api.impl.AuditAPI;
import com.calvodex.pki.audit.PKIOperations;
import com.calvodex.pki.framework.KMPMgmtUtil;
import com.calvodex.pki.framework.management.KmpSystemProperties;
import com.calvodex.pki.security.PKISecurityImpl;
import com.calvodex.pki.security.PKISecurityUtil;
import com.calvodex.pki.util.PKILookupUtil;
import com.calvodex.pki.util.PKIServerUtil;
import com.calvodex.pkiop.api.impl.SSHImpl;
import com.calvodex.pkiop.ssh.GenerateSSHKey;
import com.maverick.ssh.PasswordAuthentication;
import com.maverick.ssh.PublicKeyAuthentication;
import com.maverick.ssh.SshAuthentication;
import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshConnector;
import com.maverick.ssh.SshSession;
import com.maverick.ssh.SshTransport;
import com.sshtools.net.SocketTransport;
import com.sshtools.publickey.SshPrivateKeyFileFactory;
import com.sshtools.scp.ScpClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * Connections to the SSH resources: logging in with the stored credentials (directly or through the
 * landing server of the resource), and reading and writing the authorized keys and other files of
 * the resource users.
 */
public class SSHConnectionUtil
{
    private static Logger logger = Logger.getLogger(SSHConnectionUtil.class.getName());
    private static final SSHConnectionUtil inst = new SSHConnectionUtil();

    /** The users of one operation (user id to done), shared by the tasks that work on them. */
    public HashMap userMap = new HashMap();

    public static SSHConnectionUtil getInstance()
    {
        return inst;
    }

    private static String mask(String value)
    {
        return PKISecurityUtil.getInstance().getMaskedContent(value);
    }

    private static Criteria eq(String table, String column, Object value)
    {
        return new Criteria(new Column(table, column), value, QueryConstants.EQUAL);
    }

    public static ArrayList generateCredentialList(String userName, String password)
    {
        ArrayList list = new ArrayList();
        HashMap map = new HashMap();
        map.put("userName", userName);
        map.put("password", password);
        map.put("isKey", false);
        list.add(map);
        return list;
    }

    public static ArrayList generateCredentialList(String userName, String keyContent, String keyPassphrase)
    {
        ArrayList list = new ArrayList();
        HashMap map = new HashMap();
        map.put("userName", userName);
        map.put("keyContent", keyContent);
        map.put("keyPassphrase", keyPassphrase);
        map.put("isKey", true);
        list.add(map);
        return list;
    }

    /** A name for the local side of an SCP copy, under the server's temp folder. */
    public static String getFileNameForSCP(String fileName)
    {
        return PKIServerUtil.server_home + PKIServerUtil.FS + "temp" + PKIServerUtil.FS + "scp_" + System.nanoTime() + fileName;
    }

    /** A connected, not yet authenticated client; null when the host cannot be reached. */
    public SshClient getSSHConnection(String hostName, int port, String userName, boolean buffered)
    {
        return connect(new SocketTransport(hostName, port), userName, buffered);
    }

    private SshClient connect(SshTransport transport, String userName, boolean buffered)
    {
        try {
            return SshConnector.createInstance().connect(transport, userName, buffered);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Cannot connect to " + mask(transport.getHost()) + ":" + transport.getPort() + " - " + ex.getMessage());
            return null;
        }
    }

    public SshAuthentication getSshKeyAuthentication(String keyContent, String passPhrase) throws Exception
    {
        KeyPair pair = SshPrivateKeyFileFactory.parse(keyContent.getBytes(StandardCharsets.UTF_8)).toKeyPair(passPhrase);
        PublicKeyAuthentication auth = new PublicKeyAuthentication();
        auth.setPrivateKey(pair.getPrivate());
        auth.setPublicKey(pair.getPublic());
        return auth;
    }

    private boolean authenticate(SshClient ssh, HashMap cred)
    {
        try {
            SshAuthentication auth;
            if (Boolean.TRUE.equals(cred.get("isKey"))) {
                auth = getSshKeyAuthentication((String) cred.get("keyContent"), (String) cred.get("keyPassphrase"));
            } else {
                PasswordAuthentication pwd = new PasswordAuthentication();
                pwd.setPassword((String) cred.get("password"));
                auth = pwd;
            }
            return ssh.authenticate(auth) == SshAuthentication.COMPLETE && ssh.isConnected();
        } catch (Exception ex) {
            logger.log(Level.INFO, "Cannot authenticate with the credential: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Logs in with the first credential of the list that works; each credential names its user, so
     * the connection is opened again for a credential of another user. The client is returned
     * unauthenticated when none works, and null when the host cannot be reached.
     */
    public SshClient getSSHClientWithAuthentication(String hostName, int port, ArrayList credentialList, boolean buffered)
    {
        return login(new SocketTransport(hostName, port), credentialList, buffered);
    }

    private SshClient login(SshTransport transport, ArrayList credentialList, boolean buffered)
    {
        SshClient ssh = null;
        for (Object o : credentialList) {
            HashMap cred = (HashMap) o;
            if (ssh == null || !ssh.isConnected() || !cred.get("userName").equals(ssh.getUsername())) {
                if (ssh != null && ssh.isConnected()) {
                    ssh.disconnect();
                }
                if (ssh != null && transport instanceof SocketTransport) {
                    transport = new SocketTransport(transport.getHost(), transport.getPort());
                }
                ssh = connect(transport, (String) cred.get("userName"), buffered);
                if (ssh == null) {
                    return null;
                }
            }
            if (authenticate(ssh, cred)) {
                return ssh;
            }
        }
        return ssh;
    }

    /** {host, port, name, userName, lsId} of the resource and user. */
    private HashMap getResourceDetails(String uid, String resid) throws Exception
    {
        DataObject dobj = PKILookupUtil.getPersistence().get(java.util.Arrays.asList("Resources", "SSHResourceInfo"), eq("Resources", "RESOURCEID", Long.valueOf(resid)));
        HashMap map = new HashMap();
        Row res = dobj.getFirstRow("Resources");
        String ip = (String) res.get("IPADDRESS");
        map.put("host", ip != null && !ip.isEmpty() ? ip : res.get("RESOURCENAME"));
        map.put("name", res.get("RESOURCENAME"));
        map.put("port", dobj.getFirstValue("SSHResourceInfo", "PORT") == null ? 22 : dobj.getFirstValue("SSHResourceInfo", "PORT"));
        if (uid != null) {
            map.put("userName", getResourceUserName(Long.parseLong(uid)));
        }
        map.put("lsId", PKILookupUtil.getPersistence().get("PKI_LandingServerMapping", eq("PKI_LandingServerMapping", "RESOURCEID", Long.valueOf(resid))).getFirstValue("PKI_LandingServerMapping", "LS_RESOURCEID"));
        return map;
    }

    /** The credentials stored for the user, then (for a key login) the keys associated with the user. */
    private ArrayList getCredentialList(String uid, String resid, boolean rootLogin, boolean pwdLogin, String userName) throws Exception
    {
        ArrayList creds = new ArrayList();
        ArrayList keys = new ArrayList();
        if (uid != null) {
            creds.addAll(SSHImpl.getInstance().getUserCredentials(Long.parseLong(uid), Long.parseLong(resid), rootLogin));
            for (Object o : getMappedKeys(Long.parseLong(uid))) {
                String[] key = (String[]) o;
                keys.addAll(generateCredentialList(userName, key[0], key[1]));
            }
        }
        if (!pwdLogin) {
            keys.addAll(creds);
            return keys;
        }
        creds.addAll(keys);
        return creds;
    }

    /** The user's key mappings with their keys and mapped versions. */
    private DataObject getMappingsDO(long userId) throws Exception
    {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("PKI_SSHPrivPubMappings"));
        sq.addSelectColumn(new Column("PKI_SSHPrivPubMappings", "*"));
        sq.addSelectColumn(new Column("PKI_SSHPrivPubKeys", "*"));
        sq.addSelectColumn(new Column("PKI_SSHKeyBackup", "*"));
        sq.addJoin(new Join("PKI_SSHPrivPubMappings", "PKI_SSHPrivPubKeys", new String[]{"PRIVATEKEYID"}, new String[]{"PRIVATEKEYID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("PKI_SSHPrivPubMappings", "PKI_SSHKeyBackup", new String[]{"VERSION_ID"}, new String[]{"VERSION_ID"}, Join.INNER_JOIN));
        sq.setCriteria(eq("PKI_SSHPrivPubMappings", "REUSERID", userId));
        return PKILookupUtil.getPersistence().get(sq);
    }

    /** {private key of the mapped version, passphrase} of each key associated with the user. */
    private ArrayList getMappedKeys(long userId) throws Exception
    {
        DataObject dobj = getMappingsDO(userId);
        ArrayList list = new ArrayList();
        for (Iterator it = dobj.getRows("PKI_SSHPrivPubMappings"); it.hasNext();) {
            Row row = (Row) it.next();
            Row key = dobj.getRow("PKI_SSHPrivPubKeys", eq("PKI_SSHPrivPubKeys", "PRIVATEKEYID", row.get("PRIVATEKEYID")));
            Row version = dobj.getRow("PKI_SSHKeyBackup", eq("PKI_SSHKeyBackup", "VERSION_ID", row.get("VERSION_ID")));
            list.add(new String[]{KMPMgmtUtil.decryptKey(version.get("PRIVATEKEY")), KMPMgmtUtil.decryptPassword((String) key.get("PRIVKEYPASSWORD"))});
        }
        return list;
    }

    private static HashMap failure(String level, String reason, String userName, String hostName)
    {
        HashMap map = new HashMap();
        map.put("Status", "Failed");
        map.put("Level", level);
        map.put("Reason", reason);
        map.put("userName", userName == null ? "" : userName);
        map.put("hostName", hostName == null ? "" : hostName);
        return map;
    }

    /**
     * Logs in to the resource for the user: with the credentials given, else with those stored for
     * the user (with rootLogin also the admin's) and the keys associated with the user, keys first
     * unless pwdLogin. A resource behind a landing server is reached through it. The result holds
     * Status (Success with "ssh" and "lsSsh", the landing server client or null, else Failed with Level "End Box" or "Landing Server", Reason
     * "Authentication Failure" or "Connection Failure", and the userName and hostName that failed).
     */
    public HashMap getSSHConnectionByCheckingLS(String uid, String resid, boolean rootLogin, boolean pwdLogin, ArrayList credentialList)
    {
        String userName = null;
        String hostName = null;
        SshClient lsSsh = null;
        boolean success = false;
        try {
            HashMap res = getResourceDetails(uid, resid);
            hostName = (String) res.get("name");
            userName = (String) res.get("userName");
            ArrayList creds = credentialList != null ? credentialList : getCredentialList(uid, resid, rootLogin, pwdLogin, userName);
            SshTransport transport = new SocketTransport((String) res.get("host"), (Integer) res.get("port"));
            if (res.get("lsId") != null) {
                HashMap ls = getLSSshClient(res.get("lsId").toString(), uid, "Landing Server", rootLogin, pwdLogin, null);
                if (!"Success".equals(ls.get("Status"))) {
                    return ls;
                }
                lsSsh = (SshClient) ls.get("ssh");
                transport = lsSsh.openForwardingChannel((String) res.get("host"), (Integer) res.get("port"), "localhost", 22, "localhost", 22, null, null);
            }
            if (creds.isEmpty()) {
                return failure("End Box", "Authentication Failure", userName, hostName);
            }
            SshClient ssh = login(transport, creds, true);
            if (ssh == null) {
                return failure("End Box", "Connection Failure", userName, hostName);
            }
            if (!ssh.isAuthenticated()) {
                ssh.disconnect();
                return failure("End Box", "Authentication Failure", userName, hostName);
            }
            HashMap map = new HashMap();
            map.put("Status", "Success");
            map.put("ssh", ssh);
            map.put("userName", ssh.getUsername());
            map.put("hostName", hostName);
            map.put("lsSsh", lsSsh);
            success = true;
            return map;
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in getSSHConnectionByCheckingLS", ex);
            return failure("End Box", "Connection Failure", userName, hostName);
        } finally {
            if (!success && lsSsh != null && lsSsh.isConnected()) {
                lsSsh.disconnect();
            }
        }
    }

    /** Logs in to the landing server with its admin credential, else any credential stored for it. */
    public HashMap getLSSshClient(String lsId, String uid, String level, boolean rootLogin, boolean passWordLogin, ArrayList credentialList)
    {
        String hostName = null;
        try {
            HashMap res = getResourceDetails(null, lsId);
            hostName = (String) res.get("name");
            ArrayList creds = credentialList;
            if (creds == null) {
                creds = new ArrayList();
                SortColumn admin = new SortColumn("PKI_SSHResourceToUserMapping", "ISADMIN", false);
                SelectQueryImpl sq = new SelectQueryImpl(new Table("PKIResourceCredentials"));
                sq.addSelectColumn(new Column("PKIResourceCredentials", "*"));
                sq.addSelectColumn(new Column("PKI_SSHResourceToUserMapping", "*"));
                sq.addJoin(new Join("PKIResourceCredentials", "PKI_SSHResourceToUserMapping", new String[]{"RESUSERID"}, new String[]{"RESUSERID"}, Join.INNER_JOIN));
                sq.setCriteria(eq("PKIResourceCredentials", "RESOURCEID", Long.valueOf(lsId)));
                sq.addSortColumn(admin);
                for (Iterator it = PKILookupUtil.getPersistence().get(sq).getRows("PKIResourceCredentials"); it.hasNext();) {
                    Row row = (Row) it.next();
                    creds.addAll(generateCredentialList((String) row.get("USER_NAME"), KMPMgmtUtil.decryptPassword((String) row.get("PASSWORD"))));
                }
            }
            String userName = creds.isEmpty() ? "" : (String) ((HashMap) creds.get(0)).get("userName");
            if (creds.isEmpty()) {
                return failure(level, "Authentication Failure", userName, hostName);
            }
            SshClient ssh = getSSHClientWithAuthentication((String) res.get("host"), (Integer) res.get("port"), creds, true);
            if (ssh == null) {
                return failure(level, "Connection Failure", userName, hostName);
            }
            if (!ssh.isAuthenticated()) {
                ssh.disconnect();
                return failure(level, "Authentication Failure", userName, hostName);
            }
            HashMap map = new HashMap();
            map.put("Status", "Success");
            map.put("ssh", ssh);
            map.put("userName", ssh.getUsername());
            map.put("hostName", hostName);
            return map;
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in getLSSshClient", ex);
            return failure(level, "Connection Failure", "", hostName);
        }
    }

    /** Runs the command and gives its output (its error output when there is none). */
    public String execute(SshClient ssh, String command) throws Exception
    {
        SshSession session = ssh.openSessionChannel();
        try {
            session.executeCommand(command);
            String out = new String(session.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            String err = new String(session.getStderrInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return out.isEmpty() ? err : out;
        } finally {
            session.close();
        }
    }

    /**
     * Copies the stream to the remote file. An SCP refusal is thrown as ERROR_PATH_NOT_FOUND,
     * ERROR_ACCESS_DENIED or ERROR_NOT_ENOUGH_MEMORY when it says so.
     */
    public boolean deployFileToRemoteUser(ScpClient scp, long length, InputStream in, String remotePath) throws Exception
    {
        try {
            scp.put(in, length, getFileNameForSCP(""), remotePath);
            return true;
        } catch (IOException ex) {
            String msg = String.valueOf(ex.getMessage()).toLowerCase();
            if (msg.contains("no such file") || msg.contains("not found") || msg.contains("can not write")) {
                throw new Exception("ERROR_PATH_NOT_FOUND", ex);
            } else if (msg.contains("permission denied") || msg.contains("access denied")) {
                throw new Exception("ERROR_ACCESS_DENIED", ex);
            } else if (msg.contains("no space") || msg.contains("memory")) {
                throw new Exception("ERROR_NOT_ENOUGH_MEMORY", ex);
            }
            throw ex;
        }
    }

    /** The user's home folder: the path stored for the user, else the usual one for the name. */
    public String getRemoteUserHomePath(long userId, String userName) throws Exception
    {
        Object path = PKILookupUtil.getPersistence().get("PKI_SSHResourceToUserMapping", eq("PKI_SSHResourceToUserMapping", "RESUSERID", userId)).getFirstValue("PKI_SSHResourceToUserMapping", "DIR_PATH");
        if (path != null && !path.toString().isEmpty()) {
            return path.toString();
        }
        return "root".equals(userName) ? "/root" : "/home/" + userName;
    }

    /** Gives the remote files of a user logged in as another one (the admin) back to the user. */
    private void setOwner(SshClient ssh, String userName, String path, String mode) throws Exception
    {
        String safePath = PKISecurityImpl.checkMatchesRCEPatternLinux(path);
        execute(ssh, "chmod " + mode + " " + safePath);
        if (!userName.equals(ssh.getUsername())) {
            execute(ssh, "chown " + PKISecurityImpl.checkMatchesRCEPatternLinux(userName) + " " + safePath);
        }
    }

    /** Writes the user's .ssh/authorized_keys under path (the user's home when path is empty). */
    public boolean putKeyFileToRemoteUser(ScpClient scp, long length, InputStream in, String path, SshClient ssh, long userId, String hostName, String userName) throws Exception
    {
        String home = path == null || path.isEmpty() ? getRemoteUserHomePath(userId, userName) : path;
        String sshDir = home + "/.ssh";
        execute(ssh, "mkdir -p " + PKISecurityImpl.checkMatchesRCEPatternLinux(sshDir));
        deployFileToRemoteUser(scp, length, in, sshDir + "/authorized_keys");
        setOwner(ssh, userName, sshDir, "700");
        setOwner(ssh, userName, sshDir + "/authorized_keys", "600");
        logger.log(Level.INFO, "Authorized keys written for " + mask(userName) + "@" + mask(hostName));
        return true;
    }

    /**
     * The user's authorized keys, without the lines of the keys listed in keyContentList (the
     * managed keys written ahead of them; compared by their key part, whatever the comment or
     * options); empty when the file does not exist.
     */
    public StringBuilder getRemoteUserKeyFile(ScpClient scp, String hostName, String path, long userId, ArrayList keyContentList, String userName, SshClient ssh, String loginName) throws Exception
    {
        String home = path == null || path.isEmpty() ? getRemoteUserHomePath(userId, userName) : path;
        StringBuilder sb = new StringBuilder();
        String content;
        try {
            content = new String(scp.get(home + "/.ssh/authorized_keys").readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            // Only a missing file reads as empty: any other failure would have the file written over.
            if (!StringUtils.containsIgnoreCase(ex.getMessage(), "no such file")) {
                throw ex;
            }
            logger.log(Level.INFO, "No authorized keys file for " + mask(userName) + "@" + mask(hostName) + ": " + ex.getMessage());
            return sb;
        }
        Set<String> managed = new HashSet<>();
        if (keyContentList != null) {
            for (Object key : keyContentList) {
                managed.add(getKeyPart(key.toString()));
            }
        }
        for (String line : content.split("\n")) {
            String key = getKeyPart(line);
            if (line.trim().isEmpty() || key != null && managed.contains(key)) {
                continue;
            }
            sb.append(line).append("\n");
        }
        return sb;
    }

    /**
     * The public keys of the keys associated with the user, as authorized_keys writes them:
     * keyContent maps "type body" to the key id, keyNames the key id to its name.
     */
    public HashMap getPublicKeysForAuthorizedKeys(long userId)
    {
        HashMap keyContent = new HashMap();
        HashMap keyNames = new HashMap();
        try {
            DataObject dobj = getMappingsDO(userId);
            for (Iterator it = dobj.getRows("PKI_SSHPrivPubMappings"); it.hasNext();) {
                Row row = (Row) it.next();
                Row key = dobj.getRow("PKI_SSHPrivPubKeys", eq("PKI_SSHPrivPubKeys", "PRIVATEKEYID", row.get("PRIVATEKEYID")));
                Row version = dobj.getRow("PKI_SSHKeyBackup", eq("PKI_SSHKeyBackup", "VERSION_ID", row.get("VERSION_ID")));
                String pub = GenerateSSHKey.getInstance().getPublicKeyFromPrivateKey(KMPMgmtUtil.decryptKey(version.get("PRIVATEKEY")), KMPMgmtUtil.decryptPassword((String) key.get("PRIVKEYPASSWORD")), null);
                String[] parts = pub.trim().split("\\s+");
                keyContent.put(parts[0] + " " + parts[1], row.get("PRIVATEKEYID"));
                keyNames.put(row.get("PRIVATEKEYID").toString(), key.get("KEYNAME"));
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in getPublicKeysForAuthorizedKeys", ex);
        }
        HashMap map = new HashMap();
        map.put("keyContent", keyContent);
        map.put("keyNames", keyNames);
        return map;
    }

    /**
     * Copies a key file into the user's folder on the resource (a private key readable by the user
     * only) and audits the copy.
     */
    public void connectAndCopyKeyFileToUser(String loginName, ScpClient scp, SshClient ssh, long length, InputStream in, String path, String userName, String resName, String fileName, String keyName)
    {
        HashMap auditMap = new HashMap();
        auditMap.put("userName", loginName);
        auditMap.put("operation", PKIOperations.AuditTypes.PUSH_KEYFILE_TO_USER);
        auditMap.put("key_params", keyName + "::" + userName + "::" + resName + "::" + fileName);
        try {
            String remote = path + "/" + fileName;
            deployFileToRemoteUser(scp, length, in, remote);
            setOwner(ssh, userName, remote, "600");
            auditMap.put("reason", "pki.copykeyfile.success");
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in copying the key file", ex);
            auditMap.put("reason", "ERROR_PATH_NOT_FOUND".equals(ex.getMessage()) ? "pki.copykeyfile.pathnotfound" : "pki.copykeyfile.failed");
        }
        AuditAPI.getInstance().populatePKIAudit(auditMap);
    }

    public InputStream getRemoteCertificateFile(ScpClient scp, String remotePath, String fileName) throws Exception
    {
        return scp.get(remotePath);
    }

    /**
     * True when the authorized keys are written from the managed keys alone (conf setting
     * pki.ssh.authorizedkeys.overwrite), false when the other lines of the remote file are kept.
     */
    public boolean getKeyFileConfigType()
    {
        return "true".equalsIgnoreCase(KmpSystemProperties.getProperty("pki.ssh.authorizedkeys.overwrite"));
    }

    private Row getKeyRow(long keyId) throws Exception
    {
        return PKILookupUtil.getPersistence().get("PKI_SSHPrivPubKeys", eq("PKI_SSHPrivPubKeys", "PRIVATEKEYID", keyId)).getFirstRow("PKI_SSHPrivPubKeys");
    }

    public String getPrivateKeyWithUseOfKeyid(long keyId) throws Exception
    {
        return KMPMgmtUtil.decryptKey(getKeyRow(keyId).get("PRIVATEKEY"));
    }

    public String getKeyPassphrase(long keyId, String loginName) throws Exception
    {
        return KMPMgmtUtil.decryptPassword((String) getKeyRow(keyId).get("PRIVKEYPASSWORD"));
    }

    /** True when the stored key holds a private key (not only a public one). */
    public boolean checkSshKeyPair(long keyId)
    {
        try {
            SshPrivateKeyFileFactory.parse(getPrivateKeyWithUseOfKeyid(keyId).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public boolean checkKeyAssociationToUser(long keyId, long userId) throws Exception
    {
        return !PKILookupUtil.getPersistence().get("PKI_SSHPrivPubMappings", eq("PKI_SSHPrivPubMappings", "PRIVATEKEYID", keyId).and(eq("PKI_SSHPrivPubMappings", "REUSERID", userId))).isEmpty();
    }

    /** Associates the key's version with each user (user id to resource id) not yet associated. */
    public void updateAssoMapping(long keyId, HashMap userToResource, long versionId) throws Exception
    {
        DataObject dobj = new WritableDataObject();
        for (Object o : userToResource.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            long userId = Long.parseLong(entry.getKey().toString());
            DataObject existing = PKILookupUtil.getPersistence().get("PKI_SSHPrivPubMappings", eq("PKI_SSHPrivPubMappings", "PRIVATEKEYID", keyId).and(eq("PKI_SSHPrivPubMappings", "REUSERID", userId)));
            if (!existing.isEmpty()) {
                Row row = existing.getFirstRow("PKI_SSHPrivPubMappings");
                row.set("VERSION_ID", versionId);
                existing.updateRow(row);
                PKILookupUtil.getPersistence().update(existing);
                continue;
            }
            Row row = new Row("PKI_SSHPrivPubMappings");
            row.set("PRIVATEKEYID", keyId);
            row.set("REUSERID", userId);
            row.set("RESOURCEID", Long.parseLong(entry.getValue().toString()));
            row.set("VERSION_ID", versionId);
            row.set("ASSOCIATED_TIME", new Timestamp(System.currentTimeMillis()));
            dobj.addRow(row);
        }
        PKILookupUtil.getPersistence().add(dobj);
        DataObject users = PKILookupUtil.getPersistence().get("PKI_SSHResourceToUserMapping", new Criteria(new Column("PKI_SSHResourceToUserMapping", "RESUSERID"), userToResource.keySet().toArray(), QueryConstants.IN));
        for (Iterator it = users.getRows("PKI_SSHResourceToUserMapping"); it.hasNext();) {
            Row row = (Row) it.next();
            row.set("IS_ASSOCIATED", 1);
            users.updateRow(row);
        }
        PKILookupUtil.getPersistence().update(users);
    }

    /** The latest key version with that fingerprint, 0 when none. */
    public long getVersionIdFromFingerPrint(String fingerPrint) throws Exception
    {
        SelectQueryImpl sq = new SelectQueryImpl(new Table("PKI_SSHKeyBackup"));
        sq.addSelectColumn(new Column("PKI_SSHKeyBackup", "*"));
        sq.setCriteria(eq("PKI_SSHKeyBackup", "FINGERPRINT", fingerPrint));
        sq.addSortColumn(new SortColumn("PKI_SSHKeyBackup", "VERSION_ID", false));
        Object id = PKILookupUtil.getPersistence().get(sq).getFirstValue("PKI_SSHKeyBackup", "VERSION_ID");
        return id == null ? 0L : (Long) id;
    }

    public String getResourceUserName(long userId) throws Exception
    {
        return (String) PKILookupUtil.getPersistence().get("PKI_SSHResourceToUserMapping", eq("PKI_SSHResourceToUserMapping", "RESUSERID", userId)).getFirstValue("PKI_SSHResourceToUserMapping", "USERNAME");
    }

    /** "type body" of an authorized_keys line (options before the key are skipped); null for none. */
    public static String getKeyPart(String line)
    {
        String[] parts = line.trim().split("\\s+");
        for (int i = 0; i + 1 < parts.length; i++) {
            if (parts[i].startsWith("ssh-") || parts[i].startsWith("ecdsa-") || parts[i].startsWith("sk-") || parts[i].startsWith("rsa-sha2")) {
                return parts[i] + " " + parts[i + 1];
            }
        }
        return null;
    }

    /**
     * Adds the public key lines to the user's authorized keys (those not there yet) and takes out
     * the lines of the keys given as "type body"; the file is written back.
     */
    public boolean updateAuthorizedKeys(SshClient ssh, long userId, String userName, String hostName, List<String> addLines, Collection<String> removeKeys) throws Exception
    {
        ScpClient scp = new ScpClient(ssh);
        String home = getRemoteUserHomePath(userId, userName);
        StringBuilder out = new StringBuilder();
        Set<String> present = new HashSet<>();
        for (String line : getRemoteUserKeyFile(scp, hostName, home, userId, null, userName, ssh, null).toString().split("\n")) {
            String key = getKeyPart(line);
            if (line.isEmpty() || key != null && removeKeys.contains(key)) {
                continue;
            }
            present.add(key);
            out.append(line).append("\n");
        }
        for (String line : addLines) {
            if (!present.contains(getKeyPart(line))) {
                out.append(line.trim()).append("\n");
            }
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        return putKeyFileToRemoteUser(scp, bytes.length, new ByteArrayInputStream(bytes), home, ssh, userId, hostName, userName);
    }

    /** "type body" of every version of the key. */
    public Set<String> getAllVersionKeyParts(long keyId) throws Exception
    {
        Set<String> keys = new HashSet<>();
        String passPhrase = getKeyPassphrase(keyId, null);
        for (Iterator it = PKILookupUtil.getPersistence().get("PKI_SSHKeyBackup", eq("PKI_SSHKeyBackup", "KEYID", keyId)).getRows("PKI_SSHKeyBackup"); it.hasNext();) {
            keys.add(getKeyPart(GenerateSSHKey.getInstance().getPublicKeyFromPrivateKey(KMPMgmtUtil.decryptKey(((Row) it.next()).get("PRIVATEKEY")), passPhrase, null)));
        }
        return keys;
    }

    /** The public key line of the key's version, with the key's comment. */
    public String getPublicKeyOfVersion(long keyId, long versionId) throws Exception
    {
        Row key = getKeyRow(keyId);
        Object priv = PKILookupUtil.getPersistence().get("PKI_SSHKeyBackup", eq("PKI_SSHKeyBackup", "VERSION_ID", versionId)).getFirstValue("PKI_SSHKeyBackup", "PRIVATEKEY");
        return GenerateSSHKey.getInstance().getPublicKeyFromPrivateKey(KMPMgmtUtil.decryptKey(priv), KMPMgmtUtil.decryptPassword((String) key.get("PRIVKEYPASSWORD")), (String) key.get("COMMENTS"));
    }

    /** IS_ASSOCIATED of the user: 1 while a key is associated with it. */
    public void refreshAssociationFlag(long userId) throws Exception
    {
        boolean associated = !PKILookupUtil.getPersistence().get("PKI_SSHPrivPubMappings", eq("PKI_SSHPrivPubMappings", "REUSERID", userId)).isEmpty();
        DataObject users = PKILookupUtil.getPersistence().get("PKI_SSHResourceToUserMapping", eq("PKI_SSHResourceToUserMapping", "RESUSERID", userId));
        Row row = users.getFirstRow("PKI_SSHResourceToUserMapping");
        if (row != null) {
            row.set("IS_ASSOCIATED", associated ? 1 : 0);
            users.updateRow(row);
            PKILookupUtil.getPersistence().update(users);
        }
    }
}

/*
 * Writes SSH keys into two tables. PKI_SSHPrivPubKeys holds one row per key with the current
 * private key, public key and passphrase, each passed through KMPMgmtUtil.encryptPassword, plus
 * the fingerprint. PKI_SSHKeyBackup holds one row per version. importSSHKey checks an upload,
 * reuses a stored key with the same fingerprint or calls saveSSHKey to create version 1;
 * addKeyVersion appends the next version and overwrites the key row. addNewSSHKey wraps the import
 * for the API with an audit record and a JSON reply. Public keys and fingerprints come from
 * GenerateSSHKey, so the passphrase must open the private key.
 */
package com.calvodex.pkiop.ssh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.pki.admin.usermgmt.UserManagementUtil;
import com.calvodex.pki.api.ApiRequestParams;
import com.calvodex.pki.api.JsonResponse;
import com.calvodex.pki.api.PKIApiAuthentication;
import com.calvodex.pki.api.impl.AddNewCertifiacte;
import com.calvodex.pki.api.impl.AuditAPI;
import com.calvodex.pki.audit.PKIOperations;
import com.calvodex.pki.framework.KMPMgmtUtil;
import com.calvodex.pki.util.PKILookupUtil;
import com.calvodex.pkiop.ssh.util.SSHConnectionUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stores SSH keys: keys uploaded or found on the resources, and new versions of a key. The key's
 * row (PKI_SSHPrivPubKeys) holds its current version; every version stays in PKI_SSHKeyBackup.
 */
public class AddNewSSHKey
{
    private static Logger logger = Logger.getLogger(AddNewSSHKey.class.getName());
    private static final AddNewSSHKey inst = new AddNewSSHKey();

    public static AddNewSSHKey getInstance()
    {
        return inst;
    }

    /** The id of the key with that name, 0 when there is none. */
    public long getKeyIdByName(String keyName) throws Exception
    {
        Object id = PKILookupUtil.getPersistence().get("PKI_SSHPrivPubKeys", new Criteria(new Column("PKI_SSHPrivPubKeys", "KEYNAME"), keyName, QueryConstants.EQUAL)).getFirstValue("PKI_SSHPrivPubKeys", "PRIVATEKEYID");
        // 0 is the "no such key" answer that importSSHKey tests for. The name must match exactly.
        return id == null ? 0L : (Long) id;
    }

    /**
     * Stores a key (its private key file, or only a public key line) as version 1:
     * {KeyId, versionId}.
     */
    public HashMap saveSSHKey(String keyName, String privateKey, String passPhrase, String comment, String keyType, int keyLength, boolean isDiscovered, String loginName) throws Exception
    {
        // The public key is derived first, so a private key that cannot be read throws before
        // anything is stored.
        String publicKey = GenerateSSHKey.getInstance().getPublicKeyFromPrivateKey(privateKey, passPhrase, comment);
        Timestamp now = new Timestamp(System.currentTimeMillis());
        DataObject dobj = new WritableDataObject();
        Row key = new Row("PKI_SSHPrivPubKeys");
        key.set("KEYNAME", keyName);
        key.set("PRIVATEKEY", KMPMgmtUtil.encryptPassword(privateKey));
        key.set("PUBLICKEY", KMPMgmtUtil.encryptPassword(publicKey));
        key.set("PRIVKEYPASSWORD", KMPMgmtUtil.encryptPassword(passPhrase));
        key.set("COMMENTS", comment);
        // Without a given type, the first token of the public key line is used, e.g. "ssh-ed25519"
        // from "ssh-ed25519 AAAA... comment".
        key.set("ENCRYPTION_TYPE", keyType == null ? publicKey.split("\\s+")[0] : keyType);
        key.set("KEY_LENGTH", keyLength);
        key.set("FINGERPRINT", GenerateSSHKey.getInstance().getFingerPrint(privateKey, passPhrase));
        key.set("CREATED_BY", loginName);
        // A null login name leaves the key without an owning login id.
        key.set("LOGIN_ID", loginName == null ? null : UserManagementUtil.getInstance().getLoginID(loginName));
        key.set("CREATION_TIME", now);
        key.set("IS_DISCOVERED", isDiscovered);
        dobj.addRow(key);
        // The version row takes the id straight from the key row before anything is saved, so both
        // rows are added together by the single add below.
        Row version = newVersionRow(key.get("PRIVATEKEYID"), 1, privateKey, (String) key.get("FINGERPRINT"), now);
        dobj.addRow(version);
        PKILookupUtil.getPersistence().add(dobj);
        HashMap map = new HashMap();
        map.put("KeyId", key.get("PRIVATEKEYID"));
        map.put("versionId", version.get("VERSION_ID"));
        return map;
    }

    /**
     * Holds the private key encrypted as on the key row, with its fingerprint and time. The public
     * key and passphrase are not copied into the version row.
     */
    private static Row newVersionRow(Object keyId, int version, String privateKey, String fingerPrint, Timestamp time) throws Exception
    {
        Row row = new Row("PKI_SSHKeyBackup");
        row.set("KEYID", keyId);
        row.set("VERSION", version);
        row.set("PRIVATEKEY", KMPMgmtUtil.encryptPassword(privateKey));
        row.set("FINGERPRINT", fingerPrint);
        row.set("CREATION_TIME", time);
        return row;
    }

    /** Makes the private key the key's new current version; its version id. */
    public long addKeyVersion(long keyId, String privateKey, String passPhrase) throws Exception
    {
        DataObject dobj = PKILookupUtil.getPersistence().get("PKI_SSHPrivPubKeys", new Criteria(new Column("PKI_SSHPrivPubKeys", "PRIVATEKEYID"), keyId, QueryConstants.EQUAL));
        // For an unknown keyId this row is null, and the first key.set throws.
        Row key = dobj.getFirstRow("PKI_SSHPrivPubKeys");
        // The next version number is the count of stored versions plus one: 3 backup rows give
        // version 4. Numbers stay distinct only while backup rows are only ever added.
        int versions = PKILookupUtil.getPersistence().get("PKI_SSHKeyBackup", new Criteria(new Column("PKI_SSHKeyBackup", "KEYID"), keyId, QueryConstants.EQUAL)).size("PKI_SSHKeyBackup");
        Timestamp now = new Timestamp(System.currentTimeMillis());
        String fingerPrint = GenerateSSHKey.getInstance().getFingerPrint(privateKey, passPhrase);
        key.set("PRIVATEKEY", KMPMgmtUtil.encryptPassword(privateKey));
        // The public key is rebuilt with the key's stored comment, so the comment carries over to
        // the new version.
        key.set("PUBLICKEY", KMPMgmtUtil.encryptPassword(GenerateSSHKey.getInstance().getPublicKeyFromPrivateKey(privateKey, passPhrase, (String) key.get("COMMENTS"))));
        key.set("FINGERPRINT", fingerPrint);
        // LAST_ROTATED_TIME is set only here; saveSSHKey never sets it.
        key.set("LAST_ROTATED_TIME", now);
        dobj.updateRow(key);
        Row version = newVersionRow(keyId, versions + 1, privateKey, fingerPrint, now);
        dobj.addRow(version);
        // One update writes the changed key row and the new version row together.
        PKILookupUtil.getPersistence().update(dobj);
        return (Long) version.get("VERSION_ID");
    }

    /**
     * Imports a key: {status SUCCESS, KeyId, versionId}, the existing key when one with the same
     * fingerprint is stored; {status FAILURE, message} when the content is no key, the passphrase
     * does not open it or the name is taken.
     */
    public HashMap importSSHKey(String keyName, String keyContent, String passPhrase, String comment, String loginName) throws Exception
    {
        HashMap map = new HashMap();
        try {
            String fingerPrint;
            try {
                // Computing the fingerprint also checks the input. Content that is not a key, or a
                // passphrase that does not open it, throws and gives the "invalid key" failure.
                fingerPrint = GenerateSSHKey.getInstance().getFingerPrint(keyContent, passPhrase);
            } catch (Exception ex) {
                map.put("status", "FAILURE");
                map.put("message", I18N.getMsg("pki.importsshkey.invalidkey", keyName));
                return map;
            }
            long versionId = SSHConnectionUtil.getInstance().getVersionIdFromFingerPrint(fingerPrint);
            // A non-zero id means some stored version has this fingerprint. That version's key is
            // returned as a success, nothing is stored, and the given name is ignored.
            if (versionId != 0) {
                map.put("status", "SUCCESS");
                map.put("KeyId", PKILookupUtil.getPersistence().get("PKI_SSHKeyBackup", new Criteria(new Column("PKI_SSHKeyBackup", "VERSION_ID"), versionId, QueryConstants.EQUAL)).getFirstValue("PKI_SSHKeyBackup", "KEYID"));
                map.put("versionId", versionId);
                return map;
            }
            // A blank name gets the same "name exists" message as a name already in use.
            if (keyName == null || keyName.trim().isEmpty() || getKeyIdByName(keyName) != 0) {
                map.put("status", "FAILURE");
                map.put("message", I18N.getMsg("pki.importsshkey.nameexists", keyName));
                return map;
            }
            String[] publicKey = GenerateSSHKey.getInstance().getPublicKeyFromPrivateKey(keyContent, passPhrase, null).split("\\s+");
            // The public key line splits into type, base64 body and an optional comment. Only
            // "type body" is parsed to get the key size, e.g. 2048 for such an RSA key.
            int length = org.apache.sshd.common.config.keys.KeyUtils.getKeySize(org.apache.sshd.common.config.keys.PublicKeyEntry.parsePublicKeyEntry(publicKey[0] + " " + publicKey[1]).resolvePublicKey(null, null, null));
            // Type and size are passed in, so saveSSHKey does not derive them. The content is
            // trimmed before storing, and the key is marked as not discovered.
            map.putAll(saveSSHKey(keyName, keyContent.trim(), passPhrase, comment, publicKey[0], length, false, loginName));
            map.put("status", "SUCCESS");
        } catch (Exception ex) {
            // Any other failure, for instance in parsing or storing, is logged and answered with
            // the generic "import failed" message instead of an exception.
            logger.log(Level.INFO, "Exception in importSSHKey", ex);
            map.put("status", "FAILURE");
            map.put("message", I18N.getMsg("pki.importsshkey.failed", keyName));
        }
        return map;
    }

    /** Adds the uploaded key file (keyName, passPhrase, comment) and audits it. */
    public void addNewSSHKey(ApiRequestParams params) throws Exception
    {
        String loginName = PKIApiAuthentication.getInstance().getLoginName();
        String keyName = params.request.getParameter("keyName");
        HashMap sendMap = new HashMap();
        HashMap auditMap = new HashMap();
        auditMap.put("userName", loginName);
        auditMap.put("operation", PKIOperations.AuditTypes.CREATE_SSH_KEY);
        auditMap.put("key_params", keyName);
        HashMap result;
        try (InputStream in = AddNewCertifiacte.getInstance().getFileInputStream(params)) {
            // The whole upload is read as UTF-8 text. With no file the result stays null, which
            // the else branch turns into the "no file" message.
            result = in == null ? null : importSSHKey(keyName, new String(in.readAllBytes(), StandardCharsets.UTF_8), params.request.getParameter("passPhrase"), params.request.getParameter("comment"), loginName);
        }
        // importSSHKey reports through "status" rather than exceptions, so this test covers both
        // new and reused keys.
        if (result != null && "SUCCESS".equals(result.get("status"))) {
            sendMap.put("Status", "Success");
            sendMap.put("Message", I18N.getMsg("pki.importsshkey.success", keyName));
            sendMap.put("KeyId", result.get("KeyId"));
            auditMap.put("reason", "pki.importsshkey.success");
        } else {
            sendMap.put("Status", "Failure");
            sendMap.put("Message", result == null ? I18N.getMsg("pki.importsshkey.nofile") : result.get("message"));
            auditMap.put("reason", "pki.importsshkey.failed");
        }
        // The audit record is written for success and failure alike, with the outcome in "reason",
        // before the reply is sent.
        AuditAPI.getInstance().populatePKIAudit(auditMap);
        JsonResponse.getInstance().sendMapResponse(params, sendMap);
    }
}

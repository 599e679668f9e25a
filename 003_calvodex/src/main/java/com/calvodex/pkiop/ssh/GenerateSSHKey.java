package com.calvodex.pkiop.ssh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pki.api.ApiRequestParams;
import com.calvodex.pki.api.JsonResponse;
import com.calvodex.pki.api.PKIApiAuthentication;
import com.calvodex.pki.util.PKILookupUtil;
import com.calvodex.pkiop.api.impl.SSHImpl;
import com.calvodex.pkiop.ssh.util.SSHConnectionUtil;
import com.sshtools.publickey.SshPrivateKeyFileFactory;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyEncryptionContext;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter;

/**
 * Makes SSH key pairs and their public keys and fingerprints, and associates keys with the remote
 * users.
 */
public class GenerateSSHKey
{
    private static Logger logger = Logger.getLogger(GenerateSSHKey.class.getName());
    private static final GenerateSSHKey inst = new GenerateSSHKey();

    public static GenerateSSHKey getInstance()
    {
        return inst;
    }

    /**
     * A new key pair of the type (ssh-rsa, rsa-sha2-256, rsa-sha2-512, ssh-dss, ecdsa or ssh-ed25519)
     * and length: {private key in OpenSSH format, encrypted with the passphrase when one is given,
     * public key line, fingerprint}.
     */
    public String[] generateKeyPair(String keyType, int length, String passPhrase, String comment) throws Exception
    {
        String type = keyType.startsWith("rsa-sha2") ? KeyUtils.RSA_ALGORITHM : keyType;
        if (type.toLowerCase().contains("rsa")) {
            type = "ssh-rsa";
        } else if (type.toLowerCase().startsWith("ecdsa")) {
            type = "ecdsa-sha2-nistp" + (length == 384 || length == 521 ? length : 256);
        } else if (type.toLowerCase().contains("ed25519")) {
            type = "ssh-ed25519";
        } else if (type.toLowerCase().contains("dss") || type.toLowerCase().contains("dsa")) {
            type = "ssh-dss";
        }
        KeyPair pair = KeyUtils.generateKeyPair(type, length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OpenSSHKeyEncryptionContext enc = null;
        if (passPhrase != null && !passPhrase.isEmpty()) {
            enc = new OpenSSHKeyEncryptionContext();
            enc.setPassword(passPhrase);
            enc.setCipherName("AES");
            enc.setCipherMode("CTR");
            enc.setCipherType("256");
        }
        OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(pair, comment == null ? "" : comment, enc, out);
        return new String[]{out.toString(StandardCharsets.UTF_8.name()), toPublicKeyLine(pair.getPublic(), comment), KeyUtils.getFingerPrint(pair.getPublic())};
    }

    static String toPublicKeyLine(PublicKey key, String comment)
    {
        String line = PublicKeyEntry.toString(key);
        return comment == null || comment.isEmpty() ? line : line + " " + comment;
    }

    /** True when the text is a public key line (type and key, as authorized_keys holds them). */
    public static boolean isPublicKeyLine(String text)
    {
        try {
            String[] parts = text.trim().split("\\s+");
            return parts.length >= 2 && PublicKeyEntry.parsePublicKeyEntry(parts[0] + " " + parts[1]).resolvePublicKey(null, null, null) != null;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * The public key line of a private key (with the comment); a key stored as a public key line
     * comes back as it is.
     */
    public String getPublicKeyFromPrivateKey(String privateKey, String passPhrase, String comment) throws Exception
    {
        if (isPublicKeyLine(privateKey)) {
            return privateKey.trim();
        }
        KeyPair pair = SshPrivateKeyFileFactory.parse(privateKey.getBytes(StandardCharsets.UTF_8)).toKeyPair(passPhrase);
        return toPublicKeyLine(pair.getPublic(), comment);
    }

    /** The fingerprint (SHA256:...) of the key's public key. */
    public String getFingerPrint(String privateKey, String passPhrase) throws Exception
    {
        String[] parts = getPublicKeyFromPrivateKey(privateKey, passPhrase, null).split("\\s+");
        return KeyUtils.getFingerPrint(PublicKeyEntry.parsePublicKeyEntry(parts[0] + " " + parts[1]).resolvePublicKey(null, null, null));
    }

    /** The fingerprint of the key's current version. */
    public String getSSHkeyFingerPrint(long keyId) throws Exception
    {
        return (String) PKILookupUtil.getPersistence().get("PKI_SSHPrivPubKeys", new Criteria(new Column("PKI_SSHPrivPubKeys", "PRIVATEKEYID"), keyId, QueryConstants.EQUAL)).getFirstValue("PKI_SSHPrivPubKeys", "FINGERPRINT");
    }

    /** Associates each key of key_ids with the users of USERIDS (one association per key). */
    public void associateKeysToResources(ApiRequestParams params) throws Exception
    {
        String loginName = PKIApiAuthentication.getInstance().getLoginName();
        boolean suCopy = Boolean.parseBoolean(params.request.getParameter("suCopy"));
        HashMap result = new HashMap();
        ArrayList auditIds = new ArrayList();
        for (String keyId : params.request.getParameter("key_ids").split(",")) {
            result = SSHImpl.getInstance().singleUserAssociation(params.request.getParameter("USERIDS"), Long.parseLong(keyId.trim()), loginName, suCopy);
            if (!"Success".equals(result.get("Status"))) {
                break;
            }
            auditIds.add(result.get("keyRotationAuditId"));
        }
        result.put("keyRotationAuditIds", auditIds);
        JsonResponse.getInstance().sendMapResponse(params, result);
    }

    /**
     * Brings the users of the key (key_id) that still hold an older version of it to the current
     * version, pushing it into their authorized keys.
     */
    public HashMap UpdatePrivateKeyAssociation(ApiRequestParams params) throws Exception
    {
        long keyId = Long.parseLong(params.request.getParameter("key_id"));
        String loginName = PKIApiAuthentication.getInstance().getLoginName();
        HashMap map = new HashMap();
        long currentVersion = SSHConnectionUtil.getInstance().getVersionIdFromFingerPrint(getSSHkeyFingerPrint(keyId));
        DataObject dobj = PKILookupUtil.getPersistence().get("PKI_SSHPrivPubMappings", new Criteria(new Column("PKI_SSHPrivPubMappings", "PRIVATEKEYID"), keyId, QueryConstants.EQUAL)
                .and(new Criteria(new Column("PKI_SSHPrivPubMappings", "VERSION_ID"), currentVersion, QueryConstants.NOT_EQUAL)));
        String userIds = null;
        for (Iterator it = dobj.getRows("PKI_SSHPrivPubMappings"); it.hasNext();) {
            Object userId = ((Row) it.next()).get("REUSERID");
            userIds = userIds == null ? userId.toString() : userIds + "," + userId;
        }
        if (userIds == null) {
            map.put("Status", "Success");
            map.put("Message", I18N.getMsg("pki.sshkeys.association.uptodate"));
            return map;
        }
        return SSHImpl.getInstance().singleUserAssociation(userIds, keyId, loginName, false);
    }
}

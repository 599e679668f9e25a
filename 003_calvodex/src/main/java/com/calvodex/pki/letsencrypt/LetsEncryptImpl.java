/*
 * Serves the ACME certificate flow from the persistence layer and BouncyCastle. Challenge rows are
 * read by numeric id and turned into a status, domain, token and content map for an agent, and a
 * challenge moves to "processing" once the agent reports it published. Intermediate certificates
 * are read back and decrypted through KMPMgmtUtil, and ACME server names are looked up by id.
 * getKeyPair rebuilds a full key pair from a PEM private key, and generateCsr uses such a pair to
 * sign a PKCS#10 request for a comma-separated domain list. One eagerly created instance is shared
 * through getInstance.
 */
package com.calvodex.pki.letsencrypt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.pki.admin.usermgmt.UserManagementUtil;
import com.calvodex.pki.framework.KMPMgmtUtil;
import com.calvodex.pki.util.PKILookupUtil;

import java.io.StringReader;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * ACME certificates: the challenges agents publish, the intermediate certificates, and the key and
 * CSR helpers the CA integrations share.
 */
public class LetsEncryptImpl
{
    private static final LetsEncryptImpl inst = new LetsEncryptImpl();

    public static LetsEncryptImpl getInstance()
    {
        return inst;
    }

    private Row getChallengeRow(String challengeId) throws Exception
    {
        // challengeId must be a decimal number, or Long.valueOf throws NumberFormatException
        // before any query runs; only the first matching row is used.
        return PKILookupUtil.getPersistence().get("PKI_LetsEncryptChallenges", new Criteria(new Column("PKI_LetsEncryptChallenges", "CHALLENGE_ID"), Long.valueOf(challengeId), QueryConstants.EQUAL)).getFirstRow("PKI_LetsEncryptChallenges");
    }

    /** {status, domain, token, challengeContent} of an HTTP-01 challenge; empty for an unknown one. */
    public HashMap<String, String> parsedChallengeForAgent(String challengeId) throws Exception
    {
        // The map stays empty when no row matches, so callers detect an unknown challenge by an
        // empty map rather than by null or an exception.
        HashMap<String, String> map = new HashMap<>();
        Row row = getChallengeRow(challengeId);
        if (row != null) {
            map.put("status", row.getString("STATUS"));
            map.put("domain", row.getString("DOMAIN"));
            map.put("token", row.getString("TOKEN"));
            map.put("challengeContent", row.getString("CHALLENGE_CONTENT"));
        }
        return map;
    }

    /** The agent has published the challenge file: the challenge is handed to the CA to validate. */
    public void agentVerifyChallenge(String challengeId, String userName, String agentId, String osType) throws Exception
    {
        // The DataObject is loaded here rather than through getChallengeRow because the row must
        // be changed and written back through the same DataObject.
        DataObject dobj = PKILookupUtil.getPersistence().get("PKI_LetsEncryptChallenges", new Criteria(new Column("PKI_LetsEncryptChallenges", "CHALLENGE_ID"), Long.valueOf(challengeId), QueryConstants.EQUAL));
        Row row = dobj.getFirstRow("PKI_LetsEncryptChallenges");
        if (row != null) {
            // Only STATUS changes, to "processing"; an unknown id writes nothing.
            row.set("STATUS", "processing");
            dobj.updateRow(row);
            PKILookupUtil.getPersistence().update(dobj);
        }
    }

    public String getIntermediateCertificate(String intermediateId) throws Exception
    {
        // The CERTIFICATE column is stored encrypted; a missing row or value yields "" rather than
        // null.
        Object cert = PKILookupUtil.getPersistence().get("PKI_LetsEncryptIntermediate", new Criteria(new Column("PKI_LetsEncryptIntermediate", "INTERMEDIATE_ID"), Long.valueOf(intermediateId), QueryConstants.EQUAL)).getFirstValue("PKI_LetsEncryptIntermediate", "CERTIFICATE");
        return cert == null ? "" : KMPMgmtUtil.decryptKey(cert);
    }

    public String getACMEServerName(long serverId) throws Exception
    {
        // The value is cast to String and taken from the first matching row only.
        return (String) PKILookupUtil.getPersistence().get("PKI_ACMEServers", new Criteria(new Column("PKI_ACMEServers", "ACME_SERVER_ID"), serverId, QueryConstants.EQUAL)).getFirstValue("PKI_ACMEServers", "SERVER_NAME");
    }

    /** The key pair of a PEM private key (traditional or PKCS#8, encrypted with password if given). */
    public KeyPair getKeyPair(String pem, String password) throws Exception
    {
        JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
        try (PEMParser parser = new PEMParser(new StringReader(pem))) {
            // readObject yields one of three shapes for a private key: a traditional pair
            // (possibly encrypted), an encrypted PKCS#8 blob, or a plain PrivateKeyInfo. Each
            // branch below narrows the object toward the next.
            Object o = parser.readObject();
            if (o instanceof PEMEncryptedKeyPair) {
                // An encrypted traditional key becomes a plain PEMKeyPair, which the next check
                // returns directly. password must be non-null on this path, or toCharArray throws.
                o = ((PEMEncryptedKeyPair) o).decryptKeyPair(new JcePEMDecryptorProviderBuilder().build(password.toCharArray()));
            }
            if (o instanceof PEMKeyPair) {
                return converter.getKeyPair((PEMKeyPair) o);
            }
            // A PKCS#8 key holds no public key, so after decryption the public half is rebuilt
            // below. An object of any other kind, such as a certificate, fails the cast on the
            // next line with ClassCastException.
            if (o instanceof PKCS8EncryptedPrivateKeyInfo) {
                o = ((PKCS8EncryptedPrivateKeyInfo) o).decryptPrivateKeyInfo(new JceOpenSSLPKCS8DecryptorProviderBuilder().build(password.toCharArray()));
            }
            PrivateKey key = converter.getPrivateKey((PrivateKeyInfo) o);
            PublicKey pub = null;
            // For RSA, the public key is just the modulus and public exponent that a CRT private
            // key carries.
            if (key instanceof java.security.interfaces.RSAPrivateCrtKey) {
                java.security.interfaces.RSAPrivateCrtKey rsa = (java.security.interfaces.RSAPrivateCrtKey) key;
                pub = java.security.KeyFactory.getInstance("RSA").generatePublic(new java.security.spec.RSAPublicKeySpec(rsa.getModulus(), rsa.getPublicExponent()));
            } else if (key instanceof java.security.interfaces.ECPrivateKey) {
                java.security.interfaces.ECPrivateKey ec = (java.security.interfaces.ECPrivateKey) key;
                org.bouncycastle.jce.spec.ECParameterSpec spec = org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util.convertSpec(ec.getParams());
                // For EC, the public point is Q = G·s, where G is the base point and s the private
                // scalar. normalize() puts Q in affine coordinates before it is converted back to
                // a JCA point on the same curve parameters.
                org.bouncycastle.math.ec.ECPoint q = spec.getG().multiply(ec.getS()).normalize();
                pub = java.security.KeyFactory.getInstance("EC").generatePublic(new java.security.spec.ECPublicKeySpec(org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util.convertPoint(q), ec.getParams()));
            }
            // For a key that is neither an RSA CRT key nor an EC key, pub stays null and the pair
            // carries no public key.
            return new KeyPair(pub, key);
        }
    }

    /**
     * A CSR for the request's domains (the first is the common name, all go into the subject
     * alternative names) and organization fields, signed with the key pair.
     */
    public PKCS10CertificationRequest generateCsr(org.json.simple.JSONObject params, KeyPair keyPair, String caName) throws Exception
    {
        String[] domains = params.get("domains").toString().split(",");
        X500NameBuilder name = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, domains[0].trim());
        // Maps request parameter names to X.500 short names. Fields missing from params are left
        // out of the subject, and present values are added untrimmed in this fixed order.
        String[][] fields = {{"org", "O"}, {"orgunit", "OU"}, {"city", "L"}, {"state", "ST"}, {"country", "C"}};
        for (String[] f : fields) {
            if (params.get(f[0]) != null) {
                name.addRDN(BCStyle.INSTANCE.attrNameToOID(f[1]), params.get(f[0]).toString());
            }
        }
        List<GeneralName> sans = new ArrayList<>();
        for (String d : domains) {
            sans.add(new GeneralName(GeneralName.dNSName, d.trim()));
        }
        ExtensionsGenerator ext = new ExtensionsGenerator();
        // The SANs go in a non-critical extension inside the PKCS#9 extensionRequest attribute,
        // where a CA reads the extensions a CSR requests.
        ext.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(sans.toArray(new GeneralName[0])));
        String hash = params.get("signature_algorithm") == null ? "SHA256" : params.get("signature_algorithm").toString().toUpperCase();
        String keyAlg = keyPair.getPrivate().getAlgorithm();
        // The JCA signature name is the hash, then "with", then the key algorithm, with EC spelled
        // ECDSA. So signature_algorithm "sha384" with an EC key gives "SHA384withECDSA", and no
        // parameter with an RSA key gives "SHA256withRSA".
        String sigAlg = hash + "with" + ("EC".equals(keyAlg) ? "ECDSA" : keyAlg);
        return new JcaPKCS10CertificationRequestBuilder(name.build(), keyPair.getPublic())
                .addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, ext.generate())
                .build(new JcaContentSignerBuilder(sigAlg).build(keyPair.getPrivate()));
    }

    /** Shares the certificate with the user who requested it. */
    public void addSSLIdToOperator(String sslId, String userName) throws Exception
    {
        // Each call inserts a new sharing row, storing the certificate id with the user id that
        // getUserId resolves from the login name.
        DataObject dobj = new WritableDataObject();
        Row row = new Row("PKI_SSLCertSharing");
        row.set("SSL_RESOURCEID", Long.valueOf(sslId));
        row.set("USER_ID", UserManagementUtil.getUserId(userName));
        dobj.addRow(row);
        PKILookupUtil.getPersistence().add(dobj);
    }
}

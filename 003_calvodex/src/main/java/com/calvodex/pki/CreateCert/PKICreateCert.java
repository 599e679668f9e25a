package com.calvodex.pki.CreateCert;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Self-signed certificates with a new key pair.
 */
public class PKICreateCert
{
    /**
     * {Certificate, KeyStore, PRIVATE_KEY}: a new key pair of the algorithm and length, a
     * certificate for the DN valid for the days, and a keystore of the type holding both under the
     * common name with the password. The last argument is not used.
     */
    public static HashMap createSelfCertificate(String cName, String dn, long days, String keyAlg, String sigAlg, int keyLen, String password, String san, String storeType, boolean unused) throws Exception
    {
        KeyPairGenerator gen = KeyPairGenerator.getInstance(keyAlg);
        gen.initialize(keyLen);
        KeyPair pair = gen.generateKeyPair();
        Date from = new Date();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(dn), new BigInteger(64, new SecureRandom()),
                from, new Date(from.getTime() + days * 86400000L), new X500Name(dn), pair.getPublic());
        if (san != null && !san.trim().isEmpty()) {
            List<GeneralName> names = new ArrayList<>();
            for (String name : san.split(",")) {
                names.add(new GeneralName(GeneralName.dNSName, name.trim()));
            }
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names.toArray(new GeneralName[0])));
        }
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder(sigAlg).build(pair.getPrivate())));
        KeyStore ks = KeyStore.getInstance(storeType);
        ks.load(null, null);
        ks.setKeyEntry(cName, pair.getPrivate(), password.toCharArray(), new X509Certificate[]{cert});
        HashMap map = new HashMap();
        map.put("Certificate", cert);
        map.put("KeyStore", ks);
        map.put("PRIVATE_KEY", pair.getPrivate());
        return map;
    }
}

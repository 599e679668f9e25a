/*
 * Builds a PKCS#10 certificate signing request with Bouncy Castle and returns it as PEM text. The
 * subject is parsed from the DN string and the public key is embedded in the request. Optional DNS
 * subject alternative names travel in an extensionRequest attribute. The request is signed with
 * the private key under the named signature algorithm.
 */
package com.calvodex.pki.CreateCert;

import java.io.StringWriter;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * Certificate signing requests.
 */
public class GenerateCSR
{
    /**
     * A PEM PKCS#10 request for the subject DN and key pair, with the comma-separated DNS names of
     * san as subject alternative names. The last two arguments are not used.
     */
    public static String generatePKCS10(String dn, PrivateKey privateKey, PublicKey publicKey, String sigAlg, String san, Object unused1, Object unused2) throws Exception
    {
        JcaPKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(new X500Name(dn), publicKey);
        // A null, empty or blank san adds no extension and no attribute at all.
        if (san != null && !san.trim().isEmpty()) {
            List<GeneralName> names = new ArrayList<>();
            // Each comma-separated entry is trimmed, so "a.example, b.example" gives two dNSName
            // entries.
            for (String name : san.split(",")) {
                names.add(new GeneralName(GeneralName.dNSName, name.trim()));
            }
            ExtensionsGenerator ext = new ExtensionsGenerator();
            // The extension is marked non-critical (false).
            ext.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names.toArray(new GeneralName[0])));
            builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, ext.generate());
        }
        StringWriter sw = new StringWriter();
        // Closing the writer flushes the PEM text into the StringWriter before it is read on
        // return.
        try (JcaPEMWriter w = new JcaPEMWriter(sw)) {
            w.writeObject(builder.build(new JcaContentSignerBuilder(sigAlg).build(privateKey)));
        }
        return sw.toString();
    }
}

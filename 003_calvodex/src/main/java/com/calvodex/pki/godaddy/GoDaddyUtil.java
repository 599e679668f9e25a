/*
 * Makes the key and CSR for a certificate order: either it generates an RSA or EC key pair and has
 * LetsEncryptImpl build and sign the CSR, or it takes an uploaded PEM CSR after checking its
 * signature. Each choice is read through value(), from the request when there is one and otherwise
 * from saved order parameters. Results go into a JSONObject whose Error flag starts true and turns
 * false only on the two success paths; failures inside the main try become a localized Message
 * instead of an exception. pem() writes keys and CSRs as PEM text, and a PEM certificate can be
 * parsed back into an X509Certificate.
 */
package com.calvodex.pki.godaddy;

import com.adventnet.i18n.I18N;
import com.calvodex.pki.api.ApiRequestParams;
import com.calvodex.pki.letsencrypt.LetsEncryptImpl;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;

import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.json.JSONObject;

/**
 * Key and CSR making shared by the public-CA integrations (GoDaddy, DigiCert).
 */
public class GoDaddyUtil
{
    private static final GoDaddyUtil inst = new GoDaddyUtil();

    public static GoDaddyUtil getInstance()
    {
        return inst;
    }

    /** The key and CSR for an order whose choices are request parameters. */
    public JSONObject getKeyCsr(ApiRequestParams params, org.json.simple.JSONObject csrParams) throws Exception
    {
        // With no saved parameters and no request, value() yields null for every choice, so a new
        // RSA key of 2048 bits is made.
        return getKeyCsr(params, null, csrParams);
    }

    /**
     * The key and CSR for an order. The choices (keyOnRenewal: "newkey" makes a key pair of algLen
     * bits, "uploadcsr" takes the CSR of the parameter "CSR" and keeps no key) come from the
     * request, or from savedParams when there is no request (an order run later). csrParams hold
     * the subject: domains (the first is the common name, all are DNS names), org, orgunit, city,
     * state, country, algorithm (RSA or EC) and signature_algorithm.
     * The answer holds Error and Message, and on success PrivateKey (PEM, empty for an uploaded
     * CSR), KeyOnRenewal, CsrContent (PEM) and AlgLen.
     */
    public JSONObject getKeyCsr(ApiRequestParams params, org.json.simple.JSONObject savedParams, org.json.simple.JSONObject csrParams) throws Exception
    {
        JSONObject result = new JSONObject();
        // Presetting Error to true lets every early return report failure without setting the flag
        // again.
        result.put("Error", true);
        String keyChoice = value(params, savedParams, "keyOnRenewal");
        if (keyChoice == null || keyChoice.isEmpty()) {
            // A missing or empty choice means a new key; the comparisons below ignore case.
            keyChoice = "newkey";
        }
        try {
            if (keyChoice.equalsIgnoreCase("uploadcsr")) {
                String pem = value(params, savedParams, "CSR");
                if (pem == null || pem.trim().isEmpty()) {
                    result.put("Message", I18N.getMsg("pki.csr.empty"));
                    return result;
                }
                // PEMParser yields null for text with no PEM object, and another type for a key or
                // certificate; both fail the instanceof test below.
                Object parsed = new PEMParser(new StringReader(pem.trim())).readObject();
                if (!(parsed instanceof PKCS10CertificationRequest)) {
                    result.put("Message", I18N.getMsg("pki.csr.invalid"));
                    return result;
                }
                PKCS10CertificationRequest csr = (PKCS10CertificationRequest) parsed;
                // The signature is checked against the CSR's own public key, so a CSR whose
                // content was altered after signing is rejected.
                if (!csr.isSignatureValid(new org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) {
                    result.put("Message", I18N.getMsg("pki.csr.invalid"));
                    return result;
                }
                java.security.PublicKey key = new JcaPKCS10CertificationRequest(csr).getPublicKey();
                // Key size: RSA modulus bits (e.g. 2048), EC field size (256 for secp256r1, 521
                // for secp521r1), and 0 for any other key type.
                int bits = key instanceof RSAPublicKey ? ((RSAPublicKey) key).getModulus().bitLength()
                        : key instanceof ECPublicKey ? ((ECPublicKey) key).getParams().getCurve().getField().getFieldSize() : 0;
                // No private key is returned because it stays with whoever made the CSR.
                result.put("PrivateKey", "");
                result.put("KeyOnRenewal", "uploadcsr");
                // The CSR is re-encoded from the parsed object, not echoed from the uploaded text.
                result.put("CsrContent", pem(csr));
                result.put("AlgLen", String.valueOf(bits));
                result.put("Error", false);
                result.put("Message", "");
                return result;
            }
            // Any other choice, e.g. "reuse", is rejected with a message naming it.
            if (!keyChoice.equalsIgnoreCase("newkey")) {
                result.put("Message", I18N.getMsg("pki.keyonrenewal.invalid", new Object[]{keyChoice}));
                return result;
            }
            // Upper-casing lets "ec" select EC; an unknown name makes KeyPairGenerator.getInstance
            // throw, which ends in the catch below.
            String algorithm = csrParams.get("algorithm") == null ? "RSA" : csrParams.get("algorithm").toString().toUpperCase();
            String lenText = value(params, savedParams, "algLen");
            int bits;
            try {
                // Only the digits are kept: "RSA-4096" gives 4096 and "P-384" gives 384. Blank
                // text gives 256 for EC and 2048 otherwise; text with no digits, or too many for
                // an int, gives -1, which fails both checks below.
                bits = Integer.parseInt(lenText == null || lenText.trim().isEmpty() ? (algorithm.equals("EC") ? "256" : "2048") : lenText.replaceAll("[^0-9]", ""));
            } catch (NumberFormatException e) {
                bits = -1;
            }
            KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
            if (algorithm.equals("EC")) {
                // Only 256, 384 and 521 are accepted, becoming the curve names secp256r1,
                // secp384r1 and secp521r1.
                if (bits != 256 && bits != 384 && bits != 521) {
                    result.put("Message", I18N.getMsg("pki.keysize.invalid", new Object[]{lenText}));
                    return result;
                }
                generator.initialize(new ECGenParameterSpec("secp" + bits + "r1"));
            } else {
                // RSA sizes from 2048 to 8192 inclusive are accepted, with no check for a
                // multiple, so 3000 passes.
                if (bits < 2048 || bits > 8192) {
                    result.put("Message", I18N.getMsg("pki.keysize.invalid", new Object[]{lenText}));
                    return result;
                }
                generator.initialize(bits);
            }
            KeyPair keyPair = generator.generateKeyPair();
            PKCS10CertificationRequest csr = LetsEncryptImpl.getInstance().generateCsr(csrParams, keyPair, "GoDaddy");
            // The private key is returned as unencrypted PEM; storing it is left to the caller.
            result.put("PrivateKey", pem(keyPair.getPrivate()));
            result.put("KeyOnRenewal", "newkey");
            result.put("CsrContent", pem(csr));
            result.put("AlgLen", String.valueOf(bits));
            result.put("Error", false);
            result.put("Message", "");
        } catch (Exception e) {
            // Error is set again so a failure after the success flags were written still reports
            // failure.
            result.put("Error", true);
            result.put("Message", I18N.getMsg("pki.csr.generate.failed") + ": " + e.getMessage());
        }
        return result;
    }

    /** The (first) certificate of a PEM text. */
    public X509Certificate getCertificateObject(String pem) throws Exception
    {
        // Only the first certificate of the text is read; trimming drops leading whitespace before
        // the PEM header.
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pem.trim().getBytes("UTF-8")));
    }

    private static String value(ApiRequestParams params, org.json.simple.JSONObject saved, String name)
    {
        // When a request exists it wins for every name: a parameter missing from the request gives
        // null even if the saved parameters hold it.
        if (params != null && params.request != null) {
            return params.request.getParameter(name);
        }
        return saved == null || saved.get(name) == null ? null : saved.get(name).toString();
    }

    private static String pem(Object o) throws Exception
    {
        StringWriter sw = new StringWriter();
        // Closing the writer flushes its buffer into sw; without it the returned PEM could be cut
        // short.
        try (JcaPEMWriter writer = new JcaPEMWriter(sw)) {
            writer.writeObject(o);
        }
        return sw.toString();
    }
}

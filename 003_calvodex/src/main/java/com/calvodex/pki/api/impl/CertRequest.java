package com.calvodex.pki.api.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

/**
 * Certificate requests and their signed replies.
 */
public class CertRequest
{
    private static final CertRequest inst = new CertRequest();

    public static CertRequest getInstance()
    {
        return inst;
    }

    /**
     * Puts the signed certificate (with any chain in the stream) in front of the private key of the
     * alias, and returns the keystore in the store type.
     */
    public static InputStream loadCertificateIntoPrivateKey(KeyStore ks, InputStream certStream, String password, String alias, String storeType) throws Exception
    {
        Certificate[] chain = CertificateFactory.getInstance("X.509").generateCertificates(certStream).toArray(new Certificate[0]);
        Key key = ks.getKey(alias, password.toCharArray());
        KeyStore out = KeyStore.getInstance(storeType);
        out.load(null, null);
        out.setKeyEntry(alias, key, password.toCharArray(), chain);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        out.store(bos, password.toCharArray());
        return new ByteArrayInputStream(bos.toByteArray());
    }
}

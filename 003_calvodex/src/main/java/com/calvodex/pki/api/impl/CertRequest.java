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

    /** The fields of a CSV line; a field in double quotes may hold commas and doubled quotes. */
    public String[] parseCSVLine(String line)
    {
        java.util.List<String> fields = new java.util.ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"' && quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                field.append('"');
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                fields.add(field.toString().trim());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        fields.add(field.toString().trim());
        return fields.toArray(new String[0]);
    }
}

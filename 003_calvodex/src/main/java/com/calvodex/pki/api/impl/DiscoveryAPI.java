package com.calvodex.pki.api.impl;

import com.calvodex.pki.util.PKIClientUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads certificates from discovered files.
 */
public class DiscoveryAPI
{
    private static final DiscoveryAPI inst = new DiscoveryAPI();

    public static DiscoveryAPI getInstance()
    {
        return inst;
    }

    /**
     * {isSuccess, isMultiple, MultipleCertificates (PEM texts), Certificate (the chain), toAddCert}:
     * a PEM file of several certificates gives them one by one; a keystore (JKS or PKCS12) is not
     * read without its password (toAddCert false); anything else is no certificate. An HTML page
     * throws. The stream is left at its start.
     */
    public HashMap parseAndGetCertFromFile(String fileName, InputStream in) throws Exception
    {
        byte[] data = in.readAllBytes();
        in.reset();
        String text = new String(data, StandardCharsets.UTF_8);
        HashMap map = new HashMap();
        map.put("isSuccess", false);
        map.put("isMultiple", false);
        map.put("toAddCert", true);
        if (text.toLowerCase().contains("<html")) {
            throw new Exception("HTML tag not supported in " + fileName);
        }
        ArrayList pems = PKIClientUtil.getInstance().parseCertString(text);
        if (pems.size() > 1) {
            map.put("isSuccess", true);
            map.put("isMultiple", true);
            map.put("MultipleCertificates", pems);
            return map;
        }
        try {
            X509Certificate[] chain = PKIClientUtil.getInstance().getCertificate(new ByteArrayInputStream(data));
            if (chain.length > 0) {
                map.put("isSuccess", true);
                map.put("Certificate", chain);
                return map;
            }
        } catch (Exception ex) {
            // not a certificate: a keystore, or no certificate at all
        }
        for (String type : new String[]{"PKCS12", "JKS"}) {
            try {
                KeyStore.getInstance(type).load(new ByteArrayInputStream(data), null);
                map.put("isSuccess", true);
                map.put("toAddCert", false);
                return map;
            } catch (Exception ex) {
                // not of this type
            }
        }
        return map;
    }
}

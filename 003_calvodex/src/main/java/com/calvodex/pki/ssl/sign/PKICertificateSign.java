package com.calvodex.pki.ssl.sign;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * Certificate signing helpers.
 */
public class PKICertificateSign
{
    /** The chain as a DER PKCS#7 (.p7b) file. */
    public static InputStream generatePKCS7(X509Certificate[] chain) throws Exception
    {
        byte[] p7b = CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(chain)).getEncoded("PKCS7");
        return new ByteArrayInputStream(p7b);
    }
}

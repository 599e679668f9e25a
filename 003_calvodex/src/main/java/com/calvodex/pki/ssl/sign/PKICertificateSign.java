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
    /**
     * Records in the signing report (PKI_CertSignReport) that a third-party CA signed the
     * certificate for the user with the login id.
     */
    public static void updateThirdPartySignReport(long sslId, String commonName, String caName, Long loginId) throws Exception
    {
        com.adventnet.persistence.DataObject dobj = new com.adventnet.persistence.WritableDataObject();
        com.adventnet.persistence.Row row = new com.adventnet.persistence.Row("PKI_CertSignReport");
        row.set("SSL_RESOURCEID", sslId);
        row.set("COMMON_NAME", commonName);
        row.set("CA_NAME", caName);
        row.set("LOGIN_ID", loginId);
        row.set("SIGNED_TIME", new java.sql.Timestamp(System.currentTimeMillis()));
        dobj.addRow(row);
        com.calvodex.pki.util.PKILookupUtil.getPersistence().add(dobj);
    }

    /** The chain as a DER PKCS#7 (.p7b) file. */
    public static InputStream generatePKCS7(X509Certificate[] chain) throws Exception
    {
        byte[] p7b = CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(chain)).getEncoded("PKCS7");
        return new ByteArrayInputStream(p7b);
    }
}

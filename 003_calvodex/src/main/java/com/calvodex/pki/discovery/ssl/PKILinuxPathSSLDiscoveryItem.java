package com.calvodex.pki.discovery.ssl;

import java.io.InputStream;
import java.security.cert.X509Certificate;

/**
 * One file (or certificate of a file) found by a Linux path discovery and what became of it:
 * sslDuplicateType 1 a new certificate, 2 one stored already, 3 a keystore that needs its password,
 * 5 too large or unreadable, 6 not found, 7 not a certificate.
 */
public class PKILinuxPathSSLDiscoveryItem
{
    public static final int NEW = 1;
    public static final int STORED = 2;
    public static final int KEYSTORE = 3;
    public long discoveryAuditId;
    public String fileName;
    public String machineName;
    public X509Certificate[] chain;
    public byte[] keyStore;
    public String keyStorePassword;
    public String storeType;
    public String auditMessage;
    public int sslDuplicateType;

    public PKILinuxPathSSLDiscoveryItem(long discoveryAuditId, String fileName, int type)
    {
        this.discoveryAuditId = discoveryAuditId;
        this.fileName = fileName;
        this.sslDuplicateType = type;
    }

    public PKILinuxPathSSLDiscoveryItem(long discoveryAuditId, X509Certificate[] chain, String fileName, String machineName)
    {
        this(discoveryAuditId, fileName, NEW);
        this.chain = chain;
        this.machineName = machineName;
    }

    /** A keystore file whose password is not known. */
    public PKILinuxPathSSLDiscoveryItem(long discoveryAuditId, InputStream in, String fileName) throws Exception
    {
        this(discoveryAuditId, fileName, KEYSTORE);
        this.keyStore = in.readAllBytes();
        in.reset();
    }

    /** A keystore opened with its password, with the chain it holds. */
    public PKILinuxPathSSLDiscoveryItem(long discoveryAuditId, X509Certificate[] chain, InputStream in, String password, String storeType, String fileName, String machineName) throws Exception
    {
        this(discoveryAuditId, chain, fileName, machineName);
        this.keyStore = in.readAllBytes();
        this.keyStorePassword = password;
        this.storeType = storeType;
    }

    @Override
    public String toString()
    {
        return "PKILinuxPathSSLDiscoveryItem[" + fileName + ", type " + sslDuplicateType + "]";
    }
}

/*
 * Holds the values the SSL classes compare between certificates. Subclasses call setCertValues
 * with an X509Certificate to fill the subject, algorithms, key size, serial number, expiry, DNS
 * names and common name. The raw content and the root flag are set apart from that through their
 * own setters.
 */
package com.calvodex.pki.ssl.impl;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;

import javax.naming.directory.Attribute;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * A certificate as the SSL classes compare it: the values read from its X.509 form.
 */
public abstract class PKISSL
{
    public String certCommonName;
    public String createdBy;
    private String certContent;
    private String subjectDN;
    private String keyAlgorithm;
    private String signatureAlgorithm;
    private int keyStrength;
    private String sanString = "";
    private String serialNumber;
    private long notAfter;
    private boolean isRoot;

    public void setCertContent(String certContent)
    {
        this.certContent = certContent;
    }

    public String getCertContent()
    {
        return certContent;
    }

    public void setCertValues(X509Certificate cert) throws Exception
    {
        subjectDN = cert.getSubjectX500Principal().getName();
        keyAlgorithm = cert.getPublicKey().getAlgorithm();
        signatureAlgorithm = cert.getSigAlgName();
        // The serial number is uppercase hexadecimal, so serial 255 is stored as "FF".
        serialNumber = cert.getSerialNumber().toString(16).toUpperCase();
        notAfter = cert.getNotAfter().getTime();
        PublicKey key = cert.getPublicKey();
        // RSA keys count the bits of the modulus, EC keys the field size of their curve and DSA
        // keys the bits of P. Any other key type gives 0. A 2048-bit RSA key gives 2048, and a
        // P-256 EC key gives 256.
        keyStrength = key instanceof RSAPublicKey ? ((RSAPublicKey) key).getModulus().bitLength()
                : key instanceof ECPublicKey ? ((ECPublicKey) key).getParams().getCurve().getField().getFieldSize()
                : key instanceof DSAPublicKey ? ((DSAPublicKey) key).getParams().getP().bitLength() : 0;
        List<String> names = new ArrayList<>();
        // getSubjectAlternativeNames returns null when the certificate has no such extension, and
        // the SAN string then stays empty.
        if (cert.getSubjectAlternativeNames() != null) {
            for (List<?> san : cert.getSubjectAlternativeNames()) {
                // Entry type 2 is dNSName. Other types, such as IP addresses or e-mail names, are
                // left out of the SAN string.
                if (Integer.valueOf(2).equals(san.get(0))) {
                    names.add((String) san.get(1));
                }
            }
        }
        // Two DNS names a.example.com and b.example.com give "a.example.com,b.example.com".
        sanString = String.join(",", names);
        List<Rdn> rdns = new LdapName(subjectDN).getRdns();
        // The loop stops at the first CN it finds, so a DN that holds several CNs gives the
        // leftmost one.
        for (int i = rdns.size() - 1; i >= 0 && certCommonName == null; i--) {
            Attribute cn = rdns.get(i).toAttributes().get("CN");
            if (cn != null) {
                certCommonName = cn.get().toString();
            }
        }
    }

    public void setIsRoot(boolean isRoot)
    {
        this.isRoot = isRoot;
    }

    public boolean getIsRoot()
    {
        return isRoot;
    }

    public String getCertCommonName()
    {
        return certCommonName;
    }

    public String getSubjectDN()
    {
        return subjectDN;
    }

    public String getKeyAlgorithm()
    {
        return keyAlgorithm;
    }

    public String getSignatureAlgorithm()
    {
        return signatureAlgorithm;
    }

    public int getKeyStrength()
    {
        return keyStrength;
    }

    /** The DNS names of the subject alternative names, comma-separated. */
    public String getSanString()
    {
        return sanString;
    }

    public String getSerialNumber()
    {
        return serialNumber;
    }

    /**
     * The expiry is epoch milliseconds, taken from getNotAfter.
     */
    protected long getNotAfter()
    {
        return notAfter;
    }

    @Override
    public String toString()
    {
        return "CommonName:=" + certCommonName + "\tSerialNumber:=" + serialNumber + "\tSubject:=" + subjectDN;
    }
}

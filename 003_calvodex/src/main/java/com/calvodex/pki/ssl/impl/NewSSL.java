package com.calvodex.pki.ssl.impl;

import java.security.cert.X509Certificate;

/**
 * A certificate just discovered, before it is compared with the ones on record (ExistingSSL).
 */
public class NewSSL extends PKISSL
{
    public boolean hasMoreExpiryDays;
    public boolean isContentChanged;
    public boolean isFromNewDomain;
    public boolean isDBDuplicate_SSL;
    public boolean isDBDuplicate;
    public Long versionIdOfDiscoveredSerialNo;

    public NewSSL(X509Certificate cert) throws Exception
    {
        setCertValues(cert);
    }

    /** Epoch milliseconds of the end of validity. */
    public long getExpiryDate()
    {
        return getNotAfter();
    }
}

package com.calvodex.pki;

/**
 * Constants of the PKI module. This installation is the on-premises product, not the cloud service.
 */
public class PKIConstants
{
    public static boolean isKMPCloud = false;
}

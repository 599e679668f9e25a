package com.calvodex.pkiop.license;

/**
 * The licence as the PKI module reads it. No licence is registered on this installation, so it
 * counts as unregistered and manages no users.
 */
public class PKILicenseMgmt
{
    private static final PKILicenseMgmt inst = new PKILicenseMgmt();

    public static PKILicenseMgmt getInstance()
    {
        return inst;
    }

    public static String getLicenseType()
    {
        return "Unregistered";
    }

    public static boolean isLicensed()
    {
        return "Registered".equals(getLicenseType());
    }

    /** The number of managed SSH users the licence allows. */
    public int getLicenseUserCount()
    {
        return 0;
    }
}

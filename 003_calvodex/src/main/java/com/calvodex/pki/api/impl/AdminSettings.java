package com.calvodex.pki.api.impl;

import com.calvodex.pkiop.license.PKILicenseMgmt;

/**
 * Administrator settings as the user interface reads them.
 */
public class AdminSettings
{
    /** The licence type the dashboard shows for the user. */
    public String getDashboardConfig(String userName)
    {
        return PKILicenseMgmt.getLicenseType();
    }
}

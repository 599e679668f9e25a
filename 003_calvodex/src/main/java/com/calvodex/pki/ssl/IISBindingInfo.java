/*
 * Copies one PKI_IISBindingInfo row into public fields and pairs it with the certificate's common
 * name, for use when the IIS binding commands are built.
 */
package com.calvodex.pki.ssl;

import com.adventnet.persistence.Row;

/**
 * One IIS site binding a deployed certificate is to be bound to (table PKI_IISBindingInfo).
 */
public class IISBindingInfo
{
    public Long bindInfoId;
    public Long certId;
    public String commonName;
    public String bindIpAddress;
    public int bindPort;
    public String bindHost;
    public String siteName;
    public boolean restart;

    public IISBindingInfo(Row row, String commonName)
    {
        bindInfoId = row.getLong("BIND_INFO_ID");
        certId = row.getLong("SSL_RESOURCEID");
        this.commonName = commonName;
        bindIpAddress = row.getString("BIND_IP");
        bindPort = row.getInt("BIND_PORT");
        // A missing host header becomes empty rather than null, so the quoted host header in a
        // binding command is empty instead of the text null.
        bindHost = row.get("BIND_HOST") == null ? "" : row.getString("BIND_HOST");
        siteName = row.getString("SITE_NAME");
        // A null RESTART counts as false.
        restart = Boolean.TRUE.equals(row.getBoolean("RESTART"));
    }
}

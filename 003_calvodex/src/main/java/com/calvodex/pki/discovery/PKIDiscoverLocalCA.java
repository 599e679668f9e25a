package com.calvodex.pki.discovery;

import java.net.InetAddress;

/**
 * Discovery on this server itself.
 */
public class PKIDiscoverLocalCA
{
    private static final PKIDiscoverLocalCA inst = new PKIDiscoverLocalCA();

    public static PKIDiscoverLocalCA getInstance()
    {
        return inst;
    }

    /** This server's IP address. */
    public String getLocalIPAddress() throws Exception
    {
        return InetAddress.getLocalHost().getHostAddress();
    }
}

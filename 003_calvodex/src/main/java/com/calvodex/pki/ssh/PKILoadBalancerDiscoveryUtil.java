/*
 * Builds, without starting it, a discovery of every certificate file under a path on a load
 * balancer or Linux server. The server's login is first stored as path info, and the id that comes
 * back is what the discovery is built on. The same connection details are then set on the
 * discovery object. A rediscovery map, when given, narrows the discovery to one certificate, its
 * key password and the files chosen for it.
 */
package com.calvodex.pki.ssh;

import com.calvodex.pki.admin.usermgmt.UserManagementUtil;
import com.calvodex.pki.discovery.ssl.PKILinuxPathSSLDiscovery;
import com.calvodex.pki.discovery.ssl.PKISSLDiscoveryUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Discoveries of all the certificate files under a path of a load balancer or Linux server.
 */
public class PKILoadBalancerDiscoveryUtil
{
    private static final PKILoadBalancerDiscoveryUtil inst = new PKILoadBalancerDiscoveryUtil();

    public static PKILoadBalancerDiscoveryUtil getInstance()
    {
        return inst;
    }

    /**
     * The discovery of every file of the path; with rediscDetails (cName, keyPass, selectedFiles
     * comma separated) a rediscovery of that certificate.
     */
    public PKILinuxPathSSLDiscovery discoveryAllCertFromLinuxLBDevices(String machineName, String userName, String password, String path, int port, boolean isPassword, String keyFileName, String keyContent,
            String keyPassphrase, String startedBy, int osType, int lbType, HashMap rediscDetails, boolean byPassProxy, boolean citrixvaultcheck, String lbpasswordsservername) throws Exception
    {
        // The negation of isPassword is stored with the login, along with the key file, key
        // content and passphrase. The id returned links the new discovery to this stored path
        // info.
        Long pathInfoId = PKISSLDiscoveryUtil.getInstance().addLinuxServerPathInfo(osType, machineName, userName, port, !isPassword, password, keyFileName, keyContent, keyPassphrase, path, null, lbType);
        PKILinuxPathSSLDiscovery disc = new PKILinuxPathSSLDiscovery(-1L, pathInfoId, path, lbType, osType, UserManagementUtil.getInstance().getLoginID(startedBy), startedBy, byPassProxy, citrixvaultcheck, lbpasswordsservername);
        disc.setServerInfo(machineName, userName, password, keyContent, keyPassphrase, port);
        if (rediscDetails != null) {
            disc.isRediscovery = true;
            disc.cNameToRedisc = (String) rediscDetails.get("cName");
            disc.rediscKeyPass = (String) rediscDetails.get("keyPass");
            Object files = rediscDetails.get("selectedFiles");
            // The files are split on commas with no trimming, so "a.pem,b.key" gives [a.pem,
            // b.key]. A missing entry gives an empty list that can still be changed, while an
            // empty string gives a list holding one empty name.
            disc.selectedFiles = files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files.toString().split(",")));
        }
        return disc;
    }
}

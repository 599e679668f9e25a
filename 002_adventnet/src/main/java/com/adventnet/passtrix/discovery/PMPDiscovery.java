package com.adventnet.passtrix.discovery;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Name lookups of discovery targets.
 */
public class PMPDiscovery {

    /** The fully qualified name of the address (reverse DNS); the address itself when it has none. */
    public static String getFullyQualifiedDomainName(String ipAddress) throws UnknownHostException {
        return InetAddress.getByName(ipAddress).getCanonicalHostName();
    }
}

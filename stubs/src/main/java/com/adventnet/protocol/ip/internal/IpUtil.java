/*
 * Stand-in for the maker's IP library: an IPv4 address (or a host name, resolved) as a number
 * and back, so that an address range can be walked.
 */
package com.adventnet.protocol.ip.internal;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class IpUtil {

    public static long getAddrLong(String address) throws UnknownHostException {
        long value = 0;
        for (byte b : InetAddress.getByName(address.trim()).getAddress()) {
            value = value << 8 | (b & 0xff);
        }
        return value;
    }

    public static String convertAddr(long address) {
        return (address >> 24 & 0xff) + "." + (address >> 16 & 0xff) + "." + (address >> 8 & 0xff) + "." + (address & 0xff);
    }
}

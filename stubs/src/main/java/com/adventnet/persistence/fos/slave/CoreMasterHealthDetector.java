/*
 * Stand-in for the fail-over service's basic health check: the node is down when nothing answers
 * on its web port.
 */
package com.adventnet.persistence.fos.slave;

import com.zoho.net.handshake.HandShakeUtil;

public class CoreMasterHealthDetector implements MasterHealthDetector {
    private final int port;

    public CoreMasterHealthDetector(int port) {
        this.port = port;
    }

    /** True when the node is down (checked again once when asked to retry). */
    public boolean checkMasterStatus(String ip, boolean retry) {
        return isMasterDown(ip) && (!retry || isMasterDown(ip));
    }

    public boolean isMasterDown(String ip) {
        return !HandShakeUtil.isServerListening(ip, port);
    }

    public String getName() {
        return "CoreMasterHealthDetector";
    }
}

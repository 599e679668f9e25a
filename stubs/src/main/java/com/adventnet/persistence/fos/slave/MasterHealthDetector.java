/*
 * Stand-in for the fail-over service's check of whether the serving node is down.
 */
package com.adventnet.persistence.fos.slave;

public interface MasterHealthDetector {
    boolean isMasterDown(String ip);

    String getName();
}

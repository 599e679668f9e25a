/*
 * Stand-in for the fail-over service's file replication to the peer. Replication here is done by
 * the patch push (FOSMigrationUtil), so no replication is ever pending.
 */
package com.adventnet.persistence.fos.filereplication;

import com.adventnet.persistence.fos.FOS;

import java.util.Properties;

public class FileReplicationHandler {
    private Properties replConf;

    public void initialize(FOS.FOSConfig config, Properties replConf) {
        this.replConf = replConf;
    }

    public void completePendingReplication() {
    }
}

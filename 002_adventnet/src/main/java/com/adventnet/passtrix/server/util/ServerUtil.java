package com.adventnet.passtrix.server.util;

import com.adventnet.persistence.PersistenceInitializer;

/**
 * Facts about this server's installation.
 */
public class ServerUtil {

    /** conf/database_params.conf under the server home. */
    public static String getDatabaseParamsFilePath() {
        return PersistenceInitializer.getDBParamsFilePath();
    }

    /** Application scaling: more than one server node shares this database. */
    public static boolean isSingleDBMultiServerEnabled() {
        return com.adventnet.passtrix.server.SingleDBMultiServer.getAllNodeStatus().length() > 1;
    }

    /** Jobs that change the shared database run on the head (primary) server, not on a secondary. */
    public static boolean performThisOnlyOnHeadServer() {
        return !com.adventnet.passtrix.client.util.ClientUtil.isSlaveServer();
    }
}

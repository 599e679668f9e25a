package com.calvodex.pki.util;

import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.persistence.PersistenceInitializer;

/**
 * Facts and jobs of this installation that the upgrade-pack processors use.
 */
public class PMPSPUtil {

    /** The database type of the persistence configuration: postgres or mssql. */
    public static String getDBName() {
        return PersistenceInitializer.getConfigurationValue("DBName");
    }

    /** A secondary server is one whose database replays a primary's. */
    public static boolean isSecondaryServer() {
        return ClientUtil.isSlaveServer();
    }
}

/*
 * Stand-in for the persistence framework's side of the update manager, as the post-install
 * processors use it: the server home and the patch backup folder of the running patch (relative
 * to the home, Patch/<version>/<context>), and halting a processor with a message.
 */
package com.adventnet.persistence;

import com.adventnet.tools.update.installer.ConsoleOut;
import com.adventnet.tools.update.installer.UpdateManager;

import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Logger;

public class UpdateManagerUtil {
    private static final Logger LOG = Logger.getLogger(UpdateManagerUtil.class.getName());
    private static Properties props = new Properties();

    /** Takes the running patch from the processor's Properties; sets server.home and server.dir. */
    public static void init(Properties properties) {
        props = properties;
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", properties.getProperty("home"));
        }
        if (System.getProperty("server.dir") == null) {
            System.setProperty("server.dir", System.getProperty("server.home"));
        }
    }

    /** A key of the processor's Properties, else of the patch the update manager runs. */
    private static String prop(String key) {
        String value = props.getProperty(key);
        if (value == null && UpdateManager.xmlData() != null) {
            value = UpdateManager.properties("").getProperty(key);
        }
        return value;
    }

    public static String getServerDir() {
        String home = prop("home");
        return home != null ? home : System.getProperty("server.home", ".");
    }

    public static String getBackUpDir() {
        return Paths.get("Patch", prop("patchversion"), prop("context")).toString();
    }

    public static String getPatchVersion() {
        return prop("patchversion");
    }

    /** Stops the processor: tells the person why and gives the failure code. */
    public static int halt(String message) {
        ConsoleOut.println(message);
        LOG.severe(message);
        return 9;
    }

    public static int halt() {
        return halt("The patch is stopped.");
    }
}

package com.adventnet.passtrix.server.util;

import com.adventnet.mfw.VersionHandler;
import com.adventnet.tools.update.installer.UpdateManager;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * The build number of the installed product: its version as the update manager records it
 * (conf/updatemanager.conf), digits only, e.g. 1.0 gives 10.
 */
public class ProductVersionHandler implements VersionHandler {
    @Override
    public long getCurrentBuildNumber() throws Exception {
        Properties conf = new Properties();
        String home = UpdateManager.home() != null ? UpdateManager.home() : System.getProperty("server.home", ".");
        try (InputStream in = new FileInputStream(Paths.get(home, "conf", "updatemanager.conf").toFile())) {
            conf.load(in);
        }
        return Long.parseLong(conf.getProperty("version").replaceAll("\\D", ""));
    }
}

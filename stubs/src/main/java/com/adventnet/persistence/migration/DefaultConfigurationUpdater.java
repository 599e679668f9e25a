/*
 * Stand-in for the persistence framework's default configuration updater: before the extended
 * configuration files change, customer-config.xml and database_params.conf are kept under the
 * patch backup (extendedconf/); revert puts them back.
 */
package com.adventnet.persistence.migration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class DefaultConfigurationUpdater implements ConfigurationUpdater {
    public void applyPersistenceConfChanges(String confDir, String backupConfDir, String configChangeListener) throws Exception {
        Path saved = Paths.get(backupConfDir).resolveSibling("extendedconf");
        Files.createDirectories(saved);
        for (String name : new String[]{"customer-config.xml", "database_params.conf"}) {
            Path live = Paths.get(confDir, name);
            if (Files.exists(live) && !Files.exists(saved.resolve(name))) {
                Files.copy(live, saved.resolve(name));
            }
        }
    }

    public void revertPersistenceConfChanges(String backupDir) throws Exception {
        restore(backupDir, "customer-config.xml");
    }

    public void revertDBParamsChanges(String backupDir) throws Exception {
        restore(backupDir, "database_params.conf");
    }

    private static void restore(String backupDir, String name) throws Exception {
        Path saved = Paths.get(System.getProperty("server.home", "."), backupDir, "extendedconf", name);
        if (Files.exists(saved)) {
            Files.copy(saved, Paths.get(System.getProperty("server.home", "."), "conf", name), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}

/*
 * Stand-in for the persistence framework's updater of the persistence configuration files during a
 * patch (named by the config.updater property).
 */
package com.adventnet.persistence.migration;

public interface ConfigurationUpdater {
    void applyPersistenceConfChanges(String confDir, String backupConfDir, String configChangeListener) throws Exception;

    void revertPersistenceConfChanges(String backupDir) throws Exception;

    void revertDBParamsChanges(String backupDir) throws Exception;
}

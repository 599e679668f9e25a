/*
 * Stand-in for the persistence framework's schema browser: table definitions as the metadata
 * holds them, once the data dictionaries are loaded.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.io.File;

public class SchemaBrowserUtil {
    private static boolean ready;

    public static void setReady(boolean isReady) {
        ready = isReady;
    }

    public static boolean isReady() {
        return ready;
    }

    /** Loads the data dictionaries of the server home's conf into the metadata (see PersistenceInitializer for the update manager's). */
    public static void loadAllDDs() throws Exception {
        String conf = new File(System.getProperty("server.home", "."), "conf").getPath();
        for (File dd : PersistenceInitializer.getDataDictionaries(conf)) {
            if (dd.isFile()) {
                MetaDataUtil.loadDataDictionary(dd, dd.getParentFile().getName());
            }
        }
        PersistenceInitializer.keepTablesOfTheDatabase();
    }

    public static TableDefinition getTableDefinition(String tableName) throws MetaDataException {
        return MetaDataUtil.getTableDefinitionByName(tableName);
    }
}

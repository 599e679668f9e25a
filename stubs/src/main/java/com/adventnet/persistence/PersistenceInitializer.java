/*
 * Stand-in for the maker's persistence start: reads conf/database_params.conf, makes the DB adapter
 * it names, prepares the database and creates the missing tables of the data dictionaries
 * (conf/data-dictionary.xml and conf/<module>/data-dictionary.xml).
 */
package com.adventnet.persistence;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

public class PersistenceInitializer {
    private static final Logger LOGGER = Logger.getLogger(PersistenceInitializer.class.getName());
    private static final Properties CONFIGURATIONS = new Properties();
    private static boolean initialized;

    public static String getDBParamsFilePath() {
        return Paths.get(System.getProperty("server.home", "."), "conf", "database_params.conf").toString();
    }

    public static Properties getDBProps(String path) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            props.load(in);
        }
        return props;
    }

    /** The adapter class named by the "dbadapter" key, initialized with the properties. */
    public static DBAdapter createDBAdapter(Properties dbProps) throws Exception {
        DBAdapter adapter = (DBAdapter) Class.forName(dbProps.getProperty("dbadapter").trim()).getDeclaredConstructor().newInstance();
        adapter.initialize(dbProps);
        return adapter;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static synchronized void initializeDB(String confDir) throws Exception {
        if (initialized) {
            return;
        }
        Properties dbProps = getDBProps(new File(confDir, "database_params.conf").getPath());
        DBAdapter adapter = createDBAdapter(dbProps);
        RelationalAPI.initialize(adapter, dbProps);
        for (File dd : getDataDictionaries(confDir)) {
            MetaDataUtil.loadDataDictionary(dd, dd.getParentFile().getName());
        }
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement()) {
            adapter.prepareDatabase(c);
            for (TableDefinition td : MetaDataUtil.getTableDefinitions()) {
                adapter.executeAndcheck(st, adapter.getSQLGenerator().getSQLForCreateTable(td));
            }
        }
        LOGGER.info("Persistence initialized on " + dbProps.getProperty("url"));
        initialized = true;
    }

    /** conf/data-dictionary.xml, then each module's conf/<module>/data-dictionary.xml by module name. */
    public static List<File> getDataDictionaries(String confDir) {
        List<File> files = new ArrayList<>();
        files.add(new File(confDir, "data-dictionary.xml"));
        File[] modules = new File(confDir).listFiles(f -> new File(f, "data-dictionary.xml").isFile());
        if (modules != null) {
            Arrays.sort(modules);
            for (File module : modules) {
                files.add(new File(module, "data-dictionary.xml"));
            }
        }
        return files;
    }

    public static String getConfigurationValue(String name) {
        return CONFIGURATIONS.getProperty(name);
    }
}

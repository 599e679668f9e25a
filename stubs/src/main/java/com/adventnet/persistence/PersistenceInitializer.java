/*
 * Stand-in for the maker's persistence start: reads conf/database_params.conf (and the persistence
 * configuration conf/Persistence/persistence-configurations.xml when there is one), makes the DB
 * adapter it names, reads the metadata of the framework's own data dictionaries and of
 * conf/data-dictionary.xml and conf/<module>/data-dictionary.xml and prepares the database,
 * creating the missing tables and filling the new ones from the seed-data.xml beside each. Under
 * the update manager (whose patches find the tables of a server that has started, and migrate
 * them) it keeps the metadata of the tables the database has, and creates nothing.
 */
package com.adventnet.persistence;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.xml.Xml2DoConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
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
        DBAdapter adapter = initializeRelationalAPI(dbProps);
        if (new File(confDir, "Persistence/persistence-configurations.xml").isFile()) {
            loadPersistenceConfigurations(new ConfigurationParser(new File(confDir, "Persistence/persistence-configurations.xml").getPath()));
        }
        CONFIGURATIONS.setProperty("DBName", adapter.getDBType());
        // The framework's own tables (its meta-dd.xml and data-dictionary.xml) come first.
        for (String frameworkDD : new String[]{"conf/meta-dd.xml", "conf/data-dictionary.xml"}) {
            com.adventnet.db.persistence.metadata.MetaDataAccess.loadDataDictionary(
                    com.adventnet.db.persistence.metadata.DataDictionary.class.getResource(frameworkDD), false);
        }
        for (File dd : getDataDictionaries(confDir)) {
            MetaDataUtil.loadDataDictionary(dd, dd.getParentFile().getName());
        }
        if (com.adventnet.tools.update.installer.UpdateManager.home() != null) {
            keepTablesOfTheDatabase();
            initialized = true;
            return;
        }
        Set<String> created = new HashSet<>();
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement()) {
            adapter.prepareDatabase(c);
            for (TableDefinition td : MetaDataUtil.getTableDefinitions()) {
                try (ResultSet rs = c.getMetaData().getTables(null, null, td.getTableName().toLowerCase(), null)) {
                    if (rs.next()) {
                        continue;
                    }
                }
                adapter.executeAndcheck(st, adapter.getSQLGenerator().getSQLForCreateTable(td));
                created.add(td.getTableName().toLowerCase());
            }
            for (File dd : getDataDictionaries(confDir)) {
                loadSeedData(new File(dd.getParentFile(), "seed-data.xml"), created);
            }
        }
        LOGGER.info("Persistence initialized on " + dbProps.getProperty("url"));
        initialized = true;
    }

    /** Under the update manager, the metadata keeps only the tables the database has: a migration makes the others. */
    static void keepTablesOfTheDatabase() throws Exception {
        if (com.adventnet.tools.update.installer.UpdateManager.home() == null) {
            return;
        }
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            for (TableDefinition td : MetaDataUtil.getTableDefinitions()) {
                if (!RelationalAPI.getInstance().getDBAdapter().isTablePresentInDB(c, null, td.getTableName())) {
                    MetaDataUtil.removeTableDefinition(td.getTableName());
                }
            }
        }
    }

    /**
     * Adds the rows of a seed data file (one element per row, named after its table, with one
     * attribute per column) to the tables made in this start.
     */
    private static void loadSeedData(File file, Set<String> created) throws Exception {
        if (!file.isFile()) {
            return;
        }
        DataObject rows = Xml2DoConverter.transform(file.getPath());
        WritableDataObject dobj = new WritableDataObject();
        for (String table : rows.getTableNames()) {
            if (created.contains(table.toLowerCase())) {
                for (Iterator it = rows.getRows(table); it.hasNext();) {
                    dobj.addRow((Row) it.next());
                }
            }
        }
        PersistenceImpl.getInstance().add(dobj);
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

    /** The framework's start after the database's; in this stand-in initializeDB has done it all. */
    public static void initializeMickey(boolean standalone) {
    }

    /**
     * The settings of a framework part; for the database type (DBName), the database settings;
     * else the group of that name of the persistence configuration.
     */
    public static Properties getConfigurationProps(String name) {
        if (name.equals(getConfigurationValue("DBName")) && RelationalAPI.getInstance() != null) {
            return RelationalAPI.getInstance().getDBAdapter().getDBProps();
        }
        Properties group = GROUPS.get(name);
        return group != null ? group : new Properties();
    }

    private static final java.util.Map<String, Properties> GROUPS = new java.util.HashMap<>();

    /** Reads conf/Persistence/persistence-configurations.xml (with customer-config.xml over it). */
    public static void loadPersistenceConfigurations() throws Exception {
        loadPersistenceConfigurations(new ConfigurationParser(Paths.get(System.getProperty("server.home", "."), "conf", "Persistence",
                "persistence-configurations.xml").toString()));
    }

    public static void loadPersistenceConfigurations(ConfigurationParser parser) {
        CONFIGURATIONS.putAll(parser.confNameVsValue);
        GROUPS.putAll(parser.confNameVsProps);
    }

    /** The database settings of database_params.conf. */
    public static Properties getDefaultDBProps() {
        try {
            return getDBProps(getDBParamsFilePath());
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Makes the DB adapter and the relational API of the conf folder, without touching tables. */
    public static synchronized void initializeRelationalAPI(String confDir) throws Exception {
        initializeRelationalAPI(getDBProps(new File(confDir, "database_params.conf").getPath()));
    }

    /**
     * The adapter of the "dbadapter" key is the relational API's (and its type the DBName) before it
     * initializes: PMPMssqlDBAdapter reads its settings and opens its key through them then.
     */
    private static DBAdapter initializeRelationalAPI(Properties dbProps) throws Exception {
        DBAdapter adapter = (DBAdapter) Class.forName(dbProps.getProperty("dbadapter").trim()).getDeclaredConstructor().newInstance();
        RelationalAPI.initialize(adapter, dbProps);
        CONFIGURATIONS.setProperty("DBName", adapter.getDBType());
        adapter.initialize(dbProps);
        return adapter;
    }

    /** Unique values come from the database's own sequences here: there is no generator to start. */
    public static void initializeSeqGenerator() {
    }

    /** This stand-in runs no data preprocessor: there is none to start. */
    public static void initializePreprocessor() {
    }

    /** Ends the persistence of this run; a later initializeDB starts it again. */
    public static synchronized void stopDB() {
        initialized = false;
    }
}

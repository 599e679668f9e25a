/*
 * Decides whether a patch may be applied to an installed server, as the update manager's patch
 * validator, by running a chain of checks that each report their own error and return false on
 * failure. allowPatchUpgrade first runs file-based checks (no leftover error file, server not
 * running), then sets server.home and the config paths, starts the database, and runs checks that
 * need a connection: SQL Server domain reachability, the schema name, the database version, the
 * stored server status, duplicate logins, and failover and HA readiness. loadMetaData must run
 * before the query-based checks. Every failure message goes through displayError, which picks a
 * dialog or the console.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.DataTypeManager;
import com.adventnet.db.persistence.metadata.MetaDataAccess;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.mfw.Starter;
import com.adventnet.persistence.fos.DBUtil;
import com.adventnet.persistence.fos.FOS;
import com.adventnet.persistence.fos.slave.CoreMasterHealthDetector;
import com.adventnet.persistence.fos.slave.MasterHealthDetector;
import com.adventnet.persistence.internal.AppResources;
import com.adventnet.persistence.internal.Operation;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.XmlData;
import com.adventnet.tools.update.installer.Common;
import com.adventnet.tools.update.installer.ConsoleOut;
import com.adventnet.tools.update.installer.PatchValidator;
import com.adventnet.tools.update.installer.UpdateManager;
import com.zoho.net.handshake.HandShakeUtil;
import com.zoho.update.state.StateKeeper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Subclasses can extend it by overriding the protected checks or the allowProductUpgrade hook;
 * allowPatchUpgrade itself is final, so the order of checks cannot be changed.
 */
public class DefaultPatchValidator implements PatchValidator {

    private static final Logger LOGGER = Logger.getLogger(DefaultPatchValidator.class.getName());
    /**
     * Read once per instance, so displayError keeps the mode that was active when the validator
     * was created.
     */
    private final boolean isGUI = UpdateManager.isGUI();
    /**
     * Lowercased with the English locale so the Windows test in checkIfShareNameExists matches,
     * for example "Windows Server 2019" becomes "windows server 2019".
     */
    String osName = System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH);

    static {
        // Native libraries shipped with the patch sit under <home>/Patch/tmp/lib/native and are
        // loaded once, when this class is initialised.
        File tempDllPath = Paths.get(UpdateManagerUtil.getHomeDirectory(), "Patch", "tmp", "lib", "native").toFile();
        File[] files = tempDllPath.listFiles();

        // A missing directory gives null from listFiles and an empty one gives length 0; both skip
        // the library setup entirely.
        if (files != null && files.length > 0) {
            // Appends the patch directory to the existing search path rather than replacing it, so
            // libraries already reachable stay reachable.
            System.setProperty("java.library.path", System.getProperty("java.library.path") + System.getProperty("path.separator") + tempDllPath);
            try {
                // The JDK class loader caches the parsed java.library.path in sys_paths; setting
                // it to null makes the next loadLibrary call rebuild it from the updated property.
                Field fieldSysPath = ClassLoader.class.getDeclaredField("sys_paths");
                fieldSysPath.setAccessible(true);
                fieldSysPath.set(null, null);
            } catch (Exception ex) {
                throw new RuntimeException("Failed to reset sys_paths", ex);
            }
            // Each file is tried on its own, so one library that fails to load does not stop the
            // others.
            for (File file : files) {
                try {
                    if (file.exists()) {
                        // The last extension is stripped to get a library name, for example
                        // "foo.dll" becomes "foo", which loadLibrary maps back to foo.dll on
                        // Windows; a name such as "libfoo.so" becomes "libfoo", which does not map
                        // back, so it falls through to the absolute-path load below.
                        System.loadLibrary(file.getName().replaceFirst("[.][^.]+$", ""));
                    }
                } catch (UnsatisfiedLinkError e) {
                    // A failure of the absolute load is only logged, so class initialisation still
                    // completes and validation goes on.
                    try {
                        System.load(file.getAbsolutePath());
                        LOGGER.log(Level.INFO,
                                "DLL loaded via absolute path! :: {0}", file.getAbsoluteFile());
                    } catch (UnsatisfiedLinkError e2) {
                        LOGGER.log(Level.SEVERE, "Absolute path load failed :: {0}", e2.getMessage());
                    }
                }
            }
        }
    }

    @Override
    public final boolean allowPatchUpgrade(XmlData xmlData) {
        // Set before anything else because loadMetaData, getModuleNames and isDBVersionCompatible
        // build their paths from the server.home system property.
        System.setProperty("server.home", UpdateManagerUtil.getHomeDirectory());

        // The && short-circuits: the server-down check and database start-up happen only when no
        // earlier patch error is pending; when any of the three checks fails, the method returns
        // false and the database is never started.
        if (isPreviousPatchAppliedSucessfully() && isPrePostClassesDefinedProperly(xmlData) && isServerDown()) {
            try {
		// The underscore file name is preferred; the name without an underscore is used only when
		// the first is absent, and with neither file the properties stay empty and the defaults
		// below apply.
		Path propsFilePath = Paths.get(UpdateManagerUtil.getHomeDirectory(), "conf", "system_properties.conf");
		File propsFile = propsFilePath.toFile();
		if(!propsFile.exists()){
		   propsFilePath = Paths.get(UpdateManagerUtil.getHomeDirectory(), "conf", "systemproperties.conf");
		   propsFile = propsFilePath.toFile();
		}
                Properties systemProperties = new Properties();
                if (propsFile.exists()) {
                    try (FileInputStream propsStream = new FileInputStream(propsFile)) {
                        systemProperties.load(propsStream);
                    }
                }

                Path updateManagerRelativePath = Paths.get(UpdateManagerUtil.getHomeDirectory(), "bin");
                // A configured product.config or customer.config value is resolved relative to
                // <home>/bin, for example "../conf/x.xml" gives <home>/bin/../conf/x.xml; without
                // the key the file under <home>/conf is used.
                if (systemProperties.containsKey("product.config")) {
                    System.setProperty("product.config", Paths.get(updateManagerRelativePath.toString(), systemProperties.getProperty("product.config")).toString());
                } else {
                    System.setProperty("product.config", Paths.get(UpdateManagerUtil.getHomeDirectory(), "conf", "product-config.xml").toString());
                }
                if (systemProperties.containsKey("customer.config")) {
                    System.setProperty("customer.config", Paths.get(updateManagerRelativePath.toString(), systemProperties.getProperty("customer.config")).toString());
                } else {
                    System.setProperty("customer.config", Paths.get(UpdateManagerUtil.getHomeDirectory(), "conf", "customer-config.xml").toString());
                }
                // Starts the database from the conf directory; from here on the finally block
                // below stops it again on every exit path, including the early false returns.
                PersistenceInitializer.initializeDB(Paths.get(UpdateManagerUtil.getHomeDirectory(), "conf").toString());
                RelationalAPI rAPIInstance = RelationalAPI.getInstance();

                Properties dbProps = rAPIInstance.getDBAdapter().getDBProps();
                // The cross-domain test runs only for mssql with a jTDS URL; an exception from
                // that test is rethrown and ends up as an IllegalArgumentException from the outer
                // catch.
                if (dbProps != null && PersistenceInitializer.getConfigurationValue("DBName").equals("mssql")) //No I18N
                {
                    String url = dbProps.getProperty("url");
                    try {
                        //checking the system as can be connected to the sql server.
                        //if the system and the db server running on different domain, error will be thrown
                        if (url.startsWith("jdbc:jtds:") && !isJDBCConnectsCrossDomain(url)) { //No I18N
                            displayError("SQL Server and the client machine are running in different domain. Kindly configure sql server and client in the same domain."); //No I18N
                            return false;
                        }
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }

                // The connection is opened after initializeDB and closed in the inner finally,
                // before stopDB runs in the outer one.
                Connection con = null;
                try {
                    con = rAPIInstance.getConnection();
                    String schemaName;
                    String database = PersistenceInitializer.getConfigurationValue("DBName");
                    // A null schema, meaning the adapter has no schema query or the query failed,
                    // skips the dbo check.
                    schemaName = getCurrentSchema(con);

                    if (schemaName != null && !schemaName.equals("dbo") && database.equals("mssql")) {
                        displayError("The current schema of the database is not \"dbo\". It is \"" + schemaName + "\" . Kindly change it to \"dbo\" and proceed."); //No I18N
                        return false;
                    }

                    // SeqGenState serves as the marker that the product has been started on this
                    // database at least once; without it the database is treated as empty and the
                    // upgrade is refused.
                    if (rAPIInstance.getDBAdapter().isTablePresentInDB(con, null, "SeqGenState")) {
                        if (!isDBVersionCompatible(con)) {
                            //DB version is not compitable with server
                            return false;
                        }
                        // Data dictionaries are loaded before the status, login, FOS and HA
                        // checks, which build queries against the loaded tables.
                        loadMetaData();

                        // Upgrade is refused if the stored status blocks it, duplicate logins
                        // exist, FOS or HA is not ready, or the product hook says no;
                        // areLoginNamesDuplicated is evaluated only when the status check passes,
                        // and the product hook only when everything before it passed.
                        if (!(isServerStatusDownInDB(con) && !areLoginNamesDuplicated(con)) || !(isFosReadyForUpgrade() && isHAReadyForUpgrade()) || !allowProductUpgrade(con, xmlData)) {
                            return false;
                        }
                    } else {
                        LOGGER.log(Level.INFO, "NO TABLES EXISTS IN DB. Hence, ignoring migration process.\n Hint:: If the tables exist in the database,then there could be a possibility of database corruption issue.\n\n");//No I18N
                        displayError("As DB is empty, either start the product atleast once before upgrading or directly install the fresh setup of latest version."); //No I18N
                        return false;
                    }

                } finally {
                    // Closing the connection here keeps it from staying open while stopDB runs in
                    // the outer finally.
                    if (con != null) {
                        con.close();
                    }

                }
                // Reached only when every check passed; the outer finally still stops the database
                // before the value is returned.
                return true;

            } catch (Exception e) {
                e.printStackTrace();
                throw new IllegalArgumentException(e.getMessage(), e);
            } finally {
                try {
                    PersistenceInitializer.stopDB();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw new IllegalArgumentException(ex.getMessage(), ex);
                }
            }
        }
        return false;
    }

    /**
     * Returns the first column of the first row of the adapter's schema query, or null when the
     * adapter has no such query, the result is empty, or the query fails.
     */
    private String getCurrentSchema(Connection conn) {
        String schemaQuery = RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSchemaQuery();
        if (schemaQuery != null) {
            String schemaName = null;
            try (Statement statement = conn.createStatement(); ResultSet rs = statement.executeQuery(schemaQuery);) {
                if (rs.next()) {
                    schemaName = rs.getString(1);
                }
                LOGGER.log(Level.INFO, "Current schema name :: {0}", schemaName); // No I18N
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                // Errors are only logged and give null, so a schema lookup failure does not block
                // the upgrade.
                return null;
            }
            return schemaName;
        }
        return null;
    }

    /**
     * Returns true, after reporting, when some NAME and DOMAINNAME pair occurs more than once in
     * AaaLogin; without the Authentication module the check is skipped and false is returned.
     */
    protected boolean areLoginNamesDuplicated(Connection con) {
        //To add duplicate login name check,only if authentication module installed
        if (MetaDataUtil.getAllModuleNames().contains("Authentication")) { //No I18N
            SelectQuery sq1 = new SelectQueryImpl(Table.getTable("AaaLogin"));
            Column name = Column.getColumn("AaaLogin", "NAME"); //No I18N
            Column domain = Column.getColumn("AaaLogin", "DOMAINNAME"); //No I18N
            GroupByColumn gbc1 = new GroupByColumn(name, false);
            GroupByColumn gbc2 = new GroupByColumn(domain, false);
            List<GroupByColumn> list = new ArrayList<>();
            list.add(gbc1);
            list.add(gbc2);
            Column counting = Column.createFunction("count", new Object[]{name});
            counting.setDataType("INTEGER");
            // Acts as a HAVING count(NAME) > 1 on the NAME, DOMAINNAME groups, so the derived
            // table "b" lists only the duplicated pairs.
            GroupByClause gbcl = new GroupByClause(list, new Criteria(counting, 1, QueryConstants.GREATER_THAN, false));
            sq1.setGroupByClause(gbcl);
            sq1.addSelectColumn(name);
            sq1.addSelectColumn(domain);
            DerivedTable dt = new DerivedTable("b", sq1); //No I18N

            // The outer query joins AaaLogin to the duplicated pairs on NAME alone, so every row
            // sharing a duplicated name is listed; for example rows (admin,A), (admin,A),
            // (admin,B) give the group (admin,A) with count 2, and the join returns all three
            // rows, including (admin,B).
            Table t1 = Table.getTable("AaaLogin", "a"); //No I18N
            SelectQuery sq = new SelectQueryImpl(t1);
            sq.addSelectColumn(Column.getColumn("a", "NAME")); //No I18N
            sq.addSelectColumn(Column.getColumn("a", "DOMAINNAME")); //No I18N
            sq.addJoin(new Join(t1, dt, new String[]{"NAME"}, new String[]{"NAME"}, Join.INNER_JOIN)); //No I18N
            DataSet ds = null;
            try {
                RelationalAPI rel = RelationalAPI.getInstance();
                ds = rel.executeQuery(rel.getDBAdapter().getSQLGenerator().getSQLForSelect(sq), con);
                // The first row is logged separately with a header line, then the loop logs the
                // rest; with no rows the method falls through to false.
                if (ds.next()) {
                    LOGGER.severe("duplicate login names available, please correct these login names :: ");
                    LOGGER.log(Level.SEVERE, "LOGIN NAME :: {0} || DOMAIN NAME :: {1}", new Object[]{ds.getValue(1), ds.getValue(2)}); // No I18N
                    while (ds.next()) {
                        LOGGER.log(Level.SEVERE, "(LOGIN NAME :: {0} || DOMAIN NAME) :: {1}", new Object[]{ds.getValue(1), ds.getValue(2)}); // No I18N
                    }
                    displayError("Build contains duplicate login names.. Kindly modify them before proceeding with upgrade. Refer logs for more information");
                    // The dataset is closed in finally even on this early return; query and close
                    // failures are both wrapped in IllegalArgumentException.
                    return true;
                }
            } catch (QueryConstructionException | SQLException ex) {
                ex.printStackTrace();
                throw new IllegalArgumentException(ex.getMessage(), ex);
            } finally {
                if (ds != null) {
                    try {
                        ds.close();
                    } catch (SQLException ex) {
                        ex.printStackTrace();
                        throw new IllegalArgumentException(ex.getMessage(), ex);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Loads the extended attributes, data dictionaries, UDTs, sequence generator and preprocessor
     * in a fixed order, so the persistence layer can build and run queries against the existing
     * database; any failure is shown to the user and rethrown.
     */
    protected void loadMetaData() {
        try {
            String serverHome = UpdateManagerUtil.getHomeDirectory();
            // Module order from module.xml decides the order in which the extended_dd.attr files
            // are passed on.
            List<String> moduleNames = getModuleNames();
            List<URL> extFilePaths = new ArrayList<>();
            for (String moduleName : moduleNames) {
                // Only modules that have a regular extended_dd.attr file under conf/<module>
                // contribute; when none do, loadCustomAttributes is not called.
                File confFilePath = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + moduleName + File.separator + "extended_dd.attr");
                if (confFilePath.exists() && confFilePath.isFile()) {
                    extFilePaths.add(confFilePath.toURI().toURL());
                }
            }
            if (!extFilePaths.isEmpty()) {
                MetaDataUtil.loadCustomAttributes(extFilePaths, false, false);
            }
            // meta-dd.xml is loaded before the persistence data-dictionary.xml, and both are read
            // as classpath resources next to DataDictionary, not from the server home.
            URL metaDDURL = DataDictionary.class.getResource("conf/meta-dd.xml"); //No I18N
            MetaDataAccess.loadDataDictionary(metaDDURL, false);
            LOGGER.log(Level.INFO, "Loaded the meta-dd.xml.");
            URL persistenceDDURL = DataDictionary.class.getResource("conf/data-dictionary.xml"); //No I18N
            MetaDataAccess.loadDataDictionary(persistenceDDURL, false);
            LOGGER.log(Level.INFO, "Loaded the Persistence data-dictionary.xml.");
            Path udtDirectoryPath = Paths.get(serverHome, "conf", "udt");
            File udtDirectory = udtDirectoryPath.toFile();
            // UDT initialisation runs only when conf/udt exists as a directory; otherwise it is
            // logged and skipped.
            if (udtDirectory.isDirectory()) {
                LOGGER.log(Level.INFO,
                        "Loading UDTs from directory :: {0}", udtDirectory.getCanonicalPath()); //No I18N
                //this will load udt's.
                DataTypeManager.initialize();
            } else {
                LOGGER.info("UDT directory not exists."); //No I18N
            }
            LOGGER.log(Level.INFO, "Going to initialize SeqGenerator.");
            // The sequence generator and preprocessor are initialised only after all dictionaries
            // are in place.
            PersistenceInitializer.initializeSeqGenerator();
            LOGGER.log(Level.INFO, "Going to initialize Preprocessor for SAS setup.");
            PersistenceInitializer.initializePreprocessor();
            // The schema browser is marked ready before loadAllDDs is called on it.
            SchemaBrowserUtil.setReady(true);
            SchemaBrowserUtil.loadAllDDs();

            LOGGER.info("All Modules loaded successfully..."); //No I18N
            Operation.setOperationHandler("OperationHandler");
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.getLogger(DefaultPatchValidator.class.getName()).log(Level.SEVERE, null, ex);
            displayError(ex.getMessage());
            // The message is shown through displayError before rethrowing, so the user sees the
            // cause even though allowPatchUpgrade wraps the exception again.
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Returns module names from conf/module.xml sorted by their numeric moduleorder attribute; for
     * example children with moduleorder 2 "B" and 1 "A" give [A, B].
     */
    private List<String> getModuleNames() throws SAXException, IOException, ParserConfigurationException {

        List<String> moduleNames = new ArrayList<>();
        // Built from the server.home system property, so it depends on allowPatchUpgrade having
        // set it.
        File moduleXml = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "module.xml");
        DocumentBuilderFactory moduleXmlFactory = DocumentBuilderFactory.newInstance();
        // external entities are not resolved while reading module.xml
        moduleXmlFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        moduleXmlFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        moduleXmlFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // Parsing runs with the external entity and external DTD features turned off, as set just
        // above.
        Document doc = moduleXmlFactory.newDocumentBuilder().parse(moduleXml);
        NodeList nList = doc.getDocumentElement().getChildNodes();
        // A TreeMap keeps keys in ascending order; two modules with the same moduleorder keep only
        // the later one, and a missing or non-numeric moduleorder throws NumberFormatException.
        TreeMap<Integer, String> moduleOrderVsModuleName = new TreeMap<>();
        for (int temp = 0; temp < nList.getLength(); temp++) {
            Node nNode = nList.item(temp);
            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                Element eElement = (Element) nNode;
                // Only element children of the root are read; text and comment nodes between them
                // are skipped.
                moduleOrderVsModuleName.put(Integer.parseInt(eElement.getAttribute("moduleorder")), eElement.getAttribute("modulename"));
            }
        }
        for (Integer key : moduleOrderVsModuleName.keySet()) {
            moduleNames.add(moduleOrderVsModuleName.get(key));
        }
        return moduleNames;
    }

    /**
     * Returns true when failover is not configured; otherwise defers to validateFOS, and any
     * exception during that check is logged and gives false.
     */
    protected boolean isFosReadyForUpgrade() {
        try {
            if (!isFOSEnabled()) {
                LOGGER.info("FOS is not enabled in the current system. Hence skipping the handling");
                return true;
            }
            LOGGER.info("FOS is enabled.Initializing FOS for preValidation");
            return validateFOS();

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
        return false;
    }

    /**
     * Allows the upgrade only on the node that holds the highest build number and only when the
     * peer node is reported down by every master health detector.
     */
    protected boolean validateFOS() throws Exception {
        FOS fos = new FOS();
        fos.initialize();
        fos.initializeMasterHealthDetectors();
        // The returned DataObject holds the FOSNodeDetails rows carrying the maximum BUILD_NUMBER;
        // an empty result means no node details were recorded.
        DataObject dataObjWithMaxBuildNumberRow = DBUtil.getMaxBuildNumberDO();
        // Matches the row for this node's own configured IP address.
        Criteria cr = new Criteria(new Column("FOSNodeDetails", "IP"), fos.getFOSConfig().ipaddr(), QueryConstants.EQUAL);
        if (dataObjWithMaxBuildNumberRow.isEmpty()) {
            LOGGER.severe("Fos node details are missing"); //NO I18N
            displayError("Problem while validating Fail Over Setup");
            return false;
        }
        // The first row's BUILD_NUMBER is parsed through its string form, so it must be an integer
        // value.
        Long latestBuildNumber = Long.parseLong(dataObjWithMaxBuildNumberRow.getFirstValue("FOSNodeDetails", "BUILD_NUMBER").toString());
        LOGGER.log(Level.INFO, "Latest build number in DB {0}", new Object[]{latestBuildNumber});
        // When no max-build row carries this node's IP, another node is ahead, and its IP and
        // build number are logged.
        if (dataObjWithMaxBuildNumberRow.getRow("FOSNodeDetails", cr) == null) {
            String ip = (String) dataObjWithMaxBuildNumberRow.getFirstValue("FOSNodeDetails", "IP");
            LOGGER.log(Level.SEVERE,
                    "Other node :[{0}]in the system has higher build number :[{1}]. Upgrade can be done only in the node with latest build.",
                    new Object[]{ip, latestBuildNumber});
            displayError("Problem while validating Fail Over Setup");
            return false;
        }

        // A null peer means no other live node was found, and the detector checks are skipped.
        String peerIP = fos.getOtherAliveNode();
        if (peerIP == null) {
            LOGGER.info("No other live node present in the system");
        } else {
            List<MasterHealthDetector> detectorList = fos.getMasterHealthDetectors();
            // The first detector is cast to the core detector, so the list must start with one; it
            // is asked via checkMasterStatus and false is treated as the peer being alive.
            CoreMasterHealthDetector detector = (CoreMasterHealthDetector) detectorList.get(0);
            if (!detector.checkMasterStatus(peerIP, true)) {
                displayError("Other node : [" + peerIP + "] is alive. Upgrade can be done only if both nodes are down");
                return false;
            }

            // The remaining detectors, from index 1 on, are each asked isMasterDown, and the first
            // that reports the peer up stops the check.
            for (int index = 1; index < detectorList.size(); index++) {
                if (!detectorList.get(index).isMasterDown(peerIP)) {
                    LOGGER.log(Level.INFO, "Master Health Detector: [ {0} ] isMasterDown:[ false ]", detectorList.get(index).getName());
                    displayError("Other node : [" + peerIP + "] is alive. Upgrade can be done only if both nodes are down");
                    return false;
                }

            }
        }
        return true;
    }

    /**
     * Looks up the HA helper by name through the context class loader and reports true when either
     * application HA or database HA is enabled; a NoClassDefFoundError gives false, while other
     * reflection failures propagate to the caller.
     */
    protected boolean isHAorDBEnabled() throws Exception {
        try {
            Object haHelper = Thread.currentThread().getContextClassLoader().loadClass("com.zoho.mickey.ha.HAHelper").newInstance();
            Method enableHAMethod = haHelper.getClass().getDeclaredMethod("isHAEnabled");
            Method enableDBHAMethod = haHelper.getClass().getDeclaredMethod("isDataBaseHAEnabled");
            return (boolean) enableHAMethod.invoke(haHelper) || (boolean) enableDBHAMethod.invoke(haHelper);
        } catch (NoClassDefFoundError error) {
            LOGGER.log(Level.INFO, "HAHelper class not found.");
        }
        return false;
    }

    /**
     * Runs the HA validator found by name through reflection and returns its result; when the
     * validator class cannot be found, validation is skipped and true is returned.
     */
    protected boolean validateHA() throws Exception {
        try {
            Object haValidator = Thread.currentThread().getContextClassLoader().loadClass("com.zoho.mickey.ha.migration.HAValidator").getDeclaredConstructor().newInstance();
            Method validateMethod = haValidator.getClass().getDeclaredMethod("validateHA");
            return (boolean) validateMethod.invoke(haValidator);
        } catch (NoClassDefFoundError | ClassNotFoundException error) {
            LOGGER.log(Level.INFO, "HAValidator class not found. Hence, skipping HA validation");
        }
        return true;
    }

    /**
     * On Windows, checks through PowerShell's Get-SmbShare that a share with the given name exists
     * and throws when it does not; on other systems it returns without checking.
     */
    protected void checkIfShareNameExists(String shareName) throws Exception {
        if (osName.indexOf("windows") == -1) {
            return;
        }
        List<String> shareCheckCommand = new ArrayList<>();
        // The script is passed as one argument wrapped in double quotes, which is why a name
        // containing a double quote is rejected before the command is built.
        shareCheckCommand.add("powershell.exe");
        shareCheckCommand.add("-Command");
        // a share name cannot contain double quotes; the name is passed as a single-quoted PowerShell literal
        if (shareName != null && shareName.contains("\"")) {
            throw new Exception("windows share with name :: " + shareName + " does not exist");
        }
        // Inside a single-quoted PowerShell literal, ASCII and typographic single quotes are
        // escaped by doubling, for example O'Brien becomes 'O''Brien'; a null name becomes the
        // literal text "null".
        String quotedShareName = "'" + String.valueOf(shareName).replaceAll("(['\u2018\u2019\u201A\u201B])", "$1$1") + "'";
        shareCheckCommand.add("\"Get-SmbShare -Name " + quotedShareName + "\"");
        Process process = null;
        try {
            ProcessBuilder pb = new ProcessBuilder(shareCheckCommand);
            process = pb.start();
            // Closing stdin right away keeps PowerShell from waiting for input, so waitFor can
            // return.
            process.getOutputStream().close();
            process.waitFor();
            // Exit status alone decides the result; any non-zero status, whatever its cause, is
            // reported as a missing share.
            if (process.exitValue() != 0) {
                throw new Exception("windows share with name :: " + shareName + " does not exist");
            }
        } finally {
            if (process != null) {
                // destroy runs after normal completion as well, and also when waitFor is
                // interrupted.
                process.destroy();
            }
        }
    }

    /**
     * Prefers repl.sharename; when it is missing or empty, the share is the text before the first
     * backslash of repl.remoteinstallationDir.
     */
    protected String getShareName(Properties replProps) {
        String shareName = replProps.getProperty("repl.sharename");
        if (shareName != null && !shareName.isEmpty()) {
            return shareName;
        }
        String remoteInstallationDir = replProps.getProperty("repl.remoteinstallationDir");
        // For example "appshare\install\dir" gives "appshare"; the property must be present and
        // contain a backslash, since substring throws with an index of -1.
        return remoteInstallationDir.substring(0, remoteInstallationDir.indexOf("\\"));
    }

    /**
     * Any exception from validateHA is logged and counts as not ready.
     */
    protected boolean isHAReadyForUpgrade() {

        try {
            return validateHA();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
        return false;
    }

    /**
     * Failover is considered enabled when a processor named exactly "FOS" is registered in the
     * start-stop processor configuration.
     */
    private boolean isFOSEnabled() throws SAXException, IOException {
        return hasEntryInModuleStartStopProcessor("FOS"); //No I18N
    }

    private boolean hasEntryInModuleStartStopProcessor(String entry) throws SAXException, IOException {
        Path moduleStartStopXmlPath;
        // The file under conf/FOS takes precedence over the one under conf/Persistence; paths here
        // come from AppResources.SERVER_HOME rather than UpdateManagerUtil.
        if (Files.exists(Paths.get(AppResources.SERVER_HOME, "conf", "FOS", "module-startstop-processors.xml"))) { //No I18N
            moduleStartStopXmlPath = Paths.get(AppResources.SERVER_HOME, "conf", "FOS", "module-startstop-processors.xml"); //No I18N
        } else {
            moduleStartStopXmlPath = Paths.get(AppResources.SERVER_HOME, "conf", "Persistence", "module-startstop-processors.xml"); //No I18N
        }
        // With neither file present the entry is treated as absent.
        if (!moduleStartStopXmlPath.toFile().exists()) {
            return false;
        }
        // The document builder comes from SecurityUtil instead of a plain factory.
        DocumentBuilder docBuilder = SecurityUtil.createDocumentBuilder(true, false, null);
        Document doc = docBuilder.parse(moduleStartStopXmlPath.toFile());
        Element root = doc.getDocumentElement();
        NodeList connList = root.getElementsByTagName("ModuleStartStopProcessor"); //No I18N
        int length = connList.getLength();
        if (length > 0) {
            for (int i = 0; i < length; i++) {
                Element connectorEl = (Element) connList.item(i);
                // The comparison is exact and case-sensitive; the first matching element ends the
                // search.
                if (connectorEl.getAttribute("PROCESSOR_NAME").equals(entry)) { //No I18N
                    return true;
                }
            }
        }
        return false;

    }

    /**
     * Reads the patch's pre-install and post-install class lists and instantiates each class to
     * see whether it extends DefaultPreProcessor or DefaultPostProcessor; classes that cannot be
     * loaded or created are logged and skipped.
     */
    protected boolean isPrePostClassesDefinedProperly(XmlData xmlData) {
        List<String> preProcessorClassNames = new ArrayList<>();
        List<String> postProcessorClassNames = new ArrayList<>();

        // The array stores four entries per processor with the class name first, so only indexes
        // 0, 4, 8 and so on are read.
        Object preInstallClasses[] = xmlData.getPreInstallClasses();

        if (preInstallClasses.length != 0) {
            for (int i = 0; i < preInstallClasses.length; i = i + 4) {
                String className = (String) preInstallClasses[i];
                preProcessorClassNames.add(className);
            }
        }

        Object postInstallClasses[] = xmlData.getPostInstallClasses();

        if (postInstallClasses.length != 0) {
            for (int j = 0; j < postInstallClasses.length; j = j + 4) {
                String className = (String) postInstallClasses[j];
                postProcessorClassNames.add(className);
            }
        }

        boolean isDefaultPreProcessorDefined = false;
        boolean isDefaultPostProcessorDefined = false;

        for (String className : preProcessorClassNames) {
            try {
                // Class.forName followed by newInstance runs the class's static initialiser and
                // no-argument constructor during validation.
                if (Class.forName(className).newInstance() instanceof DefaultPreProcessor) {
                    isDefaultPreProcessorDefined = true;
                    break;
                }
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
            }
        }

        for (String className : postProcessorClassNames) {
            try {
                if (Class.forName(className).newInstance() instanceof DefaultPostProcessor) {
                    isDefaultPostProcessorDefined = true;
                    break;
                }
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
            }
        }
        return true;
    }

    /**
     * An error file left under <home>/Patch marks an earlier install or uninstall that was not
     * reverted; ppm.err is looked for first, then pp.err.
     */
    protected boolean isPreviousPatchAppliedSucessfully() {
        Path ppmErrorFilePath = Paths.get(UpdateManagerUtil.getHomeDirectory(), "Patch", "ppm.err");
        File ppmErrorFile = ppmErrorFilePath.toFile();
        if(!ppmErrorFile.exists()){
          ppmErrorFilePath = Paths.get(UpdateManagerUtil.getHomeDirectory(), "Patch", "pp.err");
          ppmErrorFile = ppmErrorFilePath.toFile();
        }
        // Either file blocks the upgrade until it is resolved outside this tool.
        if (ppmErrorFile.exists()) {
            String errMsg = "Problem occurred during previous patch installation / uninstallation and has not benn reverted to actual state.\n"
                    + "Hence, the setup becomes inconsistent. Please contact support to resolve the problem.";
            displayError(errMsg);
            return false;
        }
        return true;
    }

    /**
     * Uses the port stored in bin/.lock when that file exists; without it the decision passes to
     * the Tomcat connector check.
     */
    protected boolean isServerDown() {
        Path lockFilePath = Paths.get(UpdateManagerUtil.getHomeDirectory(), "bin", ".lock");
        File lockFile = lockFilePath.toFile();
        if (lockFile.exists()) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(lockFile));
                String fileContent = br.readLine();
                // An empty lock file has no port to probe and counts as the server being down.
                if (fileContent == null) {
                    return true;
                }
                // A non-numeric first line throws NumberFormatException, which is wrapped in
                // IllegalArgumentException below instead of being treated as down or up.
                int port = Integer.parseInt(fileContent);
                // Probes the bindaddress system property, or localhost when it is unset; nothing
                // listening means the server is down.
                if (!HandShakeUtil.isServerListening(System.getProperty("bindaddress", "localhost"), port)) { // No i18n
                    return true;
                }
                displayError("Please shutdown/stop the server before applying the patch.");
                return false;
            } catch (IOException | NumberFormatException e) {
                e.printStackTrace();
                throw new IllegalArgumentException(e.getMessage(), e);
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException ex) {
                        throw new IllegalArgumentException(ex.getMessage(), ex);
                    }
                }
            }

        } else {
            return isTomcatServerDown();
        }
    }

    /**
     * Every Connector port in conf/server.xml must be free; the first busy port is reported and
     * stops the check.
     */
    protected boolean isTomcatServerDown() {
        try {
            Path serverXmlPath = Paths.get(UpdateManagerUtil.getHomeDirectory(), "conf", "server.xml");
            File serverXmlFile = serverXmlPath.toFile();
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(serverXmlFile);
            Element rootElement = doc.getDocumentElement();
            NodeList connList = rootElement.getElementsByTagName("Connector");
            for (int i = 0; i < connList.getLength(); i++) {
                Element conElement = (Element) connList.item(i);
                String portStr = conElement.getAttribute("port");
                // A Connector without a port attribute yields an empty string, and the resulting
                // NumberFormatException is caught below and treated as not down.
                int port = Integer.parseInt(portStr);
                if (!Starter.isPortFree(port)) {
                    displayError("Tomcat Server still running in " + port + ".Please stop the server before upgrade.");
                    return false;
                }
            }

        } catch (Exception e) {
            // Any parse, file or port error is treated as the server still running, so the upgrade
            // is refused.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Looks up this host's ServerStatus row and refuses the upgrade for the status codes whose
     * messages report a failed installation, a failed earlier patch, or an incomplete cold start.
     */
    protected boolean isServerStatusDownInDB(Connection con) {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ServerStatus"));
        sq.addSelectColumn(Column.getColumn("ServerStatus", "*"));
        String serverName;
        try {
            // The row is matched by the local host name; when it cannot be resolved, "localhost"
            // is used instead.
            serverName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            LOGGER.info("Error in getting Cannot get InetAddress localhost name");
            serverName = "localhost";
        }
        sq.setCriteria(new Criteria(new Column("ServerStatus", "SERVERNAME"), serverName, QueryConstants.EQUAL));
        DataSet ds = null;
        try {
            RelationalAPI rel = RelationalAPI.getInstance();
            ds = rel.executeQuery(rel.getDBAdapter().getSQLGenerator().getSQLForSelect(sq), con);
            // Only the first matching row is inspected, and STATUS must come back as an Integer
            // for the cast to work.
            if (ds.next()) {
                int serverStatus = (int) ds.getValue("STATUS");

                // Codes 4 and 5 share one message; codes 6 and 8 each have their own.
                switch (serverStatus) {
                    case 4:
                    case 5:
                        displayError("Product installtion itself got failed. Hence, this setup cannot be upgraded.");
                        return false;

                    case 6:
                        displayError("Previous attempt on patch installation was unsuccessful. Please contact support team for assistance.");
                        return false;

                    case 8:
                        displayError("Product installation was not fully completed during cold startup. Hence this setup cannot be upgraded.");
                        return false;

                    // Every other status code lets the upgrade continue.
                    default:
                        return true;
                }

            }
        } catch (QueryConstructionException | SQLException ex) {
            ex.printStackTrace();
            throw new IllegalArgumentException(ex.getMessage(), ex);
        } finally {
            if (ds != null) {
                try {
                    ds.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                    throw new IllegalArgumentException(ex.getMessage(), ex);
                }
            }
        }
        // No row for this host also lets the upgrade continue.
        return true;
    }

    /**
     * Only PostgreSQL is checked: versions below 9.4 are refused unless the product starts the
     * database itself from a directory inside the product home.
     */
    protected boolean isDBVersionCompatible(Connection con) throws SQLException, IOException {
        String dbName = PersistenceInitializer.getConfigurationValue("DBName");
        boolean startDBServer = Boolean.parseBoolean(PersistenceInitializer.getConfigurationValue("StartDBServer"));
        if (dbName.equals("postgres")) {
            DatabaseMetaData dbmd = con.getMetaData();
            // The version is built as "major.minor" and parsed as a Float, for example 9.6 gives
            // 9.6 and 12.4 gives 12.4, both of which pass the 9.4 check.
            Float dbVer = new Float(dbmd.getDatabaseMajorVersion() + "." + dbmd.getDatabaseMinorVersion());
            if (dbVer < new Float("9.4")) {
                if (startDBServer) {
                    // db.home defaults to <server.home>/pgsql; the old server is accepted only
                    // when its canonical path contains the product home's canonical path.
                    File dbHome = Paths.get(System.getProperty("db.home", Paths.get(System.getProperty("server.home"), "pgsql").toString())).toFile(); //No I18N
                    File serverHome = Paths.get(UpdateManagerUtil.getHomeDirectory()).toFile();
                    if (!dbHome.getCanonicalPath().contains(serverHome.getCanonicalPath())) {
                        displayError("PostgreSQL (" + dbmd.getDatabaseProductVersion() + ") located out of product home directory is incompatible with latest version of product.\nKindly upgrade PostgreSQL to latest version.");
                        return false;
                    }
                } else {
                    displayError("PostgreSQL (" + dbmd.getDatabaseProductVersion() + ") is incompatible with latest version of product.\nKindly upgrade PostgreSQL to latest version.");
                    return false;
                }

            }
        }
        return true;
    }

    /**
     * Product-specific extension point that runs last in the connection-based checks; this default
     * allows the upgrade.
     */
    public boolean allowProductUpgrade(Connection con, XmlData xmlData) {
        return true;
    }

    /**
     * Always logs the message; in GUI mode it also shows an error dialog, otherwise it prints to
     * the console.
     */
    protected void displayError(String message) {
        LOGGER.severe(message);
        if (isGUI) {
            try {
                JOptionPane.showMessageDialog(Common.getValidatingDialogBox(), message, "Error", JOptionPane.ERROR_MESSAGE);
            } catch (NoSuchMethodError nsme) {
                // When the validating dialog getter is not available in the running update
                // manager, the generic parent window is used.
                JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(), message, "Error", JOptionPane.ERROR_MESSAGE);
            }
        } else {
            ConsoleOut.println(message);
        }
    }

    /**
     * Turns the jTDS URL into a Microsoft SQL Server driver URL and tries a real connection with
     * it; returns true on success or when that driver is not present, and false on any other
     * failure.
     */
    protected boolean isJDBCConnectsCrossDomain(String connectionUrl) {
        try {
            // The tokenizer is created before the URL is rewritten, so its first token comes from
            // the original URL.
            StringTokenizer tokenizer = new StringTokenizer(connectionUrl, ";", false);
            Properties dbProps = RelationalAPI.getInstance().getDBAdapter().getDBProps();
            String username = dbProps.getProperty("username");
            String password = dbProps.getProperty("password");
            // Windows authentication is assumed only when the username or password is blank, and
            // only then is the extra connection test in isWindowsAuthenticationEnabled run.
            boolean isWindowsAuthenticationEnabled = (!StringUtils.isNotBlank(username) || !StringUtils.isNotBlank(password)) && isWindowsAuthenticationEnabled(connectionUrl);
            if (!StringUtils.containsIgnoreCase(connectionUrl, "DatabaseName=")) {
                String token = tokenizer.nextToken();
                String strToBeReplaced = token.substring(token.lastIndexOf("/") + 1);
                LOGGER.log(Level.INFO, "Going to replace the string: {0}", strToBeReplaced);
                int replaceDBNamePos = connectionUrl.lastIndexOf("/" + strToBeReplaced);
                if (replaceDBNamePos > -1) {
                    String tail = connectionUrl.substring(replaceDBNamePos).replaceFirst("/" + strToBeReplaced, ";databaseName=" + strToBeReplaced);
                    connectionUrl = connectionUrl.substring(0, replaceDBNamePos) + tail;
                }
            }
            // Dropping ":jtds" changes the prefix to the Microsoft driver's "jdbc:sqlserver:".
            connectionUrl = connectionUrl.replace(":jtds", "");
            // Adds integratedSecurity=true and removes the jTDS NTLMv2 flag, matching it in
            // all-lowercase or in mixed case.
            if (isWindowsAuthenticationEnabled) {
                LOGGER.info("windows authentication is enabled in the system.");
                if (connectionUrl.endsWith(";")) {
                    connectionUrl = connectionUrl + "integratedSecurity=true;";
                } else {
                    connectionUrl = connectionUrl + ";integratedSecurity=true;";
                }
                connectionUrl = connectionUrl.contains(";usentlmv2=true") ? connectionUrl.replace(";usentlmv2=true", "") : connectionUrl.replace(";useNTLMv2=true", "");
            }

            // jTDS ssl values are mapped to encrypt: off or request become encrypt=false, require
            // or authenticate become encrypt=true, matched case-insensitively.
            if (connectionUrl.matches("(?i).*\\bssl=off\\b.*|.*\\bssl=request\\b.*")) {
                connectionUrl = connectionUrl.replaceAll("(?i)(\\bssl=off\\b)|(\\bssl=request\\b)", "encrypt=false");
            } else if (connectionUrl.matches("(?i).*\\bssl=require\\b.*|.*\\bssl=authenticate\\b.*")) {
                connectionUrl = connectionUrl.replaceAll("(?i)(\\bssl=require\\b)|(\\bssl=authenticate\\b)", "encrypt=true");
            } else {
                // With no ssl setting, encrypt=false is appended, adding a separating semicolon
                // when needed.
                connectionUrl = connectionUrl.trim();
                connectionUrl = connectionUrl + (connectionUrl.endsWith(";") ? "" : ";") + "encrypt=false;";
            }

            LOGGER.log(Level.FINE,
                    "url to be tested:: {0}", connectionUrl);
            // A missing driver class throws ClassNotFoundException here, which the catch below
            // treats as a reason to skip the check.
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");

            // Credentials are passed only when both are non-blank; otherwise the connection relies
            // on integrated security or on settings in the URL.
            if (StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password)) {
                try (Connection conn = DriverManager.getConnection(connectionUrl, username, password)) {
                    LOGGER.info("Connection attempt is successful with username and password.");
                }
            } else {
                try (Connection conn = DriverManager.getConnection(connectionUrl)) {
                    LOGGER.info("Connection attempt is successful without username and password.");
                }
            }
            return true;
        } catch (Exception e) {
            // Only a ClassNotFoundException naming the Microsoft driver gives true; any other
            // failure, including a failed connection, is logged and ends in false.
            if (e instanceof ClassNotFoundException) {
                String message = e.getMessage();
                if (StringUtils.isNotBlank(message) && message.contains("com.microsoft.sqlserver.jdbc.SQLServerDriver")) {
                    LOGGER.log(Level.INFO, "Skipping the cross domain validation for jdbc url, as jdbc jar is not bundled");
                    return true;
                }
            }
            LOGGER.log(Level.SEVERE, "Some exception occurred while trying to validate jdbc url ::", e);
        }
        return false;
    }

    /**
     * Treats the URL as using Windows authentication when it already has useNTLMv2=true or a
     * domain= setting; otherwise it proves this by connecting with the URL alone and querying the
     * server's authentication mode.
     */
    protected boolean isWindowsAuthenticationEnabled(String connectionUrl) throws SQLException {
        String urlInLowerCase = connectionUrl.toLowerCase(Locale.ENGLISH);
        // The match is case-insensitive because it runs on the lowercased URL.
        if (!(urlInLowerCase.contains("usentlmv2=true") || urlInLowerCase.contains("domain="))) {
            // The connection uses the original URL without credentials, so it succeeds only if the
            // driver can authenticate through the URL's own settings.
            try (Connection connection = DriverManager.getConnection(connectionUrl); Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery("SELECT SERVERPROPERTY('IsIntegratedSecurityOnly') AS AuthenticationMode;")) {//No I18N
                if (rs.next()) {
                    LOGGER.log(Level.INFO, "connection make establish without useNtlmv2=true property");
                    int authMode = rs.getInt("AuthenticationMode"); // No I18N
                    LOGGER.log(Level.INFO, authMode == 1 ? "Connection established using Windows Authentication mode." : "Connection established using Windows Authentication in Mixed mode.");
                }
                // Records in StateKeeper that Windows authentication was detected, once the
                // connection and query succeed.
                StateKeeper.set("isWindowsAuthenticationEnabled");
                return true;
            } catch (SQLException e) {
                LOGGER.log(Level.SEVERE, "Connection cannot be Establish due error occur on DB params or driver manager : {0}", e.getMessage());
                // The failure is rethrown as a wrapped SQLException, which
                // isJDBCConnectsCrossDomain catches and turns into false.
                throw new SQLException(e);
            }
        }
        // Reached only when the URL already contains the NTLMv2 or domain setting, without any
        // connection attempt.
        return true;
    }

}

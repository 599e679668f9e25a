/*
 * Stand-in for the persistence framework's side of the update manager, as the post-install
 * processors use it: the server home and the patch backup folder of the running patch (relative
 * to the home, Patch/<version>/<context>), the files the patch brings, the database start and
 * metadata loading of a patch run, the server's status row (ServerStatus), configuration value
 * encryption, commands and files, and halting a processor with a message.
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

    private static final java.util.Set<String> PPM_FILES = new java.util.HashSet<>();

    /** Reads the list of files the running patch brings (relative to the home, '/' separated). */
    public static void loadPPMFileList(Properties properties) {
        init(properties);
        PPM_FILES.clear();
        if (UpdateManager.xmlData() != null) {
            com.adventnet.tools.update.UpdateData data = UpdateManager.xmlData().getContextTable().get(prop("context"));
            if (data != null) {
                for (String f : data.getAllFiles()) {
                    PPM_FILES.add(f.replace('\\', '/'));
                }
            }
        }
    }

    public static boolean isExistInPPM(String file) {
        return PPM_FILES.contains(file.replace('\\', '/'));
    }

    /** Whether the update manager installs (rather than reverts) the patch. */
    public static boolean isInstall() {
        return !UpdateManager.isReverting();
    }

    /** On revert: whether a database checkpoint of the patch exists, so that restoring it undoes the database changes. */
    public static boolean isDBCheckpointHandled() {
        return !isInstall() && com.zoho.mickey.updatemanager.checkpoint.CheckpointUtil.isDBBackupRestoreHandled();
    }

    public static void initializeDB() throws Exception {
        PersistenceInitializer.initializeDB(java.nio.file.Paths.get(getServerDir(), "conf").toString());
    }

    public static void initializeForInstall(Properties properties) throws Exception {
        init(properties);
        loadPPMFileList(properties);
        initializeDB();
    }

    /** Starts the database for a revert; false when the database has no tables of the product (nothing to revert). */
    public static boolean initializeForRevert(Properties properties) throws Exception {
        initializeForInstall(properties);
        return isDBHasTables("SeqGenState");
    }

    public static boolean isDBHasTables(String tableName) throws java.sql.SQLException {
        try (java.sql.Connection c = com.adventnet.db.api.RelationalAPI.getInstance().getConnection()) {
            return com.adventnet.db.api.RelationalAPI.getInstance().getDBAdapter().isTablePresentInDB(c, null, tableName);
        }
    }

    /** The framework's own tables, from lib/meta.jar when the home has it. */
    public static void loadMetaDDXML() throws Exception {
        loadJarDD("meta.jar", "com/adventnet/db/persistence/metadata/conf/meta-dd.xml");
    }

    /** The persistence module's tables, from lib/AdvPersistence.jar when the home has it. */
    public static void loadPersistenceDDXML() throws Exception {
        loadJarDD("AdvPersistence.jar", "com/adventnet/db/persistence/metadata/conf/data-dictionary.xml");
    }

    private static void loadJarDD(String jar, String entry) throws Exception {
        java.io.File file = java.nio.file.Paths.get(getServerDir(), "lib", jar).toFile();
        if (file.isFile() && com.zoho.framework.utils.FileUtils.isExistsInJar(file.getPath(), entry)) {
            com.adventnet.db.persistence.metadata.MetaDataAccess.loadDataDictionary(new java.net.URL("jar:file:" + file.getCanonicalPath() + "!/" + entry), false);
        }
    }

    /** The data dictionaries of the modules under conf. */
    public static void loadNonPersistenceModule() throws Exception {
        SchemaBrowserUtil.loadAllDDs();
    }

    /** The dynamic value handlers of every module (conf/<module>/dynamic-value-handlers.xml). */
    public static void loadAllDVH() throws Exception {
        java.io.File[] modules = java.nio.file.Paths.get(getServerDir(), "conf").toFile().listFiles(java.io.File::isDirectory);
        for (java.io.File module : modules == null ? new java.io.File[0] : modules) {
            java.io.File dvh = new java.io.File(module, "dynamic-value-handlers.xml");
            if (dvh.isFile()) {
                new com.adventnet.persistence.xml.DynamicValueHandlerRepositry().parse(dvh.toURI().toURL());
            }
        }
    }

    /** This project's data dictionaries define no personalities: there is none to load. */
    public static void loadPersonalities() {
    }

    /** The module names of a module.xml, in its order. */
    public static java.util.List<String> getModuleNames(String moduleXml) throws java.io.IOException, org.xml.sax.SAXException, javax.xml.parsers.ParserConfigurationException {
        java.util.List<String> names = new java.util.ArrayList<>();
        try {
            for (java.util.Iterator it = com.adventnet.persistence.xml.Xml2DoConverter.transform(moduleXml).getRows("Module"); it.hasNext(); ) {
                names.add((String) ((Row) it.next()).get("MODULENAME"));
            }
        } catch (DataAccessException e) {
            throw new java.io.IOException(e.getMessage(), e);
        }
        return names;
    }

    /** Records the running patch's backup folder in Patch/ppm_backups.properties (version=folder). */
    public static void addPPMBackupEntry() throws java.io.IOException {
        java.io.File file = java.nio.file.Paths.get(getServerDir(), "Patch", "ppm_backups.properties").toFile();
        Properties entries = new Properties();
        if (file.isFile()) {
            entries = com.zoho.framework.utils.FileUtils.readPropertyFile(file);
        }
        entries.setProperty(getPatchVersion(), getBackUpDir());
        com.zoho.framework.utils.FileUtils.writeToFile(file, entries, "Patch backups");
    }

    /** Sets this server's STATUS in ServerStatus (7: migration completed). */
    public static void updateStatus(int status) throws Exception {
        String host;
        try {
            host = java.net.InetAddress.getLocalHost().getHostName();
        } catch (java.net.UnknownHostException e) {
            host = "localhost";
        }
        com.adventnet.ds.query.Criteria c = new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("ServerStatus", "SERVERNAME"), host,
                com.adventnet.ds.query.QueryConstants.EQUAL);
        DataObject dobj = DataAccess.get("ServerStatus", c);
        Row row = dobj.getRow("ServerStatus");
        if (row == null) {
            row = new Row("ServerStatus");
            row.set("SERVERNAME", host);
            row.set("STATUS", status);
            dobj.addRow(row);
            DataAccess.add(dobj);
        } else {
            row.set("STATUS", status);
            dobj.updateRow(row);
            DataAccess.update(dobj);
        }
    }

    public static int getCurrentCompletedPercentage() {
        return com.adventnet.tools.update.UpdateManagerUtil.getCurrentCompletedPercentage();
    }

    public static void showProgressMessage(String status, String message, int percent, Properties properties) {
        com.adventnet.tools.update.UpdateManagerUtil.updateProgress(percent, message, status);
    }

    /** Makes sure an encryption algorithm is configured: AES256 when the configuration names none. */
    public static void handleEncryptionAlgorithm() throws Exception {
        PersistenceInitializer.loadPersistenceConfigurations();
        if (PersistenceInitializer.getConfigurationValue("cryptAlgo") == null) {
            java.util.Map<String, String> algo = new java.util.HashMap<>();
            algo.put("cryptAlgo", "AES256");
            ConfigurationParser.writeExtendedPersistenceConfFile(algo, null, null, null);
            PersistenceInitializer.loadPersistenceConfigurations();
        }
    }

    public static void validateCryptTag(ConfigurationParser parser) {
        String tag = parser.getConfigurationValue("CryptTag");
        if (tag == null || tag.trim().isEmpty()) {
            throw new IllegalArgumentException("The persistence configuration has no CryptTag");
        }
    }

    /** Encrypts with the current crypt tag (algorithm 1 AES128, 2 AES256). */
    public static String encrypt(String value, int algorithm) throws Exception {
        return com.zoho.framework.utils.crypto.EnDecryptUtil.encrypt(value, algorithm);
    }

    /** Decrypts a value; algorithm 0 is legacy DES (IllegalArgumentException when not DES-encrypted). */
    public static String decrypt(String value, int algorithm) throws Exception {
        return algorithm == 0 ? com.zoho.mickey.crypto.DESUtil.decrypt(value) : com.zoho.framework.utils.crypto.EnDecryptUtil.decrypt(value, algorithm);
    }

    public static void moveFolder(java.io.File from, java.io.File to) throws java.io.IOException {
        java.nio.file.Files.createDirectories(to.toPath().toAbsolutePath().getParent());
        java.nio.file.Files.move(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    public static Process executeCommand(java.util.List<String> command, java.util.Map<String, String> env, java.io.File dir) throws java.io.IOException {
        return executeCommand(command, env, dir, false, true, java.util.Collections.emptyList());
    }

    /** Starts the command (in dir, with env added), logging it with the masked values hidden; waits for it when asked. */
    public static Process executeCommand(java.util.List<String> command, java.util.Map<String, String> env, java.io.File dir, boolean waitFor,
            boolean redirectErrorStream, java.util.List<String> masked) throws java.io.IOException {
        String shown = String.join(" ", command);
        for (String m : masked) {
            if (m != null && !m.isEmpty()) {
                shown = shown.replace(m, "*****");
            }
        }
        LOG.info("Executing " + shown);
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(redirectErrorStream);
        if (dir != null) {
            pb.directory(dir);
        }
        if (env != null) {
            pb.environment().putAll(env);
        }
        Process p = pb.start();
        if (waitFor) {
            try {
                p.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return p;
    }

    /** Logs what the process prints and waits for its end. */
    public static void dump(Process process, Logger logger) throws java.io.IOException {
        try (java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(process.getInputStream()))) {
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                logger.info(line);
            }
        }
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static String encloseQuotes(String s) {
        return "\"" + s + "\"";
    }

    /** Sets Unix permissions (e.g. "755") of the file, or of the tree when recursive. */
    public static void changePermissionOfFile(String path, boolean recursive, String mode) throws java.io.IOException {
        if (isWindows()) {
            return;
        }
        java.util.Set<java.nio.file.attribute.PosixFilePermission> perms = java.nio.file.attribute.PosixFilePermissions.fromString(toRwx(mode));
        try (java.util.stream.Stream<java.nio.file.Path> files = recursive ? java.nio.file.Files.walk(java.nio.file.Paths.get(path))
                : java.util.stream.Stream.of(java.nio.file.Paths.get(path))) {
            for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) files::iterator) {
                java.nio.file.Files.setPosixFilePermissions(f, perms);
            }
        }
    }

    private static String toRwx(String octal) {
        StringBuilder sb = new StringBuilder();
        for (char c : octal.toCharArray()) {
            int d = c - '0';
            sb.append((d & 4) != 0 ? 'r' : '-').append((d & 2) != 0 ? 'w' : '-').append((d & 1) != 0 ? 'x' : '-');
        }
        return sb.toString();
    }

    public static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }

    /** The data type configuration files of conf/udt (their .digest files left out). */
    public static class DataTypeFileNameFilter implements java.io.FileFilter {
        public boolean accept(java.io.File file) {
            return file.isFile() && file.getName().endsWith(".xml");
        }
    }
}

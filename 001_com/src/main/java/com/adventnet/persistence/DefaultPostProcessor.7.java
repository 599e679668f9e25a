package com.adventnet.persistence;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.postgres.PostgresUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.xml.ConfUrlInfo;
import com.adventnet.tools.update.PrePostProcessInterface;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.OSCheckUtil;
import com.zoho.framework.utils.crypto.EnDecryptUtil;
import com.zoho.update.state.StateKeeper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Post-update steps that migrate configuration files, refresh bundled PostgreSQL scripts and
 * digests, and adjust database credential data. Several steps record markers through StateKeeper
 * once they have changed persistent state.
 */
public class DefaultPostProcessor implements PrePostProcessInterface
{
    private static final Logger LOGGER = Logger.getLogger(DefaultPostProcessor.class.getName());
    /**
     * Must be set before updateConfigProps reaches copySysProps, which builds its backup path from
     * it.
     */
    protected static String backUpDir = null;

    /**
     * Merges system_properties.conf into configuration.properties. Where both files hold a key,
     * the system property value wins because it is applied last with putAll.
     */
    private void copySysProps(File sysPropsFile, File configPropsFile) throws Exception {
        // The backup is taken on every call, even when the merge is skipped below.
        File backUpConfigPropsFile = Paths.get(backUpDir.toString(), "ConfigProps", "configuration.properties").toFile();
        LOGGER.info("Creating backup of Configuration Properties before updating");
        FileUtils.copyFile(configPropsFile, backUpConfigPropsFile);
        Properties sysProps = new Properties();
        Properties configProps = new Properties();

        try (InputStream sysPropIn = new FileInputStream(sysPropsFile)) {
            sysProps.load(sysPropIn);
        }

        // A server.class equal to com.adventnet.mfw.Server (trimmed, any case) is dropped so it is
        // never copied. Any other value is copied as is.
        Boolean serverClass = ((sysProps.getProperty("server.class") != null)? ((sysProps.getProperty("server.class").trim()).equalsIgnoreCase("com.adventnet.mfw.Server")) : false);
        if(serverClass)
        {
            sysProps.remove("server.class");
        }
        try (FileInputStream configIn = new FileInputStream(configPropsFile)) {
            configProps.load(configIn);
        }

        // The sys.props.migrated flag makes the merge run once. Later runs leave the file
        // untouched.
        boolean migratedOnce = Boolean.parseBoolean(configProps.getProperty("sys.props.migrated"));
        if(migratedOnce) {
            LOGGER.info("System properties have already been copied to Configuration.properties. Hence, skipping the task");
        } else {
            // Opening the stream truncates the file, so configProps must already be fully loaded
            // at this point.
            try (FileOutputStream configOut = new FileOutputStream(configPropsFile)) {
                configProps.putAll(sysProps);
                configProps.setProperty("sys.props.migrated", "true");
                configProps.store(configOut, "Storing System properties to Configuration Properties");
            }
        }
    }

    /**
     * Handles the four combinations of the two files existing. Only the case where both are
     * missing is fatal.
     */
    protected void updateConfigProps(String serverHome) throws Exception {
        File sysPropsFile = Paths.get(serverHome, "conf", "system_properties.conf").toFile();
        File configPropsFile = Paths.get(serverHome, "conf", "configuration.properties").toFile();
        boolean sysPropsExists = sysPropsFile.exists();
        boolean configPropsExists = configPropsFile.exists();
        LOGGER.log(Level.INFO, "The file system_properties.conf exists :: {0}", sysPropsExists);
        LOGGER.log(Level.INFO, "The file configuration.properties exists :: {0}", configPropsExists);
        if(sysPropsExists && configPropsExists) {
            LOGGER.info("Both system_properties.conf and configuration.properties file exist. Since properties will only be read from configuration.properties in framework, all system properties will be copied to this file");
            copySysProps(sysPropsFile, configPropsFile);
        } else if(sysPropsExists && !configPropsExists) {
            LOGGER.info("Configuration.properties file is mandatory for framework functioning and hence is created. And all system properties are copied to this file");
            // Creates an empty file so copySysProps can load it and then write the merged result.
            configPropsFile.createNewFile();
            copySysProps(sysPropsFile, configPropsFile);
        } else if(!sysPropsExists && configPropsExists) {
            String productVersion = com.adventnet.tools.update.UpdateManagerUtil.getXmlData().getProductVersion();
            Properties configProps = new Properties();
            try (FileInputStream configIn = new FileInputStream(configPropsFile)) {
                configProps.load(configIn);
            }
            // The version is recorded only the first time the system properties file is seen
            // missing. Later updates keep the earlier value.
            String removedVersion = configProps.getProperty("sys.props.removed.version");
            if(Objects.isNull(removedVersion)) {
                try (FileOutputStream configOut = new FileOutputStream(configPropsFile)) {
                    configProps.setProperty("sys.props.removed.version", productVersion);
                    configProps.store(configOut, "System properties file removed version is recorded");
                }
            }
        } else if(!sysPropsExists && !configPropsExists) {
            throw new Exception("Both system_properties.conf and configuration.properties files are absent and the system cannot function without these files");
        }
        // Uses the existence check taken before createNewFile, so a file created above during this
        // run does not get conf.provider set.
        if(configPropsExists)
        {
            Properties cProps = new Properties();
            try (FileInputStream cIn = new FileInputStream(configPropsFile)) {
                cProps.load(cIn);
            }
            try (FileOutputStream cOut = new FileOutputStream(configPropsFile)) {
                cProps.setProperty("conf.provider", "com.zoho.conf.DummyConfProvider");
                cProps.store(cOut, "Dummy Conf Provider is added");
            }
        }
    }

    /**
     * Every line, including the last, ends with "\n" in the result, whatever separator the file
     * used. An empty file gives "".
     */
    private String readFile(File f) throws IOException {
        StringBuilder content = new StringBuilder();
        BufferedReader br = null;
        FileReader fr = null;
        try {
            fr = new FileReader(f);
            br = new BufferedReader(fr);
            for (String line = br.readLine(); line != null; line = br.readLine()) {
                content.append(line).append("\n");
            }
        } finally {
            if (br != null) {
                br.close();
            }
            if (fr != null) {
                fr.close();
            }
        }
        return content.toString();
    }

    /**
     * Replaces the whole file content.
     */
    private void writeIntoFile(File f, String content) throws IOException {
        FileWriter fw = null;
        BufferedWriter bw = null;
        try {
            fw = new FileWriter(f);
            bw = new BufferedWriter(fw);
            bw.write(content);
        } finally {
            if (bw != null) {
                bw.close();
            }
            if (fw != null) {
                fw.close();
            }
        }
    }

    /**
     * Hook that returns a new empty map on every call. Subclasses can override it to supply
     * entries.
     */
    protected Map<String,String> getTableLevelConfigurationHandlerMap(){
        return new HashMap<>();
    }

    private void updateArchiveScript() throws IOException {
        // Any db.home not ending in "pgsql" is ignored in favour of server.home/pgsql.
        String pg_home = System.getProperty("db.home", System.getProperty("server.home") + File.separator + "pgsql");
        if(!pg_home.endsWith("pgsql")){
            pg_home = System.getProperty("server.home") + File.separator + "pgsql";
        }
        if (!new File(pg_home).exists()) {
            LOGGER.info("pgsql directory not exists. So, skipping archive script copy task.");
            return;
        }
        boolean isWindows = OSCheckUtil.isWindows(OSCheckUtil.getOS());
        Path latestArchiveFilePath = Paths.get(System.getProperty("server.home"), "tools", "postgres", "bin", "archive"+(isWindows ? ".bat" : ".sh"));
        // The product copy is required. A missing data-directory copy is not handled here.
        if (!latestArchiveFilePath.toFile().exists()) {
            throw new IOException("archive script is not found in product.");
        }
        String latestArchiveFilesha512Hex = DigestUtils.sha512Hex(Files.readAllBytes(latestArchiveFilePath));
        Path dataDirArchiveFilePath = Paths.get(pg_home, "data", "archive"+(isWindows ? ".bat" : ".sh"));
        String dataDirArchiveFilesha512Hex = DigestUtils.sha512Hex(Files.readAllBytes(dataDirArchiveFilePath));
        // Copies only when the SHA-512 digests differ, so an identical script is left in place.
        if (!latestArchiveFilesha512Hex.equals(dataDirArchiveFilesha512Hex)) {
            LOGGER.info("Copying latest archive script to postgres data directory.");
            FileUtils.copyFile(latestArchiveFilePath.toFile(), dataDirArchiveFilePath.toFile());
        }
    }

    /**
     * Runs only on Windows, only when bin/initPgsql.bat is listed by isExistInPPM, and only for a
     * postgres setup that starts its own DB server.
     */
    protected void resetDataDirectoryPermissionsForWindows() throws Exception{
        if (!OSCheckUtil.isWindows(OSCheckUtil.getOS())) {
            return;
        }
        if (!UpdateManagerUtil.isExistInPPM("bin/initPgsql.bat")) {
            return;
        }

        // Falls back to the working directory when server.home is not set.
        String serverHome = System.getProperty("server.home")==null?".": System.getProperty("server.home");
        String fileName = Paths.get(serverHome,"conf","Persistence","persistence-configurations.xml").toString();

        ConfigurationParser configurationParser = new ConfigurationParser(fileName);
        String dbName = configurationParser.getConfigurationValue("DBName");
        boolean startdbserver = Boolean.parseBoolean(configurationParser.getConfigurationValue("StartDBServer"));

        if (!(dbName.equals("postgres") && startdbserver ))
        {
            return;
        }

        List<String> commandList = new ArrayList<>();
        String initPgsql = Paths.get(serverHome,"bin","initPgsql.bat").toString();

        commandList.add(UpdateManagerUtil.encloseQuotes(initPgsql));
        UpdateManagerUtil.changePermissionOfFile(initPgsql,false,"755");
        Process initPgsqlProcess = UpdateManagerUtil.executeCommand(commandList, null, null, false, true, Collections.emptyList());

        try
        {
            // The output is drained before waitFor so the script cannot block on a full output
            // pipe.
            UpdateManagerUtil.dump(initPgsqlProcess, LOGGER);
            initPgsqlProcess.waitFor();
            if(initPgsqlProcess.exitValue() != 0 )
            {
                LOGGER.log(Level.SEVERE,"InitPgsqlScript exited with value :: {0}",initPgsqlProcess.exitValue());
                throw new Exception("InitPgsqlScript exited with value :: "+initPgsqlProcess.exitValue());
            }
        }
        finally
        {
            // Runs whether the script succeeds, fails or throws.
            initPgsqlProcess.destroy();
        }
    }

    /**
     * Rewrites ConfFile URLs that still hold a "server.home}/conf" fragment or a "//". Each one
     * becomes the relative path for the same file under the server directory.
     */
    private void updateConfFileURL() throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ConfFile"));
        sq.addSelectColumn(Column.getColumn(null,"*"));
        String serverHomeString = "server.home}/conf";
        Criteria cri1 = new Criteria(Column.getColumn("ConfFile","URL"),serverHomeString,13);
        Criteria cri2 = new Criteria(Column.getColumn("ConfFile","URL"),"//",12);
        sq.setCriteria(cri1.or(cri2));
        DataObject confFileDO = DataAccess.get(sq);
        if(!confFileDO.isEmpty()){
            LOGGER.log(Level.INFO,"Going to update the wrong URL in ConfFile table.");
            Iterator it = confFileDO.getRows("ConfFile");
            while(it.hasNext()){
                Row confFileRow = (Row)it.next();
                String dbUrl = (String)confFileRow.get("URL");
                // Keeps everything from the last "/conf/" on. For example,
                // "x/server.home}/conf/Persistence/a.xml" becomes
                // serverDir/conf/Persistence/a.xml.
                Path filePath = Paths.get(UpdateManagerUtil.getServerDir(),dbUrl.substring(dbUrl.lastIndexOf("/conf/")));
                String relativePath = ConfUrlInfo.getRelativePath(filePath.toFile().getPath());
                // Rows with no relative path are left unchanged. Every changed row is saved by the
                // single update below.
                if(relativePath != null){
                    LOGGER.log(Level.INFO,"Going to update URL from \"{0}\" to \"{1}\".",new String[]{dbUrl,relativePath});
                    confFileRow.set("URL",relativePath);
                    confFileDO.updateRow(confFileRow);
                }
            }
            DataAccess.update(confFileDO);
        }
    }

    /**
     * The file name decides which line is searched for. jreCorrector.bat needs "exit /b %error%",
     * and any other name needs "exit 1970". The match is exact after trimming. A missing file or a
     * read error gives false.
     */
    private boolean isExitCodePresent(Path correctorPath) {
        File correctorFile = correctorPath.toFile();
        final boolean IS_WINDOWS_FILE = correctorFile.getName().equals("jreCorrector.bat");
        if (correctorFile.exists()) {
            try {
                List<String> jreCorrectorList = Files.readAllLines(correctorFile.toPath(), Charset.defaultCharset());
                if (jreCorrectorList != null && !jreCorrectorList.isEmpty()) {
                    for (String s : jreCorrectorList) {
                        if (!IS_WINDOWS_FILE && s.trim().equals("exit 1970")) {
                            return true;
    }
                        if (IS_WINDOWS_FILE && s.trim().equals("exit /b %error%")) {
                            return true;
    }
                    }
                }
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Some exception occurred while reading jreCorrector script ::{0}", e.getMessage());
            }
        }
        return false;
    }
        /**
         * Gives false as soon as one line of the backed-up module.xml lacks "modulehierarchy". It
         * gives true when every line has it, when the file is empty, or when no backup exists.
         */
        private boolean checkForModuleHierarchy() throws IOException {
        String serverHome = System.getProperty("server.dir");
        Path backupModuleXMLPath = Paths.get(serverHome, UpdateManagerUtil.getBackUpDir(), "conf", "module.xml");
        File backupModuleXMLFile = backupModuleXMLPath.toFile();
        if (backupModuleXMLFile.exists()) {
            try (BufferedReader br = new BufferedReader(new FileReader(backupModuleXMLFile))) {
                String line;
                while ((line = br.readLine()) != null) {
                    if (!line.contains("modulehierarchy")) {
                        return false;
                        }
                    }
                return true;
            } catch (IOException e) {
                throw new IOException("error occurred while reading the module.xml");
            }
        } else
            return true;
    }

    /**
     * Every datatype configuration file must have a sibling ".digest" file, otherwise the whole
     * run stops. A missing directory is only logged.
     */
    public static void modifyUDTDigest(File udtConfDir, File backupConfDir) throws Exception {
        if(udtConfDir.exists()) {

            File[] dataTypeConfFiles = udtConfDir.listFiles(new UpdateManagerUtil.DataTypeFileNameFilter());
            if (Objects.nonNull(dataTypeConfFiles) && dataTypeConfFiles.length > 0) {
                for(File dataTypeConfFile : dataTypeConfFiles) {
                    File srcFile = new File(dataTypeConfFile.getAbsolutePath() + ".digest");
                    if (!srcFile.exists()) {
                        throw new RuntimeException("Digest file not found for configuration file :: " + dataTypeConfFile.getAbsolutePath());
                    } else {
                        String newDigestWithSHA256 = FileUtils.getDigest(dataTypeConfFile.getAbsolutePath());
                        // This is a plain string comparison of the whole file content, so any
                        // extra character, such as a trailing newline, counts as a mismatch.
                        String oldDigest = new String(Files.readAllBytes(Paths.get(dataTypeConfFile.getAbsolutePath() + ".digest")));
                        if (!oldDigest.equals(newDigestWithSHA256)) {
                            // The old digest is copied to backupConfDir/udt_digest before it is
                            // regenerated, so its previous content is preserved.
                            Files.createDirectories(Paths.get(backupConfDir + File.separator + "udt_digest"));
                            if(Paths.get(backupConfDir.toString(), "udt_digest").toFile().exists()) {
                                FileUtils.copyFile(srcFile, Paths.get(backupConfDir.toString(), "udt_digest", srcFile.getName()).toFile());
                            }
                            FileUtils.generateDigestFile(dataTypeConfFile.getAbsolutePath());
                        }
                    }
                }
            }
        } else {
            LOGGER.log(Level.SEVERE, "No datatype configuration found in :: {0}", udtConfDir);
        }
    }
    
    /**
     * Creates DBCredentialsAudit in template1, where PostgreSQL copies its objects into every
     * database later created from it. It then stores the superuser password with a timestamp.
     */
    private void createDBCredTableInTemplate1DB() throws Exception {
        if(PersistenceInitializer.getConfigurationValue("DBName").equals("postgres") && PersistenceInitializer.getConfigurationValue("StartDBServer").equals("true")) {
            String superUserPassword = PostgresUtil.getSuperUserPasswordFromDB();
            Properties dbProps = RelationalAPI.getInstance().getDBAdapter().getDBProps();
            String url = dbProps.getProperty("url");
            Map urlProps = RelationalAPI.getInstance().getDBAdapter().splitConnectionURL(url);
            String dbName = (String) urlProps.get("DBName");
            url = url.replaceAll(dbName, "template1");
            try (Connection connection = DriverManager.getConnection(url, "postgres", superUserPassword); Statement stmt = connection.createStatement()) {
                if (!RelationalAPI.getInstance().getDBAdapter().isTablePresentInDB(connection, null, "DBCredentialsAudit")) {
                    TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName("DBCredentialsAudit");
                    String sqlForCreateTable = RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForCreateTable(tableDef);
                    stmt.execute(sqlForCreateTable);
                    // Access is removed from PUBLIC first, then granted only to postgres and to
                    // the configured DB user.
                    stmt.execute("REVOKE ALL ON DBCredentialsAudit FROM PUBLIC");
                    stmt.execute("GRANT ALL PRIVILEGES ON DBCredentialsAudit TO \"postgres\"");
                    stmt.execute("GRANT ALL PRIVILEGES ON DBCredentialsAudit TO \"" + dbProps.getProperty("username") + "\"");
                    String insertSQl = RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForBatchInsert("DBCredentialsAudit");
                    try (PreparedStatement preparedStatement = connection.prepareStatement(insertSQl);) {
                        // The parameter order must match the column order produced by
                        // getSQLForBatchInsert.
                        preparedStatement.setString(1, "postgres");
                        preparedStatement.setString(2, superUserPassword);
                        preparedStatement.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                        preparedStatement.execute();
                    }
                    // The marker is set only when the table was created and filled in this run,
                    // not when it already existed.
                    StateKeeper.set("DBCredentialsAudit_TABLE_CREATED_IN_TEMPALTE1DB");
                } else {
                    LOGGER.log(Level.INFO, "DBCredentialsAudit table already exists in template1DB. Hence skipping table creation.");
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Reverses createDBCredTableInTemplate1DB, using the same conditions and the same template1
     * URL derivation.
     */
    private void dropDBCredTableInTemplate1DB() throws Exception {
        if(PersistenceInitializer.getConfigurationValue("DBName").equals("postgres") && PersistenceInitializer.getConfigurationValue("StartDBServer").equals("true")) {
            String superUserPassword = PostgresUtil.getSuperUserPasswordFromDB();
            Properties dbProps = RelationalAPI.getInstance().getDBAdapter().getDBProps();
            String url = dbProps.getProperty("url");
            Map urlProps = RelationalAPI.getInstance().getDBAdapter().splitConnectionURL(url);
            String dbName = (String) urlProps.get("DBName");
            url = url.replaceAll(dbName, "template1");
            try (Connection connection = DriverManager.getConnection(url, "postgres", superUserPassword); Statement stmt = connection.createStatement()) {
                if (RelationalAPI.getInstance().getDBAdapter().isTablePresentInDB(connection, null, "DBCredentialsAudit")) {
                    String sqlForDrop = RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForDrop("DBCredentialsAudit", true);
                    stmt.execute(sqlForDrop);
                } else {
                    LOGGER.log(Level.INFO, "DBCredentialsAudit table does not exist in template1DB.");
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Does nothing when no "mssql" configuration exists. When it does exist, a certificate name is
     * required.
     */
    private void rotateMssqlDefaultCertificate() throws Exception {
        Properties decryptedSqlProps = PersistenceInitializer.getConfigurationProps("mssql");
        if (decryptedSqlProps != null) {
            Properties dbProperties = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
            DBAdapter dbAdapter = RelationalAPI.getInstance().getDBAdapter();
            Properties dbProps = dbAdapter.getDecryptedProperties(PersistenceInitializer.getConfigurationValue("CryptTag"), dbProperties);
            String currCertName = decryptedSqlProps.getProperty("certificate.name");
            if(currCertName!=null && !currCertName.isEmpty()){
                // Under this default name, a new certificate with a random name is created and the
                // new name is stored encrypted in the extended persistence configuration. Any
                // other name only has its permissions checked.
                if ("ZOHO_CERT".equals(currCertName)) {
                    String newCertName = PersistenceUtil.generateRandomValue(16).replace("-", "_");
                    String createdCert = createCertAndAlterMssqlSymmKeyEncryption(newCertName, decryptedSqlProps, dbProps);
                    HashMap<String, Properties> encryptedSqlMap = new HashMap<>();
                    Properties encryptedSqlProps = new Properties();
                    int cryptAlgo = EnDecryptUtil.getIntValueForAlgorithm(PersistenceInitializer.getConfigurationValue("cryptAlgo"));
                    encryptedSqlProps.put("certificate.name", UpdateManagerUtil.encrypt(createdCert, cryptAlgo));
                    encryptedSqlMap.put("mssql", encryptedSqlProps);
                    ConfigurationParser.writeExtendedPersistenceConfFile(null, encryptedSqlMap, null, null);
                    // Set only after the new name has been written, so the marker implies the
                    // configuration was updated.
                    StateKeeper.set("MSSQL_CERTIFICATE_ROTATED");
                } else {
                    checkAndGrantDefaultCertPermissionsToCert(currCertName, dbProps);
                }
            }else {
                throw new Exception("Certificate name is not present in decrypted properties, which is an invalid case.");
            }
        } else {
            LOGGER.log(Level.INFO, "Mssql certificate rotation is not required.");
        }
    }
}

package com.adventnet.persistence;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.MetaDataAccess;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.mssql.MssqlDataSourceConfigHandler;
import com.adventnet.persistence.migration.ExtendedDDAggregator;
import com.adventnet.tools.update.PrePostProcessInterface;
import com.zoho.framework.utils.FileUtils;
import com.zoho.mickey.api.CodeBlock;
import com.zoho.mickey.tools.ChangePassword;
import com.zoho.update.state.StateKeeper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultPostProcessor implements PrePostProcessInterface {

    private static final Logger LOGGER = Logger.getLogger(DefaultPostProcessor.class.getName());
    protected static String backUpDir = null;
    private File backupPersistenceFile = null;
    private File backupMetaFile = null;
    private File existingPersistenceFile = null;
    private File existingMetaFile = null;
    private static boolean isPersistenceDDModified = false;
    protected static String serverDir = null;

	/**
     * Performs the post-install tasks: moves the fixes folder to the backup directory, updates the
     * archive script, jreCorrector scripts, wrapper configurations and configuration properties.
     * @param properties the update properties
     * @param returnVal the update status
	 * @throws java.lang.Exception
     */
    public void postInstall(Properties properties, int returnVal) throws Exception {
        String serverHome = UpdateManagerUtil.getServerDir();
        File srcDir = Paths.get(serverHome, "fixes").toFile();
        File destnDir = Paths.get(serverHome, UpdateManagerUtil.getBackUpDir(), "fixes").toFile();
        // An empty fixes folder is left in place.
        if (srcDir.exists() && srcDir.listFiles().length > 0) {
            UpdateManagerUtil.moveFolder(srcDir, destnDir);
        }
        String dbName = PersistenceInitializer.getConfigurationValue("DBName");
        boolean startdbserver = Boolean.parseBoolean(PersistenceInitializer.getConfigurationValue("StartDBServer"));
        // The archive script is updated only for a PostgreSQL server that this installation starts
        // itself.
        if (dbName.equals("postgres") && startdbserver) {
            updateArchiveScript();
        }
        LOGGER.info("Going to take backup of jreCorrector script files.");
        copyJRECorrectorScript(properties);
        boolean excludeFileEncoding = properties.getProperty("exclude.wrapper.file.encoding", "false").equalsIgnoreCase("true");
        File windowsWrapperConfFile = Paths.get(serverHome, "conf", "wrapper.conf").toFile();
        // The StateKeeper flags mark a wrapper conf already updated elsewhere, so it is not edited
        // twice.
        if (!StateKeeper.isSet("WRAPPERCONF_UPDATED_IN_WRAPPERPOSTPROCESSOR")) {
            updateWrapperConf(windowsWrapperConfFile, excludeFileEncoding);
        }
        File linuxWrapperConfFile = Paths.get(serverHome, "conf", "wrapper_linux.conf").toFile();
        if (!StateKeeper.isSet("WRAPPERLINUXCONF_UPDATED_IN_WRAPPERPOSTPROCESSOR")) {
            updateWrapperConf(linuxWrapperConfFile, excludeFileEncoding);
        }
        updateConfigProps(serverHome);
    }

    /**
     * This method verifies whether the DD xml is modified or not.
     */
    protected boolean isDataDictionaryModified(File oldFile, File newFile, String entryNameWithPackage) throws Exception {

        if(oldFile.exists() && newFile.exists()){
            JarFile oldJarFile = new JarFile(oldFile);
            JarFile newJarFile = new JarFile(newFile);
            JarEntry oldEntry = oldJarFile.getJarEntry(entryNameWithPackage);
            JarEntry newEntry = newJarFile.getJarEntry(entryNameWithPackage);
            String oldFileContent = getFileContent(oldJarFile, oldEntry);
            String newFileContent = getFileContent(newJarFile, newEntry);
            // Lines are concatenated without separators, so CRLF versus LF differences are
            // ignored. Content is decoded with the platform default charset.
            return !oldFileContent.equals(newFileContent);
        }
        return false;

    }

    private static String getFileContent(JarFile jarFile, JarEntry entry) throws IOException
    {
        StringBuilder builder = new StringBuilder();
        BufferedReader bufferedReader=null;
        try {
            InputStream ip = jarFile.getInputStream(entry);
            bufferedReader=new BufferedReader(new InputStreamReader(ip));
            String line;
            while((line = bufferedReader.readLine())!=null)
            {
                builder.append(line);
            }
        } finally {
            if(bufferedReader!=null){
                bufferedReader.close();
            }
        }
        return builder.toString();
    }

    private String oldCryptTagForRevert = null;
    private String newCryptTagForRevert = null;
    /**
     * This method handles the tasks related to the reverting.
     *
     * @throws Exception
     */
    private void handleConfigurationsRevert() throws Exception {
        String fileName = Paths.get(System.getProperty("server.home", "."), "conf", "Persistence", "persistence-configurations.xml").toString();
        ConfigurationParser parser = new ConfigurationParser(fileName);
        oldCryptTagForRevert = parser.getConfigurationValue("CryptTag");
        String backUpDir = UpdateManagerUtil.getBackUpDir();
        File backUpCustomerConf = Paths.get(backUpDir, "customerConf_CryptTag", "customer-config.xml").toFile();
        File createdCustomerConf = Paths.get(backUpDir, "customerConf_CryptTag", "customerConfigCreated").toFile();
        // Lines 131 and 134 are complementary. If a backup or creation marker exists, the target
        // tag is MLITE_ENCRYPT_DECRYPT. Otherwise the tag stays unchanged.
        if (backUpCustomerConf.exists() || createdCustomerConf.exists()) {
            newCryptTagForRevert = "MLITE_ENCRYPT_DECRYPT";
        }
        if (!backUpCustomerConf.exists() && !createdCustomerConf.exists()) {
            newCryptTagForRevert = oldCryptTagForRevert;
        }
        handleAppSpecificEncryption("DATA", oldCryptTagForRevert, newCryptTagForRevert, false);
        handleAppSpecificEncryption("PASSWORDS", oldCryptTagForRevert, newCryptTagForRevert, false);
        // This must run before handleRevertForPasswordPolicy, which reads the target password from
        // the restored database_params.conf.
        handleRevertForEncryptedPasswordInDBConf();
        handleRevertForPasswordPolicy();
        handleAppSpecificEncryption("CONFIGURATIONS", oldCryptTagForRevert, newCryptTagForRevert, false);
        // customer-config.xml is restored only after DATA, PASSWORDS and CONFIGURATIONS have been
        // processed with both tags.
        handleRevertForCryptTag();
        handleRevertForEncryptedKeys();
    }

    private void handleRevertForEncryptedPasswordInDBConf() throws Exception {
        String backUpDir = UpdateManagerUtil.getBackUpDir();
        File backUpdbParamsFileForDPP = Paths.get(backUpDir, "dbparams", "DPP", "database_params.conf").toFile();
        if(backUpdbParamsFileForDPP.exists())
        {
            LOGGER.info("Going to revert the database_params.conf: handleRevertForEncryptedPasswordInDBConf");
            FileUtils.copyFile(backUpdbParamsFileForDPP, Paths.get(System.getProperty("server.home", "."), "conf", "database_params.conf").toFile());
        }
    }

    /**
     * Reverts the db password using,
     * 1. Current password -> Obtained from the current DB Adapter
     * 2. New Password     -> Obtained from the database_params.conf
     *
     * @throws Exception
     */
    private void handleRevertForPasswordPolicy() throws Exception {
        // This runs only when the PasswordPolicy step recorded a password change.
        if(!(StateKeeper.isSet("PASSWORD_CHANGED_THROUGH_PASSWORDPOLICY")))
        {
            return ;
        }
        ConfigurationParser parser = new ConfigurationParser(serverDir +"/conf/Persistence/persistence-configurations.xml");
        // The policy is disabled in the loaded configuration before the adapter is obtained.
        parser.confNameVsValue.put("PasswordPolicy", "false");
        PersistenceInitializer.loadPersistenceConfigurations(parser);
        DBAdapter dbAdapter = RelationalAPI.getInstance().getDBAdapter();
        // The current password comes from the live adapter, and the target password comes from the
        // file on disk.
        String currentPwd = dbAdapter.getDBProps().getProperty("password");
        Properties persDBProps = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
        String changePwdTo = persDBProps.getProperty("password");
        String username = persDBProps.getProperty("username");
        CodeBlock codeBlock = CodeBlock.newBlock().withNewTransaction(); 
        codeBlock.execute(() -> {
            ChangePassword.changePassword(RelationalAPI.getInstance().getDBAdapter(), username, currentPwd, changePwdTo);
            LOGGER.log(Level.INFO,"Password of current DB user reverted to the password used before PasswordPolicy.");
        });
    }

    private void handleRevertForCryptTag() throws Exception {
        String backUpDir = UpdateManagerUtil.getBackUpDir();
        File backUpCustomerConf = Paths.get(backUpDir, "customerConf_CryptTag", "customer-config.xml").toFile();
        File createdCustomerConf = Paths.get(backUpDir, "customerConf_CryptTag", "customerConfigCreated").toFile();
        // A backed-up file takes precedence over the marker. The marker means no file existed
        // before, so the installed one is deleted.
        if (backUpCustomerConf.exists()) {
            LOGGER.info("Going to revert the customer-config.xml: handleRevertForCryptTag");
            FileUtils.copyFile(backUpCustomerConf, Paths.get(System.getProperty("server.home", "."), "conf", "customer-config.xml").toFile());
        } else if (createdCustomerConf.exists()) {
            LOGGER.info("Deleting the installed customer-config as there is no customer-config before installation - Revert for CryptTag.");
            FileUtils.deleteFile(Paths.get(System.getProperty("server.home", "."), "conf", "customer-config.xml").toFile());
        }
    }

    private void handleRevertForEncryptedKeys() throws Exception {
        String backUpDir = UpdateManagerUtil.getBackUpDir();
        File backUpCustomerConf = Paths.get(backUpDir, "customerConf", "customer-config.xml").toFile();
        File createdCustomerConf = Paths.get(backUpDir, "customerConf", "customerConfigCreated").toFile();
        if (backUpCustomerConf.exists()) {
            LOGGER.info("Going to revert the customer-config.xml: handleRevertForEncryptedKeys");
            FileUtils.copyFile(backUpCustomerConf, Paths.get(System.getProperty("server.home", "."), "conf", "customer-config.xml").toFile());
        } else if (createdCustomerConf.exists()) {
            LOGGER.info("Deleting the installed customer-config as there is no customer-config before installation.");
            FileUtils.deleteFile(Paths.get(System.getProperty("server.home", "."), "conf", "customer-config.xml").toFile());
        }
    }

    private boolean updateDriverNameInDBConf() throws IOException {
        return updateInDBConf("drivername", "com.microsoft.sqlserver.jdbc.SQLServerDriver");
    }

    private boolean updateInDBConf(String propertyName, String propertyValue) throws IOException {
        String fileNameWithAbsolutePath = PersistenceInitializer.getDBParamsFilePath();
        File dbparamsPath = new File(fileNameWithAbsolutePath);
        StringBuffer buffer = new StringBuffer();
        BufferedReader br = null;
        BufferedWriter bw = null;
        boolean addedNewValue = false;
        try {
            br = new BufferedReader(new FileReader(dbparamsPath));
            String str = br.readLine();
            while (str != null) {
                // Every kept line is trimmed, so leading indentation in database_params.conf is
                // lost on rewrite.
                str = str.trim();
                // Matches the key whether or not it is commented out with leading '#', followed by
                // '=' or a space. Only the first match is replaced and any later matches are
                // dropped, so duplicates collapse to one active line. If no line matches, nothing
                // is appended and false is returned.
                if (str.matches("(#*)("+propertyName+")(=| ).*")) {
                    if (!addedNewValue) {
                        // Backslashes are doubled so that Properties reads the value back
                        // unchanged. For example, a\b is written as a\\b.
                        buffer.append(propertyName + "=" + propertyValue.replace("\\", "\\\\") + "\n");
                        addedNewValue = true;
                    }
                } else {
                    buffer.append(str + "\n");
                }
                str = br.readLine();
            }
            // The file is truncated and rewritten only after the whole input has been read into
            // the buffer.
            bw = new BufferedWriter(new FileWriter(dbparamsPath));
            bw.write(buffer.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
            return addedNewValue;
        } finally {
            if (br != null) {
                br.close();
            }
            if (bw != null) {
                bw.close();
            }
        }
        return addedNewValue;
    }

    protected void handleJtdsToJdbcConversion() throws Exception {
        Properties dbProps = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
        if ("net.sourceforge.jtds.jdbc.Driver".equals(dbProps.getProperty("drivername"))) {
            // This requires the backUpDir system property. It is not read from UpdateManagerUtil
            // like the other backup paths.
            String backUpDir = System.getProperty("backUpDir");
            File backUpdbParamsFile = Paths.get(backUpDir, "jtdsdbparams", "database_params.conf").toFile();
            FileUtils.copyFile(Paths.get(System.getProperty("server.home", "."), "conf", "database_params.conf").toFile(), backUpdbParamsFile);
            LOGGER.log(Level.INFO, "database_params.conf is copied to {0} for jtds to jdbc driver conversion.", backUpdbParamsFile.getAbsolutePath());
            // A false result means no drivername line was found to replace, and this aborts the
            // conversion.
            if (!updateDriverNameInDBConf()) {
                throw new Exception("database_params.conf is not updated with jdbc sqlserver driver name.");
            }
            LOGGER.info("SQL Server driver name is successfully updated in database_params.conf");
            if (!handleConnectionUrl(dbProps.getProperty("url"))) {
                throw new Exception("database_params.conf is not updated with jdbc sqlserver compatible url.");
            }
            LOGGER.info("SQL Server compatible url is successfully updated in database_params.conf");
        } else {
            LOGGER.info("database_params.conf does not contain drivername property.");
        }
    }

    private boolean handleConnectionUrl(String connectionUrl) throws IOException {
        connectionUrl = getJdbcDriverCompatibleConnectionUrl(connectionUrl);
        LOGGER.log(Level.FINE, "New connection url: {0}", connectionUrl);
        return updateInDBConf("url", connectionUrl);
    }

    protected String getJdbcDriverCompatibleConnectionUrl(String connectionUrl) {
        StringTokenizer tokenizer = new StringTokenizer(connectionUrl, ";", false);
        // Only the spellings DatabaseName= and databaseName= count as already present. In that
        // case only the ":jtds" segment is removed.
        if (!(connectionUrl.contains("DatabaseName=") || connectionUrl.contains("databaseName="))) {
            String token = tokenizer.nextToken();
            String strToBeReplaced = token.substring(token.lastIndexOf("/") + 1);
            LOGGER.log(Level.INFO, "String to be replaced: {0}", strToBeReplaced);
            connectionUrl = connectionUrl.replace("/" + strToBeReplaced, ";databaseName=" + strToBeReplaced);
            connectionUrl = connectionUrl.replace(":jtds", "");         
        }
        else{
            connectionUrl = connectionUrl.replace(":jtds", "");
        }
        return connectionUrl;
    }

    protected boolean initMickeyAndApplyMedataDDChanges() throws Exception {
        LOGGER.info(" Mickey initialization started");
        handleEncryption();
        // For mssql, database_params.conf is rewritten (jTDS to Microsoft driver, plus the
        // handler's URL) before initializeDB runs.
        if (PersistenceInitializer.getConfigurationValue("DBName").equals("mssql")) {
            handleJtdsToJdbcConversion();
            Properties dbProps = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
            Properties clonedProps = new MssqlDataSourceConfigHandler().getModifiedProps(dbProps);
            updateInDBConf("url", clonedProps.getProperty("url"));
        }
        UpdateManagerUtil.initializeDB();        
        // A missing SeqGenState table is treated as an empty database. Returning false tells the
        // caller to skip migration.
        if (! UpdateManagerUtil.isDBHasTables("SeqGenState")) { 
            LOGGER.log(Level.INFO, "NO TABLES EXISTS IN DB. Hence, ignoring migration process.\n Hint:: If the tables exist in the database,then there could be a possibility of database corruption issue.\n\n");
            return false;
        }

        List[] changedExtendedDDs = getExtendedDDs();
        List<URL> oldExtendedDDs = changedExtendedDDs[0];
        List<URL> newExtendedDDs = changedExtendedDDs[1];

        Path backUpDirPath = Paths.get(System.getProperty("server.dir"), backUpDir);
        String homeDirPath = System.getProperty("server.dir");
        ExtendedDDAggregator.initialize(oldExtendedDDs, newExtendedDDs, backUpDirPath.toString(),homeDirPath);
        
        // Old extended data dictionaries are loaded only when some were found.
        if (!oldExtendedDDs.isEmpty()) {
            MetaDataUtil.loadCustomAttributes(oldExtendedDDs,false,false);
        }
        backupPersistenceFile = getOldPersistenceJarFile();
        existingPersistenceFile =  getNewPersistenceJarFile();
        backupMetaFile = getOldMetaJarFile();
        existingMetaFile = getNewMetaJarFile();

        // The backup AdvPersistence.jar copy of meta-dd.xml is compared with the copy in the
        // current meta.jar. The AdvPersistence.jar check runs before the meta.jar one, so at most
        // one branch loads the backup definition. The META_DD_XML_CHANGES_DONE system property
        // suppresses both branches.
        if(backupPersistenceFile.exists() && FileUtils.isExistsInJar(backupPersistenceFile.getCanonicalPath(),"com/adventnet/db/persistence/metadata/conf/meta-dd.xml") && isDataDictionaryModified(backupPersistenceFile, existingMetaFile, "com/adventnet/db/persistence/metadata/conf/meta-dd.xml") && !Boolean.getBoolean("META_DD_XML_CHANGES_DONE")){ 
            LOGGER.log(Level.INFO,"meta-dd.xml modified in AdvPersistence.jar. So loading it from backup jar.");
            String metaDDURLPath = "jar:file:" + backupPersistenceFile.getCanonicalPath() + "!/com/adventnet/db/persistence/metadata/conf/meta-dd.xml";
            URL metaDDURL = new URL(metaDDURLPath);
            MetaDataAccess.loadDataDictionary(metaDDURL, false);
            updateMetaDD(backupPersistenceFile, existingMetaFile, true);
        }else if(backupMetaFile.exists() && FileUtils.isExistsInJar(backupMetaFile.getCanonicalPath(),"com/adventnet/db/persistence/metadata/conf/meta-dd.xml") && isDataDictionaryModified(backupMetaFile, existingMetaFile, "com/adventnet/db/persistence/metadata/conf/meta-dd.xml") && !Boolean.getBoolean("META_DD_XML_CHANGES_DONE")){
            LOGGER.log(Level.INFO,"meta-dd.xml modified in meta.jar. So loading it from backup jar.");
            String metaDDURLPath = "jar:file:" + backupMetaFile.getCanonicalPath() + "!/com/adventnet/db/persistence/metadata/conf/meta-dd.xml";
            URL metaDDURL = new URL(metaDDURLPath);
            MetaDataAccess.loadDataDictionary(metaDDURL, false);
            updateMetaDD(backupMetaFile, existingMetaFile, true);     
        }else {
            UpdateManagerUtil.loadMetaDDXML();        
        }

        // The backup data-dictionary.xml is loaded only if it differs from the current one and
        // PERS_DD_XML_CHANGES_DONE is not set. Otherwise the current one is loaded.
        if(backupPersistenceFile.exists() && FileUtils.isExistsInJar(backupPersistenceFile.getCanonicalPath(),"com/adventnet/db/persistence/metadata/conf/data-dictionary.xml") && isDataDictionaryModified(backupPersistenceFile, existingPersistenceFile, "com/adventnet/db/persistence/metadata/conf/data-dictionary.xml") && !Boolean.getBoolean("PERS_DD_XML_CHANGES_DONE")) { 
            // This is static, so the value stays set for every instance in the same JVM.
            isPersistenceDDModified = true;
            LOGGER.log(Level.INFO,"data-dictionary.xml modified in AdvPersistence.jar. So loading it from backup jar.");
            String persistenceDDURLPath = "jar:file:" + backupPersistenceFile.getCanonicalPath() + "!/com/adventnet/db/persistence/metadata/conf/data-dictionary.xml";
            URL persistenceDDURL = new URL(persistenceDDURLPath);
            MetaDataAccess.loadDataDictionary(persistenceDDURL, false);
        } else {
            UpdateManagerUtil.loadPersistenceDDXML();
        }        
        UpdateManagerUtil.loadNonPersistenceModule();
        LOGGER.info(" Mickey initialization finished");
        
        return true;
    }
    /**
     * When backUpDir is null, old and new paths are the same file, so no modification is detected.
     * serverDir must be set before any of these getters are called.
     */
    protected File getOldPersistenceJarFile() throws IOException
    {
        if(backUpDir != null)
        {
            return Paths.get(serverDir, backUpDir, "lib", "AdvPersistence.jar").toFile();
        }
        else
        {
            return getNewPersistenceJarFile();
        }
    }
    protected File getOldMetaJarFile()
    {
        if(backUpDir != null)
        {
            return Paths.get(serverDir, backUpDir, "lib", "meta.jar").toFile();
        }
        else
        {
            return getNewMetaJarFile();
        }
    }
    protected File getNewPersistenceJarFile()
    {
        return Paths.get(serverDir, "lib", "AdvPersistence.jar").toFile();
    }
    protected File getNewMetaJarFile()
    {
        return Paths.get(serverDir, "lib", "meta.jar").toFile();
    }
}

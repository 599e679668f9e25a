package com.adventnet.persistence;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.adapter.postgres.PostgresUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.migration.ConfigurationUpdater;
import com.adventnet.tools.update.PrePostProcessInterface;
import com.adventnet.tools.update.installer.ConsoleOut;
import com.adventnet.tools.update.installer.UpdateManager;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.crypto.EnDecryptUtil;
import com.zoho.framework.utils.crypto.EncryptionHandler;
import com.zoho.mickey.api.CodeBlock;
import com.zoho.update.state.StateKeeper;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class DefaultPostProcessor implements PrePostProcessInterface {
  
  private static final Logger LOGGER = Logger.getLogger(DefaultPostProcessor.class.getName());
  protected static String backUpDir = null;
  private static boolean isInstallPatchFailed = false;
  private static String configChangeListener=null;
  private static String defaultConfigurationUpdator=null;
  protected static String serverDir=null;

  /**
   * Runs preInstall(), applies the configuration and meta data changes,
   * installs the patch, stops the database and then runs postInstall().
   * <p>
   * @param properties the reference object of "Properties" Class
   * @return int returnVal This is int value to denotes the status of Persistence Installation 
   */
  @Override
  public final int install(Properties properties) {
    // -1 means no outcome yet. 1 is returned for success and 9 for failure; other values come
    // straight from preInstall.
    int returnVal = -1;
    LOGGER.log(Level.INFO, "Entering Into :: DefaultPostProcessor :: install");
    LOGGER.log(Level.INFO, "properties in DefaultPostProcessor :: install :: {0}", properties);
    // These flags start as "false" on every run so later steps never see a stale "done" from an
    // earlier run.
    System.setProperty("META_DD_XML_CHANGES_DONE", "false");
    System.setProperty("PERS_DD_XML_CHANGES_DONE", "false");
    System.setProperty("DD_XML_CHANGES_DONE", "false");
    System.setProperty("DO_XML_CHANGES_DONE", "false");
    try
    {
      LOGGER.log(Level.INFO, "Invoking preInstall() method.");
      int preReturn = preInstall(properties);
      // Only 1 lets the install continue; any other preInstall result is returned unchanged.
      if(preReturn != 1) {
        return preReturn;
      }
    }
    catch(Exception e) {
      e.printStackTrace();
      return 9;
    }
    try {
      try {
        UpdateManagerUtil.init(properties);
        serverDir = UpdateManagerUtil.getServerDir();
        backUpDir = UpdateManagerUtil.getBackUpDir();
        UpdateManagerUtil.loadPPMFileList(properties);
        // Reset the data directory permissions on Windows before doing any operations.
        resetDataDirectoryPermissionsForWindows();
        Path confDir = Paths.get(System.getProperty("server.home", "."), "conf");
        Path backupConfDir = Paths.get(System.getProperty("server.home", "."),"Patch", properties.getProperty("patchversion"), properties.getProperty("context"), "conf");
        initListeners(properties);
        try {
          boolean enableExtendedPersConfFiles = Boolean.parseBoolean(properties.getProperty("enableextended.conffiles","false"));
          if(enableExtendedPersConfFiles) {
            ConfigurationUpdater confUpdater = (ConfigurationUpdater) Thread.currentThread().getContextClassLoader().loadClass(defaultConfigurationUpdator).newInstance();
            confUpdater.applyPersistenceConfChanges(confDir.toString(), backupConfDir.toString(), configChangeListener);
          }
        } catch(Exception e) {
          // The failure is marked in a system property before rethrowing, and the outer catch
          // turns it into 9.
          System.setProperty("CONFIG_CHANGES_FAILURE", "true");
          throw e;
        }
        // A false result still ends the install with 1. In that case installPatch, postInstall and
        // the state checks are all skipped.
        if(!initMickeyAndApplyMedataDDChanges())
        {
          returnVal = 1;
        }
      }
      catch(Exception e) {
        e.printStackTrace();
        returnVal = 9;
      }
      // Any value other than -1 means setup already settled the outcome. The DB is stopped and the
      // method returns without calling postInstall.
      if(returnVal != -1) {
        try {
          PersistenceInitializer.stopDB();
        } catch (Exception e) {
          LOGGER.info("Error occured While StopDB :: ");
          e.printStackTrace();
        }
        return returnVal;
      }


      // UpdateOperation stays 1 unless the whole install succeeds, in which case it is reset to 0.
      System.setProperty("UpdateOperation",String.valueOf(1));
      try {
        try {
          int currentProgressBarStatus = UpdateManagerUtil.getCurrentCompletedPercentage();
          UpdateManagerUtil.showProgressMessage("Applying DB Level Changes","Post invocation in progress",
              currentProgressBarStatus+1, properties);
          installPatch(properties);
          // A failure recorded in isInstallPatchFailed gives 9 even when installPatch returns
          // normally.
          if(isInstallPatchFailed) {
            returnVal = 9;
          } else {
            LOGGER.log(Level.INFO, "Updating Migration Status");
            UpdateManagerUtil.updateStatus(7);
            LOGGER.log(Level.INFO, "Updated Migration Status ::  MIGRATION_COMPLETED");
            returnVal = 1;
          }
          UpdateManagerUtil.showProgressMessage("","Post invocation in progress",currentProgressBarStatus+7, properties);
        }
        catch(Exception e) {
          e.printStackTrace();
          returnVal = 9;
        }
      }
      finally {
        // Errors while stopping the DB are ignored so they cannot change returnVal.
        try {
          PersistenceInitializer.stopDB();
        }
        catch (Exception e) {
          //Do nothing;
        }
      }
      
      try {
        LOGGER.log(Level.INFO, "Invoking postInstall() method");
        // postInstall is told the outcome so far. If it throws, a success becomes 9, but an
        // earlier failure code is kept as it is.
        postInstall(properties, returnVal);
      }
      catch(Exception e) {
        e.printStackTrace();
        if(returnVal == 1) {
          returnVal = 9;
        }
      }
      
      // Every listed state must be set for the install to count as successful. The first missing
      // one forces 9 unless skipStateValidation returns true. Failures skip this check entirely.
      if(returnVal != 9) {
        String[] desiredStates = new String[]{"MODULE_TABLE_UPDATED","DD_XML_CHANGES_DONE",
            "DO_XML_CHANGES_DONE","SB_Applications_TABLE_UPDATED","RECREATE_UK_FOR_UVHVALUES","UNIQUE_INDEX_CREATED", "CHAR_CONVERTED_TO_NCHAR"};
        for(String stateName: desiredStates) {
          if(!StateKeeper.isSet(stateName) && !skipStateValidation()) {
            LOGGER.log(Level.SEVERE, "{0} state is not set. Going to uninstall the changes.", stateName);
            returnVal = 9;
            break;
          } else {
            LOGGER.log(Level.INFO, "{0} state is set successfully", stateName);
          }
        }
      }
      if(returnVal==1){
        System.setProperty("UpdateOperation",String.valueOf(0));
      }
      return returnVal;
    } finally {
      LOGGER.log(Level.INFO, "Returning from DefaultPostProcessor install with the value :: {0}",Integer.valueOf(returnVal));
    }
  }

  /**
   * Subclasses may return true to accept an install whose states are not all set.
   */
  protected boolean skipStateValidation() {
    LOGGER.info("Going to return false from skipStateValidation API.");
    return false;
  }
  private void UpdatePermissionsForDefaultUser() throws Exception {
    if(PersistenceInitializer.getConfigurationValue("DBName").equals("postgres") && PersistenceInitializer.getConfigurationValue("StartDBServer").equals("true")) {
      Properties dbProperties = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
      DBAdapter dbAdapter = RelationalAPI.getInstance().getDBAdapter();
      Properties dbProps = dbAdapter.getDecryptedProperties(PersistenceInitializer.getConfigurationValue("CryptTag"), dbProperties);
      String userName = dbProps.getProperty("username");
      String superUserPassword = PostgresUtil.getSuperUserPasswordFromDB();
      if(superUserPassword == null || superUserPassword.trim().isEmpty()) {
        SQLGenerator sqlGenerator = dbAdapter.getSQLGenerator();
        try {
          CodeBlock codeBlock = CodeBlock.newBlock().withNewTransaction();
          String finalSuperUserPassword = PersistenceUtil.generateRandomPassword();
          codeBlock.execute(() -> {
            try {
              dbAdapter.resetPassword("postgres", "dummy", "postgres", finalSuperUserPassword);
              try(Connection c = DriverManager.getConnection(dbProps.getProperty("url"), "postgres", finalSuperUserPassword)) {
                String insertSQl = sqlGenerator.getSQLForBatchInsert("DBCredentialsAudit");
                updatePassword(c, finalSuperUserPassword, insertSQl);
              }
            } catch (Throwable undeclared$) {
              throw rethrow$(undeclared$);
            }
          });
          superUserPassword = finalSuperUserPassword;
        } catch(Exception e) {
          LOGGER.log(Level.WARNING, "Exception occurred while resetting superuser password.");
          throw e;
        }
      }
      if(!userName.equals("postgres")) {
        try(Connection connection = DriverManager.getConnection(dbProps.getProperty("url"), "postgres", superUserPassword))
        {
          LOGGER.log(Level.INFO,"Going to grant execute on pg_switch_wal and pg_stop_backup for User :: {0} on default database",userName);
          try(Statement stmt = connection.createStatement()) {
            DatabaseMetaData dbm = connection.getMetaData();
            Float version = new Float(dbm.getDatabaseMajorVersion()+"."+dbm.getDatabaseMinorVersion());
            String backupStopFunction = "pg_stop_backup(boolean, boolean)";
            if(version >= 15.0f) {
              backupStopFunction = "pg_backup_stop";
            }
            if(version >= new Float("10")) {
              stmt.execute("GRANT EXECUTE ON FUNCTION pg_switch_wal TO \""+userName.replace("\"", "\"\"")+"\"");
              stmt.execute("GRANT EXECUTE ON FUNCTION "+backupStopFunction+" TO \""+userName.replace("\"", "\"\"")+"\"");
            }
          }
        }
        catch(Exception e) {
          LOGGER.log(Level.INFO,"Grant execute on pg_switch_wal failed for user :: {0} on default database ",userName);
          throw e;
        }
        String url = dbProps.getProperty("url");
        StringBuilder builder = new StringBuilder(url);
        Map urlProps = RelationalAPI.getInstance().getDBAdapter().splitConnectionURL(url);
        String dbName = (String) urlProps.get("DBName");
        int lastIndex = url.lastIndexOf(dbName);
        builder.replace(lastIndex, lastIndex + dbName.length(), "template1");
        url = builder.toString();
        try( Connection connection = DriverManager.getConnection(url, "postgres", superUserPassword)) {
          LOGGER.log(Level.INFO,"Going to grant execute on pg_switch_wal and pg_stop_backup for User :: {0} on database ''{1}''",new Object[]{userName,"template1"});
          try(Statement stmt = connection.createStatement()){
            DatabaseMetaData dbm = connection.getMetaData();
            Float version = new Float(dbm.getDatabaseMajorVersion()+"."+dbm.getDatabaseMinorVersion());
            String backupStopFunction = "pg_stop_backup(boolean, boolean)";
            if(version >= 15.0f) {
              backupStopFunction = "pg_backup_stop";
            }
            if(version >= new Float("10")) {
              stmt.execute("GRANT EXECUTE ON FUNCTION pg_switch_wal TO \""+userName.replace("\"", "\"\"")+"\"");
              stmt.execute("GRANT EXECUTE ON FUNCTION "+backupStopFunction+" TO \""+userName.replace("\"", "\"\"")+"\"");
            }
          }
        }
        catch(Exception e) {
          LOGGER.log(Level.INFO,"Grant execute on pg_switch_wal failed for user :: {0} on database ''{1}''",new Object[]{userName,"template1"});
          throw e;
        }
      }
    }
  }

  /**
   * The order matters. The crypt tag is settled and configurations reloaded before the DB password
   * step, because that step reads the new CryptTag from the loaded configurations.
   */
  protected static void handleEncryption() throws Exception {
    UpdateManagerUtil.handleEncryptionAlgorithm();
    handleCryptTag();
    PersistenceInitializer.loadPersistenceConfigurations();
    handleEncryptedPasswordInDBConf();
  }
  
  private static void handleCryptTag() throws Exception {
    String fileName = Paths.get(System.getProperty("server.home", "."), "conf", "Persistence", "persistence-configurations.xml").toString();
    ConfigurationParser parser = new ConfigurationParser(fileName);
    UpdateManagerUtil.validateCryptTag(parser);

    String ecTagValue = parser.getConfigurationValue("ECTag");
    if (ecTagValue == null) {
      String warningMessage = "There is no Encryption key in the build, so null will be considered as the encryption key for proceeding with the installation.";
      if (UpdateManager.isGUI()) {
        JOptionPane.showMessageDialog(com.adventnet.tools.update.UpdateManagerUtil.getParent(), warningMessage, "Encryption key not found", JOptionPane.WARNING_MESSAGE);
      } else {
        ConsoleOut.print("\n" + warningMessage + "\n");
      }
      LOGGER.warning(warningMessage);
    }

	// Get the new CryptTag from the config file and the old one from the product stats
    String newCryptTag = parser.getConfigurationValue("CryptTag");
    String oldCryptTag = UpdateManager.getProductStat("oldCryptTag");
	
	// Return if the CryptTag is unchanged and is not the default value
    if (oldCryptTag.equals(newCryptTag) && !newCryptTag.equals("MLITE_ENCRYPT_DECRYPT")) {
        return;
    }
 
	// Generate a new random value if the CryptTag is missing or is the default value
    if (newCryptTag == null || newCryptTag.equals("MLITE_ENCRYPT_DECRYPT")) {
      // A missing or default tag is replaced by a random 20-character value.
      newCryptTag = PersistenceUtil.generateRandomValue(20);
    }
    // Configurations are loaded while the old tag is active so stored values decrypt with the old
    // key, then the new tag is set so every encrypt below uses it. Swapping these lines would
    // re-encrypt with the wrong key.
    EnDecryptUtil.setCryptTag(oldCryptTag);
    PersistenceInitializer.loadPersistenceConfigurations();
    EnDecryptUtil.setCryptTag(newCryptTag);
    int cryptAlgo = EnDecryptUtil.getIntValueForAlgorithm(PersistenceInitializer.getConfigurationValue("cryptAlgo"));

    HashMap<String, Properties> encryptedSqlMap = new HashMap<>();
    Properties encryptedSqlProps = new Properties();
    // Only mssql keys in the encrypted set are re-encrypted. The map always gets an mssql entry,
    // which may be empty.
    if(PersistenceInitializer.getConfigurationProps("mssql") != null) {
      Properties decryptedSqlProps = PersistenceInitializer.getConfigurationProps("mssql");
      for (Object sqlKey : decryptedSqlProps.keySet()) {
        if (PersistenceUtil.getEncryptedSqlServerProps().contains(sqlKey)) {
          encryptedSqlProps.put(sqlKey, UpdateManagerUtil.encrypt(decryptedSqlProps.getProperty((String) sqlKey), cryptAlgo));
        }
      }
    }
    encryptedSqlMap.put("mssql", encryptedSqlProps);

    HashMap<String, String> confProps = new HashMap<>();
    for (String confKey : PersistenceUtil.getEncryptedConfigurations()) {
      // Insert new encrypted configuration in the hash map
	  if (confKey.equals("ECTag")) {
        // With no ECTag the literal string "null" is encrypted, since String.valueOf of a null
        // String gives "null". This matches the warning shown above.
        confProps.put("ECTag", UpdateManagerUtil.encrypt(ecTagValue == null ? String.valueOf(ecTagValue) : PersistenceInitializer.getConfigurationValue("ECTag"), cryptAlgo));
        continue;
      }
      else if(PersistenceInitializer.getConfigurationValue(confKey) != null) {
        String confValue = PersistenceInitializer.getConfigurationValue(confKey);
        // If decrypting LVInstance with algorithm 0 gives a different string, that decrypted form
        // is used. Otherwise the loaded value is encrypted as it is.
        if(confKey.equals("LVInstance")) {
          String desDecryptedLVInstance = UpdateManagerUtil.decrypt(confValue, 0);
          if(!confValue.equals(desDecryptedLVInstance)) {
            confValue = desDecryptedLVInstance;
          }
        }
        confProps.put(confKey, UpdateManagerUtil.encrypt(confValue, cryptAlgo));
      }
    }
    // CryptTag itself is written unencrypted.
    confProps.put("CryptTag", newCryptTag);
    File customerConfigFile = new File(System.getProperty("customer.config"));
    String backUpDir = UpdateManagerUtil.getBackUpDir();
    File backUpCustomerConf = Paths.get(backUpDir, "customerConf_CryptTag", "customer-config.xml").toFile();
    // The customer config is backed up only once. A later run keeps the first copy instead of
    // overwriting it with an already rewritten file.
    if (!backUpCustomerConf.exists() && customerConfigFile.exists()) {
      FileUtils.copyFile(customerConfigFile, backUpCustomerConf);
    }
    // Create a touch file to ensure that the customer config is created by Mickey
    if (!customerConfigFile.exists()) {
      File touchFile  = Paths.get(backUpDir, "customerConf_CryptTag", "customerConfigCreated").toFile();
      if (!touchFile.getParentFile().exists()) {
        touchFile.getParentFile().mkdir();
      }
      touchFile.createNewFile();
      LOGGER.info("Created a touch file to ensure customer-config is created by Mickey");
    }
    ConfigurationParser.writeExtendedPersistenceConfFile(confProps, encryptedSqlMap, null, null);
    handleAppSpecificEncryption("CONFIGURATIONS", oldCryptTag, newCryptTag, true);
  }

  private static void handleEncryptedPasswordInDBConf() throws Exception {
    String fileName = System.getProperty("server.home") + "/conf/Persistence/persistence-configurations.xml";
    ConfigurationParser parser = new ConfigurationParser(fileName);
    String dbType = parser.getConfigurationValue("DBName");
    String backUpDir = UpdateManagerUtil.getBackUpDir();
    File backUpdbParamsFileForDPP = Paths.get(backUpDir, "dbparams", "DPP","database_params.conf").toFile();
    File file = new File(PersistenceInitializer.getDBParamsFilePath());
    Properties properties = new Properties();
    FileInputStream fis = null;
    String passwordAfterDecrypt;
    String originalReplPassword;
    String oldCryptTag= UpdateManager.getProductStat("oldCryptTag");
    String newCryptTag=PersistenceInitializer.getConfigurationValue("CryptTag");
    try {
      fis = new FileInputStream(file);
      properties.load(fis);
      String passwordInActualForm = properties.getProperty("password");
      String replPassword = properties.getProperty("repl.password");
      if(passwordInActualForm != null && !passwordInActualForm.trim().isEmpty()) {
        originalReplPassword=null;
        try{
          EnDecryptUtil.setCryptTag(oldCryptTag);
          int oldCryptAlgo = 0;
          // The DES form (algorithm 0) is tried first. If decrypting changes the value, the stored
          // password was DES-encrypted; otherwise the old-algorithm provider is asked.
          String decryptedDESPassword = UpdateManagerUtil.decrypt(passwordInActualForm, 0);
          // The oldCryptAlgo stat must be present. A value of "des" keeps algorithm 0.
          if(!UpdateManager.getProductStat("oldCryptAlgo").equals("des")){
            oldCryptAlgo=EnDecryptUtil.getIntValueForAlgorithm(UpdateManager.getProductStat("oldCryptAlgo"));
          }
          if (!passwordInActualForm.equals(decryptedDESPassword)) {
            passwordAfterDecrypt = decryptedDESPassword;
          } else {
            Properties algoProps = new Properties();
            algoProps.put("algorithm",oldCryptAlgo);
            algoProps.put("password",passwordInActualForm);
            passwordAfterDecrypt = PersistenceUtil.getDBPasswordProvider(dbType).getPassword(algoProps);
          }
          if(dbType.equals("postgres") && replPassword != null){
            Properties algoProps = new Properties();
            algoProps.put("algorithm",oldCryptAlgo);
            algoProps.put("password",replPassword);
            originalReplPassword = PersistenceUtil.getDBPasswordProvider(dbType).getPassword(algoProps);
          }
        }
        catch(IllegalArgumentException iae){
          passwordAfterDecrypt = passwordInActualForm;
        } finally {
          // The new tag is restored even if decrypting throws, because everything after this point
          // encrypts with it.
          EnDecryptUtil.setCryptTag(newCryptTag);
        }
        // Still equal after both attempts means the stored value is taken as plaintext and passed
        // to the provider in that form.
        if(passwordInActualForm.equals(passwordAfterDecrypt)){
          passwordAfterDecrypt=PersistenceUtil.getDBPasswordProvider(dbType).getPassword(passwordInActualForm);
        }
		// Boolean check for CryptTag change
        boolean isCryptTagModified = !oldCryptTag.equals(newCryptTag);
		//HandleEncryption only when password is modified or CryptTag has changed
        if (!passwordInActualForm.equals(passwordAfterDecrypt) || isCryptTagModified) {
         
          String passwordToBeUpdated = PersistenceUtil.getDBPasswordProvider(dbType).getEncryptedPassword(passwordAfterDecrypt);
          // The backup copy is written only when the file is actually about to change.
          if(!passwordInActualForm.equals(passwordToBeUpdated)) {
            FileUtils.copyFile(Paths.get(System.getProperty("server.home", "."), "conf", "database_params.conf").toFile(), backUpdbParamsFileForDPP);
            LOGGER.log(Level.INFO, "database_params.conf is copied to {0}", backUpdbParamsFileForDPP.getAbsolutePath());
            LOGGER.info("Going to update password in database_params.conf by re-encrypting it.");
            PersistenceUtil.updatePasswordInDBConf(passwordToBeUpdated);
            LOGGER.info("Password updated in database_params.conf");
          }
        }
        
        String replPaswordToBeUpdated = PersistenceUtil.getDBPasswordProvider(dbType).getEncryptedPassword(originalReplPassword);
        // The replication password is rewritten only for postgres and only when it exists. It is
        // rewritten when the tag changed or its re-encrypted form differs from what is stored.
        if(dbType.equals("postgres") && replPassword!=null && (isCryptTagModified || !replPassword.equals(replPaswordToBeUpdated))){
          LOGGER.log(Level.INFO, "re-encrypting replication user password");
          PersistenceUtil.removeKeyInDBConf("repl.password");
          PersistenceUtil.addKeyInDBConf("repl.password", replPaswordToBeUpdated);
          LOGGER.info("repl password updated in database_params.conf");
        }
      }
    } finally {
      if (fis != null) {
        fis.close();
      }
    }
    // This runs after database_params.conf is closed and is skipped when the tags match.
    handleAppSpecificEncryption("PASSWORDS", oldCryptTag, newCryptTag, true);
  }

  /**
   * Nothing is done when the tags match. An unknown type calls no handler but still reloads
   * configurations; a missing handler skips the reload as well.
   */
  protected static void handleAppSpecificEncryption(String type, String oldCryptTag, String newCryptTag, boolean isInstall) throws Exception {
    if(oldCryptTag.equals(newCryptTag)) {
      return;
    }
    EncryptionHandler encryptionHandler = EnDecryptUtil.getEncryptionHandler();
    if(encryptionHandler != null) {
      if(isInstall) {
        switch (type) {
          case "CONFIGURATIONS":
            encryptionHandler.handleConfigurationDuringInstall(oldCryptTag, newCryptTag);
            break;
          case "PASSWORDS":
            encryptionHandler.handlePasswordDuringInstall(oldCryptTag, newCryptTag);
            break;
          case "DATA":
            encryptionHandler.handleDataDuringInstall(oldCryptTag, newCryptTag);
            break;
        }
      } else {
        switch (type) {
          case "CONFIGURATIONS":
            encryptionHandler.handleConfigurationDuringRevert(oldCryptTag, newCryptTag);
            break;
          case "PASSWORDS":
            encryptionHandler.handlePasswordDuringRevert(oldCryptTag, newCryptTag);
            break;
          case "DATA":
            encryptionHandler.handleDataDuringRevert(oldCryptTag, newCryptTag);
            break;
        }
      }
      PersistenceInitializer.loadPersistenceConfigurations();
    }
  }
}

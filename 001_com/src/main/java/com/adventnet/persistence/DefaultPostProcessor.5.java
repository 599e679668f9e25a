package com.adventnet.persistence;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.migration.ExtendedDDAggregator;
import com.adventnet.tools.update.PrePostProcessInterface;
import com.adventnet.tools.update.installer.UpdateManager;
import com.zoho.framework.utils.FileUtils;
import com.zoho.mickey.exception.KeyModificationException;
import com.zoho.mickey.tools.crypto.ECTagModifierUtil;
import com.zoho.update.state.StateKeeper;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.xml.parsers.ParserConfigurationException;
import org.xml.sax.SAXException;

public class DefaultPostProcessor implements PrePostProcessInterface
{

	private static final Logger LOGGER = Logger.getLogger(DefaultPostProcessor.class.getName());

	/**
	 * Static, so it is shared across instances. revert assigns it before getExtendedDDs reads it.
	 */
	protected static String backUpDir = null;

	/**
	 * Static flags keep their value for every instance in the same JVM. installPatch sets the
	 * install flag on any failure.
	 */
	private static boolean isInstallPatchFailed = false;

	private static boolean isRevertPatchFailed = false;

	private Properties ppmProperties = new Properties();

	private File backupPersistenceFile = null;

	private File backupMetaFile = null;

	private File existingPersistenceFile = null;

	private File existingMetaFile = null;

	private static String configChangeListener = null;

	protected static String doXMLDefaultListener = null;

	private static String defaultConfigurationUpdator = null;

	private static String metaDDListener = null;

	protected static String ddXMLDefaultListener = null;

	protected static String schemachangeListener = null;

	protected static String serverDir = null;


	/**
	 * Returns {old, new} extended_dd.attr URLs, and revert reads them in that order. A module's
	 * old file is its backup copy when one exists. Otherwise it is the current file, but only if
	 * that file is not listed in the PPM; a listed file with no backup was added by the patch and
	 * so has no old version.
	 */
	private List[] getExtendedDDs() throws SAXException, IOException, ParserConfigurationException
    {
        
        // This local deliberately shadows the static backUpDir and resolves it under
        // server.dir/<backUpDir>/conf. The static field must already be assigned, as revert does
        // before calling this.
        String backUpDir = Paths.get(System.getProperty("server.dir"), DefaultPostProcessor.backUpDir, "conf").toString();
        String confDir = Paths.get(System.getProperty("server.dir"), "conf").toString();

        List<URL> newExtendedDDs = new ArrayList<>();
        List<URL> oldExtendedDDs = new ArrayList<>();

        Path moduleFilePath = Paths.get(confDir, "module.xml");
        List<String> newModuleNames = UpdateManagerUtil.getModuleNames(moduleFilePath.toString());

        List<String> oldModuleNames;

        // If the patch did not touch module.xml, the old module list is taken to be the current
        // one.
        if(UpdateManagerUtil.isExistInPPM("conf/module.xml"))
        {
            Path oldModuleFilePath = Paths.get(backUpDir, "module.xml");
            oldModuleNames = UpdateManagerUtil.getModuleNames(oldModuleFilePath.toString());
        }
        else
            oldModuleNames = newModuleNames;

        for(String moduleName : newModuleNames)
        {
            File filePath = Paths.get(confDir, moduleName, "extended_dd.attr").toFile();
            if(filePath.exists())
                newExtendedDDs.add(filePath.toURI().toURL());
        }

        for(String moduleName : oldModuleNames) {
            File filePath = Paths.get(confDir, moduleName, "extended_dd.attr").toFile();
            File oldFilePath = Paths.get(backUpDir, moduleName, "extended_dd.attr").toFile();

            if(oldFilePath.exists()) {
                oldExtendedDDs.add(oldFilePath.toURI().toURL());
            } else if (filePath.exists()) {
                if (!UpdateManagerUtil.isExistInPPM("conf/"+moduleName+"/extended_dd.attr")) {
                    oldExtendedDDs.add(filePath.toURI().toURL());
                }
            }
        } 

        return new List[] {oldExtendedDDs,newExtendedDDs};
    }

	/**
	 * Runs before any DB work. The path is relative to the working directory:
	 * Patch/<patchversion>/<context>. Wrapper .conf files are restored only when neither wrapper
	 * state flag is set. Returning 1 lets revert continue; any other value is returned by revert
	 * unchanged.
	 */
	public int preRevert(Properties properties) throws Exception {
		Path backupDirPath = Paths.get("Patch",properties.getProperty("patchversion"),properties.getProperty("context"));
		
		if(StateKeeper.isSet("WRAPPERCONF_UPDATED_IN_WRAPPERPOSTPROCESSOR") ||
				StateKeeper.isSet("WRAPPERLINUXCONF_UPDATED_IN_WRAPPERPOSTPROCESSOR")) {
			
		}
		else {
			File backupContents = Paths.get(backupDirPath.toString(), "wrapperConf").toFile();
			// listFiles yields null when the directory is missing, which the next check handles.
			File[] fileslist = backupContents.listFiles(pathname -> pathname.toString().endsWith(".conf"));
			if (fileslist != null) {
	            for (File file : fileslist) {
	            	
	            	LOGGER.log(Level.INFO, "Reverting file :: {0}",file);
	            	
	            	FileUtils.copyFile(file,
	    					Paths.get(System.getProperty("server.home", "."), "conf",
	    							file.getName()).toFile());
	            }
	        }
		}
		
		File configPropsFile = Paths.get(System.getProperty("server.home", "."),
				"conf", "configuration.properties").toFile();
		
		File backUpConfigPropsFile = Paths.get(backupDirPath.toString(),
				"ConfigProps", "configuration.properties").toFile();
		
		// configuration.properties is restored only when both the live file and its backup exist.
		if (configPropsFile.exists() && backUpConfigPropsFile.exists()) {
			FileUtils.copyFile(backUpConfigPropsFile, configPropsFile);
		}
		return 1;
	}

	public void postRevert(Properties properties, int returnVal) throws Exception {
	}

	/**
	 * Listener class names fall back to built-in defaults. The schema change listener has none and
	 * may stay null, and installPatch passes it on as is.
	 */
	private void initListeners(Properties properties) {
		DefaultPostProcessor.metaDDListener = properties
				.getProperty("metadd.listener", "com.adventnet.persistence.migration.MetaDDListener");
		LOGGER.log(Level.INFO, "Meta-dd.xml Listener class [{0}] ", metaDDListener);

		DefaultPostProcessor.ddXMLDefaultListener = properties
				.getProperty("ddxml.listener", "com.adventnet.persistence.migration.DefaultDDChangeListener");
		LOGGER.log(Level.INFO, "DD-XMLs default Listener class [{0}] ", ddXMLDefaultListener);

		DefaultPostProcessor.doXMLDefaultListener = properties
				.getProperty("doxml.listener", "com.adventnet.persistence.migration.DefaultDOXMLChangeListener");
		LOGGER.log(Level.INFO, "DO-XMLs default Listener class [{0}] ", doXMLDefaultListener);

		DefaultPostProcessor.defaultConfigurationUpdator = properties
				.getProperty("config.updater", "com.adventnet.persistence.migration.DefaultConfigurationUpdater");
		LOGGER.log(Level.INFO, "default Configuration Updator class [{0}] ", defaultConfigurationUpdator);

		DefaultPostProcessor.configChangeListener = properties
				.getProperty("configchange.listener", "com.adventnet.persistence.migration.DefaultConfigChangeListener");
		LOGGER.log(Level.INFO, "Config Change Listener class [{0}] ", configChangeListener);

		DefaultPostProcessor.schemachangeListener = properties.getProperty("schemachange.listener");
		LOGGER.log(Level.INFO, "Schema Change Listener class [{0}] ", schemachangeListener);
	}

	/**
	 * Flow: preRevert, initialisation, DB-level revert, config revert, DB stop, postRevert. Result
	 * 1 means success. If postRevert throws after success, the result becomes 9. Failures return
	 * whatever UpdateManagerUtil.halt() gives.
	 */
	public final int revert(Properties properties) {

		LOGGER.log(Level.INFO, "Entering Into :: DefaultPostProcessor :: revert");
		LOGGER.log(Level.INFO, "properties in DefaultPostProcessor :: revert :: {0}", properties);

		try {
			LOGGER.log(Level.INFO, "Invoking preRevert() method.");
			int preReturn = preRevert(properties);
			if(preReturn != 1) { return preReturn; }
		} catch (Exception exc) {
			exc.printStackTrace();
			return UpdateManagerUtil.halt();
		}

		// -1 means "initialised, go on to the DB revert". Any other value set before line 232 ends
		// revert early, after stopping the DB.
		int returnVal = -1;

		try {
			// Boolean.getBoolean reads the system property CONFIG_CHANGES_FAILURE. When it is
			// "true", only configuration changes are reverted, and revert returns 1 without
			// touching the DB revert steps.
			if (Boolean.getBoolean("CONFIG_CHANGES_FAILURE")) {
				UpdateManagerUtil.init(properties);
				initListeners(properties);
				revertConfigChanges();
				returnVal = 1;
				return returnVal;
			}
			// A false result marks success (1) but initialisation still continues. An exception in
			// the later steps overrides it with halt().
			if (!UpdateManagerUtil.initializeForRevert(properties)) {
				returnVal = 1;
			}
			serverDir = UpdateManagerUtil.getServerDir();
			// Must be assigned before getExtendedDDs, which reads the static field.
			backUpDir = UpdateManagerUtil.getBackUpDir();
			this.backupPersistenceFile = getOldPersistenceJarFile();
			this.existingPersistenceFile = getNewPersistenceJarFile();
			this.existingMetaFile = getNewMetaJarFile();
			this.backupMetaFile = getOldMetaJarFile();

			UpdateManagerUtil.loadPPMFileList(properties);

			//load all the listeners
			initListeners(properties);

			List[] changedExtendedDDs = getExtendedDDs();
			List<URL> oldExtendedDDs = changedExtendedDDs[0];
			List<URL> newExtendedDDs = changedExtendedDDs[1];


			Path backUpDirPath = Paths.get(System.getProperty("server.dir"), backUpDir);
			String homeDirPath = System.getProperty("server.dir");

			ExtendedDDAggregator.initialize(newExtendedDDs, oldExtendedDDs, homeDirPath, backUpDirPath.toString());

		} 
		catch (Exception eObj1) {
			eObj1.printStackTrace();
			LOGGER.log(Level.INFO,
					"Returning from :: DefaultPostProcessor :: revert with FAILURE_REVERT_COMPLETE for exception while initializing MicKey in revert");
			returnVal = UpdateManagerUtil.halt();
		}

		// Covers both the "nothing to revert" result (1) and an initialisation failure. The DB is
		// still stopped before returning.
		if(returnVal != -1)
		{
			try
			{
				PersistenceInitializer.stopDB();
			}
			catch(Exception e)
			{
				LOGGER.info("Error occured While StopDB :: ");
				e.printStackTrace();
			}

			return returnVal;
		}
		try {
			int currentProgressBarStatus = UpdateManagerUtil.getCurrentCompletedPercentage();
			UpdateManagerUtil.showProgressMessage("Reverting DB Level Changes", "Uninstalling post invocation classes",
					(currentProgressBarStatus+1), properties);		
			revertPatch(properties);

			ConstraintHandler.recreateDuplicateIndexes();

			UpdateManagerUtil.showProgressMessage("", "Uninstalling post invocation classes",
					(currentProgressBarStatus+7), properties);

			// reverting dd xml changes
			if (isRevertPatchFailed) {
				returnVal = UpdateManagerUtil.halt();
			} 
			else 
			{
				// to revert dd xml changes
				if (this.backupPersistenceFile.exists()
						&& FileUtils.isExistsInJar(this.backupPersistenceFile.getCanonicalPath(),
								"com/adventnet/db/persistence/metadata/conf/meta-dd.xml")
						&& isDataDictionaryModified(existingMetaFile, backupPersistenceFile,
								"com/adventnet/db/persistence/metadata/conf/meta-dd.xml")
								&& (System.getProperty("META_DD_XML_CHANGES_DONE", "true").equals("true"))) {
					LOGGER.log(Level.INFO, "Revert :: Going to updateMetaDD");
					updateMetaDD(this.backupPersistenceFile, existingMetaFile, false);
					LOGGER.log(Level.INFO, "Revert :: updateMetaDD finished");
				} else if (this.backupMetaFile.exists() && FileUtils.isExistsInJar(this.backupMetaFile
						.getCanonicalPath(), "com/adventnet/db/persistence/metadata/conf/meta-dd.xml") && isDataDictionaryModified(existingMetaFile, backupMetaFile,
								"com/adventnet/db/persistence/metadata/conf/meta-dd.xml") && (System.getProperty("META_DD_XML_CHANGES_DONE", "true").equals("true"))) {
					LOGGER.log(Level.INFO, "Revert :: Going to updateMetaDD");
					updateMetaDD(this.backupMetaFile, existingMetaFile, false);
					LOGGER.log(Level.INFO, "Revert :: updateMetaDD finished");
				}
				returnVal = 1;
			}
			revertConfigChanges();
			
			if (PersistenceInitializer.getConfigurationValue("DBName").equals("mssql")) {
				handleRevertForJtdsToJdbcConversion();				
				if (StateKeeper.isSet("MSSQL_CERTIFICATE_ROTATED")) {
					handleRevertForDefaultCertificateRotation();
				}
			}
			// Reverting encrypted data/configurations/passwords.
			LOGGER.log(Level.INFO,"Invoking revert for encrypted data/configurations/passwords.");
			handleConfigurationsRevert();
			
		} catch (Exception exc) {
			exc.printStackTrace();
			LOGGER.log(Level.INFO,
					"Returning from :: DefaultPostProcessor :: exception occured while reverting the Patch");
			returnVal = UpdateManagerUtil.halt();

		}finally {
			try
			{
				PersistenceInitializer.stopDB();
			}
			catch(Exception e)
			{
				LOGGER.info("Error occured While StopDB :: ");
				e.printStackTrace();
			}
		}
		try {
			LOGGER.log(Level.INFO, "Invoking postRevert() method");
			postRevert(properties, returnVal);
		} catch (Exception exc) {
			exc.printStackTrace();
			// Only a successful result is downgraded to 9; halt results are kept.
			if (returnVal == 1) {
				returnVal = 9;
			}
		}

		return returnVal;
	}
	
	protected void handleRevertForJtdsToJdbcConversion()	throws IOException {
		
		// The backup directory is used as returned here and is not resolved under server.dir.
		String backUpDir = UpdateManagerUtil.getBackUpDir();
		File backUpdbParamsFile = Paths.get(backUpDir, "jtdsdbparams",
				"database_params.conf").toFile();
		
		if (backUpdbParamsFile.exists()) {
			LOGGER.info("Going to revert the database_params.conf: handleRevertForJtdsToJdbcConversion");
			FileUtils.copyFile(backUpdbParamsFile, Paths.get(System.getProperty("server.home", "."), "conf", "database_params.conf").toFile());
			LOGGER.info("Reverted database_params.conf successfully.");
		}
		
	}

	/**
	 * Steps depend on their order. Module tables are updated before DDs, DDs and extended DDs
	 * before personalities and DO-XMLs, and the DO-XMLs before the SB and permission updates. Any
	 * failure sets isInstallPatchFailed and rethrows.
	 */
	public void installPatch(Properties ppm) throws Exception {
		try
		{
			LOGGER.log(Level.INFO, "Entering Into :: DefaultPostProcessor :: installPatch");
			this.ppmProperties.putAll(ppm);
			String serverHome = System.getProperty("server.dir");
			Path existingModuleXMLPath = Paths.get(serverHome, "conf", "module.xml");

			LOGGER.info("Going to update Confile Table URL");
			updateConfFileURL();
			LOGGER.info("ConfFile URL updation completed.");

			LOGGER.info("Going to load dynamic-value-handlers.");
			loadDynamicValueHandlers();
			LOGGER.log(Level.INFO, "loadDynamicValueHandlers finished");

			// Clearing Personalities information before post-invocation starts
			LOGGER.log(Level.INFO, "Clearing up Personalities details started...");
			// This is cleared before the DD updates; loadPersonalities at line 441 runs only after
			// them.
			DataAccess.delete("DominantTableConfig", (Criteria)null);
			LOGGER.log(Level.INFO, "Clearing up Personalities details completed...");

			if (PersistenceInitializer.getConfigurationValue("DBName").equalsIgnoreCase("mssql")) {
				if (StateKeeper.isSet("MIGRATE_MSSQL_DOUBLE_QUOTES_COL_NAME")) {
					try {
						LOGGER.info("Renaming double quotes columns in ColumnDetails table and meta-data for Mssql.");
						LOGGER.info("Invoking MssqlDoubleQuotesColumnsMigrationHandler.migrateColumnNames() API.");
						MssqlDoubleQuotesColumnsMigrationHandler.migrateColumnNames();
						LOGGER.info("Double quotes columns renaming completed.");
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, "Double quotes column names migration failed.");
						throw e;
					} finally {
						// Set in both success and failure cases.
						StateKeeper.set("MSSQL_DOUBLE_QUOTES_COLUMNS_RENAMED");
					}
				} else {
					LOGGER.info("Double quotes columns are already renamed.");
				}
			}
			
			UVHValuesCleanUp.recreateUK(); 
			
			List<TableDefinition> tableDefinitions = MetaDataUtil.getTableDefinitions();
			for (TableDefinition td : tableDefinitions) {
				MetaDataCorrector.removePrimaryKeyDuplicatingUniqueKeys(td);
			}
			
			ConstraintHandler.recreateUniqueKeyIfApplicable(schemachangeListener);
			ConstraintHandler.recreateSelfRefFKTriggers();
			ConstraintHandler.dropDuplicateIndexes();
			LOGGER.log(Level.FINE, "When local columns are identical to PK columns, the FK index that was built for FK local columns is not required. These unnecessary duplicate indexes are dropped.");
			
			LOGGER.log(Level.INFO, "Going to change CHAR columns as CITEXT in DB.");
			new DataTypeHandler().start(schemachangeListener);
			LOGGER.log(Level.INFO, "Changing CHAR columns as CITEXT in DB finished.");

			// Concurrent module population is turned off while modules are updated. The
			// StateKeeper flag records this so it is turned back on at line 470. If a step in
			// between throws, this method does not turn it back on.
			if (ConcurrentStartupUtil.isConcurrentModulesEnabled() && !checkForModuleHierarchy()) {
				StateKeeper.set("CONCURRENT_MODULE_POPULATION_ENABLED");
				ConcurrentStartupUtil.setConcurrentModulePopulation(false);
			}

			try
			{
				// Updating module tables with module.xml
				updateModuleDO(existingModuleXMLPath.toString(), true);
				StateKeeper.set("MODULE_TABLE_UPDATED");
			} 
			catch (Exception e)
			{
				LOGGER.info("Exception occurred while updating MODULE XML changes during installation....");
				// Records which stage failed as a system property before rethrowing.
				System.setProperty("MODULE_XML_INSTALL_FAILURE", "true");
				e.printStackTrace();
				throw e;
			}
			LOGGER.log(Level.INFO, "Updating Module changes completed.....");

			try
			{
				updateDDs();
			}
			catch(Exception e)
			{
				System.setProperty("DD_XML_INSTALL_FAILURE", "true");
				throw e;
			}
			LOGGER.log(Level.INFO, "updateDDs finished");
			
			if(ExtendedDDAggregator.isExtendedDDModified())
            {
                LOGGER.log(Level.INFO, "applying extendedDD changes");
                applyExtendedDDChanges(true);
                LOGGER.log(Level.INFO, "extendedDD changes applied");
            }
			// Set only after the DD and extended-DD changes have both completed without an
			// exception.
			System.setProperty("DD_XML_CHANGES_DONE", "true");
			StateKeeper.set("DD_XML_CHANGES_DONE");
			
			UpdateManagerUtil.showProgressMessage("Applying DB Level Changes", "Post invocation in progress", UpdateManagerUtil.getCurrentCompletedPercentage()+3, ppm);
						
			LOGGER.info("Loading new module dynamic-value-handlers");
			loadNewModuleDynamicValueHandlers();
			LOGGER.info("Loading new module dynamic-value-handlers finished");

			LOGGER.log(Level.INFO, "LoadPersonalities started.");
			loadPersonalities();
			LOGGER.log(Level.INFO, "LoadPersonalities completed.");

			try
			{
				// All DO-XML updates share one transaction with the configured timeout. Any
				// failure rolls the whole set back, and DO_XML_CHANGES_DONE is set only after
				// commit.
				int transactionTimeOut = getTransactionTimeoutInSeconds();
				LOGGER.log(Level.INFO, "Setting do-xml transactionTimeOut in seconds :: {0}", transactionTimeOut);
				DataAccess.getTransactionManager().setTransactionTimeout(transactionTimeOut);
				DataAccess.getTransactionManager().begin();
				updateDOXmls();
				LOGGER.log(Level.INFO, "updateDOXmls finished");
				DataAccess.getTransactionManager().commit();
				
				System.setProperty("DO_XML_CHANGES_DONE", "true");
				StateKeeper.set("DO_XML_CHANGES_DONE");
			}
			catch(Exception e)
			{
				e.printStackTrace();
				System.setProperty("InstallFailure", "true");
				DataAccess.getTransactionManager().rollback();
				throw e;
			}

			updateSBDO(existingModuleXMLPath.toString());
			StateKeeper.set("SB_Applications_TABLE_UPDATED");
			
			LOGGER.log(Level.INFO, "Deleted Removed Module Entries");
			
			if (StateKeeper.isSet("CONCURRENT_MODULE_POPULATION_ENABLED")) {
				ConcurrentStartupUtil.setConcurrentModulePopulation(true);
			}
			
			UpdateManagerUtil.addPPMBackupEntry();
			LOGGER.log(Level.FINE, "Added PPM Backup Entry");
			UpdatePermissionsForDefaultUser();
			createDBCredTableInTemplate1DB();
			validateUserPassword();
			// Re-encrypts DATA from the crypt tag recorded for the old product to the currently
			// configured one.
			handleAppSpecificEncryption("DATA", UpdateManager.getProductStat("oldCryptTag"), PersistenceInitializer.getConfigurationValue("CryptTag"), true);
        
			// MSSQL default certificate rotation
            if ("mssql".equals(PersistenceInitializer.getConfigurationValue("DBName"))) {
                rotateMssqlDefaultCertificate();
            }	
			LOGGER.log(Level.INFO, "Returning from :: DefaultPostProcessor :: installPatch");
		}
		catch(Exception exc)
		{
			DefaultPostProcessor.isInstallPatchFailed = true;
			exc.printStackTrace();
			throw exc;
		}
	}
	
	/**
	 * Acts only when no online ECTag migration took place, the ECTagMigrationService is
	 * registered, and ECTag is not MLite. It refuses to proceed while ECMStatus still holds
	 * entries from an earlier migration. Otherwise it empties ECMStatus and disables online
	 * migration.
	 */
	private void manageOnlineECTagMigration(boolean isOnlineECTagMigrationOccur) throws Exception {
		if (!isOnlineECTagMigrationOccur) {
			if (isOnlineMigrationConfigured() && !PersistenceInitializer.getConfigurationValue("ECTag").equals("MLite")) {
				// clearing the ECMStatus table.			
				if (MetaDataUtil.getTableDefinitionByName("ECMStatus") == null) {
					MetaDataUtil.addTableDefinition("Persistence", SchemaBrowserUtil.getTableDefinition("ECMStatus"));
				}
				TableDefinition auditTabDef = MetaDataUtil.getTableDefinitionByName("ECMStatus");
				// Re-read in case adding the definition did not register it.
				if (auditTabDef == null) {
					throw new KeyModificationException("Modified default encryption key,but encryption key audit table is missing in mickey metadata.");
				}
				HashMap<String, HashMap<String, Integer>> previousMigrationState = DefaultPostProcessor.checkPreviousMigrationStatus(auditTabDef, 7);
				if (!previousMigrationState.isEmpty()) {//previous migration not completed successfully.
					throw new KeyModificationException("Exception occur due to previous offline ECTag migration does not completed successfully");
				}		
				DataAccess.delete(new DeleteQueryImpl("ECMStatus"));
                ECTagModifierUtil.enableOnlineMigration(false);
			}			
		}
	}
	
	/**
	 * True when at least one Service row is named ECTagMigrationService.
	 */
	private boolean isOnlineMigrationConfigured() throws DataAccessException {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Service"));
		selectQuery.addSelectColumn(Column.getColumn("Service", "SERVICE_ID"));
		Criteria criteria = new Criteria(Column.getColumn("Service", "SERVICE_NAME"), "ECTagMigrationService", 0);
	    selectQuery.setCriteria(criteria);
	    DataObject dataObject = DataAccess.get(selectQuery);
		return !dataObject.isEmpty();
	}
}

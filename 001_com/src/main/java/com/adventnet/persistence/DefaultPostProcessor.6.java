package com.adventnet.persistence;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.migration.ConfigurationUpdater;
import com.adventnet.persistence.migration.DDChangeListener;
import com.adventnet.persistence.migration.ExtendedDDAggregator;
import com.adventnet.persistence.migration.MigrationUtil;
import com.adventnet.tools.update.PrePostProcessInterface;
import com.zoho.framework.utils.FileUtils;
import com.zoho.update.state.StateKeeper;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class DefaultPostProcessor implements PrePostProcessInterface
{
    private static final Logger LOGGER = Logger.getLogger(DefaultPostProcessor.class.getName());
    protected static String backUpDir = null;
    private static boolean isRevertPatchFailed = false;
    private Properties ppmProperties = new Properties();
    private File backupPersistenceFile = null; 
    private File existingPersistenceFile = null; 
    private static boolean isPersistenceDDModified = false;
    private static String defaultConfigurationUpdator = null;
    protected static String ddXMLDefaultListener = null;

    /**
     * Builds a map of table name to column name to status for audit rows matched by the STATUS
     * criteria. An empty result gives an empty map. Duplicate table and column rows have their
     * statuses summed.
     */
    private static HashMap<String, HashMap<String, Integer>> checkPreviousMigrationStatus(TableDefinition auditTable, int status) throws Exception
    {
        HashMap<String,HashMap<String, Integer>> tableStatus = new HashMap<>();
        SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable(auditTable.getTableName()));
        selectQuery.addSelectColumn(Column.getColumn(auditTable.getTableName(), "TABLENAME"));
        selectQuery.addSelectColumn(Column.getColumn(auditTable.getTableName(), "COLUMNNAME"));
	 selectQuery.addSelectColumn(Column.getColumn(auditTable.getTableName(), "STATUS"));
	
        Criteria cri = new Criteria(Column.getColumn(auditTable.getTableName(), "STATUS"),status,7);
        selectQuery.setCriteria(cri);
        DataObject dataObject = DataAccess.get(selectQuery);
        Iterator iterator = (dataObject.getRows(auditTable.getTableName()));
        while(iterator.hasNext())
        {
            Row row = (Row)iterator.next();
            String tableName = (String)row.get("TABLENAME");
            String columnName = (String)row.get("COLUMNNAME"); 
            HashMap<String, Integer> columnStatus = new HashMap<>();
	     columnStatus.put(columnName, row.getInt("STATUS"));
	     // The first row of a table stores its own map. Later rows merge into that map.
	     if(!tableStatus.containsKey(tableName)){
		    tableStatus.put(tableName, columnStatus);
	     } else {
		    HashMap<String, Integer> existingColumnStatus = tableStatus.get(tableName);
		    columnStatus.forEach((mergeCol, merStatus) -> existingColumnStatus.merge(mergeCol, merStatus, Integer::sum));
	     }
        }
        return tableStatus;
    }
    
    private void revertModuleChanges(String moduleXMLPath) throws Exception
    {
        // SB_Applications entries are reverted before the module order.
        updateSBDO(moduleXMLPath);
        LOGGER.info("Updating SB_Applications Table started as exception occurred completed....");
        revertModuleOrder(moduleXMLPath);
		LOGGER.info("Updating ModuleOrder started as exception occurred completed....");
    }
    
    private void revertDoubleQuotesColumnNames() throws Exception
    {
        // Runs only for MSSQL, and only when the rename was recorded in StateKeeper. A failure is
        // logged and rethrown.
        if(PersistenceInitializer.getConfigurationValue("DBName").equalsIgnoreCase("mssql"))
        {
            try
            {
                if (StateKeeper.isSet("MSSQL_DOUBLE_QUOTES_COLUMNS_RENAMED"))
                {
                    LOGGER.info("Invoking MssqlDoubleQuotesColumnsMigrationHandler.revertColumnNames() API.");
                    MssqlDoubleQuotesColumnsMigrationHandler.revertColumnNames();
                    LOGGER.info("Double quotes column names reverted.");
                }
                else
                {
                    LOGGER.info("Double quotes columns are not renamed. So, skipped revert.");
                }
            }
            catch(Exception e)
            {
                LOGGER.log(Level.SEVERE, "Double quotes columns revert failed.");
                throw e;
            }
        }
    }

    @Override
    public void revertPatch(Properties properties) throws Exception
    {
    	// udt_digest files are restored before the DB checkpoint check, so they come back even
    	// when the rest of the revert is skipped. listFiles returns null when the directory is
    	// missing.
    	File backupUDTConfDir = Paths.get(UpdateManagerUtil.getBackUpDir(), "conf", "udt_digest").toFile();
    	File[] udtFileslist = backupUDTConfDir.listFiles();
    	if (udtFileslist != null) {
    		LOGGER.log(Level.INFO, "Files exists in udt_digest.");
    		for ( File file : udtFileslist) {
    			LOGGER.log(Level.INFO, "Reverting file :: {0}", file);
    			Files.copy(file.toPath() , Paths.get(System.getProperty("server.home", "."),"conf", "udt", file.getName()) , StandardCopyOption.REPLACE_EXISTING);
    		}
    	}
        //If DBcheckpoint is handled, no need to do the rest.
        if (UpdateManagerUtil.isDBCheckpointHandled()) {
            LOGGER.log(Level.INFO, "DefaultPostProcessor :: Revert implementation is skipped due to DB backup restore feature enabled.");
            return;
        }
     String serverHome = System.getProperty("server.dir");
     Path existingModuleXMLPath = Paths.get(serverHome , "conf" , "module.xml");
     Path backupModuleXMLPath = Paths.get(serverHome, UpdateManagerUtil.getBackUpDir(), "conf", "module.xml");
     // Prefers the backed-up module.xml and falls back to the current one.
     String moduleXMLPath = (backupModuleXMLPath.toFile().exists()) ? backupModuleXMLPath.toString() : existingModuleXMLPath.toString();

        try {
            LOGGER.log(Level.INFO, "Entering Into :: DefaultPostProcessor :: revertPatch");
            ppmProperties.putAll(properties);

            // Turned back on only at the end of the normal revert path. The early-return paths
            // leave it off.
            if (StateKeeper.isSet("CONCURRENT_MODULE_POPULATION_ENABLED")) {
                ConcurrentStartupUtil.setConcurrentModulePopulation(false);
            }

            // When module.xml or DD installation failed, only the module entries, and for a DD
            // failure the double-quoted column names, are reverted before returning.
            if (System.getProperty("MODULE_XML_INSTALL_FAILURE", "false").equals("true") || System.getProperty("DD_XML_INSTALL_FAILURE", "false").equals("true")) {
                LOGGER.info("Reverting module xml changes a module xml or DDChanges failed started...."); 
                // Always uses the backup path, even when that file does not exist, unlike
                // moduleXMLPath.
                revertModuleChanges(backupModuleXMLPath.toString());
				LOGGER.info("Reverting module xml changes a module xml or DDChanges failed completed....");

                //Revert changes done for double quotes column names.
                if (System.getProperty("DD_XML_INSTALL_FAILURE", "false").equals("true")) {
                    LOGGER.log(Level.INFO, "Reverting Double Quotes column names in ColumnDetails table and meta-data");
                    revertDoubleQuotesColumnNames();
                    LOGGER.log(Level.INFO, "Double Quotes column names revert finished.");

                }
                return;
            }

            if (backupPersistenceFile.exists() && FileUtils.isExistsInJar(backupPersistenceFile.getCanonicalPath(), "com/adventnet/db/persistence/metadata/conf/data-dictionary.xml")
                    && System.getProperty("PERS_DD_XML_CHANGES_DONE", "true").equals("true")) {
                isPersistenceDDModified = isDataDictionaryModified(existingPersistenceFile, backupPersistenceFile, "com/adventnet/db/persistence/metadata/conf/data-dictionary.xml");
            }

            // Install failed midway. This path reverts module, DD and column-name changes but
            // skips DO XML reverts and returns early.
            if (System.getProperty("InstallFailure", "false").equals("true")) {
                loadDynamicValueHandlers();
                LOGGER.log(Level.INFO, "loadDynamicValueHandlers finished");
                LOGGER.log(Level.INFO, "Updating Module changes started.....");
                updateModuleDO(moduleXMLPath, false);
                LOGGER.log(Level.INFO, "Updating Module changes completed.....");
                if(ExtendedDDAggregator.isExtendedDDModified())
                {
                    LOGGER.log(Level.INFO,"reverting extendedDD changes");
                    applyExtendedDDChanges(false);
                    LOGGER.log(Level.INFO,"extendedDD changes applied");
                }
                updateDDs();

                //Revert changes done for double quotes column names.
                LOGGER.log(Level.INFO, "Reverting Double Quotes column names in ColumnDetails table and meta-data");
                revertDoubleQuotesColumnNames();
                LOGGER.log(Level.INFO, "Double Quotes column names revert finished.");

                LOGGER.log(Level.INFO, "updateDDs finished");
                LOGGER.log(Level.INFO, "Going to remove Removed Module Entries");
                updateSBDO(backupModuleXMLPath.toString());
                LOGGER.log(Level.INFO, "Going to remove Removed Module Entries");
                UpdateManagerUtil.showProgressMessage("Reverting DB Level Changes", "Uninstalling post invocation classes" , UpdateManagerUtil.getCurrentCompletedPercentage()+3 , properties);
                LOGGER.log(Level.INFO, "Returning from :: DefaultPostProcessor :: revertPatch");
                return;
            }

            //When module.xml changes are reverted.
            updateModuleDO(moduleXMLPath, false);
            LOGGER.log(Level.INFO, "Reverting of Module XML changes completed before DD changes reverted...");

            if (System.getProperty("DO_XML_CHANGES_DONE", "true").equals("true")) {
                loadDynamicValueHandlers();
                LOGGER.log(Level.INFO, "loadDynamicValueHandlers finished");
                LOGGER.log(Level.INFO, "LoadPersonalities started.");
                loadPersonalities();
                LOGGER.log(Level.INFO, "LoadPersonalities completed.");
                try {
                    // The timeout is set before begin so that it applies to this transaction.
                    int transactionTimeOut = getTransactionTimeoutInSeconds();
                    LOGGER.log(Level.INFO, "Setting do-xml transactionTimeOut in seconds :: {0}", transactionTimeOut);
                    DataAccess.getTransactionManager().setTransactionTimeout(transactionTimeOut);
                    DataAccess.getTransactionManager().begin();
                    updateDOXmls();
                    LOGGER.log(Level.INFO, "updateDOXmls finished");
                    DataAccess.getTransactionManager().commit();
                }
                catch(Exception e) {
                    // All DO XML reverts roll back together. Personalities are unloaded only on
                    // success.
                    DataAccess.getTransactionManager().rollback();
                    LOGGER.log(Level.INFO, "Returning from :: DefaultPostProcessor :: revertPatch :: error occured while reverting DoXml changes.");
                    throw e;
                }
                LOGGER.info("Unloading Personalities.");
                unloadPersonalities();
                LOGGER.info("Unloading Personalities completed.");

                UpdateManagerUtil.showProgressMessage("Reverting DB Level Changes", "Uninstalling post invocation classes" , UpdateManagerUtil.getCurrentCompletedPercentage()+3 , properties);
            }

            if (System.getProperty("DD_XML_CHANGES_DONE", "true").equals("true")) {
                // Extended DD changes are reverted before the main data dictionaries.
                if(ExtendedDDAggregator.isExtendedDDModified())
                {
                    LOGGER.log(Level.INFO,"reverting extendedDD changes");
                    applyExtendedDDChanges(false);
                    LOGGER.log(Level.INFO,"extendedDD changes applied");
                }
                updateDDs();
                LOGGER.log(Level.INFO, "updateDDs finished");
            }

            //Revert changes done for double quotes column names.
            LOGGER.log(Level.INFO, "Reverting Double Quotes column names in ColumnDetails table and meta-data");
            revertDoubleQuotesColumnNames();
            LOGGER.log(Level.INFO, "Double Quotes column names revert finished.");

            updateSBDO(backupModuleXMLPath.toString());
            LOGGER.log(Level.INFO, "Removed Module Entries in revertPatch");

            if (StateKeeper.isSet("CONCURRENT_MODULE_POPULATION_ENABLED")) {
                ConcurrentStartupUtil.setConcurrentModulePopulation(true);
            }

            if (StateKeeper.isSet("DBCredentialsAudit_TABLE_CREATED_IN_TEMPALTE1DB")) {
                dropDBCredTableInTemplate1DB();
            }

            LOGGER.log(Level.INFO, "Returning from :: DefaultPostProcessor :: revertPatch");
        }
        catch(Exception e) {
            // Static, so the failure is visible to every instance for the rest of the run.
            isRevertPatchFailed = true;
            e.printStackTrace();
            throw e;
        }
    }
    public int getTransactionTimeoutInSeconds()
    {
    	return 300;
    }
    private void applyExtendedDDChanges(boolean isInstall) throws Exception
    {
        // Defaults to false when ignore.maxsize is absent.
        boolean ignoreMaxSizeReduction = Boolean.parseBoolean(this.ppmProperties.getProperty("ignore.maxsize", "false"));
        DDChangeListener listener = null;
        // The listener class named in ddXMLDefaultListener is loaded through the thread context
        // class loader.
        listener = (DDChangeListener) Thread.currentThread().getContextClassLoader().loadClass(ddXMLDefaultListener).newInstance();
        if(!isInstall)
        {
            // For install, the listener keeps its default migration type.
            listener.setMigrationType(DDChangeListener.MigrationType.UNINSTALL);
        }
        MigrationUtil.applyExtendedDDChanges(listener, ignoreMaxSizeReduction);
    }

    private void revertConfigChanges() throws Exception
    {
        // Also stores the backup directory in the static field used by updateWrapperConf.
        backUpDir = UpdateManagerUtil.getBackUpDir() ;
        ConfigurationUpdater confUpdater = (ConfigurationUpdater) Thread.currentThread().getContextClassLoader().loadClass(defaultConfigurationUpdator).newInstance();
        // Persistence configuration is reverted before DB parameters.
        confUpdater.revertPersistenceConfChanges(backUpDir);
        confUpdater.revertDBParamsChanges(backUpDir);
    }

    private void copyJRECorrectorScript(Properties properties) throws IOException
    {
        String backupDir = UpdateManagerUtil.getBackUpDir();
        String serverHome = System.getProperty("server.home");
        Path jreMigrationIndicatorFilePath = Paths.get(serverHome, backupDir, "jre_migrated");
        File jreMigrationIndicatorFile = jreMigrationIndicatorFilePath.toFile();
        Path existingShellFilePath = Paths.get(serverHome, "bin", "jreCorrector.sh");
        Path destinationShellFilePath = Paths.get(serverHome, backupDir, "jreCorrector.sh");
        Path existingBatchFilePath = Paths.get(serverHome, "bin", "jreCorrector.bat");
        Path destinationBatchFilePath = Paths.get(serverHome, backupDir, "jreCorrector.bat");
        // The current scripts are copied into the backup directory only when the jre_migrated
        // marker exists there.
        if (jreMigrationIndicatorFile.exists())
        {
            File existingShellFile = existingShellFilePath.toFile();
            if (existingShellFile.exists())
            {
                File destinationShellFile = destinationShellFilePath.toFile();
                LOGGER.log(Level.INFO, "Going to copy \"{0}\" to \"{1}\".", new Object[]{existingShellFile.getCanonicalPath(), destinationShellFile.getCanonicalPath()});
                FileUtils.copyFile(existingShellFile, destinationShellFile);
            }
            File existingBatchFile = existingBatchFilePath.toFile();
            if (existingBatchFile.exists())
            {
                File destinationBatchFile = destinationBatchFilePath.toFile();
                LOGGER.log(Level.INFO, "Going to copy \"{0}\" to \"{1}\".", new Object[]{existingBatchFile.getCanonicalPath(), destinationBatchFile.getCanonicalPath()});
                FileUtils.copyFile(existingBatchFile, destinationBatchFile);
            }
        }
        
        // Checking whether exit code is present in the current, patch and backed-up jreCorrector scripts
        boolean exitCodeLinuxWrapper = false;
        boolean exitCodeInWrapper = false;
        if(isExitCodePresent(existingShellFilePath))
        {
            exitCodeLinuxWrapper = true;
            // The patch script path is relative to the working directory:
            // Patch/<patchversion>/<context>/bin.
            Path backupShellPath = Paths.get("Patch", properties.getProperty("patchversion"), properties.getProperty("context"), "bin", "jreCorrector.sh");
            if(Files.exists(backupShellPath) && !isExitCodePresent(backupShellPath))
            {
                exitCodeLinuxWrapper = false;
            }    
            // An existing backed-up script decides the final value and overrides both the current
            // script and the patch copy. If the current script has no exit code, the flag stays
            // false.
            if(Files.exists(destinationShellFilePath))
            {
                if(isExitCodePresent(destinationShellFilePath))
                {
                    exitCodeLinuxWrapper = true;
                }    
                else    
                {
                    exitCodeLinuxWrapper = false;
                } 
            }   
        }
        if(isExitCodePresent(existingBatchFilePath))   
        {   
            exitCodeInWrapper = true;   
            Path backupBatPath = Paths.get("Patch", properties.getProperty("patchversion"), properties.getProperty("context"), "bin", "jreCorrector.bat");   
            if(Files.exists(backupBatPath) && !isExitCodePresent(backupBatPath))   
            {   
                exitCodeInWrapper = false;   
            }    
            if(Files.exists(destinationBatchFilePath))   
            {   
                if(isExitCodePresent(destinationBatchFilePath))   
                {   
                    exitCodeInWrapper = true;   
                }    
                else    
                {   
                    exitCodeInWrapper = false;   
                }   
            }   
     
        }   
            // The state flags are only ever set here, never cleared.
            if(exitCodeInWrapper)   
            {   
                StateKeeper.set("EXIT_CODE_PRESENT_IN_WRAPPERCONF");   
            }  
            if(exitCodeLinuxWrapper)   
            {   
                StateKeeper.set("EXIT_CODE_PRESENT_IN_WRAPPERLINUXCONF");   
            }  
    }    

    private void updateWrapperConf(File wrapperConfFile, boolean excludeFileEncoding) throws Exception
    {
        if(wrapperConfFile.exists()) 
        {
            String fileName = wrapperConfFile.getName();
			boolean isConfJarPresent = false;
			boolean isFileEncodingPresent = false;
			String ctpKey = null;
			String serverStatsKey = null;
			// Uses the static backUpDir, so it must be set before this method runs;
			// revertConfigChanges sets it. The copy is taken before the file is rewritten.
			File backUpWrapperConfFile = Paths.get(backUpDir.toString(), "wrapperConf", wrapperConfFile.getName()).toFile();
			LOGGER.info("Creating backup of wrapper conf before updating classpath");
			FileUtils.copyFile(wrapperConfFile, backUpWrapperConfFile);
			try (InputStream wrapperStream = new FileInputStream(wrapperConfFile))
			{
				Properties wrapperProps = new Properties();
				wrapperProps.load(wrapperStream);
				Set<Object> wrapperKeys = wrapperProps.keySet();
				List<Integer> cpNum =new ArrayList<>();
				int jaNum = 0;
				for (Object key : wrapperKeys)
				{
					String keyString = (String) key;
					if (keyString.matches("(wrapper.java.classpath.[(0-9)]+$)"))
					{
						// The prefix "wrapper.java.classpath." is 23 characters long, so the rest
						// of the key is its numeric index; for example "wrapper.java.classpath.7"
						// gives 7.
						cpNum.add(Integer.valueOf(keyString.substring(23)));
						String cpValue = wrapperProps.getProperty(keyString);
						if (cpValue.contains("../lib/conf.jar"))
						{
							LOGGER.log(Level.INFO, "Conf.jar entry is already present in {0}", wrapperConfFile.getName());
							isConfJarPresent = true;
						}
					}
					if(Pattern.matches("(wrapper.java.additional.[(0-9)]+$)", keyString))
					{
						// The prefix "wrapper.java.additional." is 24 characters long. Only the
						// highest index is kept, so a new entry can take the next free number.
						int temp = Integer.valueOf(keyString.substring(24));
						jaNum = jaNum > temp ? jaNum : temp;

						String cpValue = wrapperProps.getProperty(keyString);

						// Spaces are removed and the value is lower-cased, so matching ignores
						// case and spacing. For example "-Dfile.encoding = UTF-8" counts as
						// present.
						cpValue = cpValue.replace(" ", "");
						cpValue = cpValue.trim().toLowerCase();
						if(cpValue.contains("-dcheck.tomcatport"))
						{
							// Only the last matching key seen is kept, and Properties gives no
							// fixed iteration order.
							ctpKey = keyString;
						}
						if(cpValue.contains("-dserver.stats"))
						{
							serverStatsKey = keyString;
						}

						if(!excludeFileEncoding)
						{
							cpValue = cpValue.trim().toLowerCase();
							if(cpValue.equals("-dfile.encoding=utf8") || cpValue.equals("-dfile.encoding=utf-8"))
							{
								isFileEncodingPresent = true;
							}
						}
					}
				}
				// With no classpath entries the base is 1, so conf.jar is added as index 2. With
				// entries 1 to 5 it is added as 6.
				int maxCpNum = cpNum.isEmpty() ? 1 : Collections.max(cpNum);

				String presentContent = readFile(wrapperConfFile);
				if(ctpKey != null)
				{
					// Removes the text from the first occurrence of the key up to and including
					// the next newline. If no newline follows, the key is commented out instead.
					int startIndex = presentContent.indexOf(ctpKey);
					int endIndex = presentContent.indexOf("\n", startIndex);

					if(startIndex != -1 && endIndex != -1)
					{
						String content = presentContent.substring(startIndex, endIndex+1);
						presentContent = presentContent.replace(content, "");
					}
					else
					{
						presentContent = presentContent.replace(ctpKey, "#".concat(ctpKey));	
					}

					LOGGER.info("Removed wrapper.java.additional.<n>=-Dcheck.tomcatport property from wrapper.conf");
				}
				if(serverStatsKey != null)
				{
					int startIndex = presentContent.indexOf(serverStatsKey);
					int endIndex = presentContent.indexOf("\n", startIndex);

					if(startIndex != -1 && endIndex != -1)
					{
						String content = presentContent.substring(startIndex, endIndex+1);
						presentContent = presentContent.replace(content, "");
					}
					else
					{
						presentContent = presentContent.replace(serverStatsKey, "#".concat(serverStatsKey));	
					}
					LOGGER.info("Removed wrapper.java.additional.<n>=-Dserver.stats property from wrapper.conf");
				}
				
				StringBuilder cpAdd = new StringBuilder(presentContent);
				
				if (!isConfJarPresent) 
				{
					cpAdd.append("\n");
					cpAdd.append("wrapper.java.classpath."+String.valueOf(++maxCpNum)+"=../lib/conf.jar");
				}

				
				if(!excludeFileEncoding)
				{
					if(!isFileEncodingPresent)
					{
						cpAdd.append("\n");

						// With no additional entries the encoding argument becomes index 1.
						// Otherwise it is one above the highest, so a highest index of 12 gives
						// 13.
						String fileEncodingProperty = "wrapper.java.additional."+(jaNum == 0 ? "1" : ++jaNum)+"=-Dfile.encoding=UTF-8";

						cpAdd.append(fileEncodingProperty);
						LOGGER.log(Level.INFO, "Going to include {0} in {1}", new Object[]{fileEncodingProperty, fileName});
					}
					else
					{
						LOGGER.log(Level.INFO, "Skipping including File Encoding java additional arg in wrapper conf as it is present already");
					}
				}
				
				// The Java Service Wrapper reads lines starting with "#include" as include
				// directives, not comments. The check runs on the text after removals and adds the
				// line only once.
				String frameworkConfKeyword = "#include.required ../conf/framework_"+fileName;
				if(!presentContent.contains(frameworkConfKeyword))
				{
					cpAdd.append("\n");
					cpAdd.append(frameworkConfKeyword);
				}

				writeIntoFile( wrapperConfFile, new String(cpAdd));
			}
			
			// Marks which wrapper file was updated. Files with other names set no flag.
			if(wrapperConfFile.getName().equals("wrapper.conf"))
			{
				StateKeeper.set("WRAPPERCONF_UPDATED_IN_DEFAULTPOSTPROCESSOR");
			}
			else if(wrapperConfFile.getName().equals("wrapper_linux.conf"))
			{
				StateKeeper.set("WRAPPERLINUXCONF_UPDATED_IN_DEFAULTPOSTPROCESSOR");
			}
        }
        else
        {
            LOGGER.log(Level.INFO, "{0} is not present in the location {1}, hence skipping the updation", new Object[] { wrapperConfFile.getName(), wrapperConfFile.getAbsolutePath()});
        }
    }
	
	
}

package com.adventnet.persistence;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.migration.DDChangeListener;
import com.adventnet.persistence.migration.DDLChanges;
import com.adventnet.persistence.migration.DOXMLChangeListener;
import com.adventnet.persistence.migration.DataDictionariesInfo;
import com.adventnet.persistence.migration.MigrationUtil;
import com.adventnet.persistence.personality.PersonalityConfigurationUtil;
import com.adventnet.persistence.xml.DynamicValueHandlerRepositry;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.tools.update.PrePostProcessInterface;
import com.zoho.migration.TableLevelConfigurationHandlerUtil;
import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultPostProcessor implements PrePostProcessInterface
{
    private static final Logger LOGGER = Logger.getLogger(DefaultPostProcessor.class.getName());
    /**
     * Read by updateDDs for the ignore.maxsize key; empty unless filled elsewhere.
     */
    private Properties ppmProperties = new Properties();
    private File backupPersistenceFile = null;
    private File existingPersistenceFile = null;
    /**
     * Static, so the value is shared by every instance. It gates both the persistence data
     * dictionary apply and revert steps.
     */
    private static boolean isPersistenceDDModified = false;
    /**
     * Fully qualified class names, loaded reflectively by updateDDs and updateDOXmls respectively.
     */
    protected static String ddXMLDefaultListener = null;
    protected static String doXMLDefaultListener = null;

    /** 
     * Method used to update the SB_Applications table.
     * 
     * @throws Exception
     */
    protected void updateSBDO(String moduleXMLPath) throws Exception
    {
        SelectQuery sq = new SelectQueryImpl(new Table("SB_Applications"));
        sq.addSelectColumn(new Column(null, "*"));
        sq.addJoin(new Join("SB_Applications", "TableDetails", new String[] {"APPL_ID"}, new String[] {"APPL_ID"}, 1));
        DataObject sbDO = DataAccess.get(sq);
        Iterator iter = sbDO.getRows("SB_Applications");
        while (iter.hasNext()) {
            Row sbRow = (Row) iter.next();
            Row tabDetRow = sbDO.getRow("TableDetails", sbRow);
            // Only SB_Applications rows with no matching TableDetails row are deleted; each delete
            // is a separate DataAccess call.
            if (tabDetRow == null) {
                LOGGER.log(Level.INFO, "Deleting dummy SB_Applications row {0}", sbRow);
                DataAccess.delete(sbRow);
            }
        }

        // Module cleanup runs only after the SB_Applications rows are pruned.
        clearRemovedModules(moduleXMLPath);
    }

    /** 
     * Method used to clear the removed module entries.
     * 
     * @throws Exception
     */
    protected void clearRemovedModules(String moduleXMLPath) throws Exception
    {
        File moduleXMLFile = new File(moduleXMLPath);
        // If module.xml is missing, no Module entry is deleted.
        if (moduleXMLFile.exists()) {
            DataObject dbModuleDO = DataAccess.get("Module", (Criteria) null);
            DataObject XMLModuleDO = Xml2DoConverter.transform(moduleXMLFile.toURI().toURL());
            Iterator it = dbModuleDO.getRows(null);
            while (it.hasNext()) {
                Row dbModuleEntryRow = (Row) it.next();
                String moduleName = (String) dbModuleEntryRow.get("MODULENAME");
                Row xmlModuleEntryRow = XMLModuleDO.getRow("Module", new Criteria(new Column("Module", "MODULENAME"), moduleName, 0));
                if (xmlModuleEntryRow == null) {
                    LOGGER.log(Level.INFO, "Deleting \"{0}\" entry from Module table.", moduleName);
                    // The delete goes to the database by MODULENAME, not through the fetched
                    // DataObject.
                    DataAccess.delete(new Criteria(new Column("Module", "MODULENAME"), moduleName, 0));
                }
            }
        }
    }

    /**
     *  Method used to update the persistence data dictionary.
     *
     * @param isInstall
     * @throws Exception
     */
    protected void updatePersistenceDD(boolean isInstall, boolean ignoreMaxSizeReduction, DDChangeListener listener) throws Exception {
        // backupPersistenceFile and existingPersistenceFile must be non-null here, or
        // getCanonicalPath throws a NullPointerException. Both URLs point at the same entry inside
        // the two jars.
        String newJarUrlString = "jar:file:" + existingPersistenceFile.getCanonicalPath() + "!/com/adventnet/db/persistence/metadata/conf/data-dictionary.xml";
        String oldJarUrlString = "jar:file:" + backupPersistenceFile.getCanonicalPath() + "!/com/adventnet/db/persistence/metadata/conf/data-dictionary.xml";
        URL oldPersistenceDD = new URL(oldJarUrlString);
        URL newPersistenceDD = new URL(newJarUrlString);
        // Install diffs backup (old) against existing (new); the else branch swaps them to go back
        // to the backup state.
        if (isInstall) {
            DataDictionariesInfo dataDictionariesInfo = new DataDictionariesInfo(new URL[]{oldPersistenceDD},new URL[]{newPersistenceDD});
            dataDictionariesInfo.setDDLOperationType(DDLChanges.DDLOperationType.INSTALL);
            if(ignoreMaxSizeReduction) {
                dataDictionariesInfo.ignoreMaxSizeReductionOnRevert();
            }
            MigrationUtil.applyDDLChanges(dataDictionariesInfo,listener);
        } else {
            DataDictionariesInfo dataDictionariesInfo = new DataDictionariesInfo(new URL[]{newPersistenceDD},new URL[]{oldPersistenceDD});
            dataDictionariesInfo.setDDLOperationType(DDLChanges.DDLOperationType.REVERT);
            if(ignoreMaxSizeReduction) {
                dataDictionariesInfo.ignoreMaxSizeReductionOnRevert();
            }
            MigrationUtil.applyDDLChanges(dataDictionariesInfo,listener);
        }
    }

    /**
     * Applies module data dictionary changes on install or reverts them on uninstall, with the
     * persistence data dictionary handled before (install) or after (uninstall). A failure in one
     * step undoes the other step before rethrowing.
     */
    public void updateDDs() throws Exception {
        LOGGER.log(Level.INFO, "UpdateDDs called:::::: ");
        DDChangeListener listener = null;
        // ddXMLDefaultListener must name a class with a no-arg constructor that the context class
        // loader can load. A fresh listener is created on every call.
        listener = (DDChangeListener)Thread.currentThread().getContextClassLoader().loadClass(ddXMLDefaultListener).newInstance();
        // Index 0 must hold the old data dictionary URLs and index 1 the new ones. Position i in
        // each array is passed as given.
        List[] changedDDs = getChangedDDs();
        // The DD URLS are expected in the below mentioned exact order
        List<URL> oldDDs = changedDDs[0];
        List<URL> newDDs = changedDDs[1];
        URL[] oldDDsArray = new URL[oldDDs.size()];
        URL[] newDDsArray = new URL[newDDs.size()];
        for(int i=0; i<oldDDs.size() ; i++)
        {
            LOGGER.log(Level.INFO, "Old DD File {0} --> {1}", new Object[]{i, oldDDs.get(i).toString()});
            oldDDsArray[i] = oldDDs.get(i);
        }
        for(int j=0; j<newDDs.size(); j++)
        {
            LOGGER.log(Level.INFO, "New DD File {0} --> {1}", new Object[]{j, newDDs.get(j).toString()});
            newDDsArray[j] = newDDs.get(j);
        }
        // Any value other than "true" (case-insensitive), or a missing key, gives false.
        boolean ignoreMaxSizeReduction = Boolean.parseBoolean(ppmProperties.getProperty("ignore.maxsize","false"));
        LOGGER.log(Level.INFO, "Ignore Max-size reduction on Install-failure or Uninstall time : {0}",ignoreMaxSizeReduction);

        if (UpdateManagerUtil.isInstall()) {
            listener.setMigrationType(DDChangeListener.MigrationType.INSTALL);
            if (DefaultPostProcessor.isPersistenceDDModified) {
                LOGGER.log(Level.INFO,"Updating Persistence DD changes started.....");
                updatePersistenceDD(true,ignoreMaxSizeReduction,listener);
                // This flag is set only after the persistence data dictionary update returns
                // without an exception.
                System.setProperty("PERS_DD_XML_CHANGES_DONE", "true");
                LOGGER.log(Level.INFO,"Updating Persistence DD changes completed.....");
            }

            try {
                // Nothing is migrated when both lists are empty; the persistence data dictionary
                // step above still runs.
                if (!oldDDs.isEmpty() || !newDDs.isEmpty()) {
                    LOGGER.log(Level.INFO,"Updating DD changes started.....");
                    DataDictionariesInfo dataDictionariesInfo = new DataDictionariesInfo(oldDDsArray,newDDsArray);
                    if(ignoreMaxSizeReduction) {
                        dataDictionariesInfo.ignoreMaxSizeReductionOnRevert();
                    }
                    MigrationUtil.applyDDLChanges(dataDictionariesInfo,listener);
                    LOGGER.log(Level.INFO,"Updating DD changes completed.....");
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The listener is switched to UNINSTALL before undoing the persistence data
                // dictionary, so it is told that the next changes are a revert. If that revert
                // itself throws, its exception replaces the original one.
                listener.setMigrationType(DDChangeListener.MigrationType.UNINSTALL);
                if (DefaultPostProcessor.isPersistenceDDModified) {
                    LOGGER.log(Level.INFO,"Exception occured while updating DD changes, reverting Persistence DD changes started .......");
                    updatePersistenceDD(false,ignoreMaxSizeReduction,listener);
                    LOGGER.log(Level.INFO,"Reverting Persistence DD changes completed.....");
                }
                // The exception is rethrown so the caller sees the install as failed, even after
                // the revert.
                throw  e;
            }

        } else {
            listener.setMigrationType(DDChangeListener.MigrationType.UNINSTALL);
            try{
                if (!oldDDs.isEmpty() || !newDDs.isEmpty()) {
                    LOGGER.log(Level.INFO,"Updating DD changes started.....");
                    // Uninstall passes the arrays swapped, so the installed data dictionaries are
                    // treated as the old state and the backed-up ones as the target. The REVERT
                    // operation type is set only when ignore.maxsize is true.
                    DataDictionariesInfo dataDictionariesInfo = new DataDictionariesInfo(newDDsArray,oldDDsArray);
                    if(ignoreMaxSizeReduction){
                        dataDictionariesInfo.ignoreMaxSizeReductionOnRevert();
                        dataDictionariesInfo.setDDLOperationType(DDLChanges.DDLOperationType.REVERT);
                    }
                    MigrationUtil.applyDDLChanges(dataDictionariesInfo, listener);
                    LOGGER.log(Level.INFO,"Updating DD changes completed.....");
                }
            } catch (Exception e){
                e.printStackTrace();
                throw  e;
            }
            // On uninstall, the persistence data dictionary is reverted only after the module data
            // dictionaries. On install it is applied before them, so uninstall runs in reverse
            // order.
            if (DefaultPostProcessor.isPersistenceDDModified) {
                try{
                    LOGGER.log(Level.INFO,"Updating Persistence DD changes started.....");
                    updatePersistenceDD(false,ignoreMaxSizeReduction,listener);
                    System.setProperty("PERS_DD_XML_CHANGES_DONE", "true");
                    LOGGER.log(Level.INFO,"Updating Persistence DD changes completed.....");
                }catch (Exception e){
                    e.printStackTrace();
                    // Reverting the persistence data dictionary failed after the module data
                    // dictionaries were already reverted, so those are re-applied in the install
                    // direction (old to new) with an INSTALL listener. The original exception is
                    // then rethrown.
                    listener.setMigrationType(DDChangeListener.MigrationType.INSTALL);
                    if (!oldDDs.isEmpty() || !newDDs.isEmpty()) {
                        LOGGER.log(Level.INFO,"Exception occured while updating Persistence DD changes, reverting DD changes and module changes started.......");
                        DataDictionariesInfo dataDictionariesInfo = new DataDictionariesInfo(oldDDsArray,newDDsArray);
                        if(ignoreMaxSizeReduction) {
                            dataDictionariesInfo.ignoreMaxSizeReductionOnRevert();
                        }
                        MigrationUtil.applyDDLChanges(dataDictionariesInfo,listener);
                    }
                    throw e;
                }
            }
        }
    }

    /**
     * Method used to revert the module order in the Module table to the order given in the module.xml.
     *
     * @param moduleXmlPath
     */
    private void revertModuleOrder(String moduleXmlPath) throws Exception {
        File f = new File(moduleXmlPath);
        if (f.exists()) {
            DataObject moduleDO = DataAccess.get("Module",(Criteria) null);
            LOGGER.log(Level.FINE, "moduleDO In RevertModuleOrder:: {0}",moduleDO);
            DataObject moduleXMLDO = Xml2DoConverter.transform(moduleXmlPath);
            LOGGER.log(Level.FINE, "moduleXMLDO In RevertModuleOrder:: {0}",moduleXMLDO);
            Iterator moduleIterator = moduleXMLDO.getRows(null);
            while(moduleIterator.hasNext())
            {
                Row moduleXMLRow = (Row)moduleIterator.next();
                Row moduleRow = moduleDO.getRow("Module",new Criteria(new Column("Module","MODULENAME"),moduleXMLRow.get("MODULENAME"),0));
                // Modules in the XML but not in the database are skipped. Database modules absent
                // from the XML keep their order.
                if (moduleRow != null)
                {
                    // MODULEORDER is parsed from its string form, so a non-numeric value throws
                    // NumberFormatException.
                    int moduleOrderInXml = new Integer(moduleXMLRow.get("MODULEORDER").toString());
                    int moduleOrder = new Integer(moduleRow.get("MODULEORDER").toString());
                    if (moduleOrderInXml != moduleOrder)
                    {
                        moduleRow.set("MODULEORDER",moduleOrderInXml);
                        moduleDO.updateRow(moduleRow);
                    }
                }
            }
            LOGGER.log(Level.INFO, "Updating the modified moduleDO In RevertModuleOrder:: {0}",moduleDO);
            // A single update writes every changed row; it runs even when no order changed.
            DataAccess.update(moduleDO);
        }
    }

    /**
     * Method used to load only new module dynamic-value-handlers XML.
     *
     * @throws Exception
     */
    protected void loadNewModuleDynamicValueHandlers() throws Exception {
        Path backupModuleXMLPath = Paths.get(System.getProperty("server.dir"), UpdateManagerUtil.getBackUpDir(), "conf", "module.xml");
        // Without a backup module.xml, no handler file is loaded.
        if (!backupModuleXMLPath.toFile().exists()) {
            return;
        }
        Path existingModuleXMLPath = Paths.get(System.getProperty("server.dir"), "conf", "module.xml");
        DataObject backmodulesDO = Xml2DoConverter.transform(backupModuleXMLPath.toUri().toURL());
        DataObject newmodulesDO = Xml2DoConverter.transform(existingModuleXMLPath.toUri().toURL());

        Iterator newModulesIterator = newmodulesDO.getRows("Module");
        while (newModulesIterator.hasNext()) {
            Row moduleRow = (Row) newModulesIterator.next();
            String moduleName = (String) moduleRow.get("MODULENAME");
            Row backupModuleRow = backmodulesDO.getRow("Module", new Criteria(new Column("Module", "MODULENAME"), moduleName, 0));
            // Only modules absent from the backup module.xml get their dynamic-value-handlers.xml
            // parsed. Handlers of existing modules are not reloaded here, and a missing handler
            // file is skipped.
            if (backupModuleRow == null) {
                Path dvhPath = Paths.get(System.getProperty("server.dir"), "conf", moduleName, "dynamic-value-handlers.xml");
                if (dvhPath.toFile().exists()){
                    DynamicValueHandlerRepositry dvhrep = new DynamicValueHandlerRepositry();
                    dvhrep.parse(dvhPath.toUri().toURL());
                }
            }
        }
    }

    /**
     * Method is used for loading the dynamic value handlers of all modules.
     *
     * @throws Exception
     */
    protected void loadDynamicValueHandlers() throws Exception {
        UpdateManagerUtil.loadAllDVH();
    }

    /**
     * Method is used for loading module personalities.
     *
     * @throws Exception
     */
    protected void loadPersonalities() throws Exception {
        UpdateManagerUtil.loadPersonalities();
    }

    /**
     * Method is used for unloading all personalities.
     */
    protected void unloadPersonalities() {
        PersonalityConfigurationUtil.unloadAllPersonalities();
    }

    /**
     * Method is used for applying or reverting the modules' do xml changes.
     *
     * @throws Exception
     */
    public void updateDOXmls() throws Exception {

        String serverHome = System.getProperty("server.dir");
        // The table-level handler map is registered before the listener is created and before any
        // do-xml change is applied.
        TableLevelConfigurationHandlerUtil.setTableLevelConfigurationHandlerMap(getTableLevelConfigurationHandlerMap());
        DOXMLChangeListener doXmlChangeListener = (DOXMLChangeListener)Thread.currentThread().getContextClassLoader().loadClass(doXMLDefaultListener).newInstance();

        if (UpdateManagerUtil.isInstall()) {
            // module.xml in backup folder
            Path backUpModuleXMLPath = Paths.get(serverHome, UpdateManagerUtil.getBackUpDir(), "conf", "module.xml");
            File backUpModuleXMLFile = backUpModuleXMLPath.toFile();
            DataObject backUPModuleDO = null;
            if (backUpModuleXMLFile.exists()) {
                backUPModuleDO = Xml2DoConverter.transform(backUpModuleXMLFile.toURI().toURL());
            }
            //Populate newly added module's do-xml's entries in DB
            Path existingModuleXMLPath = Paths.get(serverHome, "conf", "module.xml");
            DataObject existingXMLModuleDO = Xml2DoConverter.transform(existingModuleXMLPath.toString());
            Iterator it = existingXMLModuleDO.getRows("Module");
            while (it.hasNext()) {
                Row xmlModuleRow = (Row) it.next();
                String moduleName = (String) xmlModuleRow.get("MODULENAME");
                // Without a backup module.xml, backUPModuleDO stays null. Every module then skips
                // the new-module check and falls through to the conf-files.xml test or
                // applyDOChanges.
                if (backUpModuleXMLFile.exists()) {
                    Row backUpModuleRow = backUPModuleDO.getRow("Module", new Criteria(Column.getColumn("Module", "MODULENAME"), moduleName, 0));
                    if (backUpModuleRow == null) {
                        //newly added module
                        LOGGER.log(Level.INFO,"Going to populate do-xml's entries of newly added \"{0}\" module in DB.", moduleName);
                        Path confFilesXmlPath = Paths.get(serverHome, "conf", moduleName, "conf-files.xml");
                        MigrationUtil.populateDOXMLFiles(confFilesXmlPath.toFile(), moduleName, doXmlChangeListener);
                        continue;
                    }
                }

                Path backUpConfFilesPath = Paths.get(serverHome, UpdateManagerUtil.getBackUpDir(), "conf", moduleName, "conf-files.xml");
                // A conf-files.xml listed in the PPM but absent from the backup means do-xmls were
                // newly added to an existing module, so the whole file is populated rather than
                // diffed.
                if (UpdateManagerUtil.isExistInPPM("conf/" + moduleName + "/conf-files.xml")
                        && !backUpConfFilesPath.toFile().exists()) {
                    //newly added do-xml's to the existing module
                    LOGGER.log(Level.INFO,"Going to populate existing \"{0}\" module's newly added do-xmls's entries in DB." , moduleName);
                    Path confFilesXmlPath = Paths.get(serverHome, "conf", moduleName, "conf-files.xml");
                    MigrationUtil.populateDOXMLFiles(confFilesXmlPath.toFile(), moduleName, doXmlChangeListener);
                    continue;
                }

                //changes only to the existing do-xml's
                Path existingModuleDir = Paths.get(serverHome, "conf", moduleName);
                Path backupModuleDir = Paths.get(serverHome, UpdateManagerUtil.getBackUpDir(), "conf", moduleName);
                // Argument order is backup directory first, then existing; revertDOChanges in the
                // uninstall branch uses the same order.
                MigrationUtil.applyDOChanges(backupModuleDir.toString(), existingModuleDir.toString(), doXmlChangeListener);
            }

            //Delete removed module's do-xml's entries from DB.

            if (backUpModuleXMLFile.exists()) {
                Iterator iterator = backUPModuleDO.getRows("Module");
                while (iterator.hasNext()) {
                    Row backUpModuleRow = (Row) iterator.next();
                    String moduleName = (String) backUpModuleRow.get("MODULENAME");
                    Row existingModuleRow = existingXMLModuleDO.getRow("Module", new Criteria(Column.getColumn("Module", "MODULENAME"), moduleName, 0));
                    if (existingModuleRow == null) {
                        LOGGER.log(Level.INFO, "Going to delete removed \"{0}\" module's do-xml's entries from DB.", moduleName);
                        Path existingModuleDir = Paths.get(serverHome, "conf", moduleName);
                        Path backupModuleDir = Paths.get(serverHome, UpdateManagerUtil.getBackUpDir(), "conf", moduleName);
                        MigrationUtil.removeDOXMLFiles(existingModuleDir.toString(), backupModuleDir.toString(), doXmlChangeListener, true);
                    }
                }
            }
        } else { // Uninstall Operation
            Path existingModuleXMLPath = Paths.get(serverHome, "conf", "module.xml");
            DataObject existingXMLModuleDO = Xml2DoConverter.transform(existingModuleXMLPath.toString());
            Path backUpModuleXmlPath = Paths.get(serverHome, UpdateManagerUtil.getBackUpDir(), "conf", "module.xml");
            File backUpModuleFile = backUpModuleXmlPath.toFile();
            DataObject backUpModuleXMLDO = null;
            if (backUpModuleFile.exists()) {
                backUpModuleXMLDO = Xml2DoConverter.transform(backUpModuleFile.toURI().toURL());
            }

            // Modules are processed in reverse order of module.xml

            ListIterator li = getListIterator(existingXMLModuleDO.getRows("Module"));
            while (li.hasPrevious()) {
                Row existingModuleRow = (Row) li.previous();
                String moduleName = (String) existingModuleRow.get("MODULENAME");
                if (backUpModuleFile.exists()) {

                    Row backUpModuleRow = backUpModuleXMLDO.getRow("Module", new Criteria(Column.getColumn("Module", "MODULENAME"), moduleName, 0));
                    // A module present now but absent from the backup was added by the install, so
                    // its do-xml entries are removed.
                    if (backUpModuleRow == null) {
                        LOGGER.log(Level.INFO, "Going to delete removed \"{0}\" module's do-xml's entries from DB.", moduleName);
                        Path existingModuleDir = Paths.get(serverHome, "conf", moduleName);
                        Path backupModuleDir = Paths.get(serverHome, UpdateManagerUtil.getBackUpDir(), "conf", moduleName);
                        MigrationUtil.removeDOXMLFiles(existingModuleDir.toString(), backupModuleDir.toString(), doXmlChangeListener,false);
                        continue;
                    }
                }

                Path backUpConfFilesPath = Paths.get(serverHome, UpdateManagerUtil.getBackUpDir(), "conf", moduleName, "conf-files.xml");
                if (UpdateManagerUtil.isExistInPPM("conf/" + moduleName + "/conf-files.xml")
                        && !backUpConfFilesPath.toFile().exists()) {
                    LOGGER.log(Level.INFO, "Going to delete existing \"{0}\" module's do-xmls's entries from DB. There were added during installation." ,moduleName);
                    Path existingModuleDir = Paths.get(serverHome, "conf", moduleName);
                    Path backupModuleDir = Paths.get(serverHome, UpdateManagerUtil.getBackUpDir(), "conf", moduleName);
                    MigrationUtil.removeDOXMLFiles(existingModuleDir.toString(), backupModuleDir.toString(), doXmlChangeListener,false);
                    continue;
                }

                // Revering changes only to the existing module's do-xmls
                Path existingModuleDir = Paths.get(serverHome, "conf", moduleName);
                Path backupModuleDir = Paths.get(serverHome, UpdateManagerUtil.getBackUpDir(), "conf", moduleName);
                MigrationUtil.revertDOChanges(backupModuleDir.toString(), existingModuleDir.toString(), doXmlChangeListener);
            }

            // Modules removed by the installation are only reported; their do-xml files are not populated
            if (backUpModuleFile.exists()) {
                ListIterator listIterator = getListIterator(backUpModuleXMLDO.getRows("Module"));
                while (listIterator.hasPrevious()) {
                    Row backUpModuleRow = (Row) listIterator.previous();
                    String moduleName = (String) backUpModuleRow.get("MODULENAME");
                    Row existingModuleRow = existingXMLModuleDO.getRow("Module", new Criteria(Column.getColumn("Module", "MODULENAME"), moduleName, 0));
                    if (existingModuleRow == null) {
                        LOGGER.log(Level.WARNING,"\"{0}\" module's table configurations were not populted in DB. So skipping \"{0}\" module's do-xml files population.", moduleName);
                    }
                }
            }
        }
    }

    /**
     * Drains the iterator into a list and returns a list iterator positioned past the last row, so
     * hasPrevious/previous walk rows from last to first. An empty iterator gives one whose
     * hasPrevious is false at once.
     */
    private static ListIterator getListIterator(Iterator it) {
        List<Row> rows = new ArrayList<>();
        while (it.hasNext()) {
            Row r = (Row) it.next();
            rows.add(r);
        }
        return rows.listIterator(rows.size());
    }

    /**
     * Method used to update non do-xml XML files.  Override this method
     * if the application has any XML file which is not has the <tt>do</tt> extension and needs to
     * updated under migration.
     *
     * @throws Exception
     */
    public void updateNonDOXmls() throws Exception {
    }

    /**
     * Method used to update non xml files.  Override this method if the application has any conf
     * file which is not a <tt>xml</tt> file and need to updated under migration.
     *
     * @throws Exception
     */
    public void updateConfFiles() throws Exception {
    }

    /**
     * Method used to update the property files in the application home.  The property files is a
     * general name for all configuration name-value pair files. These includes usually
     * <tt>.properties</tt>, <tt>.conf</tt>, <tt>.config</tt> files etc.
     *
     * @throws Exception
     */
    public void updatePropertyFiles() throws Exception {
    }

    @Override
    public int  preInstall(Properties p) throws Exception {
        updateUDTFileDigest(p);
        // Always returns 1 once the digest update returns; exceptions propagate to the caller.
        return 1;
    }

    public void updateUDTFileDigest(Properties p) throws Exception {
        // This path is built from server.home, not server.dir. The backup path is used as returned
        // by getBackUpDir, without a server directory prefix.
        File udtConfDir = Paths.get(System.getProperty("server.home"), "conf", "udt").toFile();
        File backupConfDir = Paths.get(UpdateManagerUtil.getBackUpDir(), "conf").toFile();
        modifyUDTDigest(udtConfDir, backupConfDir);
    }
}

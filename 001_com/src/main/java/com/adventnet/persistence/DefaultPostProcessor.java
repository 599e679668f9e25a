package com.adventnet.persistence;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ElementTransformer;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.migration.DDChangeListener;
import com.adventnet.persistence.migration.MigrationUtil;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.tools.update.PrePostProcessInterface;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import javax.xml.parsers.ParserConfigurationException;
import org.xml.sax.SAXException;

public class DefaultPostProcessor implements PrePostProcessInterface {

	private static final java.util.logging.Logger LOGGER = java.util.logging.Logger
			.getLogger(DefaultPostProcessor.class.getName());
	protected static String backUpDir = null;

	private static final String CONFIG_CHANGES_FAILURE = "CONFIG_CHANGES_FAILURE";
	private static final String DD_XML_INSTALL_FAILURE = "DD_XML_INSTALL_FAILURE";
	private static final String DO_XML_INSTALL_FAILURE = "InstallFailure";
	private static final String MODULE_XML_INSTALL_FAILURE = "MODULE_XML_INSTALL_FAILURE";
	private static boolean isInstallPatchFailed = false;
	private static boolean isRevertPatchFailed = false;
	private Properties ppmProperties = new Properties();
	private File backupPersistenceFile = null;
	private File backupMetaFile = null;
	private File existingPersistenceFile = null;
	private File existingMetaFile = null;
	private static boolean isPersistenceDDModified = false;
	private static String configChangeListener = null;
	protected static String doXMLDefaultListener = null;
	private static String defaultConfigurationUpdator = null;
	private static String metaDDListener = null;
	protected static String ddXMLDefaultListener = null;
	protected static String schemachangeListener = null;
	protected static String serverDir = null;
	private final String metaDDEntry = "com/adventnet/db/persistence/metadata/conf/meta-dd.xml";
	private final String persDDEntry = "com/adventnet/db/persistence/metadata/conf/data-dictionary.xml";

	/**
	 * Returns true so that files are backed up before they are modified.
	 */
	public boolean isFilesToBeBackedUp() {
		return true;
	}

	/**
	 * No files to modify are listed here.
	 */
	public Object[] getFilesToModify() {
		return null;
	}

	/**
	 * Applies the meta data-dictionary changes between the backup and the existing file.
	 */
	public void updateMetaDD(final File backupFile, final File existingFile, boolean isInstall) throws Exception {
		// On revert, when the DB checkpoint already covers the meta DD, no migration is run. The
		// property is still set so later steps see the meta DD changes as done.
		if (!isInstall && UpdateManagerUtil.isDBCheckpointHandled()) {
			System.setProperty("META_DD_XML_CHANGES_DONE", "true");
			return;
		}
		final DDChangeListener listener = (DDChangeListener) (Thread.currentThread().getContextClassLoader()
		        .loadClass(metaDDListener)).newInstance();
		MigrationUtil
		        .applyMetaDDChanges(backupFile.getCanonicalPath(), existingFile.getCanonicalPath(), listener, isInstall);
		System.setProperty("META_DD_XML_CHANGES_DONE", "true");
	}

	public String getErrorMsg() {
		return "Error Occured...";
	}

	private Row getConfFileRow(final DataObject dataObject, String confFileURL) throws DataAccessException {
		// Finds the ConfFile row whose URL matches confFileURL; null when none matches.
		Criteria cri = new Criteria(Column.getColumn("ConfFile", "URL"), confFileURL, 0);
		return dataObject.getRow("ConfFile", cri);
	}

	/**
	 * Returns the old DDs (element 0) and new DDs (element 1) across all modules. It works from
	 * module.xml under server.dir/conf and its copy under the backup dir.
	 */
	protected List[] getChangedDDs() throws Exception {
		List<URL> oldDDs = new ArrayList<URL>();
		List<URL> newDDs = new ArrayList<URL>();
		String serverHome = System.getProperty("server.dir");
		Path existingModuleXMLPath = Paths.get(serverHome, "conf", "module.xml");
		Path backupModuleXMLPath = Paths.get(serverHome, UpdateManagerUtil.getBackUpDir(), "conf", "module.xml");
		File existingModuleXMLFile = existingModuleXMLPath.toFile();
		File backupModuleXMLFile = backupModuleXMLPath.toFile();
		DataObject backModuleXMLDO = null;
		if (backupModuleXMLFile.exists()) {
			backModuleXMLDO = Xml2DoConverter.transform(backupModuleXMLFile.toURI().toURL());
		}
		// The server module.xml is always read; the backup module.xml is read only when it exists.
		DataObject existingModuleXMLDO = Xml2DoConverter.transform(existingModuleXMLFile.toURI().toURL());
		Iterator modules = existingModuleXMLDO.getRows("Module");
		while (modules.hasNext()) {
			Row moduleEntry = (Row) modules.next();
			String moduleName = (String) moduleEntry.get("MODULENAME");
			Criteria cri = new Criteria(Column.getColumn("Module", "MODULENAME"), moduleName, 0);
			// A module listed in the server module.xml but not in the backup module.xml is new, so
			// all of its DDs go to the new list. When there is no backup module.xml at all, every
			// module takes the else branch and is compared directory by directory.
			if ((backupModuleXMLFile.exists() && backModuleXMLDO.getRow("Module", cri) == null)) {
				//The backup module.xml does not contain this module, so it is newly added:
				//all of its DDs are new.
				Path ddPath = Paths.get(existingModuleXMLFile.getParent(), moduleName, "dd-files.xml");
				File ddFile = ddPath.toFile();
				if (ddFile.exists()) {
					DataObject ddFileDO = Xml2DoConverter.transform(ddFile.toURI().toURL());
					Iterator ddFileEntries = ddFileDO.getRows("ConfFile");
					while (ddFileEntries.hasNext()) {
						Row ddEntry = (Row) ddFileEntries.next();
						String ddName = (String) ddEntry.get("URL");
						Path ddFilePath = Paths.get(ddFile.getParent(), ddName);
						File DDFIle = ddFilePath.toFile();
						newDDs.add(DDFIle.toURI().toURL());
					}
				} else {
					ddPath = Paths.get(existingModuleXMLFile.getParent(), moduleName, "data-dictionary.xml");
					ddFile = ddPath.toFile();
					if (ddFile.exists()) {
						newDDs.add(ddFile.toURI().toURL());
					}
				}
			} else {
				Path existingModulePath = Paths.get(existingModuleXMLFile.getParent(), moduleName);
				Path backupModulePath = Paths.get(backupModuleXMLFile.getParent(), moduleName);
				Path existingDDFilesPath = Paths.get(existingModulePath.toString(), "dd-files.xml");
				Path backUpDDFilesPath = Paths.get(backupModulePath.toString(), "dd-files.xml");
				File existingDDFile = existingDDFilesPath.toFile();
				File backUpDDFile = backUpDDFilesPath.toFile();

				Path existingDataDictionaryPath = Paths.get(existingModulePath.toString(), "data-dictionary.xml");
				Path backUpDataDictionaryPath = Paths.get(backupModulePath.toString(), "data-dictionary.xml");
				File existingDataDictionaryFile = existingDataDictionaryPath.toFile();
				File backUpDataDictionaryFile = backUpDataDictionaryPath.toFile();
				// In server backup dir dd-files.xml doest exist but in PPM dd-file.xml is present, meaning plain DD is changed as mutiple DD
				// In server backup dir data-dictionary.xml does exist but in PPM data-dictionary.xml is not present, meaning mutiple DD is changed as plain DD
				// In other cases, behaviour is same like regular patch update way.
				if (!backUpDDFile.exists() && existingDDFile.exists() && UpdateManagerUtil
				        .isExistInPPM("conf" + "/" + moduleName + "/dd-files.xml")) {
					DataObject ddFileDO = Xml2DoConverter.transform(existingDDFile.toURI().toURL());
					Iterator ddFileEntries = ddFileDO.getRows("ConfFile");
					while (ddFileEntries.hasNext()) {
						Row ddEntry = (Row) ddFileEntries.next();
						String ddName = (String) ddEntry.get("URL");
						Path ddFilePath = Paths.get(existingDDFile.getParent(), ddName);
						File DDFIle = ddFilePath.toFile();
						newDDs.add(DDFIle.toURI().toURL());
					}
					// The old plain DD comes from the backup when it is there. Otherwise the
					// server copy counts as old only when the PPM does not ship a
					// data-dictionary.xml for this module.
					if (backUpDataDictionaryFile.exists()) {
						oldDDs.add(backUpDataDictionaryFile.toURI().toURL());
					} else if (existingDataDictionaryFile.exists() && !UpdateManagerUtil
					        .isExistInPPM("conf" + "/" + moduleName + "/data-dictionary.xml")) {
						oldDDs.add(existingDataDictionaryFile.toURI().toURL());
					}
				} else if (!backUpDataDictionaryFile.exists() && existingDataDictionaryFile.exists() && UpdateManagerUtil
				        .isExistInPPM("conf" + "/" + moduleName + "/data-dictionary.xml")) {
					newDDs.add(existingDataDictionaryFile.toURI().toURL());
				} else {
					File backupModule = backupModulePath.toFile();
					// A module with no backup directory adds nothing to either list.
					if (backupModule.isDirectory()) {
						List[] changedFiles = getChangedDDsOfModule(backupModulePath.toString(),
						        existingModulePath.toString());
						oldDDs.addAll(changedFiles[0]);
						newDDs.addAll(changedFiles[1]);
					}
				}
			}
		}
		//Compare backup module.xml with server module.xml
		if (backupModuleXMLFile.exists()) {
			Iterator it = backModuleXMLDO.getRows("Module");
			while (it.hasNext()) {
				Row moduleEntry = (Row) it.next();
				String moduleName = (String) moduleEntry.get("MODULENAME");
				Criteria cri = new Criteria(Column.getColumn("Module", "MODULENAME"), moduleName,
				        0);
				if (existingModuleXMLDO.getRow("Module", cri) == null) {
					Path backupModuleDirPath = Paths.get(backupModuleXMLFile.getParent(), moduleName);
					Path existingModuleDirPath = Paths.get(existingModuleXMLFile.getParent(), moduleName);
					Path backupDDFilesPath = Paths.get(backupModuleDirPath.toString(), "dd-files.xml");
					File backupDDFile = backupDDFilesPath.toFile();
					Path backupDataDictionaryFilePath = Paths
					        .get(backupModuleDirPath.toString(), "data-dictionary.xml");
					File backupDataDictionaryFile = backupDataDictionaryFilePath.toFile();
					if (backupDDFile.exists()) {
						DataObject backupDDFilesDO = Xml2DoConverter.transform(backupDDFile.toURI().toURL());
						Iterator ddEntries = backupDDFilesDO.getRows("ConfFile");
						while (ddEntries.hasNext()) {
							Row ddEntry = (Row) ddEntries.next();
							String ddName = (String) ddEntry.get("URL");
							Path ddFilePath = Paths.get(backupModuleDirPath.toString(), ddName);
							File ddFile = ddFilePath.toFile();
							// This DD file is absent from the backup dir, so the copy in the
							// server conf dir is used instead.
							if (!ddFile.exists()) {
								ddFilePath = Paths.get(existingModuleDirPath.toString(), ddName);
								ddFile = ddFilePath.toFile();
							}
							oldDDs.add(ddFile.toURI().toURL());
						}
					} else if (backupDataDictionaryFile.exists()) {
						oldDDs.add(backupDataDictionaryFile.toURI().toURL());
					} else {
						Path existingDDFilesPath = Paths.get(existingModuleDirPath.toString(), "dd-files.xml");
						File existingDDFile = existingDDFilesPath.toFile();
						Path existingDataDictionaryFilePath = Paths
						        .get(existingModuleDirPath.toString(), "data-dictionary.xml");
						File existingDataDictionaryFile = existingDataDictionaryFilePath.toFile();
						if (existingDDFile.exists()) {
							DataObject existingDDFilesDO = Xml2DoConverter
							        .transform(existingDDFile.toURI().toURL());
							Iterator ddEntries = existingDDFilesDO.getRows("ConfFile");
							while (ddEntries.hasNext()) {
								Row ddEntry = (Row) ddEntries.next();
								String ddName = (String) ddEntry.get("URL");
								Path ddFilePath = Paths.get(backupModuleDirPath.toString(), ddName);
								File ddFile = ddFilePath.toFile();
								if (!ddFile.exists()) {
									ddFilePath = Paths.get(existingModuleDirPath.toString(), ddName);
									ddFile = ddFilePath.toFile();
								}
								oldDDs.add(ddFile.toURI().toURL());
							}
						} else if (existingDataDictionaryFile.exists()) {
							oldDDs.add(existingDataDictionaryFile.toURI().toURL());
						}
					}
				}
			}
		}
		return new List[]{oldDDs, newDDs};
	}

	/**
	 * Compares one module's backup and server directories. Element 0 holds old DD URLs and element
	 * 1 holds new ones. A modified DD adds one entry to each list, but an added DD goes only to
	 * the new list and a removed DD only to the old list. So the two lists need not line up by
	 * index.
	 */
	protected List[] getChangedDDsOfModule(String backupModuleDir, String existingModuleDir) throws Exception {
		List<URL> oldDDs = new ArrayList<URL>();
		List<URL> newDDs = new ArrayList<URL>();
		Path existingDDFilesPath = Paths.get(existingModuleDir, "dd-files.xml");
		Path backupDDFilesPath = Paths.get(backupModuleDir, "dd-files.xml");
		File existingDDFile = existingDDFilesPath.toFile();
		File backupDDFile = backupDDFilesPath.toFile();
		LOGGER.log(Level.INFO, "oldDDFilesPath :: {0}.........newDDFilesPath :: {1}",
		        new String[]{backupDDFile.getCanonicalPath(), existingDDFile.getCanonicalPath()});
		// A DD present only on the server is not reported in this branch.
		if (!existingDDFile.exists() && !backupDDFile.exists()) {
			//Neither dir has dd-files.xml, so compare the plain data-dictionary.xml files
			existingDDFilesPath = Paths.get(existingModuleDir, "data-dictionary.xml");
			existingDDFile = existingDDFilesPath.toFile();
			backupDDFilesPath = Paths.get(backupModuleDir, "data-dictionary.xml");
			backupDDFile = backupDDFilesPath.toFile();
			if (existingDDFile.exists() && backupDDFile.exists()) {
				LOGGER.log(Level.INFO, "Going to check whether modified :: :: {0}, {1}",
				        new String[]{backupDDFile.getCanonicalPath(), existingDDFile.getCanonicalPath()});
				oldDDs.add(backupDDFile.toURI().toURL());
				newDDs.add(existingDDFile.toURI().toURL());
			} else if (backupDDFile.exists()) {
				LOGGER.log(Level.INFO, "Going to removed xml :: :: {0}",
				        new String[]{backupDDFile.getCanonicalPath()});
				oldDDs.add(backupDDFile.toURI().toURL());
			}
		} else {
			DataObject oldDDFilesDO = null;
			DataObject newDDFilesDO = null;
			if (existingDDFile.exists()) {
				newDDFilesDO = Xml2DoConverter.transform(existingDDFile.toURI().toURL());
			}
			if (backupDDFile.exists()) {
				oldDDFilesDO = Xml2DoConverter.transform(backupDDFile.toURI().toURL());
			}
			if (existingDDFile.exists()) {
				Iterator ddFiles = newDDFilesDO.getRows("ConfFile");
				while (ddFiles.hasNext()) {
					Row ddEntry = (Row) ddFiles.next();
					String ddFileName = (String) ddEntry.get("URL");
					Path oldDDFilePath = Paths.get(backupModuleDir, ddFileName);
					Path newDDFilePath = Paths.get(existingModuleDir, ddFileName);
					File oldDDFile = oldDDFilePath.toFile();
					File newDDFile = newDDFilePath.toFile();
					// When the backup has no dd-files.xml, every server entry is treated as
					// present in the backup. Whether the backup file exists then decides if the
					// entry is recorded as modified; if it does not exist, the entry is not
					// recorded.
					boolean isExitsInBackupDDFile = true;
					if (backupDDFile.exists() && (getConfFileRow(oldDDFilesDO, ddFileName) == null)) {
						isExitsInBackupDDFile = false;
					}
					if (oldDDFile.exists() && newDDFile.exists() && isExitsInBackupDDFile) {
						LOGGER.log(Level.INFO, "Going to check whether modified :: :: {0}, {1}",
						        new String[]{oldDDFile.getCanonicalPath(), newDDFile.getCanonicalPath()});
						oldDDs.add(oldDDFile.toURI().toURL());
						newDDs.add(newDDFile.toURI().toURL());
					} else if (newDDFile.exists() && !isExitsInBackupDDFile) {
						LOGGER.log(Level.INFO, "Going to add xml :: :: {0}",
						        new String[]{newDDFile.getCanonicalPath()});
						newDDs.add(newDDFile.toURI().toURL());
					}
				}
			}
			if (backupDDFile.exists()) {
				Iterator ddFiles = oldDDFilesDO.getRows("ConfFile");
				while (ddFiles.hasNext()) {
					Row ddEntry = (Row) ddFiles.next();
					String ddFileName = (String) ddEntry.get("URL");
					// A backup entry counts as removed when the server has no dd-files.xml or does
					// not list that URL. The file is read from the backup dir and falls back to
					// the server dir when the backup has no copy.
					if (!existingDDFile.exists() || (getConfFileRow(newDDFilesDO, ddFileName) == null)) {
						Path oldDDPath = Paths.get(backupModuleDir, ddFileName);
						File oldDD = oldDDPath.toFile();
						if (!oldDD.exists()) {
							oldDDPath = Paths.get(existingModuleDir, ddFileName);
							oldDD = oldDDPath.toFile();
						}
						LOGGER.log(Level.INFO, "Going to removed xml :: :: {0}",
						        new String[]{oldDD.getCanonicalPath()});
						oldDDs.add(oldDD.toURI().toURL());
					}
				}
			}
		}
		return new List[]{oldDDs, newDDs};
	}

	/**
	 * Brings the Module table in line with module.xml. Unknown modules are added and their DD
	 * registered. Known modules get MODULEORDER rewritten only when it differs. Known modules with
	 * no SB_Applications row get one.
	 */
	protected void updateModuleDO(String moduleXmlPath, boolean isInstall) throws Exception {
		DataObject moduleDO = DataAccess.get("Module", (Criteria) null);
		DataObject sbApplicationDO = DataAccess.get("SB_Applications", (Criteria) null);
		LOGGER.log(Level.INFO, "moduleDO :: {0}", moduleDO);
		LOGGER.log(Level.INFO, "SB_Applications DO :: {0}", sbApplicationDO);
		DataObject moduleXMLDO = Xml2DoConverter.transform(moduleXmlPath);
		LOGGER.log(Level.INFO, "moduleXMLDO :: {0}", moduleXMLDO);
		// Passing null iterates every row in the XML DO, not only Module rows.
		Iterator moduleIterator = moduleXMLDO.getRows(null);
		while (moduleIterator.hasNext()) {
			Row moduleXMLRow = (Row) moduleIterator.next();
			Row moduleRow = moduleDO.getRow("Module", new Criteria(new Column("Module", "MODULENAME"),
			        moduleXMLRow.get("MODULENAME"), 0));
			if (moduleRow == null) {
				moduleDO.addRow(moduleXMLRow);
				addNewModuleDD((String) moduleXMLRow.get("MODULENAME"), sbApplicationDO, isInstall);
			} else {
				// Both orders are parsed from their string form, so an XML value "3" and a stored
				// 3 compare equal. A non-numeric value throws NumberFormatException.
				int moduleOrderInXml = new Integer(moduleXMLRow.get("MODULEORDER").toString());
				int moduleOrder = new Integer(moduleRow.get("MODULEORDER").toString());
				if (moduleOrderInXml != moduleOrder) {
					moduleRow.set("MODULEORDER", moduleOrderInXml);
					moduleDO.updateRow(moduleRow);
				}
				
				Row sbRow = sbApplicationDO.getRow("SB_Applications",
	                    new Criteria(Column.getColumn("SB_Applications", "APPL_NAME"), moduleRow.get("MODULENAME"), 0));
	            if(sbRow == null) {
                    addNewModuleDD(
                            (String) moduleRow.get("MODULENAME"),
                            sbApplicationDO, isInstall);
                }
			}
		}
		// Generated values are filled before each update so that newly added rows carry their keys
		// when written. Module is written before SB_Applications.
		DataAccess.fillGeneratedValues(moduleDO);
		LOGGER.log(Level.INFO, "Updating the modified moduleDO :: {0}", moduleDO);
		DataAccess.update(moduleDO);
		DataAccess.fillGeneratedValues(sbApplicationDO);
		LOGGER.log(Level.INFO, "Updating the modified sb_DO :: {0}", sbApplicationDO);
		DataAccess.update(sbApplicationDO);
	}

	/**
	 * Picks one DD file to describe the module. On revert the backup copies are preferred; on
	 * install only the server copies are looked at. For dd-files.xml only the first ConfFile entry
	 * is used. If no file is found, no SB_Applications row is added and no configuration is
	 * registered.
	 */
	private void addNewModuleDD(String moduleName, DataObject sbApplicationDO, boolean isInstall) throws DataAccessException, IOException, SAXException, ParserConfigurationException, MetaDataException {
		String serverHome = System.getProperty("server.dir");
		String backUpDir = UpdateManagerUtil.getBackUpDir();
		File moduleDDFile = null;
		File backUpDDFilesXml =  Paths.get(backUpDir, "conf", moduleName, "dd-files.xml").toFile();
		File backupDDXml =  Paths.get(backUpDir, "conf", moduleName, "data-dictionary.xml").toFile();
		File ddFilesXml =  Paths.get(serverHome, "conf", moduleName, "dd-files.xml").toFile();
		File ddXml =  Paths.get(serverHome, "conf", moduleName, "data-dictionary.xml").toFile();
		if(!isInstall && backUpDDFilesXml.exists()) {
			DataObject backUpddFileDO = Xml2DoConverter.transform(backUpDDFilesXml.toURI().toURL());            
            Iterator backUpddFileEntries = backUpddFileDO.getRows("ConfFile");
            // Only the first listed DD supplies the SB_Applications row.
            if (backUpddFileEntries.hasNext()) {
                Row backUpddEntry = (Row) backUpddFileEntries.next();
                String ddName = (String) backUpddEntry.get("URL");
                moduleDDFile = Paths.get(backUpDDFilesXml.getParent(), ddName).toFile();
                if(!moduleDDFile.exists()){
                	moduleDDFile = Paths.get(ddFilesXml.getParent(), ddName).toFile();
                }
            }
		} else if(!isInstall && backupDDXml.exists()) {
			moduleDDFile = backupDDXml;
		} else if(ddFilesXml.exists()) {
			DataObject ddFileDO = Xml2DoConverter.transform(ddFilesXml.toURI().toURL());            
            Iterator ddFileEntries = ddFileDO.getRows("ConfFile");
            if (ddFileEntries.hasNext()) {
                Row ddEntry = (Row) ddFileEntries.next();
                String ddName = (String) ddEntry.get("URL");
                moduleDDFile = Paths.get(ddFilesXml.getParent(), ddName).toFile();
            }
		} else if(ddXml.exists()) {
			moduleDDFile = ddXml;
		}
		if (moduleDDFile != null && moduleDDFile.exists()) {
			DataDictionary dd = ElementTransformer.getDataDictionary(moduleDDFile.toURI().toURL());
			Row sbApplicationRow = new Row("SB_Applications");
			sbApplicationRow.set("APPL_NAME", dd.getName());
			sbApplicationRow.set("APPL_DESC", dd.getDescription());
			sbApplicationRow.set("DC_TYPE", dd.getDynamicColumnType());
			String templateMetaHandler = dd.getTemplateMetaHandlerClassName();
			sbApplicationRow.set("TEMPLATE_META_HANDLER", templateMetaHandler);
			sbApplicationDO.addRow(sbApplicationRow);
			// Registers a configuration carrying only the name, the template meta handler and the
			// dynamic column type taken from the parsed DD.
			DataDictionary dd2 = new DataDictionary(dd.getName(), null, templateMetaHandler, dd.getDynamicColumnType());
			MetaDataUtil.addDataDictionaryConfiguration(dd2);
		}
	}
}

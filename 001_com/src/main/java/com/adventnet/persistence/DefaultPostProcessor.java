package com.adventnet.persistence;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.ds.query.QueryConstants;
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
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.migration.DDLChanges;
import com.adventnet.persistence.migration.DOXMLChangeListener;
import com.adventnet.persistence.migration.DataDictionariesInfo;
import com.adventnet.persistence.personality.PersonalityConfigurationUtil;
import com.adventnet.persistence.xml.DynamicValueHandlerRepositry;
import com.zoho.migration.TableLevelConfigurationHandlerUtil;
import java.util.ListIterator;
import java.util.logging.Logger;
import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.MetaDataAccess;
import com.adventnet.ds.mssql.MssqlDataSourceConfigHandler;
import com.adventnet.persistence.migration.ExtendedDDAggregator;
import com.zoho.framework.utils.FileUtils;
import com.zoho.mickey.api.CodeBlock;
import com.zoho.mickey.tools.ChangePassword;
import com.zoho.update.state.StateKeeper;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.adapter.postgres.PostgresUtil;
import com.adventnet.persistence.migration.ConfigurationUpdater;
import com.adventnet.tools.update.installer.ConsoleOut;
import com.adventnet.tools.update.installer.UpdateManager;
import com.zoho.framework.utils.crypto.EnDecryptUtil;
import com.zoho.framework.utils.crypto.EncryptionHandler;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import javax.swing.JOptionPane;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.zoho.mickey.exception.KeyModificationException;
import com.zoho.mickey.tools.crypto.ECTagModifierUtil;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Set;
import java.util.regex.Pattern;
import com.adventnet.persistence.xml.ConfUrlInfo;
import com.zoho.framework.utils.OSCheckUtil;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Objects;
import org.apache.commons.codec.digest.DigestUtils;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DefaultPostProcessor implements PrePostProcessInterface {

	private static final java.util.logging.Logger LOGGER = java.util.logging.Logger
			.getLogger(DefaultPostProcessor.class.getName());
	/**
	 * Backup directory as returned by UpdateManagerUtil.getBackUpDir, set by install, revert and
	 * revertConfigChanges. It is static, so every instance in the JVM shares it; while it is null
	 * the old-jar getters return the current jars, and every jar comparison then reports no
	 * change.
	 */
	protected static String backUpDir = null;

	/**
	 * System property names for step failures. install and installPatch set these properties using
	 * the same literal strings; revert reads CONFIG_CHANGES_FAILURE, and revertPatch reads the
	 * other three to choose how much to undo. The DO-XML failure property is named InstallFailure.
	 */
	private static final String CONFIG_CHANGES_FAILURE = "CONFIG_CHANGES_FAILURE";
	private static final String DD_XML_INSTALL_FAILURE = "DD_XML_INSTALL_FAILURE";
	private static final String DO_XML_INSTALL_FAILURE = "InstallFailure";
	private static final String MODULE_XML_INSTALL_FAILURE = "MODULE_XML_INSTALL_FAILURE";
	/**
	 * Set to true in installPatch's catch block and never cleared in this class; install reads it
	 * right after installPatch returns.
	 */
	private static boolean isInstallPatchFailed = false;
	/**
	 * Set to true in revertPatch's catch block; revert checks it after revertPatch returns to
	 * choose between halt and the meta-dictionary revert.
	 */
	private static boolean isRevertPatchFailed = false;
	/**
	 * Patch properties merged in by installPatch and revertPatch. updateDDs and
	 * applyExtendedDDChanges read ignore.maxsize from here, so they must run after that merge or
	 * they see the default false.
	 */
	private Properties ppmProperties = new Properties();
	/**
	 * Backup and current persistence and meta jars. initMickeyAndApplyMedataDDChanges sets them
	 * during install, and revert sets them directly. updatePersistenceDD and revertPatch
	 * dereference them, so they must be assigned before either runs.
	 */
	private File backupPersistenceFile = null;
	private File backupMetaFile = null;
	private File existingPersistenceFile = null;
	private File existingMetaFile = null;
	/**
	 * True when the persistence dictionary inside the jar differs between the backup and the
	 * current copy. It is set during install initialisation and recomputed by revertPatch.
	 * updateDDs reads it to decide whether the persistence dictionary is migrated along with the
	 * module dictionaries.
	 */
	private static boolean isPersistenceDDModified = false;
	/**
	 * Fully qualified listener and updater class names. initListeners fills them from the patch
	 * properties, and each step loads its class reflectively through the context class loader.
	 */
	private static String configChangeListener = null;
	protected static String doXMLDefaultListener = null;
	private static String defaultConfigurationUpdator = null;
	private static String metaDDListener = null;
	protected static String ddXMLDefaultListener = null;
	protected static String schemachangeListener = null;
	/**
	 * Server directory from UpdateManagerUtil.getServerDir, set by install and revert; the jar
	 * getters join the lib folder to it.
	 */
	protected static String serverDir = null;
	/**
	 * Paths of the two dictionaries inside the jars; the methods below spell out the same paths as
	 * literals.
	 */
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
		// On revert with the DB checkpoint handled, no meta migration runs.
		// META_DD_XML_CHANGES_DONE is still set to true, so later checks see the step as finished.
		if (!isInstall && UpdateManagerUtil.isDBCheckpointHandled()) {
			System.setProperty("META_DD_XML_CHANGES_DONE", "true");
			return;
		}
		// The class name comes from metaDDListener, which initListeners sets; before initListeners
		// has run the name is null.
		final DDChangeListener listener = (DDChangeListener) (Thread.currentThread().getContextClassLoader()
		        .loadClass(metaDDListener)).newInstance();
		// Both directions pass the backup jar first and the current jar second; isInstall tells
		// MigrationUtil the direction. The done flag below is set only when this call returns
		// normally, so a failure leaves it at the false that install set.
		MigrationUtil
		        .applyMetaDDChanges(backupFile.getCanonicalPath(), existingFile.getCanonicalPath(), listener, isInstall);
		System.setProperty("META_DD_XML_CHANGES_DONE", "true");
	}

	public String getErrorMsg() {
		return "Error Occured...";
	}

	/**
	 * Finds the ConfFile row of a parsed dd-files.xml whose URL equals the given name. Callers
	 * read a null result as "this dictionary is not listed in that file".
	 */
	private Row getConfFileRow(final DataObject dataObject, String confFileURL) throws DataAccessException {
		Criteria cri = new Criteria(Column.getColumn("ConfFile", "URL"), confFileURL, QueryConstants.EQUAL);
		return dataObject.getRow("ConfFile", cri);
	}

	/**
	 * Builds the module dictionaries to migrate as {old URLs, new URLs}: index 0 describes the
	 * state before the patch and index 1 the state after it. Modules in the current
	 * conf/module.xml are examined first, then modules found only in the backup module.xml.
	 * updateDDs passes the two lists to DataDictionariesInfo as the old and new sets.
	 */
	protected List[] getChangedDDs() throws Exception {
		List<URL> oldDDs = new ArrayList<URL>();
		List<URL> newDDs = new ArrayList<URL>();
		String serverHome = System.getProperty("server.dir");
		Path existingModuleXMLPath = Paths.get(serverHome, "conf", "module.xml");
		// The backup module.xml sits under server.dir joined to the backup directory, mirroring
		// conf/module.xml.
		Path backupModuleXMLPath = Paths.get(serverHome, UpdateManagerUtil.getBackUpDir(), "conf", "module.xml");
		File existingModuleXMLFile = existingModuleXMLPath.toFile();
		File backupModuleXMLFile = backupModuleXMLPath.toFile();
		DataObject backModuleXMLDO = null;
		// backModuleXMLDO stays null when there is no backup module.xml. Every later read of it is
		// guarded by backupModuleXMLFile.exists(), including the condition below.
		if (backupModuleXMLFile.exists()) {
			backModuleXMLDO = Xml2DoConverter.transform(backupModuleXMLFile.toURI().toURL());
		}
		DataObject existingModuleXMLDO = Xml2DoConverter.transform(existingModuleXMLFile.toURI().toURL());
		Iterator modules = existingModuleXMLDO.getRows("Module");
		while (modules.hasNext()) {
			Row moduleEntry = (Row) modules.next();
			String moduleName = (String) moduleEntry.get("MODULENAME");
			Criteria cri = new Criteria(Column.getColumn("Module", "MODULENAME"), moduleName, QueryConstants.EQUAL);
			// Without a backup module.xml this is false for every module. Each module is then
			// compared directory by directory in the else branch instead of being treated as newly
			// added.
			if ((backupModuleXMLFile.exists() && backModuleXMLDO.getRow("Module", cri) == null)) {
				//The backup module.xml does not contain this module, so it is newly added:
				//all of its DDs are new.
				Path ddPath = Paths.get(existingModuleXMLFile.getParent(), moduleName, "dd-files.xml");
				File ddFile = ddPath.toFile();
				// Every dictionary of a newly added module goes to the new list only. Each
				// dd-files.xml URL is resolved against the module directory, so URL a.xml for
				// module M becomes conf/M/a.xml, and it is added without checking that the file
				// exists.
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
					// A new module without dd-files.xml contributes its single
					// data-dictionary.xml, and only when that file exists.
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

				// Both layouts are located in the current and the backup module directory, so the
				// branches below can detect a switch between one plain dictionary and a
				// dd-files.xml list.
				Path existingDataDictionaryPath = Paths.get(existingModulePath.toString(), "data-dictionary.xml");
				Path backUpDataDictionaryPath = Paths.get(backupModulePath.toString(), "data-dictionary.xml");
				File existingDataDictionaryFile = existingDataDictionaryPath.toFile();
				File backUpDataDictionaryFile = backUpDataDictionaryPath.toFile();
				// In server backup dir dd-files.xml doest exist but in PPM dd-file.xml is present, meaning plain DD is changed as mutiple DD
				// In server backup dir data-dictionary.xml does exist but in PPM data-dictionary.xml is not present, meaning mutiple DD is changed as plain DD
				// In other cases, behaviour is same like regular patch update way.
				if (!backUpDDFile.exists() && existingDDFile.exists() && UpdateManagerUtil
				        .isExistInPPM("conf" + "/" + moduleName + "/dd-files.xml")) {
					// After a switch to dd-files.xml, every listed dictionary counts as new.
					// isExistInPPM checks the patch file list loaded by loadPPMFileList, so a
					// dd-files.xml the patch did not ship never enters this branch.
					DataObject ddFileDO = Xml2DoConverter.transform(existingDDFile.toURI().toURL());
					Iterator ddFileEntries = ddFileDO.getRows("ConfFile");
					while (ddFileEntries.hasNext()) {
						Row ddEntry = (Row) ddFileEntries.next();
						String ddName = (String) ddEntry.get("URL");
						Path ddFilePath = Paths.get(existingDDFile.getParent(), ddName);
						File DDFIle = ddFilePath.toFile();
						newDDs.add(DDFIle.toURI().toURL());
					}
					// The old side of the switch is the backed-up data-dictionary.xml. If none was
					// backed up, the current data-dictionary.xml counts as old only when the patch
					// did not ship it.
					if (backUpDataDictionaryFile.exists()) {
						oldDDs.add(backUpDataDictionaryFile.toURI().toURL());
					} else if (existingDataDictionaryFile.exists() && !UpdateManagerUtil
					        .isExistInPPM("conf" + "/" + moduleName + "/data-dictionary.xml")) {
						oldDDs.add(existingDataDictionaryFile.toURI().toURL());
					}
				} else if (!backUpDataDictionaryFile.exists() && existingDataDictionaryFile.exists() && UpdateManagerUtil
				        .isExistInPPM("conf" + "/" + moduleName + "/data-dictionary.xml")) {
					// A data-dictionary.xml shipped by the patch with no backup copy goes to the
					// new list only; this branch adds nothing to the old list.
					newDDs.add(existingDataDictionaryFile.toURI().toURL());
				} else {
					// In the usual case the module's backup directory exists, and the per-module
					// comparison supplies both lists. Without a backup directory the module
					// contributes nothing.
					File backupModule = backupModulePath.toFile();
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
				        QueryConstants.EQUAL);
				// A module listed only in the backup module.xml was removed by the patch. Every
				// dictionary it had goes to the old list, and nothing goes to the new list.
				if (existingModuleXMLDO.getRow("Module", cri) == null) {
					Path backupModuleDirPath = Paths.get(backupModuleXMLFile.getParent(), moduleName);
					Path existingModuleDirPath = Paths.get(existingModuleXMLFile.getParent(), moduleName);
					Path backupDDFilesPath = Paths.get(backupModuleDirPath.toString(), "dd-files.xml");
					File backupDDFile = backupDDFilesPath.toFile();
					Path backupDataDictionaryFilePath = Paths
					        .get(backupModuleDirPath.toString(), "data-dictionary.xml");
					File backupDataDictionaryFile = backupDataDictionaryFilePath.toFile();
					// The backup dd-files.xml is preferred. Each listed file is looked for in the
					// backup module directory first and, if missing there, in the current module
					// directory; the URL is added even when neither copy exists.
					if (backupDDFile.exists()) {
						DataObject backupDDFilesDO = Xml2DoConverter.transform(backupDDFile.toURI().toURL());
						Iterator ddEntries = backupDDFilesDO.getRows("ConfFile");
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
					} else if (backupDataDictionaryFile.exists()) {
						oldDDs.add(backupDataDictionaryFile.toURI().toURL());
					} else {
						// With no backed-up layout file, the current module directory's
						// dd-files.xml or data-dictionary.xml is used, with the same backup-first
						// lookup for each listed file.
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
	 * Compares one module's backup and current directories and returns {old URLs, new URLs}. With
	 * old list {a.xml, b.xml}, new list {a.xml, c.xml} and every file present, the result is old
	 * [a, b] and new [a, c]: a is listed on both sides and goes to both lists, c goes only to new,
	 * b only to old. A file listed on both sides but missing from the backup directory is skipped.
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
		// The plain data-dictionary.xml files are compared only when neither directory has
		// dd-files.xml. If just one side has dd-files.xml, the else branch below handles it.
		if (!existingDDFile.exists() && !backupDDFile.exists()) {
			//Neither dir has dd-files.xml, so compare the plain data-dictionary.xml files
			existingDDFilesPath = Paths.get(existingModuleDir, "data-dictionary.xml");
			existingDDFile = existingDDFilesPath.toFile();
			backupDDFilesPath = Paths.get(backupModuleDir, "data-dictionary.xml");
			backupDDFile = backupDDFilesPath.toFile();
			// Both copies exist, so the pair is added to both lists; whether the content changed
			// is left to the migration.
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
			// Each layout file is parsed only if it exists. The loops below test the same exists()
			// before using the parsed object, so a null is never read.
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
					// The same URL is resolved in both directories, because dd-files.xml entries
					// are relative to their module directory.
					Path oldDDFilePath = Paths.get(backupModuleDir, ddFileName);
					Path newDDFilePath = Paths.get(existingModuleDir, ddFileName);
					File oldDDFile = oldDDFilePath.toFile();
					File newDDFile = newDDFilePath.toFile();
					// Without a backup dd-files.xml, every current entry is treated as listed
					// before. It is paired when the backup directory holds the file and skipped
					// otherwise.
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
					// With no current dd-files.xml every backup entry counts as removed. The
					// short-circuit keeps newDDFilesDO, which is null in that case, from being
					// read.
					if (!existingDDFile.exists() || (getConfFileRow(newDDFilesDO, ddFileName) == null)) {
						Path oldDDPath = Paths.get(backupModuleDir, ddFileName);
						File oldDD = oldDDPath.toFile();
						// The removed file may be missing from the backup directory, so the
						// current directory's copy is used instead.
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
	 * Brings the Module table into line with a module.xml and records new dictionaries in
	 * SB_Applications. Missing modules are added together with an SB_Applications row; existing
	 * modules get MODULEORDER updated when it differs, and an SB_Applications row if they have
	 * none. Modules that are in the table but not in the file stay; clearRemovedModules deletes
	 * them.
	 */
	protected void updateModuleDO(String moduleXmlPath, boolean isInstall) throws Exception {
		// Both tables are read in full once. Rows added in the loop exist only in these data
		// objects until DataAccess.update runs at the end.
		DataObject moduleDO = DataAccess.get("Module", (Criteria) null);
		DataObject sbApplicationDO = DataAccess.get("SB_Applications", (Criteria) null);
		LOGGER.log(Level.INFO, "moduleDO :: {0}", moduleDO);
		LOGGER.log(Level.INFO, "SB_Applications DO :: {0}", sbApplicationDO);
		DataObject moduleXMLDO = Xml2DoConverter.transform(moduleXmlPath);
		LOGGER.log(Level.INFO, "moduleXMLDO :: {0}", moduleXMLDO);
		Iterator moduleIterator = moduleXMLDO.getRows(null);
		while (moduleIterator.hasNext()) {
			Row moduleXMLRow = (Row) moduleIterator.next();
			Row moduleRow = moduleDO.getRow("Module", new Criteria(new Column("Module", "MODULENAME"),
			        moduleXMLRow.get("MODULENAME"), QueryConstants.EQUAL));
			// An unknown module is added and its dictionary registered; when isInstall is false,
			// addNewModuleDD looks in the backup files first.
			if (moduleRow == null) {
				moduleDO.addRow(moduleXMLRow);
				addNewModuleDD((String) moduleXMLRow.get("MODULENAME"), sbApplicationDO, isInstall);
			} else {
				// Orders are compared as integers parsed from toString, so a value read as Integer
				// and one read as Long compare by number, e.g. "3" and 3L both give 3. A
				// non-numeric value throws NumberFormatException.
				int moduleOrderInXml = new Integer(moduleXMLRow.get("MODULEORDER").toString());
				int moduleOrder = new Integer(moduleRow.get("MODULEORDER").toString());
				if (moduleOrderInXml != moduleOrder) {
					moduleRow.set("MODULEORDER", moduleOrderInXml);
					moduleDO.updateRow(moduleRow);
				}
				
				// A module already in the table but with no SB_Applications row named after it
				// also gets its dictionary registered.
				Row sbRow = sbApplicationDO.getRow("SB_Applications",
	                    new Criteria(Column.getColumn("SB_Applications", "APPL_NAME"), moduleRow.get("MODULENAME"), QueryConstants.EQUAL));
	            if(sbRow == null) {
                    addNewModuleDD(
                            (String) moduleRow.get("MODULENAME"),
                            sbApplicationDO, isInstall);
                }
			}
		}
		// Generated values of the added rows are filled in before each update writes its data
		// object; Module is written before SB_Applications.
		DataAccess.fillGeneratedValues(moduleDO);
		LOGGER.log(Level.INFO, "Updating the modified moduleDO :: {0}", moduleDO);
		DataAccess.update(moduleDO);
		DataAccess.fillGeneratedValues(sbApplicationDO);
		LOGGER.log(Level.INFO, "Updating the modified sb_DO :: {0}", sbApplicationDO);
		DataAccess.update(sbApplicationDO);
	}

	/**
	 * Adds one module's SB_Applications row to the caller's data object, which is not yet written,
	 * and registers the dictionary with MetaDataUtil. Sources are tried in this order: on revert
	 * the backup dd-files.xml, then the backup data-dictionary.xml; otherwise, or when those are
	 * missing, the current dd-files.xml, then the current data-dictionary.xml. Nothing is added
	 * when the chosen file does not exist.
	 */
	private void addNewModuleDD(String moduleName, DataObject sbApplicationDO, boolean isInstall) throws DataAccessException, IOException, SAXException, ParserConfigurationException, MetaDataException {
		String serverHome = System.getProperty("server.dir");
		// This local backUpDir shadows the static field. The backup paths below join it directly
		// with conf, not with server.dir.
		String backUpDir = UpdateManagerUtil.getBackUpDir();
		File moduleDDFile = null;
		File backUpDDFilesXml =  Paths.get(backUpDir, "conf", moduleName, "dd-files.xml").toFile();
		File backupDDXml =  Paths.get(backUpDir, "conf", moduleName, "data-dictionary.xml").toFile();
		File ddFilesXml =  Paths.get(serverHome, "conf", moduleName, "dd-files.xml").toFile();
		File ddXml =  Paths.get(serverHome, "conf", moduleName, "data-dictionary.xml").toFile();
		if(!isInstall && backUpDDFilesXml.exists()) {
			DataObject backUpddFileDO = Xml2DoConverter.transform(backUpDDFilesXml.toURI().toURL());            
            Iterator backUpddFileEntries = backUpddFileDO.getRows("ConfFile");
            // Only the first listed dictionary is read, and its name, description, dynamic column
            // type and template handler stand for the whole module. A listed file missing from the
            // backup directory is taken from the current one.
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
			// APPL_NAME is the dictionary's own name, which updateModuleDO later matches against
			// MODULENAME.
			DataDictionary dd = ElementTransformer.getDataDictionary(moduleDDFile.toURI().toURL());
			Row sbApplicationRow = new Row("SB_Applications");
			sbApplicationRow.set("APPL_NAME", dd.getName());
			sbApplicationRow.set("APPL_DESC", dd.getDescription());
			sbApplicationRow.set("DC_TYPE", dd.getDynamicColumnType());
			String templateMetaHandler = dd.getTemplateMetaHandlerClassName();
			sbApplicationRow.set("TEMPLATE_META_HANDLER", templateMetaHandler);
			sbApplicationDO.addRow(sbApplicationRow);
			// MetaDataUtil registers a second DataDictionary that holds only the name, template
			// handler and column type, with null as its second argument.
			DataDictionary dd2 = new DataDictionary(dd.getName(), null, templateMetaHandler, dd.getDynamicColumnType());
			MetaDataUtil.addDataDictionaryConfiguration(dd2);
		}
	}


    /** 
     * Method used to update the SB_Applications table.
     * 
     * @throws Exception
     */
    protected void updateSBDO(String moduleXMLPath) throws Exception
    {
        SelectQuery sq = new SelectQueryImpl(new Table("SB_Applications"));
        sq.addSelectColumn(new Column(null, "*"));
        // The left join keeps every SB_Applications row. Rows with no joined TableDetails row own
        // no tables and are deleted one at a time below.
        sq.addJoin(new Join("SB_Applications", "TableDetails", new String[] {"APPL_ID"}, new String[] {"APPL_ID"}, Join.LEFT_JOIN));
        DataObject sbDO = DataAccess.get(sq);
        Iterator iter = sbDO.getRows("SB_Applications");
        while (iter.hasNext()) {
            Row sbRow = (Row) iter.next();
            Row tabDetRow = sbDO.getRow("TableDetails", sbRow);
            if (tabDetRow == null) {
                LOGGER.log(Level.INFO, "Deleting dummy SB_Applications row {0}", sbRow);
                DataAccess.delete(sbRow);
            }
        }

        // After the table-less applications are cleared, modules missing from the given module.xml
        // are removed from the Module table.
        clearRemovedModules(moduleXMLPath);
    }

    /** 
     * Method used to clear the removed module entries.
     * 
     * @throws Exception
     */
    protected void clearRemovedModules(String moduleXMLPath) throws Exception
    {
        // A missing file deletes nothing. Each module row is checked against the file and removed
        // by name through a direct delete, while the loop walks the copy read beforehand.
        File moduleXMLFile = new File(moduleXMLPath);
        if (moduleXMLFile.exists()) {
            DataObject dbModuleDO = DataAccess.get("Module", (Criteria) null);
            DataObject XMLModuleDO = Xml2DoConverter.transform(moduleXMLFile.toURI().toURL());
            Iterator it = dbModuleDO.getRows(null);
            while (it.hasNext()) {
                Row dbModuleEntryRow = (Row) it.next();
                String moduleName = (String) dbModuleEntryRow.get("MODULENAME");
                Row xmlModuleEntryRow = XMLModuleDO.getRow("Module", new Criteria(new Column("Module", "MODULENAME"), moduleName, QueryConstants.EQUAL));
                if (xmlModuleEntryRow == null) {
                    LOGGER.log(Level.INFO, "Deleting \"{0}\" entry from Module table.", moduleName);
                    DataAccess.delete(new Criteria(new Column("Module", "MODULENAME"), moduleName, QueryConstants.EQUAL));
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
        // Both URLs point at the persistence dictionary entry inside the current and backup jars,
        // so existingPersistenceFile and backupPersistenceFile must already be set.
        String newJarUrlString = "jar:file:" + existingPersistenceFile.getCanonicalPath() + "!/com/adventnet/db/persistence/metadata/conf/data-dictionary.xml";
        String oldJarUrlString = "jar:file:" + backupPersistenceFile.getCanonicalPath() + "!/com/adventnet/db/persistence/metadata/conf/data-dictionary.xml";
        URL oldPersistenceDD = new URL(oldJarUrlString);
        URL newPersistenceDD = new URL(newJarUrlString);
        // Install migrates from backup to current; revert swaps the arrays to migrate from current
        // back to backup. Both directions set an explicit operation type, and ignore.maxsize
        // applies in either direction.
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
     * Migrates the module dictionaries from getChangedDDs, plus the persistence dictionary when
     * isPersistenceDDModified is set. Install applies persistence first and modules second; if the
     * modules fail, persistence is undone with the listener switched to UNINSTALL and the error is
     * rethrown. Revert runs in the other order, modules then persistence; if persistence fails,
     * the module change is applied again in install direction before rethrowing. One listener
     * instance serves every call, with its migration type switched between calls.
     */
    public void updateDDs() throws Exception {
        LOGGER.log(Level.INFO, "UpdateDDs called:::::: ");
        DDChangeListener listener = null;
        // The class name comes from ddXMLDefaultListener, which initListeners sets.
        listener = (DDChangeListener)Thread.currentThread().getContextClassLoader().loadClass(ddXMLDefaultListener).newInstance();
        List[] changedDDs = getChangedDDs();
        // The DD URLS are expected in the below mentioned exact order
        List<URL> oldDDs = changedDDs[0];
        List<URL> newDDs = changedDDs[1];
        // The URL arrays are copied from the lists in the same order, and each entry is logged
        // with its index.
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
        // ignore.maxsize defaults to false; installPatch or revertPatch fills ppmProperties before
        // this runs.
        boolean ignoreMaxSizeReduction = Boolean.parseBoolean(ppmProperties.getProperty("ignore.maxsize","false"));
        LOGGER.log(Level.INFO, "Ignore Max-size reduction on Install-failure or Uninstall time : {0}",ignoreMaxSizeReduction);

        if (UpdateManagerUtil.isInstall()) {
            listener.setMigrationType(DDChangeListener.MigrationType.INSTALL);
            if (DefaultPostProcessor.isPersistenceDDModified) {
                LOGGER.log(Level.INFO,"Updating Persistence DD changes started.....");
                updatePersistenceDD(true,ignoreMaxSizeReduction,listener);
                // PERS_DD_XML_CHANGES_DONE tells revertPatch and any repeated initialisation that
                // the persistence dictionary was migrated; install resets it to false at its
                // start.
                System.setProperty("PERS_DD_XML_CHANGES_DONE", "true");
                LOGGER.log(Level.INFO,"Updating Persistence DD changes completed.....");
            }

            try {
                // When both lists are empty, no module dictionary changed and no module DDL runs.
                if (!oldDDs.isEmpty() || !newDDs.isEmpty()) {
                    LOGGER.log(Level.INFO,"Updating DD changes started.....");
                    // This install call leaves the operation type at DataDictionariesInfo's
                    // default, unlike updatePersistenceDD, which sets it.
                    DataDictionariesInfo dataDictionariesInfo = new DataDictionariesInfo(oldDDsArray,newDDsArray);
                    if(ignoreMaxSizeReduction) {
                        dataDictionariesInfo.ignoreMaxSizeReductionOnRevert();
                    }
                    MigrationUtil.applyDDLChanges(dataDictionariesInfo,listener);
                    LOGGER.log(Level.INFO,"Updating DD changes completed.....");
                }
            } catch (Exception e) {
                e.printStackTrace();
                listener.setMigrationType(DDChangeListener.MigrationType.UNINSTALL);
                if (DefaultPostProcessor.isPersistenceDDModified) {
                    LOGGER.log(Level.INFO,"Exception occured while updating DD changes, reverting Persistence DD changes started .......");
                    updatePersistenceDD(false,ignoreMaxSizeReduction,listener);
                    LOGGER.log(Level.INFO,"Reverting Persistence DD changes completed.....");
                }
                throw  e;
            }

        } else {
            listener.setMigrationType(DDChangeListener.MigrationType.UNINSTALL);
            try{
                if (!oldDDs.isEmpty() || !newDDs.isEmpty()) {
                    LOGGER.log(Level.INFO,"Updating DD changes started.....");
                    // Revert passes the current dictionaries as old and the backup ones as new.
                    // The REVERT operation type is set only inside the ignore.maxsize branch;
                    // otherwise the default stays.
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
            // On revert the persistence dictionary goes back after the module dictionaries, the
            // reverse of install.
            if (DefaultPostProcessor.isPersistenceDDModified) {
                try{
                    LOGGER.log(Level.INFO,"Updating Persistence DD changes started.....");
                    updatePersistenceDD(false,ignoreMaxSizeReduction,listener);
                    System.setProperty("PERS_DD_XML_CHANGES_DONE", "true");
                    LOGGER.log(Level.INFO,"Updating Persistence DD changes completed.....");
                }catch (Exception e){
                    e.printStackTrace();
                    // The module change that was just reverted is applied again in install
                    // direction, then the original error is rethrown.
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
        // A missing file changes nothing. Unlike updateModuleDO, this only reorders modules and
        // never adds missing ones; e.g. a module at order 4 in the table and 2 in the file is set
        // to 2.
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
                Row moduleRow = moduleDO.getRow("Module",new Criteria(new Column("Module","MODULENAME"),moduleXMLRow.get("MODULENAME"),QueryConstants.EQUAL));
                if (moduleRow != null)
                {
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
            DataAccess.update(moduleDO);
        }
    }

    /**
     * Method used to load only new module dynamic-value-handlers XML.
     *
     * @throws Exception
     */
    protected void loadNewModuleDynamicValueHandlers() throws Exception {
        // Without a backup module.xml no module can be identified as new, so nothing is parsed.
        Path backupModuleXMLPath = Paths.get(System.getProperty("server.dir"), UpdateManagerUtil.getBackUpDir(), "conf", "module.xml");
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
            Row backupModuleRow = backmodulesDO.getRow("Module", new Criteria(new Column("Module", "MODULENAME"), moduleName, QueryConstants.EQUAL));
            // Only modules missing from the backup module.xml have their
            // dynamic-value-handlers.xml parsed here. installPatch already ran
            // loadDynamicValueHandlers for all modules before the dictionaries were migrated.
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
        // The handler map from getTableLevelConfigurationHandlerMap, empty unless a subclass
        // overrides it, is handed over before any DO-XML change runs, in both directions.
        TableLevelConfigurationHandlerUtil.setTableLevelConfigurationHandlerMap(getTableLevelConfigurationHandlerMap());
        // The class name comes from doXMLDefaultListener, which initListeners sets.
        DOXMLChangeListener doXmlChangeListener = (DOXMLChangeListener)Thread.currentThread().getContextClassLoader().loadClass(doXMLDefaultListener).newInstance();

        // Install checks each current module in file order. A newly added module, or a
        // conf-files.xml shipped by the patch with no backup copy, has all its DO files populated;
        // every other module is diffed against its backup directory. Modules dropped from
        // module.xml then have their entries removed.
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
                // Without a backup module.xml no module counts as new, so each one goes to the
                // conf-files.xml test or to the diff.
                if (backUpModuleXMLFile.exists()) {
                    Row backUpModuleRow = backUPModuleDO.getRow("Module", new Criteria(Column.getColumn("Module", "MODULENAME"), moduleName, QueryConstants.EQUAL));
                    if (backUpModuleRow == null) {
                        //newly added module
                        LOGGER.log(Level.INFO,"Going to populate do-xml's entries of newly added \"{0}\" module in DB.", moduleName);
                        Path confFilesXmlPath = Paths.get(serverHome, "conf", moduleName, "conf-files.xml");
                        MigrationUtil.populateDOXMLFiles(confFilesXmlPath.toFile(), moduleName, doXmlChangeListener);
                        continue;
                    }
                }

                Path backUpConfFilesPath = Paths.get(serverHome, UpdateManagerUtil.getBackUpDir(), "conf", moduleName, "conf-files.xml");
                // A conf-files.xml shipped by the patch but missing from the backup means all of
                // the module's DO files are new, so they are populated instead of diffed.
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
                MigrationUtil.applyDOChanges(backupModuleDir.toString(), existingModuleDir.toString(), doXmlChangeListener);
            }

            //Delete removed module's do-xml's entries from DB.

            if (backUpModuleXMLFile.exists()) {
                Iterator iterator = backUPModuleDO.getRows("Module");
                while (iterator.hasNext()) {
                    Row backUpModuleRow = (Row) iterator.next();
                    String moduleName = (String) backUpModuleRow.get("MODULENAME");
                    Row existingModuleRow = existingXMLModuleDO.getRow("Module", new Criteria(Column.getColumn("Module", "MODULENAME"), moduleName, QueryConstants.EQUAL));
                    if (existingModuleRow == null) {
                        LOGGER.log(Level.INFO, "Going to delete removed \"{0}\" module's do-xml's entries from DB.", moduleName);
                        Path existingModuleDir = Paths.get(serverHome, "conf", moduleName);
                        Path backupModuleDir = Paths.get(serverHome, UpdateManagerUtil.getBackUpDir(), "conf", moduleName);
                        // The install path passes true as the last argument of removeDOXMLFiles;
                        // the revert path passes false.
                        MigrationUtil.removeDOXMLFiles(existingModuleDir.toString(), backupModuleDir.toString(), doXmlChangeListener, true);
                    }
                }
            }
        } else { // Uninstall Operation
            // Revert mirrors install. Modules the patch added lose their DO entries, entries from
            // a conf-files.xml the patch added are removed, and every other module has its DO
            // changes reverted from the backup.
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
            // Walking backwards from the end visits the modules in reverse, so module.xml order A,
            // B, C is reverted as C, B, A.
            while (li.hasPrevious()) {
                Row existingModuleRow = (Row) li.previous();
                String moduleName = (String) existingModuleRow.get("MODULENAME");
                if (backUpModuleFile.exists()) {

                    Row backUpModuleRow = backUpModuleXMLDO.getRow("Module", new Criteria(Column.getColumn("Module", "MODULENAME"), moduleName, QueryConstants.EQUAL));
                    // A module missing from the backup module.xml was added by the patch, so its
                    // DO entries are removed rather than reverted.
                    if (backUpModuleRow == null) {
                        LOGGER.log(Level.INFO, "Going to delete removed \"{0}\" module's do-xml's entries from DB.", moduleName);
                        Path existingModuleDir = Paths.get(serverHome, "conf", moduleName);
                        Path backupModuleDir = Paths.get(serverHome, UpdateManagerUtil.getBackUpDir(), "conf", moduleName);
                        MigrationUtil.removeDOXMLFiles(existingModuleDir.toString(), backupModuleDir.toString(), doXmlChangeListener,false);
                        continue;
                    }
                }

                Path backUpConfFilesPath = Paths.get(serverHome, UpdateManagerUtil.getBackUpDir(), "conf", moduleName, "conf-files.xml");
                // Same test as on install: a conf-files.xml shipped by the patch with no backup
                // means all of these DO entries came from the install.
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
                    Row existingModuleRow = existingXMLModuleDO.getRow("Module", new Criteria(Column.getColumn("Module", "MODULENAME"), moduleName, QueryConstants.EQUAL));
                    // Modules the patch removed are only logged; their DO files are not populated
                    // back.
                    if (existingModuleRow == null) {
                        LOGGER.log(Level.WARNING,"\"{0}\" module's table configurations were not populted in DB. So skipping \"{0}\" module's do-xml files population.", moduleName);
                    }
                }
            }
        }
    }

    /**
     * Copies the remaining rows and returns a ListIterator placed after the last one, so callers
     * walk with hasPrevious and previous. An empty iterator gives one whose hasPrevious is false
     * at once.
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

    /**
     * Hook that install runs first. Any return value other than 1 makes install return that value
     * unchanged, and an exception makes it return 9; the default refreshes the udt digests.
     */
    @Override
    public int  preInstall(Properties p) throws Exception {
        updateUDTFileDigest(p);
        return 1;
    }

    /**
     * The udt folder is resolved under server.home, while the backup conf folder is joined from
     * the backup directory alone.
     */
    public void updateUDTFileDigest(Properties p) throws Exception {
        File udtConfDir = Paths.get(System.getProperty("server.home"), "conf", "udt").toFile();
        File backupConfDir = Paths.get(UpdateManagerUtil.getBackUpDir(), "conf").toFile();
        modifyUDTDigest(udtConfDir, backupConfDir);
    }


	/**
     * Performs the post-install tasks: moves the fixes folder to the backup directory, updates the
     * archive script, jreCorrector scripts, wrapper configurations and configuration properties.
     * @param properties the update properties
     * @param returnVal the update status
	 * @throws java.lang.Exception
     */
    public void postInstall(Properties properties, int returnVal) throws Exception {
        // The fixes folder is moved into the backup only when it has at least one entry.
        String serverHome = UpdateManagerUtil.getServerDir();
        File srcDir = Paths.get(serverHome, "fixes").toFile();
        File destnDir = Paths.get(serverHome, UpdateManagerUtil.getBackUpDir(), "fixes").toFile();
        if (srcDir.exists() && srcDir.listFiles().length > 0) {
            UpdateManagerUtil.moveFolder(srcDir, destnDir);
        }
        // The archive script is refreshed only for a PostgreSQL database that the product starts
        // itself.
        String dbName = PersistenceInitializer.getConfigurationValue("DBName");
        boolean startdbserver = Boolean.parseBoolean(PersistenceInitializer.getConfigurationValue("StartDBServer"));
        if (dbName.equals("postgres") && startdbserver) {
            updateArchiveScript();
        }
        LOGGER.info("Going to take backup of jreCorrector script files.");
        copyJRECorrectorScript(properties);
        // exclude.wrapper.file.encoding, compared case-insensitively with true, stops the file
        // encoding argument from being added to both wrapper files.
        boolean excludeFileEncoding = properties.getProperty("exclude.wrapper.file.encoding", "false").equalsIgnoreCase("true");
        File windowsWrapperConfFile = Paths.get(serverHome, "conf", "wrapper.conf").toFile();
        // Each wrapper file is edited only when its WRAPPERPOSTPROCESSOR flag is unset;
        // updateWrapperConf itself sets a different flag, ending in DEFAULTPOSTPROCESSOR.
        if (!StateKeeper.isSet("WRAPPERCONF_UPDATED_IN_WRAPPERPOSTPROCESSOR")) {
            updateWrapperConf(windowsWrapperConfFile, excludeFileEncoding);
        }
        File linuxWrapperConfFile = Paths.get(serverHome, "conf", "wrapper_linux.conf").toFile();
        if (!StateKeeper.isSet("WRAPPERLINUXCONF_UPDATED_IN_WRAPPERPOSTPROCESSOR")) {
            updateWrapperConf(linuxWrapperConfFile, excludeFileEncoding);
        }
        // updateConfigProps throws when both property files are missing; install then turns a
        // success code into 9.
        updateConfigProps(serverHome);
    }

    /**
     * This method verifies whether the DD xml is modified or not.
     */
    protected boolean isDataDictionaryModified(File oldFile, File newFile, String entryNameWithPackage) throws Exception {

        // Returns false when either jar is missing. Entries are compared as text with line breaks
        // removed, so a change only in line endings or line splitting does not count: "<a>\r\n<b>"
        // and "<a><b>" both read as "<a><b>". The comparison is symmetric, so callers may pass the
        // jars in either order.
        if(oldFile.exists() && newFile.exists()){
            try (JarFile oldJarFile = new JarFile(oldFile);
                 JarFile newJarFile = new JarFile(newFile)) {
            JarEntry oldEntry = oldJarFile.getJarEntry(entryNameWithPackage);
            JarEntry newEntry = newJarFile.getJarEntry(entryNameWithPackage);
            String oldFileContent = getFileContent(oldJarFile, oldEntry);
            String newFileContent = getFileContent(newJarFile, newEntry);
            return !oldFileContent.equals(newFileContent);
            }
        }
        return false;

    }

    /**
     * Reads a jar entry line by line in the platform default charset and joins the lines with no
     * separator; the stream is closed through the reader.
     */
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

    /**
     * Tags for the revert encryption handlers: old is the tag the current configuration holds, new
     * is the tag to return to. handleConfigurationsRevert sets both.
     */
    private String oldCryptTagForRevert = null;
    private String newCryptTagForRevert = null;
    /**
     * This method handles the tasks related to the reverting.
     *
     * @throws Exception
     */
    private void handleConfigurationsRevert() throws Exception {
        // The CryptTag now in persistence-configurations.xml is the one install left behind.
        String fileName = Paths.get(System.getProperty("server.home", "."), "conf", "Persistence", "persistence-configurations.xml").toString();
        ConfigurationParser parser = new ConfigurationParser(fileName);
        oldCryptTagForRevert = parser.getConfigurationValue("CryptTag");
        String backUpDir = UpdateManagerUtil.getBackUpDir();
        File backUpCustomerConf = Paths.get(backUpDir, "customerConf_CryptTag", "customer-config.xml").toFile();
        File createdCustomerConf = Paths.get(backUpDir, "customerConf_CryptTag", "customerConfigCreated").toFile();
        // A backed-up customer-config.xml, or the marker file, means handleCryptTag changed the
        // tag during install, so the target becomes the literal that handleCryptTag treats as the
        // default. Otherwise both tags are equal and every handleAppSpecificEncryption call below
        // returns at once.
        if (backUpCustomerConf.exists() || createdCustomerConf.exists()) {
            newCryptTagForRevert = "MLITE_ENCRYPT_DECRYPT";
        }
        if (!backUpCustomerConf.exists() && !createdCustomerConf.exists()) {
            newCryptTagForRevert = oldCryptTagForRevert;
        }
        // Order: data and passwords are reverted first, then the DB params file is restored, then
        // the password policy change, then configurations, and last the customer-config.xml files.
        // The params restore must come before the password policy revert, which reads the password
        // to restore from that file.
        handleAppSpecificEncryption("DATA", oldCryptTagForRevert, newCryptTagForRevert, false);
        handleAppSpecificEncryption("PASSWORDS", oldCryptTagForRevert, newCryptTagForRevert, false);
        handleRevertForEncryptedPasswordInDBConf();
        handleRevertForPasswordPolicy();
        handleAppSpecificEncryption("CONFIGURATIONS", oldCryptTagForRevert, newCryptTagForRevert, false);
        handleRevertForCryptTag();
        handleRevertForEncryptedKeys();
    }

    /**
     * Restores database_params.conf from the dbparams/DPP copy, which
     * handleEncryptedPasswordInDBConf or validateUserPassword makes before first rewriting the
     * password. Without that copy the file is left alone.
     */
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
        // Runs only when validateUserPassword changed the DB user's password during install.
        if(!(StateKeeper.isSet("PASSWORD_CHANGED_THROUGH_PASSWORDPOLICY")))
        {
            return ;
        }
        ConfigurationParser parser = new ConfigurationParser(serverDir +"/conf/Persistence/persistence-configurations.xml");
        // PasswordPolicy is set to false in the parsed values before they are loaded.
        parser.confNameVsValue.put("PasswordPolicy", "false");
        PersistenceInitializer.loadPersistenceConfigurations(parser);
        DBAdapter dbAdapter = RelationalAPI.getInstance().getDBAdapter();
        // The current password comes from the running adapter. The password to restore comes from
        // database_params.conf, which handleRevertForEncryptedPasswordInDBConf has just copied
        // back.
        String currentPwd = dbAdapter.getDBProps().getProperty("password");
        Properties persDBProps = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
        String changePwdTo = persDBProps.getProperty("password");
        String username = persDBProps.getProperty("username");
        // The password change runs in a new transaction through CodeBlock.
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
        // Undoes handleCryptTag's file change: a backed-up customer-config.xml is restored;
        // otherwise, if the marker shows that install created the file, the file is deleted.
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
        // Same restore-or-delete as the CryptTag revert, but for the customerConf backup folder
        // instead of customerConf_CryptTag.
        if (backUpCustomerConf.exists()) {
            LOGGER.info("Going to revert the customer-config.xml: handleRevertForEncryptedKeys");
            FileUtils.copyFile(backUpCustomerConf, Paths.get(System.getProperty("server.home", "."), "conf", "customer-config.xml").toFile());
        } else if (createdCustomerConf.exists()) {
            LOGGER.info("Deleting the installed customer-config as there is no customer-config before installation.");
            FileUtils.deleteFile(Paths.get(System.getProperty("server.home", "."), "conf", "customer-config.xml").toFile());
        }
    }

    /**
     * Points the params file at the SQL Server JDBC driver class; returns false when no drivername
     * line existed.
     */
    private boolean updateDriverNameInDBConf() throws IOException {
        return updateInDBConf("drivername", "com.microsoft.sqlserver.jdbc.SQLServerDriver");
    }

    /**
     * Rewrites the database params file line by line, trimming each line. The first line that sets
     * propertyName, commented out or not, becomes propertyName=value and any later such lines are
     * dropped, so "#url=a" then "url=b" yields one "url=NEW". Returns true only if a line matched;
     * with no match the file is rewritten without the property and false comes back. Any exception
     * is printed and the flag so far is returned.
     */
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
                str = str.trim();
                // propertyName goes into the pattern unescaped, so its characters are read as
                // regex. The pattern needs '=' or a space after the name, so "urlx=..." does not
                // match url.
                if (str.matches("(#*)("+propertyName+")(=| ).*")) {
                    if (!addedNewValue) {
                        // Backslashes are doubled for properties-file escaping, so C:\data becomes
                        // C:\\data.
                        buffer.append(propertyName + "=" + propertyValue.replace("\\", "\\\\") + "\n");
                        addedNewValue = true;
                    }
                } else {
                    buffer.append(str + "\n");
                }
                str = br.readLine();
            }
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

    /**
     * Only a params file that names the jTDS driver is converted. The file is first copied to
     * jtdsdbparams under the backUpDir system property, then the driver name and the URL are
     * rewritten; if either rewrite fails, this throws.
     */
    protected void handleJtdsToJdbcConversion() throws Exception {
        Properties dbProps = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
        if ("net.sourceforge.jtds.jdbc.Driver".equals(dbProps.getProperty("drivername"))) {
            String backUpDir = System.getProperty("backUpDir");
            File backUpdbParamsFile = Paths.get(backUpDir, "jtdsdbparams", "database_params.conf").toFile();
            FileUtils.copyFile(Paths.get(System.getProperty("server.home", "."), "conf", "database_params.conf").toFile(), backUpdbParamsFile);
            LOGGER.log(Level.INFO, "database_params.conf is copied to {0} for jtds to jdbc driver conversion.", backUpdbParamsFile.getAbsolutePath());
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

    /**
     * Converts the URL and writes it through updateInDBConf; returns false when the file has no
     * url line.
     */
    private boolean handleConnectionUrl(String connectionUrl) throws IOException {
        connectionUrl = getJdbcDriverCompatibleConnectionUrl(connectionUrl);
        LOGGER.log(Level.FINE, "New connection url: {0}", connectionUrl);
        return updateInDBConf("url", connectionUrl);
    }

    protected String getJdbcDriverCompatibleConnectionUrl(String connectionUrl) {
        StringTokenizer tokenizer = new StringTokenizer(connectionUrl, ";", false);
        if (!(connectionUrl.contains("DatabaseName=") || connectionUrl.contains("databaseName="))) {
            String token = tokenizer.nextToken();
            String strToBeReplaced = token.substring(token.lastIndexOf("/") + 1);
            LOGGER.log(Level.INFO, "String to be replaced: {0}", strToBeReplaced);
            // replace changes every occurrence of "/" plus the database name, not only the last
            // one.
            connectionUrl = connectionUrl.replace("/" + strToBeReplaced, ";databaseName=" + strToBeReplaced);
            connectionUrl = connectionUrl.replace(":jtds", "");         
        }
        else{
            connectionUrl = connectionUrl.replace(":jtds", "");
        }
        return connectionUrl;
    }

    /**
     * Prepares the persistence layer for install and reports whether migration should go on.
     * Encryption and configuration come first, then the SQL Server driver and URL conversion, then
     * DB start; false comes back when SeqGenState is missing. Otherwise extended attribute files
     * are registered, and the meta and persistence dictionaries are loaded from the backup jars
     * when they differ, else from the current ones.
     */
    protected boolean initMickeyAndApplyMedataDDChanges() throws Exception {
        LOGGER.info(" Mickey initialization started");
        handleEncryption();
        if (PersistenceInitializer.getConfigurationValue("DBName").equals("mssql")) {
            handleJtdsToJdbcConversion();
            Properties dbProps = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
            // For SQL Server, the URL as modified by MssqlDataSourceConfigHandler is written back
            // into the params file before the DB starts.
            Properties clonedProps = new MssqlDataSourceConfigHandler().getModifiedProps(dbProps);
            updateInDBConf("url", clonedProps.getProperty("url"));
        }
        UpdateManagerUtil.initializeDB();        
        // A missing SeqGenState is read as an empty database: install returns 1 without running
        // any migration.
        if (! UpdateManagerUtil.isDBHasTables("SeqGenState")) { 
            LOGGER.log(Level.INFO, "NO TABLES EXISTS IN DB. Hence, ignoring migration process.\n Hint:: If the tables exist in the database,then there could be a possibility of database corruption issue.\n\n");
            return false;
        }

        List[] changedExtendedDDs = getExtendedDDs();
        List<URL> oldExtendedDDs = changedExtendedDDs[0];
        List<URL> newExtendedDDs = changedExtendedDDs[1];

        Path backUpDirPath = Paths.get(System.getProperty("server.dir"), backUpDir);
        String homeDirPath = System.getProperty("server.dir");
        // Install passes old, new, backup, home; revert passes the reverse: new, old, home,
        // backup.
        ExtendedDDAggregator.initialize(oldExtendedDDs, newExtendedDDs, backUpDirPath.toString(),homeDirPath);
        
        // Old extended attributes are loaded into the metadata before any dictionary is loaded.
        if (!oldExtendedDDs.isEmpty()) {
            MetaDataUtil.loadCustomAttributes(oldExtendedDDs,false,false);
        }
        backupPersistenceFile = getOldPersistenceJarFile();
        existingPersistenceFile =  getNewPersistenceJarFile();
        backupMetaFile = getOldMetaJarFile();
        existingMetaFile = getNewMetaJarFile();

        // meta-dd.xml is looked for first in the backup persistence jar and then in the backup
        // meta.jar, each compared with the current meta.jar. The META_DD_XML_CHANGES_DONE check
        // stops a second run; install resets that flag to false at its start.
        if(backupPersistenceFile.exists() && FileUtils.isExistsInJar(backupPersistenceFile.getCanonicalPath(),"com/adventnet/db/persistence/metadata/conf/meta-dd.xml") && isDataDictionaryModified(backupPersistenceFile, existingMetaFile, "com/adventnet/db/persistence/metadata/conf/meta-dd.xml") && !Boolean.getBoolean("META_DD_XML_CHANGES_DONE")){ 
            LOGGER.log(Level.INFO,"meta-dd.xml modified in AdvPersistence.jar. So loading it from backup jar.");
            String metaDDURLPath = "jar:file:" + backupPersistenceFile.getCanonicalPath() + "!/com/adventnet/db/persistence/metadata/conf/meta-dd.xml";
            URL metaDDURL = new URL(metaDDURLPath);
            MetaDataAccess.loadDataDictionary(metaDDURL, false);
            // The backup meta dictionary is loaded and the meta migration applied right here,
            // before installPatch runs.
            updateMetaDD(backupPersistenceFile, existingMetaFile, true);
        }else if(backupMetaFile.exists() && FileUtils.isExistsInJar(backupMetaFile.getCanonicalPath(),"com/adventnet/db/persistence/metadata/conf/meta-dd.xml") && isDataDictionaryModified(backupMetaFile, existingMetaFile, "com/adventnet/db/persistence/metadata/conf/meta-dd.xml") && !Boolean.getBoolean("META_DD_XML_CHANGES_DONE")){
            LOGGER.log(Level.INFO,"meta-dd.xml modified in meta.jar. So loading it from backup jar.");
            String metaDDURLPath = "jar:file:" + backupMetaFile.getCanonicalPath() + "!/com/adventnet/db/persistence/metadata/conf/meta-dd.xml";
            URL metaDDURL = new URL(metaDDURLPath);
            MetaDataAccess.loadDataDictionary(metaDDURL, false);
            updateMetaDD(backupMetaFile, existingMetaFile, true);     
        }else {
            // No meta change was found, so the current meta-dd.xml is loaded.
            UpdateManagerUtil.loadMetaDDXML();        
        }

        // The persistence dictionary is loaded from the backup jar here, but its migration to the
        // current one waits for updateDDs, which checks the flag set on the next line.
        if(backupPersistenceFile.exists() && FileUtils.isExistsInJar(backupPersistenceFile.getCanonicalPath(),"com/adventnet/db/persistence/metadata/conf/data-dictionary.xml") && isDataDictionaryModified(backupPersistenceFile, existingPersistenceFile, "com/adventnet/db/persistence/metadata/conf/data-dictionary.xml") && !Boolean.getBoolean("PERS_DD_XML_CHANGES_DONE")) { 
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
     * With no backup directory these getters return the current jar, so comparing old with new
     * finds no change.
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


  /**
   * Runs preInstall(), applies the configuration and meta data changes,
   * installs the patch, stops the database and then runs postInstall().
   * <p>
   * @param properties the reference object of "Properties" Class
   * @return int returnVal This is int value to denotes the status of Persistence Installation 
   */
  @Override
  public final int install(Properties properties) {
    // returnVal stays -1 while install should go on; 1 means success or an empty database, 9 means
    // failure.
    int returnVal = -1;
    LOGGER.log(Level.INFO, "Entering Into :: DefaultPostProcessor :: install");
    LOGGER.log(Level.INFO, "properties in DefaultPostProcessor :: install :: {0}", properties);
    // All four change flags start as false so revert can tell which steps finished; each becomes
    // true only when its step completes.
    System.setProperty("META_DD_XML_CHANGES_DONE", "false");
    System.setProperty("PERS_DD_XML_CHANGES_DONE", "false");
    System.setProperty("DD_XML_CHANGES_DONE", "false");
    System.setProperty("DO_XML_CHANGES_DONE", "false");
    try
    {
      LOGGER.log(Level.INFO, "Invoking preInstall() method.");
      int preReturn = preInstall(properties);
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
        // init must come first: getServerDir and getBackUpDir read what it set, and the static
        // serverDir and backUpDir feed the jar getters used during initialisation.
        UpdateManagerUtil.init(properties);
        serverDir = UpdateManagerUtil.getServerDir();
        backUpDir = UpdateManagerUtil.getBackUpDir();
        UpdateManagerUtil.loadPPMFileList(properties);
        // Reset the data directory permissions on Windows before doing any operations.
        resetDataDirectoryPermissionsForWindows();
        Path confDir = Paths.get(System.getProperty("server.home", "."), "conf");
        // The patch backup conf folder is built from patchversion and context; the current conf
        // folder is under server.home.
        Path backupConfDir = Paths.get(System.getProperty("server.home", "."),"Patch", properties.getProperty("patchversion"), properties.getProperty("context"), "conf");
        // The listener class names must be set before the configuration updater is loaded a few
        // lines down.
        initListeners(properties);
        try {
          // Configuration files change only when enableextended.conffiles is true. A failure sets
          // CONFIG_CHANGES_FAILURE, which makes revert undo only the configuration changes.
          boolean enableExtendedPersConfFiles = Boolean.parseBoolean(properties.getProperty("enableextended.conffiles","false"));
          if(enableExtendedPersConfFiles) {
            ConfigurationUpdater confUpdater = (ConfigurationUpdater) Thread.currentThread().getContextClassLoader().loadClass(defaultConfigurationUpdator).newInstance();
            confUpdater.applyPersistenceConfChanges(confDir.toString(), backupConfDir.toString(), configChangeListener);
          }
        } catch(Exception e) {
          System.setProperty("CONFIG_CHANGES_FAILURE", "true");
          throw e;
        }
        // false means an empty database; install returns 1 after stopping the DB.
        if(!initMickeyAndApplyMedataDDChanges())
        {
          returnVal = 1;
        }
      }
      catch(Exception e) {
        e.printStackTrace();
        returnVal = 9;
      }
      // Any code set by this point ends install early: the DB is stopped and installPatch never
      // runs.
      if(returnVal != -1) {
        try {
          PersistenceInitializer.stopDB();
        } catch (Exception e) {
          LOGGER.info("Error occured While StopDB :: ");
          e.printStackTrace();
        }
        return returnVal;
      }


      // UpdateOperation stays 1 while the migration runs and goes back to 0 only when install
      // finishes with 1.
      System.setProperty("UpdateOperation",String.valueOf(1));
      try {
        try {
          // The progress bar moves on from its current value: +1 before the DB changes and +7
          // after them.
          int currentProgressBarStatus = UpdateManagerUtil.getCurrentCompletedPercentage();
          UpdateManagerUtil.showProgressMessage("Applying DB Level Changes","Post invocation in progress",
              currentProgressBarStatus+1, properties);
          installPatch(properties);
          // isInstallPatchFailed is static and is set only in installPatch's catch block, which
          // also rethrows into the catch below.
          if(isInstallPatchFailed) {
            returnVal = 9;
          } else {
            LOGGER.log(Level.INFO, "Updating Migration Status");
            // The migration status is updated only after installPatch succeeds; the log names it
            // MIGRATION_COMPLETED.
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
        // The DB is stopped whether or not installPatch succeeded, and before postInstall; errors
        // while stopping are ignored.
        try {
          PersistenceInitializer.stopDB();
        }
        catch (Exception e) {
          //Do nothing;
        }
      }
      
      try {
        LOGGER.log(Level.INFO, "Invoking postInstall() method");
        // postInstall runs even after a failure. Its exception turns 1 into 9 and leaves any other
        // code unchanged.
        postInstall(properties, returnVal);
      }
      catch(Exception e) {
        e.printStackTrace();
        if(returnVal == 1) {
          returnVal = 9;
        }
      }
      
      // Each listed StateKeeper flag must be set for install to succeed; the first missing one
      // makes the result 9 unless skipStateValidation returns true. installPatch sets
      // MODULE_TABLE_UPDATED, DD_XML_CHANGES_DONE, DO_XML_CHANGES_DONE and
      // SB_Applications_TABLE_UPDATED; the others are not set in this class.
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
      // Logged for every return after preInstall, including the early returns above.
      LOGGER.log(Level.INFO, "Returning from DefaultPostProcessor install with the value :: {0}",Integer.valueOf(returnVal));
    }
  }

  /**
   * Hook for subclasses; returning true lets install succeed without the StateKeeper checks.
   */
  protected boolean skipStateValidation() {
    LOGGER.info("Going to return false from skipStateValidation API.");
    return false;
  }
  /**
   * Applies only to a PostgreSQL database the product starts itself. If no superuser password is
   * stored, a random one is set in a new transaction and recorded in DBCredentialsAudit. Then, for
   * an application user other than postgres, EXECUTE on the WAL switch and backup-stop functions
   * is granted in the application database and in template1, both over superuser connections.
   */
  private void UpdatePermissionsForDefaultUser() throws Exception {
    if(PersistenceInitializer.getConfigurationValue("DBName").equals("postgres") && PersistenceInitializer.getConfigurationValue("StartDBServer").equals("true")) {
      Properties dbProperties = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
      DBAdapter dbAdapter = RelationalAPI.getInstance().getDBAdapter();
      // Decrypted with the current CryptTag, which handleCryptTag may already have changed.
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
              // A fresh connection as postgres with the new password records it through
              // updatePassword.
              try(Connection c = DriverManager.getConnection(dbProps.getProperty("url"), "postgres", finalSuperUserPassword)) {
                String insertSQl = sqlGenerator.getSQLForBatchInsert("DBCredentialsAudit");
                updatePassword(c, finalSuperUserPassword, insertSQl);
              }
            } catch (Throwable undeclared$) {
              // Checked exceptions thrown inside the lambda are rethrown unchanged through
              // sneakyThrow.
              throw sneakyThrow(undeclared$);
            }
          });
          // The connections below use the password just set.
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
            // The version is read as the float major.minor, so 15 and 2 give 15.2 and 9 and 6 give
            // 9.6. Below 10 no grants are made; from 15 the backup-stop function is
            // pg_backup_stop, before that pg_stop_backup(boolean, boolean).
            Float version = new Float(dbm.getDatabaseMajorVersion()+"."+dbm.getDatabaseMinorVersion());
            String backupStopFunction = "pg_stop_backup(boolean, boolean)";
            if(version >= 15.0f) {
              backupStopFunction = "pg_backup_stop";
            }
            if(version >= new Float("10")) {
              // Double quotes in the user name are doubled so the quoted identifier stays intact:
              // a"b becomes "a""b".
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
   * Order matters. The algorithm is settled first, then handleCryptTag may rewrite the
   * configuration with a new tag, the configuration is reloaded, and only then is the DB password
   * re-encrypted, which reads the tag now in force.
   */
  protected static void handleEncryption() throws Exception {
    UpdateManagerUtil.handleEncryptionAlgorithm();
    handleCryptTag();
    PersistenceInitializer.loadPersistenceConfigurations();
    handleEncryptedPasswordInDBConf();
  }
  
  /**
   * Replaces a default or changed CryptTag and re-encrypts configuration values under it; nothing
   * happens when the stored old tag equals the configured one and is not the default. Otherwise
   * configuration is reloaded under the old tag, and every encrypted configuration and listed SQL
   * Server property is encrypted under the new tag. The values are written to the extended
   * configuration file with the tag in plain text, and then the CONFIGURATIONS hook runs.
   */
  private static void handleCryptTag() throws Exception {
    String fileName = Paths.get(System.getProperty("server.home", "."), "conf", "Persistence", "persistence-configurations.xml").toString();
    ConfigurationParser parser = new ConfigurationParser(fileName);
    UpdateManagerUtil.validateCryptTag(parser);

    String ecTagValue = parser.getConfigurationValue("ECTag");
    // A missing ECTag does not stop install. A warning goes to a dialog in GUI mode, otherwise to
    // the console, and always to the log.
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
      // A missing or default tag is replaced with generateRandomValue(20); a different non-default
      // configured tag is kept as the new tag.
      newCryptTag = PersistenceUtil.generateRandomValue(20);
    }
    // Configuration is reloaded while the old tag is active; the new tag is active for every
    // encrypt call below.
    EnDecryptUtil.setCryptTag(oldCryptTag);
    PersistenceInitializer.loadPersistenceConfigurations();
    EnDecryptUtil.setCryptTag(newCryptTag);
    int cryptAlgo = EnDecryptUtil.getIntValueForAlgorithm(PersistenceInitializer.getConfigurationValue("cryptAlgo"));

    HashMap<String, Properties> encryptedSqlMap = new HashMap<>();
    Properties encryptedSqlProps = new Properties();
    // Only keys listed by getEncryptedSqlServerProps are re-encrypted; the mssql map entry is
    // added even when it is empty.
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
        // With no ECTag, String.valueOf yields the text "null", and that text is what gets
        // encrypted, as the warning above says.
        confProps.put("ECTag", UpdateManagerUtil.encrypt(ecTagValue == null ? String.valueOf(ecTagValue) : PersistenceInitializer.getConfigurationValue("ECTag"), cryptAlgo));
        continue;
      }
      else if(PersistenceInitializer.getConfigurationValue(confKey) != null) {
        String confValue = PersistenceInitializer.getConfigurationValue(confKey);
        // If decrypting LVInstance with algorithm 0 changes it, that result is re-encrypted
        // instead of the stored text.
        if(confKey.equals("LVInstance")) {
          String desDecryptedLVInstance = UpdateManagerUtil.decrypt(confValue, 0);
          if(!confValue.equals(desDecryptedLVInstance)) {
            confValue = desDecryptedLVInstance;
          }
        }
        confProps.put(confKey, UpdateManagerUtil.encrypt(confValue, cryptAlgo));
      }
    }
    confProps.put("CryptTag", newCryptTag);
    File customerConfigFile = new File(System.getProperty("customer.config"));
    String backUpDir = UpdateManagerUtil.getBackUpDir();
    File backUpCustomerConf = Paths.get(backUpDir, "customerConf_CryptTag", "customer-config.xml").toFile();
    // customer-config.xml is backed up only once, so a repeated run keeps the first copy. With no
    // customer-config.xml a marker file is created instead; the revert handlers read these two
    // files to choose between restoring and deleting.
    if (!backUpCustomerConf.exists() && customerConfigFile.exists()) {
      FileUtils.copyFile(customerConfigFile, backUpCustomerConf);
    }
    // Create a touch file to ensure that the customer config is created by Mickey
    if (!customerConfigFile.exists()) {
      File touchFile  = Paths.get(backUpDir, "customerConf_CryptTag", "customerConfigCreated").toFile();
      if (!touchFile.getParentFile().exists()) {
        // mkdir creates only the last folder, so the backup directory itself must already exist.
        touchFile.getParentFile().mkdir();
      }
      touchFile.createNewFile();
      LOGGER.info("Created a touch file to ensure customer-config is created by Mickey");
    }
    ConfigurationParser.writeExtendedPersistenceConfFile(confProps, encryptedSqlMap, null, null);
    handleAppSpecificEncryption("CONFIGURATIONS", oldCryptTag, newCryptTag, true);
  }

  /**
   * Re-encrypts the DB password, and for PostgreSQL the replication password, in the params file
   * when its form changed or the tag changed. Decrypting with algorithm 0 is tried first; an
   * unchanged result means that form was not in use, and the password provider decrypts with the
   * old product algorithm instead. The CryptTag is set back to the new tag in finally on every
   * path.
   */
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
      // An empty or missing password skips all re-encryption, but the PASSWORDS hook at the end
      // still runs.
      if(passwordInActualForm != null && !passwordInActualForm.trim().isEmpty()) {
        originalReplPassword=null;
        try{
          EnDecryptUtil.setCryptTag(oldCryptTag);
          int oldCryptAlgo = 0;
          String decryptedDESPassword = UpdateManagerUtil.decrypt(passwordInActualForm, 0);
          // oldCryptAlgo stays 0 when the recorded old algorithm is des.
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
          // An IllegalArgumentException while decrypting makes the stored value count as plain
          // text.
          passwordAfterDecrypt = passwordInActualForm;
        } finally {
          EnDecryptUtil.setCryptTag(newCryptTag);
        }
        // If every decryption left the value unchanged, the single-argument getPassword is tried
        // last.
        if(passwordInActualForm.equals(passwordAfterDecrypt)){
          passwordAfterDecrypt=PersistenceUtil.getDBPasswordProvider(dbType).getPassword(passwordInActualForm);
        }
		// Boolean check for CryptTag change
        boolean isCryptTagModified = !oldCryptTag.equals(newCryptTag);
		//HandleEncryption only when password is modified or CryptTag has changed
        if (!passwordInActualForm.equals(passwordAfterDecrypt) || isCryptTagModified) {
         
          String passwordToBeUpdated = PersistenceUtil.getDBPasswordProvider(dbType).getEncryptedPassword(passwordAfterDecrypt);
          // The file is backed up to dbparams/DPP and rewritten only when the re-encrypted form
          // differs from what is stored.
          if(!passwordInActualForm.equals(passwordToBeUpdated)) {
            FileUtils.copyFile(Paths.get(System.getProperty("server.home", "."), "conf", "database_params.conf").toFile(), backUpdbParamsFileForDPP);
            LOGGER.log(Level.INFO, "database_params.conf is copied to {0}", backUpdbParamsFileForDPP.getAbsolutePath());
            LOGGER.info("Going to update password in database_params.conf by re-encrypting it.");
            PersistenceUtil.updatePasswordInDBConf(passwordToBeUpdated);
            LOGGER.info("Password updated in database_params.conf");
          }
        }
        
        String replPaswordToBeUpdated = PersistenceUtil.getDBPasswordProvider(dbType).getEncryptedPassword(originalReplPassword);
        // For PostgreSQL, a present replication password is rewritten when the tag changed or its
        // encrypted form differs; the key is removed and then added back.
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
    handleAppSpecificEncryption("PASSWORDS", oldCryptTag, newCryptTag, true);
  }

  /**
   * Hands one kind of re-encryption to the registered EncryptionHandler. Nothing happens when the
   * tags are equal or no handler is registered, and an unknown type matches no case. Configuration
   * is reloaded after any handler call, even for an unknown type.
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



	/**
	 * Lists extended_dd.attr files as {old, new}. New holds the file of each module in the current
	 * module.xml that has one. Old is built per module of the backup module.xml, or of the current
	 * one when the patch does not ship module.xml: the backup copy if present, else the current
	 * file unless the patch ships it. A module whose only file is a current one not in the patch
	 * therefore appears in both lists.
	 */
	private List[] getExtendedDDs() throws SAXException, IOException, ParserConfigurationException
    {
        
        // Reads the static backUpDir, so install or revert must set it before this runs.
        String backUpDir = Paths.get(System.getProperty("server.dir"), DefaultPostProcessor.backUpDir, "conf").toString();
        String confDir = Paths.get(System.getProperty("server.dir"), "conf").toString();

        List<URL> newExtendedDDs = new ArrayList<>();
        List<URL> oldExtendedDDs = new ArrayList<>();

        Path moduleFilePath = Paths.get(confDir, "module.xml");
        List<String> newModuleNames = UpdateManagerUtil.getModuleNames(moduleFilePath.toString());

        List<String> oldModuleNames;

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
	 * Restores files that install edited outside the DB. Wrapper .conf files come back from
	 * Patch/<patchversion>/<context>/wrapperConf, relative to the working directory, unless a
	 * WRAPPERPOSTPROCESSOR flag is set. configuration.properties comes back from ConfigProps when
	 * both copies exist; 1 is returned so revert goes on.
	 */
	public int preRevert(Properties properties) throws Exception {
		Path backupDirPath = Paths.get("Patch",properties.getProperty("patchversion"),properties.getProperty("context"));
		
		// If either flag is set, the wrapper files are left untouched.
		if(StateKeeper.isSet("WRAPPERCONF_UPDATED_IN_WRAPPERPOSTPROCESSOR") ||
				StateKeeper.isSet("WRAPPERLINUXCONF_UPDATED_IN_WRAPPERPOSTPROCESSOR")) {
			
		}
		else {
			File backupContents = Paths.get(backupDirPath.toString(), "wrapperConf").toFile();
			// Only files ending in .conf are copied. listFiles returns null when the folder is
			// missing, and the check below covers that.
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
		
		if (configPropsFile.exists() && backUpConfigPropsFile.exists()) {
			FileUtils.copyFile(backUpConfigPropsFile, configPropsFile);
		}
		return 1;
	}

	/**
	 * Hook for subclasses; revert turns an exception from it into 9 when the result was 1.
	 */
	public void postRevert(Properties properties, int returnVal) throws Exception {
	}

	/**
	 * Reads each listener or updater class name from the patch properties, with a default for
	 * every name except schemachange.listener, which stays null when absent.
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
	 * Undoes an install. preRevert runs first. If install failed during configuration changes,
	 * only those are undone; otherwise the persistence layer is initialised and revertPatch, the
	 * meta dictionary revert, the configuration revert and the encryption revert run. The DB is
	 * stopped before postRevert, and failures return UpdateManagerUtil.halt().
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

		// -1 means "initialised, go on to the DB revert". Any other value set before the returnVal
		// check below ends revert early, after stopping the DB.
		int returnVal = -1;

		try {
			// CONFIG_CHANGES_FAILURE, set by install in this JVM, means nothing reached the DB:
			// only configuration files are reverted, and 1 is returned before any DB work.
			if (Boolean.getBoolean("CONFIG_CHANGES_FAILURE")) {
				UpdateManagerUtil.init(properties);
				initListeners(properties);
				revertConfigChanges();
				returnVal = 1;
				return returnVal;
			}
			// If initializeForRevert returns false, revert ends with 1 after the DB is stopped
			// below; the assignments that follow still run first.
			if (!UpdateManagerUtil.initializeForRevert(properties)) {
				returnVal = 1;
			}
			serverDir = UpdateManagerUtil.getServerDir();
			backUpDir = UpdateManagerUtil.getBackUpDir();
			// The jar fields must be set here: revertPatch and the meta dictionary check below
			// read them, and install's initialisation did not run in this call.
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

			// The arguments are the reverse of install's call: new files as old, old as new, home
			// before backup.
			ExtendedDDAggregator.initialize(newExtendedDDs, oldExtendedDDs, homeDirPath, backUpDirPath.toString());

		} 
		catch (Exception eObj1) {
			eObj1.printStackTrace();
			LOGGER.log(Level.INFO,
					"Returning from :: DefaultPostProcessor :: revert with FAILURE_REVERT_COMPLETE for exception while initializing MicKey in revert");
			returnVal = UpdateManagerUtil.halt();
		}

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

			// The duplicate indexes that installPatch dropped are recreated once the patch's DB
			// changes are undone.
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
			// Configuration files are reverted after the DB work, and only when revertPatch did
			// not throw.
			revertConfigChanges();
			
			// SQL Server also gets its params file restored and, if install rotated the
			// certificate, that rotation reversed.
			if (PersistenceInitializer.getConfigurationValue("DBName").equals("mssql")) {
				handleRevertForJtdsToJdbcConversion();				
				if (StateKeeper.isSet("MSSQL_CERTIFICATE_ROTATED")) {
					handleRevertForDefaultCertificateRotation();
				}
			}
			// Reverting encrypted data/configurations/passwords.
			LOGGER.log(Level.INFO,"Invoking revert for encrypted data/configurations/passwords.");
			// Encryption is reverted last, after the DB params file has been restored from the
			// jTDS backup.
			handleConfigurationsRevert();
			
		} catch (Exception exc) {
			exc.printStackTrace();
			LOGGER.log(Level.INFO,
					"Returning from :: DefaultPostProcessor :: exception occured while reverting the Patch");
			returnVal = UpdateManagerUtil.halt();

		}finally {
			try
			{
				// The DB is stopped on every path before postRevert.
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
			if (returnVal == 1) {
				returnVal = 9;
			}
		}

		return returnVal;
	}
	
	protected void handleRevertForJtdsToJdbcConversion()	throws IOException {
		
		// Restores database_params.conf from the jtdsdbparams copy made by
		// handleJtdsToJdbcConversion; without that copy nothing changes. This reads
		// UpdateManagerUtil.getBackUpDir, while the copy was written under the backUpDir system
		// property.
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
	 * Performs the DB-side install steps in a fixed order, and any failure sets
	 * isInstallPatchFailed and rethrows. Module and dictionary failures set system properties that
	 * make revertPatch undo only those steps. A DO-XML failure rolls back its transaction and sets
	 * InstallFailure.
	 */
	public void installPatch(Properties ppm) throws Exception {
		try
		{
			LOGGER.log(Level.INFO, "Entering Into :: DefaultPostProcessor :: installPatch");
			// Merged first so that updateDDs and applyExtendedDDChanges see ignore.maxsize.
			this.ppmProperties.putAll(ppm);
			String serverHome = System.getProperty("server.dir");
			Path existingModuleXMLPath = Paths.get(serverHome, "conf", "module.xml");

			LOGGER.info("Going to update Confile Table URL");
			// ConfFile URLs are corrected before any DO-XML work reads them.
			updateConfFileURL();
			LOGGER.info("ConfFile URL updation completed.");

			LOGGER.info("Going to load dynamic-value-handlers.");
			loadDynamicValueHandlers();
			LOGGER.log(Level.INFO, "loadDynamicValueHandlers finished");

			// Clearing Personalities information before post-invocation starts
			LOGGER.log(Level.INFO, "Clearing up Personalities details started...");
			// This is cleared before the DD updates; loadPersonalities, further down, runs only after
			// them.
			DataAccess.delete("DominantTableConfig", (Criteria)null);
			LOGGER.log(Level.INFO, "Clearing up Personalities details completed...");

			if (PersistenceInitializer.getConfigurationValue("DBName").equalsIgnoreCase("mssql")) {
				// revertDoubleQuotesColumnNames checks the RENAMED flag, so setting it in finally
				// lets revert undo a rename that failed partway.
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
			
			// Every table definition in the metadata is checked before the unique key and index
			// steps below.
			List<TableDefinition> tableDefinitions = MetaDataUtil.getTableDefinitions();
			for (TableDefinition td : tableDefinitions) {
				MetaDataCorrector.removePrimaryKeyDuplicatingUniqueKeys(td);
			}
			
			ConstraintHandler.recreateUniqueKeyIfApplicable(schemachangeListener);
			ConstraintHandler.recreateSelfRefFKTriggers();
			ConstraintHandler.dropDuplicateIndexes();
			LOGGER.log(Level.FINE, "When local columns are identical to PK columns, the FK index that was built for FK local columns is not required. These unnecessary duplicate indexes are dropped.");
			
			LOGGER.log(Level.INFO, "Going to change CHAR columns as CITEXT in DB.");
			// The listener class name comes from schemachange.listener and may be null.
			new DataTypeHandler().start(schemachangeListener);
			LOGGER.log(Level.INFO, "Changing CHAR columns as CITEXT in DB finished.");

			// Concurrent module population is turned off while modules are updated. The
			// StateKeeper flag records this so it is turned back on further down. If a step in
			// between throws, this method does not turn it back on.
			if (ConcurrentStartupUtil.isConcurrentModulesEnabled() && !checkForModuleHierarchy()) {
				StateKeeper.set("CONCURRENT_MODULE_POPULATION_ENABLED");
				ConcurrentStartupUtil.setConcurrentModulePopulation(false);
			}

			try
			{
				// Updating module tables with module.xml
				updateModuleDO(existingModuleXMLPath.toString(), true);
				// MODULE_TABLE_UPDATED is one of the flags install requires at the end.
				StateKeeper.set("MODULE_TABLE_UPDATED");
			} 
			catch (Exception e)
			{
				LOGGER.info("Exception occurred while updating MODULE XML changes during installation....");
				// MODULE_XML_INSTALL_FAILURE makes revertPatch undo only the module changes.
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
				// DD_XML_INSTALL_FAILURE makes revertPatch undo the module changes and the column
				// renames only.
				System.setProperty("DD_XML_INSTALL_FAILURE", "true");
				throw e;
			}
			LOGGER.log(Level.INFO, "updateDDs finished");
			
			// Extended attribute changes are applied only after the core dictionaries have
			// migrated.
			if(ExtendedDDAggregator.isExtendedDDModified())
            {
                LOGGER.log(Level.INFO, "applying extendedDD changes");
                applyExtendedDDChanges(true);
                LOGGER.log(Level.INFO, "extendedDD changes applied");
            }
			// The system property serves a revert in this JVM; the StateKeeper flag is the one
			// install validates.
			System.setProperty("DD_XML_CHANGES_DONE", "true");
			StateKeeper.set("DD_XML_CHANGES_DONE");
			
			UpdateManagerUtil.showProgressMessage("Applying DB Level Changes", "Post invocation in progress", UpdateManagerUtil.getCurrentCompletedPercentage()+3, ppm);
						
			LOGGER.info("Loading new module dynamic-value-handlers");
			// New modules' handlers are parsed only now, after the dictionaries have been
			// migrated.
			loadNewModuleDynamicValueHandlers();
			LOGGER.info("Loading new module dynamic-value-handlers finished");

			LOGGER.log(Level.INFO, "LoadPersonalities started.");
			loadPersonalities();
			LOGGER.log(Level.INFO, "LoadPersonalities completed.");

			try
			{
				// All DO-XML changes run in one transaction, with the timeout from
				// getTransactionTimeoutInSeconds (300 unless overridden). A failure rolls back and
				// sets InstallFailure, which revertPatch reads.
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

			// Table-less SB_Applications rows, and modules missing from the current module.xml,
			// are removed after the DO-XML changes.
			updateSBDO(existingModuleXMLPath.toString());
			StateKeeper.set("SB_Applications_TABLE_UPDATED");
			
			LOGGER.log(Level.INFO, "Deleted Removed Module Entries");
			
			// Concurrent module population is turned back on only if it was turned off above.
			if (StateKeeper.isSet("CONCURRENT_MODULE_POPULATION_ENABLED")) {
				ConcurrentStartupUtil.setConcurrentModulePopulation(true);
			}
			
			UpdateManagerUtil.addPPMBackupEntry();
			LOGGER.log(Level.FINE, "Added PPM Backup Entry");
			// Each PostgreSQL-only step checks the database type itself.
			UpdatePermissionsForDefaultUser();
			createDBCredTableInTemplate1DB();
			validateUserPassword();
			// The DATA hook runs after all DB changes; it returns at once when the tag did not
			// change.
			handleAppSpecificEncryption("DATA", UpdateManager.getProductStat("oldCryptTag"), PersistenceInitializer.getConfigurationValue("CryptTag"), true);
        
			// MSSQL default certificate rotation
            if ("mssql".equals(PersistenceInitializer.getConfigurationValue("DBName"))) {
                rotateMssqlDefaultCertificate();
            }	
			LOGGER.log(Level.INFO, "Returning from :: DefaultPostProcessor :: installPatch");
		}
		catch(Exception exc)
		{
			// Static flag that install reads after installPatch returns.
			DefaultPostProcessor.isInstallPatchFailed = true;
			exc.printStackTrace();
			throw exc;
		}
	}
	
	/**
	 * When online migration did not occur, this checks whether the migration service is configured
	 * and ECTag differs from the literal compared here. If so, it makes sure the ECMStatus
	 * definition exists and fails if any row has a status below 7. It then empties ECMStatus and
	 * turns online migration off.
	 */
	private void manageOnlineECTagMigration(boolean isOnlineECTagMigrationOccur) throws Exception {
		if (!isOnlineECTagMigrationOccur) {
			if (isOnlineMigrationConfigured() && !PersistenceInitializer.getConfigurationValue("ECTag").equals("MLite")) {
				// clearing the ECMStatus table.			
				if (MetaDataUtil.getTableDefinitionByName("ECMStatus") == null) {
					MetaDataUtil.addTableDefinition("Persistence", SchemaBrowserUtil.getTableDefinition("ECMStatus"));
				}
				TableDefinition auditTabDef = MetaDataUtil.getTableDefinitionByName("ECMStatus");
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
	 * True when a Service row named ECTagMigrationService exists.
	 */
	private boolean isOnlineMigrationConfigured() throws DataAccessException {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Service"));
		selectQuery.addSelectColumn(Column.getColumn("Service", "SERVICE_ID"));
		Criteria criteria = new Criteria(Column.getColumn("Service", "SERVICE_NAME"), "ECTagMigrationService", QueryConstants.EQUAL);
	    selectQuery.setCriteria(criteria);
	    DataObject dataObject = DataAccess.get(selectQuery);
		return !dataObject.isEmpty();
	}


    /**
     * Groups the audit table's rows with STATUS below the given value as table, then column, then
     * status. Repeated table and column pairs are summed, so rows (T,C,2), (T,C,3), (T,D,1) give
     * {T: {C: 5, D: 1}}. An empty map means no row is below the value.
     */
    private static HashMap<String, HashMap<String, Integer>> checkPreviousMigrationStatus(TableDefinition auditTable, int status) throws Exception
    {
        HashMap<String,HashMap<String, Integer>> tableStatus = new HashMap<>();
        SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable(auditTable.getTableName()));
        selectQuery.addSelectColumn(Column.getColumn(auditTable.getTableName(), "TABLENAME"));
        selectQuery.addSelectColumn(Column.getColumn(auditTable.getTableName(), "COLUMNNAME"));
	 selectQuery.addSelectColumn(Column.getColumn(auditTable.getTableName(), "STATUS"));
	
        Criteria cri = new Criteria(Column.getColumn(auditTable.getTableName(), "STATUS"),status,QueryConstants.LESS_THAN);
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
	     if(!tableStatus.containsKey(tableName)){
		    tableStatus.put(tableName, columnStatus);
	     } else {
		    HashMap<String, Integer> existingColumnStatus = tableStatus.get(tableName);
		    columnStatus.forEach((mergeCol, merStatus) -> existingColumnStatus.merge(mergeCol, merStatus, Integer::sum));
	     }
        }
        return tableStatus;
    }
    
    /**
     * Used after a module or dictionary failure. It removes table-less SB_Applications rows and
     * modules missing from the given module.xml, then resets MODULEORDER to the file's values; a
     * missing file skips both file-based steps.
     */
    private void revertModuleChanges(String moduleXMLPath) throws Exception
    {
        updateSBDO(moduleXMLPath);
        LOGGER.info("Updating SB_Applications Table started as exception occurred completed....");
        revertModuleOrder(moduleXMLPath);
		LOGGER.info("Updating ModuleOrder started as exception occurred completed....");
    }
    
    private void revertDoubleQuotesColumnNames() throws Exception
    {
        // Only SQL Server has columns to rename back, and only when installPatch set the RENAMED
        // flag.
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

    /**
     * Undoes installPatch according to what finished, restoring the udt digests first; with a DB
     * checkpoint nothing else runs. A module or dictionary failure undoes only modules and
     * renames, and InstallFailure (DO-XML rolled back) undoes modules, extended attributes,
     * dictionaries and renames. Otherwise modules, DO-XMLs, extended attributes, dictionaries,
     * renames, SB_Applications and the template1 table are undone, in that order.
     */
    @Override
    public void revertPatch(Properties properties) throws Exception
    {
    	File backupUDTConfDir = Paths.get(UpdateManagerUtil.getBackUpDir(), "conf", "udt_digest").toFile();
    	// listFiles returns null when modifyUDTDigest saved no digest, and then nothing is copied.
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
     // The backup module.xml is used when present, because it describes the state to return to.
     String moduleXMLPath = (backupModuleXMLPath.toFile().exists()) ? backupModuleXMLPath.toString() : existingModuleXMLPath.toString();

        try {
            LOGGER.log(Level.INFO, "Entering Into :: DefaultPostProcessor :: revertPatch");
            ppmProperties.putAll(properties);

            // Concurrent module population is turned off for the revert, as it is in installPatch.
            if (StateKeeper.isSet("CONCURRENT_MODULE_POPULATION_ENABLED")) {
                ConcurrentStartupUtil.setConcurrentModulePopulation(false);
            }

            // Both failures happened before the DO-XML step, so only module changes need undoing.
            // revertModuleChanges gets the backup path even when that file is missing, and its
            // file-based steps then do nothing.
            if (System.getProperty("MODULE_XML_INSTALL_FAILURE", "false").equals("true") || System.getProperty("DD_XML_INSTALL_FAILURE", "false").equals("true")) {
                LOGGER.info("Reverting module xml changes a module xml or DDChanges failed started...."); 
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

            // isPersistenceDDModified is recomputed from the jars only when the persistence step
            // finished or its flag was never set.
            if (backupPersistenceFile.exists() && FileUtils.isExistsInJar(backupPersistenceFile.getCanonicalPath(), "com/adventnet/db/persistence/metadata/conf/data-dictionary.xml")
                    && System.getProperty("PERS_DD_XML_CHANGES_DONE", "true").equals("true")) {
                isPersistenceDDModified = isDataDictionaryModified(existingPersistenceFile, backupPersistenceFile, "com/adventnet/db/persistence/metadata/conf/data-dictionary.xml");
            }

            // The DO-XML transaction was rolled back, so DO files are not reverted, but
            // dictionaries and extended attributes are.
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

            // DO-XML changes are reverted in one transaction when install finished that step or
            // its flag is unset. Handlers and personalities are loaded first, and personalities
            // are unloaded afterwards.
            if (System.getProperty("DO_XML_CHANGES_DONE", "true").equals("true")) {
                loadDynamicValueHandlers();
                LOGGER.log(Level.INFO, "loadDynamicValueHandlers finished");
                LOGGER.log(Level.INFO, "LoadPersonalities started.");
                loadPersonalities();
                LOGGER.log(Level.INFO, "LoadPersonalities completed.");
                try {
                    int transactionTimeOut = getTransactionTimeoutInSeconds();
                    LOGGER.log(Level.INFO, "Setting do-xml transactionTimeOut in seconds :: {0}", transactionTimeOut);
                    DataAccess.getTransactionManager().setTransactionTimeout(transactionTimeOut);
                    DataAccess.getTransactionManager().begin();
                    updateDOXmls();
                    LOGGER.log(Level.INFO, "updateDOXmls finished");
                    DataAccess.getTransactionManager().commit();
                }
                catch(Exception e) {
                    DataAccess.getTransactionManager().rollback();
                    LOGGER.log(Level.INFO, "Returning from :: DefaultPostProcessor :: revertPatch :: error occured while reverting DoXml changes.");
                    throw e;
                }
                LOGGER.info("Unloading Personalities.");
                unloadPersonalities();
                LOGGER.info("Unloading Personalities completed.");

                UpdateManagerUtil.showProgressMessage("Reverting DB Level Changes", "Uninstalling post invocation classes" , UpdateManagerUtil.getCurrentCompletedPercentage()+3 , properties);
            }

            // Dictionaries are reverted after the DO-XML data, the reverse of install.
            if (System.getProperty("DD_XML_CHANGES_DONE", "true").equals("true")) {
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

            // The template1 table is dropped only if install created it.
            if (StateKeeper.isSet("DBCredentialsAudit_TABLE_CREATED_IN_TEMPALTE1DB")) {
                dropDBCredTableInTemplate1DB();
            }

            LOGGER.log(Level.INFO, "Returning from :: DefaultPostProcessor :: revertPatch");
        }
        catch(Exception e) {
            // Static flag that revert reads after revertPatch returns.
            isRevertPatchFailed = true;
            e.printStackTrace();
            throw e;
        }
    }
    /**
     * Timeout in seconds for the DO-XML transaction; subclasses may override it.
     */
    public int getTransactionTimeoutInSeconds()
    {
    	return 300;
    }
    /**
     * Uses the same listener class as updateDDs. On revert its type is UNINSTALL; on install it
     * keeps whatever type the listener starts with.
     */
    private void applyExtendedDDChanges(boolean isInstall) throws Exception
    {
        boolean ignoreMaxSizeReduction = Boolean.parseBoolean(this.ppmProperties.getProperty("ignore.maxsize", "false"));
        DDChangeListener listener = null;
        listener = (DDChangeListener) Thread.currentThread().getContextClassLoader().loadClass(ddXMLDefaultListener).newInstance();
        if(!isInstall)
        {
            listener.setMigrationType(DDChangeListener.MigrationType.UNINSTALL);
        }
        MigrationUtil.applyExtendedDDChanges(listener, ignoreMaxSizeReduction);
    }

    private void revertConfigChanges() throws Exception
    {
        // Sets the static backUpDir as a side effect, because revert can reach this before
        // backUpDir is set.
        backUpDir = UpdateManagerUtil.getBackUpDir() ;
        ConfigurationUpdater confUpdater = (ConfigurationUpdater) Thread.currentThread().getContextClassLoader().loadClass(defaultConfigurationUpdator).newInstance();
        confUpdater.revertPersistenceConfChanges(backUpDir);
        confUpdater.revertDBParamsChanges(backUpDir);
    }

    /**
     * When the jre_migrated marker exists, the current jreCorrector scripts are copied into the
     * backup. It then decides for each script whether an exit code line is present and sets a
     * StateKeeper flag for each script that has one.
     */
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
        // For the shell script: true if the current script has the exit line, false if the patch's
        // copy exists without it, and finally the backed-up copy decides when present. With the
        // marker present the backup was just copied from the current script, so the result follows
        // the current script.
        if(isExitCodePresent(existingShellFilePath))
        {
            exitCodeLinuxWrapper = true;
            // Patch/<patchversion>/<context> is resolved against the working directory.
            Path backupShellPath = Paths.get("Patch", properties.getProperty("patchversion"), properties.getProperty("context"), "bin", "jreCorrector.sh");
            if(Files.exists(backupShellPath) && !isExitCodePresent(backupShellPath))
            {
                exitCodeLinuxWrapper = false;
            }    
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
            // The .bat result sets the flag for wrapper.conf, and the .sh result the flag for
            // wrapper_linux.conf.
            if(exitCodeInWrapper)   
            {   
                StateKeeper.set("EXIT_CODE_PRESENT_IN_WRAPPERCONF");   
            }  
            if(exitCodeLinuxWrapper)   
            {   
                StateKeeper.set("EXIT_CODE_PRESENT_IN_WRAPPERLINUXCONF");   
            }  
    }    

    /**
     * Edits a wrapper conf as text after copying it to backUpDir/wrapperConf. It removes the
     * -Dcheck.tomcatport and -Dserver.stats additional lines, and appends a conf.jar classpath
     * entry and a UTF-8 file encoding argument when they are missing. It also appends the
     * include.required line for the matching framework file, then sets a StateKeeper flag by file
     * name; a missing file is only logged.
     */
    private void updateWrapperConf(File wrapperConfFile, boolean excludeFileEncoding) throws Exception
    {
        if(wrapperConfFile.exists()) 
        {
            String fileName = wrapperConfFile.getName();
			boolean isConfJarPresent = false;
			boolean isFileEncodingPresent = false;
			String ctpKey = null;
			String serverStatsKey = null;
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
					// The 23-character prefix "wrapper.java.classpath." is cut off, so
					// wrapper.java.classpath.12 gives 12.
					if (keyString.matches("(wrapper.java.classpath.[(0-9)]+$)"))
					{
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
						// The 24-character prefix is cut off, and jaNum ends as the highest
						// additional number; numbers 1, 5, 3 give 5.
						int temp = Integer.valueOf(keyString.substring(24));
						jaNum = jaNum > temp ? jaNum : temp;

						String cpValue = wrapperProps.getProperty(keyString);

						// Spaces are removed and case is folded before matching, so "-D
						// Check.TomcatPort=8080" matches.
						cpValue = cpValue.replace(" ", "");
						cpValue = cpValue.trim().toLowerCase();
						if(cpValue.contains("-dcheck.tomcatport"))
						{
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
				// With no classpath entries maxCpNum is 1, so conf.jar becomes entry 2; with
				// entries 1 to 7 it becomes entry 8.
				int maxCpNum = cpNum.isEmpty() ? 1 : Collections.max(cpNum);

				String presentContent = readFile(wrapperConfFile);
				if(ctpKey != null)
				{
					// The first occurrence of the key and the rest of its line are removed.
					// readFile ends every line with a newline, so endIndex is found whenever the
					// key is.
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

						// With no additional arguments the encoding argument becomes entry 1;
						// otherwise it takes the highest number plus one, e.g. 6 after 5.
						String fileEncodingProperty = "wrapper.java.additional."+(jaNum == 0 ? "1" : ++jaNum)+"=-Dfile.encoding=UTF-8";

						cpAdd.append(fileEncodingProperty);
						LOGGER.log(Level.INFO, "Going to include {0} in {1}", new Object[]{fileEncodingProperty, fileName});
					}
					else
					{
						LOGGER.log(Level.INFO, "Skipping including File Encoding java additional arg in wrapper conf as it is present already");
					}
				}
				
				// For wrapper.conf the line is "#include.required ../conf/framework_wrapper.conf",
				// and it is appended only if it is not already present.
				String frameworkConfKeyword = "#include.required ../conf/framework_"+fileName;
				if(!presentContent.contains(frameworkConfKeyword))
				{
					cpAdd.append("\n");
					cpAdd.append(frameworkConfKeyword);
				}

				writeIntoFile( wrapperConfFile, new String(cpAdd));
			}
			
			// These flags record that this class updated the file; preRevert checks the
			// WRAPPERPOSTPROCESSOR flags, not these.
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


    /**
     * Copies system_properties.conf into configuration.properties once, after backing the latter
     * up to ConfigProps. server.class is dropped when it names com.adventnet.mfw.Server. The
     * sys.props.migrated marker stops later runs; on the first run system values overwrite keys of
     * the same name, and store rewrites the whole file.
     */
    private void copySysProps(File sysPropsFile, File configPropsFile) throws Exception {
        File backUpConfigPropsFile = Paths.get(backUpDir.toString(), "ConfigProps", "configuration.properties").toFile();
        LOGGER.info("Creating backup of Configuration Properties before updating");
        FileUtils.copyFile(configPropsFile, backUpConfigPropsFile);
        Properties sysProps = new Properties();
        Properties configProps = new Properties();

        try (InputStream sysPropIn = new FileInputStream(sysPropsFile)) {
            sysProps.load(sysPropIn);
        }

        Boolean serverClass = ((sysProps.getProperty("server.class") != null)? ((sysProps.getProperty("server.class").trim()).equalsIgnoreCase("com.adventnet.mfw.Server")) : false);
        if(serverClass)
        {
            sysProps.remove("server.class");
        }
        try (FileInputStream configIn = new FileInputStream(configPropsFile)) {
            configProps.load(configIn);
        }

        boolean migratedOnce = Boolean.parseBoolean(configProps.getProperty("sys.props.migrated"));
        if(migratedOnce) {
            LOGGER.info("System properties have already been copied to Configuration.properties. Hence, skipping the task");
        } else {
            try (FileOutputStream configOut = new FileOutputStream(configPropsFile)) {
                configProps.putAll(sysProps);
                configProps.setProperty("sys.props.migrated", "true");
                configProps.store(configOut, "Storing System properties to Configuration Properties");
            }
        }
    }

    /**
     * Handles the four combinations of system_properties.conf and configuration.properties
     * existing, and throws when both are missing. When only configuration.properties exists, the
     * product version is recorded once as sys.props.removed.version. conf.provider is set only
     * when configuration.properties existed before this call, so a file created here does not get
     * it.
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
            configPropsFile.createNewFile();
            copySysProps(sysPropsFile, configPropsFile);
        } else if(!sysPropsExists && configPropsExists) {
            String productVersion = com.adventnet.tools.update.UpdateManagerUtil.getXmlData().getProductVersion();
            Properties configProps = new Properties();
            try (FileInputStream configIn = new FileInputStream(configPropsFile)) {
                configProps.load(configIn);
            }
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
     * Every line gains "\n", so "\r\n" endings become "\n" and a final line without a newline gets
     * one. The default charset is used.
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
     * Overwrites the file with the content in the default charset.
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
     * Hook for subclasses to supply table-level configuration handlers; the default is empty.
     */
    protected Map<String,String> getTableLevelConfigurationHandlerMap(){
        return new HashMap<>();
    }

    /**
     * Refreshes the PostgreSQL archive script in the data directory. db.home is used only when it
     * ends with pgsql; otherwise server.home/pgsql is used. The script under tools/postgres/bin is
     * required, and it is copied only when its SHA-512 differs from the data directory copy; a
     * missing data directory copy makes readAllBytes throw.
     */
    private void updateArchiveScript() throws IOException {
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
        if (!latestArchiveFilePath.toFile().exists()) {
            throw new IOException("archive script is not found in product.");
        }
        String latestArchiveFilesha512Hex = DigestUtils.sha512Hex(Files.readAllBytes(latestArchiveFilePath));
        Path dataDirArchiveFilePath = Paths.get(pg_home, "data", "archive"+(isWindows ? ".bat" : ".sh"));
        String dataDirArchiveFilesha512Hex = DigestUtils.sha512Hex(Files.readAllBytes(dataDirArchiveFilePath));
        if (!latestArchiveFilesha512Hex.equals(dataDirArchiveFilesha512Hex)) {
            LOGGER.info("Copying latest archive script to postgres data directory.");
            FileUtils.copyFile(latestArchiveFilePath.toFile(), dataDirArchiveFilePath.toFile());
        }
    }

    /**
     * Runs only on Windows, when the patch ships bin/initPgsql.bat, and for a PostgreSQL database
     * the product starts itself. The script's output is dumped to the log and a nonzero exit
     * throws; the process is destroyed either way.
     */
    protected void resetDataDirectoryPermissionsForWindows() throws Exception{
        if (!OSCheckUtil.isWindows(OSCheckUtil.getOS())) {
            return;
        }
        if (!UpdateManagerUtil.isExistInPPM("bin/initPgsql.bat")) {
            return;
        }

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
            initPgsqlProcess.destroy();
        }
    }

    /**
     * Rewrites ConfFile URLs that still contain "server.home}/conf" or "//". The part from the
     * last "/conf/" onward is joined to the server directory and converted by
     * ConfUrlInfo.getRelativePath, so "${server.home}/conf/M/a.xml" becomes <server
     * dir>/conf/M/a.xml before conversion. A null relative path leaves the row unchanged.
     */
    private void updateConfFileURL() throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ConfFile"));
        sq.addSelectColumn(Column.getColumn(null,"*"));
        String serverHomeString = "server.home}/conf";
        Criteria cri1 = new Criteria(Column.getColumn("ConfFile","URL"),serverHomeString,QueryConstants.CONTAINS);
        Criteria cri2 = new Criteria(Column.getColumn("ConfFile","URL"),"//",QueryConstants.CONTAINS);
        sq.setCriteria(cri1.or(cri2));
        DataObject confFileDO = DataAccess.get(sq);
        if(!confFileDO.isEmpty()){
            LOGGER.log(Level.INFO,"Going to update the wrong URL in ConfFile table.");
            Iterator it = confFileDO.getRows("ConfFile");
            while(it.hasNext()){
                Row confFileRow = (Row)it.next();
                String dbUrl = (String)confFileRow.get("URL");
                Path filePath = Paths.get(UpdateManagerUtil.getServerDir(),dbUrl.substring(dbUrl.lastIndexOf("/conf/")));
                String relativePath = ConfUrlInfo.getRelativePath(filePath.toFile().getPath());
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
     * True when a trimmed line equals "exit 1970" in a shell script or "exit /b %error%" in
     * jreCorrector.bat; the file name alone picks which test applies. Missing files and read
     * errors give false.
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
         * True when there is no backup module.xml or every line of it contains "modulehierarchy";
         * false at the first line without it. installPatch turns concurrent module population off
         * only when this returns false.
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
     * For each data type configuration file, compares its current digest with the stored .digest
     * file. On a difference the stored digest is copied to backup conf/udt_digest, from where
     * revertPatch restores it, and a new digest file is generated. A configuration file with no
     * .digest file throws.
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
                        String oldDigest = new String(Files.readAllBytes(Paths.get(dataTypeConfFile.getAbsolutePath() + ".digest")));
                        if (!oldDigest.equals(newDigestWithSHA256)) {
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
     * For a PostgreSQL database the product starts itself, creates DBCredentialsAudit in template1
     * if it is absent. Access is granted only to postgres and the application user, and a row with
     * the superuser password and the current time is inserted. The StateKeeper flag lets
     * revertPatch drop the table, and any failure is rethrown as RuntimeException.
     */
    private void createDBCredTableInTemplate1DB() throws Exception {
        if(PersistenceInitializer.getConfigurationValue("DBName").equals("postgres") && PersistenceInitializer.getConfigurationValue("StartDBServer").equals("true")) {
            String superUserPassword = PostgresUtil.getSuperUserPasswordFromDB();
            Properties dbProps = RelationalAPI.getInstance().getDBAdapter().getDBProps();
            String url = dbProps.getProperty("url");
            Map urlProps = RelationalAPI.getInstance().getDBAdapter().splitConnectionURL(url);
            String dbName = (String) urlProps.get("DBName");
            // replaceAll reads the database name as a regular expression and replaces every
            // occurrence, unlike the last-occurrence replacement in
            // UpdatePermissionsForDefaultUser.
            url = url.replaceAll(dbName, "template1");
            try (Connection connection = DriverManager.getConnection(url, "postgres", superUserPassword); Statement stmt = connection.createStatement()) {
                if (!RelationalAPI.getInstance().getDBAdapter().isTablePresentInDB(connection, null, "DBCredentialsAudit")) {
                    TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName("DBCredentialsAudit");
                    String sqlForCreateTable = RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForCreateTable(tableDef);
                    stmt.execute(sqlForCreateTable);
                    stmt.execute("REVOKE ALL ON DBCredentialsAudit FROM PUBLIC");
                    stmt.execute("GRANT ALL PRIVILEGES ON DBCredentialsAudit TO \"postgres\"");
                    stmt.execute("GRANT ALL PRIVILEGES ON DBCredentialsAudit TO \"" + dbProps.getProperty("username") + "\"");
                    String insertSQl = RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForBatchInsert("DBCredentialsAudit");
                    try (PreparedStatement preparedStatement = connection.prepareStatement(insertSQl);) {
                        preparedStatement.setString(1, "postgres");
                        preparedStatement.setString(2, superUserPassword);
                        preparedStatement.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                        preparedStatement.execute();
                    }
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
     * Drops DBCredentialsAudit from template1 when present, building the URL the same way as
     * creation does.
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
     * Moves the SQL Server symmetric key from the built-in default certificate to a newly created
     * one. If the configured name equals the default, a certificate is created, its name is stored
     * encrypted and MSSQL_CERTIFICATE_ROTATED is set for revert; any other name only gets the
     * default certificate's permissions copied. Without mssql properties nothing rotates, and an
     * empty name throws.
     */
    private void rotateMssqlDefaultCertificate() throws Exception {
        Properties decryptedSqlProps = PersistenceInitializer.getConfigurationProps("mssql");
        if (decryptedSqlProps != null) {
            Properties dbProperties = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
            DBAdapter dbAdapter = RelationalAPI.getInstance().getDBAdapter();
            Properties dbProps = dbAdapter.getDecryptedProperties(PersistenceInitializer.getConfigurationValue("CryptTag"), dbProperties);
            String currCertName = decryptedSqlProps.getProperty("certificate.name");
            if(currCertName!=null && !currCertName.isEmpty()){
                if ("ZOHO_CERT".equals(currCertName)) {
                    // Hyphens are replaced with underscores because the name goes unquoted into
                    // CREATE CERTIFICATE.
                    String newCertName = PersistenceUtil.generateRandomValue(16).replace("-", "_");
                    String createdCert = createCertAndAlterMssqlSymmKeyEncryption(newCertName, decryptedSqlProps, dbProps);
                    HashMap<String, Properties> encryptedSqlMap = new HashMap<>();
                    Properties encryptedSqlProps = new Properties();
                    int cryptAlgo = EnDecryptUtil.getIntValueForAlgorithm(PersistenceInitializer.getConfigurationValue("cryptAlgo"));
                    encryptedSqlProps.put("certificate.name", UpdateManagerUtil.encrypt(createdCert, cryptAlgo));
                    encryptedSqlMap.put("mssql", encryptedSqlProps);
                    ConfigurationParser.writeExtendedPersistenceConfFile(null, encryptedSqlMap, null, null);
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

    /**
     * Creates the certificate and copies the default certificate's permissions to it. If the
     * symmetric key is encrypted by the default certificate, encryption by the new certificate is
     * added and the old one dropped, in a new transaction. A name clash recurses with a fresh
     * random name, and the name actually created is returned.
     */
    private String createCertAndAlterMssqlSymmKeyEncryption(String newCertName, final Properties decryptedSqlProps, Properties dbProps) throws Exception {

        String url = dbProps.getProperty("url");
        /*checking if certificate of same name exists*/
        String checkIfCertExistsSql = "select name from sys.certificates where name = '"+newCertName+"'";
        try (Connection connection = DriverManager.getConnection(url, dbProps.getProperty("username"), dbProps.getProperty("password")) ;
             Statement s = connection.createStatement()) {
            try (ResultSet rs = s.executeQuery(checkIfCertExistsSql)) {
                boolean isCertAlreadyCreated = rs.next();
                if (isCertAlreadyCreated) {
                    //re-generate cert name
                    newCertName = PersistenceUtil.generateRandomValue(16);
                    newCertName = newCertName.replace("-","_");
                    return createCertAndAlterMssqlSymmKeyEncryption(newCertName, decryptedSqlProps, dbProps);
                }

                /*create new certificate with new name*/
                DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
                String certificateSub = decryptedSqlProps.getProperty("certificate.subject");
                // Expiry is ten years after the server's current date, formatted as yyyyMMdd.
                String createCertSql = "CREATE CERTIFICATE " + newCertName + " WITH SUBJECT='" + certificateSub + "', EXPIRY_DATE = '" + dateFormat.format(getTimeForExpiry(s)) + "'";
                s.execute(createCertSql);

                /*grant the permissions of the default certificate to the new certificate.*/
                checkAndGrantDefaultCertPermissionsToCert(newCertName, dbProps);


                /*move the encryption of the symmetric key from the default certificate to the new certificate*/

                String symmKey = decryptedSqlProps.getProperty("symmetrickey.name");
                String isSymmKeyExistsSql = "select name from sys.symmetric_keys where name = '"+symmKey+"'";
                try (ResultSet resultSet = s.executeQuery(isSymmKeyExistsSql)) {
                    boolean isSymmKeyAlreadyCreated = resultSet.next();
                    if (isSymmKeyAlreadyCreated) {
                        /*checking the linked certificate of the symm key*/
                        String getCertNameSQL = "select c.name from sys.symmetric_keys sk join sys.key_encryptions ke on sk.symmetric_key_id= ke.key_id join sys.certificates c on ke.thumbprint=c.thumbprint where sk.name = '" + symmKey + "'";
                        try (ResultSet resultSet1 = s.executeQuery(getCertNameSQL)) {
                            // The CodeBlock reuses the statement and result set opened outside it.
                            CodeBlock codeBlock = CodeBlock.newBlock().withNewTransaction();
                            String finalNewCertName = newCertName;
                            codeBlock.execute(() -> {
                                try {
                                    if (resultSet1.next()) {
                                        String certName = resultSet1.getString(1);
                                        // Only a key currently encrypted by the default
                                        // certificate is moved; otherwise the key's encryption
                                        // stays as it is.
                                        if(certName.equals("ZOHO_CERT")) {
                                            /*open the key using the old certificate*/
                                            String openSymmKeyWithOldCertSQL = "OPEN SYMMETRIC KEY " + symmKey + " DECRYPTION BY CERTIFICATE " + certName;
                                            s.execute(openSymmKeyWithOldCertSQL);
                                            /*adding a new encryption on the symmetric key using the new certificate (created in ppm) */
                                            String alterSymmKeyAddEnc = "ALTER SYMMETRIC KEY " + symmKey + " ADD ENCRYPTION BY CERTIFICATE " + finalNewCertName;
                                            s.execute(alterSymmKeyAddEnc);
                                            /*dropping the old encryption using default certificate ie ZOHO_CERT*/
                                            String alterSymmKeyDropEnc = "ALTER SYMMETRIC KEY " + symmKey + " DROP ENCRYPTION BY CERTIFICATE " + certName;
                                            s.execute(alterSymmKeyDropEnc);
                                        }
                                    }
                                } catch (Throwable t) {
                                     throw sneakyThrow(t);
                                }
                            });
                        }
                        catch (SQLException e) {
                            throw new Exception("Exception occurred while altering symmetric key encryption.", e);
                        }
                    }
                }
            }
        }
        return newCertName;
    }

    /**
     * Grants the permissions held on the default certificate to the given certificate,
     * when Windows authentication is in use.
     *
     * @param newCertName certificatename created by the customer during ppm
     * @param dbProps     database properties
     *
     * @throws Exception if any query fails
     */
    private static void checkAndGrantDefaultCertPermissionsToCert(String newCertName, Properties dbProps) throws Exception {
        // Permissions are copied only when Windows authentication is detected; otherwise this
        // returns without running any query.
        String url = dbProps.getProperty("url");
        String username = dbProps.getProperty("username");
        String password = dbProps.getProperty("password");
        boolean isWindowsAuthenticationEnabled = isWindowsAuthenticationEnabled(url, username, password);
        if(isWindowsAuthenticationEnabled) {
            /*permissions on the default certificate that the new certificate does not have yet*/
            String getPermissionsGrantedOnDefaultCert =
            "SELECT " +
                "old_perm.permission_name AS permission_name, " +
                "old_perm.state AS state, " +
                "dp.name AS principal_name " +
            "FROM sys.database_permissions old_perm " +
            "JOIN sys.certificates old_cert ON old_perm.major_id = old_cert.certificate_id AND old_perm.class = 25 " +
            "JOIN sys.database_principals dp ON old_perm.grantee_principal_id = dp.principal_id " +
            "WHERE old_cert.name = 'ZOHO_CERT' " +
            "EXCEPT " +
            "SELECT " +
                "new_perm.permission_name, " +
                "new_perm.state, " +
                "dp2.name " +
            "FROM sys.database_permissions new_perm " +
            "JOIN sys.certificates new_cert ON new_perm.major_id = new_cert.certificate_id AND new_perm.class = 25 " +
            "JOIN sys.database_principals dp2 ON new_perm.grantee_principal_id = dp2.principal_id " +
            "WHERE new_cert.name = ?;";

            // The statements are built from the first connection's results and run on a second
            // connection.
            List<String> grants = new ArrayList<>();
            try (Connection connection = DriverManager.getConnection(url, username, password);
                 DataSet res = RelationalAPI.getInstance().executeQuery(connection, getPermissionsGrantedOnDefaultCert, new Object[]{newCertName})) {
                while (res.next()) {
                    Object permNameObj = res.getValue("permission_name");
                    Object principalObj = res.getValue("principal_name");
                    if (permNameObj == null || principalObj == null) {
                        continue;
                    }

                    String permName = permNameObj.toString();

                    Object stateObj = res.getValue("state");
                    String state = stateObj != null ? stateObj.toString().trim() : null;

                    String principal = principalObj.toString();
                    String escapedPrincipal = principal.replace("]", "]]");

                    // State D becomes DENY, any other state GRANT, and W adds WITH GRANT OPTION.
                    // CONTROL with state W for principal a]b gives GRANT CONTROL ON CERTIFICATE::C
                    // TO [a]]b] WITH GRANT OPTION;
                    String action = "D".equals(state) ? "DENY" : "GRANT";
                    String suffix = "W".equals(state) ? " WITH GRANT OPTION" : "";

                    String grantPermSQL =
                            action + " " + permName + " ON CERTIFICATE::" + newCertName + " TO [" + escapedPrincipal + "]" + suffix + ";";

                    grants.add(grantPermSQL);
                }
            } catch (SQLException e) {
                throw new Exception("Exception occurred while granting permissions to the newly created certificate during ppm/already existing certificate.", e);
            }

            /*apply the collected permissions*/
            try (Connection connection = DriverManager.getConnection(url, username, password); Statement grantStmt = connection.createStatement();) {
                for (String grantPermSQL : grants) {
                    try {
                        grantStmt.execute(grantPermSQL);
                    } catch (SQLException sqle) {
                        throw new Exception("Failed to apply permission to the certificate created in ppm.", sqle);
                    }
                }
            }catch (SQLException e) {
                throw new Exception("Exception occurred while granting permissions to the newly created certificate during ppm/already existing certificate.", e);
            }
        }
    }
    /**
     * Asks the SQL Server for ten years after its current date; getDate drops the time part, and
     * no row throws.
     */
    private Date getTimeForExpiry(Statement stmt) throws Exception {
        try (ResultSet rs = stmt.executeQuery("select DATEADD(year, 10, GETDATE()) as datetime;")) {
                if (rs.next()) {
                    Date date = rs.getDate(1);
                    return date;
                }
                throw new Exception("Unable to get the expiry time for certificate.");
        }
    }

    protected void handleRevertForDefaultCertificateRotation() throws Exception{
        // Reverses rotateMssqlDefaultCertificate when the configured certificate is not the
        // default. If both certificates exist and the symmetric key is encrypted by the rotated
        // one, encryption moves back to the default, the rotated certificate is dropped, and the
        // default name is written back encrypted. If either certificate is gone, only a log line
        // is written.
        Properties dbProperties = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
        DBAdapter dbAdapter = RelationalAPI.getInstance().getDBAdapter();
        Properties dbProps = dbAdapter.getDecryptedProperties(PersistenceInitializer.getConfigurationValue("CryptTag"), dbProperties); //To send the decrypted properties
        String url =dbProps.getProperty("url");
        Properties decryptedProps = PersistenceInitializer.getConfigurationProps("mssql");
        String defaultCertName = "ZOHO_CERT";
        String certCreatedInPPM = decryptedProps.getProperty("certificate.name");
        /*default revert is only needed if the certificate name is not equal to default*/
        if (!certCreatedInPPM.equals(defaultCertName)) {
            String checkIfCertCreatedInPPMExistsSql = "select name from sys.certificates where name = '" + certCreatedInPPM + "'";
            String checkIfDefaultCertExistsSql = "select name from sys.certificates where name = '"+defaultCertName+"'";
            try (Connection connection = DriverManager.getConnection(url, dbProps.getProperty("username"), dbProps.getProperty("password"));
                 Statement s = connection.createStatement();) {
                boolean certCreatedInPPMExists = false;
                boolean defaultCertExists = false;
                /*checking whether cert exists*/
                try(ResultSet rs = s.executeQuery(checkIfCertCreatedInPPMExistsSql)) {
                    certCreatedInPPMExists = rs.next();
                }
                try(ResultSet rs = s.executeQuery(checkIfDefaultCertExistsSql)){
                    defaultCertExists = rs.next();
                }

                if (certCreatedInPPMExists && defaultCertExists) {

                    String symmKey = decryptedProps.getProperty("symmetrickey.name");
                    String isSymmKeyExistsSql = "select name from sys.symmetric_keys where name = '" + symmKey + "'";
                    try (ResultSet rs = s.executeQuery(isSymmKeyExistsSql)) {
                        boolean isSymmKeyAlreadyCreated = rs.next();
                        if (isSymmKeyAlreadyCreated) {
                            /*checking the linked certificate of the symm key*/
                            String getCertNameSQL = "select c.name from sys.symmetric_keys sk join sys.key_encryptions ke on sk.symmetric_key_id= ke.key_id join sys.certificates c on ke.thumbprint=c.thumbprint where sk.name = '" + symmKey + "'";
                            try (ResultSet resultSet = s.executeQuery(getCertNameSQL)) {
                                if (resultSet.next()) {
                                    String certName = resultSet.getString(1);
                                    /*checking linked cert with that of the one created in ppm*/
                                    if (certName.equals(certCreatedInPPM)) {
                                        // Names are escaped through the SQL generator only here,
                                        // after the existence checks used the raw names.
                                        symmKey = dbAdapter.getSQLGenerator().escapeSpecialCharacters(symmKey, 12);
                                        certName = dbAdapter.getSQLGenerator().escapeSpecialCharacters(certName, 12);
                                        /*open the key using the certificate which is created in ppm*/
                                        String openSymmKeyWithOldCertSQL = "OPEN SYMMETRIC KEY " + symmKey + " DECRYPTION BY CERTIFICATE " + certName;
                                        s.execute(openSymmKeyWithOldCertSQL);
                                        /*adding an encryption on the symmetric key using the default certificate */
                                        String alterSymmKeyAddEnc = "ALTER SYMMETRIC KEY " + symmKey + " ADD ENCRYPTION BY CERTIFICATE " + defaultCertName;
                                        s.execute(alterSymmKeyAddEnc);
                                        /*dropping the encryption by the certificate created in ppm*/
                                        String alterSymmKeyDropEnc = "ALTER SYMMETRIC KEY " + symmKey + " DROP ENCRYPTION BY CERTIFICATE " + certName;
                                        s.execute(alterSymmKeyDropEnc);
                                        /*dropping the cert created in ppm as we are doing revert*/
                                        String dropCertCreatedInPPM = "DROP CERTIFICATE " + certName;
                                        s.execute(dropCertCreatedInPPM);
                                        HashMap<String, Properties> encryptedSqlMap = new HashMap<>();
                                        Properties encryptedSqlProps= new Properties();
                                        int cryptAlgo = EnDecryptUtil.getIntValueForAlgorithm(PersistenceInitializer.getConfigurationValue("cryptAlgo"));

                                        encryptedSqlProps.put("certificate.name", UpdateManagerUtil.encrypt(defaultCertName, cryptAlgo));
                                        encryptedSqlMap.put("mssql",encryptedSqlProps);
                                        ConfigurationParser.writeExtendedPersistenceConfFile(null,encryptedSqlMap,null,null);
                                    }
                                }
                            }
                            catch (SQLException e) {
                                throw new Exception("Exception occurred while altering symmetric key encryption.", e);
                            }
                        }
                    }
                } else {
                    LOGGER.log(Level.INFO, "Either of the two certificates has been deleted : {0},{1} ", new Object[]{certCreatedInPPM, defaultCertName});
                }
            }
        }
    }
    /**
     * The parameter order user, password, time must match the column order of the
     * DBCredentialsAudit insert SQL; a failure is logged and rethrown.
     */
    private void updatePassword(Connection connection,String superUserPassword,String  insertSQL) throws QueryConstructionException, MetaDataException, SQLException
    {
        try(PreparedStatement preparedStatement =connection.prepareStatement(insertSQL)){
            preparedStatement.setString(1,"postgres");
            preparedStatement.setString(2, superUserPassword);
            preparedStatement.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            preparedStatement.execute();
        }catch (SQLException e){
            LOGGER.log(Level.WARNING,"Exception occurred while updating the new password in DB.");
            throw e;
        }
    }

    /**
     * For a PostgreSQL database the product starts itself, with PasswordPolicy true: if the
     * current password fails validation, a new random password is set in a new transaction. The
     * params file is backed up once to dbparams/DPP, the password is changed, encrypted and
     * written, and a flag is set so handleRevertForPasswordPolicy can restore it.
     */
    private static void validateUserPassword() throws Exception{
        /*validate password only for pg when the password policy is enabled*/
        if(PersistenceInitializer.getConfigurationValue("DBName").equals("postgres") &&
                       PersistenceInitializer.getConfigurationValue("StartDBServer").equals("true")  //this is only for bundled db
                                   && PersistenceInitializer.getConfigurationValue("PasswordPolicy") != null &&
                                   PersistenceInitializer.getConfigurationValue("PasswordPolicy").equals("true")) {
            //If the current password does not meet the policy, a new password is generated, set for the user
            //and updated in the database params file, which is backed up first.
            Properties dbProps = PersistenceInitializer.getDBProps(
                            PersistenceInitializer.getDBParamsFilePath());
            String password = dbProps.getProperty("password");
            String username = dbProps.getProperty("username");
            try {
                PersistenceUtil.validatePassword(password,username);
            }catch(Exception e){
                CodeBlock codeBlock = CodeBlock.newBlock().withNewTransaction();
                codeBlock.execute(() -> {
                    String newPwd = PersistenceUtil.generateRandomPassword();

                    // Uses the static backUpDir, which install sets before installPatch runs.
                    File backedUpdbParamsFile = Paths.get(backUpDir,"dbparams","DPP","database_params.conf").toFile();
                    if(!backedUpdbParamsFile.exists()){
                        FileUtils.copyFile(Paths.get(System.getProperty("server.home", "."),"conf","database_params.conf").toFile(),backedUpdbParamsFile);
                    }
                    ChangePassword.changePassword(RelationalAPI.getInstance().getDBAdapter(), username, password, newPwd);

                    dbProps.setProperty("password",newPwd);
                    String encryptedPassword = PersistenceUtil.getDBPasswordProvider(RelationalAPI.getInstance().getDBAdapter().getDBType()).getEncryptedPassword(newPwd);
                    PersistenceUtil.updatePasswordInDBConf(encryptedPassword);
                    StateKeeper.set("PASSWORD_CHANGED_THROUGH_PASSWORDPOLICY");
                    LOGGER.log(Level.INFO,"Password of current DB user does not meet policy requirements. Hence, password has been reset.");

                });
            }
        }
    }
    /**
     * Detects whether the SQL Server connection is using Windows Authentication.
     *
     * @param connectionUrl the JDBC connection URL
     * @param username      the SQL Server username
     * @param password      the SQL Server password
     * @return true if Windows authentication is likely used, false otherwise
     */
    private static boolean isWindowsAuthenticationEnabled(String connectionUrl, String username, String password) {
        // The URL is matched in lower case, so integratedSecurity=TRUE and integratedsecurity=true
        // count alike.
        String urlInLowerCase = connectionUrl.toLowerCase(Locale.ENGLISH);
        // Case 1: JDBC URL has integratedSecurity=true or USENTLMv2=true or domain=... set
        if (urlInLowerCase.contains("integratedsecurity=true")
                || urlInLowerCase.contains("usentlmv2=true")
                || urlInLowerCase.contains("domain=")) {
            return true;
        }
        // Case 2: Empty username/password likely means Windows Auth
        if (!username.isEmpty() || !password.isEmpty()) {
            return false;
        }

        // Case 3: Try connection to validate behavior (fallback)
        try (Connection conn = DriverManager.getConnection(connectionUrl);
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(
                     "SELECT auth_scheme FROM sys.dm_exec_connections WHERE session_id = @@SPID")) {

            if (rs.next()) {
                String scheme = rs.getString("auth_scheme");
                return "NTLM".equalsIgnoreCase(scheme) || "KERBEROS".equalsIgnoreCase(scheme);
            }
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Unable to determine authentication type: {0}", e.getMessage());
        }
        // Reached when the query fails or returns no row; both cases count as Windows
        // authentication.
        return true; // Default fallback
    }

    /*rethrows any throwable without declaring it*/
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original Throwable, checked or not, is thrown as it is.
        // The RuntimeException return type lets callers write throw sneakyThrow(t) inside lambdas
        // whose interface declares no checked exceptions.
        throw (T) thrown;
    }
}

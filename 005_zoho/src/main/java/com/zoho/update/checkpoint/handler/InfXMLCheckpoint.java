/*
 * Takes and restores a file-system checkpoint for the files a patch touches, using the update's
 * inf.xml file groups as the guide. create archives the files that appear in the context's backup
 * directory under Patch/<patchversion>/<context> after Backup.moveFilesToDelete runs. restore
 * first reverts the patch in the home directory when restore_location is the home directory, then
 * extracts the archive back. Reverting deletes files the checkpoint never held, rebuilds jars and
 * merges zips from their backups. The helpers share the excludeOnExtract, prg and parentJarFiles
 * fields, so they must run in that order on one instance. delete removes the extracted backup
 * copies and, unless the upgrade completed, the archive itself.
 */
package com.zoho.update.checkpoint.handler;

import com.adventnet.tools.update.CommonUtil;
import com.adventnet.tools.update.FileGroup;
import com.adventnet.tools.update.UpdateData;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.XmlParser;
import com.adventnet.tools.update.ZipFileGroup;
import com.adventnet.tools.update.installer.Backup;
import com.adventnet.tools.update.installer.LoggingUtil;
import com.adventnet.tools.update.installer.UpdateJar;
import com.adventnet.tools.update.installer.UpdateManager;
import com.zoho.tools.util.FileUtil;
import com.zoho.update.checkpoint.CheckpointUtil;
import com.zoho.update.checkpoint.MigrationResult;
import com.zoho.update.state.StateKeeper;
import com.zoho.updatemanager.toolkit.commons.archive.ArchiveEntriesOptions;
import com.zoho.updatemanager.toolkit.commons.archive.BaseDirInclusion;
import com.zoho.updatemanager.toolkit.commons.archive.Entry;
import com.zoho.updatemanager.toolkit.commons.archive.EntryField;
import com.zoho.updatemanager.toolkit.commons.archive.Zip;
import com.zoho.updatemanager.toolkit.commons.archive.ZipArchiver;
import com.zoho.updatemanager.toolkit.commons.archive.ZipCompress;
import com.zoho.updatemanager.toolkit.commons.archive.ZipExtract;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Inherits getClassLoaderLockedFiles from AbstractFileSystemCheckpoint and overrides
 * getRequiredBackupSize. Instances hold mutable state across create, restore and delete, so one
 * instance should not serve two restores at once.
 */
public final class InfXMLCheckpoint extends AbstractFileSystemCheckpoint {
	private static final Logger LOGGER = Logger.getLogger(InfXMLCheckpoint.class.getName());

	/**
	 * Archive entry names, relative to the extraction root, that restore must not extract over the
	 * home directory. deleteNewlyAddedFiles and its helpers fill it with jar and zip names they
	 * have already reverted. extractJarsOnly reads the same list the other way, as the entries to
	 * include.
	 */
	List<String> excludeOnExtract = new ArrayList<>();
	/**
	 * Last progress percentage computed by the revert loops. Each formula lands in 50 to 62, and
	 * restore reports 50 when the value is still 0.
	 */
	private int prg = 0;
	/**
	 * Absolute paths of jars that could not be deleted because the parent class loader holds them.
	 * Insertion order is kept, and the set drops the repeats that each retry adds. restore writes
	 * them to delFiles.txt.
	 */
	private Set<String> parentJarFiles = new LinkedHashSet<>();

	/**
	 * Builds the checkpoint archive for one patch version and context. It turns the file-system
	 * backup flag off while it works and back on only after success, so a FAILURE return or an
	 * exception leaves it off.
	 */
	public MigrationResult create(Properties properties) throws Exception {
		System.setProperty("isFileSystemBackupRestoreEnabled", "false");

		// The archiver runs an external binary whose location FileCheckpointUtil reads from the
		// properties. Each method builds its own archiver.
		ZipArchiver archiver = Zip.archiverBinary(Paths.get(FileCheckpointUtil.getArchive7zPath(properties)));
		LoggingUtil loggingUtil = new LoggingUtil();
		// When no context property is given, the sub-product name from the update configuration is
		// used. The value "NoContext" is special-cased in the log name and in the prefix stripping
		// of later methods.
		String contextDir = properties.getProperty("context", UpdateManager.getSubProductName(UpdateManager.getUpdateConfPath()));
		String patchVersion = properties.getProperty("patchversion");
		String dirName = UpdateManagerUtil.getHomeDirectory() + File.separator + "Patch" + File.separator + "logs";
		File t = new File(dirName);
		if (!t.isDirectory()) {
			LOGGER.log(Level.INFO, "Directory {0} created, status {1}. ", new Object[]{t, t.mkdir()});
		}
		// For patch version "P1" and context "ctx" the log is P1ctxlog.txt. With NoContext it is
		// P1log.txt.
		String logName = contextDir.equals("NoContext") ? patchVersion + "log.txt" : patchVersion + contextDir + "log.txt";
		loggingUtil.init(dirName + File.separator + logName);
		String patchDir = UpdateManagerUtil.getHomeDirectory() + File.separator + "Patch" + File.separator + patchVersion;
		String infEntryBackup = patchDir + File.separator + contextDir + File.separator;
		Backup backupFiles = new Backup(UpdateManagerUtil.getHomeDirectory(), contextDir, UpdateManager.isGUI(), loggingUtil);

		// inf.xml in the extracted patch directory takes precedence. Only when it is missing does
		// Backup read the patch information through its no-argument method.
		Path infXmlFile = Paths.get(patchDir, "inf.xml");
		if (Files.exists(infXmlFile)) {
			backupFiles.readInfoInPatchFile(infXmlFile.toString());
		} else {
			backupFiles.readInfoInPatchFile();
		}

		backupFiles.createInfoForLastVersion();
		Path path = Paths.get(infEntryBackup);
		Path backupPath = path.resolve(Paths.get("checkpoint", "filesystem"));
		// The file name carries the local time with the "yyyyMMdd_HHmmssa" pattern, down to
		// seconds. Two checkpoints created within the same second get the same name.
		String fileBackupName = "Inf_backup-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmssa"));
		File fileCheckpointArchive = new File(backupPath.toString(), fileBackupName+".zip");

		// Snapshot of what already sits in the context backup directory before the backup runs.
		// Regular files and empty directories are recorded as paths relative to that directory,
		// and none of them will be archived.
		List<String> excludeEntries;
        try (Stream<Path> stream = Files.walk(path)) {
            excludeEntries = stream
                    .filter(p -> Files.isRegularFile(p)
                            || (Files.isDirectory(p) && isEmptyDirectory(p)))
                    .map(file -> path.relativize(file).toString())
                    .collect(Collectors.toList());
        }
        // Visits directories deepest first, because reverse path order sorts "a/b" before "a". A
        // parent is tested only after its children have been added. A directory is excluded when
        // every child is already excluded, and an empty child list counts as all excluded. A
        // failure to list a directory is rethrown unchecked and aborts create.
        try (Stream<Path> dirs = Files.walk(path)) {
			dirs.filter(candidate -> Files.isDirectory(candidate))
					.sorted(Comparator.reverseOrder())
					.forEach(dir -> {
						try (Stream<Path> children = Files.list(dir)) {
							boolean allExcluded =
									children.map(child -> path.relativize(child).toString())
											.allMatch(excludeEntries::contains);

							// The backup root itself is never added, so the relativized empty
							// string does not enter the list.
							if (allExcluded && !dir.equals(path)) {
								excludeEntries.add(path.relativize(dir).toString());
							}
						} catch (IOException ex) {
							throw new RuntimeException(ex);
						}
					});
		}

		// Backup.moveFilesToDelete writes into the context backup directory. Any exception here
		// ends create with FAILURE before an archive is written, and the backup flag stays false.
		try {
			backupFiles.moveFilesToDelete(infEntryBackup);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Error Occurred while Taking Backup INF-XML entries.",e);
			return MigrationResult.FAILURE;
		}

        List<String> includeEntries;
        // Second walk after the backup. Only regular files are listed here, because the archive is
        // told to include files and the directories follow from their paths.
        try (Stream<Path> stream = Files.walk(path)) {
            includeEntries = stream
                    .filter(candidate -> Files.isRegularFile(candidate))
                    .map(file -> path.relativize(file).toString())
                    .collect(Collectors.toList());
        }
        // Removing the pre-backup snapshot leaves just the files that appeared during
        // moveFilesToDelete. Those are the entries the checkpoint captures.
        includeEntries.removeAll(excludeEntries);
        // Entries are named relative to the context backup directory with the base directory
        // itself left out. restore can therefore extract them straight under restore_location. The
        // fastest compression level trades size for speed, and half of the available threads are
        // used.
        ZipCompress compressZip = Zip.compressBuilder()
                .archiveFile(fileCheckpointArchive.getCanonicalFile().toPath())
                .baseDirectory(path)
                .baseDirInclusion(BaseDirInclusion.ONLY_FILES)
                .entriesToInclude(includeEntries)
                .level(ZipCompress.Level.Fastest)
                .useHalfOfAvailableThreads()
                .build();
        archiver.compress(compressZip);

		// Records the archive's canonical path in the checkpoint metadata. The restore and delete
		// calls later receive a path back as checkpoint_file_path.
		CheckpointUtil.addCheckpointMeta(fileCheckpointArchive.getCanonicalPath());
		System.setProperty("isFileSystemBackupRestoreEnabled", "true");
		return MigrationResult.SUCCESS;
	}

	/**
	 * Reports true only when the directory has no entries. An unreadable directory counts as
	 * non-empty, so the snapshot in create does not record it.
	 */
	private static boolean isEmptyDirectory(Path dir) {
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
            return !ds.iterator().hasNext();
        } catch (IOException e) {
            return false;
        }
    }

	/**
	 * The space needed equals the PATCH_EXTRACT_SIZE state value. A missing or non-numeric value
	 * makes Long.parseLong throw.
	 */
	@Override
	long getRequiredBackupSize(Properties properties) {
		return Long.parseLong(StateKeeper.getStateValue("PATCH_EXTRACT_SIZE"));
	}

	/**
	 * Reverts patch changes and then extracts the checkpoint archive. Reverting happens only when
	 * the target is the home directory. Files held by the class loader are extracted into a
	 * restoreonstartup folder instead of over the live copies. Any exception is logged and
	 * rethrown unchanged.
	 */
	public MigrationResult restore(Properties properties) throws Exception {
		try {
			Path fileSystemCheckpointFile = Paths.get(properties.getProperty("checkpoint_file_path"));

			Path serverDir = Paths.get(properties.getProperty("restore_location", UpdateManagerUtil.getHomeDirectory()));
			// A plain string comparison after normalize(). A restore_location that differs only in
			// form, such as a trailing separator, skips deleteNewlyAddedFiles and the delFiles.txt
			// step.
			if(serverDir.normalize().toString().equals(UpdateManagerUtil.getHomeDirectory())){
				deleteNewlyAddedFiles(properties);
				LOGGER.log(Level.INFO, "Files used by parent classLoader :: {0}", parentJarFiles);
				if(!parentJarFiles.isEmpty()){
					String contextDir = properties.getProperty("context", UpdateManager.getSubProductName(UpdateManager.getUpdateConfPath()));
					// The list goes to
					// Patch/<patchversion>/<context>/checkpoint/filesystem/restoreonstartup/delFiles.txt,
					// one absolute path per line. FileWriter truncates an existing list rather
					// than appending to it.
					Path delFilesTxt = Paths.get(UpdateManagerUtil.getHomeDirectory(), "Patch", properties.getProperty("patchversion"), contextDir, "checkpoint", "filesystem", "restoreonstartup", "delFiles.txt").normalize();
					LOGGER.log(Level.INFO, "Creating parent dirs if not exist :: {0}", delFilesTxt.getParent().toFile().mkdirs());
					LOGGER.log(Level.INFO,"Delete files meta path :: {0}", delFilesTxt);
					try (FileWriter fileWriter = new FileWriter(delFilesTxt.toString())) {
						LOGGER.log(Level.INFO,"The delFiles txt meta file creation status :: {0}", Files.exists(delFilesTxt));
						for (String parentFile : parentJarFiles) {
							fileWriter.write(parentFile + System.lineSeparator());
						}
					}
				}
			}

			// The locked-file set is fetched once here and used twice. Its names are kept out of
			// the main extraction, then extracted alone into the side folder.
			Set<String> filesOccurredClassloader = getClassLoaderLockedFiles();
			excludeOnExtract.addAll(filesOccurredClassloader);
			// A file named in FAILED_FILE_IN_UPGRADE is also left out of the extraction. Blank or
			// missing values are ignored.
			String file = System.getProperty("FAILED_FILE_IN_UPGRADE","");
			if(!file.trim().isEmpty()) {
				excludeOnExtract.add(file);
			}

			ZipArchiver archiver = Zip.archiverBinary(Paths.get(FileCheckpointUtil.getArchive7zPath(properties)));

			// excludeOnExtract by now also holds the jars and zips that deleteNewlyAddedFiles
			// rebuilt. Extracting their archived copies here would overwrite the reverted results.
			ZipExtract extractArchive = Zip.extractBuilder()
					.archiveFile(fileSystemCheckpointFile)
					.destination(serverDir)
					.entriesToExclude(excludeOnExtract)
					.build();

			archiver.extract(extractArchive);

			// Locked files go next to the checkpoint archive, in a sibling directory named
			// restoreonstartup. delFiles.txt is written into that same directory.
			ZipExtract extractExcludedFIleToTemp = Zip.extractBuilder()
					.archiveFile(fileSystemCheckpointFile)
					.destination(fileSystemCheckpointFile.resolveSibling("restoreonstartup"))
					.entriesToInclude(new ArrayList<>(filesOccurredClassloader))
					.build();

			archiver.extract(extractExcludedFIleToTemp);

			// Clearing INF_XML_ENTRIES makes the next deleteNewlyAddedFiles run read the entry
			// list from the archive again instead of from the cached property.
			System.setProperty("isFileSystemBackupRestoreEnabled", "false");
			System.clearProperty("INF_XML_ENTRIES");

			showStatus("Backup process for Upgraded files completed.", "", prg > 0 ? prg : 50);
			return MigrationResult.SUCCESS;
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while restoring the FileSystem checkpoint :: " +e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * Rebuilds each jar listed with deleted entries by passing an empty skip set to UpdateJar, and
	 * copies the result to <dirToUnzip>/<jar>. This runs only when deleteNewlyAddedFiles takes the
	 * non-uninstallation path.
	 */
	private void mergeDeletedJarEntries(Hashtable<String, Set<String>> jarEntries, String dirToUnzip) throws Exception {
		UpdateJar jarUpdater = new UpdateJar();
		for(String jarName : jarEntries.keySet()) {
			LOGGER.log(Level.INFO, "The jar that has deleted entries :: {0}", jarName);
			String osSpecificjarName = CommonUtil.convertfilenameToOsFilename(jarName);
			// The name is added before the .war check, so a skipped war is still kept out of
			// restore's extraction.
			excludeOnExtract.add(jarName);
			if (osSpecificjarName != null && osSpecificjarName.endsWith(".war")) {
				LOGGER.log(Level.WARNING, "The jar file {0} not exists in the product home directory, so skipping the deleted entries merge process for this jar.", osSpecificjarName);
				continue;
			}
			// The skip set is reset to empty for every jar, because the one UpdateJar instance is
			// reused across the loop.
			jarUpdater.addSkipJarEntries(Collections.emptySet());
			jarUpdater.updateTheJarFile(jarName, osSpecificjarName, dirToUnzip);
			jarUpdater.jarUpdatedJar(osSpecificjarName);
			jarUpdater.copyUpdatedJarFile(osSpecificjarName, dirToUnzip + File.separator + osSpecificjarName);
		}
	}

	/**
	 * Undoes the patch in the home directory using the inf.xml file groups. Files the checkpoint
	 * archive does not contain are treated as newly added and deleted. Jar groups are rebuilt from
	 * backups, and zip groups are deleted or merged entry by entry. Jar and zip names it handles
	 * are appended to excludeOnExtract for restore.
	 */
	private void deleteNewlyAddedFiles(Properties properties) throws Exception {
        String contextDir = properties.getProperty("context", UpdateManager.getSubProductName(UpdateManager.getUpdateConfPath()));
        boolean checkCheckPointDirectUninstallRestoreMode = false;
        if (StateKeeper.isSet("CHECKPOINT_RESTORE_MODE")) {
            checkCheckPointDirectUninstallRestoreMode = StateKeeper.getStateValue("CHECKPOINT_RESTORE_MODE").equalsIgnoreCase("UNINSTALLATION");
        }
        // True when UpdateManagerUtil.getState() returns 17, or when the CHECKPOINT_RESTORE_MODE
        // state equals UNINSTALLATION ignoring case. The flag decides between the two jar-entry
        // paths and whether zip groups may be deleted.
        boolean isDirectoryUninstallation = UpdateManagerUtil.getState() == 17 || checkCheckPointDirectUninstallRestoreMode;
        String patchVersion = properties.getProperty("patchversion");
        String infXMl = Paths.get(UpdateManagerUtil.getHomeDirectory(), "Patch", patchVersion, "inf.xml").toString();
        XmlParser xmlParser = new XmlParser(infXMl);
        UpdateData updateData = (UpdateData) xmlParser.getXmlData().getContextTable().get(contextDir);
        Vector fileGrpVector = updateData.getContextVector(); // will contain all the filegroups
        int size = fileGrpVector.size();
        // jarGrpVector and deletedFilesList come from two calls to the same method. The first
        // drives mergeDeletedJarEntries, and the second drives the uninstallation path and the zip
        // merge.
        Hashtable<String, Set<String>> jarGrpVector = updateData.getAllJarEntriesMarkedForDelete();
        ArrayList zipFileGroupList = updateData.getZipFileGroup();
        Hashtable<String, Set<String>> deletedFilesList = updateData.getAllJarEntriesMarkedForDelete();

        ZipArchiver archiver = Zip.archiverBinary(Paths.get(FileCheckpointUtil.getArchive7zPath(properties)));
		Path fileSystemCheckpointFile = Paths.get(properties.getProperty("checkpoint_file_path"));
		List<String> archiveEntriesList;
		// A comma-separated INF_XML_ENTRIES property replaces the archive listing. restore clears
		// this property when it finishes.
		if(System.getProperty("INF_XML_ENTRIES")!=null){
			archiveEntriesList = Arrays.asList(System.getProperty("INF_XML_ENTRIES").split(","));
		} else {
			List<Entry> archiveEntries = archiver.getArchiveEntries(ArchiveEntriesOptions.builder()
					.archiveFile(fileSystemCheckpointFile)
					.entryFields(EnumSet.of(EntryField.NAME, EntryField.LAST_MODIFIED_TIME))
					.build());
			archiveEntriesList = archiveEntries.stream().map(Entry::entryName).collect(Collectors.toList());
		}
		// File groups are walked last to first, and the files inside each group the same way, so
		// changes are undone in reverse order of application.
		for (int i = size - 1; i >= 0; i--) {
            FileGroup fileGroup = (FileGroup) fileGrpVector.elementAt(i); // will contain each filegroup
            Vector fgJarNames = fileGroup.getJarNameVector(); // contains jar file name
            Vector fgFileNames = fileGroup.getFileNameVector(); // contains file list in each filegroup
            // Groups without jar names hold plain files and are deleted here. Groups with jars
            // only record their jar names in excludeOnExtract and are rebuilt after this loop.
            if (fgJarNames.size() == 0) {
                for (int m = fgFileNames.size() - 1; m >= 0; m--) {
                    // Integer arithmetic gives progress from 50 to 62. With 4 files, m=3 gives 50
                    // + 12*1/4 = 53, and m=0 gives 50 + 12*4/4 = 62.
                    prg = 50 + (12 * ((fgFileNames.size() - m)) / (fgFileNames.size()));
                    String deleteFileName = (String) fgFileNames.elementAt(m);
                    showStatus("Reverting File Changes", deleteFileName, prg);
                    // Group file names can carry the context as a prefix. Dropping its length plus
                    // one separator turns "ctx/conf/a.xml" into "conf/a.xml", which matches the
                    // archive entry names.
                    if (!contextDir.equals("NoContext")) {
                        if (deleteFileName.startsWith(contextDir)) {
                            deleteFileName = deleteFileName.substring(contextDir.length() + 1);
                        }
                    }
                    deleteFileName = CommonUtil.convertfilenameToOsFilename(deleteFileName);
					// A file is deleted only when the checkpoint has no entry for it, meaning the
					// backup did not hold it. The failed-upgrade file is compared after
					// backslashes become forward slashes, and it is always left in place.
					if (!archiveEntriesList.contains(deleteFileName) && !System.getProperty("FAILED_FILE_IN_UPGRADE", "").equals(deleteFileName.replace("\\", "/"))) {
                        File fileToDelete = new File(UpdateManagerUtil.getHomeDirectory() + File.separator + deleteFileName);
                        // file.update.retry defaults to 3. Because the loop runs while j <=
                        // retryCount, the default gives 4 attempts with a 10-second wait between
                        // them.
                        int retryCount = Integer.parseInt(System.getProperty("file.update.retry", "3"));
                        boolean retried = false;
                        if (FileUtil.isFileExists(fileToDelete, fileToDelete.getName())) {
                            for (int j = 0; j <= retryCount; j++) {
                                // A file held by the parent class loader is never deleted here. It
                                // stays on disk, and a jar found on the class path is queued for
                                // deletion on restart. The loop does not break, so this branch
                                // repeats once per attempt, and the set keeps a single entry.
                                if (containsFileInParentClassLoader(fileToDelete)) {
                                    String delJar = fileToDelete.toPath().toString();
                                    LOGGER.log(Level.INFO,"Deleted file name :: {0}", deleteFileName);
                                    // Only .jar names that isJarExistsInParentClassPath finds on
                                    // the class path go into parentJarFiles. Other locked files
                                    // are just logged.
                                    if (deleteFileName != null && deleteFileName.endsWith(".jar") && isJarExistsInParentClassPath(deleteFileName)) {
                                        parentJarFiles.add(delJar);
                                        LOGGER.log(Level.INFO,"Marking the jar to be deleted during restart :: {0}", deleteFileName);
                                    }
                                } else {
                                    // After a successful delete, deleteEmptyDirs runs on the
                                    // parent folder and the retry loop ends.
                                    try {
                                        Files.delete(fileToDelete.toPath());
                                        String msg = "Deleted newly added file : " + fileToDelete.getName();
                                        LOGGER.info(msg);
                                        FileUtil.deleteEmptyDirs(fileToDelete.getParentFile());
                                        break;
                                    } catch (Exception ioe) {
                                        // A FileSystemException with attempts left waits 10
                                        // seconds and retries. The logged count is retryCount - 1
                                        // - j, so j=0 with retryCount 3 logs 2. Other exceptions,
                                        // and the last attempt, fall to the else branch.
                                        if (ioe instanceof FileSystemException && j != retryCount) {
                                            LOGGER.log(Level.INFO, "The file \"{0}\" to be deleted might be used by another process. Hint:: It could be an antivirus or some interrupt process, waiting for 10 seconds and will retry again." + "Total retry Counts left :: {1}", new Object[] {fileToDelete.getCanonicalPath(), retryCount - 1 - j});
                                            try {
                                                LOGGER.warning(ioe.getMessage());
                                                Thread.sleep(10 * 1000);
                                            } catch (InterruptedException e) {
                                                LOGGER.warning(e.getMessage());
                                            }
                                        } else {
                                            // An empty process string skips all messages, and the
                                            // exception is rethrown at once.
                                            String processString = UpdateManagerUtil.getProcessString(fileToDelete.toString());
                                            boolean showMessage = true;
                                            if (!processString.isEmpty()) {
                                                String message = "";
                                                String messageKey = "";
                                                String path = fileToDelete.getCanonicalPath();
                                                boolean isJavaProcess = UpdateManagerUtil.isJavaProcess(path);
                                                // At most one retry dialog is shown per file, and
                                                // never in auto-upgrade or silent mode. Answer 0
                                                // raises retryCount by one so the loop runs another
                                                // attempt. Answer 1 suppresses the final held-file
                                                // message. Any other answer falls through to that
                                                // message.
                                                if (!retried && !UpdateManager.isInvokedFromAutoUpgrade() && !UpdateManager.isInvokedInSilentMode()) {
                                                    if (UpdateManager.isGUI()) {
                                                        messageKey = "backup.file.in.use.retry.or.cancel.gui.mode";
                                                        if (!isJavaProcess) {
                                                            message = "The file " + path + " to be deleted is used by another process(es). Kill that process(es) and click retry button to retry applying patch or cancel button to revert. \nHint :: The process(es) holding the file is shown in the form of [ processId : processName] below. \nThey are " + processString;
                                                        } else {
                                                            message = "The file " + path + " to be deleted is used by another process(es). Click retry button to retry applying patch or cancel button to revert. \nHint :: The process(es) holding the file is shown in the form of [ processId : processName] below. \nThey are " + processString + " .Note :: If the upgrade still fails even after clicking revert, kindly contact support.";
                                                        }
                                                    } else {
                                                        messageKey = "backup.file.in.use.retry.or.cancel.cmd.mode";
                                                        if (!isJavaProcess) {
                                                            message = "The file " + path + " to be deleted is used by another process(es). Kill that process(es) and click [R] to retry applying patch else any other button to cancel and to revert. \nHint :: The process(es) holding the file is shown in the form of [ processId : processName] below. \nThey are " + processString;
                                                        } else {
                                                            message = "The file " + path + " to be deleted is used by another process(es). Click [R] to retry applying patch else any other button to cancel and to revert. \nHint :: The process(es) holding the file is shown in the form of [ processId : processName] below." + "\nThey are " + processString + " .Note :: If the upgrade still fails even after clicking retry [R], kindly contact support.";
                                                        }
                                                    }
                                                    int result = UpdateManagerUtil.showRetryMessage(CommonUtil.getString(messageKey, message));
                                                    retried = true;
                                                    if (result == 0) {
                                                        retryCount++;
                                                        continue;
                                                    } else if (result == 1) {
                                                        showMessage = false;
                                                    }
                                                }
                                                // The final message is shown only when the holder is
                                                // not a Java process. It appears as a dialog in
                                                // interactive runs and goes to the log otherwise.
                                                if (showMessage && !isJavaProcess) {
                                                    message = "The file " + fileToDelete.getCanonicalPath() + " to be deleted is used by another process(es).\n Kill that process(es) and apply patch again.        \nHint :: The process(es) holding the file is shown in the form of [ processId : processName] " + processString;
                                                    if (!UpdateManager.isInvokedFromAutoUpgrade() && !UpdateManager.isInvokedInSilentMode()) {
                                                        UpdateManagerUtil.showProcessHeldMessage(CommonUtil.getString("backup.file.in.use.cancel", message));
                                                    } else {
                                                        LOGGER.info(message);
                                                    }
                                                }
                                            }
                                            // Rethrowing stops the whole revert. Groups still
                                            // pending in this loop and the later jar and zip steps
                                            // are not processed.
                                            throw ioe;
                                        }
                                    }
                                }
                            }
                        } else {
                            LOGGER.severe("File not exists in backupdir as well as in product's home directory.");
                        }
                    }
                }
            } else {
                if (fgJarNames != null && !fgJarNames.isEmpty()) {
                    for (int j = fgJarNames.size() - 1; j >= 0; j--) {
                        excludeOnExtract.add((String) fgJarNames.get(j));
                    }
                }
            }
        }

        // Jar backups are first extracted from the checkpoint into
        // Patch/<patchversion>/<context>/, and then each jar group is rebuilt from them. The list
        // may also contain names added earlier to this instance.
        if(!excludeOnExtract.isEmpty()) {
        	extractJarsOnly(properties);
        	for (int i = size - 1; i >= 0; i--) {
				FileGroup fileGroup = (FileGroup) fileGrpVector.elementAt(i);
				Vector fgFileNames = fileGroup.getFileNameVector();
				Vector fgJarNames = fileGroup.getJarNameVector();
				if (fgJarNames.size() != 0) {
					revertJarFiles(fgJarNames, fgFileNames, contextDir, patchVersion);
				}
			}
		}

        // On the uninstallation path, files the patch marked for delete are removed from the home
        // directory. A delete failure is logged and the loop continues. Jar entries are then
        // handled by revertJarEntriesUninstallation instead of mergeDeletedJarEntries.
        if (isDirectoryUninstallation) {
            Set<String> deletedFiles = updateData.getFilesMarkedForDelete();
            for (String deletedFile : deletedFiles) {
                String delFileName = CommonUtil.convertfilenameToOsFilename(deletedFile);
                File fileToDelete = new File(UpdateManagerUtil.getHomeDirectory() + File.separator + delFileName);
                if (FileUtil.isFileExists(fileToDelete, fileToDelete.getName())) {
                    try {
                        Files.delete(fileToDelete.toPath());
                        String msg = "Deleted newly added file : " + fileToDelete.getName();
                        LOGGER.info(msg);
                        FileUtil.deleteEmptyDirs(fileToDelete.getParentFile());
                    } catch (IOException e) {
                        LOGGER.log(Level.SEVERE, "Error while deleting the newly added file during uninstallation : " + fileToDelete.getName(), e);
                    }
                }
            }
            revertJarEntriesUninstallation(deletedFilesList);
        } else {
            mergeDeletedJarEntries(jarGrpVector, Paths.get(UpdateManagerUtil.getHomeDirectory()).normalize().toString());
        }

        // Zip groups are walked last to first. Progress uses the same 50 to 62 formula as the file
        // loop, with the group count as denominator.
        for (int i = zipFileGroupList.size() - 1; i >= 0; i--) {
            ZipFileGroup zipFileGroup = (ZipFileGroup) zipFileGroupList.get(i);
            // Entries the patch deleted from this zip, keyed by zip name. They are added to the
            // merge list so the backup copies come back.
            Set<String> deletedFileList = deletedFilesList.get(zipFileGroup.getZipName());
            String zipFgFileName = zipFileGroup.getZipName();
            List zipFilesList = zipFileGroup.getFilesList();
            prg = 50 + (12 * ((zipFileGroupList.size() - i)) / (zipFileGroupList.size()));
            zipFgFileName = CommonUtil.convertfilenameToOsFilename(zipFgFileName);

            // A copy of the zip under <home>/eeartemp is removed first, because checkpointing
            // restores the zip itself.
            String deleteEEARTempZipPath = Paths.get(UpdateManagerUtil.getHomeDirectory(), "eeartemp", zipFgFileName).toString();
            if (Files.exists(Paths.get(deleteEEARTempZipPath))) {
                LOGGER.log(Level.INFO, "Removed the EEARTemp zip file as it will be restored via checkpointing :: {0}", deleteEEARTempZipPath);
                FileUtil.deleteFiles(new String[] { deleteEEARTempZipPath });
            }

            if (isDirectoryUninstallation) {
                LOGGER.log(Level.INFO, "Zip file group deletion skipped during uninstallation process (the entire WAR file will be restored) :: {0}", zipFgFileName);
            } else if(!archiveEntriesList.contains(zipFgFileName)) {
                File fileToDelete = new File(UpdateManagerUtil.getHomeDirectory() + File.separator + zipFgFileName);
                int retryCount = Integer.parseInt(System.getProperty("file.update.retry", "3"));
                boolean retried = false;
                if (FileUtil.isFileExists(fileToDelete, fileToDelete.getName())) {
                    for (int j = 0; j <= retryCount; j++) {
                        // A zip held by the parent class loader is skipped on every attempt
                        // without sleeping, so it stays on disk. Unlike jars, it is not queued in
                        // parentJarFiles.
                        if (containsFileInParentClassLoader(fileToDelete)) {
                            continue;
                        }
                        try {
                            LOGGER.log(Level.INFO,"Deleted file name :: {0}", zipFgFileName);
                            Files.delete(fileToDelete.toPath());
                            String msg = "Deleted newly added file : " + fileToDelete.getName();
                            LOGGER.info(msg);
                            FileUtil.deleteEmptyDirs(fileToDelete.getParentFile());
                            break;
                        } catch (Exception ioe) {
                            // For the jar with this fixed name, when a Java process holds it, it
                            // is renamed with a "_new" suffix. The target File is relative, so it
                            // resolves against the process working directory rather than the jar's
                            // own folder.
                            if (fileToDelete.getName().equalsIgnoreCase("AdventNetUpdateManagerInstaller.jar")) {
                                boolean isJavaProcess = UpdateManagerUtil.isJavaProcess(fileToDelete.getCanonicalPath());
                                if (isJavaProcess) {
                                    LOGGER.log(Level.SEVERE,"Unable to delete AdventNetUpdateManagerInstaller.jar because it is loaded in the classloader.");
                                    fileToDelete.getCanonicalFile().renameTo(new File(fileToDelete.getName() + "_new"));
                                }
                            }
                            if (ioe instanceof FileSystemException && j != retryCount) {
                                LOGGER.log(Level.INFO, "The file \"{0}\" to be deleted might be used by another process. Hint:: It could be an antivirus or some interrupt process. Retrying in 10 seconds." + "Total retry Counts left :: {1}", new Object[] {fileToDelete.getCanonicalPath(), retryCount - 1 - j});
                                try {
                                    Thread.sleep(10 * 1000);
                                } catch (InterruptedException e) {
                                    LOGGER.warning(e.getMessage());
                                }

                            } else {
                                String processString = UpdateManagerUtil.getProcessString(fileToDelete.toString());
                                boolean showMessage = true;
                                if (!processString.isEmpty()) {
                                    String message = "";
                                    String messageKey = "";
                                    String path = fileToDelete.getCanonicalPath();
                                    boolean isJavaProcess = UpdateManagerUtil.isJavaProcess(path);
                                    if (!retried && !UpdateManager.isInvokedFromAutoUpgrade() && !UpdateManager.isInvokedInSilentMode()) {
                                        if (UpdateManager.isGUI()) {
                                            messageKey = "backup.file.in.use.retry.or.cancel.gui.mode";
                                            if (!isJavaProcess) {
                                                message = "The file " + path + " to be deleted is used by another process(es). Kill that process(es) and click retry button to retry applying patch or cancel button to revert. \nHint :: The process(es) holding the file is shown in the form of [ processId : processName] below. \nThey are " + processString;
                                            } else {
                                                message = "The file " + path + " to be deleted is used by another process(es). Click retry button to retry applying patch or cancel button to revert. \nHint :: The process(es) holding the file is shown in the form of [ processId : processName] below. \nThey are " + processString + " .Note :: If the upgrade still fails even after clicking revert, kindly contact support.";
                                            }
                                        } else {
                                            messageKey = "backup.file.in.use.retry.or.cancel.cmd.mode";
                                            if (!isJavaProcess) {
                                                message = "The file " + path + " to be deleted is used by another process(es). Kill that process(es) and click [R] to retry applying patch else any other button to cancel and to revert. \nHint :: The process(es) holding the file is shown in the form of [ processId : processName] below. \nThey are " + processString;
                                            } else {
                                                message = "The file " + path + " to be deleted is used by another process(es). Click [R] to retry applying patch else any other button to cancel and to revert. \nHint :: The process(es) holding the file is shown in the form of [ processId : processName] below." + "\nThey are " + processString + " .Note :: If the upgrade still fails even after clicking retry [R], kindly contact support.";
                                            }
                                        }

                                        int result = UpdateManagerUtil.showRetryMessage(CommonUtil.getString(messageKey, message));
                                        retried = true;
                                        if (result == 0) {
                                            retryCount++;
                                            continue;
                                        } else if (result == 1) {
                                            showMessage = false;
                                        }
                                    }
                                    if (showMessage && !isJavaProcess) {
                                        message = "The file " + fileToDelete.getCanonicalPath() + " to be deleted is used by another process(es).\n Kill that process(es) and apply patch again.        \nHint :: The process(es) holding the file is shown in the form of [ processId : processName] " + processString;
                                        if (!UpdateManager.isInvokedFromAutoUpgrade() && !UpdateManager.isInvokedInSilentMode()) {
                                            UpdateManagerUtil.showProcessHeldMessage(CommonUtil.getString("backup.file.in.use.cancel", message));
                                        } else {
                                            LOGGER.info(message);
                                        }
                                    }
                                }
                                throw ioe;
                            }
                        }
                    }
                } else {
                    LOGGER.severe("File not exists in backupdir as well as in product's home directory.");
                }
            } else {
                // A zip that the checkpoint holds is merged rather than deleted, as long as a
                // backup copy exists under Patch/<patchversion>/<context>. Without that copy
                // nothing is changed here.
                showStatus("Reverting File Changes", zipFgFileName, prg);
                String srcZipPath = Paths.get(UpdateManagerUtil.getHomeDirectory(), "Patch", patchVersion, contextDir, zipFgFileName).toString();
                if (!Files.exists(Paths.get(srcZipPath))) {
                    LOGGER.info("No backup found for this ZIP file. It is treated as a newly added file, so the ZIP comparison and merge steps are skipped: " + srcZipPath);
                } else {

                    File sourceZip = new File(srcZipPath);
                    File targetZip = new File(UpdateManagerUtil.getHomeDirectory(), zipFgFileName);
                    File tempZip = new File(sourceZip.getParent(), "temp.zip");
                    if (deletedFileList != null) {
                        zipFilesList.addAll(deletedFileList);
                    }
                    // temp.zip is written next to the backup, then moved over the live zip. The
                    // backup copy is deleted afterwards.
                    mergeZipByEntryList(sourceZip, targetZip, tempZip, zipFilesList);
                    // ATOMIC_MOVE requires the patch directory and the home directory to share a
                    // file store. Otherwise Files.move throws AtomicMoveNotSupportedException and
                    // the live zip stays unchanged.
                    Files.move(tempZip.toPath(), targetZip.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                    Files.deleteIfExists(sourceZip.toPath());
                    // The merged zip is kept out of restore's extraction so the archive copy does
                    // not replace it.
                    excludeOnExtract.add(CommonUtil.convertfilenameToOsFilename(zipFgFileName));
                }
            }
        }
    }

	/**
	 * Only the .ujar names among fgFileNames are handled, and the index range comes from the size
	 * of fgJarNames. For context "ctx", "ctx/lib/a.ujar" becomes "lib/a.jar". Its backup is read
	 * from Patch/<patchversion>/ctx/lib/a.jar, where extractJarsOnly placed it.
	 */
	private void revertJarFiles( Vector fgJarNames, Vector fgFileNames, String contextDir, String patchVersion) throws Exception {
        for (int i = fgJarNames.size() - 1; i >= 0; i--) {
            String jarFileName = (String) fgFileNames.elementAt(i); // filename will have the extension .ujar
            if (jarFileName.endsWith(".ujar")) {
                if (!contextDir.equals("NoContext")) {
                    if (jarFileName.startsWith(contextDir)) {
                        jarFileName = jarFileName.substring(contextDir.length() + 1);
                    }
                }
                int index = jarFileName.lastIndexOf(".ujar");
                String jar = jarFileName.substring(0, index) + ".jar";
                jar = CommonUtil.convertfilenameToOsFilename(jar);
                String backupJar = contextDir + File.separator + jar;
                // The backup jar is read from Patch/<version>/<context>/<jar>, where
                // extractJarsOnly places it.
                String inputJar = UpdateManagerUtil.getHomeDirectory() + File.separator + "Patch" + File.separator + patchVersion + File.separator + backupJar;
                // Progress again spans 50 to 62. With 2 file names, i=1 gives 50 + 12*1/2 = 56.
                prg = 50 + (12 * ((fgFileNames.size() - i)) / (fgFileNames.size()));
                showStatus("Reverting File Changes", jar, prg);
                revertJarFile(inputJar, jar, UpdateManagerUtil.getHomeDirectory(), fgFileNames);
            }
        }
	}

	/**
	 * A file counts as held when its absolute path equals the home directory plus a separator plus
	 * one of the locked names. The locked set is fetched again on every call.
	 */
	private boolean containsFileInParentClassLoader(File fileToDeleted) {
		Set<String> fileFromClassLoader = getClassLoaderLockedFiles();
		for(String classLoaderFiles : fileFromClassLoader) {
			if(fileToDeleted.getAbsolutePath().equals(UpdateManagerUtil.getHomeDirectory() +File.separator + classLoaderFiles)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Extracts only the entries listed in excludeOnExtract into Patch/<patchversion>/<context>/.
	 * That is the backup location revertJarFiles reads jars from.
	 */
	private void extractJarsOnly(Properties properties) throws Exception {
		Path fileSystemCheckpointFile = Paths.get(properties.getProperty("checkpoint_file_path"));

		String contextDir = properties.getProperty("context", UpdateManager.getSubProductName(UpdateManager.getUpdateConfPath()));
		String patchVersion = properties.getProperty("patchversion");
		String infEntryBackup = UpdateManagerUtil.getHomeDirectory() + File.separator + "Patch" + File.separator + patchVersion + File.separator + contextDir + File.separator;
		ZipArchiver archiver = Zip.archiverBinary(Paths.get(FileCheckpointUtil.getArchive7zPath(properties)));
		ZipExtract extractArchive = Zip.extractBuilder()
				.archiveFile(fileSystemCheckpointFile)
				.entriesToInclude(excludeOnExtract)
				.destination(Paths.get(infEntryBackup))
				.build();
		archiver.extract(extractArchive);
	}

	/**
	 * Used on the uninstallation path. Each .jar key is rebuilt with its listed entries passed as
	 * the skip set, then copied back into the home directory. Non-jar keys only get their
	 * temporary directories created. Any failure is logged and rethrown as
	 * IllegalArgumentException, which ends the loop.
	 */
	private void revertJarEntriesUninstallation(Hashtable<String, Set<String>> jarEntriesToBeDeleted) {
        Set<String> jarNamesContainingDeleteEntries = jarEntriesToBeDeleted.keySet();
        UpdateJar jarUpdater = new UpdateJar();
        String dirToUnzip = UpdateManagerUtil.getHomeDirectory();
        for (String jarName : jarNamesContainingDeleteEntries) {
            try {
                String osSpecificjarName = CommonUtil.convertfilenameToOsFilename(jarName);
                String msg = "Deleting entries from jar file, " + jarName;
                LOGGER.info(msg);
                // Names such as "../x.jar" resolve outside <home>/patchtemp/jarpatch. This
                // canonical-path check rejects them before any directory is created.
                Path filePath = Paths.get(dirToUnzip, "patchtemp", "jarpatch", jarName);
                if (!filePath.toFile().getCanonicalPath()
                        .startsWith(Paths.get(dirToUnzip, "patchtemp", "jarpatch").toFile().getCanonicalPath())) {
                    throw new IOException("Entry is outside of the target dir: " + filePath.toFile().getName());
                }
                CommonUtil.createAllSubDirectories(dirToUnzip + File.separator + "patchtemp" + File.separator + "jarpatch"
                        + File.separator + jarName);
                if (jarName.endsWith(".jar")) {
                    jarUpdater.addSkipJarEntries(jarEntriesToBeDeleted.get(jarName));
                    jarUpdater.updateTheJarFile(jarName, osSpecificjarName, dirToUnzip);
                    jarUpdater.jarUpdatedJar(osSpecificjarName);
                    jarUpdater.copyUpdatedJarFile(osSpecificjarName, dirToUnzip + File.separator + osSpecificjarName);
                    excludeOnExtract.add(jarName);
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "ERR:" + CommonUtil.getString("Exception while reverting the jar ") + jarName, ex);
                throw new IllegalArgumentException(ex);
            }

        }
    }

    /**
     * Rebuilds one jar in the install directory from its backup. Entries that only the patch added
     * are skipped. When no backup exists, the jar in the install directory is deleted, and the
     * boolean result of that delete is not checked. Exceptions are wrapped in
     * IllegalArgumentException.
     */
    public void revertJarFile(String backupJar, String jarFileName, String dir, Vector fgFileNames) {
        String installDir = dir;
        try {
            if (new File(backupJar).exists()) {
                String message = "Going to revert the " + jarFileName + " contents.";
                LOGGER.info(message);
                UpdateJar jarUpdater = new UpdateJar();
                // The last four characters, ".jar", are cut off to name a folder under
                // patchtemp/jarupdate.
                String path = installDir + File.separator + "patchtemp" + File.separator + "jarupdate" + File.separator + jarFileName.substring(0, jarFileName.length() - 4);
                // Entries that the group lists but the backup jar lacks are the newly added ones.
                // They go into the skip set for unzipTheRevertJarFile.
                Set<String> newlyAddedEntriesInJar = getNewlyAddedEntriesInJar(path, fgFileNames, backupJar);
                jarUpdater.addSkipJarEntries(newlyAddedEntriesInJar);
                jarUpdater.unzipTheRevertJarFile(backupJar, jarFileName, installDir);
                jarUpdater.jarUpdatedJar(jarFileName);
                jarUpdater.copyUpdatedJarFile(jarFileName, installDir + File.separator + jarFileName);
            } else { // Without a backup of the jar, the jar in the install directory is deleted.
                String errMsg = CommonUtil.getString("The Jar File to be updated is not present") + jarFileName;
                LOGGER.severe("ERR:" + errMsg);
                File deleteJarFile = new File(installDir + File.separator + jarFileName);
                if (deleteJarFile.exists()) {
                    deleteJarFile.delete();
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "ERR:" + CommonUtil.getString("Exception while reverting the jar ") + jarFileName, ex);
            throw new IllegalArgumentException(ex);
        }
    }

	/**
	 * Removes the files that were extracted from the checkpoint into the patch backup directory.
	 * The archive itself is deleted unless deleteMode is UPGRADE_COMPLETED. deleteMode must be
	 * set, because equalsIgnoreCase is called on the returned value.
	 */
	public void delete(Properties properties) throws Exception {
		Path checkpointFilePath = Paths.get(properties.getProperty("checkpoint_file_path"));

		deleteBackupFiles(checkpointFilePath, properties);

		if(!properties.getProperty("deleteMode").equalsIgnoreCase("UPGRADE_COMPLETED") && Files.exists(checkpointFilePath)) {
			LOGGER.log(Level.INFO, "Deleting the checkpoint file after revert operation :: {0}", checkpointFilePath);
			Files.delete(checkpointFilePath);
		}

        boolean checkCheckPointDirectUninstallRestoreMode = false;
        if (StateKeeper.isSet("CHECKPOINT_RESTORE_MODE")) {
            checkCheckPointDirectUninstallRestoreMode = StateKeeper.getStateValue("CHECKPOINT_RESTORE_MODE").equalsIgnoreCase("UNINSTALLATION");
        }

        // For old inf xml checkpoint path.
        boolean isDirectUninstallation = UpdateManagerUtil.getState() == 17
                || checkCheckPointDirectUninstallRestoreMode;
        // On the uninstallation path, the older checkpoint location for this class is cleared as
        // well, using the same entry-based deletion.
        if (isDirectUninstallation) {
            checkpointFilePath = CheckpointUtil.getOldCheckpointPath(InfXMLCheckpoint.class.getName());
            deleteBackupFiles(checkpointFilePath, properties);
        }
	}

	/**
	 * Lists the archive entries and deletes the file each one maps to under
	 * Patch/<patchversion>/<context>, along with any parent folders left empty. Nothing happens
	 * when the archive is missing. The context property has no default here.
	 */
	private void deleteBackupFiles(Path checkpointFilePath, Properties properties) {
		if (Files.exists(checkpointFilePath)) {
            ZipArchiver archiver;
            try {
                archiver = Zip.archiverBinary(Paths.get(FileCheckpointUtil.getArchive7zPath(properties)));
            } catch (IOException | InterruptedException e) {
                LOGGER.log(Level.SEVERE, "The archiver dependency is missing from the classpath, preventing backup file validation or extraction.");
                throw new RuntimeException(e);
            }
            List< Entry > infXMlEntries;
            try {
                infXMlEntries = archiver.getArchiveEntries(ArchiveEntriesOptions.builder()
                        .archiveFile(checkpointFilePath)
                        .entryFields(EnumSet.of(EntryField.NAME, EntryField.LAST_MODIFIED_TIME))
                        .logConsole(Boolean.parseBoolean(properties.getProperty("archiver.log.console", "false")))
                        .build());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // A null context or patchversion makes Paths.get throw before any file is deleted.
            String contextDir = properties.getProperty("context");
            Path infEntryBackup = Paths.get(UpdateManagerUtil.getHomeDirectory(), "Patch", properties.getProperty("patchversion"), contextDir);
            // Entries are resolved and normalized, and any that escape the backup root, such as
            // "../x", are dropped. This uses a path-component check rather than a string prefix
            // check. The first delete error is rethrown unchecked and stops the remaining
            // deletions.
            Path normalizedRoot = infEntryBackup.toAbsolutePath().normalize();
            infXMlEntries.stream()
                .map(path -> infEntryBackup.resolve(path.entryName()).normalize())
                .filter(path ->(path.startsWith(normalizedRoot)))
                .forEach(path -> {
                    try {
                        FileUtil.deleteFiles(new String[]{path.toString()});
                        FileUtil.deleteEmptyDirs(path.getParent().toFile());
                    } catch (IOException e) {
                        LOGGER.log(Level.SEVERE, "Error occured :: ", e);
                        throw new RuntimeException(e);
                    }
                });
        }
	}

	/**
	 * Checks the deleted file against the update manager's class path with a plain string suffix
	 * match. Any class-path entry ending in the OS-form name counts, for example
	 * "/opt/app/lib/a.jar" for "lib/a.jar".
	 */
	private boolean isJarExistsInParentClassPath(String deletedFileName) {
		String deletedFile = CommonUtil.convertfilenameToOsFilename(deletedFileName);
		LOGGER.log(Level.INFO, "The deleted file to be checked is {0} ", deletedFile);
		List<String> entries = UpdateManager.getClassPath();
		for(String entry : entries) {
			LOGGER.log(Level.INFO,"Parent class entry :: {0}", entry);
			if( deletedFile != null && entry.endsWith(deletedFile)) {
				LOGGER.log(Level.INFO, "Parent class entry matched with deleted file entry :: {0}", entry.endsWith(deletedFile));
				return true;
			}
		}
		return false;
	}

    /**
     * Returns, sorted, the names from addedAndModifiedEntries that the backup jar does not
     * contain. The path argument is not read.
     */
    private Set<String> getNewlyAddedEntriesInJar(String path, Vector addedAndModifiedEntries,
                                                  String backupJarFilePath) throws IOException {
        Set<String> newEntries = new TreeSet<>();
        ArrayList modifiedEntries = new ArrayList();
        // First pass collects the vector names that the backup jar already has, which marks them
        // as modified rather than new.
        try (JarFile backupJarFile= new JarFile(backupJarFilePath)) {
            Enumeration entries = backupJarFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry jarFileEntry = (ZipEntry) entries.nextElement();
                String jarFileEntryName = jarFileEntry.getName();
                if (addedAndModifiedEntries.contains(jarFileEntryName)) {
                    modifiedEntries.add(jarFileEntryName);
                }
            }
            int size = addedAndModifiedEntries.size();
            // The second pass starts at index 1, so element 0 of the vector never enters the
            // result.
            for (int i = 1; i < size; i++) {
                String fName = (String) addedAndModifiedEntries.elementAt(i);
                if (!modifiedEntries.contains(fName)) {
                    newEntries.add(fName);
                }
            }

        }
        return newEntries;
    }

    /**
     * Progress goes to the revert UI in GUI mode and to the console progress output otherwise.
     */
    private void showStatus(String status, String msg, int percentage) {
        if (UpdateManager.isGUI()) {
            UpdateManagerUtil.updateRevertUIProgress(percentage, msg, status);
        } else {
            UpdateManagerUtil.updateProgress(percentage, msg, status);
        }
    }

    /**
     * Writes tempZip as targetZip minus every entry in entryList, plus those entries copied from
     * sourceZip. A listed entry that sourceZip lacks disappears, and one that only sourceZip has
     * is added back. Both zips stay open until the output is complete.
     */
    public void mergeZipByEntryList(File sourceZip, File targetZip, File tempZip, List<String> entryList) throws IOException {
        try (ZipFile srcZip = new ZipFile(sourceZip);
             ZipFile tgtZip = new ZipFile(targetZip);
             ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(tempZip)))) {

            Set<String> srcEntries = new HashSet<>();
            srcZip.stream().forEach(e -> srcEntries.add(e.getName()));
            Set<String> tgtEntries = new HashSet<>();
            tgtZip.stream().forEach(e -> tgtEntries.add(e.getName()));

            // List names are turned into OS form for the status line and then into forward-slash
            // zip names. On Windows "lib\\a.xml" becomes "lib/a.xml", and duplicates collapse in
            // the set.
            Set<String> entrySet = new HashSet<>();
            for (int i = 0; i < entryList.size(); i++) {
                String deleteFileName = entryList.get(i);
                deleteFileName = CommonUtil.convertfilenameToOsFilename(deleteFileName);
                showStatus("Reverting File Changes", deleteFileName, prg);
                String zipEntryName = deleteFileName.replace("\\", "/");
                entrySet.add(zipEntryName);
            }

            // Copy all entries from target zip, except those in entrySet
            tgtZip.stream().forEach(entry -> {
                String name = entry.getName();
                // Listed entries are skipped here so the source version can be written without
                // creating a duplicate entry.
                if (entrySet.contains(name)) return;
                try {
                    zos.putNextEntry(new ZipEntry(name));
                    try (InputStream is = tgtZip.getInputStream(entry)) {
                        byte[] buffer = new byte[8192];
                        int len;
                        while ((len = is.read(buffer)) != -1) {
                            zos.write(buffer, 0, len);
                        }
                    }
                    zos.closeEntry();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                } 
            });

            // Add or replace entries from sourceZip that are in entrySet
            for (String entryName : entrySet) {
                // Only the source zip's presence matters, because both skip conditions reduce to
                // "not in source".
                boolean inSrc = srcEntries.contains(entryName);
                boolean inTgt = tgtEntries.contains(entryName);
                if (inTgt && !inSrc) continue; // Skip if only in target but not source
                if (!inSrc) continue; // Skip if not in source

                ZipEntry srcEntry = srcZip.getEntry(entryName);
                // Fresh ZipEntry objects are written, so the source and target entries' timestamps
                // and other metadata are not carried over.
                zos.putNextEntry(new ZipEntry(entryName));
                try (InputStream is = srcZip.getInputStream(srcEntry)) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = is.read(buffer)) != -1) {
                        zos.write(buffer, 0, len);
                    }
                }
                zos.closeEntry();
            }

        }
    }
}

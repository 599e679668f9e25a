package com.zoho.update.checkpoint.handler;

import com.adventnet.tools.update.CommonUtil;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.UpdateManager;
import com.zoho.update.checkpoint.CheckpointUtil;
import com.zoho.update.checkpoint.MigrationResult;
import com.zoho.updatemanager.toolkit.commons.archive.ArchiveEntriesOptions;
import com.zoho.updatemanager.toolkit.commons.archive.BaseDirInclusion;
import com.zoho.updatemanager.toolkit.commons.archive.Entry;
import com.zoho.updatemanager.toolkit.commons.archive.EntryField;
import com.zoho.updatemanager.toolkit.commons.archive.Zip;
import com.zoho.updatemanager.toolkit.commons.archive.ZipArchiver;
import com.zoho.updatemanager.toolkit.commons.archive.ZipCompress;
import com.zoho.updatemanager.toolkit.commons.archive.ZipExtract;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class FileSystemCheckpoint extends AbstractFileSystemCheckpoint {

    private static final Logger LOGGER = Logger.getLogger(FileSystemCheckpoint.class.getName());

    /**
     * Returns SUCCESS only when compression and the metadata write both finish. Any exception
     * inside the try is logged and turned into FAILURE instead of being thrown.
     */
    @Override
    public MigrationResult create(Properties properties) {
        //file name based on the current time....
        String fileBackupName = "File_backup-" + LocalDateTime.now()
                .format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmssa"));
        // Each entry is converted to OS form before it is trimmed, and duplicates collapse in the
        // set; "conf/a.xml, bin" gives two entries.
        Set<String> includeFileList = Stream.of(properties.getProperty("fileSystem.checkpoint.include", "")
                        .split(",")).map(CommonUtil::convertfilenameToOsFilename)
                .filter(Objects::nonNull)
                .map(String::trim).collect(Collectors.toSet());
        Set<String> excludeFileList = Stream.of(properties.getProperty("fileSystem.checkpoint.exclude", "")
                        .split(",")).map(CommonUtil::convertfilenameToOsFilename)
                .filter(Objects::nonNull)
                .map(String::trim).collect(Collectors.toSet());
        // An empty property splits to a single blank entry. Any blank entry, including one from a
        // stray comma, is dropped and the other entries are kept.
        if(includeFileList.contains("")){
            includeFileList.remove("");
        }
        if(excludeFileList.contains("")){
            excludeFileList.remove("");
        }
        // These exclusions are added after blank removal, so they are present whatever the
        // properties hold.
        excludeFileList.add("lib/AdventNetUpdateManagerInstaller.jar");
        excludeFileList.add("jre");
        if (properties.getOrDefault("denyDefaultConfig", "false").toString()
                .equalsIgnoreCase("false")) {
            // Including the conf files to file checkpoint during upgrade
            includeFileList.add(CommonUtil.convertfilenameToOsFilename("conf/*"));
        }

        // Gives home/Patch/<patchversion>/<context>/checkpoint/filesystem, where context defaults
        // to the sub-product name read from the update conf. A missing patchversion makes
        // Paths.get throw here, outside the try, so create throws rather than returning FAILURE.
        final Path backupDir = Paths.get(UpdateManagerUtil.getHomeDirectory(), "Patch",
                properties.getProperty("patchversion"), properties.getProperty("context", UpdateManager.getSubProductName(UpdateManager.getUpdateConfPath())),
                "checkpoint", "filesystem");

        // The canonical form of this file is used both as the archive target and for the metadata,
        // so the two refer to the same resolved location.
        File fileCheckpointArchive = new File(backupDir.toString(), fileBackupName + ".zip");
        try {
            // Entries are stored relative to the home directory, which is what lets restore
            // extract them straight back into it.
            final ZipCompress compressZip = Zip.compressBuilder()
                    .useHalfOfAvailableThreads()
                    .archiveFile(fileCheckpointArchive.getCanonicalFile().toPath())
                    .baseDirectory(Paths.get(UpdateManagerUtil.getHomeDirectory()))
                    .baseDirInclusion(BaseDirInclusion.ENTIRE)
                    .entriesToInclude(new ArrayList<>(includeFileList))
                    .entriesToExclude(new ArrayList<>(excludeFileList))
                    .level(ZipCompress.Level.Fastest)
                    .build();
            final ZipArchiver archiver = Zip.archiverBinary(Paths.get(FileCheckpointUtil.getArchive7zPath(properties)));
            archiver.compress(compressZip);
            // Metadata is written only after compress returns, so a failed compression leaves no
            // metadata entry.
            CheckpointUtil.addCheckpointMeta(fileCheckpointArchive.getCanonicalPath());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred will get taking file System Checkpoint :: " , e);
            return MigrationResult.FAILURE;
        }
        return MigrationResult.SUCCESS;
    }

    @Override
    long getRequiredBackupSize(Properties properties) throws IOException {
        Set<String> includeFileList = Stream.of(properties.getProperty("fileSystem.checkpoint.include", "")
                .split(",")).map(String::trim).collect(Collectors.toSet());
        Set<String> excludeFileList = Stream.of(properties.getProperty("fileSystem.checkpoint.exclude", "")
                .split(",")).map(String::trim).collect(Collectors.toSet());
        excludeFileList.add("lib/AdventNetUpdateManagerInstaller.jar");
        excludeFileList.add("jre");
        if (properties.getOrDefault("denyDefaultConfig", "false").toString()
                .equalsIgnoreCase("false")) {
            includeFileList.add("conf/*");
        }
        return calculateTotalSize(getFilteredFiles(includeFileList, excludeFileList));
    }

    @Override
    public MigrationResult restore(final Properties properties) throws Exception {
        try {
            final Path checkpointFilePath = Paths.get(properties.getProperty("checkpoint_file_path"));
            final Path serverDir = Paths.get(UpdateManagerUtil.getHomeDirectory());
            final ZipArchiver archiver = Zip.archiverBinary(Paths.get(FileCheckpointUtil.getArchive7zPath(properties)));
            // Files in this set are neither overwritten by extraction nor deleted.
            Set<String> filesOccurredClassloader = getClassLoaderLockedFiles();
            List<String> modifiedEntriesToRestore;
            Set<Path> finalFilesSet;

            // Stored lists are used only when both properties are set; with just one set, the
            // archive is scanned instead. Restore entries are not trimmed, while delete entries
            // are trimmed and blanks dropped.
            if (System.getProperty("FILE_SYSTEM_CHECKPOINT_RESTORE_FILES") != null && System.getProperty("FILE_SYSTEM_CHECKPOINT_DELETE_FILES") != null) {
                LOGGER.log(Level.INFO, "As states set setting file list from the Statekeeper.");
                modifiedEntriesToRestore = Arrays.asList(System.getProperty("FILE_SYSTEM_CHECKPOINT_RESTORE_FILES").split(","));
                finalFilesSet = Arrays.stream(System.getProperty("FILE_SYSTEM_CHECKPOINT_DELETE_FILES").split(","))
                        .map(String::trim)  // Trim spaces around each entry
                        .filter(name -> !name.isEmpty())  // Remove empty values
                        .map(fileName -> Paths.get(fileName))
                        .collect(Collectors.toSet());
            } else {
                LOGGER.log(Level.INFO, "As states are not set looping the archive again.");
                // Retrieve all entries with filename & last modified time from archive
                List<Entry> allEntries = archiver.getArchiveEntries(ArchiveEntriesOptions.builder()
                        .archiveFile(checkpointFilePath)
                        .entryFields(EnumSet.of(EntryField.NAME, EntryField.LAST_MODIFIED_TIME))
                        .logConsole(Boolean.parseBoolean(properties.getProperty("archiver.log.console", "false")))
                        .build());

                // Get the file list with the include and exclude filter from properties.
                Set<String> includeFileList = Stream.of(properties.getProperty("fileSystem.checkpoint.include", "")
                        .split(",")).map(String::trim).collect(Collectors.toSet());

                Set<String> excludeFileList = Stream.of(properties.getProperty("fileSystem.checkpoint.exclude", "")
                        .split(",")).map(String::trim).collect(Collectors.toSet());

                excludeFileList.add("lib/AdventNetUpdateManagerInstaller.jar");
                excludeFileList.add("jre");
                if (properties.getOrDefault("denyDefaultConfig", "false").toString()
                        .equalsIgnoreCase("false")){
                    // Including the conf files to file checkpoint during upgrade
                    includeFileList.add("conf/*");
                }
                // Get a list of files in local directory based on the include/exclude filter, also used to find the files added during upgrade.
                finalFilesSet = getFilteredFiles(includeFileList, excludeFileList);
                LOGGER.log(Level.INFO, "Final files set to consider for restore :: {0}", finalFilesSet);
                // Identify modified entries in archive file
                modifiedEntriesToRestore = allEntries.stream().filter(entry -> {
                    String entryPath = entry.entryName();
                    final Path path = Paths.get(UpdateManagerUtil.getHomeDirectory(), entryPath).normalize();
                    finalFilesSet.remove(path);
                    return !FileCheckpointUtil.hasMatchingLastModifiedTime(path, entry);
                }).map(Entry::entryName).collect(Collectors.toList());
                LOGGER.log(Level.INFO, "Found {0} modified files from archive",modifiedEntriesToRestore.size());
                LOGGER.log(Level.INFO, "Added files to be removed during restore :: {0}", finalFilesSet);
            }

            // Changed entries are extracted and added files are deleted when either list is
            // non-empty. The state properties are always cleared afterwards.
            if (!modifiedEntriesToRestore.isEmpty() || !finalFilesSet.isEmpty()) {
                // Drops any entry for which isDirectFileInDirectory matches one of the
                // class-loader locked paths.
                List<String> modifiedFilesToExtract = modifiedEntriesToRestore.stream()
                        .filter(entry -> filesOccurredClassloader.stream()
                                .noneMatch(path -> FileCheckpointUtil.isDirectFileInDirectory(path, entry)))
                        .collect(Collectors.toList());
                // The named file is removed by exact string match, and only its first occurrence;
                // a blank value skips the removal.
                String file = System.getProperty("FAILED_FILE_IN_UPGRADE","");
                if (!file.trim().isEmpty()) {
                    modifiedFilesToExtract.remove(file);
                }
                // Extract only non-classloader modified files
                if (!modifiedFilesToExtract.isEmpty()) {
                    // Only the listed entries are extracted, into the home directory, replacing
                    // the current copies.
                    ZipExtract extractModifiedArchive = Zip.extractBuilder()
                            .archiveFile(checkpointFilePath)
                            .destination(serverDir)
                            .entriesToInclude(modifiedFilesToExtract)
                            .build();
                    archiver.extract(extractModifiedArchive);
                    LOGGER.log(Level.INFO, "Extracted {0} modified files to server directory",modifiedFilesToExtract.size());
                }

                if (!finalFilesSet.isEmpty()) {
                    for (Path addedFile : finalFilesSet) {
                        // Unlike the extraction filter, this check skips a file when its path
                        // string ends with any locked entry. deleteIfExists ignores an already
                        // missing file, but throws on a non-empty directory, which ends restore
                        // through the catch.
                        if (filesOccurredClassloader.stream().noneMatch(entry -> addedFile.toString().endsWith(entry))) {
                            LOGGER.log(Level.INFO, "Deleting added file during upgrade :: {0}", addedFile);
                            Files.deleteIfExists(addedFile);
                        } else {
                            LOGGER.log(Level.INFO, "The file {0} is used by parent process, so deletion is ignored.", addedFile);
                        }
                    }
                }
            } else {
                LOGGER.log(Level.INFO, "No modified files found in archive, skipping extraction.");
            }
            // The state properties are cleared only on this success path, so after an exception
            // they remain set for the next restore.
            System.clearProperty("FILE_SYSTEM_CHECKPOINT_RESTORE_FILES");
            System.clearProperty("FILE_SYSTEM_CHECKPOINT_DELETE_FILES");
            return MigrationResult.SUCCESS;
        } catch (Exception e) {
            LOGGER.severe("Exception occur while Restore the FileSystem checkpoint :: " + e.getMessage());
            throw e;
        }
    }

    @Override
    public void delete(Properties properties) throws Exception {
        final Path checkpointFilePath = Paths.get(properties.getProperty("checkpoint_file_path"));
        if (!checkpointFilePath.toFile().delete())
            checkpointFilePath.toFile().deleteOnExit();
    }
}

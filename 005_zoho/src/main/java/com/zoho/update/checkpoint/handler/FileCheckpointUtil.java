/*
 * Runs the restore-time checks for file-system checkpoints. isFilesAccessibleOptimized finds the
 * 7-Zip binary and lists the checkpoint archive. It then works out which archived files changed on
 * disk and which current files are missing from the archive, publishes those lists as system
 * properties, and lock-checks every affected file. Lock checking runs in batches: a rename probe
 * flags files that cannot be moved back, and for each of those a process query is retried with
 * ten-second waits before a retry prompt may be shown or the check fails. System properties carry
 * results such as INF_XML_ENTRIES and inputs such as FAILED_FILE_IN_UPGRADE and file.update.retry
 * between this class and its callers.
 */
package com.zoho.update.checkpoint.handler;

import com.adventnet.tools.update.CommonUtil;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.UpdateManager;
import com.zoho.tools.update.installer.UpgradeHelper;
import com.zoho.tools.util.OSCheckUtil;
import com.zoho.update.checkpoint.CheckpointUtil;
import com.zoho.updatemanager.toolkit.commons.archive.ArchiveEntriesOptions;
import com.zoho.updatemanager.toolkit.commons.archive.Entry;
import com.zoho.updatemanager.toolkit.commons.archive.EntryField;
import com.zoho.updatemanager.toolkit.commons.archive.SevenZip;
import com.zoho.updatemanager.toolkit.commons.archive.Zip;
import com.zoho.updatemanager.toolkit.commons.archive.ZipArchiver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class FileCheckpointUtil {
    private static final Logger LOGGER = Logger.getLogger(FileCheckpointUtil.class.getName());

    /**
     * Both arguments are turned into forward-slash form without a trailing slash. The path then
     * counts when it equals the directory or sits exactly one level below it: conf/a.xml in conf/
     * is true, conf/sub/a.xml is false, and confx/a.xml is false because the test adds a slash
     * after conf.
     */
    static boolean isDirectFileInDirectory(String filePath, String targetDir) {
        filePath = filePath.replace("\\", "/");
        targetDir = targetDir.replace("\\", "/");
        if (targetDir.endsWith("/")) {
            targetDir = targetDir.substring(0, targetDir.length() - 1);
        }
        if (filePath.endsWith("/")) {
            filePath = filePath.substring(0, filePath.length() - 1);
        }
        if (filePath.equals(targetDir)) {
            return true;
        }
        if (!filePath.startsWith(targetDir + "/")) {
            return false;
        }
        String relativePath = filePath.substring((targetDir + "/").length());
        return !relativePath.contains("/");
    }

    /**
     * With tools.7zip.path unset, the archiver directory defaults to tools/archiver under the home
     * directory. When it is set, the directory is resolved inside the patch's checkpoint folder,
     * built from the patchversion and context properties. A missing binary raises
     * FileNotFoundException, and on non-Windows hosts the binary is made executable before its
     * path is returned.
     */
    static String getArchive7zPath(Properties context) throws IOException, InterruptedException {
        String _7ZipPath = context.getProperty("tools.7zip.path", "tools" + File.separator + "archiver");
        String cleanDirectoryPath = CheckpointUtil.getCleanDirectoryPath(_7ZipPath);
        Path _7zipFilePath = context.containsKey("tools.7zip.path") ?
                Paths.get(UpdateManagerUtil.getHomeDirectory(), "Patch",
                        context.getProperty("patchversion"), context.getProperty("context"),
                        "checkpoint", cleanDirectoryPath) :
                Paths.get(UpdateManagerUtil.getHomeDirectory(), cleanDirectoryPath);
        _7zipFilePath = SevenZip.sevenZBinaryLocation(_7zipFilePath);

        if (!Files.exists(_7zipFilePath)) {
            throw new FileNotFoundException("7za binary file [" + _7zipFilePath + "] not exists.");
        }
        if (!OSCheckUtil.isWindowsPlatform()) {
            UpgradeHelper.setExecutablePermission(_7zipFilePath.toString());
        }
        return _7zipFilePath.toString();
    }

    /**
     * Strips one leading ./ or .\ from each classpath entry so that entries can equal the
     * home-relative paths compared in isFileLocked. Duplicates collapse in the set.
     */
    public static Set<String> getClassLoaderLockedFiles() {
        return UpdateManager.getClassPath().stream()
                .map(path -> path.replaceFirst("^\\.(?:\\\\|/)", ""))
                .collect(Collectors.toSet());
    }

    /**
     * Returns true only when every file to be restored or deleted passes the lock checks. Failure
     * to find the archiver or to list the archive is rethrown as RuntimeException rather than
     * returned as false.
     */
    protected static boolean isFilesAccessibleOptimized(Properties context) {
        final Path checkpointFilePath = Paths.get(context.getProperty("checkpoint_file_path"));
        ZipArchiver archiver;
        try {
            archiver = Zip.archiverBinary(Paths.get(getArchive7zPath(context)));
        } catch (IOException | InterruptedException e) {
            LOGGER.log(Level.SEVERE, "archiver Dependency is Not mention for classpath for validate or extract the backup Files.");
            throw new RuntimeException(e);
        }
        final List<Entry> infXmlEntries;
        try {
            infXmlEntries = archiver.getArchiveEntries(ArchiveEntriesOptions.builder()
                            .archiveFile(checkpointFilePath)
                            .entryFields(EnumSet.of(EntryField.NAME, EntryField.LAST_MODIFIED_TIME))
                    .logConsole(Boolean.parseBoolean(context.getProperty("archiver.log.console","false")))
                    .build());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // INF_XML_ENTRIES is replaced by all archive entry names, comma-joined, except a name
        // equal to FAILED_FILE_IN_UPGRADE.
        System.clearProperty("INF_XML_ENTRIES");
        LOGGER.log(Level.INFO, "Failed file during installation or uninstallation :: {0}", System.getProperty("FAILED_FILE_IN_UPGRADE", ""));
        System.setProperty("INF_XML_ENTRIES", infXmlEntries.stream()
                .map(Entry::entryName)
                .filter(entry-> !System.getProperty("FAILED_FILE_IN_UPGRADE","").equals(entry))
                .collect(Collectors.joining(","))

        );
        // Splitting an unset property gives one empty string, which is removed below. An empty
        // include list therefore means every archive entry is restored, with no timestamp or
        // deletion filtering.
        final Set<String> includeFileList = Stream.of(context.getProperty("fileSystem.checkpoint.include", "").split(","))
                .map(String::trim)
                .collect(Collectors.toSet());

        final Set<String> excludeFileList = Stream.of(context.getProperty("fileSystem.checkpoint.exclude", "").split(","))
                .map(String::trim)
                .collect(Collectors.toSet());

        if (includeFileList.contains("")) {
            includeFileList.remove("");
        }

        if (excludeFileList.contains("")) {
            excludeFileList.remove("");
        }
        Set<Path> finalFilesSet = new HashSet<>();
        if (!includeFileList.isEmpty()) {
            excludeFileList.add("lib/AdventNetUpdateManagerInstaller.jar");
            excludeFileList.add("jre");
            if (context.getOrDefault("denyDefaultConfig", "false").toString().equalsIgnoreCase("false")) {
                includeFileList.add("conf/*");
            }
            try {
                finalFilesSet = AbstractFileSystemCheckpoint.getFilteredFiles(includeFileList, excludeFileList);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        final Set<Path> copySet = finalFilesSet;
        final List<String> modifiedEntriesToRestore = infXmlEntries.stream()
                .filter(entry -> {
                    String entryPath = entry.entryName();
                    Path path = Paths.get(UpdateManagerUtil.getHomeDirectory(), entryPath).normalize();
                    copySet.remove(path);
                    return includeFileList.isEmpty() || !hasMatchingLastModifiedTime(path, entry);
                }).map(Entry::entryName)
                .collect(Collectors.toList());

        LOGGER.log(Level.INFO, "Final files set to consider for restore :: {0}", copySet);
        LOGGER.log(Level.INFO, "Found {0} modified files", modifiedEntriesToRestore.size());

        // These two properties are published only in filtered mode. In unfiltered mode any earlier
        // values are left untouched.
        if (!includeFileList.isEmpty()) {
            System.clearProperty("FILE_SYSTEM_CHECKPOINT_RESTORE_FILES");
            System.clearProperty("FILE_SYSTEM_CHECKPOINT_DELETE_FILES");
            System.setProperty("FILE_SYSTEM_CHECKPOINT_RESTORE_FILES", String.join(",", modifiedEntriesToRestore));
            System.setProperty("FILE_SYSTEM_CHECKPOINT_DELETE_FILES", copySet.stream().map(Path::toString).collect(Collectors.joining(",")));
        }

        // Files slated for deletion are lock-checked too, converted back to home-relative form to
        // match the archive entry names.
        if (!copySet.isEmpty()) {
            modifiedEntriesToRestore.addAll(copySet.stream().map(path -> Paths.get(UpdateManagerUtil.getHomeDirectory()).relativize(path).toString()).collect(Collectors.toList()));
        }

        return checkFileLocksInBatch(modifiedEntriesToRestore);
    }

    /**
     * Walks the list in sub-list views of 10,000 entries. Within a batch, only entries the rename
     * probe reports as locked get the process check, and allMatch stops at the first failure. An
     * empty list returns true, and an AccessDeniedException is logged and becomes false.
     */
    private static boolean checkFileLocksInBatch(List<String> infXmlEntries) {
        int batchSize = 10000;
        // Built once per call rather than once per entry.
        Set<String> filesInParentClassLoader=getClassLoaderLockedFiles();
        for (int i = 0; i < infXmlEntries.size(); i += batchSize) {
            List<String> batch = infXmlEntries.subList(i, Math.min(i + batchSize, infXmlEntries.size()));
            boolean check = batch.stream()
                    .filter(entry-> isFileLocked(entry, filesInParentClassLoader))
                    .allMatch(entry -> {
                try {
                    return performFileAccessibilityCheck(entry);
                } catch (AccessDeniedException e) {
                    LOGGER.log(Level.SEVERE, e.getMessage(), e);
                    return false;
                }
            });
            if (!check) {
                return false;
            }
        }
        return true;
    }

    /**
     * Missing files, directories and files on the updater's own classpath are treated as unlocked.
     * For any other file, an existing sibling with the _tmp suffix is deleted, then the file is
     * renamed to that name and back. The result is true only when the first rename succeeds and
     * the second fails.
     */
    private static boolean isFileLocked(String entry, Set<String> filesInParentClassLoader) {
        Path entryPath = Paths.get(UpdateManagerUtil.getHomeDirectory(), entry).normalize();
        if (!Files.exists(entryPath) || Files.isDirectory(entryPath)) {
            LOGGER.log(Level.INFO, "Skipping file lock check for file {0} as it doesn't exist or its a directory.", entryPath);
            return false;
        }
        String relativeEntry = Paths.get(UpdateManagerUtil.getHomeDirectory()).normalize().relativize(entryPath).toString();
        if (filesInParentClassLoader.contains(relativeEntry) || filesInParentClassLoader.contains(relativeEntry.replace("\\", "/"))) {
            LOGGER.log(Level.INFO, "Skipping file lock check for {0} as it is not present in the parent classloader files list.", entryPath);
            return false;
        }
        File entryFile = entryPath.toFile();
        File entryRename = Paths.get(entryPath.toString().concat("_tmp")).toFile();
        try {
            Path entryRenamePath = entryRename.toPath();
            if (!Files.exists(entryPath) && Files.exists(entryRenamePath)) {
                LOGGER.log(Level.INFO, "Renaming {0} file to source file as it doesn't exist :: {1}. Rename status :: {2}",
                        new Object[]{entryRenamePath, entryFile, entryRename.renameTo(entryFile)});
            }
            Files.deleteIfExists(entryRename.toPath());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (entryFile.renameTo(entryRename)) {
            return !entryRename.renameTo(entryFile);
        }
        return false;
    }

    /**
     * Checks if the zipEntry and sourcePath has same last modified time
     *
     * @param sourcePath the sourcePath
     * @param zipEntry   the zipEntry
     * @return true as the source and zipEntry has same last modified time
     */
    public static boolean hasMatchingLastModifiedTime(Path sourcePath, Entry zipEntry) {
        // The archive time has whole-second precision and is read in the default time zone, while
        // the disk time keeps milliseconds. So disk time 10:15:30.000 matches an entry of
        // 10:15:30, but 10:15:30.500 does not. A missing file gives false, and an entry time in
        // another format throws an uncaught DateTimeParseException.
        try {
            if (!Files.exists(sourcePath)) {
                return false;
            }
            FileTime time = Files.getLastModifiedTime(sourcePath);
            Timestamp sourceTime = new Timestamp(time.toMillis());
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            LocalDateTime localDateTime = LocalDateTime.parse(zipEntry.modifiedTimeStamp(), formatter);
            Timestamp entryTime = Timestamp.valueOf(localDateTime);
            // Compare the timestamps
            return sourceTime.compareTo(entryTime) == 0;
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }

        return false;
    }

    /**
     * Each round asks which processes hold the file and returns true once none are reported. With
     * the default file.update.retry of 3, rounds 0 to 2 each wait 10 seconds and round 3 calls
     * allowRetryForFileLocks. Accepting raises the limit by one, so one immediate recheck follows,
     * and if that fails too the retried flag makes the next prompt refuse.
     */
    private static boolean performFileAccessibilityCheck(String entry) throws AccessDeniedException {
        try {
            entry = Paths.get(UpdateManagerUtil.getHomeDirectory(), entry).toString();
            int retryCount = Integer.parseInt(System.getProperty("file.update.retry", "3"));
            boolean retried = false;
            String logPrefix = "The file ";
            for (int i = 0; i <= retryCount; i++) {
                String processString = UpdateManagerUtil.getProcessString(entry);
                if (processString.trim().isEmpty()) {
                    return true;
                }
                if (i != retryCount) {
                    LOGGER.log(Level.INFO, "{0} \"{1}\" might be used by another process. Hint:: It could be an antivirus or some interrupt process,"
                            + " waiting for 10 seconds and will retry again. Total retry Counts left :: {2}", new Object[]{logPrefix, entry, retryCount - 1 - i});
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        LOGGER.warning(e.getMessage());
                    }
                } else {
                    boolean allowRetry = allowRetryForFileLocks(entry, processString, logPrefix, retried);
                    if (!allowRetry) {
                        String message = logPrefix + "\"" + entry + "\" is used by another process(es).\n Kill that process(es) and apply patch again.        \nHint :: The process(es) holding the file is shown in the form of [ processId : processName ] " + processString;
                        throw new AccessDeniedException(message);
                    }
                    retryCount++;
                    retried = true;
                }
            }
            return true;
        } catch (Throwable e) {
            throw new AccessDeniedException(e.getMessage());
        }
    }

    /**
     * Returns true only when the user chooses retry at an interactive prompt. The message key
     * depends on GUI or console mode, and the text passed with it depends on whether the holder is
     * a Java process. Auto-upgrade and silent runs only log and refuse, a second attempt shows a
     * cancel-only message, and a prompt result other than 0 or any Throwable gives false.
     */
    private static boolean allowRetryForFileLocks(String entry, String processString, String logPrefix, boolean retried) {
        try {
            boolean isJavaProcess = UpdateManagerUtil.isJavaProcess(entry);
            String message = "";
            String messageKey = "";
            if (UpdateManager.isGUI()) {
                messageKey = "backup.file.in.use.retry.or.cancel.gui.mode";
                if (!isJavaProcess) {
                    message = logPrefix + "\"" + entry + "\" is used by another process(es). Kill that process(es) and click retry button to retry applying patch or cancel button to abort the restoration. \nHint :: The process(es) holding the file is shown in the form of [ processId : processName] below. \nThey are " + processString;
                } else {
                    message = logPrefix + "\"" + entry + "\" is used by another process(es). Click retry button to retry applying patch or cancel button to abort the restoration. \nHint :: The process(es) holding the file is shown in the form of [ processId : processName] below. \nThey are " + processString + " .Note :: If the upgrade still fails even after clicking revert, kindly contact support.";
                }
            } else {
                messageKey = "backup.file.in.use.retry.or.cancel.cmd.mode";
                if (!isJavaProcess) {
                    message = logPrefix + "\"" + entry + "\" is used by another process(es). Kill that process(es) and click [R] to retry applying patch else any other button to cancel and to abort the restoration. \nHint :: The process(es) holding the file is shown in the form of [ processId : processName] below. \nThey are " + processString;
                } else {
                    message = logPrefix + "\"" + entry + "\" is used by another process(es). Click [R] to retry applying patch else any other button to cancel and to abort the restoration. \nHint :: The process(es) holding the file is shown in the form of [ processId : processName] below. \nThey are " + processString + " .Note :: If the upgrade still fails even after clicking retry [R], kindly contact support.";
                }
            }
            if (UpdateManager.isInvokedFromAutoUpgrade() || UpdateManager.isInvokedInSilentMode()) {
                LOGGER.severe(message);
                return false;
            }
            if (retried) {
                // retrying the process, but it failed we can show the message and return false
                message = logPrefix + "\"" + entry + "\" is used by another process(es).\n Kill that process(es) and apply patch again.        \nHint :: The process(es) holding the file is shown in the form of [ processId : processName ] " + processString;
                UpdateManagerUtil.showProcessHeldMessage(CommonUtil.getString("backup.file.in.use.cancel", message));
                return false;
            }
            int result = UpdateManagerUtil.showRetryMessage(CommonUtil.getString(messageKey, message));
            if (result != 0) {
                return false;
            }
            return true;
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        return false;
    }
}

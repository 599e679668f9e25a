/*
 * Stand-in for the update manager's checkpoint helpers: recording checkpoint meta for the
 * checkpoint being created (or for the handler a hook names in checkpointHandler), and the archiver.
 */
package com.zoho.update.checkpoint;

import com.adventnet.tools.update.installer.UpdateManager;
import com.zoho.update.checkpoint.internal.CheckpointMetaWriter;
import com.zoho.updatemanager.toolkit.commons.archive.SevenZip;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class CheckpointUtil {
    private static String current;

    /** The checkpoint class whose create() runs now. */
    public static void setCurrentCheckpoint(String checkpointClass) {
        current = checkpointClass;
    }

    /** Records meta for the handler named by the property checkpointHandler. */
    public static void addCheckpointMeta(Properties props) throws IOException {
        addMeta(props.getProperty("checkpointHandler"), props.getProperty("home"));
    }

    /** Records meta for the checkpoint being created, with the file it made. */
    public static void addCheckpointMeta(String checkpointFile) throws IOException {
        addMeta(current, checkpointFile);
    }

    private static void addMeta(String checkpointClass, String file) throws IOException {
        Properties meta = CheckpointMetaWriter.getMetaAsProps(checkpointClass);
        String before = meta.getProperty("checkpoint_file_path");
        if (before != null && !before.equals(file)) {
            meta.setProperty("old_checkpoint_file_path", before);
        }
        meta.setProperty("checkpoint_file_path", file);
        meta.setProperty("status", CheckpointStatus.CREATED.name());
        CheckpointMetaWriter.write(checkpointClass, meta);
    }

    public static Path getArchiverPath(Properties props) {
        return SevenZip.sevenZBinaryLocation(Paths.get(props.getProperty("home", UpdateManager.home()), "tools", "archiver"));
    }

    /** The path with '/' separators, no leading "./" and no trailing separator. */
    public static String getCleanDirectoryPath(String path) {
        String clean = path.replace('\\', '/').replaceFirst("^(\\./)+", "");
        while (clean.endsWith("/")) {
            clean = clean.substring(0, clean.length() - 1);
        }
        return clean.replace('/', File.separatorChar);
    }

    /** The file of the checkpoint that class made before its latest one. */
    public static Path getOldCheckpointPath(String checkpointClass) {
        String old = CheckpointMetaWriter.getMetaAsProps(checkpointClass).getProperty("old_checkpoint_file_path");
        return old != null ? Paths.get(old) : UpdateManager.backupDir().resolve("checkpoint").resolve("none");
    }
}

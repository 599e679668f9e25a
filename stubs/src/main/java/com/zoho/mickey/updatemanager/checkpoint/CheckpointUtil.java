/*
 * Stand-in for the framework's database checkpoint facts: a database checkpoint of the running
 * patch is described by <patch backup folder>/checkpoint/db/backup.properties (backup_file, or
 * snapshot_db on MSSQL); it is handled when that file exists.
 */
package com.zoho.mickey.updatemanager.checkpoint;

import com.adventnet.tools.update.installer.UpdateManager;

import java.nio.file.Files;
import java.nio.file.Path;

public class CheckpointUtil {
    public static Path getBackupPropsFile() {
        return UpdateManager.backupDir().resolve("checkpoint").resolve("db").resolve("backup.properties");
    }

    public static boolean isDBBackupRestoreHandled() {
        return Files.exists(getBackupPropsFile());
    }
}

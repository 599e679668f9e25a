/*
 * Cleans up what a database checkpoint left behind once an install has passed Mickey
 * initialization, and switches the backup-restore flag off for a revert. For non-MSSQL databases,
 * the step before initialization deletes the backup file named in the backup properties file, then
 * sets the system property isDBBackupRestoreEnabled to false. For MSSQL, the step after
 * initialization drops the snapshot database named in that same file, but only while the property
 * is true, and it always clears the property when it ends. Both install steps log their failures
 * rather than throwing them.
 */
package com.zoho.mickey.updatemanager.checkpoint;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.zoho.framework.utils.FileUtils;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A cleanup on successful PPM installation
 */
public final class DefaultDBBackupRestorePostImpl implements SystemCheckPointHandler {

    private static final Logger LOGGER = Logger.getLogger(DefaultDBBackupRestorePostImpl.class.getName());

    @Override
    public void beforeMickeyInitializeForInstall(Properties properties) {
        try {
            // Only non-MSSQL databases reach the file cleanup, since MSSQL snapshots are dropped
            // after initialization instead. Any exception here is logged by the catch below.
            if (!CheckpointUtil.isDBBackupRestoreHandled() || properties.getProperty("DBName").equalsIgnoreCase("mssql")) {
                return;
            }

            LOGGER.log(Level.INFO, "Cleaning up the database backup.");
            Path dbBackUpPropsFile = CheckpointUtil.getBackupPropsFile();
            // deleting source database backup file
            final Properties dbBackupProps = FileUtils.readPropertyFile(dbBackUpPropsFile.toFile());
            final File backupFile = new File(dbBackupProps.getProperty("backup_file"));
            LOGGER.log(Level.INFO, "Cleaning up file {0} : {1}", new Object[] { backupFile, FileUtils.deleteFile(backupFile) });
            // The properties file is only marked for deletion when the JVM exits, not removed now.
            dbBackUpPropsFile.toFile().deleteOnExit();
            System.setProperty("isDBBackupRestoreEnabled", "false");
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while cleaning up the DB backup after successfully installing PPM :: {0}",
                new Object[] { e.getMessage(), e });
        }
    }

    @Override
    public void afterMickeyInitializeForInstall(Properties properties) {
        try {
            // Boolean.getBoolean reads the system property, so the drop runs only when it holds
            // "true" and the database is MSSQL.
            if (!Boolean.getBoolean("isDBBackupRestoreEnabled") || !properties.getProperty("DBName").equalsIgnoreCase("mssql")) {
                return;
            }
            Path dbSnapshotPropsFile = CheckpointUtil.getBackupPropsFile();
            final Properties snapShotProps = FileUtils.readPropertyFile(dbSnapshotPropsFile.toFile());
            RelationalAPI relApi = RelationalAPI.getInstance();
            // Refuses to drop a database that sys.databases does not list as a snapshot. The
            // exception names the connection's own database and is logged below, so nothing is
            // dropped.
            if(!isDBSnapShot(snapShotProps.getProperty("snapshot_db"))){
                try (Connection connection = relApi.getConnection()) {
                    throw new RuntimeException("The retrieved database is not a snapshot of the source database: " + relApi.getDBAdapter().getDBName(connection));
                }
            }
            // quote the name as an MSSQL identifier
            relApi.execute("DROP DATABASE ["+snapShotProps.getProperty("snapshot_db").replace("]", "]]")+"]");
            LOGGER.log(Level.INFO, "DB Snapshot file [{0}] deleted :: [{1}]", new Object[]{dbSnapshotPropsFile, FileUtils.deleteFile(dbSnapshotPropsFile.toFile())});
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while cleaning up the DB snapshot after successfully installing PPM :: {0}",
                    new Object[] { e.getMessage(), e });
        } finally {
            // Runs on every path, early return included, so the flag never outlives this step.
            System.clearProperty("isDBBackupRestoreEnabled");
        }
    }

    /**
     * In sys.databases only a snapshot has a non-null source_database_id. An unknown name gives no
     * row and returns false.
     */
    private boolean isDBSnapShot(String snapshotDb) throws SQLException{
        try(Connection connection = RelationalAPI.getInstance().getConnection(); DataSet ds = RelationalAPI.getInstance().executeQuery(connection, "SELECT source_database_id FROM sys.databases WHERE name = ?", new Object[] {snapshotDb})){
            return ds.next() && ds.getValue(1) != null;
        }
    }

    @Override
    public void beforeMickeyInitializeForRevert(Properties properties) {
        System.setProperty("isDBBackupRestoreEnabled", "false");
    }

    @Override
    public void afterMickeyInitializeForRevert(Properties properties) {
        // Nothing to do
    }
}

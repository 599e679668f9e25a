/*
 * Backs up the product database in two ways. callMickeyDBBackUp runs pg_dump as a child process,
 * using the connection details from database_params.conf. BackupMSSQLDatabase has SQL Server write
 * its own backup file through a JDBC statement on a pooled connection.
 */
package com.adventnet.passtrix.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.passtrix.server.util.ServerUtil;
import com.adventnet.persistence.PersistenceInitializer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Backups of the product's database.
 */
public class BackupUtil {

    /** Dumps the PostgreSQL database of database_params.conf with pg_dump into dir/name_yyyyMMddHHmmss.sql. */
    public static void callMickeyDBBackUp(String backupDir, String name) throws Exception {
        Properties db = PersistenceInitializer.getDBProps(ServerUtil.getDatabaseParamsFilePath());
        // A timestamp to the second in the file name keeps repeated backups apart, e.g. name db
        // gives db_ followed by 14 digits and .sql.
        File dump = new File(backupDir, name + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".sql");
        ProcessBuilder pb = new ProcessBuilder("pg_dump", "--no-password", "--username=" + db.getProperty("username"),
                "--file=" + dump.getAbsolutePath(), "--dbname=" + db.getProperty("url").replaceFirst("^jdbc:", ""));
        // The password reaches pg_dump through PGPASSWORD, not through the command line.
        pb.environment().put("PGPASSWORD", db.getProperty("password"));
        Process p = pb.redirectErrorStream(true).start();
        // Error output is merged into stdout and read to the end before waitFor, so the child
        // cannot stall on a full pipe; the text goes into the exception on a non-zero exit.
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new Exception("pg_dump failed: " + output);
        }
    }

    /** Backs the SQL Server database up to dir/KeyRotation_Backup.bak, a path on the database host. */
    public static boolean BackupMSSQLDatabase(String backupDir) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = c.prepareStatement("DECLARE @db sysname = DB_NAME(); BACKUP DATABASE @db TO DISK = ?")) {
            // SQL Server resolves this path itself, so the directory must exist on the database
            // host.
            ps.setString(1, new File(backupDir, "KeyRotation_Backup.bak").getPath());
            ps.execute();
        }
        return true;
    }
}

/*
 * Stand-in for the framework's table archiver (old rows moved to <Table>_archive tables): whether
 * a table has its archive table, and the table an archive table belongs to.
 */
package com.adventnet.db.archive;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.SQLException;

public class TableArchiverUtil {
    public static boolean isArchiveTableExists(String tableName) throws SQLException {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            return RelationalAPI.getInstance().getDBAdapter().isTablePresentInDB(c, null, tableName + "_archive");
        }
    }

    public static String getActualTable(String tableName) {
        return tableName.endsWith("_archive") ? tableName.substring(0, tableName.length() - "_archive".length()) : tableName;
    }
}

/*
 * Stand-in for the persistence framework's finder of duplicate indexes on PostgreSQL: a plain
 * index on the same columns as the primary key, a unique key or an older index of its table. For
 * each table, pairs of (the DROP statement, the CREATE statement that makes it again).
 */
package com.adventnet.persistence.migration.util;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class DropDuplicateIndexUtil {
    private static final String SQL = "SELECT t.relname, i.relname, pg_get_indexdef(i.oid) FROM pg_index x"
            + " JOIN pg_class i ON i.oid = x.indexrelid JOIN pg_class t ON t.oid = x.indrelid JOIN pg_namespace n ON n.oid = t.relnamespace"
            + " WHERE n.nspname = current_schema() AND NOT x.indisprimary AND NOT x.indisunique AND x.indpred IS NULL"
            + " AND EXISTS (SELECT 1 FROM pg_index y WHERE y.indrelid = x.indrelid AND y.indexrelid <> x.indexrelid"
            + " AND y.indkey::text = x.indkey::text AND y.indpred IS NULL AND (y.indisprimary OR y.indisunique OR y.indexrelid < x.indexrelid))"
            + " ORDER BY t.relname, i.relname";

    public static Map<String, List<ImmutablePair<String, String>>> getDuplicateIndexesForAllTables() throws SQLException {
        Map<String, List<ImmutablePair<String, String>>> map = new LinkedHashMap<>();
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(SQL)) {
            while (rs.next()) {
                map.computeIfAbsent(rs.getString(1), k -> new ArrayList<>())
                        .add(new ImmutablePair<>("DROP INDEX \"" + rs.getString(2) + "\"", rs.getString(3)));
            }
        }
        return map;
    }
}

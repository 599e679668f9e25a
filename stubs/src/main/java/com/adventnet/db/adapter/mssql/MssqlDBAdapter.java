/*
 * Stand-in for the maker's SQL Server adapter. No SQL Server runs here: it keeps the settings it is
 * initialized with (masterkey.open, masterkey.password among them) and runs statements as the
 * PostgreSQL stand-in does; the generator class comes from the "sqlgenerator" key.
 */
package com.adventnet.db.adapter.mssql;

import com.adventnet.db.adapter.postgres.PostgresDBAdapter;

import java.util.Properties;

public class MssqlDBAdapter extends PostgresDBAdapter {
    @Override
    public void initialize(Properties dbProps) {
        try {
            super.initialize(dbProps);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot make the SQL generator " + dbProps.getProperty("sqlgenerator"), e);
        }
    }

    @Override
    public String getDBType() {
        return "mssql";
    }

    /** Whether the table has a unique index of that name (sys.indexes). */
    public boolean isUniqueIndexCreated(java.sql.Statement stmt, String tableName, String indexName) throws java.sql.SQLException {
        try (java.sql.ResultSet rs = stmt.executeQuery("SELECT 1 FROM sys.indexes WHERE object_id = OBJECT_ID('" + tableName.replace("'", "''")
                + "') AND name = '" + indexName.replace("'", "''") + "' AND is_unique = 1")) {
            return rs.next();
        }
    }

    /** Makes the unique key a unique index (NULLs allowed more than once through a filter). */
    public void createUniqueIndex(java.sql.Statement stmt, com.adventnet.db.persistence.metadata.TableDefinition td,
            com.adventnet.db.persistence.metadata.UniqueKeyDefinition ukd) throws java.sql.SQLException {
        StringBuilder filter = new StringBuilder();
        for (String c : ukd.getColumns()) {
            filter.append(filter.length() == 0 ? " WHERE " : " AND ").append(c).append(" IS NOT NULL");
        }
        executeAndcheck(stmt, "CREATE UNIQUE INDEX [" + ukd.getName() + "] ON " + td.getTableName() + " (" + String.join(", ", ukd.getColumns()) + ")" + filter);
    }
}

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
}

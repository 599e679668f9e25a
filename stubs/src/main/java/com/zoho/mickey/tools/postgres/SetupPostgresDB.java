/*
 * Stand-in for the framework's set-up of the product database on PostgreSQL: the extensions it needs.
 */
package com.zoho.mickey.tools.postgres;

import com.adventnet.db.adapter.DBAdapter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

public class SetupPostgresDB {
    public void createExtensions(DBAdapter dbAdapter, String url, String userName, String password) throws Exception {
        try (Connection c = DriverManager.getConnection(url, userName, password); Statement st = c.createStatement()) {
            st.execute("CREATE EXTENSION IF NOT EXISTS pgcrypto");
        }
    }
}

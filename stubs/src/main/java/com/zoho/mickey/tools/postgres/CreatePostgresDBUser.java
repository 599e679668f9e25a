/*
 * Stand-in for the framework's creator of the product's PostgreSQL user: a login role with that
 * password (made by the super user when missing), able to create databases.
 */
package com.zoho.mickey.tools.postgres;

import com.adventnet.db.adapter.DBAdapter;
import com.zoho.mickey.tools.CreateDBUser;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

public class CreatePostgresDBUser implements CreateDBUser {
    public void createUser(DBAdapter dbAdapter, String url, String superUser, String superUserPassword, String userName, String password, String schema)
            throws Exception {
        try (Connection c = DriverManager.getConnection(url, superUser, superUserPassword)) {
            boolean exists;
            try (PreparedStatement ps = c.prepareStatement("SELECT 1 FROM pg_roles WHERE rolname = ?")) {
                ps.setString(1, userName);
                try (ResultSet rs = ps.executeQuery()) {
                    exists = rs.next();
                }
            }
            try (Statement st = c.createStatement()) {
                String role = "\"" + userName.replace("\"", "\"\"") + "\"";
                String pwd = "'" + password.replace("'", "''") + "'";
                st.execute((exists ? "ALTER ROLE " : "CREATE ROLE ") + role + " LOGIN CREATEDB PASSWORD " + pwd);
            }
        }
    }
}

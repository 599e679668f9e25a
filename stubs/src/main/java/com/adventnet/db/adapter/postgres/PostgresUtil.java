/*
 * Stand-in for the framework's PostgreSQL helpers: the passwords a bundled PostgreSQL's super user
 * may have (the default ones come from the persistence configuration group "postgres", keys
 * default.password.1 and default.password.2), which of them works, and the super-user password
 * recorded in template1's DBCredentialsAudit.
 */
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.persistence.DBPasswordProvider;
import com.adventnet.persistence.PersistenceInitializer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class PostgresUtil {
    public static String[] getDefaultPostgresPasswords() {
        Properties p = PersistenceInitializer.getConfigurationProps("postgres");
        return new String[]{p.getProperty("default.password.1"), p.getProperty("default.password.2")};
    }

    /** The first of the passwords with which the user can connect to the URL's database; null when none. */
    public static String getMatchingDBPassword(String userName, String url, String... passwords) {
        for (String password : passwords) {
            if (password == null) {
                continue;
            }
            try (Connection c = DriverManager.getConnection(url, userName, password)) {
                return password;
            } catch (SQLException e) {
                // not this one
            }
        }
        return null;
    }

    /** The postgres password kept in DBCredentialsAudit of template1, or null when there is none. */
    public static String getSuperUserPasswordFromDB() throws SQLException {
        Properties props = RelationalAPI.getInstance().getDBAdapter().getDBProps();
        String url = props.getProperty("url");
        String template1 = url.substring(0, url.lastIndexOf('/') + 1) + "template1";
        try (Connection c = DriverManager.getConnection(template1, props.getProperty("username"),
                new DBPasswordProvider().getPassword(props.getProperty("password")))) {
            if (!RelationalAPI.getInstance().getDBAdapter().isTablePresentInDB(c, null, "DBCredentialsAudit")) {
                return null;
            }
            String password = RelationalAPI.getInstance().getDBAdapter().getSQLGenerator()
                    .getDBSpecificDecryptionString(new Column("DBCredentialsAudit", "PASSWORD"), "PASSWORD");
            try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT " + password
                    + " FROM DBCredentialsAudit WHERE USERNAME = 'postgres' ORDER BY LAST_MODIFIED_TIME DESC")) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}

/*
 * Stand-in for the maker's DB adapter layer: runs SQL on one kind of database and hands out its
 * SQL generator.
 */
package com.adventnet.db.adapter;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public interface DBAdapter {
    void initialize(Properties dbProps) throws Exception;

    Properties getDBProps();

    String getDBType();

    SQLGenerator getSQLGenerator();

    /** Runs the statement; true when it produced a result set. */
    boolean execute(Statement statement, String sql) throws SQLException;

    /** Runs the statement; true when it produced a result set or changed a row. */
    boolean executeAndcheck(Statement statement, String sql) throws SQLException;

    /** Makes the database ready for the data dictionary: extensions and the functions the SQL uses. */
    void prepareDatabase(Connection connection) throws SQLException;

    /** The name of the database the connection works on. */
    default String getDBName(Connection connection) throws SQLException {
        return connection.getCatalog();
    }

    /** The starter of the bundled database server. */
    default DBInitializer getDBInitializer() {
        return null;
    }

    /** Whether the database is bundled with the product (the persistence configuration StartDBServer). */
    default boolean isBundledDB() {
        return Boolean.parseBoolean(com.adventnet.persistence.PersistenceInitializer.getConfigurationValue("StartDBServer"));
    }

    /** The parts of a jdbc:<type>://host:port/db URL: Server, Port (Integer) and DBName. */
    default java.util.Map<String, Object> splitConnectionURL(String url) {
        java.util.Map<String, Object> parts = new java.util.HashMap<>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("jdbc:[^:]+://([^:/;]+)(?::(\\d+))?[/;](?:databaseName=)?([^;?]*)").matcher(url);
        if (m.find()) {
            parts.put("Server", m.group(1));
            parts.put("Port", m.group(2) == null ? null : Integer.valueOf(m.group(2)));
            parts.put("DBName", m.group(3));
        }
        return parts;
    }

    default boolean isTablePresentInDB(Connection connection, String schema, String tableName) throws SQLException {
        try (java.sql.ResultSet rs = connection.getMetaData().getTables(null, schema, tableName.toLowerCase(), new String[]{"TABLE"})) {
            if (rs.next()) {
                return true;
            }
        }
        try (java.sql.ResultSet rs = connection.getMetaData().getTables(null, schema, tableName, new String[]{"TABLE"})) {
            return rs.next();
        }
    }

    /** The tables whose names match the pattern (all tables for null). */
    default java.util.List<String> getTableNamesLike(Connection connection, String schema, String pattern) throws SQLException {
        java.util.List<String> names = new java.util.ArrayList<>();
        try (java.sql.ResultSet rs = connection.getMetaData().getTables(null, schema == null ? connection.getSchema() : schema,
                pattern == null ? "%" : pattern, new String[]{"TABLE"})) {
            while (rs.next()) {
                names.add(rs.getString("TABLE_NAME"));
            }
        }
        return names;
    }

    default java.util.List<String> getTables(Connection connection, String schema) throws SQLException {
        return getTableNamesLike(connection, schema, null);
    }

    /** Changes the user's password on the connection; true when done. */
    default boolean changePassword(String userName, String oldPassword, String newPassword, Connection connection) throws SQLException {
        try (Statement st = connection.createStatement()) {
            st.execute("ALTER USER \"" + userName.replace("\"", "\"\"") + "\" WITH PASSWORD '" + newPassword.replace("'", "''") + "'");
            return true;
        }
    }

    /** Sets the password of a user through the adapter's own connection. */
    default void resetPassword(String userName, String oldPassword, String superUser, String newPassword) throws SQLException {
        try (Connection c = java.sql.DriverManager.getConnection(getDBProps().getProperty("url"), getDBProps().getProperty("username"),
                new com.adventnet.persistence.DBPasswordProvider().getPassword(getDBProps().getProperty("password")))) {
            changePassword(userName, oldPassword, newPassword, c);
        }
    }

    /** The settings with the password decrypted with that crypt tag (a plain password stays). */
    default Properties getDecryptedProperties(String cryptTag, Properties props) {
        Properties copy = new Properties();
        copy.putAll(props);
        String before = com.zoho.framework.utils.crypto.EnDecryptUtil.getCryptTag();
        com.zoho.framework.utils.crypto.EnDecryptUtil.setCryptTag(cryptTag);
        try {
            if (props.getProperty("password") != null) {
                copy.setProperty("password", new com.adventnet.persistence.DBPasswordProvider().getPassword(props.getProperty("password")));
            }
        } finally {
            com.zoho.framework.utils.crypto.EnDecryptUtil.setCryptTag(before);
        }
        return copy;
    }

    /** Runs the table changes on the connection. */
    default void alterTable(Connection connection, com.adventnet.ds.query.AlterTableQuery query) throws SQLException, com.adventnet.ds.query.QueryConstructionException {
        try (Statement st = connection.createStatement()) {
            executeAndcheck(st, getSQLGenerator().getSQLForAlterTable(query));
        }
    }
}

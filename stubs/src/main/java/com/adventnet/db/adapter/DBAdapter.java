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
}

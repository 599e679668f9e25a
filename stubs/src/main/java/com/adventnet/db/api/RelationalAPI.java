/*
 * Stand-in for the maker's relational API: JDBC connections to the database named in
 * database_params.conf, and SQL run through the configured DB adapter.
 */
package com.adventnet.db.api;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class RelationalAPI {
    private static RelationalAPI instance;
    private final DBAdapter dbAdapter;
    private final Properties dbProps;

    private RelationalAPI(DBAdapter dbAdapter, Properties dbProps) {
        this.dbAdapter = dbAdapter;
        this.dbProps = dbProps;
    }

    public static synchronized void initialize(DBAdapter dbAdapter, Properties dbProps) {
        instance = new RelationalAPI(dbAdapter, dbProps);
    }

    /** The instance made when persistence was initialized; null before that. */
    public static synchronized RelationalAPI getInstance() {
        return instance;
    }

    public DBAdapter getDBAdapter() {
        return dbAdapter;
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(dbProps.getProperty("url"), dbProps.getProperty("username"), dbProps.getProperty("password"));
    }

    public String getSelectSQL(Query query) throws QueryConstructionException {
        return dbAdapter.getSQLGenerator().getSQLForSelect(query);
    }

    /** Runs a query on the caller's connection; closing the DataSet closes its statement. */
    public DataSet executeQuery(String sql, Connection connection) throws SQLException {
        Statement st = connection.createStatement();
        try {
            return new DataSet(st.executeQuery(sql), st);
        } catch (SQLException e) {
            st.close();
            throw e;
        }
    }

    public DataSet executeQuery(Query query, Connection connection) throws QueryConstructionException, SQLException {
        return executeQuery(getSelectSQL(query), connection);
    }

    /** Runs one statement through the DB adapter on a connection of its own. */
    public boolean execute(String sql) throws SQLException {
        try (Connection c = getConnection(); Statement st = c.createStatement()) {
            return dbAdapter.execute(st, sql);
        }
    }
}

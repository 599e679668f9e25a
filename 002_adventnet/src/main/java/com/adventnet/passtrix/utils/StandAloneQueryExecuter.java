package com.adventnet.passtrix.utils;

import com.adventnet.persistence.PersistenceInitializer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Runs SQL for the command-line tools on a connection of their own to the database named in
 * conf/database_params.conf, with the arguments bound as parameters.
 */
public class StandAloneQueryExecuter {
    private static Connection connection;

    public static synchronized void initializeDBConnection() throws Exception {
        Properties dbProps = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
        connection = DriverManager.getConnection(dbProps.getProperty("url"), dbProps.getProperty("username"), dbProps.getProperty("password"));
    }

    private PreparedStatement prepare(String query, ArrayList<Object> args) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(query);
        for (int i = 0; i < args.size(); i++) {
            ps.setObject(i + 1, args.get(i));
        }
        return ps;
    }

    /** The result of the query; it is closed with the connection. */
    public ResultSet exceuteQuery(String query, ArrayList<Object> args) throws SQLException {
        PreparedStatement ps = prepare(query, args);
        ps.closeOnCompletion();
        return ps.executeQuery();
    }

    public boolean execute(String query, ArrayList<Object> args) throws SQLException {
        try (PreparedStatement ps = prepare(query, args)) {
            return ps.execute();
        }
    }

    /** The database runs apart from the tools, so only the connection is closed. */
    public void stopDBAndCloseConnection() throws SQLException {
        synchronized (StandAloneQueryExecuter.class) {
            if (connection != null) {
                connection.close();
                connection = null;
            }
        }
    }
}

package com.adventnet.passtrix.utils;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.Statement;
import java.sql.ResultSet;

/**
 * Runs SQL statements one after another on one connection of its own, through the DB adapter,
 * until safeClose.
 */
public class QueryUtil {
    private Connection connection;
    private Statement statement;

    public boolean execute(String sql) throws Exception {
        if (connection == null) {
            connection = RelationalAPI.getInstance().getConnection();
            statement = connection.createStatement();
        }
        return RelationalAPI.getInstance().getDBAdapter().execute(statement, sql);
    }

    public void safeClose() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
            // nothing left to release
        }
        connection = null;
        statement = null;
    }

    /** Runs a query; its result set stays open until safeClose. */
    public ResultSet executeQuery(String sql) throws Exception {
        if (connection == null) {
            connection = RelationalAPI.getInstance().getConnection();
            statement = connection.createStatement();
        }
        return statement.executeQuery(sql);
    }

    public void safeClose(ResultSet resultSet) {
        try {
            if (resultSet != null) {
                resultSet.close();
            }
        } catch (Exception e) {
            // nothing left to release
        }
        safeClose();
    }
}

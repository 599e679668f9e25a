/*
 * Stand-in for the maker's query framework: a cursor over the rows of a query result, read by
 * column index (1-based) or name.
 */
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DataSet implements AutoCloseable {
    private final ResultSet resultSet;
    private final Statement statement;

    public DataSet(ResultSet resultSet, Statement statement) {
        this.resultSet = resultSet;
        this.statement = statement;
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    public Object getValue(int index) throws SQLException {
        return resultSet.getObject(index);
    }

    public Object getValue(String name) throws SQLException {
        return resultSet.getObject(name);
    }

    public String getAsString(int index) throws SQLException {
        return resultSet.getString(index);
    }

    public String getAsString(String name) throws SQLException {
        return resultSet.getString(name);
    }

    public Long getAsLong(int index) throws SQLException {
        long v = resultSet.getLong(index);
        return resultSet.wasNull() ? null : v;
    }

    public Long getAsLong(String name) throws SQLException {
        long v = resultSet.getLong(name);
        return resultSet.wasNull() ? null : v;
    }

    public Integer getInt(int index) throws SQLException {
        int v = resultSet.getInt(index);
        return resultSet.wasNull() ? null : v;
    }

    public Integer getInt(String name) throws SQLException {
        int v = resultSet.getInt(name);
        return resultSet.wasNull() ? null : v;
    }

    public int getColumnCount() throws SQLException {
        return resultSet.getMetaData().getColumnCount();
    }

    public String getColumnName(int index) throws SQLException {
        return resultSet.getMetaData().getColumnLabel(index);
    }

    @Override
    public void close() throws SQLException {
        try {
            resultSet.close();
        } finally {
            statement.close();
        }
    }
}

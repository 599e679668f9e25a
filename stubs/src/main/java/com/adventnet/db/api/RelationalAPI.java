/*
 * Stand-in for the maker's relational API: JDBC connections to the database named in
 * database_params.conf, and SQL run through the configured DB adapter.
 */
package com.adventnet.db.api;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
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

    /** A new connection, or the thread's transaction connection while one runs. */
    public Connection getConnection() throws SQLException {
        Connection tx = com.adventnet.persistence.TransactionManager.current();
        if (tx != null) {
            return tx;
        }
        // The password of database_params.conf may be kept encrypted with the crypt tag.
        return DriverManager.getConnection(dbProps.getProperty("url"), dbProps.getProperty("username"),
                new com.adventnet.persistence.DBPasswordProvider().getPassword(dbProps.getProperty("password")));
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

    /** Runs a statement on the caller's connection through the DB adapter. */
    public boolean execute(Connection connection, String sql) throws SQLException {
        try (Statement st = connection.createStatement()) {
            return dbAdapter.execute(st, sql);
        }
    }

    /** Runs a statement with "?" parameters on the caller's connection. */
    public boolean execute(Connection connection, String sql, Object[] params) throws SQLException {
        try (PreparedStatement ps = prepare(connection, sql, params)) {
            return ps.execute();
        }
    }

    /** Runs a query with "?" parameters on the caller's connection; closing the DataSet closes it. */
    public DataSet executeQuery(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = prepare(connection, sql, params);
        try {
            return new DataSet(ps.executeQuery(), ps);
        } catch (SQLException e) {
            ps.close();
            throw e;
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    /** Creates the table (when missing) and adds its definition to the metadata. */
    public void createTable(TableDefinition td, Properties tableProps) throws SQLException, QueryConstructionException {
        try (Connection c = getConnection(); Statement st = c.createStatement()) {
            dbAdapter.executeAndcheck(st, dbAdapter.getSQLGenerator().getSQLForCreateTable(td));
        }
        MetaDataUtil.addTableDefinition(td.getModuleName(), td);
    }

    /** Runs the table changes (unless the query is not executable), then applies them to the metadata. */
    public void alterTable(AlterTableQuery query) throws SQLException, QueryConstructionException, MetaDataException {
        if (query.isExecutable()) {
            try (Connection c = getConnection(); Statement st = c.createStatement()) {
                dbAdapter.executeAndcheck(st, dbAdapter.getSQLGenerator().getSQLForAlterTable(query));
            }
        }
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(query.getTableName());
        if (td == null) {
            return;
        }
        for (AlterTableQuery.Operation op : query.getOperations()) {
            switch (op.kind) {
                case "ADD_COLUMN":
                    if (td.getColumnDefinitionByName(op.name) == null) {
                        td.addColumnDefinition((ColumnDefinition) op.definition);
                    }
                    break;
                case "DROP_COLUMN":
                    td.getColumnList().removeIf(cd -> cd.getColumnName().equalsIgnoreCase(op.name));
                    break;
                case "MODIFY_COLUMN":
                    td.getColumnList().replaceAll(cd -> cd.getColumnName().equalsIgnoreCase(op.name) ? (ColumnDefinition) op.definition : cd);
                    break;
                case "ADD_UNIQUE_KEY":
                    td.getUniqueKeys().removeIf(uk -> uk.getName().equalsIgnoreCase(op.name));
                    td.getUniqueKeys().add((UniqueKeyDefinition) op.definition);
                    break;
                case "DROP_UNIQUE_KEY":
                    td.getUniqueKeys().removeIf(uk -> uk.getName().equalsIgnoreCase(op.name));
                    break;
                case "ADD_FOREIGN_KEY":
                    td.getForeignKeyList().removeIf(fk -> fk.getName().equalsIgnoreCase(op.name));
                    td.getForeignKeyList().add((ForeignKeyDefinition) op.definition);
                    break;
                case "DROP_FOREIGN_KEY":
                    td.getForeignKeyList().removeIf(fk -> fk.getName().equalsIgnoreCase(op.name));
                    break;
                case "ADD_INDEX":
                    td.getIndexes().removeIf(idx -> idx.getName().equalsIgnoreCase(op.name));
                    td.getIndexes().add((IndexDefinition) op.definition);
                    break;
                default:
                    td.getIndexes().removeIf(idx -> idx.getName().equalsIgnoreCase(op.name));
            }
        }
    }
}

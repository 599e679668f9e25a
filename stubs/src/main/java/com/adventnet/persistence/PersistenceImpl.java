/*
 * Stand-in for the maker's persistence framework: Persistence on the database, with every SQL
 * statement made by the configured DB adapter's SQL generator and run through the adapter.
 */
package com.adventnet.persistence;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.util.QueryUtil;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PersistenceImpl implements Persistence {
    private static final Logger LOGGER = Logger.getLogger(PersistenceImpl.class.getName());
    private static final PersistenceImpl INSTANCE = new PersistenceImpl();

    public static PersistenceImpl getInstance() {
        return INSTANCE;
    }

    private RelationalAPI api() throws DataAccessException {
        RelationalAPI api = RelationalAPI.getInstance();
        if (api == null) {
            throw new DataAccessException("Persistence is not initialized");
        }
        return api;
    }

    private SQLGenerator generator() throws DataAccessException {
        return api().getDBAdapter().getSQLGenerator();
    }

    @Override
    public DataObject constructDataObject() {
        return new WritableDataObject();
    }

    /** The rows of the table meeting the criteria; tables the criteria names are joined on their foreign keys. */
    @Override
    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        List<String> tables = new ArrayList<>(List.of(tableName));
        for (Column c : criteria == null ? new ArrayList<Column>() : criteria.getColumns()) {
            if (c.getTableAlias() != null && tables.stream().noneMatch(c.getTableAlias()::equalsIgnoreCase)) {
                tables.add(c.getTableAlias());
            }
        }
        if (tables.size() > 1) {
            return get((List) tables, criteria);
        }
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        sq.addSelectColumn(Column.getColumn(tableName, "*"));
        sq.setCriteria(criteria);
        return get(sq);
    }

    @Override
    public DataObject get(List tableNames, Criteria criteria) throws DataAccessException {
        try {
            return get(QueryConstructor.get(tableNames, criteria));
        } catch (MetaDataException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    @Override
    public DataObject get(String tableName, Row condition) throws DataAccessException {
        Criteria criteria = null;
        for (Map.Entry<String, Object> e : condition.getValues().entrySet()) {
            if (e.getValue() != null && !(e.getValue() instanceof UniqueValueHolder)) {
                Criteria c = new Criteria(Column.getColumn(tableName, e.getKey()), e.getValue(), QueryConstants.EQUAL);
                criteria = criteria == null ? c : criteria.and(c);
            }
        }
        return get(tableName, criteria);
    }

    /** Runs the query and files each result row's values under the tables they belong to, once per key. */
    @Override
    public DataObject get(SelectQuery query) throws DataAccessException {
        List<Column> columns = QueryUtil.getExpandedSelectColumns(query);
        Map<String, String> aliases = new LinkedHashMap<>();
        for (Table t : query.getTableList()) {
            aliases.put(t.getTableAlias().toLowerCase(), t.getTableName());
        }
        String sql;
        try {
            sql = generator().getSQLForSelect(query);
        } catch (Exception e) {
            throw new DataAccessException("Cannot build the select query", e);
        }
        log(sql);
        WritableDataObject dobj = new WritableDataObject();
        Map<String, Set<List<Object>>> seen = new LinkedHashMap<>();
        try (Connection c = api().getConnection(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                Map<String, Map<String, Object>> byAlias = new LinkedHashMap<>();
                for (int i = 0; i < columns.size(); i++) {
                    Column col = columns.get(i);
                    String alias = col.getTableAlias() == null ? query.getTableList().get(0).getTableAlias() : col.getTableAlias();
                    byAlias.computeIfAbsent(alias.toLowerCase(), k -> new LinkedHashMap<>())
                            .put(col.getDefinition() == null ? col.getColumnName() : col.getDefinition().getColumnName(), read(rs, i + 1, col.getDefinition()));
                }
                for (Map.Entry<String, Map<String, Object>> e : byAlias.entrySet()) {
                    if (e.getValue().values().stream().allMatch(v -> v == null)) {
                        continue;
                    }
                    Row row = Row.loaded(aliases.getOrDefault(e.getKey(), e.getKey()), e.getValue());
                    List<Object> key = hasKey(row, e.getValue()) ? row.getPKValues() : new ArrayList<>(e.getValue().values());
                    if (seen.computeIfAbsent(e.getKey(), k -> new HashSet<>()).add(key)) {
                        dobj.addLoadedRow(row);
                    }
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException("Select failed: " + e.getMessage(), e);
        }
        return dobj;
    }

    private static boolean hasKey(Row row, Map<String, Object> selected) {
        TableDefinition td = definition(row.getTableName());
        return td != null && !td.getPrimaryKey().getColumnList().isEmpty()
                && td.getPrimaryKey().getColumnList().stream().allMatch(selected::containsKey);
    }

    private static TableDefinition definition(String tableName) {
        try {
            return MetaDataUtil.getTableDefinitionByName(tableName);
        } catch (MetaDataException e) {
            return null;
        }
    }

    /** A column value as the Java type of its data dictionary type. */
    static Object read(ResultSet rs, int index, ColumnDefinition cd) throws SQLException {
        String type = cd == null ? "" : cd.getDataType().toUpperCase();
        Object value;
        switch (type) {
            case "BIGINT":
                value = rs.getLong(index);
                break;
            case "INTEGER":
            case "TINYINT":
                value = rs.getInt(index);
                break;
            case "BOOLEAN":
                value = rs.getBoolean(index);
                break;
            case "TIMESTAMP":
            case "DATETIME":
                value = rs.getTimestamp(index);
                break;
            case "DATE":
                value = rs.getDate(index);
                break;
            case "DOUBLE":
            case "FLOAT":
                value = rs.getDouble(index);
                break;
            case "BLOB":
            case "SBLOB":
                byte[] bytes = rs.getBytes(index);
                value = bytes == null ? null : new ByteArrayInputStream(bytes);
                break;
            case "CHAR":
            case "NCHAR":
            case "VARCHAR":
            case "SCHAR":
                value = rs.getString(index);
                break;
            default:
                value = rs.getObject(index);
        }
        return rs.wasNull() ? null : value;
    }

    @Override
    public DataObject add(DataObject dataObject) throws DataAccessException {
        return update(dataObject);
    }

    /**
     * Writes the rows added to, changed in and deleted from the DataObject in one transaction:
     * inserts in the data dictionary's table order, so that generated keys are known before the
     * rows that copied their place-holders, and deletes in the reverse order.
     */
    @Override
    public DataObject update(DataObject dataObject) throws DataAccessException {
        if (!(dataObject instanceof WritableDataObject)) {
            throw new DataAccessException("Not a writable DataObject: " + dataObject);
        }
        WritableDataObject dobj = (WritableDataObject) dataObject;
        List<String> order = MetaDataUtil.getTableNamesInDefinedOrder();
        Comparator<Row> byTable = Comparator.comparingInt(r -> order.indexOf(r.getTableName()));
        List<Row> added = new ArrayList<>(dobj.getAddedRows());
        added.sort(byTable);
        List<Row> deleted = new ArrayList<>(dobj.getDeletedRows());
        deleted.sort(byTable.reversed());
        DBAdapter adapter = api().getDBAdapter();
        try (Connection c = api().getConnection()) {
            c.setAutoCommit(false);
            try (Statement st = c.createStatement()) {
                for (Row row : deleted) {
                    run(adapter, st, generator().getSQLForDelete(row.getTableName(), keyCriteria(row)));
                }
                for (Row row : added) {
                    insert(adapter, st, row, dobj);
                }
                for (Row row : dobj.getUpdatedRows()) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    List<String> key = keyColumns(row);
                    for (String col : row.getChangedColumns().isEmpty() ? row.getColumns() : row.getChangedColumns()) {
                        if (!key.contains(col)) {
                            values.put(col, row.get(col));
                        }
                    }
                    if (!values.isEmpty()) {
                        run(adapter, st, generator().getSQLForUpdate(row.getTableName(), values, keyCriteria(row)));
                    }
                }
                c.commit();
            } catch (Exception e) {
                c.rollback();
                throw e;
            }
        } catch (DataAccessException e) {
            throw e;
        } catch (Exception e) {
            throw new DataAccessException("Write failed: " + e.getMessage(), e);
        }
        dobj.clearOperations();
        return dobj;
    }

    private void insert(DBAdapter adapter, Statement st, Row row, WritableDataObject dobj) throws Exception {
        Map<UniqueValueHolder, String> holders = new IdentityHashMap<>();
        for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
            if (e.getValue() instanceof UniqueValueHolder && ((UniqueValueHolder) e.getValue()).getGeneratorName().equals(row.getTableName() + "." + e.getKey())) {
                holders.put((UniqueValueHolder) e.getValue(), e.getKey());
            }
        }
        String sql = generator().getSQLForInsert(row.getTableName(), row);
        log(sql);
        boolean hasResult = adapter.execute(st, sql);
        TableDefinition td = definition(row.getTableName());
        for (ColumnDefinition cd : td == null ? new ArrayList<ColumnDefinition>() : td.getColumnList()) {
            Object value = row.get(cd.getColumnName());
            if (cd.isGenerated() && value != null && !(value instanceof UniqueValueHolder)) {
                // A value given for a generated column: later generated ones must start past it.
                run(adapter, st, "SELECT setval(pg_get_serial_sequence('" + td.getTableName().toLowerCase() + "', '" + cd.getColumnName().toLowerCase()
                        + "'), (SELECT MAX(" + cd.getColumnName() + ") FROM " + td.getTableName() + "))");
            }
        }
        if (holders.isEmpty()) {
            return;
        }
        // A statement the adapter skipped (read-only server) returns nothing: the holders become null.
        try (ResultSet rs = hasResult ? st.getResultSet() : null) {
            boolean returned = rs != null && rs.next();
            for (Map.Entry<UniqueValueHolder, String> h : holders.entrySet()) {
                Object generated = returned ? read(rs, rs.findColumn(h.getValue()), definition(row.getTableName()).getColumnDefinitionByName(h.getValue())) : null;
                replaceHolder(dobj, h.getKey(), generated);
            }
        }
    }

    /** Takes the next value of each generated column's sequence for the holders of the added rows. */
    public void fillGeneratedValues(DataObject dataObject) throws DataAccessException {
        WritableDataObject dobj = (WritableDataObject) dataObject;
        try (Connection c = api().getConnection(); Statement st = c.createStatement()) {
            for (Row row : new ArrayList<>(dobj.getAddedRows())) {
                for (Map.Entry<String, Object> e : new ArrayList<>(row.getValues().entrySet())) {
                    if (e.getValue() instanceof UniqueValueHolder && ((UniqueValueHolder) e.getValue()).getGeneratorName().equals(row.getTableName() + "." + e.getKey())) {
                        try (ResultSet rs = st.executeQuery("SELECT nextval(pg_get_serial_sequence('" + row.getTableName().toLowerCase() + "', '"
                                + e.getKey().toLowerCase() + "'))")) {
                            rs.next();
                            replaceHolder(dobj, (UniqueValueHolder) e.getValue(), rs.getLong(1));
                        }
                    }
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException("Cannot generate values: " + e.getMessage(), e);
        }
    }

    private static void replaceHolder(WritableDataObject dobj, UniqueValueHolder holder, Object value) {
        for (String table : dobj.getTableNames()) {
            java.util.Iterator it = dobj.getRows(table);
            while (it.hasNext()) {
                Row r = (Row) it.next();
                for (Map.Entry<String, Object> e : r.getValues().entrySet()) {
                    if (e.getValue() == holder) {
                        e.setValue(value);
                    }
                }
            }
        }
    }

    private static List<String> keyColumns(Row row) {
        TableDefinition td = definition(row.getTableName());
        return td == null || td.getPrimaryKey().getColumnList().isEmpty() ? row.getColumns() : td.getPrimaryKey().getColumnList();
    }

    private static Criteria keyCriteria(Row row) {
        Criteria criteria = null;
        for (String col : keyColumns(row)) {
            Criteria c = new Criteria(Column.getColumn(row.getTableName(), col), row.get(col), QueryConstants.EQUAL);
            criteria = criteria == null ? c : criteria.and(c);
        }
        return criteria;
    }

    private int run(DBAdapter adapter, Statement st, String sql) throws SQLException, DataAccessException {
        log(sql);
        adapter.execute(st, sql);
        return Math.max(st.getUpdateCount(), 0);
    }

    private int write(String sql) throws DataAccessException {
        try (Connection c = api().getConnection(); Statement st = c.createStatement()) {
            return run(api().getDBAdapter(), st, sql);
        } catch (SQLException e) {
            throw new DataAccessException("Write failed: " + e.getMessage(), e);
        }
    }

    private void log(String sql) throws DataAccessException {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine(generator().getSQLWithHiddenEncryptionKey(sql));
        }
    }

    @Override
    public int update(UpdateQuery query) throws DataAccessException {
        try {
            return write(generator().getSQLForUpdate(query.getTableName(), query.getUpdateColumns(), query.getCriteria()));
        } catch (DataAccessException e) {
            throw e;
        } catch (Exception e) {
            throw new DataAccessException("Cannot build the update query", e);
        }
    }

    /** Deletes the rows of the table that the criteria's first column names. */
    @Override
    public int delete(Criteria criteria) throws DataAccessException {
        return delete(criteria.getColumns().get(0).getTableAlias(), criteria);
    }

    public int delete(String tableName, Criteria criteria) throws DataAccessException {
        try {
            return write(generator().getSQLForDelete(tableName, criteria));
        } catch (DataAccessException e) {
            throw e;
        } catch (Exception e) {
            throw new DataAccessException("Cannot build the delete query", e);
        }
    }

    @Override
    public int delete(DeleteQuery query) throws DataAccessException {
        return delete(query.getTableName(), query.getCriteria());
    }

    @Override
    public int delete(Row row) throws DataAccessException {
        return delete(row.getTableName(), keyCriteria(row));
    }
}

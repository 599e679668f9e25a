/*
 * Stand-in for the maker's persistence framework: the DataObject that remembers which rows were
 * added, updated and deleted, so that Persistence.update writes just those.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WritableDataObject implements DataObject {
    private final Map<String, List<Row>> tables = new LinkedHashMap<>();
    private final Set<Row> added = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<Row> updated = Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<Row> deleted = new ArrayList<>();

    /** The rows of the table; of every table held when the name is null. */
    private List<Row> rows(String tableName) {
        if (tableName == null) {
            List<Row> all = new ArrayList<>();
            tables.values().forEach(all::addAll);
            return all;
        }
        for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
            if (e.getKey().equalsIgnoreCase(tableName)) {
                return e.getValue();
            }
        }
        return Collections.emptyList();
    }

    /**
     * The rows of the table the criteria matches. A criteria on a column of another table held here
     * is matched against the row of that table the row joins (see getRow(String, Row)).
     */
    private List<Row> matching(String tableName, Criteria criteria) {
        List<String> others = new ArrayList<>();
        if (criteria != null) {
            for (com.adventnet.ds.query.Column c : criteria.getColumns()) {
                if (c.getTableAlias() != null && !c.getTableAlias().equalsIgnoreCase(tableName) && !others.contains(c.getTableAlias())) {
                    others.add(c.getTableAlias());
                }
            }
        }
        List<Row> result = new ArrayList<>();
        for (Row row : rows(tableName)) {
            Row view = row;
            if (!others.isEmpty()) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (String other : others) {
                    Row joined = getRow(other, row);
                    if (joined != null) {
                        values.putAll(joined.getValues());
                    }
                }
                values.putAll(row.getValues());
                view = Row.loaded(row.getTableName(), values);
            }
            if (criteria == null || criteria.matches(view)) {
                result.add(row);
            }
        }
        return result;
    }

    @Override
    public Iterator getRows(String tableName) {
        return new ArrayList<>(rows(tableName)).iterator();
    }

    @Override
    public Iterator getRows(String tableName, Criteria criteria) {
        return matching(tableName, criteria).iterator();
    }

    @Override
    public Row getRow(String tableName) {
        return getFirstRow(tableName);
    }

    @Override
    public Row getRow(String tableName, Criteria criteria) {
        List<Row> found = matching(tableName, criteria);
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public Row getFirstRow(String tableName) {
        List<Row> found = rows(tableName);
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public Object getFirstValue(String tableName, String columnName) {
        Row row = getFirstRow(tableName);
        return row == null ? null : row.get(columnName);
    }

    @Override
    public Object getValue(String tableName, String columnName, Criteria criteria) {
        Row row = getRow(tableName, criteria);
        return row == null ? null : row.get(columnName);
    }

    @Override
    public Row getRow(String tableName, Row condition) {
        List<String> keys = new ArrayList<>();
        for (String table : new String[]{condition.getTableName(), tableName}) {
            com.adventnet.db.persistence.metadata.TableDefinition td = null;
            try {
                td = com.adventnet.db.persistence.metadata.util.MetaDataUtil.getTableDefinitionByName(table);
            } catch (Exception e) {
                // a table without a definition has no key columns
            }
            if (td != null) {
                keys.addAll(td.getPrimaryKey().getColumnList());
            }
        }
        for (Row r : rows(tableName)) {
            if (r == condition) {
                return r;
            }
        }
        for (Row r : rows(tableName)) {
            boolean joined = false;
            boolean differs = false;
            for (String key : keys) {
                if (r.getColumns().contains(key) && condition.getColumns().contains(key)) {
                    joined = true;
                    differs |= !java.util.Objects.equals(r.get(key), condition.get(key));
                }
            }
            if (joined && !differs) {
                return r;
            }
        }
        return null;
    }

    @Override
    public Object getValue(String tableName, String columnName, Row condition) {
        Row row = getRow(tableName, condition);
        return row == null ? null : row.get(columnName);
    }

    @Override
    public void sortRows(String tableName, com.adventnet.ds.query.SortColumn[] sortColumns) {
        java.util.Comparator<Row> order = (a, b) -> 0;
        for (com.adventnet.ds.query.SortColumn sc : sortColumns) {
            String col = sc.getColumn().getColumnName();
            java.util.Comparator<Row> byCol = (a, b) -> a.get(col) == null ? (b.get(col) == null ? 0 : -1) : b.get(col) == null ? 1 : com.adventnet.ds.query.Criteria.compareValues(a.get(col), b.get(col));
            order = order.thenComparing(sc.isAscending() ? byCol : byCol.reversed());
        }
        rows(tableName).sort(order);
    }

    @Override
    public boolean containsTable(String tableName) {
        return !rows(tableName).isEmpty();
    }

    @Override
    public boolean isEmpty() {
        for (List<Row> list : tables.values()) {
            if (!list.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int size(String tableName) {
        return rows(tableName).size();
    }

    @Override
    public List<String> getTableNames() {
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
            if (!e.getValue().isEmpty()) {
                names.add(e.getKey());
            }
        }
        return names;
    }

    /** Adds a row read from the database; it is not written again. */
    void addLoadedRow(Row row) {
        tables.computeIfAbsent(row.getTableName(), k -> new ArrayList<>()).add(row);
    }

    @Override
    public void addRow(Row row) {
        tables.computeIfAbsent(row.getTableName(), k -> new ArrayList<>()).add(row);
        added.add(row);
    }

    /** Marks the row (or the held row with the same primary key, which it replaces) as changed. */
    @Override
    public void updateRow(Row row) throws DataAccessException {
        Row held = find(row);
        if (held == null) {
            throw new DataAccessException("No row of " + row.getTableName() + " with key " + row.getPKValues() + " in this DataObject");
        }
        if (held != row) {
            List<Row> list = rows(row.getTableName());
            list.set(list.indexOf(held), row);
            if (added.remove(held)) {
                added.add(row);
                return;
            }
            updated.remove(held);
        }
        if (!added.contains(row)) {
            updated.add(row);
        }
    }

    private Row find(Row row) {
        for (Row r : rows(row.getTableName())) {
            if (r == row) {
                return r;
            }
        }
        for (Row r : rows(row.getTableName())) {
            if (r.getPKValues().equals(row.getPKValues())) {
                return r;
            }
        }
        return null;
    }

    @Override
    public void deleteRow(Row row) throws DataAccessException {
        Row held = find(row);
        if (held == null) {
            throw new DataAccessException("No row of " + row.getTableName() + " with key " + row.getPKValues() + " in this DataObject");
        }
        rows(row.getTableName()).remove(held);
        updated.remove(held);
        if (!added.remove(held)) {
            deleted.add(held);
        }
    }

    @Override
    public void deleteRows(String tableName, Criteria criteria) throws DataAccessException {
        for (Row row : matching(tableName, criteria)) {
            deleteRow(row);
        }
    }

    @Override
    public void merge(DataObject other) throws DataAccessException {
        for (String table : other.getTableNames()) {
            Iterator it = other.getRows(table);
            while (it.hasNext()) {
                Row row = (Row) it.next();
                if (find(row) == null) {
                    addLoadedRow(row);
                    if (other instanceof WritableDataObject && ((WritableDataObject) other).added.contains(row)) {
                        added.add(row);
                    }
                }
            }
        }
    }

    List<Row> getAddedRows() {
        List<Row> result = new ArrayList<>();
        for (List<Row> list : tables.values()) {
            for (Row row : list) {
                if (added.contains(row)) {
                    result.add(row);
                }
            }
        }
        return result;
    }

    List<Row> getUpdatedRows() {
        List<Row> result = new ArrayList<>();
        for (List<Row> list : tables.values()) {
            for (Row row : list) {
                if (updated.contains(row)) {
                    result.add(row);
                }
            }
        }
        return result;
    }

    List<Row> getDeletedRows() {
        return deleted;
    }

    /** After a write, every held row counts as stored. */
    void clearOperations() {
        added.clear();
        updated.clear();
        deleted.clear();
        for (List<Row> list : tables.values()) {
            for (Row row : list) {
                row.clearChanges();
            }
        }
    }

    @Override
    public String toString() {
        return tables.toString();
    }
}

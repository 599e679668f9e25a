/*
 * Stand-in for the maker's persistence framework: one row of a table, as a map from column name
 * to value. A new row holds a UniqueValueHolder in each column the database generates.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Row implements Cloneable {
    private final String tableName;
    private LinkedHashMap<String, Object> values = new LinkedHashMap<>();
    private Set<String> changedColumns = new LinkedHashSet<>();

    public Row(String tableName) {
        TableDefinition td = definition(tableName);
        this.tableName = td == null ? tableName : td.getTableName();
        if (td != null) {
            for (ColumnDefinition cd : td.getColumnList()) {
                values.put(cd.getColumnName(), cd.isGenerated() ? new UniqueValueHolder(this.tableName + "." + cd.getColumnName()) : null);
            }
        }
    }

    /** A row as read from the database: nothing in it counts as changed. */
    static Row loaded(String tableName, Map<String, Object> columnValues) {
        Row row = new Row(tableName);
        row.values.replaceAll((k, v) -> null);
        row.values.putAll(columnValues);
        return row;
    }

    private static TableDefinition definition(String tableName) {
        try {
            return MetaDataUtil.getTableDefinitionByName(tableName);
        } catch (MetaDataException e) {
            return null;
        }
    }

    public String getTableName() {
        return tableName;
    }

    private String key(String columnName) {
        if (values.containsKey(columnName)) {
            return columnName;
        }
        for (String k : values.keySet()) {
            if (k.equalsIgnoreCase(columnName)) {
                return k;
            }
        }
        return columnName;
    }

    public Object get(String columnName) {
        return values.get(key(columnName));
    }

    /** The value of the column at that 1-based position. */
    public Object get(int columnIndex) {
        return new ArrayList<>(values.values()).get(columnIndex - 1);
    }

    public void set(String columnName, Object value) {
        String k = key(columnName);
        values.put(k, value);
        changedColumns.add(k);
    }

    public void set(int columnIndex, Object value) {
        set(getColumns().get(columnIndex - 1), value);
    }

    public String getString(String columnName) {
        Object v = get(columnName);
        return v == null ? null : v.toString();
    }

    public Long getLong(String columnName) {
        Object v = get(columnName);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }

    public Integer getInt(String columnName) {
        Object v = get(columnName);
        return v == null ? null : v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
    }

    public Boolean getBoolean(String columnName) {
        Object v = get(columnName);
        return v == null ? null : v instanceof Boolean ? (Boolean) v : Boolean.valueOf(v.toString().trim());
    }

    public List<String> getColumns() {
        return new ArrayList<>(values.keySet());
    }

    public Map<String, Object> getValues() {
        return values;
    }

    /** Columns set since the row was made or read. */
    public Set<String> getChangedColumns() {
        return changedColumns;
    }

    void clearChanges() {
        changedColumns.clear();
    }

    /** The primary key values, or every value when the table has no primary key. */
    public List<Object> getPKValues() {
        TableDefinition td = definition(tableName);
        List<Object> pk = new ArrayList<>();
        if (td == null || td.getPrimaryKey().getColumnList().isEmpty()) {
            pk.addAll(values.values());
        } else {
            for (String col : td.getPrimaryKey().getColumnList()) {
                pk.add(get(col));
            }
        }
        return pk;
    }

    @Override
    public Object clone() {
        try {
            Row copy = (Row) super.clone();
            copy.values = new LinkedHashMap<>(values);
            copy.changedColumns = new LinkedHashSet<>(changedColumns);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "<" + tableName + " " + values + ">";
    }
}

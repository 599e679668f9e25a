/*
 * Stand-in for the maker's metadata framework: one table of the data dictionary.
 */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class TableDefinition {
    private final String tableName;
    private String moduleName;
    private final List<ColumnDefinition> columnList = new ArrayList<>();
    private final PrimaryKeyDefinition primaryKey = new PrimaryKeyDefinition();
    private final List<UniqueKeyDefinition> uniqueKeys = new ArrayList<>();
    private final List<ForeignKeyDefinition> foreignKeys = new ArrayList<>();
    private final List<IndexDefinition> indexes = new ArrayList<>();

    public TableDefinition(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public List<ColumnDefinition> getColumnList() {
        return columnList;
    }

    public List<String> getColumnNames() {
        List<String> names = new ArrayList<>();
        for (ColumnDefinition cd : columnList) {
            names.add(cd.getColumnName());
        }
        return names;
    }

    public void addColumnDefinition(ColumnDefinition cd) {
        cd.setTableName(tableName);
        columnList.add(cd);
    }

    /** The column of that name, matched without regard to case; null when there is none. */
    public ColumnDefinition getColumnDefinitionByName(String columnName) {
        for (ColumnDefinition cd : columnList) {
            if (cd.getColumnName().equalsIgnoreCase(columnName)) {
                return cd;
            }
        }
        return null;
    }

    public PrimaryKeyDefinition getPrimaryKey() {
        return primaryKey;
    }

    public List<UniqueKeyDefinition> getUniqueKeys() {
        return uniqueKeys;
    }

    public UniqueKeyDefinition getUniqueKeyDefinitionByName(String name) {
        return uniqueKeys.stream().filter(u -> u.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public List<ForeignKeyDefinition> getForeignKeyList() {
        return foreignKeys;
    }

    public List<IndexDefinition> getIndexes() {
        return indexes;
    }

    /** Whether the table is made in the database (all tables of this project's dictionaries are). */
    public boolean creatable() {
        return true;
    }

    /** Template tables (one table per instance) are not used by this project's dictionaries. */
    public boolean isTemplate() {
        return false;
    }

    public boolean isPartitioned() {
        return false;
    }

    public PartitionKeyDefinition getPartitionKeyDefinition() {
        return null;
    }

    public void renameColumn(String oldName, String newName) {
        ColumnDefinition cd = getColumnDefinitionByName(oldName);
        if (cd != null) {
            cd.setColumnName(newName);
        }
    }
}

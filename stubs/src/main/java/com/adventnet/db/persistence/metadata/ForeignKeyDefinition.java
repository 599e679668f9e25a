/*
 * Stand-in for the maker's metadata framework: a foreign key from a child (slave) table's columns
 * to a master table's columns. Constraints: 0 no action, 1 on delete cascade, 2 on delete set null.
 */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class ForeignKeyDefinition {
    public static final int ON_DELETE_CASCADE = 1;
    public static final int ON_DELETE_SET_NULL = 2;
    private String name;
    private String slaveTable;
    private String masterTable;
    private int constraints;
    private final List<String> childColumns = new ArrayList<>();
    private final List<String> refColumns = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSlaveTableName() {
        return slaveTable;
    }

    public String childTableName() {
        return slaveTable;
    }

    public void setSlaveTableName(String table) {
        slaveTable = table;
    }

    public String getMasterTableName() {
        return masterTable;
    }

    public void setMasterTableName(String table) {
        masterTable = table;
    }

    public int getConstraints() {
        return constraints;
    }

    public void setConstraints(int constraints) {
        this.constraints = constraints;
    }

    /** The child table's columns. */
    public List<String> childColumnNames() {
        return childColumns;
    }

    /** The master table's columns the child columns refer to. */
    public List<String> getFkRefColumns() {
        return refColumns;
    }
}

/*
 * Stand-in for the maker's query framework: the changes of an AlterTableQuery, in order.
 */
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;

import java.util.ArrayList;
import java.util.List;

public class AlterTableQueryImpl implements AlterTableQuery {
    private final String tableName;
    private final List<Operation> operations = new ArrayList<>();
    private boolean executable = true;

    public AlterTableQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public List<Operation> getOperations() {
        return operations;
    }

    public void addColumn(ColumnDefinition cd) {
        operations.add(new Operation("ADD_COLUMN", cd.getColumnName(), cd));
    }

    public void removeColumn(String columnName) {
        operations.add(new Operation("DROP_COLUMN", columnName, null));
    }

    public void modifyColumn(String columnName, ColumnDefinition cd) {
        operations.add(new Operation("MODIFY_COLUMN", columnName, cd));
    }

    public void modifyDynamicColumn(String columnName, ColumnDefinition cd) {
        modifyColumn(columnName, cd);
    }

    public void addUniqueKey(UniqueKeyDefinition uk) {
        operations.add(new Operation("ADD_UNIQUE_KEY", uk.getName(), uk));
    }

    public void removeUniqueKey(String name) {
        operations.add(new Operation("DROP_UNIQUE_KEY", name, null));
    }

    public void addForeignKey(ForeignKeyDefinition fk) {
        operations.add(new Operation("ADD_FOREIGN_KEY", fk.getName(), fk));
    }

    public void removeForeignKey(String name) {
        operations.add(new Operation("DROP_FOREIGN_KEY", name, null));
    }

    public void addIndex(IndexDefinition index) {
        operations.add(new Operation("ADD_INDEX", index.getName(), index));
    }

    public void dropIndex(String name) {
        operations.add(new Operation("DROP_INDEX", name, null));
    }

    public void setIsExecutable(boolean executable) {
        this.executable = executable;
    }

    public boolean isExecutable() {
        return executable;
    }
}

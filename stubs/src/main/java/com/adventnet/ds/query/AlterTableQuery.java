/*
 * Stand-in for the maker's query framework: a change to one table (columns, keys, indexes), turned
 * into SQL by the SQL generator. A non-executable query changes only the metadata.
 */
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;

import java.util.List;

public interface AlterTableQuery {
    /** One change: its kind, the name it works on and, for additions, the definition. */
    final class Operation {
        public final String kind;
        public final String name;
        public final Object definition;

        public Operation(String kind, String name, Object definition) {
            this.kind = kind;
            this.name = name;
            this.definition = definition;
        }
    }

    String getTableName();

    List<Operation> getOperations();

    void addColumn(ColumnDefinition cd);

    void removeColumn(String columnName);

    void modifyColumn(String columnName, ColumnDefinition cd);

    void modifyDynamicColumn(String columnName, ColumnDefinition cd);

    void addUniqueKey(UniqueKeyDefinition uk);

    void removeUniqueKey(String name);

    void addForeignKey(ForeignKeyDefinition fk);

    void removeForeignKey(String name);

    void addIndex(IndexDefinition index);

    void dropIndex(String name);

    void setIsExecutable(boolean executable);

    boolean isExecutable();
}

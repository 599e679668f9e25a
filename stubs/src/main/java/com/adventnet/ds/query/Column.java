/*
 * Stand-in for the maker's query framework (com.adventnet.ds.query), which is not served.
 * A column of a table (or of a table alias) in a query; "*" stands for every column.
 */
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

public class Column implements Cloneable {
    private String tableAlias;
    private final String columnName;
    private ColumnDefinition definition;
    private String dataType;

    public Column(String tableAlias, String columnName) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
    }

    private String columnAlias;

    /** The column, named columnAlias in the result. */
    public Column(String tableAlias, String columnName, String columnAlias) {
        this(tableAlias, columnName);
        this.columnAlias = columnAlias;
    }

    public String getColumnAlias() {
        return columnAlias;
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public static Column getColumn(String tableAlias, String columnName, String columnAlias) {
        return new Column(tableAlias, columnName, columnAlias);
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    /** The definition set by QueryUtil.setDataType, else the one of a table of that name. */
    public ColumnDefinition getDefinition() {
        if (definition == null && tableAlias != null && !"*".equals(columnName)) {
            try {
                TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableAlias);
                definition = td == null ? null : td.getColumnDefinitionByName(columnName);
            } catch (MetaDataException e) {
                definition = null;
            }
        }
        return definition;
    }

    public void setDefinition(ColumnDefinition definition) {
        this.definition = definition;
        if (definition != null) {
            this.dataType = definition.getDataType();
        }
    }

    public String getDataType() {
        if (dataType == null && getDefinition() != null) {
            dataType = definition.getDataType();
        }
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public boolean isEncrypted() {
        return getDefinition() != null && definition.isEncrypted();
    }

    private String function;
    private Object[] functionArgs;

    /** A call of an SQL function (count, max ...) on the arguments (columns or values). */
    public static Column createFunction(String function, Object[] args) {
        Column c = new Column(null, function);
        c.function = function;
        c.functionArgs = args;
        return c;
    }

    public String getFunction() {
        return function;
    }

    public Object[] getFunctionArgs() {
        return functionArgs;
    }

    /** MAX of this column, of its type. */
    public Column maximum() {
        Column max = createFunction("MAX", new Object[]{this});
        max.setDataType(getDataType());
        return max;
    }

    @Override
    public Column clone() {
        try {
            return (Column) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Column && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return tableAlias == null ? columnName : tableAlias + "." + columnName;
    }
}

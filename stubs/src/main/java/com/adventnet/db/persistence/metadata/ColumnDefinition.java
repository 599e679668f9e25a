/*
 * Stand-in for the maker's metadata framework: one column of a table as the data dictionary
 * (server/conf/data-dictionary.xml) defines it. SCHAR and SBLOB are the encrypted types.
 */
package com.adventnet.db.persistence.metadata;

public class ColumnDefinition implements Cloneable {
    private String tableName;
    private String columnName;
    private String dataType;
    private int maxLength = -1;
    private boolean nullable = true;
    private Object defaultValue;
    private boolean generated;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** True when the database generates the value (a unique value generation column). */
    public boolean isGenerated() {
        return generated;
    }

    public void setGenerated(boolean generated) {
        this.generated = generated;
    }

    public boolean isEncrypted() {
        return "SCHAR".equals(dataType) || "SBLOB".equals(dataType);
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Dynamic (added at run time outside the data dictionary) columns are not used here. */
    public boolean isDynamic() {
        return false;
    }

    /** The generator of a generated column, null for other columns. */
    public UniqueValueGeneration getUniqueValueGeneration() {
        return generated ? new UniqueValueGeneration(tableName + "." + columnName) : null;
    }
}

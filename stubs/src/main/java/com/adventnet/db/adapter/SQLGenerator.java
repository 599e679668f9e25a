/*
 * Stand-in for the maker's DB adapter layer: turns queries and table definitions into the SQL of
 * one database. Values are written into the SQL text, escaped.
 */
package com.adventnet.db.adapter;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.persistence.Row;

import java.util.Map;

public interface SQLGenerator {
    String getSQLForSelect(Query query) throws QueryConstructionException;

    String getSQLForInsert(String tableName, Row row) throws QueryConstructionException;

    String getSQLForUpdate(String tableName, Map newValues, Criteria criteria) throws QueryConstructionException;

    String getSQLForDelete(String tableName, Criteria criteria) throws QueryConstructionException;

    String getSQLForCreateTable(TableDefinition tableDefinition) throws QueryConstructionException;

    String getDBSpecificEncryptionString(Column column, String value);

    String getDBSpecificDecryptionString(Column column, String value);

    String getSQLWithHiddenEncryptionKey(String query);

    /** The SQL of the changes of an AlterTableQuery, statements separated by "; ". */
    default String getSQLForAlterTable(com.adventnet.ds.query.AlterTableQuery query) throws QueryConstructionException {
        throw new QueryConstructionException("ALTER TABLE is not supported by " + getClass().getName(), null);
    }

    /** The table name as written in this database's SQL. */
    default String getDBSpecificTableName(String tableName) {
        return tableName;
    }

    default String getDBSpecificColumnName(String columnName) {
        return columnName;
    }

    default String getSQLForDrop(String tableName, boolean cascade) {
        return "DROP TABLE IF EXISTS " + getDBSpecificTableName(tableName) + (cascade ? " CASCADE" : "");
    }

    /** An INSERT of every column of the table, one "?" parameter per column in defined order. */
    default String getSQLForBatchInsert(String tableName) throws com.adventnet.db.persistence.metadata.MetaDataException {
        TableDefinition td = com.adventnet.db.persistence.metadata.util.MetaDataUtil.getTableDefinitionByName(tableName);
        StringBuilder cols = new StringBuilder();
        StringBuilder values = new StringBuilder();
        for (com.adventnet.db.persistence.metadata.ColumnDefinition cd : td.getColumnList()) {
            cols.append(cols.length() == 0 ? "" : ", ").append(getDBSpecificColumnName(cd.getColumnName()));
            values.append(values.length() == 0 ? "" : ", ")
                    .append(cd.isEncrypted() ? getDBSpecificEncryptionString(new Column(tableName, cd.getColumnName()), "?") : "?");
        }
        return "INSERT INTO " + getDBSpecificTableName(tableName) + " (" + cols + ") VALUES (" + values + ")";
    }

    /** Escapes a value of that SQL type (java.sql.Types) for a string literal. */
    default String escapeSpecialCharacters(String value, int sqlType) {
        return value == null ? null : value.replace("'", "''");
    }

    /** The query that gives the schema the connection works in. */
    default String getSchemaQuery() {
        return "SELECT current_schema()";
    }

    /** The SQL type of a column (with a leading space). */
    default String getDBDataType(com.adventnet.db.persistence.metadata.ColumnDefinition cd) throws QueryConstructionException {
        throw new QueryConstructionException("No SQL type mapping in " + getClass().getName());
    }
}

/*
 * Stand-in for the maker's SQL Server SQL generator. No SQL Server runs here: SELECT, UPDATE and
 * DELETE come out as the PostgreSQL stand-in writes them, which is the shared SQL that the
 * product's organization filter adds to; T-SQL paging and key-based column encryption are not
 * written.
 */
package com.adventnet.db.adapter.mssql;

import com.adventnet.db.adapter.postgres.PostgresSQLGenerator;

public class MssqlSQLGenerator extends PostgresSQLGenerator {
    public MssqlSQLGenerator() {
        dbType = "mssql";
    }

    public String getSQLForDropIndex(String tableName, String indexName) throws com.adventnet.ds.query.QueryConstructionException {
        return "DROP INDEX [" + indexName + "] ON " + getDBSpecificTableName(tableName);
    }

    public String getTriggerName(String tableName) {
        return tableName + "_FK_TRIGGER";
    }

    public String getSQLForDeleteTrigger(String triggerName) {
        return "IF OBJECT_ID('" + triggerName + "', 'TR') IS NOT NULL DROP TRIGGER [" + triggerName + "]";
    }

    /** An INSTEAD OF DELETE trigger doing the cascades of the table's self-referencing foreign keys. */
    public String getSQLForCreateTrigger(String tableName, java.util.List<com.adventnet.db.persistence.metadata.ForeignKeyDefinition> fks) {
        StringBuilder sql = new StringBuilder("CREATE TRIGGER [" + getTriggerName(tableName) + "] ON " + tableName + " INSTEAD OF DELETE AS BEGIN ");
        for (com.adventnet.db.persistence.metadata.ForeignKeyDefinition fk : fks) {
            StringBuilder join = new StringBuilder();
            for (int i = 0; i < fk.childColumnNames().size(); i++) {
                join.append(i == 0 ? "" : " AND ").append("t.").append(fk.childColumnNames().get(i)).append(" = d.").append(fk.getFkRefColumns().get(i));
            }
            sql.append(fk.getConstraints() == com.adventnet.db.persistence.metadata.ForeignKeyDefinition.ON_DELETE_SET_NULL
                    ? "UPDATE t SET " + String.join(" = NULL, ", fk.childColumnNames()) + " = NULL" : "DELETE t")
                    .append(" FROM ").append(tableName).append(" t JOIN deleted d ON ").append(join).append("; ");
        }
        return sql.append("DELETE t FROM ").append(tableName).append(" t JOIN deleted d ON ")
                .append(keyJoin(tableName)).append("; END").toString();
    }

    private static String keyJoin(String tableName) {
        try {
            java.util.List<String> pk = com.adventnet.db.persistence.metadata.util.MetaDataUtil.getTableDefinitionByName(tableName).getPrimaryKey().getColumnList();
            StringBuilder join = new StringBuilder();
            for (int i = 0; i < pk.size(); i++) {
                join.append(i == 0 ? "" : " AND ").append("t.").append(pk.get(i)).append(" = d.").append(pk.get(i));
            }
            return join.toString();
        } catch (com.adventnet.db.persistence.metadata.MetaDataException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The DEFAULT clause of a column of that type. */
    public String getDefaultValue(String dataType, Object value, com.adventnet.db.persistence.metadata.ColumnDefinition cd) {
        return " DEFAULT " + ("BOOLEAN".equals(dataType) ? (Boolean.parseBoolean(String.valueOf(value)) ? "1" : "0") : literal(value));
    }
}

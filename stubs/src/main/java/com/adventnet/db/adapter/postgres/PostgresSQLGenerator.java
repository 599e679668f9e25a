/*
 * Stand-in for the maker's PostgreSQL SQL generator. Values are written into the SQL as escaped
 * literals; encrypted columns (SCHAR, SBLOB) go through pgcrypto with the CryptTag key.
 */
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.UniqueValueHolder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PostgresSQLGenerator implements SQLGenerator {
    protected String dbType = "postgres";

    private final Criteria.Renderer renderer = new Criteria.Renderer() {
        @Override
        public String column(Column column) {
            return columnSQL(column);
        }

        @Override
        public String value(Object value, Column column) {
            if (value instanceof DerivedColumn) {
                return "(" + subQuery(((DerivedColumn) value).getSubQuery()) + ")";
            }
            return value instanceof Column ? columnSQL((Column) value) : literal(value);
        }

        @Override
        public String subQuery(SelectQuery query) {
            try {
                return getSQLForSelect(query);
            } catch (QueryConstructionException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
    };

    private String columnSQL(Column column) {
        if (column.getFunction() != null) {
            StringBuilder call = new StringBuilder(column.getFunction()).append('(');
            Object[] args = column.getFunctionArgs() == null ? new Object[0] : column.getFunctionArgs();
            for (int i = 0; i < args.length; i++) {
                call.append(i == 0 ? "" : ", ").append(args[i] instanceof Column ? columnSQL((Column) args[i]) : literal(args[i]));
            }
            return call.append(')').toString();
        }
        String name = column.getTableAlias() == null ? column.getColumnName() : column.getTableAlias() + "." + column.getColumnName();
        return column.isEncrypted() ? getDBSpecificDecryptionString(column, name) : name;
    }

    /** A value as an SQL literal: strings quoted with doubled quotes, dates as timestamps, bytes as bytea. */
    protected String literal(Object value) {
        if (value instanceof InputStream) {
            try {
                value = ((InputStream) value).readAllBytes();
            } catch (IOException e) {
                throw new IllegalArgumentException("Cannot read the stream value", e);
            }
        }
        if (value instanceof byte[]) {
            StringBuilder hex = new StringBuilder("'\\x");
            for (byte b : (byte[]) value) {
                hex.append(String.format("%02x", b));
            }
            return hex.append("'::bytea").toString();
        }
        if (value instanceof UniqueValueHolder) {
            throw new IllegalArgumentException("The generated value " + value + " is not known yet");
        }
        return new Criteria.Renderer().value(value, null);
    }

    private String tableSQL(Table t) throws QueryConstructionException {
        if (t instanceof DerivedTable) {
            return "(" + getSQLForSelect(((DerivedTable) t).getSubQuery()) + ") " + t.getTableAlias();
        }
        return t.getTableName().equalsIgnoreCase(t.getTableAlias()) ? t.getTableName() : t.getTableName() + " " + t.getTableAlias();
    }

    protected String criteriaSQL(Criteria criteria) {
        return criteria.render(renderer);
    }

    @Override
    public String getSQLForSelect(Query query) throws QueryConstructionException {
        if (!(query instanceof SelectQuery)) {
            throw new QueryConstructionException("Not a select query: " + query);
        }
        SelectQuery sq = (SelectQuery) query;
        try {
            List<Column> columns = QueryUtil.getExpandedSelectColumns(sq);
            StringBuilder sql = new StringBuilder("SELECT ");
            if (sq.isDistinct()) {
                sql.append("DISTINCT ");
            }
            for (int i = 0; i < columns.size(); i++) {
                sql.append(i == 0 ? "" : ", ").append(columnSQL(columns.get(i)));
                if (columns.get(i).getColumnAlias() != null) {
                    String alias = columns.get(i).getColumnAlias();
                    // an alias such as "TABLE.COLUMN" is not a plain identifier and is quoted
                    sql.append(" AS ").append(alias.matches("[A-Za-z_][A-Za-z0-9_]*") ? alias : "\"" + alias.replace("\"", "\"\"") + "\"");
                }
            }
            sql.append(" FROM ").append(tableSQL(sq.getTableList().get(0)));
            for (Join join : sq.getJoins()) {
                sql.append(join.getJoinType() == Join.LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ").append(tableSQL(join.getReferencedTable())).append(" ON ");
                if (join.getCriteria() != null) {
                    sql.append(criteriaSQL(join.getCriteria()));
                } else {
                    String[] base = join.getBaseTableColumns();
                    String[] ref = join.getReferencedTableColumns();
                    for (int i = 0; i < base.length; i++) {
                        sql.append(i == 0 ? "" : " AND ").append(join.getBaseTable().getTableAlias()).append('.').append(base[i])
                                .append(" = ").append(join.getReferencedTable().getTableAlias()).append('.').append(ref[i]);
                    }
                }
            }
            if (sq.getCriteria() != null) {
                sql.append(" WHERE ").append(criteriaSQL(sq.getCriteria()));
            }
            GroupByClause groupBy = sq.getGroupByClause();
            if (groupBy != null) {
                for (int i = 0; i < groupBy.getGroupByColumns().size(); i++) {
                    sql.append(i == 0 ? " GROUP BY " : ", ").append(columnSQL(groupBy.getGroupByColumns().get(i).getColumn()));
                }
                if (groupBy.getCriteriaForHaving() != null) {
                    sql.append(" HAVING ").append(criteriaSQL(groupBy.getCriteriaForHaving()));
                }
            }
            List<SortColumn> sorts = sq.getSortColumns();
            for (int i = 0; i < sorts.size(); i++) {
                SortColumn s = sorts.get(i);
                String col = columnSQL(s.getColumn());
                sql.append(i == 0 ? " ORDER BY " : ", ").append(s.isCaseSensitive() ? col : "LOWER(" + col + ")").append(s.isAscending() ? " ASC" : " DESC");
            }
            Range range = sq.getRange();
            if (range != null) {
                if (range.getNumberOfObjects() > 0) {
                    sql.append(" LIMIT ").append(range.getNumberOfObjects());
                }
                sql.append(" OFFSET ").append(Math.max(range.getStartIndex() - 1, 0));
            }
            return sql.toString();
        } catch (RuntimeException e) {
            throw new QueryConstructionException("Cannot build the SQL for the select query: " + e.getMessage(), e);
        }
    }

    /** An INSERT of the row's set values, returning the columns the database generates. */
    @Override
    public String getSQLForInsert(String tableName, Row row) throws QueryConstructionException {
        List<String> names = new ArrayList<>();
        List<String> values = new ArrayList<>();
        List<String> generated = new ArrayList<>();
        try {
            for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
                if (e.getValue() instanceof UniqueValueHolder && ((UniqueValueHolder) e.getValue()).getGeneratorName().equals(tableName + "." + e.getKey())) {
                    generated.add(e.getKey());
                } else if (e.getValue() != null) {
                    names.add(e.getKey());
                    values.add(valueSQL(tableName, e.getKey(), e.getValue()));
                }
            }
        } catch (RuntimeException e) {
            throw new QueryConstructionException("Cannot build the SQL to insert into " + tableName + ": " + e.getMessage(), e);
        }
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(tableName);
        if (names.isEmpty()) {
            sql.append(" DEFAULT VALUES");
        } else {
            sql.append(" (").append(String.join(", ", names)).append(") VALUES (").append(String.join(", ", values)).append(')');
        }
        if (!generated.isEmpty()) {
            sql.append(" RETURNING ").append(String.join(", ", generated));
        }
        return sql.toString();
    }

    private String valueSQL(String tableName, String columnName, Object value) {
        if (value instanceof Column) {
            return columnSQL((Column) value);
        }
        Column column = new Column(tableName, columnName);
        ColumnDefinition cd = column.getDefinition();
        String type = cd == null ? null : cd.getDataType();
        if (value instanceof Number && ("TIMESTAMP".equals(type) || "DATETIME".equals(type) || "DATE".equals(type))) {
            value = new java.sql.Timestamp(((Number) value).longValue());
        }
        String literal = literal(value);
        return column.isEncrypted() ? getDBSpecificEncryptionString(column, literal) : literal;
    }

    @Override
    public String getSQLForUpdate(String tableName, Map newValues, Criteria criteria) throws QueryConstructionException {
        try {
            StringBuilder sql = new StringBuilder("UPDATE ").append(tableName).append(" SET ");
            int i = 0;
            for (Object o : newValues.entrySet()) {
                Map.Entry e = (Map.Entry) o;
                String col = e.getKey() instanceof Column ? ((Column) e.getKey()).getColumnName() : e.getKey().toString();
                sql.append(i++ == 0 ? "" : ", ").append(col).append(" = ").append(valueSQL(tableName, col, e.getValue()));
            }
            if (criteria != null) {
                sql.append(" WHERE ").append(criteriaSQL(criteria));
            }
            return sql.toString();
        } catch (RuntimeException e) {
            throw new QueryConstructionException("Cannot build the SQL to update " + tableName + ": " + e.getMessage(), e);
        }
    }

    @Override
    public String getSQLForDelete(String tableName, Criteria criteria) throws QueryConstructionException {
        try {
            return "DELETE FROM " + tableName + (criteria == null ? "" : " WHERE " + criteriaSQL(criteria));
        } catch (RuntimeException e) {
            throw new QueryConstructionException("Cannot build the SQL to delete from " + tableName + ": " + e.getMessage(), e);
        }
    }

    @Override
    public String getSQLForCreateTable(TableDefinition td) throws QueryConstructionException {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(td.getTableName()).append(" (");
        List<ColumnDefinition> columns = td.getColumnList();
        for (int i = 0; i < columns.size(); i++) {
            ColumnDefinition cd = columns.get(i);
            sql.append(i == 0 ? "" : ", ").append(cd.getColumnName()).append(' ').append(getDBDataType(cd));
            if (cd.isGenerated()) {
                sql.append(" GENERATED BY DEFAULT AS IDENTITY");
            } else if (cd.getDefaultValue() != null) {
                sql.append(" DEFAULT ").append(literal(cd.getDefaultValue()));
            }
            if (!cd.isNullable()) {
                sql.append(" NOT NULL");
            }
        }
        if (!td.getPrimaryKey().getColumnList().isEmpty()) {
            sql.append(", PRIMARY KEY (").append(String.join(", ", td.getPrimaryKey().getColumnList())).append(')');
        }
        for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
            sql.append(", ").append(foreignKeySQL(fk));
        }
        sql.append(')');
        // Unique keys come after the table: made inside it, one on the primary key's columns
        // would become the primary key's own index.
        for (UniqueKeyDefinition uk : td.getUniqueKeys()) {
            sql.append("; ALTER TABLE ").append(td.getTableName()).append(" ADD ").append(uniqueKeySQL(uk));
        }
        for (IndexDefinition idx : td.getIndexes()) {
            sql.append("; ").append(indexSQL(td.getTableName(), idx));
        }
        return sql.toString();
    }

    private static String uniqueKeySQL(UniqueKeyDefinition uk) {
        return "CONSTRAINT " + uk.getName() + " UNIQUE (" + String.join(", ", uk.getColumns()) + ")";
    }

    private static String foreignKeySQL(ForeignKeyDefinition fk) {
        return "CONSTRAINT " + fk.getName() + " FOREIGN KEY (" + String.join(", ", fk.childColumnNames()) + ") REFERENCES "
                + fk.getMasterTableName() + " (" + String.join(", ", fk.getFkRefColumns()) + ")"
                + (fk.getConstraints() == ForeignKeyDefinition.ON_DELETE_CASCADE ? " ON DELETE CASCADE"
                : fk.getConstraints() == ForeignKeyDefinition.ON_DELETE_SET_NULL ? " ON DELETE SET NULL" : "");
    }

    private static String indexSQL(String table, IndexDefinition idx) {
        return "CREATE INDEX " + idx.getName() + " ON " + table + " (" + String.join(", ", idx.getColumns()) + ")";
    }

    /** One ALTER TABLE for the column and key changes, then a statement per index change. */
    @Override
    public String getSQLForAlterTable(AlterTableQuery query) throws QueryConstructionException {
        List<String> actions = new java.util.ArrayList<>();
        List<String> statements = new java.util.ArrayList<>();
        for (AlterTableQuery.Operation op : query.getOperations()) {
            ColumnDefinition cd = op.definition instanceof ColumnDefinition ? (ColumnDefinition) op.definition : null;
            switch (op.kind) {
                case "ADD_COLUMN":
                    actions.add("ADD COLUMN " + cd.getColumnName() + " " + getDBDataType(cd)
                            + (cd.getDefaultValue() != null ? " DEFAULT " + literal(cd.getDefaultValue()) : "") + (cd.isNullable() ? "" : " NOT NULL"));
                    break;
                case "DROP_COLUMN":
                    actions.add("DROP COLUMN " + op.name);
                    break;
                case "MODIFY_COLUMN":
                    actions.add("ALTER COLUMN " + op.name + " TYPE " + getDBDataType(cd));
                    actions.add("ALTER COLUMN " + op.name + (cd.isNullable() ? " DROP NOT NULL" : " SET NOT NULL"));
                    actions.add("ALTER COLUMN " + op.name + (cd.getDefaultValue() == null ? " DROP DEFAULT" : " SET DEFAULT " + literal(cd.getDefaultValue())));
                    break;
                case "ADD_UNIQUE_KEY":
                    actions.add("ADD " + uniqueKeySQL((UniqueKeyDefinition) op.definition));
                    break;
                case "ADD_FOREIGN_KEY":
                    actions.add("ADD " + foreignKeySQL((ForeignKeyDefinition) op.definition));
                    break;
                case "DROP_UNIQUE_KEY":
                case "DROP_FOREIGN_KEY":
                    actions.add("DROP CONSTRAINT " + op.name);
                    break;
                case "ADD_INDEX":
                    statements.add(indexSQL(query.getTableName(), (IndexDefinition) op.definition));
                    break;
                case "DROP_INDEX":
                    statements.add("DROP INDEX " + op.name);
                    break;
                default:
                    throw new QueryConstructionException("Unknown table change " + op.kind);
            }
        }
        if (!actions.isEmpty()) {
            statements.add(0, "ALTER TABLE " + query.getTableName() + " " + String.join(", ", actions));
        }
        return String.join("; ", statements);
    }

    public String getDBDataType(ColumnDefinition cd) throws QueryConstructionException {
        String type = cd.getDataType() == null ? "" : cd.getDataType().toUpperCase();
        switch (type) {
            case "CHAR":
            case "NCHAR":
            case "VARCHAR":
                return cd.getMaxLength() > 0 ? "VARCHAR(" + cd.getMaxLength() + ")" : "TEXT";
            case "INTEGER":
            case "TINYINT":
                return "INTEGER";
            case "BIGINT":
                return "BIGINT";
            case "BOOLEAN":
                return "BOOLEAN";
            case "TIMESTAMP":
            case "DATETIME":
                return "TIMESTAMP";
            case "DATE":
                return "DATE";
            case "TIME":
                return "TIME";
            case "DOUBLE":
            case "FLOAT":
                return "DOUBLE PRECISION";
            case "DECIMAL":
                return "NUMERIC";
            case "BLOB":
            case "SCHAR":
            case "SBLOB":
                return "BYTEA";
            default:
                throw new QueryConstructionException("Unknown data type " + cd.getDataType() + " of " + cd.getTableName() + "." + cd.getColumnName());
        }
    }

    private String cryptKey() {
        return String.valueOf(PersistenceInitializer.getConfigurationValue("CryptTag")).replace("'", "''");
    }

    public String getDBSpecificEncryptionString(Column column, String value) {
        if (!column.isEncrypted()) {
            return value;
        }
        return "SBLOB".equals(column.getDataType())
                ? "pgp_sym_encrypt_bytea(" + value + "::BYTEA,'" + cryptKey() + "')"
                : "pgp_sym_encrypt(" + value + ",'" + cryptKey() + "')";
    }

    public String getDBSpecificDecryptionString(Column column, String value) {
        if (!column.isEncrypted()) {
            return value;
        }
        return ("SBLOB".equals(column.getDataType()) ? "decryptsblob(" : "decryptschar(") + value + ",'" + cryptKey() + "')";
    }

    public String getSQLWithHiddenEncryptionKey(String query) {
        return query.replace("'" + cryptKey() + "'", "'****'");
    }
}

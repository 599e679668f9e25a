/*
 * Stand-in for the persistence framework's query constructor: a select of all columns of the
 * given tables, joined one after another on their foreign keys, with the criteria.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.util.List;

public class QueryConstructor {
    public static SelectQuery get(List<String> tableNames, Criteria criteria) throws MetaDataException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableNames.get(0)));
        sq.addSelectColumn(Column.getColumn(tableNames.get(0), "*"));
        for (int i = 1; i < tableNames.size(); i++) {
            String table = tableNames.get(i);
            sq.addSelectColumn(Column.getColumn(table, "*"));
            Join join = null;
            for (int j = 0; j < i && join == null; j++) {
                join = join(tableNames.get(j), table);
            }
            if (join == null) {
                throw new MetaDataException("No foreign key joins " + table + " to the tables before it", null);
            }
            sq.addJoin(join);
        }
        sq.setCriteria(criteria);
        return sq;
    }

    private static Join join(String known, String table) throws MetaDataException {
        for (String[] pair : new String[][]{{known, table}, {table, known}}) {
            TableDefinition child = MetaDataUtil.getTableDefinitionByName(pair[1]);
            for (ForeignKeyDefinition fk : child == null ? List.<ForeignKeyDefinition>of() : child.getForeignKeyList()) {
                if (fk.getMasterTableName().equalsIgnoreCase(pair[0])) {
                    return pair[1].equals(table)
                            ? new Join(known, table, fk.getFkRefColumns().toArray(new String[0]), fk.childColumnNames().toArray(new String[0]), Join.INNER_JOIN)
                            : new Join(known, table, fk.childColumnNames().toArray(new String[0]), fk.getFkRefColumns().toArray(new String[0]), Join.INNER_JOIN);
                }
            }
        }
        return null;
    }
}

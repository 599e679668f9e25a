/*
 * Stand-in for the maker's query framework: fills in the column definitions of a query from the
 * data dictionary, resolving table aliases through the query's table list.
 */
package com.adventnet.ds.query.util;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryUtil {

    public static void setDataType(Query query) {
        Map<String, String> aliases = new HashMap<>();
        for (Table t : query.getTableList()) {
            aliases.put(t.getTableAlias().toLowerCase(), t.getTableName());
        }
        if (query instanceof SelectQuery) {
            SelectQuery sq = (SelectQuery) query;
            for (Column c : sq.getSelectColumns()) {
                setDefinition(c, aliases);
            }
            for (SortColumn s : sq.getSortColumns()) {
                setDefinition(s.getColumn(), aliases);
            }
            for (Join j : sq.getJoins()) {
                setTypes(j.getCriteria(), aliases);
            }
            setTypes(sq.getCriteria(), aliases);
        }
    }

    public static void setTypeForCriteria(Criteria criteria) {
        setTypes(criteria, new HashMap<>());
    }

    private static void setTypes(Criteria criteria, Map<String, String> aliases) {
        if (criteria != null) {
            for (Column c : criteria.getColumns()) {
                setDefinition(c, aliases);
            }
        }
    }

    private static void setDefinition(Column c, Map<String, String> aliases) {
        if (c == null || c.getTableAlias() == null || "*".equals(c.getColumnName())) {
            return;
        }
        String table = aliases.getOrDefault(c.getTableAlias().toLowerCase(), c.getTableAlias());
        try {
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(table);
            ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(c.getColumnName());
            if (cd != null) {
                c.setDefinition(cd);
            }
        } catch (MetaDataException e) {
            // an undefined table keeps its columns untyped
        }
    }

    /**
     * The select columns with each "*" replaced by the defined columns of its table (or of every
     * table of the query when the star has no table).
     */
    public static List<Column> getExpandedSelectColumns(SelectQuery query) {
        List<Column> result = new ArrayList<>();
        for (Column c : query.getSelectColumns()) {
            if (!"*".equals(c.getColumnName())) {
                result.add(c);
                continue;
            }
            for (Table t : query.getTableList()) {
                if (c.getTableAlias() != null && !c.getTableAlias().equalsIgnoreCase(t.getTableAlias())) {
                    continue;
                }
                try {
                    TableDefinition td = MetaDataUtil.getTableDefinitionByName(t.getTableName());
                    if (td == null) {
                        throw new IllegalArgumentException("Table " + t.getTableName() + " is not in the data dictionary");
                    }
                    for (ColumnDefinition cd : td.getColumnList()) {
                        Column col = new Column(t.getTableAlias(), cd.getColumnName());
                        col.setDefinition(cd);
                        result.add(col);
                    }
                } catch (MetaDataException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }
        setDataType(query);
        return result;
    }
}

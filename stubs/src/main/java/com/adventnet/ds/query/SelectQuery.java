/*
 * Stand-in for the maker's query framework: a SELECT over a base table and its joins.
 */
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Query {
    void addSelectColumn(Column column);

    void addSelectColumns(List<Column> columns);

    List<Column> getSelectColumns();

    void addJoin(Join join);

    List<Join> getJoins();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addSortColumn(SortColumn sortColumn);

    void addSortColumns(List<SortColumn> sortColumns);

    List<SortColumn> getSortColumns();

    void setRange(Range range);

    Range getRange();

    void setDistinct(boolean distinct);

    boolean isDistinct();

    Object clone();

    void setGroupByClause(GroupByClause groupBy);

    GroupByClause getGroupByClause();
}

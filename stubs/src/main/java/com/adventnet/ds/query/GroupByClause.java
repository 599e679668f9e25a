/*
 * Stand-in for the maker's query framework: the GROUP BY columns of a select and its HAVING criteria.
 */
package com.adventnet.ds.query;

import java.util.List;

public class GroupByClause {
    private final List<GroupByColumn> columns;
    private final Criteria having;

    public GroupByClause(List<GroupByColumn> columns, Criteria having) {
        this.columns = columns;
        this.having = having;
    }

    public GroupByClause(List<GroupByColumn> columns) {
        this(columns, null);
    }

    public List<GroupByColumn> getGroupByColumns() {
        return columns;
    }

    public Criteria getCriteriaForHaving() {
        return having;
    }
}

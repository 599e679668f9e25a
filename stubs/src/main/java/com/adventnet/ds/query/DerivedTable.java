/*
 * Stand-in for the maker's query framework: a sub-query used as a table under an alias, rendered
 * as (SELECT ...) alias.
 */
package com.adventnet.ds.query;

public class DerivedTable extends Table {
    private final SelectQuery subQuery;

    public DerivedTable(String tableAlias, SelectQuery subQuery) {
        super(tableAlias);
        this.subQuery = subQuery;
    }

    public SelectQuery getSubQuery() {
        return subQuery;
    }
}

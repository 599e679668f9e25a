/*
 * Stand-in for the maker's query framework: a column of a GROUP BY.
 */
package com.adventnet.ds.query;

public class GroupByColumn {
    private final Column column;
    private final boolean caseSensitive;

    public GroupByColumn(Column column, boolean caseSensitive) {
        this.column = column;
        this.caseSensitive = caseSensitive;
    }

    public Column getColumn() {
        return column;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }
}

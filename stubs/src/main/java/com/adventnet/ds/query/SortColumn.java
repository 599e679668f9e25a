/*
 * Stand-in for the maker's query framework: an ORDER BY entry.
 */
package com.adventnet.ds.query;

public class SortColumn {
    private final Column column;
    private final boolean ascending;
    private final boolean caseSensitive;

    public SortColumn(Column column, boolean ascending) {
        this(column, ascending, true);
    }

    public SortColumn(Column column, boolean ascending, boolean caseSensitive) {
        this.column = column;
        this.ascending = ascending;
        this.caseSensitive = caseSensitive;
    }

    public SortColumn(String tableAlias, String columnName, boolean ascending) {
        this(new Column(tableAlias, columnName), ascending, true);
    }

    public SortColumn(String tableAlias, String columnName, boolean ascending, boolean caseSensitive) {
        this(new Column(tableAlias, columnName), ascending, caseSensitive);
    }

    public Column getColumn() {
        return column;
    }

    public boolean isAscending() {
        return ascending;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }
}

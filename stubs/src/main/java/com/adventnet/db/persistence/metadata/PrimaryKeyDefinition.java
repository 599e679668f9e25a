/*
 * Stand-in for the maker's metadata framework: the primary key columns of a table.
 */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class PrimaryKeyDefinition {
    private final List<String> columnList = new ArrayList<>();

    public List<String> getColumnList() {
        return columnList;
    }
}

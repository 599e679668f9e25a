/*
 * Stand-in for the maker's metadata framework: the partition key of a partitioned table. Tables
 * of this project's data dictionaries are not partitioned.
 */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class PartitionKeyDefinition {
    private final List<String> columns = new ArrayList<>();
    private PartitionKeyDefinition sub;

    public List<String> partitionColumnNames() {
        return columns;
    }

    public PartitionKeyDefinition subPartitionKeyDefinition() {
        return sub;
    }
}

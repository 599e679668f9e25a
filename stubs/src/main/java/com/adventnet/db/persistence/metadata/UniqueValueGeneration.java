/*
 * Stand-in for the maker's metadata framework: how a column's unique values are generated (a
 * generated column of this project's data dictionaries takes the generator <Table>.<COLUMN>).
 */
package com.adventnet.db.persistence.metadata;

public class UniqueValueGeneration {
    private final String generatorName;

    public UniqueValueGeneration(String generatorName) {
        this.generatorName = generatorName;
    }

    public String getGeneratorName() {
        return generatorName;
    }
}

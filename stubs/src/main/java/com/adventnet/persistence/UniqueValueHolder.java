/*
 * Stand-in for the maker's persistence framework: the place-holder a new row holds for a value the
 * database generates. Rows of the same DataObject that copied it get the generated value on add.
 */
package com.adventnet.persistence;

public final class UniqueValueHolder {
    private final String generatorName;

    UniqueValueHolder(String generatorName) {
        this.generatorName = generatorName;
    }

    /** "Table.COLUMN" of the column whose value this holds. */
    public String getGeneratorName() {
        return generatorName;
    }

    @Override
    public String toString() {
        return "UVH@" + generatorName + "@" + Integer.toHexString(System.identityHashCode(this));
    }
}

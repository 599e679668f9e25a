/*
 * Stand-in for the maker's query framework: a page of rows, from a 1-based start index.
 */
package com.adventnet.ds.query;

public class Range {
    private final int startIndex;
    private final int numberOfObjects;

    public Range(int startIndex, int numberOfObjects) {
        this.startIndex = startIndex;
        this.numberOfObjects = numberOfObjects;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getNumberOfObjects() {
        return numberOfObjects;
    }
}

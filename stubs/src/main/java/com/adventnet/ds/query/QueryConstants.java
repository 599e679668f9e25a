/*
 * Stand-in for the maker's query framework: the comparator numbers, read off the callers
 * (0 equal, 1 not equal, 5 greater than, 7 less than, 8 in, 9 not in, 12 contains, 14 between,
 * 20 the same name: equal without regard to case).
 */
package com.adventnet.ds.query;

public interface QueryConstants {
    int EQUAL = 0;
    int NOT_EQUAL = 1;
    int LIKE = 2;
    int NOT_LIKE = 3;
    int GREATER_EQUAL = 4;
    int GREATER_THAN = 5;
    int LESS_EQUAL = 6;
    int LESS_THAN = 7;
    int IN = 8;
    int NOT_IN = 9;
    int STARTS_WITH = 10;
    int ENDS_WITH = 11;
    int CONTAINS = 12;
    int NOT_CONTAINS = 13;
    int BETWEEN = 14;
    int NOT_BETWEEN = 15;
    int EQUAL_IGNORE_CASE = 20;
}

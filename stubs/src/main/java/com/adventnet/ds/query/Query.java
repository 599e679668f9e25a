/*
 * Stand-in for the maker's query framework: what every query has, the tables it reads.
 */
package com.adventnet.ds.query;

import java.util.List;

public interface Query {
    List<Table> getTableList();
}

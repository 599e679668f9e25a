/*
 * Stand-in for the maker's query framework: a DELETE from one table.
 */
package com.adventnet.ds.query;

public interface DeleteQuery extends Query {
    String getTableName();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();
}

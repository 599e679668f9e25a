/*
 * Stand-in for the maker's persistence framework: reads and writes DataObjects.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

public interface Persistence {
    DataObject get(String tableName, Criteria criteria) throws DataAccessException;

    DataObject get(SelectQuery query) throws DataAccessException;

    /** The rows of the tables, each joined to one before it on a foreign key, that meet the criteria. */
    DataObject get(java.util.List tableNames, Criteria criteria) throws DataAccessException;

    /** The rows of the table whose values equal the set values of the given row. */
    DataObject get(String tableName, Row condition) throws DataAccessException;

    DataObject constructDataObject() throws DataAccessException;

    DataObject add(DataObject dataObject) throws DataAccessException;

    DataObject update(DataObject dataObject) throws DataAccessException;

    int update(UpdateQuery query) throws DataAccessException;

    int delete(Criteria criteria) throws DataAccessException;

    int delete(DeleteQuery query) throws DataAccessException;

    int delete(Row row) throws DataAccessException;
}

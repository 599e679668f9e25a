/*
 * Stand-in for the maker's persistence framework: rows of one or more tables held in memory, as a
 * query returned them or as they are to be written.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.Iterator;
import java.util.List;

public interface DataObject {
    Iterator getRows(String tableName) throws DataAccessException;

    Iterator getRows(String tableName, Criteria criteria) throws DataAccessException;

    Row getRow(String tableName) throws DataAccessException;

    Row getRow(String tableName, Criteria criteria) throws DataAccessException;

    Row getFirstRow(String tableName) throws DataAccessException;

    Object getFirstValue(String tableName, String columnName) throws DataAccessException;

    Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException;

    /** The first row of the table that the given row joins (equal values in the key columns both rows have). */
    Row getRow(String tableName, Row condition) throws DataAccessException;

    Object getValue(String tableName, String columnName, Row condition) throws DataAccessException;

    /** Orders the held rows of the table by the sort columns. */
    void sortRows(String tableName, com.adventnet.ds.query.SortColumn[] sortColumns) throws DataAccessException;

    boolean containsTable(String tableName);

    boolean isEmpty();

    int size(String tableName);

    List<String> getTableNames();

    void addRow(Row row) throws DataAccessException;

    void updateRow(Row row) throws DataAccessException;

    void deleteRow(Row row) throws DataAccessException;

    void deleteRows(String tableName, Criteria criteria) throws DataAccessException;

    void merge(DataObject other) throws DataAccessException;
}

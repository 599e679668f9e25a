/*
 * Stand-in for the maker's DB adapter layer: turns queries and table definitions into the SQL of
 * one database. Values are written into the SQL text, escaped.
 */
package com.adventnet.db.adapter;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.persistence.Row;

import java.util.Map;

public interface SQLGenerator {
    String getSQLForSelect(Query query) throws QueryConstructionException;

    String getSQLForInsert(String tableName, Row row) throws QueryConstructionException;

    String getSQLForUpdate(String tableName, Map newValues, Criteria criteria) throws QueryConstructionException;

    String getSQLForDelete(String tableName, Criteria criteria) throws QueryConstructionException;

    String getSQLForCreateTable(TableDefinition tableDefinition) throws QueryConstructionException;

    String getDBSpecificEncryptionString(Column column, String value);

    String getDBSpecificDecryptionString(Column column, String value);

    String getSQLWithHiddenEncryptionKey(String query);
}

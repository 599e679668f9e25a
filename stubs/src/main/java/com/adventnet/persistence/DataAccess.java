/*
 * Stand-in for the maker's persistence framework: static access to the Persistence instance.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

public class DataAccess {
    public static DataObject constructDataObject() {
        return new WritableDataObject();
    }

    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return PersistenceImpl.getInstance().get(tableName, criteria);
    }

    public static DataObject get(SelectQuery query) throws DataAccessException {
        return PersistenceImpl.getInstance().get(query);
    }

    public static DataObject add(DataObject dataObject) throws DataAccessException {
        return PersistenceImpl.getInstance().add(dataObject);
    }

    public static DataObject update(DataObject dataObject) throws DataAccessException {
        return PersistenceImpl.getInstance().update(dataObject);
    }

    public static int update(UpdateQuery query) throws DataAccessException {
        return PersistenceImpl.getInstance().update(query);
    }

    public static int delete(Criteria criteria) throws DataAccessException {
        return PersistenceImpl.getInstance().delete(criteria);
    }

    public static int delete(String tableName, Criteria criteria) throws DataAccessException {
        return PersistenceImpl.getInstance().delete(tableName, criteria);
    }

    public static int delete(DeleteQuery query) throws DataAccessException {
        return PersistenceImpl.getInstance().delete(query);
    }

    public static int delete(Row row) throws DataAccessException {
        return PersistenceImpl.getInstance().delete(row);
    }

    /** Changes the table in the database and in the metadata. */
    public static void alterTable(com.adventnet.ds.query.AlterTableQuery query) throws DataAccessException {
        try {
            com.adventnet.db.api.RelationalAPI.getInstance().alterTable(query);
        } catch (Exception e) {
            throw new DataAccessException("Cannot alter " + query.getTableName() + ": " + e.getMessage(), e);
        }
    }

    public static TransactionManager getTransactionManager() {
        return TransactionManager.INSTANCE;
    }

    /** Gives the added rows of the object the values the database generates for them. */
    public static void fillGeneratedValues(DataObject dataObject) throws DataAccessException {
        PersistenceImpl.getInstance().fillGeneratedValues(dataObject);
    }
}

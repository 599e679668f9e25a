package com.adventnet.passtrix;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceImpl;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.WritableDataObject;

import java.io.IOException;

/**
 * The product's access to its tables through the persistence framework.
 */
public class PersistenceHandler {
    public static Persistence persistence = PersistenceImpl.getInstance();
    /** Which database the configured DB adapter (database_params.conf) is for. */
    public static boolean isPGSQL;
    public static boolean isMSSQL;

    static {
        String adapter = "";
        try {
            adapter = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath()).getProperty("dbadapter", "");
        } catch (IOException e) {
            // no settings yet: the default PostgreSQL adapter
        }
        isMSSQL = adapter.contains("Mssql");
        isPGSQL = !isMSSQL;
    }

    public static DataObject getObjects(String tableName, Criteria criteria) throws DataAccessException {
        return persistence.get(tableName, criteria);
    }

    public static DataObject getObjects(String tableName, String columnName, Object value) throws DataAccessException {
        return persistence.get(tableName, new Criteria(Column.getColumn(tableName, columnName), value, QueryConstants.EQUAL));
    }

    public static DataObject getNewDO() {
        return new WritableDataObject();
    }

    public static DataObject update(DataObject dataObject) throws DataAccessException {
        return persistence.update(dataObject);
    }

    public static int delete(Criteria criteria) throws DataAccessException {
        return persistence.delete(criteria);
    }
}

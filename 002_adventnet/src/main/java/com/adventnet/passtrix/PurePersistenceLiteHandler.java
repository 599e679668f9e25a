/*
 * Hands the delete criteria straight to PersistenceHandler and returns the count it reports,
 * adding nothing of its own.
 */
package com.adventnet.passtrix;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;

/**
 * Plain deletes through the persistence framework.
 */
public class PurePersistenceLiteHandler {

    public static int delete(Criteria criteria) throws DataAccessException {
        return PersistenceHandler.delete(criteria);
    }
}

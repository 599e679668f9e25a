/*
 * Stand-in for the maker's client framework lookups: the persistence service.
 */
package com.adventnet.client.util;

import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceImpl;

public class LookUpUtil {
    public static Persistence getPersistence() {
        return PersistenceImpl.getInstance();
    }
}

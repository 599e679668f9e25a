/*
 * Stand-in for the maker's framework bean lookup: the persistence bean is the persistence service.
 */
package com.zoho.mickey.bean;

import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceImpl;

public class BeanHelper {
    public static Persistence getPersistenceBean() {
        return PersistenceImpl.getInstance();
    }
}

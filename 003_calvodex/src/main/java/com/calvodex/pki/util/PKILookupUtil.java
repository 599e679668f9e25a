package com.calvodex.pki.util;

import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceImpl;

/**
 * The persistence handles of the PKI classes. Every handle writes and reads the same database; the
 * utility and non-transactional handles are the same Persistence here.
 */
public class PKILookupUtil
{
    public static Persistence getPersistence()
    {
        return PersistenceImpl.getInstance();
    }

    public static Persistence getUtiltyPersistence()
    {
        return PersistenceImpl.getInstance();
    }

    public static Persistence getPersistenceNT()
    {
        return PersistenceImpl.getInstance();
    }
}

/*
 * Stand-in for the framework's creator of the product's database user (a subclass per database).
 */
package com.zoho.mickey.tools;

import com.adventnet.db.adapter.DBAdapter;

public interface CreateDBUser {
    void createUser(DBAdapter dbAdapter, String url, String superUser, String superUserPassword, String userName, String password, String schema)
            throws Exception;
}

/*
 * Stand-in for the framework's password change of the database user of database_params.conf: the
 * user changes its own password on a connection made with the current one.
 */
package com.zoho.mickey.tools;

import com.adventnet.db.adapter.DBAdapter;

import java.sql.Connection;
import java.sql.DriverManager;

public class ChangePassword {
    public static boolean changePassword(DBAdapter dbAdapter, String userName, String currentPassword, String newPassword) throws Exception {
        try (Connection c = DriverManager.getConnection(dbAdapter.getDBProps().getProperty("url"), userName, currentPassword)) {
            return dbAdapter.changePassword(userName, currentPassword, newPassword, c);
        }
    }
}

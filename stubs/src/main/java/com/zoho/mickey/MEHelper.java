/*
 * Stand-in for the maker's framework helper: whether this server is a read-only one, that is, its
 * database is a standby that replays a primary's changes.
 */
package com.zoho.mickey;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class MEHelper {
    private static Boolean readOnly;

    public static synchronized boolean isServerReadOnly() {
        if (readOnly == null) {
            RelationalAPI api = RelationalAPI.getInstance();
            if (api == null) {
                return false;
            }
            try (Connection c = api.getConnection(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT pg_is_in_recovery()")) {
                rs.next();
                readOnly = rs.getBoolean(1);
            } catch (Exception e) {
                return false;
            }
        }
        return readOnly;
    }
}

package com.adventnet.passtrix.utils;

import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.Row;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;

import java.sql.Connection;

import org.json.JSONObject;

/**
 * High availability: a primary server and a secondary whose database replicates the primary's,
 * as recorded in Ptrx_HADetails.
 */
public class HAUtils {

    public static JSONObject getHADetails() throws Exception {
        JSONObject details = new JSONObject();
        Row row = PersistenceHandler.getObjects("Ptrx_HADetails", null).getFirstRow("Ptrx_HADetails");
        details.put("is_ha_configured", row != null);
        details.put("is_ha_running", row != null && Boolean.TRUE.equals(row.get("IS_HA_RUNNING")));
        if (row != null) {
            details.put("master_server_name", row.get("MASTER_SERVER_NAME"));
            details.put("slave_server_name", row.get("SLAVE_SERVER_NAME"));
        }
        return details;
    }

    /** HA on SQL Server is not used with the PostgreSQL database. */
    public static boolean isMSSQLHAConfiguredForCurrentDB() {
        return false;
    }

    /** Seen from the secondary: 1 while its database streams the primary's changes, 0 otherwise. */
    public static long getPGSQLMasterStatus() throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection();
             DataSet ds = RelationalAPI.getInstance().executeQuery("SELECT COUNT(*) FROM pg_stat_wal_receiver WHERE status = 'streaming'", c)) {
            ds.next();
            return ds.getAsLong(1);
        }
    }
}

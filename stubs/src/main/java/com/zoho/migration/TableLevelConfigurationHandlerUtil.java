/*
 * Stand-in for the framework's per-table configuration handlers of a migration: table name to
 * handler class, as the post-processor sets them.
 */
package com.zoho.migration;

import java.util.HashMap;
import java.util.Map;

public class TableLevelConfigurationHandlerUtil {
    private static final Map<String, String> HANDLERS = new HashMap<>();

    public static void setTableLevelConfigurationHandlerMap(Map<String, String> handlers) {
        HANDLERS.clear();
        if (handlers != null) {
            HANDLERS.putAll(handlers);
        }
    }

    public static String getHandler(String tableName) {
        return HANDLERS.get(tableName);
    }
}

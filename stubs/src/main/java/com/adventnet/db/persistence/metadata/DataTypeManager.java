/*
 * Stand-in for the maker's metadata framework: the registry of custom data types. The data
 * dictionary of this server defines none, so every type is one of the built-in ones.
 */
package com.adventnet.db.persistence.metadata;

import java.util.HashMap;
import java.util.Map;

public class DataTypeManager {
    private static final Map<String, DataTypeDefinition> CUSTOM_TYPES = new HashMap<>();

    public static boolean isDataTypeSupported(String dataType) {
        return dataType != null && CUSTOM_TYPES.containsKey(dataType);
    }

    public static DataTypeDefinition getDataTypeDefinition(String dataType) {
        return CUSTOM_TYPES.get(dataType);
    }

    /** Reads the custom types of conf/udt; this server's data dictionaries define none, so there is nothing to read. */
    public static void initialize() {
        CUSTOM_TYPES.clear();
    }
}

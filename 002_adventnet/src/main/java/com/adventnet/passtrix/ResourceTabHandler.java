package com.adventnet.passtrix;

import java.util.List;
import java.util.stream.Collectors;

/**
 * SQL conditions of the resource and account tabs.
 */
public class ResourceTabHandler {
    /** "( column IN (ids) )", or NOT IN when the ids are to be left out; the ids must be numbers. */
    public static String getCompactCriteriaString(String column, List ids, boolean include) {
        String list = (String) ids.stream().map(id -> String.valueOf(Long.parseLong(id.toString()))).collect(Collectors.joining(","));
        return "( " + column + (include ? " IN (" : " NOT IN (") + list + ") )";
    }
}

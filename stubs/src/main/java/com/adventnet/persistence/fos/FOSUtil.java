/*
 * Stand-in for the fail-over service's helpers: a comma-separated list, each item prefixed.
 */
package com.adventnet.persistence.fos;

import java.util.ArrayList;
import java.util.List;

public class FOSUtil {
    public static List<String> getList(String prefix, String csv) {
        List<String> list = new ArrayList<>();
        if (csv != null) {
            for (String item : csv.split(",")) {
                if (!item.isBlank()) {
                    list.add(prefix + item.trim());
                }
            }
        }
        return list;
    }
}

/*
 * Stand-in for the fail-over service's helpers: the exclusion lists of its mirror.
 */
package com.adventnet.persistence.fos;

import java.util.ArrayList;
import java.util.List;

public class FOSUtil {
    /**
     * The comma-separated names as exclusions of the mirror: on Windows under the prefix (robocopy
     * takes full paths); elsewhere "/"-relative to the mirrored folder, as rsync anchors them.
     */
    public static List<String> getList(String prefix, String csv) {
        prefix = com.adventnet.persistence.UpdateManagerUtil.isWindows() ? prefix : "/";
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

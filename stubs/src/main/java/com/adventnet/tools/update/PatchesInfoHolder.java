/*
 * Stand-in for the update manager's registry of patch facts: which patches are hot-swappable
 * (marked so in their inf.xml).
 */
package com.adventnet.tools.update;

import java.util.HashSet;
import java.util.Set;

public class PatchesInfoHolder {
    static final Set<String> HOT_SWAPPABLE = new HashSet<>();

    public static boolean isHotSwappablePatch(String patchName) {
        return HOT_SWAPPABLE.contains(patchName);
    }
}

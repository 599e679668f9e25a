/*
 * Stand-in for the update manager's tracker of the patch run in progress.
 */
package com.adventnet.tools.update.installer;

public class PatchStateTracker {
    private static final PatchStateTracker INSTANCE = new PatchStateTracker();

    public static PatchStateTracker getInstance() {
        return INSTANCE;
    }

    public RunningPatchInfo getRunningPatchInfo() {
        return RunningPatchInfo.current();
    }
}

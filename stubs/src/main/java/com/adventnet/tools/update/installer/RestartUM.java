/*
 * Stand-in for the update manager's self-restart: puts staged files in place (as its launcher
 * does), starts the update manager again to resume the run, and ends with that run's exit code
 * (an install that restarts into a revert ends as failed).
 */
package com.adventnet.tools.update.installer;

import com.zoho.tools.update.installer.UpgradeHelper;

import java.util.Properties;

public class RestartUM {
    public static void restart(RunningPatchInfo info) {
        Properties props = new Properties();
        props.setProperty("home", UpdateManager.home());
        UpgradeHelper.swapStaged(props);
        int rc = UpgradeHelper.executeProcess(info.command(), props);
        boolean installReverted = UpdateManager.state() == 1 && (!"install".equals(info.mode) || "FAILURE_REVERT_ABSOLUTE".equals(info.failureMode));
        UpgradeHelper.halt(installReverted ? 1 : rc);
    }
}

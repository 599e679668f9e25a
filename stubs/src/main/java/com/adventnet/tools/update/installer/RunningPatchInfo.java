/*
 * Stand-in for the update manager's record of a patch run that a restart resumes: the mode, the
 * patch, the step already completed, a failure-revert flag, and the checkpoints already restored.
 */
package com.adventnet.tools.update.installer;

import com.zoho.tools.update.installer.UpgradeHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class RunningPatchInfo {
    static final String FILE = "running_patch.properties";
    final String completedClass;
    final String failureMode;
    final String mode;
    final String version;
    final int exitCode;
    final Set<String> restoredHandlers;

    private RunningPatchInfo(String completedClass, String failureMode, String mode, String version, int exitCode, Set<String> handlers) {
        this.completedClass = completedClass;
        this.failureMode = failureMode;
        this.mode = mode;
        this.version = version;
        this.exitCode = exitCode;
        this.restoredHandlers = handlers;
    }

    public static RunningPatchInfo newInstance(EnumSet<PatchApplyStates> states, String completedClass, String failureMode, String mode,
            String version, String patchPath, String context, int exitCode, Set<String> restoredHandlers) {
        return new RunningPatchInfo(completedClass, failureMode, mode, version, exitCode, restoredHandlers);
    }

    static RunningPatchInfo current() {
        return new RunningPatchInfo(System.getProperty("um.resume.after"), System.getProperty("FAILURE_REVERT_ABSOLUTE"),
                UpdateManager.mode(), UpdateManager.xmlData().getPatchVersion(), -1, UpdateManager.restoredHandlers());
    }

    /** The update-manager command that resumes this run. */
    List<String> command() {
        List<String> cmd = new ArrayList<>(UpgradeHelper.javaCommand(null, null));
        if (completedClass != null && !completedClass.isEmpty()) {
            cmd.add("-Dum.resume.after=" + completedClass);
        }
        if ("FAILURE_REVERT_ABSOLUTE".equals(failureMode)) {
            cmd.add("-DFAILURE_REVERT_ABSOLUTE=true");
        }
        if (restoredHandlers != null && !restoredHandlers.isEmpty()) {
            cmd.add("-Dum.restored.handlers=" + String.join(",", restoredHandlers));
        }
        cmd.add(UpdateManager.class.getName());
        cmd.add(mode);
        cmd.add(version != null && "revert".equals(mode) ? version : UpdateManager.getPatchPath());
        return cmd;
    }

    /** Removes what the run left in the patch backup folder for a resume. */
    public void cleanUp(Path backupDir) throws IOException {
        Files.deleteIfExists(backupDir.resolve(FILE));
        Files.deleteIfExists(backupDir.resolve("PreInstall").resolve("upgradeUMScripts.st"));
    }
}

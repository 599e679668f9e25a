/*
 * Gates a patch upgrade on a ppm.err marker under the update home's Patch folder:
 * allowPatchUpgrade delegates to the check, which prints a message and returns false when the
 * marker exists, true otherwise.
 */
package com.calvodex.pki.upgradepack;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.XmlData;
import com.adventnet.tools.update.installer.PatchValidator;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PKICustomPatchValidator implements PatchValidator {

    private static Logger log = Logger.getLogger(PKICustomPatchValidator.class.getName());

    /**
     * Checks the file system on every call and caches nothing.
     */
    protected boolean isPreviousPatchAppliedSucessfully() {

        java.nio.file.Path ppmErrorFilePath = Paths.get(UpdateManagerUtil.getHomeDirectory(), "Patch", "ppm.err");
        File ppmErrorFile = ppmErrorFilePath.toFile();

        // Only existence is tested, so even an empty ppm.err blocks the upgrade.
        if (ppmErrorFile.exists()) {
            String errMsg = "Problem occurred during previous patch installation / uninstallation and has not benn reverted to actual state.\n"
                    + "Hence, the setup becomes inconsistent. Please contact support to resolve the problem.\n Delete ppm.err file under Patch folder and try again";
            ConsoleOut.println(errMsg);
            return false;
        } else {
            ConsoleOut.println("PPM Validated from PKICustomPatchValidator");
            ConsoleOut.println("user.dir: " + System.getProperty("user.dir"));
            // The working directory goes to both the console and the INFO log.
            log.log(Level.INFO, "user.dir : {0}", System.getProperty("user.dir"));
            return true;
        }
    }

    @Override
    public boolean allowPatchUpgrade(XmlData xml) {
        // The patch descriptor is ignored; only the marker file decides.
        return isPreviousPatchAppliedSucessfully();
    }
}

/*
 * Runs as a pre-process hook for the update manager's own files. On install it restores backed-up
 * JCE policy jars, finds UpdateManager scripts whose SHA-512 differs between the server home and
 * the PreInstall backup, and stages a changed installer jar as
 * "AdventNetUpdateManagerInstaller.jar_new". It then either relaunches the patch install in a
 * second JVM and halts, or records progress in props and restarts. The touch file
 * "upgradeUMScripts.st" marks the second run. revert restores scripts and the staged jar from the
 * PreInstall backup or from a "checkpoint/um" copy that it creates on the first uninstall.
 */
package com.zoho.tools.update.installer;

import com.adventnet.tools.update.PrePostProcessInterface;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.UpdateManager;
import com.zoho.tools.util.FileUtil;
import com.zoho.tools.util.OSCheckUtil;
import com.zoho.update.state.StateKeeper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements PrePostProcessInterface. install and revert return 1 to continue and 9 for every
 * failure path here.
 */
public class UMPreInvoke implements PrePostProcessInterface
{

    private static final Logger LOG = Logger.getLogger(UMPreInvoke.class.getName());

    @Override
    public int install(Properties props)
    {
        String homeDir = props.getProperty("home");
        String patchBackupDir = UpgradeHelper.getPatchBackupDir(props);
        // Runs before any version or script check, so the two policy jars from
        // PreInstall/jre/lib/security are put back even when nothing else below has work to do.
        copyJCEJars(homeDir, patchBackupDir);
        boolean isInstallerJarModified = UpgradeHelper.isInstallerJarModified(props);
        // The existing version falls back to "-1" when the helper lacks getSemanticUMVersion. The
        // jar backup below is only taken when isNewUMVersionHigher("2.17.0", existing) holds.
        if (isInstallerJarModified && UpgradeHelper.isNewUMVersionHigher("2.17.0", getExistingUMVersion(props)))
        {
            String umRegion = UpdateManager.getRegion();
            String patchRegion = UpdateManagerUtil.getXmlData().getRegion();
            // Objects.equals treats two null regions as equal, so a missing region on both sides
            // counts as a match and skips the backup.
            boolean sameRegion = Objects.equals(umRegion, patchRegion);
            Path ppmJarLocationFullPath = UpgradeHelper.getExistingUMInstallerJarPath(props).toPath();
            Path patchBackUpDirPath = Paths.get(patchBackupDir);
            // Builds <patchBackupDir>/PreInstall/lib/<installer jar file name>. revert later looks
            // for this same file and copies it back as the "_new" jar.
            Path umJarBackUpFullPath = patchBackUpDirPath.resolve("PreInstall");
            umJarBackUpFullPath = umJarBackUpFullPath.resolve("lib");
            umJarBackUpFullPath = umJarBackUpFullPath.resolve(ppmJarLocationFullPath.getFileName());
            if(!(sameRegion))
            {
                LOG.log(Level.INFO, "Backing up AdventNetUpdateManagerInstaller.jar under Patch directory only during edition mismatch.");
                try
                {
                    // REPLACE_EXISTING lets a repeated install overwrite an earlier backup. A
                    // failed copy aborts the hook with 9 before any script or jar is touched.
                    Files.copy(ppmJarLocationFullPath, umJarBackUpFullPath, StandardCopyOption.REPLACE_EXISTING);

                }
                catch (IOException e)
                {
                    LOG.log(Level.SEVERE, e.getMessage(), e);
                    return 9;
                }
            }
        }
        // In install the server home is the "old" side and PreInstall the "new" side. An empty
        // list means no launcher script differs or was added for this platform.
        List<String> updatedUMScripts = getUpdatedUMScripts(homeDir, Paths.get(patchBackupDir, "PreInstall").toString(), props);
        // This file exists only if an earlier run, without restart support, created it at the
        // branch further down. Its presence means the current JVM is that second run.
        File umUpgradeTouchFile = Paths.get(patchBackupDir, "PreInstall", "upgradeUMScripts.st").toFile();
        if (!updatedUMScripts.isEmpty() && umUpgradeTouchFile.exists())
        {
            // The touch file is consumed first, and its delete result is only logged.
            // isInstall=true then selects the install direction inside
            // replaceUpdateManagerScripts.
            LOG.log(Level.INFO, "Deleting the created touch file that indicates second jvm to upgrade um scripts :: {0}", umUpgradeTouchFile.delete());
            props.setProperty("isInstall", String.valueOf(true));
            if (!replaceUpdateManagerScripts(homeDir, Paths.get(patchBackupDir, "PreInstall").toString(), updatedUMScripts, props))
            {
                return 9;
            }

            // The second run ends here when it already runs the new installer jar or when the jar
            // did not change. Otherwise it continues to stage the jar.
            if (UpgradeHelper.isNewUMInstallerJarPresentInClassPath(props) || !isInstallerJarModified)
            {
                LOG.info("UpdateManager scripts upgrade completed in second jvm.");
                return 1;
            }
        }
            
        
                
        if(isInstallerJarModified)     // schedule um2025 if current jar less than 2025
        {
            // "-1" stays in place when the helper is older and throws NoSuchMethodError. That
            // version is then fed to the "2025" comparison.
            String version = "-1";
            // Older helper versions may not provide getSemanticUMVersion.
            try
            {
                File existingUMInstallerJar = UpgradeHelper.getExistingUMInstallerJarPath(props);
                version = UpgradeHelper.getSemanticUMVersion(existingUMInstallerJar.toPath());  
            }
            catch(NoSuchMethodError noSuchMethodError)
            {
                LOG.log(Level.WARNING, "Method UpgradeHelper.getSemanticUMVersion not found. Hence assuming less than 2025.");
            }
            LOG.log(Level.INFO, "Old Update Manager Version :: {0}", version);
            // When isNewUMVersionHigher(version, "2025") returns true, "um2025.st" is created
            // directly in the patch backup directory, not under PreInstall. A failure to create it
            // is only logged and does not stop the install.
            if (UpgradeHelper.isNewUMVersionHigher(version, "2025"))
            {
                LOG.log(Level.INFO, "Old version is less than 2025. Creating touch file for revert.");
                File touchFile = new File (patchBackupDir + File.separator + "um2025.st");
                try 
                {
                    LOG.log(Level.INFO, "Creating touch file {0} :: {1}", new Object[]  {touchFile, touchFile.createNewFile()});
                }
                catch (IOException e) 
                {
                    LOG.log(Level.SEVERE, e.getMessage(), e);
                }
            }
        }

         // Mark the scripts for upgrade; without restart support a touch file tells the second jvm to upgrade them.
        boolean umScriptsUpgrade = false;
        // First-run branch: the touch file is written only when restart is not supported. With
        // restart support the scripts are replaced in-process further down. umScriptsUpgrade turns
        // true even if createNewFile returns false; it stays false only when an IOException is
        // thrown.
        if(!updatedUMScripts.isEmpty() && !(umUpgradeTouchFile.exists()))
        {
            try
            {
                if (!UpgradeHelper.isRestartEnabled(props)) {
                    LOG.log(Level.INFO, "Creating touch file to indicate second jvm to upgrade UM scripts :: {0}", umUpgradeTouchFile.createNewFile());
                }
                umScriptsUpgrade = true;
            }
            catch (IOException e)
            {
                LOG.warning(e.getMessage());
            }
        }

        // Nothing below runs unless the jar changed or scripts need upgrading. In that case the
        // method either halts the JVM or restarts, apart from the error returns.
        if(isInstallerJarModified || umScriptsUpgrade) {
            // The marker is set before the jar is staged and before any relaunch or restart.
            StateKeeper.set("UMPREINVOKE_EXECUTED"); // set the invocation of UMPreInvoke
            if(isInstallerJarModified) {
                Path umJarPath = UpgradeHelper.getNewUMInstallerJarPath();
                Path ppmJarLocationFullPath = UpgradeHelper.getExistingUMInstallerJarPath(props).toPath();      
                // Plain string replacement on the full path gives the staging name. For example,
                // home/lib/AdventNetUpdateManagerInstaller.jar becomes
                // home/lib/AdventNetUpdateManagerInstaller.jar_new, so the running jar is left in
                // place.
                ppmJarLocationFullPath = Paths.get(ppmJarLocationFullPath.toString().replace("AdventNetUpdateManagerInstaller.jar", "AdventNetUpdateManagerInstaller.jar_new"));
                if(Files.exists(umJarPath)) { // if the new installer jar is already present, copy it to the lib folder as AdventNetUpdateManagerInstaller.jar_new.
                    try {
                        Files.copy(umJarPath, ppmJarLocationFullPath, StandardCopyOption.REPLACE_EXISTING);
                    }catch(IOException e) {
                        LOG.log(Level.SEVERE, e.getMessage(), e);
                        return 9;
                    }
                }
                else { // otherwise extract the new installer jar from the patch.
                    try
                    {
                        // Used when the new jar is not yet at getNewUMInstallerJarPath. Extraction
                        // failure aborts with 9, like the copy failure above.
                        UpgradeHelper.extract(UpgradeHelper.getNewUMInstallerJarPath(), props);
                    }
                    catch (IOException exception)
                    {
                        LOG.log(Level.SEVERE, exception.getMessage(), exception);
                        return 9;
                    }
                }
            }
            // Without restart support the work is handed to a child process. With restart support
            // the script swap happens in this JVM before UpgradeHelper.restart.
            if (!UpgradeHelper.isRestartEnabled(props)) 
            {
                if(umScriptsUpgrade) {
                    // The flag is placed in props before the relaunch command is built from those
                    // same props.
                    props.setProperty("isUMScriptUpgraded", String.valueOf(true));
                }
                // The child runs with the new installer jar when it changed, otherwise with the
                // existing one. This class name is passed to the command builder.
                List<String> reInvokePatchInstallCommands = UpgradeHelper.getReInvokePatchInstallCommands(props, isInstallerJarModified? UpgradeHelper.getNewUMInstallerJarPath(): UpgradeHelper.getExistingUMInstallerJarPath(props).toPath(), null,this.getClass().getName());
                LOG.log(Level.INFO, "Command String before appending additional options :: {0}", reInvokePatchInstallCommands);
                // The list is changed in place by the subclass hook, so the second log line shows
                // the final command.
                appendAdditionalOptionsToInvokePPM(reInvokePatchInstallCommands, props);
                LOG.log(Level.INFO, "Going to execute :: {0}", reInvokePatchInstallCommands);
                int returnValue = UpgradeHelper.executeProcess(reInvokePatchInstallCommands, props);
                // halt ends this JVM with the child's exit code, so the return at the end of the
                // method is not reached on this path.
                UpgradeHelper.halt(returnValue);
            }
            else
            {
                // patch_apply_mode and the class currently in progress are stored so the restarted
                // run carries this state.
                props.setProperty("patch_apply_mode", "install");
                props.setProperty("alreadyCompletedClassName", UpdateManager.getUpdateState().getCurrentPrePostClassInProgress());
                if(umScriptsUpgrade) {
                    props.setProperty("isInstall", String.valueOf(true));
                // The install-direction swap with restart only stages "<script>_new" next to each
                // old script under the server home.
                if (!replaceUpdateManagerScripts(homeDir, Paths.get(patchBackupDir, "PreInstall").toString(), updatedUMScripts, props)) {
                    return 9;
                    } 
                }
                UpgradeHelper.restart(props);
            }
        } 
        LOG.info("Returning from UMPreInvoke :: install");  
        return 1;
    }

    /**
     * Swaps each listed script between oldDir and newDir. It returns false for a null or empty
     * list and for any IOException, including a failed renameTo turned into one. With restart off,
     * both sides are fully exchanged: home/bin/UpdateManager.sh (A) and
     * PreInstall/bin/UpdateManager.sh (B) end as B in home and A in PreInstall. With restart on
     * and isInstall true, only "<name>_new" is placed in oldDir. With restart on and isInstall
     * false, the oldDir copy replaces the newDir copy.
     */
    private boolean replaceUpdateManagerScripts(String oldDir, String newDir, List<String> updateManagerScripts, Properties props) {
        try 
        {
            if (updateManagerScripts != null && !updateManagerScripts.isEmpty()) {
                Path umCheckPoint = Paths.get(UpgradeHelper.getPatchBackupDir(props), "PreInstall", "checkpoint", "um");
                // Set by revert when it creates the checkpoint. It makes each replaced or added
                // script also get copied into checkpoint/um first.
                boolean uninstall_failure_backup = Boolean.parseBoolean(props.getProperty("uninstall_failure_backup", "false"));  
                boolean isInstall = Boolean.parseBoolean(props.getProperty("isInstall","false"));
                boolean isRestartEnabled = UpgradeHelper.isRestartEnabled(props);
                
                for (String updMgr : updateManagerScripts) 
                {
                    Path destination;
                    File oldScript = Paths.get(oldDir, updMgr).toFile();
                    File newScript = Paths.get(newDir, updMgr).toFile();
                    Path destNew;
                    // Only scripts whose checksums differ are swapped, so a list entry whose files
                    // already match is skipped silently.
                    if (Files.exists(oldScript.toPath()) && Files.exists(newScript.toPath())) {
                        String oldCheckSum = FileUtil.getSHA512Checksum(oldScript);
                        String newCheckSum = FileUtil.getSHA512Checksum(newScript);
                        if (oldCheckSum != null && newCheckSum != null && !oldCheckSum.equals(newCheckSum)) 
                        {
                            destination = Paths.get(oldDir, updMgr + "_new");
                            destNew = Paths.get(newDir, updMgr + "_new");
            
                            // Files.move is called without REPLACE_EXISTING. A "_new" file left
                            // over from an earlier run would otherwise raise
                            // FileAlreadyExistsException.
                            Files.deleteIfExists(destination);
                            LOG.log(Level.INFO, "Deleted destination file if it exists before script movement to avoid FileAlreadyExists exception:: {0}.", destination);
                            
                            Files.deleteIfExists(destNew);
                            LOG.log(Level.INFO, "Deleted destination file if it exists before script movement to avoid FileAlreadyExists exception:: {0}.", destNew);
            
                            if (isRestartEnabled)
                            {
                                if (isInstall) {
                                    Files.move(newScript.toPath(), destination);
                                } 
                                else {                                
                                    if(uninstall_failure_backup) {  // Copy Existing Update Manager Script from NewPatch ZIP to be used when UpdateManagerScript is reverted back to what was before Installation Started.
                                        Path checkPointDestination = Paths.get(umCheckPoint.toString(), updMgr);
                                        LOG.log(Level.INFO, "Creating checkPointDestination directories :: {0}", checkPointDestination.getParent().toFile().mkdirs());
                                        // This copy has no REPLACE_EXISTING, so a script already
                                        // present in the checkpoint makes the whole method return
                                        // false.
                                        Files.copy(newScript.toPath(), checkPointDestination);
                                    }
                                    Files.move(oldScript.toPath(), destNew);
                                    // After the old script is parked as destNew, the newDir copy
                                    // is deleted so the rename below can take its name.
                                    Files.deleteIfExists(newScript.toPath());
                                }
                            } 
                            else { // if restart is false Move Both from and to location.
                                Files.move(newScript.toPath(), destination);
                                Files.move(oldScript.toPath(), destNew); 
                            }
            
                            // renameTo reports failure only through its boolean, so it is
                            // converted into an IOException and the method returns false.
                            if ((!isInstall || !isRestartEnabled) && !destNew.toFile().renameTo(newScript)) 
                            {
                                throw new IOException("The destination " + destNew + " is not renamed to source " + newScript + ".");
                            }
            
                            // Only without restart is the "_new" file in oldDir renamed back over
                            // the old script, which completes the two-way swap.
                            if ((!isRestartEnabled) && (!destination.toFile().renameTo(oldScript))) 
                            {
                                throw new IOException("The destination " + destination + " is not renamed to source " + oldScript + ".");
                            }
                        }                                   
                    } 
                    else if(!Files.exists(oldScript.toPath()) && Files.exists(newScript.toPath())) {
                        boolean isBackupTaken = false;
                        if(uninstall_failure_backup) {  // Copy Existing Update Manager Script from NewPatch ZIP to be used when UpdateManagerScript is reverted back to what was before Installation Started.
                            Path checkPointDestination = Paths.get(umCheckPoint.toString(), updMgr);
                            LOG.log(Level.INFO, "Creating checkPointDestination directories :: {0}", checkPointDestination.getParent().toFile().mkdirs());
                            Files.copy(newScript.toPath(), checkPointDestination);
                            isBackupTaken = true;
                        }
                        Files.deleteIfExists(oldScript.toPath());
                        LOG.log(Level.INFO, "Deleted destination file if exists before script movement to avoid FileAlreadyExists exception:: {0}", oldScript.toPath());
                        Files.move(newScript.toPath(), oldScript.toPath());
                        if(isBackupTaken) {
                            Files.deleteIfExists(oldScript.toPath()); // this file was only moved in to take the backup, so remove it again.
                        }
                    }
                    
                }
            } 
            else 
            {
                return false;
            }

            return true;
        } 
        catch (IOException e) 
        {
            LOG.log(Level.SEVERE, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Entries come from the comma-separated props "um.bat" and "um.sh", defaulting to
     * bin/UpdateManager.bat and bin/UpdateManager.sh. Only blank entries are dropped; others are
     * used untrimmed. On Linux, "bin/UpdateManager.sh,bin/a.sh" yields both relative paths
     * whenever their checksums differ between the two directories.
     */
    private List<String> getUpdatedUMScripts(String oldDir, String newDir, Properties props)
    {
        List<String> updatedUMScripts = new ArrayList<>();
        List<String> updateManagerScripts = new ArrayList<>();

        updateManagerScripts.addAll(Arrays.asList(props.getProperty("um.bat", "bin/UpdateManager.bat").split(",")));
        updateManagerScripts.addAll(Arrays.asList(props.getProperty("um.sh", "bin/UpdateManager.sh").split(",")));

        for (String updMgr : updateManagerScripts)
        {
            if (updMgr != null && !updMgr.trim().isEmpty()) {

                boolean IS_WINDOWS = OSCheckUtil.isWindowsPlatform();

                // Scripts for the other platform are skipped: .sh on Windows and .bat elsewhere.
                if ((updMgr.endsWith(".sh") && IS_WINDOWS) || (updMgr.endsWith(".bat") && !IS_WINDOWS))
                {
                    continue;
                }
                if (IS_WINDOWS)
                {
                    // The returned names keep backslashes on Windows, and
                    // replaceUpdateManagerScripts resolves them unchanged.
                    updMgr = updMgr.replace('/', '\\');
                }

                File oldScript = Paths.get(oldDir, updMgr).toFile(); 
                File newScript = Paths.get(newDir, updMgr).toFile();
                if (Files.exists(oldScript.toPath()) && Files.exists(newScript.toPath())) 
                {
                    String oldCheckSum = FileUtil.getSHA512Checksum(oldScript);
                    String newCheckSum = FileUtil.getSHA512Checksum(newScript);

                    // A null checksum from either file leaves the script out of the list instead
                    // of failing.
                    if (oldCheckSum != null && newCheckSum != null && !oldCheckSum.equals(newCheckSum))
                    {
                        updatedUMScripts.add(updMgr);
                    }           
                } 
                // Scripts missing from the current server are added, except UpdateManager.sh and UpdateManager.bat.
                else if(!Files.exists(oldScript.toPath()) && Files.exists(newScript.toPath()) && !(oldScript.getName().equals("UpdateManager.sh") || oldScript.getName().equals("UpdateManager.bat")))
                {
                    updatedUMScripts.add(updMgr);
                }
            }
        }
        return updatedUMScripts;
    }

    /**
     * Returns "-1" when UpgradeHelper has no getSemanticUMVersion, and that value feeds the
     * "2.17.0" comparison in install.
     */
    private static String getExistingUMVersion(Properties props)
    {
        try
        {
            return UpgradeHelper.getSemanticUMVersion(UpgradeHelper.getExistingUMInstallerJarPath(props).toPath());
        }
        catch (NoSuchMethodError noSuchMethodError)
        {
            LOG.log(Level.WARNING, "Method UpgradeHelper.getSemanticUMVersion not found. Hence assuming an older version.");
            return "-1";
        }
    }

    /**
     * Empty extension point, called with the relaunch command just before it is executed.
     * Subclasses can add options to the list in place.
     */
    protected void appendAdditionalOptionsToInvokePPM(List<String> commandList, Properties props)
    {

    }

    /**
     * Skips everything when <home>/jre is not a directory. For example,
     * <backup>/PreInstall/jre/lib/security/local_policy.jar is copied to
     * <home>/jre/lib/security/local_policy.jar only if that backup file exists.
     */
    protected void copyJCEJars(String homeDir, String backUpDir)
    {
        Path jrePath = Paths.get(homeDir, "jre");
        if (!jrePath.toFile().isDirectory())
        {
            LOG.info("Since jre folder not exists, excluding jce jar files copy.");
            return;
        }

        String[] jarNames = { "local_policy.jar", "US_export_policy.jar" };
        String jarPath = Paths.get("jre", "lib", "security").toString();

        for (String jarName : jarNames)
        {
            Path backupJarPath = Paths.get(backUpDir, "PreInstall", jarPath, jarName);
            if (backupJarPath.toFile().exists())
            {
                Path newPath = Paths.get(homeDir, jarPath, jarName);
                LOG.log(Level.INFO, "Going to copy \"{0}\" to \"{1}\".", new Object[] { backupJarPath.toString(), newPath.toString() });
                FileUtil.copyFile(backupJarPath.toFile(), newPath.toFile());
            }
        }
    }

    /**
     * Reverses install using the PreInstall backup, or the checkpoint/um copy once it exists. It
     * may end by restarting, and it returns 1 unless a copy or script swap fails.
     */
    @Override
    public int revert(Properties props)
    {
        String serverHome = props.getProperty("home");
        boolean unInstallSupported;
		unInstallSupported = UpgradeHelper.isUnInstallRestoreSupported();
        String patchBackupDir = UpgradeHelper.getPatchBackupDir(props);
        Path preInstallDir = Paths.get(patchBackupDir, "PreInstall");
        Path umCheckPoint = Paths.get(preInstallDir.toString(), "checkpoint", "um");  // If uninstall is triggered and there is failure Update Manager is reverted back to what it was before installation started.
        // Once a checkpoint exists it becomes the source of scripts, and its lib folder becomes
        // the source of the installer jar.
        preInstallDir = Files.exists(umCheckPoint)? umCheckPoint : preInstallDir; 
        Path patchBackUpDirPath = Paths.get(patchBackupDir);
        Path umCheckPointLib = Paths.get(umCheckPoint.toString(), "lib");
        Path umJarBackUpFullPath = Files.exists(umCheckPoint) ? umCheckPointLib : patchBackUpDirPath.resolve("PreInstall").resolve("lib");
        umJarBackUpFullPath = umJarBackUpFullPath.resolve("AdventNetUpdateManagerInstaller.jar");
        // The jar target is resolved here from the original home value, before serverHome may be
        // reassigned below. The restored jar is always written as the "_new" name, not over the
        // running jar.
        Path ppmJarLocationFullPath = Paths.get(serverHome + File.separator + "lib" + File.separator + "AdventNetUpdateManagerInstaller.jar_new");

        if(unInstallSupported && Files.exists(umCheckPoint)) {
            // With a checkpoint present and uninstall supported, the roles swap: server home
            // becomes the old side and the checkpoint the new side for both the comparison and the
            // replacement.
            preInstallDir = Paths.get(serverHome); //    Only for undoing a revert. Dont use this code in anyother flow.
            serverHome = umCheckPoint.toString(); //     Only for undoing a revert. Dont use this code in anyother flow.
        }
        // The script list is computed before the checkpoint is created, so on a first uninstall it
        // compares PreInstall with the server home.
        List<String> updatedUMScripts = getUpdatedUMScripts(preInstallDir.toString(), serverHome, props);
        props.setProperty("isInstall", String.valueOf(false));
        
        // First uninstall with restore support: creates checkpoint/um and sets
        // uninstall_failure_backup before replaceUpdateManagerScripts runs, so each swapped script
        // is also copied into the checkpoint. The jar backup is copied without REPLACE_EXISTING,
        // and an IOException returns 9.
        if(unInstallSupported && !(Files.exists(umCheckPoint)))      // If Checkpoint not present create checkpoint.
        {            
            LOG.log(Level.INFO, "Creating UM CheckPoint directories :: {0}", umCheckPoint.toFile().mkdirs());  
            props.setProperty("uninstall_failure_backup", String.valueOf(true));
            if(umJarBackUpFullPath.toFile().exists()) {
                try{
                    LOG.log(Level.INFO, "Creating UM CheckPoint directories :: {0}", umCheckPointLib.toFile().mkdirs());
                    Files.copy(umJarBackUpFullPath, Paths.get(umCheckPoint.toString(), "lib", "AdventNetUpdateManagerInstaller.jar"));
                }
                catch(IOException e) 
                {
                    return 9;
                }
            }
        }
        // isInstall=false was set above, so each differing script is moved from the backup side
        // into the server-home side.
        if (!updatedUMScripts.isEmpty() && !replaceUpdateManagerScripts(preInstallDir.toString(), serverHome, updatedUMScripts, props))     // replaces updateManagerScripts after restoring
        {
            return 9;
        }
        boolean isUMJarReplaced = false;
        // Any exception while restoring the jar returns 9. isUMJarReplaced feeds the restart
        // decision below.
        if(Files.exists(umJarBackUpFullPath)) {
            LOG.log(Level.INFO, "Reverting AdventNetUpdateManagerInstaller jar with the backup copy from Patch directory only if edition mismatch occurs.");
            try{
                Files.copy(umJarBackUpFullPath,ppmJarLocationFullPath,  StandardCopyOption.REPLACE_EXISTING);
                isUMJarReplaced = true;
            }catch(Exception e){
                return 9;
            }
        }

        String revertUMJRECheckPoint = props.getProperty("revertUMJRECheckpoint", "false");

        // A restart happens only if revertUMJRECheckpoint is not "true", restart is enabled, and a
        // script or the jar was actually replaced. Before restarting, the current class and
        // patchversion (as revertVersion) are recorded in props.
        if(!Boolean.parseBoolean(revertUMJRECheckPoint)  && UpgradeHelper.isRestartEnabled(props) && (!updatedUMScripts.isEmpty() || isUMJarReplaced)) // Invoke second jvm to revert the UM scripts and AdventNetUpdateManagerInstaller.jar with the backup from PatchFolder if it is modified.
        {
            props.setProperty("alreadyCompletedClassName", UpdateManager.getUpdateState().getCurrentPrePostClassInProgress());
            props.setProperty("revertVersion",props.getProperty("patchversion"));
            UpgradeHelper.restart(props);
        }
        return 1;
    }

    @Override
    public String getErrorMsg()
    {
        // The same fixed message is returned for every failure code of this hook.
        return "Error Occured";
    }

    @Override
    public Object[] getFilesToModify()
    {
        // Returning null and false below means this hook lists no files to modify and asks for no
        // file backup; it keeps its own copies under PreInstall.
        return null;
    }

    @Override
    public boolean isFilesToBeBackedUp()
    {
        return false;
    }

}

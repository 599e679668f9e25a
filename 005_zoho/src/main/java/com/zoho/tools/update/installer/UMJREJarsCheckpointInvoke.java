/*
 * On revert, undoes the jar-folder, JRE and update-manager steps a patch applied before a restart,
 * then restarts the update manager with the UM/JRE checkpoint handler. apply builds its own
 * property set from the patch XML data through addCommonProps. It runs the JarsPreInvoke,
 * JREUpdator and UMPreInvoke reverts in that order, each only when its StateKeeper marker or JRE
 * backup shows the step ran. Around each step it clears staged _new/_old copies and the matching
 * checkpoint folder. In any mode, when any marker is present, it cleans up the running patch info
 * and chooses the restart mode from failure and shutdown flags.
 */
package com.zoho.tools.update.installer;

import com.adventnet.tools.update.PatchesInfoHolder;
import com.adventnet.tools.update.UpdateData;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.XmlData;
import com.adventnet.tools.update.installer.PatchApplyStates;
import com.adventnet.tools.update.installer.PatchStateTracker;
import com.adventnet.tools.update.installer.RestartUM;
import com.adventnet.tools.update.installer.RunningPatchInfo;
import com.adventnet.tools.update.installer.UpdateManager;
import com.zoho.tools.util.FileUtil;
import com.zoho.update.checkpoint.MigrationResult;
import com.zoho.update.checkpoint.handler.UMAndJREHandler;
import com.zoho.update.state.StateKeeper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JDialog;

public final class UMJREJarsCheckpointInvoke {

    private static final Logger LOG=Logger.getLogger(UMJREJarsCheckpointInvoke.class.getName());

    /**
     * Returns FAILURE when a revert step does not return 1, and SUCCESS otherwise; IOExceptions
     * from deletions are rethrown unchecked.
     */
    public MigrationResult apply(String mode,Properties props){
        XmlData xmlData = UpdateManagerUtil.getXmlData();
        String patchVersion = "";
        String context = UpdateManager.getSubProductName(UpdateManager.getUpdateConfPath());
        if (xmlData != null) {
            patchVersion = xmlData.getPatchVersion();
        }
        // The directory <home>/Patch/<patchVersion>/<context> holds the checkpoint folders removed
        // below; a jre_old inside it shows JRE work was done.
        Path backupDir = Paths.get(UpdateManagerUtil.getHomeDirectory(), "Patch", patchVersion, context);
        boolean isJREBackupExists = Files.exists(Paths.get(backupDir.toString(), "jre_old"));
        LOG.log(Level.INFO, "Is JRE Backup Exists :: {0}", isJREBackupExists);
        LOG.log(Level.INFO, "Backup Dir Path :: {0}", backupDir);
        Properties properties = new Properties();
        if (xmlData != null) {
            addCommonProps(properties,xmlData,context);
        }
        // All three revert steps share this one copy, so props set by one step, such as isInstall
        // and markForRestart from JarsPreInvoke, are visible to the next.
        Properties clonedProps = new Properties();
        clonedProps.putAll(properties);
        if(mode.equals("revert")){
            if (StateKeeper.isSet("JARSPREINVOKE_EXECUTED")) {
                // Stale copies are deleted first: a leftover _new without _old would make
                // JarsPreInvoke.revert just drop _new, and an old _old would hide that the patch
                // introduced a folder.
                if(clonedProps !=null && clonedProps.containsKey("upgrade.jars.folders")){
                    List<Path> foldersList = Arrays.stream(clonedProps.getProperty("upgrade.jars.folders").split(",")).map(s->Paths.get(UpdateManagerUtil.getHomeDirectory(),s)).collect(Collectors.toList());
                    for(Path folder : foldersList){
                        try {
                            FileUtil.deleteFiles(new String [] {folder+"_new"});
                            FileUtil.deleteFiles(new String [] {folder+"_old"});
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
                // clonedProps carries revertUMJRECheckpoint=true, so JarsPreInvoke.revert does not
                // restart on its own; the restart is decided below.
                if (new JarsPreInvoke().revert(clonedProps) != 1) {
                    LOG.log(Level.INFO, "JarsPreInvoke Revert failed.");
                    return MigrationResult.FAILURE;
                }
                try {
                    // Removing the jar snapshot after a successful revert means a later revert
                    // snapshots the home folders afresh.
                    FileUtil.deleteFiles(new String [] {Paths.get(UpdateManagerUtil.getHomeDirectory(), "Patch", patchVersion, context,"PreInstall", "checkpoint", "jars").toString()});
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            // The JRE follows the same pattern: clear staged copies, revert, then drop its
            // checkpoint folder.
            if (isJREBackupExists) {
                try {
                    FileUtil.deleteFiles(new String [] {Paths.get(UpdateManagerUtil.getHomeDirectory(), "jre_new").toString()});
                    FileUtil.deleteFiles(new String [] {Paths.get(UpdateManagerUtil.getHomeDirectory(), "jre_old").toString()});
                } catch (IOException exception) {
                    throw new RuntimeException(exception);
                }
                if(new JREUpdator().revert(clonedProps) != 1){
                    LOG.log(Level.INFO, "JREUpdator Revert failed.");
                    return MigrationResult.FAILURE;
                }
                try {
                    FileUtil.deleteFiles(new String [] {Paths.get(UpdateManagerUtil.getHomeDirectory(), "Patch", patchVersion, context,"PreInstall", "checkpoint", "jre").toString()});
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            // The UM step is reverted last; the um checkpoint folder is removed afterwards whether
            // or not this step ran.
            if (StateKeeper.isSet("UMPREINVOKE_EXECUTED") && new UMPreInvoke().revert(clonedProps) != 1) {
                LOG.log(Level.INFO, "UMPreInvoke Revert failed.");
                return MigrationResult.FAILURE;
            }
            try {
                FileUtil.deleteFiles(new String[]{Paths.get(UpdateManagerUtil.getHomeDirectory(), "Patch", patchVersion, context,"PreInstall", "checkpoint", "um").toString()});
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        // Runs in every mode, so a non-revert call still restarts when any step left its marker.
        if(StateKeeper.isSet("UMPREINVOKE_EXECUTED") || StateKeeper.isSet("JARSPREINVOKE_EXECUTED") || isJREBackupExists){
            try {
                // A cleanup failure is only logged; the restart still follows.
                PatchStateTracker.getInstance().getRunningPatchInfo().cleanUp(Paths.get(UpdateManagerUtil.getHomeDirectory(), "Patch", patchVersion, context));
            } catch (IOException e) {
                Logger.getLogger(UMJREJarsCheckpointInvoke.class.getName()).log(Level.SEVERE, e.getMessage(), e);
            }
            boolean isInstallFailure = Boolean.parseBoolean(System.getProperty("FAILURE_REVERT_ABSOLUTE", "false"));
            Set<String> handlers = new HashSet<>();
            handlers.add(UMAndJREHandler.class.getName());
            if(isInstallFailure || StateKeeper.isSet("FILE_CHANGES_REVERT_STARTED")){
                //Restart in install mode with an absolute failure revert
                RestartUM.restart(RunningPatchInfo.newInstance(EnumSet.of(PatchApplyStates.NONE),"","FAILURE_REVERT_ABSOLUTE","install",null,"","",200,handlers));
            } else {
                if(StateKeeper.isSet("CHECKPOINT_RESTORATION_ABRUPT_SHUTDOWN")){
                    //Checkpoint restoration was cut short: restart in install mode
                    RestartUM.restart(RunningPatchInfo.newInstance(EnumSet.of(PatchApplyStates.NONE),null,null,"install",null,null,null,-1,handlers));
                } else {
                    //Otherwise restart in revert mode for this patch version
                    RestartUM.restart(RunningPatchInfo.newInstance(EnumSet.of(PatchApplyStates.NONE),null,null,"revert",patchVersion,null,null,-1,handlers));
                }
            }
        }
        return MigrationResult.SUCCESS;
    }

    /**
     * Reads the current sub-product's pre-install array in groups of four, taking the fourth
     * element of each group as that entry's Properties; when several entries define a key, the
     * last one wins.
     */
    private void addCommonProps(Properties popProps, XmlData xmlData, String context){
        Object[] preArr = ((UpdateData) xmlData.getContextTable().get(UpdateManager.getSubProductName(UpdateManager.getUpdateConfPath()))).getPreInstallArray();
        if(preArr != null && preArr.length != 0) {
            for (int i = 0; i < preArr.length; i += 4) {
                Properties props = (Properties) preArr[i + 3];
                if (props != null) {
                    if (props.containsKey("um.bat"))
                        popProps.setProperty("um.bat", props.getProperty("um.bat"));//NO I18n
                    if (props.containsKey("um.sh"))
                        popProps.setProperty("um.sh", props.getProperty("um.sh"));//NO I18n
                    if (props.containsKey("expected_version"))
                        popProps.setProperty("expected_version", props.getProperty("expected_version"));//NO I18n
                    if (props.containsKey("upgrade.jars.folders"))
                        popProps.setProperty("upgrade.jars.folders", props.getProperty("upgrade.jars.folders"));//NO I18n
                }
            }
        }
        popProps.put("product", xmlData.getProductName());//NO I18N
        popProps.put("version", UpdateManager.getProductVersion(UpdateManager.getUpdateConfPath()));//NO I18N
        popProps.put("home", UpdateManagerUtil.getHomeDirectory());//NO I18N
        // This holds isGUI as "true" or "false", not an install or revert mode.
        popProps.put("mode", String.valueOf(UpdateManager.isGUI()));//NO I18N
        popProps.put("patchversion", xmlData.getPatchVersion());//NO I18n
        popProps.put("context", context);//NO I18n
        popProps.put("checkpointInvocation","true");//NO I18n
        // This flag stops JarsPreInvoke.revert from restarting by itself.
        popProps.put("revertUMJRECheckpoint","true");//NO I18n
        JDialog jd;
        if ((jd = UpdateManagerUtil.getParent()) != null) {
            popProps.put("parentDialog", jd);//NO I18N
        }
        String location = UpdateManager.getPatchPath();//NO I18N
        // Decided from the file name of the patch path alone.
        boolean isHotSwappablePatch = PatchesInfoHolder.isHotSwappablePatch((new File(location)).getName());
        if (isHotSwappablePatch) {
            popProps.put("isHotSwappablePatch", "true");//NO I18N
        }
    }
}

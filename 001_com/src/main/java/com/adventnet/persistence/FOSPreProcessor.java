/*
 * Runs before and after an update on a failover (FOS) setup. install, once update-manager setup
 * and FOS initialization are done, finishes any pending file replication from the peer and records
 * this node's serving time. revert restores the replication batch file, pushes the reverted files
 * to the peer node when the patch folder holds a pushChanges.txt marker, and writes the current
 * build number for both nodes. Both methods stop the database in a finally block. Each returns 1
 * on success or when FOS is disabled, and 9 when any step, including stopping the database,
 * throws.
 */
package com.adventnet.persistence;

import com.adventnet.mfw.VersionHandler;
import com.adventnet.persistence.fos.DBUtil;
import com.adventnet.persistence.fos.FOS;
import com.adventnet.persistence.fos.FOSUtil;
import com.adventnet.persistence.fos.filereplication.FileReplicationHandler;
import com.adventnet.tools.update.PrePostProcessInterface;
import com.zoho.framework.utils.FileUtils;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FOSPreProcessor implements PrePostProcessInterface {

    private static final Logger LOGGER = Logger.getLogger(FOSPreProcessor.class.getName());

    /**
     * Result codes: 1 when FOS is disabled or all steps finish, 9 when anything throws. The early
     * return still passes through the finally block, so stopDB runs on every path.
     */
    @Override
    public int install(Properties props) {
        
        LOGGER.info("Entering FOSPreProcessor");
        int returnValue = 0;
        try {
            if (!FOS.isEnabled()) {
                LOGGER.info("FOS is not enabled in the current system. Hence skipping the handling");
                return 1;
            }
            LOGGER.info("Initializing mickey");
            UpdateManagerUtil.initializeForInstall(props);
            LOGGER.info("Initializing mickey Completed");

            FOS fos = new FOS();
            fos.initialize();

            // Pending replication is completed only when replication is configured and this node
            // was not the last one serving; otherwise the step is only logged.
            if (fos.getFOSConfig().replicationEnabled() && !fos.isLastServingNode()) {
                LOGGER.log(Level.INFO, "completing pending replication process begin");
                // The handler class is named in the FOS config and built by reflection, so it
                // needs a public no-argument constructor. A missing or wrong class lands in the
                // catch block and yields 9.
                FileReplicationHandler replHandler = (FileReplicationHandler) Class.forName(fos.getFOSConfig().ReplicationHandler()).newInstance();
                replHandler.initialize(fos.getFOSConfig(), fos.getFOSConfig().replConf());
                replHandler.completePendingReplication();
                // Serving time is updated only after completePendingReplication returns without
                // throwing.
                DBUtil.updateServingTime(fos.getFOSConfig().ipaddr());
            } else {
                LOGGER.log(Level.INFO, "Complete pending replication skipped");
            }
            // Reached only when every step above succeeded, so 1 here means success.
            returnValue = 1;
        } catch (Exception exp) {
            exp.printStackTrace();
            returnValue = 9;
        } finally {
            // stopDB runs whatever happened above; if it throws, the result becomes 9 even after a
            // success.
            try {
                PersistenceInitializer.stopDB();
            } catch (Exception exp) {
                exp.printStackTrace();
                returnValue = 9;
            }
        }
        LOGGER.info("Returing from FOSPreProcessor");
        return returnValue;
    }

    /**
     * Does nothing but stop the database when FOS is disabled. Otherwise the order is: restore the
     * batch file, push the changes, then update build numbers; any exception aborts the remaining
     * steps and yields 9.
     */
    @Override
    public int revert(Properties props) {
        LOGGER.info("Entering revert in FOSPreProcessor");
        int returnVal = 0;
        try {
            if (FOS.isEnabled()) {
                LOGGER.info("Initializing mickey for FOS revert in Preprocessor");
                UpdateManagerUtil.initializeForRevert(props);
                String peerIP;
                FOS fos = new FOS();
                fos.initialize();
                // The peer address is used three ways: as the share host, as the push target and
                // as the second row whose build number is reset.
                peerIP = fos.getOtherNode();
                LOGGER.log(Level.INFO, "Peer ip obtained {0}", new Object[]{peerIP});
                FOSMigrationUtil.loadPPMFileList(props);
                // Only when the patch's file list includes the tools copy is
                // bin/ReplicateFiles.bat overwritten with it.
                if (FOSMigrationUtil.isExistInPPM("tools/fos/bin/ReplicateFiles.bat")) { //No I18N
                    LOGGER.info("Revering new replicatefiles.bat back to original");
                    Path sourcePath = Paths.get(UpdateManagerUtil.getServerDir(), "tools", "fos", "bin", "ReplicateFiles.bat");
                    Path destPath = Paths.get(UpdateManagerUtil.getServerDir(), "bin", "ReplicateFiles.bat"); // No I18N
                    FileUtils.copyFile(sourcePath.toFile(), destPath.toFile());
                    LOGGER.info("Replication bat file reverted successfully");
                }
                // pushChanges.txt under Patch/<patch version> is both the switch for pushing and
                // the source of the push settings (remoteInstallationDir, toExclude,
                // toExcludeFiles).
                Path patchFolder = Paths.get(UpdateManagerUtil.getServerDir(), "Patch", UpdateManagerUtil.getPatchVersion());
                Path mirrorTouchFilePath = Paths.get(patchFolder.toString(), "pushChanges.txt");
                File mirrorTouchFile = mirrorTouchFilePath.toFile();

                // PUSHING CHANGES ONLY IF MIRROR TOUCH FILEE EXIXTS
                if (mirrorTouchFile.exists()) {
                    Path jre_migrated_file_location = Paths.get(UpdateManagerUtil.getBackUpDir(), "jre_migrated");
                    File jre_migrated_file = jre_migrated_file_location.toFile();
                    String serverHome = props.getProperty("home");
                    Path change_to_old_jre_file_location = Paths.get(serverHome, "use_old_jre");
                    File change_to_old_jre_file = change_to_old_jre_file_location.toFile();
                    // A jre_migrated file in the backup directory triggers a use_old_jre marker in
                    // the server home. The marker exists only while the push runs and is removed
                    // in the inner finally block.
                    if (jre_migrated_file.exists()) {
                        LOGGER.log(Level.INFO, "Creating {0} file for jre handling with FOS", new Object[]{change_to_old_jre_file});
                        change_to_old_jre_file.createNewFile();
                    }

                    Properties mirrorProps = FileUtils.readPropertyFile(mirrorTouchFile);

                    Path fosConfPath;
                    // The fos.conf.file setting gives a path relative to the server directory;
                    // without it conf/fos.conf is read.
                    if (PersistenceInitializer.getConfigurationValue("fos.conf.file") != null) {
                        fosConfPath = Paths.get(UpdateManagerUtil.getServerDir(),
                                PersistenceInitializer.getConfigurationValue("fos.conf.file"));
                    } else {
                        fosConfPath = Paths.get(UpdateManagerUtil.getServerDir(),
                                "conf", "fos.conf"); //No I18N
                    }

                    LOGGER.info("Loading fos conf");
                    Properties fosProps = FileUtils.readPropertyFile(fosConfPath.toFile());
                    fosProps.getProperty("repl.remoteinstallationDir");
                    Boolean useCredentials = Boolean.valueOf(fosProps.getProperty("repl.usecredentials", "false"));

                    List<String> netuseSuffix = null;
                    // With repl.usecredentials=true, the peer share is mapped with net use before
                    // the push and unmapped afterwards; with the default false, no share command
                    // runs.
                    if (useCredentials) {
                        String shareName = fosProps.getProperty("repl.sharename");
                        String userName = fosProps.getProperty("repl.username");
                        String password = fosProps.getProperty("repl.password");
                        password = "\"" + FOSMigrationUtil.sanitizeCredential(password) + "\""; //No I18N
                        // The user name, peer address and share name are checked before the
                        // command is built; any failure throws before anything is mapped.
                        if (!FOSMigrationUtil.validateCredential(userName)
                                || !FOSMigrationUtil.validateCredential(peerIP) || !FOSMigrationUtil.validateCredential(shareName)) {
                            throw new Exception("userName or machine name or share name has invalid characters"); //No I18N
                        }
                        // For example, peer node2, share data and user admin give: net use
                        // \\node2\data /user:admin "<sanitized password>".
                        List<String> netusePrefix = Arrays.asList("net", "use", "\\\\" + peerIP + "\\" + shareName, "/user:" + userName, password);
                        // The same share target with /d removes the mapping; it runs in the
                        // finally block below.
                        netuseSuffix = Arrays.asList("net", "use", "\\\\" + peerIP + "\\" + shareName, "/d"); //No I18N
                        UpdateManagerUtil.executeCommand(netusePrefix, null, null, false, true, Arrays.asList(password));
                    }
                    Path syncPatchDirPath = Paths.get(UpdateManagerUtil.getServerDir(), "sync_patch_dir");
                    File syncPatchDir = syncPatchDirPath.toFile();
                    if (!syncPatchDir.exists()) {
                        LOGGER.info("creating sync_patch_dir touch file");
                        // The sync_patch_dir file exists only for the duration of the push and is
                        // deleted in the finally block.
                        syncPatchDir.createNewFile();
                    }
                    LOGGER.log(Level.INFO, "Pushing changes to remote node..mirror file properties :[{0}]", mirrorProps);
                    String serverDir = UpdateManagerUtil.getServerDir();
                    // Slashes become backslashes so that the prefix handed to getList is a Windows
                    // path; for example C:/app gives the prefix C:\app\.
                    serverDir = serverDir.replace("/", "\\");
                    List<String> toExclude = FOSUtil.getList(serverDir + "\\",
                            mirrorProps.getProperty("toExclude"));
                    List<String> toExcludeFiles = FOSUtil.getList(serverDir + "\\",
                            mirrorProps.getProperty("toExcludeFiles"));
                    // The finally block removes the touch file, the share mapping and the JRE
                    // marker even when pushChanges throws. The exception still reaches the outer
                    // catch and gives 9.
                    try {
                        FOSMigrationUtil.pushChanges(peerIP, mirrorProps.getProperty("remoteInstallationDir"), "", toExclude, toExcludeFiles);
                    } finally {
                        LOGGER.info("deleting sync_patch_dir touch file");
                        syncPatchDir.delete();
                        if (useCredentials) {
                            UpdateManagerUtil.executeCommand(netuseSuffix, null, null);
                        }
                        if (change_to_old_jre_file.exists()) {
                            LOGGER.log(Level.INFO, "Deleting {0} file for jre handling with FOS", new Object[]{change_to_old_jre_file});
                            change_to_old_jre_file.delete();
                        }
                    }

                } else {
                    LOGGER.info("pushChanges.txt not found. "
                            + "Hence skip pushing the reverted changes to remote node"); //No I18N
                }
                //Reverting build number
                LOGGER.info("Reverting build Number");
                // A versionHandler property passed in wins over the VersionHandler configuration
                // value. With neither set, the exception below makes revert return 9 before any
                // build number is written.
                String versionHandlerClass = props.getProperty("versionHandler") != null ? props.getProperty("versionHandler") : PersistenceInitializer.getConfigurationValue("VersionHandler");
                VersionHandler handler;
                if (versionHandlerClass == null) {
                    throw new IllegalArgumentException("PPM cannot be applied without Version Handler class when fos is enabled"); //No I18N
                }
                handler = (VersionHandler) Class.forName(versionHandlerClass).newInstance();
                // Both nodes get the same build number, the one the handler reports as current
                // after the revert.
                DBUtil.updateBuildNumber(fos.getFOSConfig().ipaddr(), handler.getCurrentBuildNumber());
                LOGGER.info("Reverting build number for peer node");
                DBUtil.updateBuildNumber(peerIP, handler.getCurrentBuildNumber());
                UpdateManagerUtil.updateStatus(7);
            }
            returnVal = 1;
        } catch (Exception e) {
            e.printStackTrace();
            returnVal = 9;
        } finally {
            try {
                PersistenceInitializer.stopDB();
            } catch (Exception exp) {
                exp.printStackTrace();
                returnVal = 9;
            }
        }
        LOGGER.info("Exiting revert in FOSPreProcessor");
        return returnVal;
    }

    /**
     * getErrorMsg, getFilesToModify and isFilesToBeBackedUp supply fixed answers: null, null and
     * false.
     */
    @Override
    public String getErrorMsg() {
        return null;
    }

    @Override
    public Object[] getFilesToModify() {
        return null;
    }

    @Override
    public boolean isFilesToBeBackedUp() {
        return false;
    }

}

/*
 * Stages replacements for a set of library folders during a patch and undoes them on revert; the
 * folders default to lib/fips and lib/os-utils. install compares each home folder with its copy
 * under <backup>/PreInstall. For each folder that differs, it backs up the home copy and stages
 * the new content as <folder>_new. It then records a checkpoint and either runs a re-invoke
 * command in a new process and halts, or restarts the update manager. revert walks the same folder
 * list, may first snapshot the current folders into a checkpoint, restores the patch backup as
 * <folder>_old, and removes folders the patch introduced, restarting only when needed. Both
 * directions pass state through the shared props, chiefly isInstall, which upgrade reads, and
 * markForRestart, which upgrade sets.
 */
package com.zoho.tools.update.installer;

import com.adventnet.tools.update.PrePostProcessInterface;
import com.adventnet.tools.update.installer.UpdateManager;
import com.zoho.tools.util.FileUtil;
import com.zoho.update.checkpoint.CheckpointUtil;
import com.zoho.update.checkpoint.handler.UMAndJREHandler;
import com.zoho.update.state.StateKeeper;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * install and revert return 1 on success and 9 as soon as upgrade throws an IOException for any
 * folder.
 */
public class JarsPreInvoke implements PrePostProcessInterface {

    private static final Logger LOG=Logger.getLogger(JarsPreInvoke.class.getName()); 
    
    public int install(Properties props){
        String homeDir = props.getProperty("home");
        String patchBackupDirectory = UpgradeHelper.getPatchBackupDir(props);
        boolean isInstallerJarModified = UpgradeHelper.isInstallerJarModified(props);
        // upgrade reads isInstall from props to choose its direction, so it must be set before the
        // folder loop.
        props.setProperty("isInstall", "true");
        // Paths are relative to home and comma separated; entries are not trimmed, so a space
        // after a comma becomes part of the path.
        String[] folders = props.getProperty("upgrade.jars.folders", "lib/fips,lib/os-utils").split(",");
        for (String folder : folders) {
            try {
                LOG.log(Level.INFO,"Going to check upgrade folder {0} if diff exists",folder);
                upgrade(Paths.get(homeDir, folder).toFile(), Paths.get(patchBackupDirectory, "PreInstall", folder).toFile(), props);
            } catch (IOException e) {
                LOG.log(Level.SEVERE, e.getMessage(), e);
                // Stops at the first failing folder; folders handled before it keep their backups
                // and staged _new copies.
                return 9;
            }
        }
        // Re-invoke branch: some folders must be loaded by a fresh process and a plain restart is
        // disabled, so a separate process is started instead.
        if(!UpgradeHelper.getJarFoldersForLoading(props).isEmpty() && !UpgradeHelper.isRestartEnabled(props)){
            try {
                props.put("checkpointHandler", UMAndJREHandler.class.getName());
                CheckpointUtil.addCheckpointMeta(props);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            // The next process runs the newly delivered installer jar when this patch changed it,
            // otherwise the existing one; requireNonNull throws if no existing jar path is found.
            List<String> reInvokePatchInstallCommands = UpgradeHelper.getReInvokePatchInstallCommands(props,isInstallerJarModified? UpgradeHelper.getNewUMInstallerJarPath(): Objects.requireNonNull(UpgradeHelper.getExistingUMInstallerJarPath(props)).toPath(),null,this.getClass().getName());
            LOG.log(Level.INFO,"Command String before appending additional options :: {0}",reInvokePatchInstallCommands);
            appendAdditionalOptionsToInvokePPM(reInvokePatchInstallCommands, props);
            LOG.log(Level.INFO, "Going to execute :: {0}", reInvokePatchInstallCommands);
            int returnValue = UpgradeHelper.executeProcess(reInvokePatchInstallCommands, props);
            UpgradeHelper.halt(returnValue);
        } else {
            try {
                props.put("checkpointHandler", UMAndJREHandler.class.getName());
                CheckpointUtil.addCheckpointMeta(props);
                // Among the shown code, only this branch sets the marker, and
                // UMJREJarsCheckpointInvoke checks it to decide whether jar folders need
                // reverting.
                StateKeeper.set("JARSPREINVOKE_EXECUTED");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            props.setProperty("patch_apply_mode", "install");
            props.setProperty("alreadyCompletedClassName",UpdateManager.getUpdateState().getCurrentPrePostClassInProgress());
            UpgradeHelper.restart(props);
        }
        return 1;
    }

    public int revert(Properties props){
        String patchBackupDirectory = UpgradeHelper.getPatchBackupDir(props);
        String homeDir = props.getProperty("home");
        props.setProperty("isInstall", "false");
        // Reset so that only folders processed in this call can request a restart; upgrade only
        // ever writes true.
        props.setProperty("markForRestart", "false");
        Path preInstallDir = Paths.get(patchBackupDirectory, "PreInstall");
        Path source = Paths.get(homeDir);
        Path folderCheckPoint = Paths.get(preInstallDir.toString(), "checkpoint", "jars");
        String[] folders = props.getProperty("upgrade.jars.folders", "lib/fips,lib/os-utils").split(",");
        // Checked once before the loop. On a first revert, no jar checkpoint exists, so each
        // current home folder is snapshotted into checkpoint/jars. On a later revert, that
        // snapshot exists and becomes the source.
        boolean checkPointExists = Files.exists(folderCheckPoint);
        for (String folder : folders) {
            try {
                LOG.log(Level.INFO,"Going to revert folder :: {0}",folder);
                Path sourceDir = Paths.get(source.toString(), folder);
                if (UpgradeHelper.isUnInstallRestoreSupported()) {
                    if (!checkPointExists) {
                        if (Files.exists(sourceDir)) {
                            copyDirectory(sourceDir.toString(), Paths.get(folderCheckPoint.toString(), folder).toString());
                        }
                    } else {
                        // Reassigned inside the loop, but because checkPointExists is fixed, every
                        // folder gets the same choice.
                        preInstallDir = folderCheckPoint;
                    }
                }
                // In revert mode upgrade works on the second argument, the home folder. It
                // restores the patch backup beside it as <folder>_old and decides whether the
                // folder must go.
                upgrade(Paths.get(preInstallDir.toString(), folder).toFile(), sourceDir.toFile(), props);
            } catch (IOException e) {
                LOG.log(Level.SEVERE, e.getMessage(), e);
                return 9;
            }
        }
        // Restarts only when any folder that reached the end of upgrade asked for it,
        // restarts are enabled, and the caller is not the checkpoint revert, which restarts by
        // itself.
        if ((Boolean.parseBoolean(props.getProperty("markForRestart", "false")) && UpgradeHelper.isRestartEnabled(props) && !Boolean.parseBoolean(props.getProperty("revertUMJRECheckpoint","false")))) {
            props.setProperty("alreadyCompletedClassName",UpdateManager.getUpdateState().getCurrentPrePostClassInProgress());
            props.setProperty("revertVersion", props.getProperty("patchversion"));
            UpgradeHelper.restart(props);
        }
        return 1;
    }

    public String getErrorMsg(){
        return "Error Occurred";
    }

    public Object[] getFilesToModify(){
        return null;
    }

    public boolean isFilesToBeBackedUp(){
        return false;
    }
    
    /**
     * Extension point for subclasses to add arguments to the re-invoke command in place, before it
     * is logged and run; it does nothing here.
     */
    protected void appendAdditionalOptionsToInvokePPM(List<String> commandList, Properties props){
    
    }

    /**
     * For install, oldFile is the home folder and newFile is the PreInstall copy; for revert,
     * newFile is the home folder. markForRestart is written to props only when a change was staged
     * or a deletion scheduled.
     */
    private void upgrade(File oldFile, File newFile, Properties props) throws IOException{
        boolean isInstall = Boolean.parseBoolean(props.getProperty("isInstall", "true"));
        boolean markForRestart = false;
        if(isInstall){
            // fips is optional: with no fips in home, install takes no backup, and the revert
            // check below then finds no backup and skips it too.
            if(oldFile.getName().equals("fips") && !oldFile.exists())
                return;
        } else {
            // The backup location comes from replacing the home prefix with the patch backup dir,
            // so <home>/lib/fips maps to <backup>/lib/fips.
            if(newFile.getName().equals("fips") && !Files.exists(Paths.get(newFile.toPath().toString().replace(props.getProperty("home"), UpgradeHelper.getPatchBackupDir(props)))))
                return;
        }
        Path oldPath = oldFile.toPath();
        Path newPath = newFile.toPath();
        Path oldPath_new = Paths.get(oldPath + "_new");
        Path oldPath_delete = Paths.get(oldPath + "_delete");
        // On install, consumes a leftover <folder>_delete marker file written by the no-restart
        // branch below. It deletes the staged _new copy if present, otherwise the folder itself,
        // then removes the marker.
        if((Files.exists(oldPath_new) || Files.exists(oldPath)) && Files.exists(oldPath_delete) && oldPath_delete.toFile().isFile() && isInstall){
            if (oldPath_new.toFile().exists()) {
                LOG.log(Level.INFO, "Going to delete {0} as its not deleted already.", oldPath_new);
                FileUtil.deleteFiles(new String [] {oldPath_new.toString()});
            } else {
                LOG.log(Level.INFO, "Going to delete {0} as its not deleted already.", oldPath);
                FileUtil.deleteFiles(new String [] {oldPath.toString()});
            }
            Files.deleteIfExists(oldPath_delete);
        }

        // Install with a difference: copies the current home folder into the patch backup dir and
        // stages the new content as <folder>_new, without touching the home folder.
        if(isInstall && isFilesDifferent(oldPath.toFile(), newPath.toFile())){
            Path backup = Paths.get(oldPath.toString().replace(props.getProperty("home"), UpgradeHelper.getPatchBackupDir(props)));
            copy(oldPath, backup);
            copy(newPath, oldPath_new);
            markForRestart = true;
        } else {
            // This branch runs for every revert and also for an install whose folder is unchanged;
            // from here paths derive from newPath.
            Path backup = Paths.get(newPath.toString().replace(props.getProperty("home"), UpgradeHelper.getPatchBackupDir(props)));
            Path oldPath_old = Paths.get(newPath + "_old");
            oldPath_new = Paths.get(newPath + "_new");
            List<String> jarsForLoading = UpgradeHelper.getJarFoldersForLoading(props);
            // A _new with no _old means install staged a change that was never swapped in. Unless
            // the folder is on the load list, deleting _new is the whole revert.
            if(Files.exists(oldPath_new) && !Files.exists(oldPath_old) && !UpgradeHelper.isContains(oldPath_new.toString(), jarsForLoading)) {
                FileUtil.deleteFiles(new String[] {oldPath_new.toString()});
                return;
            }
            Files.exists(backup);
            // copy does nothing when the backup is absent, meaning the folder did not exist in
            // home before install; a missing _old afterwards marks a folder the patch introduced.
            copy(backup, oldPath_old);
            if (!UpgradeHelper.isRestartEnabled(props)) {
                // Without restart the folder cannot be removed now, so an empty <folder>_delete
                // marker file is created; the install-time block above consumes such markers.
                if ((!Files.exists(backup) && Files.exists(newPath)) || (Files.exists(oldPath_new) && UpgradeHelper.isContains(oldPath_new.toString(), jarsForLoading))) {
                    File touchDelete = Paths.get(newPath + "_delete").toFile();
                    LOG.log(Level.INFO,"Creating touch file for deleting the file/folder in direct uninstall case :: {0}",touchDelete.createNewFile());
                }
            } else if (Files.exists(newPath) && !Files.exists(oldPath_old)){
                LOG.log(Level.INFO, "Registering folder {0} to delete on exit.", newPath);
                markForRestart = true;
                Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                    try {
                        FileUtil.deleteFiles(new String[]{newPath.toString()});
                    } catch (IOException e) {
                        LOG.log(Level.SEVERE, e.getMessage(), e);
                    }
                }));
            }
        }
        // props is shared across folders, so a folder that asked for a restart keeps it set. The
        // early returns above leave the previous folder's value in place.
        if (markForRestart) {
            props.setProperty("markForRestart",String.valueOf(markForRestart));
        }
    }

    /**
     * A missing source is ignored. For a single file, mkdirs creates backupPath itself along with
     * its parents; REPLACE_EXISTING then lets Files.copy replace that empty directory with the
     * file.
     */
    private void copy(Path originalFile, Path backupPath) throws IOException {
        if(Files.exists(originalFile)) {
            if (Files.isDirectory(originalFile)) {
                copyDirectory(originalFile.toString(), backupPath.toString());
            } else {
                LOG.log(Level.INFO, "Creating directories for backup path {0} , if doesn't exits {1}",new Object[]{backupPath,backupPath.toFile().mkdirs()});
                Files.copy(originalFile, backupPath, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Files.copy is called without options, so a file already present at a target location throws
     * FileAlreadyExistsException and aborts the walk with an IOException.
     */
    private void copyDirectory(String sourceDirectoryLocation, String destinationDirectoryLocation) throws IOException {
        Path sourcePath = Paths.get(sourceDirectoryLocation);
        Path targetPath = Paths.get(destinationDirectoryLocation);

        Files.walkFileTree(sourcePath, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                // Create directory so empty directory also copied
                Files.createDirectories(targetPath.resolve(sourcePath.relativize(dir)));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                // Copy each file to the same relative location in the target
                Files.copy(file, targetPath.resolve(sourcePath.relativize(file)));
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * When both exist, two directories are compared recursively; any other pair, including a file
     * against a directory, is compared by SHA-512 checksum. Otherwise only "old missing, new
     * present" counts: old absent and new present gives true, while old present and new absent
     * gives false.
     */
    private boolean isFilesDifferent(File oldFile, File newFile) {
        if(oldFile.exists() && newFile.exists()){
            if(oldFile.isDirectory() && newFile.isDirectory())
                return isDirectoriesDifferent(oldFile.toPath(), newFile.toPath());
            return !Objects.equals(FileUtil.getSHA512Checksum(oldFile),FileUtil.getSHA512Checksum(newFile));
        } else {
            return !oldFile.exists() && newFile.exists();
        }
    }

    /**
     * Walks old for files that are missing or have different checksums in new, then walks new for
     * files missing in old. Only regular files are visited, so an empty directory on one side is
     * no difference. An exception is logged, and the differences gathered so far decide the
     * result.
     */
    private boolean isDirectoriesDifferent(Path oldPath, Path newPath) {
        List<String> diffFiles = new ArrayList<>();
        try {
            Files.walkFileTree(oldPath, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    FileVisitResult result = super.visitFile(file, attrs);
                    Path relative = oldPath.relativize(file);
                    Path fileInOther = newPath.resolve(relative);
                    if (!Files.exists(fileInOther)) {
                        diffFiles.add(fileInOther.toString());
                    } else {
                        String oldChecksum = FileUtil.getSHA512Checksum(file.toFile());
                        String newCheckSum = FileUtil.getSHA512Checksum(fileInOther.toFile());
                        // Only checked with assertions enabled; otherwise a null checksum throws
                        // at equals and is caught and logged by the outer catch.
                        assert oldChecksum != null;
                        if (!oldChecksum.equals(newCheckSum)) {
                            diffFiles.add(fileInOther.toString());
                        }
                    }
                    return result;
                }
            });
            Files.walkFileTree(newPath, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    FileVisitResult result = super.visitFile(file, attrs);
                    Path relative = newPath.relativize(file);
                    Path fileInOther = oldPath.resolve(relative);
                    if (!Files.exists(fileInOther)) {
                        diffFiles.add(fileInOther.toString());
                    }
                    return result;
                }
            });
        }catch (Exception e){
            LOG.log(Level.SEVERE,e.getMessage(),e);
        }
        return !diffFiles.isEmpty();
    }
}

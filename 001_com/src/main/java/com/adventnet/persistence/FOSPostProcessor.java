/*
 * Runs after a patch is installed or reverted, through the update tool's pre/post-process
 * interface, receiving the patch properties. When FOS is enabled, install initializes the runtime
 * and FOS, can open a Windows share connection to the peer, and mirrors the Patch directory and
 * then the whole server home to the peer through FOSMigrationUtil. It then stores the current
 * build number for this node and sets status 7. When FOS is enabled, revert refuses to go on while
 * the peer passes a health check. Both methods report 1 for success and 9 for any exception, and
 * always stop the database at the end, which can turn a success into 9.
 */
package com.adventnet.persistence;

import com.adventnet.mfw.VersionHandler;
import com.adventnet.persistence.fos.DBUtil;
import com.adventnet.persistence.fos.FOS;
import com.adventnet.persistence.fos.FOSUtil;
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

public class FOSPostProcessor implements PrePostProcessInterface{

  private static final Logger LOGGER = Logger.getLogger(FOSPostProcessor.class.getName());

    @Override
    public int install(Properties props) {
         LOGGER.log(Level.INFO,"Entering FOS post processor. Patch version{0}", props.getProperty("patchversion"));
         String version = props.getProperty("patchversion");
         int returnVal = 0;
         try {
            if(FOS.isEnabled()) {
                LOGGER.info("Initializing mickey");
                UpdateManagerUtil.initializeForInstall(props);
                LOGGER.info("Initializing mickey Completed");
                LOGGER.info("FOS enabled. Initializing fos for post processor");
                FOS fos = new FOS();
                fos.initialize();

                // A null result means there is no second node, and every push to a peer is
                // skipped.
                String peerIP = fos.getOtherNode();
                if(peerIP != null){
                    Path fosPath;
                    // fos.conf.file, when it is configured, is a path relative to the server home.
                    if (PersistenceInitializer.getConfigurationValue("fos.conf.file") != null ) {
                       fosPath = Paths.get(UpdateManagerUtil.getServerDir(),PersistenceInitializer.getConfigurationValue("fos.conf.file"));
                    }
                    else {
                        fosPath = Paths.get(UpdateManagerUtil.getServerDir(), "conf", "fos.conf");
                    }
                    LOGGER.info("Loading fos conf");
                    Properties fosProps = FileUtils.readPropertyFile(fosPath.toFile());
                    // Must run before isExistInPPM, which only searches the list that this call
                    // fills.
                    FOSMigrationUtil.loadPPMFileList(props);
                    // When the patch ships a new ReplicateFiles.bat under tools/fos/bin, that copy
                    // overwrites the one in bin.
                    if(FOSMigrationUtil.isExistInPPM(("tools/fos/bin/ReplicateFiles.bat"))){
                        LOGGER.info("Replication bat file modified. Hence replace it to with old replication bat");
                        Path homeDirPath = Paths.get(UpdateManagerUtil.getServerDir());
                        Path source = Paths.get(homeDirPath.toString(), "tools", "fos", "bin", "ReplicateFiles.bat");
                        Path destination = Paths.get(homeDirPath.toString(),  "bin", "ReplicateFiles.bat");
                        FileUtils.copyFile(source.toFile(), destination.toFile());
                        LOGGER.info("Replication bat file modified successfully");
                    }
                    String remoteInstallationDir = fosProps.getProperty("repl.remoteinstallationDir");
                    // If the key is absent, this is false.
                    Boolean useCredentials = Boolean.valueOf(fosProps.getProperty("repl.usecredentials", "false"));
                    List<String> netUseCommand = null;
                    if(useCredentials){
                      String shareName = fosProps.getProperty("repl.sharename");
                      String userName = fosProps.getProperty("repl.username");
                      String password = fosProps.getProperty("repl.password");
                      // The password is wrapped in double quotes, with any inner quotes doubled,
                      // so net use receives it as one token. The user name, peer and share are
                      // spliced into the command unquoted, so any of them holding a quote is
                      // rejected instead.
                      password = "\"" + FOSMigrationUtil.sanitizeCredential(password) + "\"";
                      if(!FOSMigrationUtil.validateCredential(userName) || !FOSMigrationUtil.validateCredential(peerIP) || !FOSMigrationUtil.validateCredential(shareName)){
                        throw new Exception("userName or machine name or share name has invalid characters");
                      }
                      List<String> netUseCommandList = Arrays.asList( "net", "use" ,"\\\\"+peerIP+"\\"+shareName, "/user:"+userName, password);
                      // Built here so that the finally block below disconnects the same share.
                      netUseCommand = Arrays.asList( "net", "use" ,"\\\\"+peerIP+"\\"+shareName, "/d");
                      //Connect to the peer share; the password is masked in the log
                      UpdateManagerUtil.executeCommand(netUseCommandList,null,null,false,true,Arrays.asList(password));
                    }
                    try {
                    // The first push mirrors only the Patch directory, with no exclusions.
                    FOSMigrationUtil.pushChanges(peerIP, remoteInstallationDir, "Patch", null, null);
                    String toExclude = props.getProperty("toExclude","");
                    String toExcludeFiles = props.getProperty("toExcludeFiles","");
                    // jre.lock is always excluded from the second push, ahead of any names the
                    // caller supplies.
                    toExcludeFiles = "jre.lock,"+toExcludeFiles;
                    // pushChanges.txt records the peer, remote directory and exclusions under
                    // Patch/<version>. It is written after the first push, so it reaches the peer
                    // only through the full push below, unless that push excludes it.
                    Path touchPath = Paths.get(UpdateManagerUtil.getServerDir(), "Patch", version, "pushChanges.txt");
                    File touchFile = touchPath.toFile();
                    Properties filesToPush = new Properties();
                    filesToPush.put("peerIP", peerIP);
                    filesToPush.put("remoteInstallationDir", remoteInstallationDir);
                    filesToPush.put("toExclude",toExclude);
                    filesToPush.put("toExcludeFiles",toExcludeFiles);
                    FileUtils.writeToFile(touchFile, filesToPush,"Mirror Properties");
                    LOGGER.info("creating sync_patch_dir touch file");
                    File syncPatchDir = Paths.get(UpdateManagerUtil.getServerDir(), "sync_patch_dir").toFile();
                    // sync_patch_dir exists only while the full push runs; the finally block
                    // removes it whether the push succeeds or fails.
                    syncPatchDir.createNewFile();
                    try {
                    String serverHome = UpdateManagerUtil.getServerDir();
                    // Forward slashes become backslashes, so the prefix handed to FOSUtil.getList
                    // is a backslash-separated path ending in a backslash.
                    serverHome = serverHome.replace("/", "\\");
                    // An empty dirName mirrors the entire server home, applying the parsed
                    // exclusion lists.
                    FOSMigrationUtil.pushChanges(peerIP, remoteInstallationDir, "", FOSUtil.getList(serverHome+"\\",toExclude), FOSUtil.getList(serverHome+"\\",toExcludeFiles));
                    } finally {
                    LOGGER.info("deleting sync_patch_dir touch file");
                    syncPatchDir.delete();
                    }
                    } finally {
                    // Drops the share connection opened above, once the pushes have finished or failed.
                    if(useCredentials){
                      //Clearing net use
                      UpdateManagerUtil.executeCommand(netUseCommand,null,null);
                    }
                    }
                }
                else {
                    LOGGER.info("No other node is present in the system. Hence pushing changes to remote node is skipped");
                }
                // The patch property versionHandler takes priority over the VersionHandler
                // configuration value; if neither is set, install ends with 9.
                String versionHandler = props.getProperty("versionHandler") != null ? props.getProperty("versionHandler") : PersistenceInitializer.getConfigurationValue("VersionHandler");
                if(versionHandler == null)
                  throw new IllegalArgumentException("PPM cannot be applied without Version Handler class when fos is enabled");
                // Runs whether or not a peer was found, and records the build against this node's
                // own address.
                updateBuildNumber(fos.getFOSConfig().ipaddr(), versionHandler);
                UpdateManagerUtil.updateStatus(7);
            }
            else {
                LOGGER.info("FOS is not enabled. Hence skipping FOSPostProcessor");
            }
            // Also reached when FOS is disabled, so a skipped post-process still reports success.
            returnVal = 1;
         }catch(Exception ex){
            ex.printStackTrace();
            returnVal = 9;
         }
         finally { 
            // stopDB runs on every path, and if it fails, an earlier 1 is replaced by 9.
            try {
               PersistenceInitializer.stopDB();
            } catch (Exception ex) {
               ex.printStackTrace();
               returnVal = 9;
            }
         }     
    LOGGER.info("Returing from FOSPostProcessor");
    return returnVal;
   }

  /**
   * Loads the class by name, so it needs a public no-argument constructor. The build number it
   * reports is written through DBUtil for serverIp.
   */
  private void updateBuildNumber(String serverIp, String versionHandlerClass) throws Exception {
      LOGGER.log(Level.INFO, "Entering updateBuildNumber.. Version Handler class :{0}", versionHandlerClass);
      VersionHandler versionHandler = (VersionHandler)Class.forName(versionHandlerClass).newInstance();
      DBUtil.updateBuildNumber(serverIp, versionHandler.getCurrentBuildNumber());
  }

  @Override
  public int revert(Properties props) {
    LOGGER.info("Entering FOSPostProcessor Revert");
    int returnValue = 0;
      try {
          if (FOS.isEnabled()) {
              LOGGER.info("Initializing mickey for FOS revert in PostProcessor");
              UpdateManagerUtil.initializeForRevert(props);
              LOGGER.info("checking whether peer node is alive");
              // A peer that passes the health check makes revert end with 9.
              if (FOS.standAloneMasterHealthCheck()) {
                  throw new Exception("Other node is alive. PPM can be applied only if both nodes are down");
              }
              LOGGER.info("Peer node is down");
          }
          // Unlike install, revert sets status 7 even when FOS is disabled.
          UpdateManagerUtil.updateStatus(7);
          returnValue = 1;
      } catch (Exception e) {
          e.printStackTrace();
          returnValue = 9;
      } finally {
          try {
              PersistenceInitializer.stopDB();
          } catch (Exception ex) {
              ex.printStackTrace();
              returnValue = 9;
          }
      }

    LOGGER.info("Exiting revert in FOSPostProcessor");
    return returnValue;
  }


  /**
   * Offers the update tool no backup, no file list and no error message.
   */
  @Override
  public boolean isFilesToBeBackedUp() {
    return false;
  }

  @Override
  public Object[] getFilesToModify() {
    return null;
  }

  @Override
  public String getErrorMsg() {
    return null;
  }
}

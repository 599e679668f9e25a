/*
 * Mirrors local directories or single files of the installation to a peer server, and records
 * which files a patch package lists. loadPPMFileList fills a shared static list from the package's
 * inf.xml, and isExistInPPM later searches that list; the list is only appended to, so loading
 * twice adds duplicates. The pushChanges overloads all lead to one method, which builds a robocopy
 * command on Windows, or elsewhere writes an rsync command to sync.sh and runs it with sh. It then
 * runs the command from the server's bin directory and turns a failing exit code into an
 * exception. Source paths are relative (".."), so they depend on that working directory.
 */
package com.adventnet.persistence;

import com.adventnet.tools.update.FileGroup;
import com.adventnet.tools.update.UpdateData;
import com.adventnet.tools.update.XmlParser;
import com.zoho.framework.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class FOSMigrationUtil {
  private static final Logger LOGGER = Logger.getLogger(FOSMigrationUtil.class.getName());
  /**
   * Filled by loadPPMFileList and never cleared; it holds file paths exactly as the patch
   * descriptor spells them.
   */
  private static List<String> filesInPPM = new ArrayList<>();
  /**
   * Private key used by ssh when credentials are requested; it is resolved once from server.home,
   * which defaults to the current directory.
   */
  public static final Path PEM_FILE_PATH = Paths.get(System.getProperty("server.home", "."), "conf", "ha", "auth.pem");

  public static void loadPPMFileList(Properties props){
    // inf.xml sits one level above the backup directory under server.dir; both system properties
    // must be set, or Paths.get fails on a null argument.
    Path infPath = Paths.get(System.getProperty("server.dir"), System.getProperty("backUpDir"), "..", "inf.xml");
    LOGGER.log(Level.INFO, "Going to read file ::: {0}", infPath.toAbsolutePath());
    XmlParser xmlParser = new XmlParser(infPath.toString());
    Object context = props.getProperty("context");
    // If the descriptor has no entry for the given context, updateData is null and the next line
    // throws NullPointerException.
    UpdateData updateData = ((UpdateData) xmlParser.getXmlData().getContextTable().get(context));
    Vector contextVector = updateData.getContextVector();
    for (int i = 0; i < contextVector.size(); i++) {
          FileGroup grp = (FileGroup)contextVector.get(i);
          Vector fileNameVector = grp.getFileNameVector();
          for (int j = 0; j < fileNameVector.size(); j++) {
            filesInPPM.add(fileNameVector.get(j).toString());
          }
    }
  }

  public static boolean isExistInPPM(String fileName){
    return filesInPPM.contains(fileName);
  }


  public static void pushChanges(final String peerIP, final String remoteInstallationDir, final String dirName,final List<String> toExclude,final List<String> toExcludeFiles) throws Exception {
      pushChanges(peerIP, remoteInstallationDir, dirName, toExclude, toExcludeFiles, false, null);
  }

  public static void pushChanges(final String peerIP, final String remoteInstallationDir, final String dirName,final List<String> toExclude,final List<String> toExcludeFiles,final boolean isFile,final String userName) throws Exception {
    pushChanges(peerIP, remoteInstallationDir, dirName, toExclude,toExcludeFiles, isFile, userName, false);
  }


  /**
   * isFile copies one file instead of mirroring a directory. userName, when given, becomes the
   * rsync login (user@peer), and useCredentials adds the PEM key to ssh. The Windows branch
   * ignores both userName and useCredentials.
   */
  public static void pushChanges(final String peerIP,final String remoteInstallationDir, String dirName,final List<String> toExclude,final List<String> toExcludeFiles, boolean isFile, String userName, boolean useCredentials) throws Exception {
     int exitValue=0;
     boolean isWindows = UpdateManagerUtil.isWindows();
     File toDelete = null;
     List<String> commandList = new ArrayList<>();
     if(isWindows) {
         String fileName = null;
         // robocopy takes a source directory and a separate file name, so a path such as
         // "conf\a.xml" is split into dirName "conf" and fileName "a.xml"; a bare name is copied
         // from the parent directory itself.
         if (isFile) {
            if(dirName.contains(File.separator)) {
                String path = dirName;
                int lastIndex = path.lastIndexOf(File.separator);
                dirName = path.substring(0,lastIndex);
                fileName = path.substring(lastIndex+1);
            }
            else {
                fileName = dirName;
                dirName = "";
            }
          }
          commandList.add("cmd");
          commandList.add("/c");
          commandList.add("robocopy");
          // The source is relative to the bin working directory that executeCommand sets, so "..\"
          // points at the server home.
          commandList.add("..\\" + dirName);
          commandList.add("\\\\" + peerIP + "\\" + remoteInstallationDir + "\\" + dirName);

          if(fileName != null ){
            commandList.add(fileName);
          }
          if (!isFile) {
              // /MIR also deletes destination files that are missing from the source, so it is
              // left out for single-file copies.
              commandList.add("/MIR");
          }
          commandList.add("/tee");
          if((toExclude != null) && (toExclude.size() > 0)) {
            commandList.add("/XD");
            commandList.addAll(toExclude);
          }
          if((toExcludeFiles != null) && (toExcludeFiles.size() > 0)) {
            commandList.add("/XF");
            commandList.addAll(toExcludeFiles);
          }
          // Uses 32 copy threads, and zero retries with zero wait, so a failing file ends the run
          // instead of stalling it.
          commandList.add("/MT:32");
          commandList.add("/R:0");
          commandList.add("/W:0");

     }
     else {
        List<String> linuxCommandList = new ArrayList<>();
        // A trailing slash makes rsync copy the directory's contents into the matching remote
        // directory. An empty dirName mirrors the whole server home, and a file path gets no
        // slash.
        String dirToMirror = isFile ? dirName : (StringUtils.isEmpty(dirName) ? "" : dirName + "/");
        // rsync <options> --exclude=<exclude_dir> --exclude=<exclude_file> <src> <dest>
        linuxCommandList.add("rsync");
        linuxCommandList.add("-aHAXxv");
        linuxCommandList.add("--numeric-ids");
        linuxCommandList.add("--progress");
        linuxCommandList.add("--delete");
        // sync.sh is written into the server home, which is the tree being mirrored, so excluding
        // it keeps it from being copied or deleted on the peer.
        linuxCommandList.add("--exclude=sync.sh");
        // exclude directories
        if (CollectionUtils.isNotEmpty(toExclude)) {
          toExclude.forEach(dir -> linuxCommandList.add("--exclude=" + dir));
        }
        // exclude files
        if (CollectionUtils.isNotEmpty(toExcludeFiles)) {
          toExcludeFiles.forEach(file -> linuxCommandList.add("--exclude=" + file));
        }
        // peer details
        linuxCommandList.add("-e");
        if (useCredentials) {
          if (!PEM_FILE_PATH.toFile().exists()) {
            throw new Exception("PEM file to authenticate with peer server does not exist");
          }
          linuxCommandList.add("ssh -i \"" + PEM_FILE_PATH.toAbsolutePath() + "\" -T -c aes128-ctr -o Compression=no -x");
        }
        else {
            linuxCommandList.add("ssh -T -c aes128-ctr -o Compression=no -x");
        }
        // source and destination directories
        linuxCommandList.add("../" + dirToMirror);
        linuxCommandList.add((userName == null ? "" : userName + "@") + peerIP + ":" + remoteInstallationDir + "/" + dirToMirror);
        LOGGER.log(Level.INFO, "Writing comman to sync.sh file ::: {0}", linuxCommandList);
        toDelete = Paths.get(UpdateManagerUtil.getServerDir(), "sync.sh").toFile();
        // Mode "rw" keeps an existing file, so setLength(0) clears what is left of an earlier,
        // longer command before writing.
        try(RandomAccessFile writer = new RandomAccessFile(toDelete.getAbsolutePath(), "rw")) {
          writer.setLength(0);
          for(String cmd : linuxCommandList) {
            // Each argument is quoted on its own, so the ssh option string stays a single argument
            // to -e and paths with spaces survive sh word splitting.
            writer.write(shellQuote(cmd).getBytes());
            writer.write(" ".getBytes());
          }
        }
        commandList.add("sh");
        commandList.add(toDelete.getAbsolutePath());
        LOGGER.log(Level.INFO, "Command to be executed ::: {0}", commandList);
     }
     LOGGER.log(Level.INFO,"command to be executed to sync files{0}",commandList);
     exitValue = executeCommand(commandList);
     if(isWindows) {
      //robocopy exit codes below 8 mean the copy succeeded
      if((exitValue > 7) && (exitValue < 17)) {
        throw new Exception("Error in mirroring Files. ErrorCode :[ "+exitValue+" ]");
      }
      else if(exitValue > 17) {
        throw new Exception("Error in executing script. ErrorCode :[ "+exitValue+" ]");
      }
     }
     else {
        if(exitValue != 0){
          throw new Exception("Error in mirroring Files. ErrorCode :[ "+exitValue+" ]");
        }
        else {
          // sync.sh is removed only after a zero exit; a failed run leaves it in place.
          FileUtils.deleteFile(toDelete);
        }
     }
     LOGGER.log(Level.INFO,"Mirroring completed. ExitValue :[ {0} ]", exitValue);
  }

  /**
   * Closes the quoted string, emits the quote inside double quotes and reopens the string, so it's
   * becomes 'it'"'"'s'.
   */
  private static String shellQuote(String arg) {
    return "'" + arg.replace("'", "'\"'\"'") + "'";
  }

  private static int executeCommand(List<String> commandList) throws InterruptedException, IOException {
    Process process = null;
    int exitValue;
    try {
      // Runs from <server home>/bin so that the relative ".." sources resolve; with no server dir,
      // the directory argument is null.
      File dir =  UpdateManagerUtil.getServerDir() != null ? Paths.get(UpdateManagerUtil.getServerDir(), "bin").toFile() : null;
      process = UpdateManagerUtil.executeCommand(commandList, null, dir);
      UpdateManagerUtil.dump(process, LOGGER);
      process.waitFor();
      exitValue = process.exitValue();
    }
    finally {
      // Destroying the process in finally ends the child process when waitFor is interrupted or an
      // earlier call throws.
      if(process != null ) {
        process.destroy();
      }
    }
    return exitValue;
  }

  /**
   * Doubles every double quote, so pa"ss becomes pa""ss. credential must not be null, because
   * contains is called on it directly.
   */
  public static String sanitizeCredential(String credential){
    /*
    A doubled quote stands for a literal quote inside a double-quoted string.
     */
    if(credential.contains("\"")){
        credential = credential.replace("\"","\"\"");
    }
    return credential;
  }

  /**
   * Rejects any value that holds a double quote; null is accepted.
   */
  public static boolean validateCredential(String credential){
    if(credential != null && credential.contains("\"")){
        return false;
    }
    return true;
  }

}

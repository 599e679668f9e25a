/*
 * Edits the wrapper configuration files under the server's conf directory during a patch install,
 * and restores them on revert. install changes wrapper.conf and wrapper_linux.conf: it adds a
 * conf.jar classpath entry, a UTF-8 file.encoding argument and a framework include line, and
 * removes the check.tomcatport and server.stats arguments. On Java 17 it also appends a FIPS jar
 * entry to fips_wrapper.conf, and it inserts an on_exit.1970=SHUTDOWN line beside the
 * jvm_prelaunch default. Each edit first copies the original file into the update backup
 * directory, and revert copies those backups from Patch/<patchversion>/<context> back into conf.
 * StateKeeper flags decide which files each side touches.
 */
package com.zoho.mickey.wrapper;

import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.tools.update.PrePostProcessInterface;
import com.zoho.framework.utils.FileUtils;
import com.zoho.update.state.StateKeeper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WrapperPostProcessor implements PrePostProcessInterface {

    private static final Logger LOGGER = Logger.getLogger( WrapperPostProcessor.class.getName() );

    @Override
    public boolean isFilesToBeBackedUp() {
        // Reports nothing for the framework to back up, because updateWrapperConf and
        // updateFipsWrapperConf copy their own backups before editing.
        return false;
    }

    @Override
    public Object[] getFilesToModify() {
        return new Object[0];
    }

    /**
     * Returns 1 on success and 9 when any step throws. A failure stops the remaining steps, so any
     * file already edited stays edited.
     */
    public final int install ( Properties properties ) {
        LOGGER.log ( Level.INFO, "Entering Into :: WrapperPostProcessor :: install" );
        LOGGER.log ( Level.INFO, "properties in WrapperPostProcessor :: install :: {0}" ,properties );

        try {
            // Any value other than a case-insensitive "true" keeps the file.encoding handling on.
            boolean excludeFileEncoding = properties.getProperty("exclude.wrapper.file.encoding", "false").equalsIgnoreCase("true");

            String serverHome = UpdateManagerUtil.getServerDir();
            final File windowsWrapperConfFile = Paths.get(serverHome, "conf", "wrapper.conf").toFile();
            // Each main wrapper file is edited only when StateKeeper has no flag saying the
            // default post-processor already updated it.
            if (!StateKeeper.isSet("WRAPPERCONF_UPDATED_IN_DEFAULTPOSTPROCESSOR")) {
                updateWrapperConf(windowsWrapperConfFile, excludeFileEncoding);
            }
            final File linuxWrapperConfFile = Paths.get(serverHome, "conf", "wrapper_linux.conf").toFile(); //for linux
            if (!StateKeeper.isSet("WRAPPERLINUXCONF_UPDATED_IN_DEFAULTPOSTPROCESSOR")) {
                updateWrapperConf(linuxWrapperConfFile, excludeFileEncoding);
            }
            final File fipsWrapperConfFile = Paths.get(serverHome, "conf", "fips_wrapper.conf").toFile();
            // The FIPS and shutdown edits run on every install. addJVMShutDownProperty leaves
            // alone a file that already has the on_exit.1970 key.
            updateFipsWrapperConf(fipsWrapperConfFile);
            addJVMShutDownProperty(windowsWrapperConfFile);
            addJVMShutDownProperty(linuxWrapperConfFile);
            return 1;
        } catch ( Exception e ) {
            LOGGER.log( Level.SEVERE, e.getMessage(), e);
            return 9;
        }
    }

    @Override
    public final int revert ( Properties properties ) {
        // The relative path Patch/<patchversion>/<context> resolves against the process's working
        // directory.
        Path backupDirPath = Paths.get("Patch", properties.getProperty("patchversion"), properties.getProperty("context"));
        try {
            // The shutdown line is added first, to the backup copy when one exists, so the copies
            // restored below carry it into conf.
            revertJVMShutDownProperty(backupDirPath);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            // A failure in any step returns the result of UpdateManagerUtil.halt and skips the
            // later steps.
            return UpdateManagerUtil.halt(e.getMessage());
        }
        // The main wrapper backups are restored unless both default-post-processor flags are set.
        if(!StateKeeper.isSet("WRAPPERCONF_UPDATED_IN_DEFAULTPOSTPROCESSOR") || !StateKeeper.isSet("WRAPPERLINUXCONF_UPDATED_IN_DEFAULTPOSTPROCESSOR")) {
            try {
                revertWrapperConf(backupDirPath);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                return UpdateManagerUtil.halt(e.getMessage());
            }
        }
        try {
            revertFipsWrapperConf(backupDirPath);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            return UpdateManagerUtil.halt(e.getMessage());
        }
        return 1;
    }

    private void revertFipsWrapperConf(Path backupDirPath) throws Exception {
        File backupContents = Paths.get(backupDirPath.toString(), "fipsWrapperConf").toFile();
        // listFiles gives null when the backup folder is missing, so nothing is copied. Each .conf
        // file goes to conf under server.home, or under the working directory when that property
        // is unset.
        File[] fileslist = backupContents.listFiles(pathname -> pathname.toString().endsWith(".conf"));
        if (fileslist != null) {
            for(File file:fileslist) {
                LOGGER.log(Level.INFO, "Reverting file :: {0}",file);
                FileUtils.copyFile(file, Paths.get(System.getProperty("server.home", "."), "conf", file.getName()).toFile());
            }
        }
    }

    private void revertWrapperConf(Path backupDirPath) throws Exception {
        File backupContents = Paths.get(backupDirPath.toString(), "wrapperConf").toFile();
        // Restores files the same way as revertFipsWrapperConf, but from the wrapperConf folder
        // that updateWrapperConf fills.
        File[] fileslist = backupContents.listFiles(pathname -> pathname.toString().endsWith(".conf"));
        if (fileslist != null) {
            for(File file:fileslist) {
                LOGGER.log(Level.INFO, "Reverting file :: {0}",file);
                FileUtils.copyFile(file, Paths.get(System.getProperty("server.home", "."), "conf", file.getName()).toFile());
            }
        }
    }

    private void revertJVMShutDownProperty(Path backupDirPath) throws Exception {
        Path windowsWrapperConfFile = Paths.get(System.getProperty("server.home", "."), "conf", "wrapper.conf");
        Path backUpWindowsWrapperConfFile = Paths.get(backupDirPath.toString(), "wrapperConf", "wrapper.conf");
        // The line is restored only for files that StateKeeper marks as having the exit-code
        // handling. The backup copy is preferred when it exists.
        if (StateKeeper.isSet("EXIT_CODE_PRESENT_IN_WRAPPERCONF"))
            addJVMShutDownProperty(Files.exists(backUpWindowsWrapperConfFile) ? backUpWindowsWrapperConfFile.toFile() : windowsWrapperConfFile.toFile());
        Path linuxWrapperConfFile = Paths.get(System.getProperty("server.home", "."), "conf", "wrapper_linux.conf");
        Path backUpLinuxWrapperConfFile = Paths.get(backupDirPath.toString(), "wrapperConf", "wrapper_linux.conf");
        if (StateKeeper.isSet("EXIT_CODE_PRESENT_IN_WRAPPERLINUXCONF"))
            addJVMShutDownProperty(Files.exists(backUpLinuxWrapperConfFile) ? backUpLinuxWrapperConfFile.toFile() : linuxWrapperConfFile.toFile());
    }

    private void addJVMShutDownProperty(File wrapperConfFile) throws Exception{
        // A missing file is skipped without logging.
        if(wrapperConfFile.exists()){
            try(InputStream wrapperStream = new FileInputStream(wrapperConfFile)) {
                final Properties wrapperProps = new Properties();
                wrapperProps.load(wrapperStream);
                // wrapper.conf is paired with jreCorrector.bat, and any other file name with
                // jreCorrector.sh.
                boolean IS_WINDOWS_FILE = wrapperConfFile.getName().equals("wrapper.conf");
                String JVM_PRELAUNCH_DEFAULT = wrapperProps.getProperty("wrapper.event.jvm_prelaunch.command.on_exit.default");
                String wrapper = readFile(wrapperConfFile);
                // The line is added only when the default action is CONTINUE or IGNORE, no
                // on_exit.1970 key exists yet, and the matching corrector script holds the
                // expected exit command. The key check keeps repeated runs from adding it twice.
                if (JVM_PRELAUNCH_DEFAULT != null && (JVM_PRELAUNCH_DEFAULT.equals("CONTINUE") || JVM_PRELAUNCH_DEFAULT.equals("IGNORE")) && !wrapperProps.containsKey("wrapper.event.jvm_prelaunch.command.on_exit.1970")) {
                    if (isExitCodePresent(Paths.get(System.getProperty("server.home", "."), "bin", IS_WINDOWS_FILE ? "jreCorrector.bat" : "jreCorrector.sh"))) {
                        StringBuilder jvmShutDownBuilder = new StringBuilder();
                        try (BufferedReader reader = new BufferedReader(new StringReader(wrapper))) {
                            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                                // The new line goes just before each line that mentions the
                                // default key and does not start with #. For example,
                                // wrapper.event.jvm_prelaunch.command.on_exit.default=CONTINUE
                                // becomes two lines, with on_exit.1970=SHUTDOWN first.
                                if (line.contains("wrapper.event.jvm_prelaunch.command.on_exit.default") && !line.startsWith("#")) {
                                    jvmShutDownBuilder.append("wrapper.event.jvm_prelaunch.command.on_exit.1970=SHUTDOWN");
                                    jvmShutDownBuilder.append("\n");
                                }
                                jvmShutDownBuilder.append(line);
                                jvmShutDownBuilder.append("\n");
                            }
                        }
                        // The whole file is rewritten from the text read by readFile, so every
                        // line now ends with a bare newline.
                        writeIntoFile(wrapperConfFile, jvmShutDownBuilder.toString());
                        LOGGER.info("Added wrapper.event.jvm_prelaunch.command.on_exit.1970 property to wrapper configuration file");
                    }
                }
            }
        }
    }

    private void updateFipsWrapperConf(File fipsWrapperConfFile) throws Exception {
        // Runs only when the running JVM's java.version starts with "17". The backup is made on
        // every such run, even when the jar entry is already present.
        if(fipsWrapperConfFile.exists() && System.getProperty("java.version").startsWith("17")){
            File backUpFipsWrapperConfFile = Paths.get(UpdateManagerUtil.getBackUpDir(), "fipsWrapperConf", fipsWrapperConfFile.getName()).toFile();
            LOGGER.info("Creating backup of fips wrapper conf before updating classpath");
            FileUtils.copyFile(fipsWrapperConfFile, backUpFipsWrapperConfFile);
            String presentContent = readFile(fipsWrapperConfFile);
            // The presence check is an exact text match, so an entry written with different
            // spacing is not recognised and another one is appended.
            if(!presentContent.contains("wrapper.java.classpath.2011=../lib/fips/bctls-fips.jar")){
                StringBuilder cpAdd = new StringBuilder(presentContent);
                cpAdd.append("\n");
                cpAdd.append("wrapper.java.classpath.2011=../lib/fips/bctls-fips.jar");
                writeIntoFile(fipsWrapperConfFile, new String(cpAdd));
                LOGGER.info("Added bctls-fips jar in fips wrapper configuration file");
            }
        }
    }

    /**
     * Reads the file twice. It first loads it as Properties to find the highest classpath and
     * additional numbers and the arguments already present, then reads it as text to cut lines out
     * and append new ones. The result is written back over the original after a copy is saved to
     * the backup directory.
     */
    private void updateWrapperConf(File wrapperConfFile, boolean excludeFileEncoding) throws Exception {
        if (wrapperConfFile.exists()) {
            String fileName = wrapperConfFile.getName();
            boolean isConfJarPresent = false, isFileEncodingPresent = false;
            String ctpKey = null, serverStatsKey = null;
            File backUpWrapperConfFile = Paths.get(UpdateManagerUtil.getBackUpDir(), "wrapperConf", wrapperConfFile.getName()).toFile();
            LOGGER.info("Creating backup of wrapper conf before updating classpath");
            FileUtils.copyFile(wrapperConfFile, backUpWrapperConfFile);
            try (InputStream wrapperStream = new FileInputStream(wrapperConfFile)) {
                final Properties wrapperProps = new Properties();
                wrapperProps.load(wrapperStream);
                Set<Object> wrapperKeys = wrapperProps.keySet();
                List<Integer> cpNum = new ArrayList<>();
                int jaNum=0;
                for (Object key : wrapperKeys) {

                    String keyString = (String) key;
                    // The suffix after the 23-character prefix wrapper.java.classpath. is taken as
                    // the entry number, for example 7 from wrapper.java.classpath.7.
                    if (keyString.matches("(wrapper.java.classpath.[(0-9)]+$)")) {
                        cpNum.add(Integer.valueOf(keyString.substring(23)));
                        String cpValue = wrapperProps.getProperty(keyString);
                        if(cpValue.contains("../lib/conf.jar")) {
                            LOGGER.log(Level.INFO, "Conf.jar entry is already present in {0}", wrapperConfFile.getName());
                            isConfJarPresent=true;
                        }
                    }
                    if(java.util.regex.Pattern.matches("(wrapper.java.additional.[(0-9)]+$)",keyString)){
                        // 24 is the length of wrapper.java.additional., and jaNum ends up as the
                        // highest number seen.
                        int temp= Integer.valueOf(keyString.substring(24));
                        jaNum=jaNum>temp?jaNum:temp;
                        String cpValue = wrapperProps.getProperty(keyString);
                        // Spaces are removed and case is lowered before matching, so "-D
                        // file.encoding=UTF-8" counts as -dfile.encoding=utf-8.
                        cpValue=cpValue.replace(" ","");
                        cpValue = cpValue.trim().toLowerCase();
                        if(cpValue.contains("-dcheck.tomcatport")){
                            // If several keys hold this argument, only the last one met in the
                            // map's iteration order is kept and removed.
                            ctpKey=keyString;
                        }
                        if(cpValue.contains("-dserver.stats")){
                            serverStatsKey=keyString;
                        }
                        if(!excludeFileEncoding){
                            cpValue = cpValue.trim().toLowerCase();
                            if(cpValue.equals("-dfile.encoding=utf8") || cpValue.equals("-dfile.encoding=utf-8")){ //No I18N
                                isFileEncodingPresent = true;
                            }
                        }
                    }
                }
                // With classpath entries 1 to 5 the maximum is 5, so conf.jar becomes entry 6.
                // With no entries the base is 1, so it becomes entry 2.
                int maxCpNum =  cpNum.isEmpty() ? 1  : Collections.max(cpNum);
                String presentContent = readFile(wrapperConfFile);
                if(ctpKey!= null){
                    // The cut runs from the first place the key text appears through the next
                    // newline, then every copy of that line text is deleted. Because readFile ends
                    // every line with a newline, a key that is found always has one after it.
                    int startIndex = presentContent.indexOf(ctpKey);
                    int endIndex = presentContent.indexOf("\n",startIndex);
                    if(startIndex != -1 && endIndex != -1){
                        String content = presentContent.substring(startIndex,endIndex+1);
                        presentContent = presentContent.replace(content,"");
                    }
                    else{
                        presentContent = presentContent.replace(ctpKey,"#".concat(ctpKey));
                    }
                    LOGGER.info("Removed wrapper.java.additional.<n>=-Dcheck.tomcatport property from wrapper.conf");
                }
                if(serverStatsKey!= null){
                    int startIndex = presentContent.indexOf(serverStatsKey);
                    int endIndex = presentContent.indexOf("\n",startIndex);
                    if(startIndex != -1 && endIndex != -1){
                        String content = presentContent.substring(startIndex,endIndex+1);
                        presentContent = presentContent.replace(content,"");
                    }
                    else{
                        presentContent = presentContent.replace(serverStatsKey,"#".concat(serverStatsKey));
                    }
                    LOGGER.info("Removed wrapper.java.additional.<n>=-Dserver.stats property from wrapper.conf");
                }
                StringBuilder cpAdd = new StringBuilder(presentContent);
                if(!isConfJarPresent){
                    cpAdd.append("\n");
                    maxCpNum++;
                    cpAdd.append("wrapper.java.classpath."+maxCpNum+"=../lib/conf.jar");
                }
                if(!excludeFileEncoding) {
                    if(!isFileEncodingPresent){
                        cpAdd.append("\n");
                        // The new argument takes the next number: with jaNum 12 it becomes
                        // wrapper.java.additional.13, and with no additional keys it becomes 1.
                        // Arguments removed above still count toward jaNum.
                        String fileEncodingProperty = "wrapper.java.additional." + (jaNum==0?1:(++jaNum)) + "=-Dfile.encoding=UTF-8";
                        cpAdd.append(fileEncodingProperty);
                        LOGGER.log(Level.INFO,
                                "Going to include {0} in {1}", new Object[] { fileEncodingProperty, fileName });
                    }
                    else{
                        LOGGER.log(Level.INFO,"Skipping including File Encoding java additional arg in wrapper conf as it is present already");
                    }
                }
                String frameworkConfKeyword = "#include.required ../conf/framework_"+fileName;
                // The check runs against the text after the removals, so the include line for this
                // file name is appended at most once.
                if(!presentContent.contains(frameworkConfKeyword)) {
                    cpAdd.append("\n");
                    cpAdd.append("#include.required ../conf/framework_" + fileName);
                }
                WrapperPostProcessor.this.writeIntoFile(wrapperConfFile, new String(cpAdd));

            }
            // Sets a StateKeeper flag named after the edited file. Any other file name gets no
            // flag.
            if (wrapperConfFile.getName().equals("wrapper.conf")) {
                StateKeeper.set("WRAPPERCONF_UPDATED_IN_WRAPPERPOSTPROCESSOR");
            } else if (wrapperConfFile.getName().equals("wrapper_linux.conf")) {
                StateKeeper.set("WRAPPERLINUXCONF_UPDATED_IN_WRAPPERPOSTPROCESSOR");
            }
        } else {
            LOGGER.log(Level.INFO,"{0} is not present in the location {1}, hence skipping the updation", new Object[] { wrapperConfFile.getName(), wrapperConfFile.getAbsolutePath() });
        }
    }

    /**
     * Write the content into the file
     * <p>
     * Note : This method overrides the content in the given file.
     *
     * @param f
     *            the file to be written
     * @param content
     *            the content to be written in the file
     * @throws IOException
     *             if some I/O exception occurs
     */
    private void writeIntoFile(File f, String content) throws IOException {
        // FileWriter truncates the file and writes in the platform default charset.
        try (final FileWriter fw = new FileWriter(f); final BufferedWriter bw = new BufferedWriter(fw)) {
            bw.write(content);
        }
    }

    /**
     *  Read the given File line by line and return the entire content as a string
     *
     * @param f
     *            the file need to be read
     * @throws IOException
     *             if some I/O exception occurs
     */
    private String readFile(File f) throws IOException{
        StringBuilder content = new StringBuilder();
        try(FileReader fr = new FileReader(f);BufferedReader br = new BufferedReader(fr)) {
            for(String line = br.readLine();line != null;line = br.readLine()) {
                // Every line, the last included, gets a bare newline. CRLF endings therefore
                // become LF, and a file without a final newline gains one.
                content.append(line);
                content.append("\n");
            }

        }
        return content.toString();
    }
    /**
     * Returns true only when some trimmed line equals the expected exit command: exit /b %error%
     * in the .bat script, or exit 1970 in the .sh script. A missing or empty script gives false,
     * and so does a read error, which is logged as a warning.
     */
    private boolean isExitCodePresent(Path correctorPath){
        File correctorFile = correctorPath.toFile();
        boolean IS_WINDOWS_FILE = correctorFile.getName().equals("jreCorrector.bat"); //For linux-jreCorrector.sh
        if(correctorFile.exists()) {
            try {
                List<String> jreCorrectorList = Files.readAllLines(correctorFile.toPath(), Charset.defaultCharset());
                if (jreCorrectorList == null || jreCorrectorList.isEmpty()) {
                    return false;
                }
                for (String s : jreCorrectorList) {
                    if (!IS_WINDOWS_FILE) {
                        if (s.trim().equals("exit 1970")) {
                            return true;
                        }
                    } else {
                        if (s.trim().equals("exit /b %error%")) {
                            return true;
                        }
                    }
                }
            }catch (IOException e){
                LOGGER.log(Level.WARNING,"Some exception occurred while reading jreCorrector script ::{0}",e.getMessage());
            }
        }
        return false;
    }

    /**
     * Always null, since install and revert report failure through their return codes.
     */
    @Override
    public String getErrorMsg() {
        return null;
    }
}

/*
 * Stand-in for the update manager's helper API of the installer hooks: the patch backup folder,
 * halting, re-invoking the update manager in a child JVM, restarting it (after putting staged
 * "_new" / "_old" / "_delete" files in place, as its launcher does), and the installer jar.
 * Restart is enabled by the hook's property restart.enabled=true.
 */
package com.zoho.tools.update.installer;

import com.adventnet.tools.update.UpdateData;
import com.adventnet.tools.update.XmlParser;
import com.adventnet.tools.update.installer.UpdateManager;
import com.zoho.tools.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpgradeHelper {
    private static final Logger LOG = Logger.getLogger(UpgradeHelper.class.getName());
    private static final String UM_JAR = "AdventNetUpdateManagerInstaller.jar";

    public static String getPatchBackupDir(Properties props) {
        return Paths.get(props.getProperty("home"), "Patch", props.getProperty("patchversion"), props.getProperty("context")).toString();
    }

    /** Ends the update manager with this exit code. */
    public static void halt(int code) {
        System.out.flush();
        System.exit(code);
    }

    /** Ends the update manager, telling the person it stopped when asked to. */
    public static void halt(int code, boolean showMessage) {
        if (showMessage) {
            System.out.println("Update manager stopped (" + code + ").");
        }
        halt(code);
    }

    /** Restart is enabled by the hook's own restart.enabled, else by the one the patch gives its classes. */
    public static boolean isRestartEnabled(Properties props) {
        return Boolean.parseBoolean(props.getProperty("restart.enabled", UpdateManager.patchProperties().getProperty("restart.enabled", "false")));
    }

    /** This update manager takes no checkpoints on an uninstall. */
    public static boolean isUnInstallRestoreSupported() {
        return false;
    }

    /** Whether the update conf of that folder lists the patch of that folder as installed. */
    public static boolean isPatchAppliedSuccessfully(Path patch, String updateConfDir) {
        String version = new com.adventnet.tools.update.XmlParser(patch.resolve("inf.xml").toString()).getXmlData().getPatchVersion();
        Properties conf = new Properties();
        try (InputStream in = Files.newInputStream(Paths.get(UpdateManager.home(), updateConfDir, "updatemanager.conf"))) {
            conf.load(in);
        } catch (IOException e) {
            return false;
        }
        return Arrays.asList(conf.getProperty("installed", "").split(",")).contains(version);
    }

    /** Logs what the process writes; to the console too when asked. */
    public static void dumpProcess(Process process, boolean console) throws IOException {
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8)
                + new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        LOG.info(out);
        if (console) {
            System.out.print(out);
        }
    }

    /** The java command with the update manager's class path, a jar put first and a given java binary. */
    public static List<String> javaCommand(Path jar, Path java) {
        String cp = System.getProperty("java.class.path");
        List<String> cmd = new ArrayList<>();
        cmd.add(java != null ? java.toString() : Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        cmd.add("-cp");
        cmd.add(jar != null ? jar + File.pathSeparator + cp : cp);
        return cmd;
    }

    /** Runs the patch install again in a child update manager from the given class on. */
    public static List<String> getReInvokePatchInstallCommands(Properties props, Path jar, Path java, String className) {
        List<String> cmd = javaCommand(jar, java);
        for (String folder : getJarFoldersForLoading(props)) {
            cmd.set(2, cmd.get(2) + File.pathSeparator + folder + File.separator + "*");
        }
        cmd.add("-Dum.resume.from=" + className);
        cmd.add(UpdateManager.class.getName());
        cmd.add("install");
        cmd.add(UpdateManager.getPatchPath());
        return cmd;
    }

    /** Runs the command in the server home, its output going to this one's; gives its exit code. */
    public static int executeProcess(List<String> command, Properties props) {
        try {
            Process p = new ProcessBuilder(command).directory(new File(UpdateManager.home())).inheritIO().start();
            return p.waitFor();
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "Cannot run " + command, e);
            return 1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 1;
        }
    }

    /**
     * Restarts the update manager: staged files go in place, then it resumes the run after the
     * class in alreadyCompletedClassName, in patch_apply_mode (install) or as the revert of
     * revertVersion; this one ends with its exit code (an install that restarts into a revert
     * ends as failed, as RestartUM does).
     */
    public static void restart(Properties props) {
        swapStaged(props);
        String revert = props.getProperty("revertVersion");
        List<String> cmd = javaCommand(null, null);
        if (props.getProperty("alreadyCompletedClassName") != null) {
            cmd.add("-Dum.resume.after=" + props.getProperty("alreadyCompletedClassName"));
        }
        cmd.add(UpdateManager.class.getName());
        cmd.add(revert != null ? "revert" : props.getProperty("patch_apply_mode", "install"));
        cmd.add(revert != null ? revert : UpdateManager.getPatchPath());
        int rc = executeProcess(cmd, props);
        halt(revert != null && UpdateManager.state() == 1 ? 1 : rc);
    }

    /**
     * What the update manager's launcher does before it starts: for the JRE, the jar folders, the
     * installer jar and the UM scripts, a file X_delete removes X; else X_new replaces X (the JRE
     * only without jre.lock); else X_old replaces X. Without restart the JRE follows its corrector's
     * touch files: clean_new_jre drops jre_new, the replaced JRE is kept as jre_old, and only
     * use_old_jre puts jre_old back. A replaced UM script goes to the patch's PreInstall folder,
     * where UMPreInvoke's revert takes the old one from. The update manager does this when it
     * starts, too. The jar folders are those of every patch, whichever staged them.
     */
    public static void swapStaged(Properties props) {
        Properties all = UpdateManager.patchProperties();
        all.putAll(props);
        String home = all.getProperty("home");
        List<String> items = new ArrayList<>(Arrays.asList("jre", "lib/" + UM_JAR));
        items.addAll(jarFolders(all));
        List<String> scripts = new ArrayList<>(Arrays.asList(all.getProperty("um.sh", "bin/UpdateManager.sh").split(",")));
        scripts.addAll(Arrays.asList(all.getProperty("um.bat", "bin/UpdateManager.bat").split(",")));
        items.addAll(scripts);
        for (String item : items) {
            Path live = Paths.get(home, item.trim());
            Path delete = Paths.get(live + "_delete");
            Path staged = Paths.get(live + "_new");
            Path old = Paths.get(live + "_old");
            boolean corrector = item.equals("jre") && !isRestartEnabled(all);
            try {
                if (Files.isRegularFile(delete)) {
                    FileUtil.deleteFiles(new String[]{live.toString(), delete.toString()});
                } else if (corrector && Files.deleteIfExists(Paths.get(home, "clean_new_jre"))) {
                    FileUtil.deleteFiles(new String[]{staged.toString()});
                } else if (Files.exists(staged) && !(item.equals("jre") && Files.exists(Paths.get(home, "jre.lock")))) {
                    if (corrector && Files.exists(live)) {
                        replace(old, live);
                    } else if (scripts.contains(item) && Files.exists(live)) {
                        replace(Paths.get(getPatchBackupDir(all), "PreInstall", item.trim()), live);
                    }
                    replace(live, staged);
                } else if (Files.exists(old) && (!corrector || Files.deleteIfExists(Paths.get(home, "use_old_jre")))) {
                    replace(live, old);
                }
            } catch (IOException e) {
                LOG.log(Level.SEVERE, "Cannot put " + live + " in place", e);
            }
        }
    }

    /** The default jar folders, the run's and those that the pre-install classes of every patch under Patch/ name. */
    private static Set<String> jarFolders(Properties all) {
        Set<String> folders = new LinkedHashSet<>(Arrays.asList(("lib/fips,lib/os-utils," + all.getProperty("upgrade.jars.folders", "")).split(",")));
        File[] patches = Paths.get(all.getProperty("home"), "Patch").toFile().listFiles(p -> new File(p, "inf.xml").isFile());
        for (File patch : patches == null ? new File[0] : patches) {
            for (UpdateData data : new XmlParser(new File(patch, "inf.xml").toString()).getXmlData().getContextTable().values()) {
                for (int i = 3; i < data.getPreInstallArray().length; i += 4) {
                    folders.addAll(Arrays.asList(((Properties) data.getPreInstallArray()[i]).getProperty("upgrade.jars.folders", "").split(",")));
                }
            }
        }
        folders.remove("");
        return folders;
    }

    private static void replace(Path live, Path with) throws IOException {
        FileUtil.deleteFiles(new String[]{live.toString()});
        Files.move(with, live);
        LOG.log(Level.INFO, "{0} put in place of {1}", new Object[]{with, live});
    }

    public static void deleteTree(Path path) throws IOException {
        FileUtil.deleteFiles(new String[]{path.toString()});
    }

    /** Makes the file, or every file under the folder, executable. */
    public static void setExecutablePermission(String path) {
        try (var files = Files.walk(Paths.get(path))) {
            files.filter(Files::isRegularFile).forEach(f -> f.toFile().setExecutable(true));
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Cannot make {0} executable", path);
        }
    }

    public static File getExistingUMInstallerJarPath(Properties props) {
        return Paths.get(props.getProperty("home"), "lib", UM_JAR).toFile();
    }

    /** The installer jar that the running patch ships. */
    public static Path getNewUMInstallerJarPath() {
        return Paths.get(UpdateManager.getPatchPath(), "lib", UM_JAR);
    }

    public static boolean isInstallerJarModified(Properties props) {
        File shipped = getNewUMInstallerJarPath().toFile();
        File existing = getExistingUMInstallerJarPath(props);
        return shipped.exists() && (!existing.exists() || !Objects.equals(FileUtil.getSHA512Checksum(shipped), FileUtil.getSHA512Checksum(existing)));
    }

    public static boolean isNewUMInstallerJarPresentInClassPath(Properties props) {
        return Arrays.asList(System.getProperty("java.class.path").split(File.pathSeparator)).contains(getNewUMInstallerJarPath().toString());
    }

    /** Takes the installer jar at that path of the patch and stages it beside the live one. */
    public static void extract(Path jar, Properties props) throws IOException {
        Files.copy(jar, Paths.get(getExistingUMInstallerJarPath(props) + "_new"), StandardCopyOption.REPLACE_EXISTING);
    }

    /** The Implementation-Version of the jar's manifest, "-1" when it has none. */
    public static String getSemanticUMVersion(Path jar) {
        try (JarFile file = new JarFile(jar.toFile())) {
            String v = file.getManifest() == null ? null : file.getManifest().getMainAttributes().getValue("Implementation-Version");
            return v == null ? "-1" : v;
        } catch (IOException e) {
            return "-1";
        }
    }

    /** Compares dotted numbers part by part. */
    public static boolean isNewUMVersionHigher(String oldVersion, String newVersion) {
        String[] o = oldVersion.split("\\.");
        String[] n = newVersion.split("\\.");
        for (int i = 0; i < Math.max(o.length, n.length); i++) {
            long a = i < o.length ? Long.parseLong(o[i].replaceAll("\\D", "0")) : 0;
            long b = i < n.length ? Long.parseLong(n[i].replaceAll("\\D", "0")) : 0;
            if (a != b) {
                return b > a;
            }
        }
        return false;
    }

    /** The staged jar folders (X_new) that the update manager itself loads jars from. */
    public static List<String> getJarFoldersForLoading(Properties props) {
        List<String> folders = new ArrayList<>();
        List<String> classPath = UpdateManager.getClassPath();
        for (String folder : props.getProperty("upgrade.jars.folders", "lib/fips,lib/os-utils").split(",")) {
            Path staged = Paths.get(props.getProperty("home"), folder + "_new");
            if (Files.isDirectory(staged) && classPath.stream().anyMatch(e -> e.startsWith("./" + folder + "/"))) {
                folders.add(staged.toString());
            }
        }
        return folders;
    }

    public static boolean isContains(String path, List<String> paths) {
        return paths.stream().anyMatch(p -> Paths.get(p).equals(Paths.get(path)));
    }
}

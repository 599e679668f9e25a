/*
 * Stand-in for the maker's update-manager tool (the host program that applies patches), written
 * for this project: UpdateManager install|revert <patch folder | patch version>, run from the
 * server home. It reads the patch's inf.xml (see XmlParser), runs the validator, creates the
 * listed checkpoints, runs the pre-install classes, backs up and puts the patch's files in place,
 * and runs the post-install classes (and, once the patch is in, the SystemCheckPointHandlers it
 * lists with its checkpoints), each with the Properties they read (home, patchversion,
 * context, product, version, mode and the class's own keys). A failed install restores the
 * checkpoints and reverts the steps done; revert undoes them in reverse order. It exits 0 when
 * the patch is applied (or reverted), 1 when it fails and 2 when the validator refuses it. Like
 * its launcher, it first puts the files that hooks staged (X_new, X_old, X_delete) in place;
 * the runs that hooks start for the rest of a patch (um.resume.from) do not.
 */
package com.adventnet.tools.update.installer;

import com.adventnet.tools.update.PrePostProcessInterface;
import com.adventnet.tools.update.UpdateData;
import com.adventnet.tools.update.XmlData;
import com.adventnet.tools.update.XmlParser;
import com.zoho.tools.update.installer.UpgradeHelper;
import com.zoho.tools.util.FileUtil;
import com.zoho.update.checkpoint.Checkpoint;
import com.zoho.update.checkpoint.CheckpointConfiguration;
import com.zoho.update.checkpoint.CheckpointUtil;
import com.zoho.update.checkpoint.MigrationResult;
import com.zoho.update.checkpoint.internal.CheckpointMetaWriter;
import com.zoho.update.state.StateKeeper;
import com.zoho.mickey.updatemanager.checkpoint.SystemCheckPointHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpdateManager {
    private static final Logger LOG = Logger.getLogger(UpdateManager.class.getName());
    private static String home;
    private static String patchPath;
    private static XmlData xmlData;
    private static String context;
    private static String mode;
    private static int state;
    private static final UpdateState UPDATE_STATE = new UpdateState();

    public static void main(String[] args) throws Exception {
        if (args.length != 2 || !(args[0].equals("install") || args[0].equals("revert"))) {
            ConsoleOut.println("Usage: UpdateManager install|revert <patch folder | patch version>");
            System.exit(2);
        }
        home = new File(System.getProperty("user.dir")).getCanonicalPath();
        System.setProperty("server.home", System.getProperty("server.home", home));
        System.setProperty("server.dir", System.getProperty("server.dir", home));
        System.setProperty("customer.config", System.getProperty("customer.config", Paths.get(home, "conf", "customer-config.xml").toString()));
        new LoggingUtil().init(Paths.get(home, "Patch", "logs", "updatemanager.log").toString());
        for (java.util.logging.Handler h : Logger.getLogger("").getHandlers()) {
            if (h instanceof java.util.logging.ConsoleHandler) {
                h.setLevel(Level.WARNING);
            }
        }
        mode = args[0];
        Path patch = Paths.get(args[1]);
        boolean folder = Files.isRegularFile(patch.resolve("inf.xml"));
        patchPath = (folder ? patch : Paths.get(home, "Patch", args[1])).toFile().getCanonicalPath();
        xmlData = new XmlParser(Paths.get(patchPath, "inf.xml").toString()).getXmlData();
        context = xmlData.resolveContext(getSubProductName(getUpdateConfPath()));
        StateKeeper.use(backupDir().resolve("states.properties"));
        System.setProperty("backUpDir", Paths.get("Patch", xmlData.getPatchVersion(), context).toString());
        if (System.getProperty("um.resume.from") == null) {
            UpgradeHelper.swapStaged(new Properties());
        }
        int rc;
        if (mode.equals("install") && !Boolean.getBoolean("FAILURE_REVERT_ABSOLUTE")) {
            state = 1;
            rc = install();
        } else {
            state = mode.equals("revert") ? 17 : 1;
            rc = revert(steps(true), false) ? 0 : 1;
            if (rc == 0 && mode.equals("revert")) {
                systemCheckpointHandlers(false);
                setInstalled(false);
                ConsoleOut.println("Patch " + xmlData.getPatchVersion() + " reverted.");
            }
        }
        System.exit(rc);
    }

    private static int install() throws IOException, ReflectiveOperationException {
        String resumeFrom = System.getProperty("um.resume.from");
        String resumeAfter = System.getProperty("um.resume.after");
        boolean resumed = resumeFrom != null || resumeAfter != null;
        Path backup = backupDir();
        if (!resumed) {
            String validator = xmlData.getPatchValidator();
            if (validator != null && !validator.isEmpty() && !((PatchValidator) newInstance(validator)).allowPatchUpgrade(xmlData)) {
                ConsoleOut.println("The patch " + xmlData.getPatchVersion() + " is not allowed by " + validator + ".");
                return 2;
            }
            List<String> runFiles = new ArrayList<>(data().getAllFiles());
            runFiles.addAll(Arrays.asList("states.properties", "checkpoint/meta", RunningPatchInfo.FILE, REVERT_COPIES, Backup.ADDED_FILES));
            for (String runFile : runFiles) {
                UpgradeHelper.deleteTree(backup.resolve(runFile));
            }
            StateKeeper.use(backup.resolve("states.properties"));
            Files.createDirectories(backup);
            if (Files.isDirectory(Paths.get(patchPath, "PreInstall"))) {
                FileUtil.copyDirectory(Paths.get(patchPath, "PreInstall"), backup.resolve("PreInstall"));
            }
            Files.copy(Paths.get(patchPath, "inf.xml"), backup.getParent().resolve("inf.xml"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            StateKeeper.set("PATCH_EXTRACT_SIZE", String.valueOf(patchSize()));
            saveProductStats(backup);
            for (Object[] cp : data().getCheckpoints()) {
                createCheckpoint((String) cp[0], (Properties) cp[1]);
            }
        }
        List<String> steps = steps(false);
        int start = 0;
        if (resumed) {
            start = steps.indexOf(resumeFrom != null ? resumeFrom : resumeAfter) + (resumeFrom != null ? 0 : 1);
        }
        List<String> done = new ArrayList<>(steps.subList(0, start));
        for (String step : steps.subList(start, steps.size())) {
            UPDATE_STATE.current = step;
            done.add(step);
            boolean ok;
            try {
                ok = step.equals(FILES) ? applyFiles() : call(step, true) == 1;
            } catch (ReflectiveOperationException | LinkageError e) {
                LOG.log(Level.SEVERE, "Step " + step + " cannot be loaded", e);
                done.remove(step);
                ok = false;
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "Step " + step + " failed", e);
                ok = false;
            }
            if (!ok) {
                ConsoleOut.println("Installing patch " + xmlData.getPatchVersion() + " failed at " + step + "; reverting it.");
                restoreCheckpoints();
                Collections.reverse(done);
                revert(done, true);
                return 1;
            }
        }
        for (Object[] cp : data().getCheckpoints()) {
            deleteCheckpoint((String) cp[0], "UPGRADE_COMPLETED");
        }
        systemCheckpointHandlers(true);
        setInstalled(true);
        ConsoleOut.println("Patch " + xmlData.getPatchVersion() + " installed.");
        return 0;
    }

    private static final String FILES = "files";

    /** The steps of an install in order, or of a revert (post-install, files, pre-install, each reversed). */
    private static List<String> steps(boolean reverse) {
        List<String> steps = new ArrayList<>();
        Object[] pre = data().getPreInstallArray();
        Object[] post = data().getPostInstallArray();
        for (int i = 0; i < pre.length; i += 4) {
            steps.add((String) pre[i]);
        }
        steps.add(FILES);
        for (int i = 0; i < post.length; i += 4) {
            steps.add((String) post[i]);
        }
        if (reverse) {
            Collections.reverse(steps);
            String after = System.getProperty("um.resume.after");
            if (after != null && steps.contains(after)) {
                return new ArrayList<>(steps.subList(steps.indexOf(after) + 1, steps.size()));
            }
        }
        return steps;
    }

    private static boolean reverting;

    /** Whether the run reverts steps now (a revert, or the undoing of a failed install). */
    public static boolean isReverting() {
        return reverting;
    }

    /** Reverts the given steps in that order; a failure writes Patch/ppm.err. */
    private static boolean revert(List<String> steps, boolean failedInstall) throws IOException {
        reverting = true;
        boolean ok = true;
        for (String step : steps) {
            UPDATE_STATE.current = step;
            try {
                if (step.equals(FILES)) {
                    StateKeeper.set("FILE_CHANGES_REVERT_STARTED");
                    revertFiles();
                } else if (step.equals("com.zoho.tools.update.installer.UMPreInvoke") && !StateKeeper.isSet("UMPREINVOKE_EXECUTED")) {
                    LOG.log(Level.INFO, "{0} changed nothing, so it has nothing to revert", step);
                } else if (call(step, false) != 1) {
                    ok = false;
                }
            } catch (ReflectiveOperationException | LinkageError e) {
                LOG.log(Level.WARNING, "Step " + step + " cannot be loaded, so it has nothing to revert", e);
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "Reverting " + step + " failed", e);
                ok = false;
            }
            if (!ok) {
                ConsoleOut.println("Reverting patch " + xmlData.getPatchVersion() + " failed at " + step + ".");
                break;
            }
        }
        if (!ok) {
            Path err = Paths.get(home, "Patch", "ppm.err");
            Files.writeString(err, (failedInstall ? "install" : "revert") + " of " + xmlData.getPatchVersion() + " failed at " + UPDATE_STATE.current + "\n");
        }
        return ok;
    }

    private static int call(String className, boolean install) throws Exception {
        Properties props = properties(className);
        PrePostProcessInterface hook = (PrePostProcessInterface) newInstance(className);
        int rc = install ? hook.install(props) : hook.revert(props);
        LOG.log(Level.INFO, "{0}.{1} returned {2}", new Object[]{className, install ? "install" : "revert", rc});
        if (rc != 1) {
            ConsoleOut.println(className + (install ? " install" : " revert") + " returned " + rc + ": " + hook.getErrorMsg());
        }
        return rc;
    }

    /** The Properties a class gets: the run's common keys and the keys inf.xml gives it. */
    public static Properties properties(String className) {
        Properties props = new Properties();
        props.setProperty("home", home);
        props.setProperty("patchversion", xmlData.getPatchVersion());
        props.setProperty("context", context);
        props.setProperty("product", xmlData.getProductName());
        props.setProperty("version", String.valueOf(getProductVersion(getUpdateConfPath())));
        props.setProperty("mode", String.valueOf(isGUI()));
        for (Object[] list : new Object[][]{data().getPreInstallArray(), data().getPostInstallArray()}) {
            for (int i = 0; i < list.length; i += 4) {
                if (list[i].equals(className)) {
                    props.putAll((Properties) list[i + 3]);
                }
            }
        }
        for (Object[] cp : data().getCheckpoints()) {
            if (cp[0].equals(className)) {
                props.putAll((Properties) cp[1]);
            }
        }
        return props;
    }

    /** Every key that the patch's classes are given, for the restart's swap of staged files. */
    public static Properties patchProperties() {
        Properties all = new Properties();
        for (Object[] list : new Object[][]{data().getPreInstallArray(), data().getPostInstallArray()}) {
            for (int i = 0; i < list.length; i += 4) {
                all.putAll((Properties) list[i + 3]);
            }
        }
        all.putAll(properties(""));
        return all;
    }

    private static Object newInstance(String className) throws ReflectiveOperationException {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    /** The handlers around the database start that the patch lists with its checkpoints. */
    private static void systemCheckpointHandlers(boolean install) throws ReflectiveOperationException {
        for (Object[] cp : data().getCheckpoints()) {
            Object handler = newInstance((String) cp[0]);
            if (handler instanceof SystemCheckPointHandler) {
                SystemCheckPointHandler h = (SystemCheckPointHandler) handler;
                Properties props = properties((String) cp[0]);
                if (install) {
                    h.beforeMickeyInitializeForInstall(props);
                    h.afterMickeyInitializeForInstall(props);
                } else {
                    h.beforeMickeyInitializeForRevert(props);
                    h.afterMickeyInitializeForRevert(props);
                }
            }
        }
    }

    private static void createCheckpoint(String className, Properties extra) {
        try {
            if (newInstance(className) instanceof SystemCheckPointHandler) {
                return;
            }
            Checkpoint cp = (Checkpoint) newInstance(className);
            Properties props = properties(className);
            CheckpointConfiguration config = cp.validate(props);
            if (!config.isEligible() || config.getCheckpointMode() != CheckpointConfiguration.CheckpointMode.ENABLED
                    || config.getRequiredSpace() > new File(home).getUsableSpace()) {
                ConsoleOut.println("Checkpoint " + className + " is not taken (" + config.getCheckpointMode() + ").");
                return;
            }
            CheckpointUtil.setCurrentCheckpoint(className);
            if (cp.create(props) != MigrationResult.SUCCESS) {
                ConsoleOut.println("Checkpoint " + className + " could not be taken.");
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Checkpoint " + className + " could not be taken", e);
        }
    }

    /** Restores every checkpoint that has meta and is not restored yet, the latest first. */
    private static void restoreCheckpoints() {
        List<String> handlers = CheckpointMetaWriter.listHandlers();
        Collections.reverse(handlers);
        for (String className : handlers) {
            Properties meta = CheckpointMetaWriter.getMetaAsProps(className);
            if (restoredHandlers().contains(className) || "DELETED".equals(meta.getProperty("status"))) {
                continue;
            }
            try {
                Checkpoint cp = (Checkpoint) newInstance(className);
                Properties props = properties(className);
                props.putAll(meta);
                if (cp.validateOnRestore(props)) {
                    MigrationResult result = cp.restore(props);
                    ConsoleOut.println("Restoring checkpoint " + className + ": " + result);
                    deleteCheckpoint(className, "REVERT");
                }
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "Restoring checkpoint " + className + " failed", e);
            }
        }
    }

    private static void deleteCheckpoint(String className, String deleteMode) {
        Properties meta = CheckpointMetaWriter.getMetaAsProps(className);
        if (meta.isEmpty()) {
            return;
        }
        try {
            Properties props = properties(className);
            props.putAll(meta);
            props.setProperty("deleteMode", deleteMode);
            ((Checkpoint) newInstance(className)).delete(props);
            CheckpointMetaWriter.remove(className);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Deleting checkpoint " + className + " failed", e);
        }
    }

    /**
     * Backs up the files the patch replaces or deletes into the patch backup folder (where the hooks
     * read the old copies, and where a checkpoint may have put them already), keeps a copy of them
     * apart for the revert (a checkpoint deletes what it archived), then puts the patch's files in place.
     */
    private static boolean applyFiles() throws Exception {
        Backup backup = new Backup(home, context, isGUI(), new LoggingUtil());
        backup.readInfoInPatchFile(Paths.get(patchPath, "inf.xml").toString());
        backup.createInfoForLastVersion();
        backup.moveFilesToDelete(backupDir().toString());
        for (String name : data().getAllFiles()) {
            Path saved = backupDir().resolve(name);
            Path kept = backupDir().resolve(REVERT_COPIES).resolve(name);
            if (Files.isRegularFile(saved) && !Files.exists(kept)) {
                Files.createDirectories(kept.getParent());
                Files.copy(saved, kept);
            }
        }
        for (com.adventnet.tools.update.FileGroup group : data().getContextVector()) {
            for (String name : group.getFileNameVector()) {
                Path to = Paths.get(home, name);
                Files.createDirectories(to.getParent());
                Files.copy(Paths.get(patchPath, name), to, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return true;
    }

    private static final String REVERT_COPIES = "revert";

    /** Puts back the backed-up files and deletes the files the patch added. */
    private static void revertFiles() throws IOException {
        Path backup = backupDir();
        Set<String> added = new LinkedHashSet<>();
        Path addedList = backup.resolve(Backup.ADDED_FILES);
        if (Files.exists(addedList)) {
            added.addAll(Files.readAllLines(addedList));
        }
        for (String name : data().getAllFiles()) {
            Path saved = backup.resolve(REVERT_COPIES).resolve(name);
            Path live = Paths.get(home, name);
            if (Files.isRegularFile(saved)) {
                Files.createDirectories(live.getParent());
                Files.copy(saved, live, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } else if (added.contains(name)) {
                Files.deleteIfExists(live);
            }
        }
    }

    private static long patchSize() throws IOException {
        long size = 0;
        for (String name : data().getAllFiles()) {
            Path f = Paths.get(patchPath, name);
            size += Files.isRegularFile(f) ? Files.size(f) : 0;
        }
        return size;
    }

    /** Records the patch as installed (or removes it) in the update conf. */
    private static void setInstalled(boolean installed) throws IOException {
        Properties conf = load(getUpdateConfPath());
        Set<String> patches = new LinkedHashSet<>(Arrays.asList(conf.getProperty("installed", "").split(",")));
        patches.remove("");
        if (installed) {
            patches.add(xmlData.getPatchVersion());
        } else {
            patches.remove(xmlData.getPatchVersion());
        }
        List<String> lines = new ArrayList<>(Files.readAllLines(Paths.get(getUpdateConfPath())));
        lines.removeIf(l -> l.startsWith("installed="));
        lines.add("installed=" + String.join(",", patches));
        Files.write(Paths.get(getUpdateConfPath()), lines);
    }

    static Properties load(String file) {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Cannot read {0}", file);
        }
        return p;
    }

    private static UpdateData data() {
        return xmlData.getContextTable().get(context);
    }

    public static Path backupDir() {
        return Paths.get(home, "Patch", xmlData.getPatchVersion(), context);
    }

    public static String home() {
        return home;
    }

    public static XmlData xmlData() {
        return xmlData;
    }

    static String mode() {
        return mode;
    }

    public static int state() {
        return state;
    }

    static Set<String> restoredHandlers() {
        Set<String> set = new LinkedHashSet<>(Arrays.asList(System.getProperty("um.restored.handlers", "").split(",")));
        set.remove("");
        return set;
    }

    public static boolean isGUI() {
        return false;
    }

    public static boolean isInvokedFromAutoUpgrade() {
        return false;
    }

    public static boolean isInvokedForAutoApplyOfPatches() {
        return false;
    }

    public static boolean isInvokedInSilentMode() {
        return false;
    }

    public static UpdateState getUpdateState() {
        return UPDATE_STATE;
    }

    /** conf/updatemanager.conf: product, version, subproduct (the context of its patches), region, installed. */
    public static String getUpdateConfPath() {
        return Paths.get(home, "conf", "updatemanager.conf").toString();
    }

    public static String getSubProductName(String updateConfPath) {
        return load(updateConfPath).getProperty("subproduct", "NoContext");
    }

    public static String getProductVersion(String updateConfPath) {
        return load(updateConfPath).getProperty("version");
    }

    public static String getRegion() {
        return load(getUpdateConfPath()).getProperty("region");
    }

    /**
     * Facts of the product from before the patch, kept in the patch backup folder: the crypt tag and
     * the encryption algorithm of its persistence configuration.
     */
    private static void saveProductStats(Path backup) throws IOException {
        Path file = backup.resolve("product_stats.properties");
        if (Files.exists(file)) {
            return;
        }
        Properties stats = new Properties();
        Path conf = Paths.get(home, "conf", "Persistence", "persistence-configurations.xml");
        try {
            com.adventnet.persistence.ConfigurationParser parser = new com.adventnet.persistence.ConfigurationParser(conf.toString());
            stats.setProperty("oldCryptTag", String.valueOf(parser.getConfigurationValue("CryptTag")));
            stats.setProperty("oldCryptAlgo", String.valueOf(parser.getConfigurationValue("cryptAlgo")));
        } catch (Exception e) {
            throw new IOException("Cannot read " + conf, e);
        }
        try (java.io.OutputStream out = Files.newOutputStream(file)) {
            stats.store(out, "Product facts before the patch");
        }
    }

    public static String getProductStat(String key) {
        return load(backupDir().resolve("product_stats.properties").toString()).getProperty(key);
    }

    public static String getPatchPath() {
        return patchPath;
    }

    /** The update manager's own class path, entries inside the home as "./relative/path". */
    public static List<String> getClassPath() {
        List<String> list = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            Path p = Paths.get(entry).toAbsolutePath().normalize();
            list.add(p.startsWith(home) ? "./" + Paths.get(home).relativize(p).toString().replace('\\', '/') : p.toString());
        }
        return list;
    }

    public static class UpdateState {
        private String current;

        public String getCurrentPrePostClassInProgress() {
            return current;
        }
    }
}

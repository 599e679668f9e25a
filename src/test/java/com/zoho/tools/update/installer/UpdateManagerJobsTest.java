/*
 * Installs and reverts patches through PatchRun and checks the results on disk in the home and
 * patch folders it provides. Each test first calls setUp, which replaces run, home and patch. It
 * then writes files, sets the inf.xml context with inf, and calls um with install or revert. The
 * tests cover a JRE replacement hook, jar folder and script staging hooks, and two checkpoint
 * handlers. Several tests append MISSING_HOOK so that install returns 1, then check what the
 * restore brings back. run.next stands for the next start, where staged changes are put in place.
 */
package com.zoho.tools.update.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.tools.update.installer.PatchRun;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/** The installer hooks and checkpoints, each run by the UpdateManager command on a home and patch made here. */
class UpdateManagerJobsTest {
    /**
     * Points both Linux archive tool properties at /usr/bin/7za; appended to each JRE hook
     * context.
     */
    private static final String SEVENZIP = "<Property name=\"tools.7zip.lin.path\" value=\"/usr/bin/7za\"/>"
            + "<Property name=\"tools.7zip.lin.arm64.path\" value=\"/usr/bin/7za\"/>";
    /**
     * Appended to a context so that install ends with status 1, leading to the restore that the
     * tests then check.
     */
    private static final String MISSING_HOOK = "<PostInstall class=\"com.example.MissingHook\"/>";

    /**
     * Set by setUp, which each test calls with its own name before any other helper.
     */
    private Path home;
    private Path patch;
    private PatchRun run;

    @Test
    void jreUpdatorInstallsTheBundledJreAndRevertPutsTheOldBack() throws Exception {
        setUp("jre-bundled");
        // The installed JRE at home/jre has version 17.0.1 and the CA at index 0.
        Path oldJre = jre(home.resolve("jre"), "17.0.1", 0);
        // The bundle name follows the host architecture: jre_lin_arm64.zip on aarch64,
        // jre_lin_64.zip otherwise.
        String bundle = "jre_lin_" + (System.getProperty("os.arch").equals("aarch64") ? "arm64" : "64") + ".zip";
        // The new JRE has version 17.0.99 and the CA at index 1, zipped into PreInstall/jre_new
        // under that name.
        zipJre(patch.resolve("PreInstall/jre_new/" + bundle), jre(patch.resolve("tmp/jre-17.0.99"), "17.0.99", 1));
        inf("<PreInstall class=\"com.zoho.tools.update.installer.JREUpdator\"><Property name=\"expected_version\" value=\"17.0.99\"/>"
                + "<Property name=\"restart.enabled\" value=\"true\"/>" + SEVENZIP + "</PreInstall>");

        // restart.enabled is true here, so the new JRE is in home/jre right after install, unlike
        // the download test where it waits for the next start.
        assertEquals(0, um("install", patch.toString()));
        assertEquals("17.0.99", version(oldJre));
        KeyStore merged = cacerts(oldJre);
        assertEquals(2, merged.size(), "the old JRE's CA is merged into the new one");
        assertTrue(Files.exists(home.resolve("Patch/SP-1/Security/jre_migrated")));
        assertFalse(Files.exists(home.resolve("jre.lock")));

        assertEquals(0, um("revert", "SP-1"));
        assertEquals("17.0.1", version(oldJre));

        // Appending MISSING_HOOK makes the install fail after the JRE hook has run, so the restore
        // has to undo the replacement.
        PatchRun.write(patch.resolve("inf.xml"), Files.readString(patch.resolve("inf.xml")).replace("</Context>", MISSING_HOOK + "</Context>"));
        assertEquals(1, um("install", patch.toString()));
        assertEquals("17.0.1", version(oldJre), "the checkpoint restore brings the old JRE back");
    }

    @Test
    void jreUpdatorDownloadsTheJreFromTheLinkWithoutRestart() throws Exception {
        setUp("jre-download");
        jre(home.resolve("jre"), "17.0.1", 0);
        Path zip = patch.resolve("jre.zip");
        zipJre(zip, jre(patch.resolve("tmp/jre-17.0.99"), "17.0.99", 1));
        // Port 0 lets the system pick a free port, which the linux_64 URL reads back from
        // server.getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves the zip bytes with their exact length; closing the body stream ends the response.
        server.createContext("/jre_new.zip", x -> {
            byte[] body = Files.readAllBytes(zip);
            x.sendResponseHeaders(200, body.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            // There is no restart.enabled here, and the bundle comes from the linux_64 URL instead
            // of PreInstall.
            inf("<PreInstall class=\"com.zoho.tools.update.installer.JREUpdator\"><Property name=\"expected_version\" value=\"17.0.99\"/>"
                    + "<Property name=\"linux_64\" value=\"http://127.0.0.1:" + server.getAddress().getPort() + "/jre_new.zip\"/>"
                    + SEVENZIP + "</PreInstall>");
            assertEquals(0, um("install", patch.toString()));
        } finally {
            // Stopped in finally so a failed install does not leave the server running.
            server.stop(0);
        }
        assertEquals("17.0.99", version(home.resolve("jre_new")));
        assertEquals("17.0.1", version(home.resolve("jre")), "the start scripts swap the JRE, not the hook");
        assertTrue(Files.exists(home.resolve("Patch/SP-1/Security/jre_migrated")));
        assertEquals(0, run.next());
        assertEquals("17.0.99", version(home.resolve("jre")), "the next start puts it in place");

        assertEquals(0, um("revert", "SP-1"));
        // Revert of a staged JRE leaves use_old_jre for the next start, which puts 17.0.1 back and
        // deletes the marker.
        assertTrue(Files.exists(home.resolve("use_old_jre")));
        assertFalse(Files.exists(home.resolve("Patch/SP-1/Security/jre_migrated")));
        assertEquals(0, run.next());
        assertEquals("17.0.1", version(home.resolve("jre")));
        assertFalse(Files.exists(home.resolve("use_old_jre")));
    }

    @Test
    void jreUpdatorLeavesANewerJreAlone() throws Exception {
        setUp("jre-newer");
        // The installed 21.0.1 is above the expected 17.0.99, so the bundle must not be staged and
        // no jre_new appears.
        jre(home.resolve("jre"), "21.0.1", 0);
        zipJre(patch.resolve("PreInstall/jre_new/jre_lin_64.zip"), jre(patch.resolve("tmp/jre-17.0.99"), "17.0.99", 1));
        inf("<PreInstall class=\"com.zoho.tools.update.installer.JREUpdator\"><Property name=\"expected_version\" value=\"17.0.99\"/>"
                + SEVENZIP + "</PreInstall>");

        assertEquals(0, um("install", patch.toString()));
        assertFalse(Files.exists(home.resolve("jre_new")));
        assertEquals("21.0.1", version(home.resolve("jre")));
    }

    @Test
    void jarsPreInvokePutsAChangedJarFolderInPlaceAndStagesTheOldOneOnRevert() throws Exception {
        setUp("jars");
        // a.jar differs between home and patch, so lib/ext is a changed folder.
        write(home.resolve("lib/ext/a.jar"), "old");
        write(patch.resolve("PreInstall/lib/ext/a.jar"), "new");
        inf("<PreInstall class=\"com.zoho.tools.update.installer.JarsPreInvoke\"><Property name=\"upgrade.jars.folders\" value=\"lib/ext\"/></PreInstall>");

        assertEquals(0, um("install", patch.toString()));
        assertEquals("new", Files.readString(home.resolve("lib/ext/a.jar")));
        // The replaced jar is backed up under Patch/SP-1/Security at the same relative path as in
        // home.
        assertEquals("old", Files.readString(home.resolve("Patch/SP-1/Security/lib/ext/a.jar")));

        assertEquals(0, um("revert", "SP-1"));
        // Without a restart, revert stages the old folder as lib/ext_old instead of swapping
        // lib/ext at once; run.next swaps it in and removes ext_old.
        assertEquals("old", Files.readString(home.resolve("lib/ext_old/a.jar")));
        assertEquals(0, run.next(), "the next start, of a patch without that folder, puts it in place");
        assertEquals("old", Files.readString(home.resolve("lib/ext/a.jar")));
        assertFalse(Files.exists(home.resolve("lib/ext_old")));
    }

    @Test
    void jarsPreInvokeRestartsToRevertEveryJarFolder() throws Exception {
        setUp("jars-restart");
        write(home.resolve("lib/ext/a.jar"), "old");
        write(patch.resolve("PreInstall/lib/ext/a.jar"), "new");
        write(patch.resolve("PreInstall/lib/added/b.jar"), "added");
        // Two folders, listed with lib/added, which exists only in the patch, before lib/ext,
        // which exists in both.
        inf("<PreInstall class=\"com.zoho.tools.update.installer.JarsPreInvoke\"><Property name=\"upgrade.jars.folders\" value=\"lib/added,lib/ext\"/>"
                + "<Property name=\"restart.enabled\" value=\"true\"/></PreInstall>");

        assertEquals(0, um("install", patch.toString()));
        assertEquals("new", Files.readString(home.resolve("lib/ext/a.jar")));

        // With restart.enabled, revert puts lib/ext back at once and removes lib/added entirely.
        assertEquals(0, um("revert", "SP-1"));
        assertEquals("old", Files.readString(home.resolve("lib/ext/a.jar")), "the restart an earlier folder asked for is not dropped by a later one");
        assertFalse(Files.exists(home.resolve("lib/ext_old")));
        assertFalse(Files.exists(home.resolve("lib/added")));
    }

    @Test
    void umPreInvokeStagesTheInstallerJarAndSwapsTheScripts() throws Exception {
        setUp("um");
        // bin/extra.sh exists only in the patch, so revert must delete it rather than restore it.
        write(home.resolve("bin/UpdateManager.sh"), "v1");
        write(patch.resolve("PreInstall/bin/UpdateManager.sh"), "v2");
        write(patch.resolve("PreInstall/bin/extra.sh"), "added");
        // The installer jar is 2.18.0 at home and 2025.1 in the patch; install stages the new one
        // beside the old as .jar_new.
        jar(home.resolve("lib/AdventNetUpdateManagerInstaller.jar"), "2.18.0");
        jar(patch.resolve("lib/AdventNetUpdateManagerInstaller.jar"), "2025.1");
        inf("<PreInstall class=\"com.zoho.tools.update.installer.UMPreInvoke\">"
                + "<Property name=\"um.sh\" value=\"bin/UpdateManager.sh,bin/extra.sh\"/></PreInstall>");
        Path conf = home.resolve("conf/updatemanager.conf");
        String global = Files.readString(conf);
        // With region=us, the install takes a step that backs up the jar from PreInstall/lib,
        // which this patch lacks; the original text is written back afterwards.
        write(conf, global.replace("region=global", "region=us"));
        assertEquals(1, um("install", patch.toString()), "of another region, its backup of the jar fails: the patch has no PreInstall/lib");
        assertEquals("v1", Files.readString(home.resolve("bin/UpdateManager.sh")), "a step that failed before it changed anything is not reverted");
        write(conf, global);

        assertEquals(0, um("install", patch.toString()));
        assertEquals("v2", Files.readString(home.resolve("bin/UpdateManager.sh")));
        assertTrue(Files.exists(home.resolve("bin/extra.sh")));
        assertEquals("2025.1", UpgradeHelper.getSemanticUMVersion(home.resolve("lib/AdventNetUpdateManagerInstaller.jar_new")));
        assertTrue(Files.exists(home.resolve("Patch/SP-1/Security/um2025.st")));

        assertEquals(0, um("revert", "SP-1"));
        assertEquals("v1", Files.readString(home.resolve("bin/UpdateManager.sh")));
        assertFalse(Files.exists(home.resolve("bin/extra.sh")));
        // The staged jar_new still replaces the installer jar at the next start, even after the
        // revert.
        assertEquals(0, run.next());
        assertEquals("2025.1", UpgradeHelper.getSemanticUMVersion(home.resolve("lib/AdventNetUpdateManagerInstaller.jar")));

        // A second context with restart.enabled and no um.sh property, on the same home and patch.
        inf("<PreInstall class=\"com.zoho.tools.update.installer.UMPreInvoke\"><Property name=\"restart.enabled\" value=\"true\"/></PreInstall>");
        assertEquals(0, um("install", patch.toString()));
        assertEquals("v2", Files.readString(home.resolve("bin/UpdateManager.sh")));
        assertEquals(0, um("revert", "SP-1"));
        assertEquals("v1", Files.readString(home.resolve("bin/UpdateManager.sh")), "the restart keeps the replaced script for the revert");

        // Adding MISSING_HOOK to the restart context makes the install fail, and the script must
        // end as v1 again.
        PatchRun.write(patch.resolve("inf.xml"), Files.readString(patch.resolve("inf.xml")).replace("</Context>", MISSING_HOOK + "</Context>"));
        assertEquals(1, um("install", patch.toString()), "an install whose revert restarts ends as failed");
        assertEquals("v1", Files.readString(home.resolve("bin/UpdateManager.sh")));
    }

    @Test
    void checkpointRestoreOfAFailedPatchRevertsTheJarFolders() throws Exception {
        setUp("um-checkpoint");
        write(home.resolve("lib/fips/a.jar"), "old");
        write(patch.resolve("PreInstall/lib/fips/a.jar"), "new");
        // JarsPreInvoke has no upgrade.jars.folders property here, and MISSING_HOOK makes the
        // install return 1; lib/fips/a.jar must read old afterwards.
        inf("<PreInstall class=\"com.zoho.tools.update.installer.JarsPreInvoke\"/>" + MISSING_HOOK);

        assertEquals(1, um("install", patch.toString()));
        assertEquals("old", Files.readString(home.resolve("lib/fips/a.jar")));
        // No ppm.err may be left in Patch after the failed install and its restore.
        assertFalse(Files.exists(home.resolve("Patch/ppm.err")));
    }

    @Test
    void fileSystemCheckpointBringsChangedFilesBackAndRemovesAddedOnes() throws Exception {
        // Both checkpoint handlers run the same scenario in fileCheckpoint; only the class name
        // differs.
        fileCheckpoint("com.zoho.update.checkpoint.handler.FileSystemCheckpoint");
    }

    @Test
    void infXmlCheckpointBringsTheInfXmlFilesBack() throws Exception {
        fileCheckpoint("com.zoho.update.checkpoint.handler.InfXMLCheckpoint");
        assertFalse(Files.exists(home.resolve("Patch/SP-1/Security/conf/a.xml")), "the backup is deleted with the checkpoint");

        // Dropping MISSING_HOOK lets the install succeed, so revert is tested with the checkpoint
        // still configured.
        PatchRun.write(patch.resolve("inf.xml"), Files.readString(patch.resolve("inf.xml")).replace(MISSING_HOOK, ""));
        assertEquals(0, um("install", patch.toString()));
        assertEquals("a2", Files.readString(home.resolve("conf/a.xml")));
        assertEquals(0, um("revert", "SP-1"));
        assertEquals("a1", Files.readString(home.resolve("conf/a.xml")), "the revert's own backup outlives the checkpoint's");

        // Without the Checkpoint element, a3 and then a4 are written before each install, and each
        // revert must restore the one that was current.
        PatchRun.write(patch.resolve("inf.xml"), Files.readString(patch.resolve("inf.xml")).replaceAll("<Checkpoint.*</Checkpoint>", ""));
        for (String edited : new String[]{"a3", "a4"}) {
            write(home.resolve("conf/a.xml"), edited);
            assertEquals(0, um("install", patch.toString()));
            assertEquals(0, um("revert", "SP-1"));
            assertEquals(edited, Files.readString(home.resolve("conf/a.xml")), "each install backs the files up anew");
        }
    }

    private void fileCheckpoint(String checkpoint) throws Exception {
        // The run is named after the handler's simple class name, for example
        // FileSystemCheckpoint, so each handler gets its own PatchRun.
        setUp(checkpoint.substring(checkpoint.lastIndexOf('.') + 1));
        write(home.resolve("conf/a.xml"), "a1");
        // keep.xml lies under conf but is not in the FileGroup, and must still read keep after the
        // restore.
        write(home.resolve("conf/sub/keep.xml"), "keep");
        write(patch.resolve("conf/a.xml"), "a2");
        write(patch.resolve("conf/new.xml"), "new");
        write(home.resolve("bin/tool.sh"), "t1");
        write(patch.resolve("bin/tool.sh"), "t2");
        inf("<Checkpoint class=\"" + checkpoint + "\"><Property name=\"fileSystem.checkpoint.include\" value=\"conf/*\"/></Checkpoint>"
                + "<FileGroup><File name=\"conf/a.xml\"/><File name=\"conf/new.xml\"/><File name=\"bin/tool.sh\"/></FileGroup>" + MISSING_HOOK);

        // MISSING_HOOK makes this install fail, and the restore results are checked below.
        assertEquals(1, um("install", patch.toString()));
        assertEquals("a1", Files.readString(home.resolve("conf/a.xml")));
        assertEquals("t1", Files.readString(home.resolve("bin/tool.sh")), "the files revert runs after a checkpoint restore");
        assertFalse(Files.exists(home.resolve("conf/new.xml")));
        assertEquals("keep", Files.readString(home.resolve("conf/sub/keep.xml")));
    }

    private void setUp(String name) throws IOException {
        // A new PatchRun per call; home and patch are taken from it so the helpers below act on
        // this run.
        run = new PatchRun(name);
        home = run.home;
        patch = run.patch;
    }

    private void inf(String context) throws IOException {
        run.inf(context);
    }

    private int um(String... args) throws Exception {
        return run.um(args);
    }

    private static void write(Path file, String text) throws IOException {
        PatchRun.write(file, text);
    }

    /**
     * An empty jar whose manifest carries only the manifest version and Implementation-Version;
     * version reads the latter back.
     */
    private static void jar(Path file, String version) throws IOException {
        Files.createDirectories(file.getParent());
        Manifest m = new Manifest();
        m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        m.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
        // Closing the stream writes the manifest; no entries are added.
        new JarOutputStream(Files.newOutputStream(file), m).close();
    }

    /** A JRE as the hook sees it: bin/java, lib/jrt-fs.jar with the version, cacerts with one CA. */
    private static Path jre(Path dir, String version, int ca) throws Exception {
        // bin/java is a shell script that runs the test JVM's java with all its arguments, so
        // running it behaves like the test's own java.
        write(dir.resolve("bin/java"), "#!/bin/sh\nexec " + Paths.get(System.getProperty("java.home"), "bin", "java") + " \"$@\"\n");
        dir.resolve("bin/java").toFile().setExecutable(true);
        write(dir.resolve("LICENSE"), "test JRE");
        jar(dir.resolve("lib/jrt-fs.jar"), version);
        KeyStore system = KeyStore.getInstance("JKS");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts"))) {
            system.load(in, "changeit".toCharArray());
        }
        // Aliases containing [jdk] are dropped and the rest sorted, so index ca picks the same CA
        // on each call; indices 0 and 1 give the two JREs different CAs, which is how the merged
        // store reaches 2.
        String alias = Collections.list(system.aliases()).stream().filter(a -> !a.contains("[jdk]")).sorted().toList().get(ca);
        KeyStore store = KeyStore.getInstance("JKS");
        // load(null, null) initializes an empty keystore, which must happen before entries can be
        // set.
        store.load(null, null);
        store.setCertificateEntry(alias, system.getCertificate(alias));
        Files.createDirectories(dir.resolve("lib/security"));
        try (OutputStream out = Files.newOutputStream(dir.resolve("lib/security/cacerts"))) {
            store.store(out, "changeit".toCharArray());
        }
        return dir;
    }

    /** Zips the JRE inside its own folder, as JRE archives come. */
    private static void zipJre(Path zip, Path jre) throws IOException {
        Files.createDirectories(zip.getParent());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes); var files = Files.walk(jre)) {
            // The cast lets the stream's iterator drive a for loop; only regular files are zipped,
            // and folders appear only within entry paths.
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Entry names start with the JRE folder name, for example jre-17.0.99/bin/java, so
                // the archive unpacks into one top folder.
                out.putNextEntry(new ZipEntry(jre.getFileName() + "/" + jre.relativize(f)));
                out.write(Files.readAllBytes(f));
                out.closeEntry();
            }
        }
        Files.write(zip, bytes.toByteArray());
    }

    private static String version(Path jre) throws IOException {
        try (JarFile jar = new JarFile(jre.resolve("lib/jrt-fs.jar").toFile())) {
            // Reads Implementation-Version from the lib/jrt-fs.jar manifest that jar wrote.
            return jar.getManifest().getMainAttributes().getValue("Implementation-Version");
        }
    }

    /**
     * Opens a JRE's cacerts with the same password jre stored it with.
     */
    private static KeyStore cacerts(Path jre) throws Exception {
        KeyStore store = KeyStore.getInstance("JKS");
        try (InputStream in = Files.newInputStream(jre.resolve("lib/security/cacerts"))) {
            store.load(in, "changeit".toCharArray());
        }
        return store;
    }
}

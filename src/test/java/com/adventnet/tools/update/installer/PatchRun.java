package com.adventnet.tools.update.installer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.TestHome;
import com.zoho.tools.update.installer.UpgradeHelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** A server home and a patch folder under target/um/<name>, and the UpdateManager command run on them. */
public final class PatchRun {
    public final Path home;
    public final Path patch;
    public String output = "";
    /** Options of the update manager's JVM, such as -Ddb.home=... */
    public final List<String> jvm = new ArrayList<>();

    public PatchRun(String name) throws IOException {
        Path dir = Paths.get("target", "um", name).toAbsolutePath();
        UpgradeHelper.deleteTree(dir);
        home = Files.createDirectories(dir.resolve("home"));
        patch = Files.createDirectories(dir.resolve("patch"));
        Files.createDirectories(home.resolve("conf"));
        Files.copy(Paths.get("server/conf/updatemanager.conf"), home.resolve("conf/updatemanager.conf"));
    }

    /** The same, with the test home's conf (database settings on the test database) as its conf. */
    public static PatchRun withDatabase(String name) throws Exception {
        PatchRun run = new PatchRun(name);
        Path conf = TestHome.init().resolve("conf");
        try (var files = Files.walk(conf)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path to = run.home.resolve("conf").resolve(conf.relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        Files.copy(Paths.get("server/conf/updatemanager.conf"), run.home.resolve("conf/updatemanager.conf"), StandardCopyOption.REPLACE_EXISTING);
        return run;
    }

    /** Writes the patch's inf.xml (version SP-1, context Security) with that context content. */
    public void inf(String context) throws IOException {
        write(patch.resolve("inf.xml"), "<Patch version=\"SP-1\" product=\"Security\" productVersion=\"1.0\" region=\"global\">"
                + "<Context name=\"Security\">" + context + "</Context></Patch>");
    }

    /** Runs the update manager in the home; gives its exit code and keeps what it printed. */
    public int um(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), UpdateManager.class.getName()));
        cmd.addAll(1, jvm);
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(home.toFile()).redirectErrorStream(true).start();
        output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        System.out.println(output);
        return p.exitValue();
    }

    public int install() throws Exception {
        return um("install", patch.toString());
    }

    public int revert() throws Exception {
        return um("revert", "SP-1");
    }

    /** Runs the update manager once more, on an empty patch SP-2: first it puts what hooks staged in place. */
    public int next() throws Exception {
        Path empty = patch.resolveSibling("empty");
        write(empty.resolve("inf.xml"), "<Patch version=\"SP-2\" product=\"Security\" productVersion=\"1.0\" region=\"global\"><Context name=\"Security\"/></Patch>");
        return um("install", empty.toString());
    }

    public static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }
}

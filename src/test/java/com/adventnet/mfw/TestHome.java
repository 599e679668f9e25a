/*
 * Builds one shared server home under target/test-home and gives the tests the services that run
 * on it. init copies server/conf and server/webapps into the home, points database_params.conf at
 * the test database, sets server.home and initializes persistence, once per JVM. server(), mail()
 * and start() call init first. server() runs the server in this JVM on a daemon thread, mail()
 * runs an SMTP server and stores its port in the mail settings, and start() and run() launch a
 * main class in a child JVM. Static fields cache the results of init, server and mail, which are
 * synchronized so that concurrent first calls set each up only once.
 */
package com.adventnet.mfw;

import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.PersistenceInitializer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** A server home for the tests: the project's server/conf on the test database (test.db), under target/. */
public final class TestHome {
    /**
     * Absolute, so the value passed to child JVMs as -Dserver.home names the same directory
     * wherever it is resolved.
     */
    public static final Path HOME = Paths.get("target", "test-home").toAbsolutePath();
    /**
     * Set only after initializeDB returns; if an earlier step throws, the next call repeats the
     * copy.
     */
    private static boolean ready;
    private static String serverUrl;
    private static GreenMail mail;

    public static synchronized Path init() throws Exception {
        if (!ready) {
            for (String dir : new String[]{"conf", "webapps"}) {
                Path from = Paths.get("server", dir);
                try (var files = Files.walk(from)) {
                    // Files.walk lists each directory before its entries, so createDirectories
                    // runs before any file is copied into it; existing files are overwritten on
                    // every first init.
                    for (Path f : (Iterable<Path>) files::iterator) {
                        // The path relative to server/<dir> is rebuilt under HOME/<dir>, e.g.
                        // server/conf/a/b.xml becomes target/test-home/conf/a/b.xml.
                        Path to = HOME.resolve(dir).resolve(from.relativize(f).toString());
                        if (Files.isDirectory(f)) {
                            Files.createDirectories(to);
                        } else {
                            Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
            Path conf = HOME.resolve("conf");
            Path params = conf.resolve("database_params.conf");
            // Only a database name of securitydb that ends a line is replaced, e.g.
            // ".../securitydb\n" becomes ".../securitydb_test\n" unless the test.db property names
            // another database.
            Files.writeString(params, Files.readString(params).replace("/securitydb\n", "/" + System.getProperty("test.db", "securitydb_test") + "\n"));
            // Set as a system property of this JVM before persistence is initialized; start()
            // passes the same home to child JVMs with -Dserver.home.
            System.setProperty("server.home", HOME.toString());
            PersistenceInitializer.initializeDB(conf.toString());
            ready = true;
        }
        return HOME;
    }

    /**
     * The server of this JVM, started on first use (com.adventnet.mfw.Starter on a free port), and
     * the base URL it answers on.
     */
    public static synchronized String server() throws Exception {
        if (serverUrl == null) {
            int port = freePort();
            // Set before Starter.main is called, so it is already in place when the server starts
            // in this JVM.
            System.setProperty("taskengine.poll.seconds", "1");
            Path serverXml = init().resolve("conf/server.xml");
            // replaceFirst changes only the first port="digits" attribute and keeps the rest of
            // the copied server.xml; init() has already created the file.
            Files.writeString(serverXml, Files.readString(serverXml).replaceFirst("port=\"\\d+\"", "port=\"" + port + "\""));
            // main runs on its own thread so that this method can return while the server keeps
            // running; as a daemon thread it does not keep the JVM alive after the tests.
            Thread starter = new Thread(() -> {
                try {
                    Starter.main(new String[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            starter.setDaemon(true);
            starter.start();
            // Waits until the port is bound, at most 100 × 200 ms = 20 seconds; the URL is cached
            // and returned even if the port is still free then.
            for (int i = 0; i < 100 && Starter.isPortFree(port); i++) {
                Thread.sleep(200);
            }
            serverUrl = "http://localhost:" + port;
        }
        return serverUrl;
    }

    /** An SMTP server on loopback (started once) that the server's mail settings point at. */
    public static synchronized GreenMail mail() throws Exception {
        if (mail == null) {
            init();
            // The SMTP server binds a port picked by freePort on 127.0.0.1.
            mail = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
            mail.start();
            // The update carries no criteria; it only sets MAILPORT to the port the SMTP server
            // actually bound.
            UpdateQueryImpl settings = new UpdateQueryImpl("Ptrx_MailSettings");
            settings.setUpdateColumn("MAILPORT", mail.getSmtp().getPort());
            DataAccess.update(settings);
        }
        return mail;
    }

    public static int freePort() throws IOException {
        // Port 0 lets the OS choose a free port; the socket closes before the method returns, so
        // the caller can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Starts a class of the project in a JVM of its own, on the test home. */
    public static Process start(String mainClass, String... args) throws Exception {
        // The child uses the same java binary and class path as the test JVM, plus the home from
        // init(), then the main class and its arguments.
        List<String> cmd = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dserver.home=" + init(), mainClass));
        cmd.addAll(Arrays.asList(args));
        // stderr is merged into stdout, so reading getInputStream alone returns all the child's
        // output.
        return new ProcessBuilder(cmd).redirectErrorStream(true).start();
    }

    /** Runs a command-line tool and gives back what it printed; its exit code follows a tab. */
    public static String run(String mainClass, String... args) throws Exception {
        Process p = start(mainClass, args);
        // The output is read to its end before waitFor, so the child cannot block on a full pipe;
        // a run printing "usage" and exiting with 1 gives "usage\t1".
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor(60, TimeUnit.SECONDS);
        return out + "\t" + p.exitValue();
    }
}

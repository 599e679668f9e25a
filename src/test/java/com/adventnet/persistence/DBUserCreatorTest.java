/*
 * Builds a PostgreSQL cluster in a temporary folder on a free port and creates securitydb there,
 * with a table and a view owned by postgres. It then runs DBUserCreator as the post-install step
 * of a patch, on a copy of the build's server home set up to connect as postgres. After install
 * the test checks that the product's role owns everything, that database_params.conf holds that
 * role and an encrypted password, that postgres now needs its password, and that pg.sh and the
 * server still run. After revert it checks that the role is gone and that ownership, the config
 * file and pg_hba.conf are back as they were.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.mfw.TestHome;
import com.adventnet.tools.update.installer.PatchRun;
import com.zoho.tools.update.installer.UpgradeHelper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * DBUserCreator through the UpdateManager command, on a PostgreSQL of the product's own: a cluster
 * made for the test (db.home) on a free port, so the machine's PostgreSQL is left alone.
 */
class DBUserCreatorTest {
    /**
     * Folder of the PostgreSQL 15 binaries that initdb and pg_ctl run from; the test needs this
     * install on the machine.
     */
    private static final String PG = "/usr/lib/postgresql/15/bin/";

    /** Runs the command as the postgres OS user (as the current user when that is not root). */
    private static void asPostgres(String command) throws Exception {
        // Under root, su switches to postgres, because initdb refuses to run as root. Otherwise
        // the current user runs the command through sh.
        List<String> cmd = "root".equals(System.getProperty("user.name")) ? List.of("su", "postgres", "-c", command) : List.of("sh", "-c", command);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The output is read in full before waitFor, so the process cannot block on a full pipe.
        // The output then becomes the failure message.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
    }

    /** The owners of the database, its table and its view. */
    private static final String OWNERS = "SELECT pg_get_userbyid(datdba) FROM pg_database WHERE datname = 'securitydb' "
            + "UNION ALL SELECT tableowner FROM pg_tables WHERE tablename = 'item' UNION ALL SELECT viewowner FROM pg_views WHERE viewname = 'itemnames'";

    private static String query(String url, String user, String password, String sql) throws SQLException {
        // Joins the first column of every row with single spaces. Three rows reading security give
        // "security security security", and no rows give an empty string.
        try (Connection c = DriverManager.getConnection(url, user, password); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            StringBuilder sb = new StringBuilder();
            while (rs.next()) {
                sb.append(sb.length() > 0 ? " " : "").append(rs.getString(1));
            }
            return sb.toString();
        }
    }

    /** Copies those folders of the project's server home into the home. */
    private static void copyTree(Path from, Path home, String... folders) throws Exception {
        for (String folder : folders) {
            // Files.walk lists a folder before its contents, so each directory is created before
            // files are copied into it.
            try (var files = Files.walk(from.resolve(folder))) {
                for (Path f : (Iterable<Path>) files::iterator) {
                    // Relativizing against the source root keeps the folder's own name, so
                    // server/conf/x lands at home/conf/x.
                    Path to = home.resolve(from.relativize(f).toString());
                    if (Files.isDirectory(f)) {
                        Files.createDirectories(to);
                    } else {
                        Files.copy(f, to, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    /** Runs the script with the cluster's socket folder as PGHOST; gives its exit code after what it printed. */
    private static String sh(String script, Path socketDir) throws Exception {
        ProcessBuilder pb = new ProcessBuilder("sh", script).redirectErrorStream(true);
        // The cluster listens on a Unix socket in this folder (-k below), so PGHOST makes the
        // script's clients reach the test cluster.
        pb.environment().put("PGHOST", socketDir.toString());
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The exit code follows the output, so a run that prints nothing and succeeds returns
        // exactly "0", which the caller compares against.
        return out + p.waitFor();
    }

    /** Starts the server of the home in a JVM of its own and stops it once it serves (or ends); gives what it printed. */
    private static String serverStart(Path home) throws Exception {
        // A separate JVM with the test's classpath, whose server.home points at the patched home,
        // so the server reads that home's configs.
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
                "-Dserver.home=" + home, com.adventnet.mfw.Starter.class.getName()).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        try (java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                out.append(line).append('\n');
                // Reading stops at the started line, or at end of stream if the server exits
                // first. The finally block then ends the process either way.
                if (line.contains("Server started on port")) {
                    break;
                }
            }
        } finally {
            p.destroy();
            p.waitFor();
        }
        return out.toString();
    }

    @Test
    void installMovesTheBundledDatabaseToTheProductsRoleAndRevertDropsIt() throws Exception {
        Path dir = Files.createTempDirectory("pgsql");
        // World-writable, so the postgres OS user can create the data folder and socket inside a
        // folder made by the test's user.
        Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwxrwxrwx"));
        Path data = dir.resolve("pgsql/data");
        int port = TestHome.freePort();
        String url = "jdbc:postgresql://localhost:" + port + "/";
        try {
            // Trust authentication lets postgres connect without a password at first. The logging
            // collector writes to pg_log under the data folder, which the revert check later finds
            // among the home's logs.
            asPostgres(PG + "initdb -A trust -U postgres -D " + data + " && " + PG + "pg_ctl -w -D " + data + " -l " + dir.resolve("pg.log")
                    + " -o '-p " + port + " -k " + dir + " -c logging_collector=on -c log_directory=pg_log' start");
            try (Connection c = DriverManager.getConnection(url + "postgres", "postgres", ""); Statement st = c.createStatement()) {
                st.execute("CREATE DATABASE securitydb");
            }
            try (Connection c = DriverManager.getConnection(url + "securitydb", "postgres", ""); Statement st = c.createStatement()) {
                st.execute("CREATE TABLE Item (ID BIGSERIAL PRIMARY KEY, NAME VARCHAR(50))");
                st.execute("CREATE VIEW ItemNames AS SELECT NAME FROM Item");
                new PostgresDBAdapter().prepareDatabase(c); // as the server's first start, as postgres, does
            }

            // A home (the build's server home) whose bundled PostgreSQL is that cluster, used as postgres with the product's settings.
            PatchRun run = new PatchRun("dbusercreator");
            copyTree(Paths.get("server"), run.home, "conf", "lib", "bin", "tools");
            // A second free port for the server's connector, so the server started later does not
            // clash with the database port.
            PatchRun.write(run.home.resolve("conf/server.xml"), "<Server><Service><Connector port=\"" + TestHome.freePort() + "\"/></Service></Server>");
            // The shipped params point at port 5432 with user security; they are changed to the
            // test port and the postgres superuser. The replacement only works while those two
            // lines are adjacent in the shipped file.
            String params = Files.readString(Paths.get("server/conf/database_params.conf")).replace("localhost:5432", "localhost:" + port)
                    .replace("username=security\npassword=security", "username=postgres\npassword=Super-pw-1");
            PatchRun.write(run.home.resolve("conf/database_params.conf"), params);
            PatchRun.write(run.home.resolve("conf/Persistence/persistence-configurations.xml"), Files.readString(
                    Paths.get("server/conf/Persistence/persistence-configurations.xml")).replace("\"StartDBServer\" value=\"false\"", "\"StartDBServer\" value=\"true\""));
            // Gives the config postgres's password, Super-pw-1, the same value the later checks
            // log in with.
            PatchRun.write(run.home.resolve("conf/system_properties.conf"), Files.readString(Paths.get("server/conf/system_properties.conf"))
                    + "db.password.postgres=Super-pw-1\n");
            // Saved before install so the file can be compared after revert.
            String hba = Files.readString(data.resolve("pg_hba.conf"));
            // db.home points at a symlink to the cluster's folder, so the home's bundled database
            // is the test cluster.
            run.jvm.add("-Ddb.home=" + Files.createSymbolicLink(run.home.resolve("pgsql"), dir.resolve("pgsql")));
            run.inf("<PostInstall class=\"com.adventnet.persistence.DBUserCreator\"/>");

            assertEquals(0, run.install(), run.output);
            asPostgres(PG + "pg_ctl reload -D " + data); // what the next start of the database reads
            // After install the params name the product's role, and the password is stored
            // encrypted, so it is decrypted with the MLITE_ENCRYPT_DECRYPT tag before logging in.
            Properties conf = PersistenceInitializer.getDBProps(run.home.resolve("conf/database_params.conf").toString());
            assertEquals("security", conf.getProperty("username"));
            String password = new PostgresDBAdapter().getDecryptedProperties("MLITE_ENCRYPT_DECRYPT", conf).getProperty("password");
            // The database, the table and the view all belong to security.
            assertEquals("security security security", query(url + "securitydb", "security", password, OWNERS));
            // Needs Super-pw-1 now, and the audit table records postgres as the user whose
            // credentials were handled.
            assertEquals("postgres", query(url + "securitydb", "postgres", "Super-pw-1", "SELECT USERNAME FROM DBCredentialsAudit"));
            // A wrong password is rejected, so trust authentication no longer applies to postgres
            // once pg_hba.conf is reloaded.
            assertThrows(SQLException.class, () -> DriverManager.getConnection(url + "securitydb", "postgres", "wrong").close());
            assertEquals("0", sh(run.home.resolve("bin/pg.sh").toString(), dir), "pg.sh leaves the product's database alone");
            assertTrue(serverStart(run.home).contains("Server started on port"), "the server starts as the product's role");

            assertEquals(0, run.revert(), run.output);
            // An empty result means no row came back, so the role was dropped.
            assertEquals("", query(url + "postgres", "postgres", "", "SELECT rolname FROM pg_roles WHERE rolname = 'security'"));
            // Logging in with an empty password works again because revert restores the trust
            // entries of pg_hba.conf.
            assertEquals("postgres postgres postgres", query(url + "securitydb", "postgres", "", OWNERS));
            assertEquals(params, Files.readString(run.home.resolve("conf/database_params.conf")));
            assertEquals(hba, Files.readString(data.resolve("pg_hba.conf")));
            try (var logs = Files.list(run.home.resolve("logs"))) {
                // The first entry under logs must hold a pg_log folder.
                assertTrue(Files.isDirectory(logs.findFirst().orElseThrow().resolve("pg_log")), "the database's logs are kept");
            }
        } finally {
            // "|| true" keeps cleanup from failing when the cluster never started; fast mode
            // disconnects any open sessions.
            asPostgres(PG + "pg_ctl -D " + data + " -m fast stop || true");
            UpgradeHelper.deleteTree(dir);
        }
    }
}

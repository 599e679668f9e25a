/*
 * Stand-in for the framework's editor of the bundled PostgreSQL's pg_hba.conf
 * (<db.home>/data/pg_hba.conf; db.home defaults to <server.home>/pgsql). A record is a line
 * "TYPE DATABASE USER [ADDRESS] METHOD".
 */
package com.adventnet.db.adapter.postgres;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class PostgresConfUtil {
    public static class HBAFields {
        public static final String TYPE = "TYPE";
        public static final String DATABASE = "DATABASE";
        public static final String USER = "USER";
        public static final String ADDRESS = "ADDRESS";
        public static final String METHOD = "METHOD";
        public static final String LINE = "LINE";
    }

    private static Path hbaFile() {
        return Paths.get(System.getProperty("db.home", Paths.get(System.getProperty("server.home", "."), "pgsql").toString()), "data", "pg_hba.conf");
    }

    private static List<Properties> records() throws IOException {
        List<Properties> records = new ArrayList<>();
        List<String> lines = Files.readAllLines(hbaFile());
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\s+");
            Properties p = new Properties();
            p.setProperty(HBAFields.TYPE, f[0]);
            p.setProperty(HBAFields.DATABASE, f[1]);
            p.setProperty(HBAFields.USER, f[2]);
            p.setProperty(HBAFields.ADDRESS, f[0].equals("local") ? "" : f[3]);
            p.setProperty(HBAFields.METHOD, f[f.length - 1]);
            p.setProperty(HBAFields.LINE, String.valueOf(i));
            records.add(p);
        }
        return records;
    }

    private static void setMethod(Properties record, String method) throws IOException {
        List<String> lines = new ArrayList<>(Files.readAllLines(hbaFile()));
        int i = Integer.parseInt(record.getProperty(HBAFields.LINE));
        lines.set(i, lines.get(i).replaceAll("\\S+\\s*$", method));
        Files.write(hbaFile(), lines);
    }

    public static List<Properties> getAllTrustModeRecords() throws IOException {
        List<Properties> trust = new ArrayList<>();
        for (Properties p : records()) {
            if (p.getProperty(HBAFields.METHOD).equals("trust")) {
                trust.add(p);
            }
        }
        return trust;
    }

    public static void changeAuthModeToMD5(Properties record) throws IOException {
        setMethod(record, "md5");
    }

    /** Sets the method of the Unix-socket (local) records of all users. */
    public static void changeAuthModeForUnixSocket(String method, boolean allUsers) throws IOException {
        for (Properties p : records()) {
            if (p.getProperty(HBAFields.TYPE).equals("local") && (!allUsers || p.getProperty(HBAFields.USER).equals("all"))) {
                setMethod(p, method);
            }
        }
    }

    /** Removes the records of that host (empty: the local ones) and user that use the method. */
    public static void revokeAccessForHost(String host, String user, boolean allDatabases, String method) throws IOException {
        List<String> lines = new ArrayList<>(Files.readAllLines(hbaFile()));
        List<Integer> drop = new ArrayList<>();
        for (Properties p : records()) {
            if (p.getProperty(HBAFields.ADDRESS).equals(host) && p.getProperty(HBAFields.USER).equals(user)
                    && p.getProperty(HBAFields.METHOD).equals(method) && (!allDatabases || p.getProperty(HBAFields.DATABASE).equals("all"))) {
                drop.add(Integer.parseInt(p.getProperty(HBAFields.LINE)));
            }
        }
        for (int i = drop.size() - 1; i >= 0; i--) {
            lines.remove((int) drop.get(i));
        }
        Files.write(hbaFile(), lines);
    }

    /**
     * Makes the running server read its configuration files again, as pg_ctl reload does: a SIGHUP
     * to the postmaster whose process id is the first line of <data>/postmaster.pid.
     */
    public static void reloadConf() throws IOException, InterruptedException {
        String pid = Files.readAllLines(hbaFile().resolveSibling("postmaster.pid")).get(0).trim();
        if (new ProcessBuilder("kill", "-HUP", pid).inheritIO().start().waitFor() != 0) {
            throw new IOException("The PostgreSQL server " + pid + " cannot be signalled to reload");
        }
    }
}

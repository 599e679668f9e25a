/*
 * Stand-in for the framework's starter of the bundled PostgreSQL: pg_ctl of <db.home>/bin on the
 * data folder <db.home>/data (db.home defaults to <server.home>/pgsql).
 */
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.DBInitializer;
import com.zoho.net.handshake.HandShakeUtil;

import java.io.File;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

public class DefaultPostgresDBInitializer implements DBInitializer {
    public boolean checkServerStatus(String host, int port, String userName) {
        return HandShakeUtil.isServerListening(host, port);
    }

    public boolean startDBServer(int port, String host, String userName, String password) throws Exception {
        return pgCtl("start", port) && checkServerStatus(host, port, userName);
    }

    public void stopDBServer(int port, String host, String userName, String password) throws Exception {
        pgCtl("stop", port);
    }

    private static boolean pgCtl(String action, int port) throws Exception {
        String dbHome = System.getProperty("db.home", Paths.get(System.getProperty("server.home", "."), "pgsql").toString());
        File pgCtl = Paths.get(dbHome, "bin", "pg_ctl").toFile();
        if (!pgCtl.canExecute()) {
            return false;
        }
        Process p = new ProcessBuilder(pgCtl.getPath(), action, "-w", "-D", Paths.get(dbHome, "data").toString(), "-o", "-p " + port)
                .redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        return p.waitFor(120, TimeUnit.SECONDS) && p.exitValue() == 0;
    }
}

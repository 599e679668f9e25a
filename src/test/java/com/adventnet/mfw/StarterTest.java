/*
 * Launches the server's main class in a separate JVM on the shared test home and checks its
 * lifecycle from start to stop. Before the launch it points conf/server.xml at a free port and
 * stores two user sessions, 901 and 902, of which only 902 has a live HTTP session row. The test
 * polls the port until HTTP answers, reads the child's output up to the startup line, and waits
 * for the stale session to get a close time. After destroying the process it expects the lock file
 * to be removed and the port to be free again.
 */
package com.adventnet.mfw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class StarterTest {

    @Test
    void serverAnswersOnTheConfiguredPortClosesLeftOverSessionsAndStopsCleanly() throws Exception {
        Path home = TestHome.init();
        int port = TestHome.freePort();
        // The whole server.xml is replaced with a minimal connector, so the child listens on the
        // port picked here and not on the one copied from the project configuration.
        Files.writeString(home.resolve("conf/server.xml"), "<Server><Service><Connector port=\"" + port + "\"/></Service></Server>");
        Path lock = home.resolve("bin/.lock");
        DataObject sessions = PersistenceHandler.getNewDO();
        for (long id : new long[]{901, 902}) {
            Row session = new Row("Ptrx_UserSessions");
            session.set("SESSION_ID", id);
            session.set("USERID", 1L);
            session.set("USER_AGENT", "Mozilla");
            sessions.addRow(session);
        }
        // Only session 902 gets a matching AaaAccHttpSession row; the asserts below expect
        // CLOSETIME to be stamped on 901 and left null on 902.
        Row live = new Row("AaaAccHttpSession");
        live.set("SESSION_ID", 902L);
        live.set("HTTPSESSIONID", "live");
        sessions.addRow(live);
        PersistenceHandler.update(sessions);
        Process server = TestHome.start("com.adventnet.mfw.Starter");
        try {
            int status = -1;
            // Up to 60 tries 500 ms apart, about 30 seconds; status stays -1 while the connection
            // is refused, so the loop ends on the first HTTP answer of any code.
            for (int i = 0; i < 60 && status < 0; i++) {
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/restapi/none").openConnection();
                    status = c.getResponseCode();
                } catch (java.io.IOException e) {
                    Thread.sleep(500);
                }
            }
            // A 401 on an unknown REST path shows that the request reached the server's
            // authentication.
            assertEquals(401, status);
            String log = "";
            java.io.BufferedReader lines = new java.io.BufferedReader(new java.io.InputStreamReader(server.getInputStream()));
            // Reading stops once the startup line is in; stopping on null also ends the loop if
            // the child exits early. start() merges stderr into this stream.
            for (String line; !log.contains("Server started") && (line = lines.readLine()) != null; ) {
                log += line + "\n";
            }
            assertTrue(log.contains("Product Version : 1.0") && log.contains("Database Version : postgres"), log);
            assertFalse(Starter.isPortFree(port));
            assertEquals(String.valueOf(port), Files.readString(lock));
            // The stale session is closed after startup, so this polls up to 40 times at 250 ms,
            // about 10 seconds, before the assertion below.
            for (int i = 0; i < 40 && PersistenceHandler.getObjects("Ptrx_UserSessions", "SESSION_ID", 901L).getFirstValue("Ptrx_UserSessions", "CLOSETIME") == null; i++) {
                Thread.sleep(250);
            }
            assertTrue(PersistenceHandler.getObjects("Ptrx_UserSessions", "SESSION_ID", 901L).getFirstValue("Ptrx_UserSessions", "CLOSETIME") != null);
            assertEquals(null, PersistenceHandler.getObjects("Ptrx_UserSessions", "SESSION_ID", 902L).getFirstValue("Ptrx_UserSessions", "CLOSETIME"));
        } finally {
            // Done in finally so that a failed assertion does not leave the child holding the
            // port; the child must exit within 30 seconds.
            server.destroy();
            assertTrue(server.waitFor(30, TimeUnit.SECONDS));
        }
        assertFalse(Files.exists(lock));
        assertTrue(Starter.isPortFree(port));
    }
}

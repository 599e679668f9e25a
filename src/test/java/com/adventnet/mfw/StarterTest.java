package com.adventnet.mfw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class StarterTest {

    @Test
    void serverAnswersOnTheConfiguredPortAndStopsCleanly() throws Exception {
        Path home = TestHome.init();
        int port = TestHome.freePort();
        Files.writeString(home.resolve("conf/server.xml"), "<Server><Service><Connector port=\"" + port + "\"/></Service></Server>");
        Path lock = home.resolve("bin/.lock");
        Process server = TestHome.start("com.adventnet.mfw.Starter");
        try {
            int status = -1;
            for (int i = 0; i < 60 && status < 0; i++) {
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/restapi/none").openConnection();
                    status = c.getResponseCode();
                } catch (java.io.IOException e) {
                    Thread.sleep(500);
                }
            }
            assertEquals(401, status);
            assertFalse(Starter.isPortFree(port));
            assertEquals(String.valueOf(port), Files.readString(lock));
        } finally {
            server.destroy();
            assertTrue(server.waitFor(30, TimeUnit.SECONDS));
        }
        assertFalse(Files.exists(lock));
        assertTrue(Starter.isPortFree(port));
    }
}

/*
 * Pushes one malicious-file event and checks that the last line of the security events log is a
 * JSON object with the event name, the calling class and exactly six data fields. server.home
 * decides where that log lives, so it is set to target/test-home when the run has not set it
 * already.
 */
package com.zoho.security.eventfw.pojos.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zoho.security.eventfw.ExecutionTimer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ZSEC_MALICIOUS_FILE_DETECTEDTest {
    @Test
    void pushedEventIsRecordedWithItsFields() throws Exception {
        // Set before pushInfo, so the event is written under the same folder this test reads from.
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", Paths.get("target", "test-home").toAbsolutePath().toString());
        }
        ZSEC_MALICIOUS_FILE_DETECTED.pushInfo("invoice.pdf.exe", "block-exe", "extension", "*.exe", "upload-1.bin",
                "application/x-msdownload", new ExecutionTimer());

        Path log = Paths.get(System.getProperty("server.home"), "logs", "security-events.log");
        List<String> lines = Files.readAllLines(log);
        // Only the last line is read, since earlier runs may have left lines in the same log.
        JSONObject event = new JSONObject(lines.get(lines.size() - 1));
        assertEquals("MALICIOUS_FILE_DETECTED", event.getString("name"));
        // caller must be the class that called pushInfo, which is this test.
        assertEquals(getClass().getName(), event.getString("caller"));
        assertEquals("invoice.pdf.exe", event.getJSONObject("data").getString("FILENAME"));
        assertEquals("application/x-msdownload", event.getJSONObject("data").getString("DTMIMETYPE"));
        // Of the six string arguments to pushInfo, only FILENAME and DTMIMETYPE are checked by
        // name; the count covers the rest.
        assertEquals(6, event.getJSONObject("data").length());
    }
}

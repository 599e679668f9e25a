/*
 * Checks that a scheduled poll task fetches notification records from a local feed server, stores
 * the one matching this build and audience as the current notification, and that /pkiNotification
 * hands it out per login session. The feed URL and the report name reach the task through system
 * properties; stop clears both. Each session is a cookie-keeping HttpClient logged in through the
 * form login, a GET returns that session's pending messages, and a POST with STATUS_FLAG records
 * the user's choice for a notification.
 */
package com.calvodex.pkiop.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.TestHome;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Timestamp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import creator.standin.RecordAPIServer;

/** The notification feed polled by the scheduled task, and its delivery to the users' sessions. */
class PushNotificationTest {
    static String base;
    static RecordAPIServer feed;

    @BeforeAll
    static void start() throws Exception {
        base = TestHome.server();
        feed = new RecordAPIServer(0);
        // The task finds the feed through this property, so it must be set before any poll.
        System.setProperty("push.creator.url", feed.getBaseUrl());
    }

    @AfterAll
    static void stop() {
        // Both properties are cleared so other test classes do not poll this feed.
        System.clearProperty("push.creator.url");
        System.clearProperty("push.creator.report");
        feed.stop();
    }

    /**
     * A null form sends a GET; otherwise the form is posted URL-encoded.
     */
    static HttpResponse<String> send(HttpClient client, String path, String form) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path));
        if (form != null) {
            b.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
        }
        return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpClient session() throws Exception {
        // Its own CookieManager keeps the login cookie, so each client is a separate session of
        // the same admin user.
        HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        assertEquals(200, send(client, "/AuthenticationHandler", "j_username=admin&j_password=admin").statusCode());
        return client;
    }

    static JSONArray messages(HttpClient session) throws Exception {
        // The reply is a JSON array of strings, each holding one notification as a JSON object.
        return new JSONArray(send(session, "/pkiNotification", null).body());
    }

    /** Runs the poll task now through the scheduler and waits until the current notification is the given content. */
    static void poll(String content) throws Exception {
        // Queues the task by adding a Schedule row and a Task_Input row linked by SCHEDULE_ID, due
        // now; nanoTime keeps schedule names distinct across polls.
        DataObject dobj = PersistenceHandler.getNewDO();
        Row schedule = new Row("Schedule");
        schedule.set("SCHEDULE_NAME", "push-" + System.nanoTime());
        dobj.addRow(schedule);
        Row task = new Row("Task_Input");
        task.set("SCHEDULE_ID", schedule.get("SCHEDULE_ID"));
        task.set("CLASS_NAME", PushNotificationPollTask.class.getName());
        task.set("SCHEDULE_TIME", new Timestamp(System.currentTimeMillis()));
        dobj.addRow(task);
        PersistenceHandler.update(dobj);
        // Checks the first stored NOTIF_CONTENT up to 60 times, 250 ms apart (about 15 seconds),
        // then asserts it so a timeout fails.
        for (int i = 0; i < 60 && !content.equals(PersistenceHandler.getTable("PkiPushNotification").getFirstValue("PkiPushNotification", "NOTIF_CONTENT")); i++) {
            Thread.sleep(250);
        }
        assertEquals(content, PersistenceHandler.getTable("PkiPushNotification").getFirstValue("PkiPushNotification", "NOTIF_CONTENT"));
    }

    static JSONObject record(long id, String severity, String content, String build, String audience) {
        return new JSONObject().put("NOTIFICATION_ID", id).put("SEVERITY", severity).put("NOTIFICATION_CONTENT", content).put("REDIRECT_URL", "/upgrade")
                .put("PRODUCT_NAME", "Key Manager Plus").put("BUILD_NUMBER", build).put("ENABLED_FOR", audience);
    }

    @Test
    void feedRecordsBecomeTheCurrentNotificationUntilEachUserDismissesIt() throws Exception {
        // Record 5 matches build 7151 and the TRIAL audience; 9 is for customers and 7 for build
        // 7000, and the poll below expects only 5 to become current.
        feed.add(record(5, "INFO", "Build 7152 is out", "7151", "TRIAL"));
        feed.add(record(9, "INFO", "For customers", "7151", "CUSTOMER"));
        feed.add(record(7, "IMPORTANT", "For an older build", "7000", "TRIAL"));
        HttpClient early = session();
        assertEquals(0, messages(early).length());
        // Without the report property the task stores nothing, so the table stays empty.
        new PushNotificationPollTask().executeTask(null);
        assertTrue(PersistenceHandler.getTable("PkiPushNotification").isEmpty());
        System.setProperty("push.creator.report", "Notifications");
        poll("Build 7152 is out");
        // The first GET after the poll delivers the notification to a session that existed before
        // it; a second GET in that session is empty.
        JSONObject pushed = new JSONObject(messages(early).getString(0));
        assertEquals("Build 7152 is out", pushed.getString("NOTIFICATION_CONTENT"));
        assertEquals(0, messages(early).length());

        HttpClient late = session();
        // A session started afterwards still gets the current notification once.
        assertEquals(1, messages(late).length());
        send(late, "/pkiNotification", "NOTIFICATION_ID=" + pushed.getLong("NOTIFICATION_ID") + "&STATUS_FLAG=3");
        // A POST without STATUS_FLAG is rejected with 400.
        assertEquals(400, send(late, "/pkiNotification", "NOTIFICATION_ID=" + pushed.getLong("NOTIFICATION_ID")).statusCode());
        // After STATUS_FLAG 3 a new session is still shown the notification.
        assertEquals(1, messages(session()).length());
        send(late, "/pkiNotification", "NOTIFICATION_ID=" + pushed.getLong("NOTIFICATION_ID") + "&STATUS_FLAG=1");
        // STATUS_FLAG 1 dismisses it for the user: later sessions get nothing.
        assertEquals(0, messages(session()).length());

        feed.add(record(6, "IMPORTANT", "Apply the security fix", "7151", "TRIAL"));
        // Empties both sessions' pending messages so the next reads show only what the new poll
        // brings.
        messages(early);
        messages(late);
        // The IMPORTANT record 6 becomes current in place of the dismissed one.
        poll("Apply the security fix");
        assertEquals("Apply the security fix", new JSONObject(messages(early).getString(0)).getString("NOTIFICATION_CONTENT"));
        JSONObject important = new JSONObject(messages(late).getString(0));
        send(late, "/pkiNotification", "NOTIFICATION_ID=" + important.getLong("NOTIFICATION_ID") + "&STATUS_FLAG=1");
        // Dismissing an IMPORTANT notification with flag 1 does not hide it: a new session still
        // gets it.
        assertEquals(1, messages(session()).length());
    }
}

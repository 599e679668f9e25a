/*
 * Runs scheduled tasks against a server started once for the class. runNow makes a task due at the
 * current time by writing a Schedule row and a Task_Input row. eventually then polls for the
 * task's effect every 250 ms, up to 60 times, which is about 15 seconds. setting gives each
 * Ptrx_Settings name exactly one row before a task reads it.
 */
package com.adventnet.passtrix.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestHome;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.sql.Timestamp;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Tasks the server's scheduler runs, each due now through a Task_Input row. */
class ScheduledTasksTest {

    @BeforeAll
    static void start() throws Exception {
        TestHome.server();
    }

    /**
     * Task_Input takes SCHEDULE_ID from the Schedule row before either row is saved. Both rows go
     * into one data object and are written by a single update, so the link between them holds.
     */
    static void runNow(String className) throws Exception {
        DataObject dobj = PersistenceHandler.getNewDO();
        Row schedule = new Row("Schedule");
        schedule.set("SCHEDULE_NAME", className);
        dobj.addRow(schedule);
        Row task = new Row("Task_Input");
        task.set("SCHEDULE_ID", schedule.get("SCHEDULE_ID"));
        task.set("CLASS_NAME", className);
        task.set("SCHEDULE_TIME", new Timestamp(System.currentTimeMillis()));
        dobj.addRow(task);
        PersistenceHandler.update(dobj);
    }

    /**
     * Returns false on timeout rather than throwing, so the caller's assertTrue reports the
     * failure. A condition that throws ends the wait with that exception.
     */
    static boolean eventually(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 60; i++) {
            if (condition.call()) {
                return true;
            }
            Thread.sleep(250);
        }
        return false;
    }

    static void setting(String name, String value) throws Exception {
        // Deleting by name first means a rerun replaces the setting instead of adding a second row
        // with the same SETTINGNAME.
        PersistenceHandler.delete(new Criteria(Column.getColumn("Ptrx_Settings", "SETTINGNAME"), name, QueryConstants.EQUAL));
        DataObject dobj = PersistenceHandler.getNewDO();
        Row row = new Row("Ptrx_Settings");
        row.set("SETTINGNAME", name);
        row.set("SETTINGVALUE", value);
        dobj.addRow(row);
        PersistenceHandler.update(dobj);
    }

    @Test
    void licenceExpiryTaskMailsNobodyWithoutALicenceButCleansOldRecordings() throws Exception {
        var mail = TestHome.mail();
        setting("LICENSEEXPIRY_NOTIFY_EMAILIDS", "true");
        setting("LICENSEEXPIRY_MAILIDS", "ops@example.com");
        setting("RECORDING_RETENTION_DAYS", "1");
        Path recording = Files.createDirectories(TestHome.HOME.resolve("recordings")).resolve("old.rec");
        Files.writeString(recording, "session");
        // 3 × 24 × 3600 × 1000 ms backdates the file by three days, past the retention of 1 day
        // set above.
        Files.setLastModifiedTime(recording, FileTime.fromMillis(System.currentTimeMillis() - 3L * 24 * 3600 * 1000));
        // Mail is counted before the run, so messages left by other tests do not affect the
        // comparison.
        int before = mail.getReceivedMessages().length;
        runNow(LicenseExpiryTask.class.getName());
        assertTrue(eventually(() -> !Files.exists(recording)));
        // Checked only after the deletion shows the task has run.
        assertEquals(before, mail.getReceivedMessages().length);
    }

    @Test
    void nodeStatusUpdaterRecordsThisNodeAndAuditsAStaleOne() throws Exception {
        DataObject dobj = PersistenceHandler.getNewDO();
        Row stale = new Row("Ptrx_SDMSNodes");
        stale.set("DNSNAME", "stale-node");
        // 3,600,000 ms puts the last timestamp one hour in the past.
        stale.set("LASTTIMESTAMP", System.currentTimeMillis() - 3_600_000L);
        stale.set("STATUS", "Online");
        dobj.addRow(stale);
        PersistenceHandler.update(dobj);
        runNow(SingleDBStatusUpdater.class.getName());
        assertTrue(eventually(() -> "Offline".equals(PersistenceHandler.getObjects("Ptrx_SDMSNodes", "DNSNAME", "stale-node").getFirstValue("Ptrx_SDMSNodes", "STATUS"))));
        assertTrue(eventually(() -> "Online".equals(PersistenceHandler.getObjects("Ptrx_SDMSNodes", "DNSNAME", ClientUtil.getServerName()).getFirstValue("Ptrx_SDMSNodes", "STATUS"))));
        // Not polled: by the time both statuses are seen, the audit row is expected to exist.
        assertFalse(PersistenceHandler.getObjects("Ptrx_Audit", new Criteria(Column.getColumn("Ptrx_Audit", "NAME"), "stale-node", QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Ptrx_Audit", "OPERATIONTYPE"), "Server Node Failed", QueryConstants.EQUAL))).isEmpty());
    }
}

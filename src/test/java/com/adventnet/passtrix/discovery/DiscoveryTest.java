/*
 * Drives account discovery end to end. A helper writes the rows the schedule form would store and
 * marks the task due; the started server's scheduler then runs it and mails a report. The tests
 * then read the status row of each target to check the outcome. The SSH server, started once,
 * counts every password attempt in logins, which lets a test prove that a host was never logged
 * into. Two discovery profiles are created once and shared by every schedule: one holds a wrong
 * password for alice, the other a correct one for bob. Other tests check the import-criteria
 * matcher directly, editing and deleting schedules by name, and a task whose discovery schedule
 * row is gone.
 */
package com.adventnet.passtrix.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.TestHome;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ViewScheduleDetails;
import com.adventnet.passtrix.tasks.ScheduleAccountDiscoveryTask;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.TaskContext;
import com.icegreen.greenmail.util.GreenMail;

import jakarta.mail.internet.MimeMessage;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Discovery schedules run by the started server's scheduler against an SSH server on 127.0.0.1
 * that runs the commands it is sent and admits two accounts; 127.0.0.2 answers nobody.
 */
class DiscoveryTest {
    static SshServer ssh;
    static GreenMail mail;
    /**
     * Passwords the SSH server accepts, by user name.
     */
    static final Map<String, String> ACCOUNTS = Map.of("alice", "alice-pw", "bob", "bob-pw");
    /**
     * Counts every password attempt, accepted or not, across all tests in the class.
     */
    static final AtomicInteger logins = new AtomicInteger();
    /**
     * Profile IDs created in start, in order: the stale-password profile first, then the working
     * one.
     */
    static String[] profiles;

    @BeforeAll
    static void start() throws Exception {
        // The server, with its scheduler, must be up before any schedule is created, because the
        // scheduler is what runs them.
        TestHome.server();
        mail = TestHome.mail();
        ssh = SshServer.setUpDefaultServer();
        ssh.setHost("127.0.0.1");
        // A free port, which settings passes to discovery as telnetPort.
        ssh.setPort(TestHome.freePort());
        ssh.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Each attempt is counted before the check. ACCOUNTS.get gives null for an unknown user,
        // and password.equals(null) is false, so unknown users are refused.
        ssh.setPasswordAuthenticator((user, password, session) -> {
            logins.incrementAndGet();
            return password.equals(ACCOUNTS.get(user));
        });
        // Commands sent over SSH run as local processes, so discovery reads the host name and user
        // list of the machine running the tests.
        ssh.setCommandFactory(ProcessShellCommandFactory.INSTANCE);
        ssh.start();
        // The server rejects alice's stored password, so any successful login has to come through
        // the bob profile.
        profiles = new String[]{profile("alice with a stale password", "alice", "old-pw"), profile("bob", "bob", "bob-pw")};
    }

    @AfterAll
    static void stop() throws Exception {
        ssh.stop();
    }

    /**
     * Stores a discovery profile row of type 4 and returns its generated PROFILEID as a string,
     * the form DiscoveryTaskDetails.profiles takes.
     */
    static String profile(String name, String user, String password) throws Exception {
        DataObject dobj = PersistenceHandler.getNewDO();
        Row row = new Row("Ptrx_DiscoveryProfiles");
        row.set("NAME", name);
        row.set("PROFILETYPE", 4);
        row.set("USERNAME", user);
        row.set("PASSWORD", password);
        dobj.addRow(row);
        return PersistenceHandler.update(dobj).getFirstValue("Ptrx_DiscoveryProfiles", "PROFILEID").toString();
    }

    /**
     * Discovery settings shared by every schedule: type 4, the given timeout, the SSH server's
     * port, both profiles, and admin as the user.
     */
    static DiscoveryTaskDetails settings(long timeOut) {
        DiscoveryTaskDetails details = new DiscoveryTaskDetails();
        details.discoveryType = 4;
        details.timeOut = timeOut;
        details.telnetPort = ssh.getPort();
        details.profiles = profiles;
        details.user = "admin";
        return details;
    }

    /**
     * A discovery schedule as the schedule form stores it: hourly, its targets and import criteria,
     * its report mailed to ops@example.com. Not due until runNow; gives its task instance.
     */
    static Long schedule(String name, String choice, String[] criteria, String... targets) throws Exception {
        // A null task ID creates a new discovery task. The edit test passes an existing ID instead
        // and gets that same ID back.
        long schTaskId = DiscoveryScheduleUtils.addDiscoveryDetailsInSchResDiscoveryTask(settings(5), null, 0, name);
        for (String target : targets) {
            // A target with a hyphen is stored as type 2, a range written as first-last; any other
            // target, such as a host name, is stored as type 1.
            DiscoveryScheduleUtils.addTaskNamesInSchDiscoveryTaskNames(schTaskId, target, target.contains("-") ? 2 : 1);
        }
        DiscoveryScheduleUtils.setScheduleCriteriaChoice(schTaskId, choice);
        DiscoveryScheduleUtils.setScheduleCriteria(schTaskId, criteria);
        // Calendar and Task_Input copy SCHEDULE_ID from the schedule row in the same DataObject,
        // so one update saves all three together.
        DataObject dobj = PersistenceHandler.getNewDO();
        Row schedule = new Row("Schedule");
        schedule.set("SCHEDULE_NAME", name);
        dobj.addRow(schedule);
        Row calendar = new Row("Calendar");
        calendar.set("SCHEDULE_ID", schedule.get("SCHEDULE_ID"));
        calendar.set("REPEAT_FREQUENCY", "Hourly");
        dobj.addRow(calendar);
        Row task = new Row("Task_Input");
        task.set("SCHEDULE_ID", schedule.get("SCHEDULE_ID"));
        task.set("CLASS_NAME", "com.adventnet.passtrix.tasks.ScheduleAccountDiscoveryTask");
        dobj.addRow(task);
        Long instanceId = (Long) PersistenceHandler.update(dobj).getFirstValue("Task_Input", "INSTANCE_ID");
        // A second save links the scheduler instance to the discovery task and registers the
        // report mail under the discovery task ID.
        dobj = PersistenceHandler.getNewDO();
        Row discovery = new Row("Ptrx_ResDiscoverySchedule");
        discovery.set("INSTANCEID", instanceId);
        discovery.set("SCHTASKID", schTaskId);
        discovery.set("SCHEDULETYPE", "Hourly");
        dobj.addRow(discovery);
        Row notify = new Row("Ptrx_Notification");
        notify.set("RESOURCEID", schTaskId);
        notify.set("NOTIFICATIONTYPE", "SCHEDULED_RESOURCE_DISCOVERY");
        notify.set("NOTIFYUSERS", true);
        notify.set("MAILIDS", "ops@example.com");
        dobj.addRow(notify);
        PersistenceHandler.update(dobj);
        return instanceId;
    }

    /**
     * Setting SCHEDULE_TIME to the current time makes the instance due at once.
     */
    static void runNow(Long instanceId) throws Exception {
        UpdateQueryImpl due = new UpdateQueryImpl("Task_Input");
        due.setUpdateColumn("SCHEDULE_TIME", new Timestamp(System.currentTimeMillis()));
        due.setCriteria(new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), instanceId, QueryConstants.EQUAL));
        PersistenceHandler.persistence.update(due);
    }

    /**
     * Polls up to 240 times, 250 ms apart, so a condition gets about a minute before this returns
     * false.
     */
    static boolean eventually(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 240; i++) {
            if (condition.call()) {
                return true;
            }
            Thread.sleep(250);
        }
        return false;
    }

    /** Runs the schedule and waits for its report; gives each target's discovery status row, by address. */
    static Map<String, Row> run(Long instanceId, String name) throws Exception {
        runNow(instanceId);
        // The report mail marks the end of the run; without it the test fails instead of reading a
        // half-written set of rows.
        assertTrue(eventually(() -> report(name) != null), "no report mail for " + name);
        Long schTaskId = DiscoveryScheduleUtils.getResourceTaskID(instanceId);
        // A TreeMap sorts the addresses, so tests can compare the key list in a fixed order.
        Map<String, Row> targets = new TreeMap<>();
        // Walks from the schedule to each discovery task (NEWTASKID), from a task to its mapped
        // DISCOVERYIDs, then from each of those to its status row.
        Iterator tasks = PersistenceHandler.getObjects("Ptrx_SchDiscoveryTasks", "SCHTASKID", schTaskId).getRows("Ptrx_SchDiscoveryTasks");
        while (tasks.hasNext()) {
            Iterator mapped = PersistenceHandler.getObjects("Ptrx_DiscoveryTaskMapper", "TASKID", ((Row) tasks.next()).get("NEWTASKID")).getRows("Ptrx_DiscoveryTaskMapper");
            while (mapped.hasNext()) {
                Row target = PersistenceHandler.getObjects("Ptrx_ResourceDiscoveryStatus", "DISCOVERYID", ((Row) mapped.next()).get("DISCOVERYID"))
                        .getFirstRow("Ptrx_ResourceDiscoveryStatus");
                // put returns the row already stored for an address, so an address reported twice
                // fails here.
                assertNull(targets.put((String) target.get("IPADDRESS"), target), "discovered twice: " + target);
            }
        }
        return targets;
    }

    /** The body of the report mail of the schedule to ops@example.com. */
    static String report(String name) throws Exception {
        for (MimeMessage m : mail.getReceivedMessages()) {
            String body = m.getContent().toString();
            // Matches on subject, first recipient and schedule name together, because every
            // schedule in the class mails the same recipient with the same subject.
            if ("Scheduled Account Discovery report".equals(m.getSubject()) && "ops@example.com".equals(m.getAllRecipients()[0].toString()) && body.contains(name)) {
                return body;
            }
        }
        return null;
    }

    /**
     * Login names of every account stored under the resource.
     */
    static List<String> accounts(Object resourceId) throws Exception {
        List<String> names = new ArrayList<>();
        Iterator it = PersistenceHandler.getObjects("Ptrx_Account", "RESOURCEID", resourceId).getRows("Ptrx_Account");
        while (it.hasNext()) {
            names.add((String) ((Row) it.next()).get("LOGINNAME"));
        }
        return names;
    }

    @Test
    void scheduleDiscoversItsTargetsImportsByItsCriteriaAndMailsTheReport() throws Exception {
        // The host name as the machine reports it, which discovery over SSH should record for the
        // first address.
        String host = new String(new ProcessBuilder("hostname").start().getInputStream().readAllBytes()).trim();
        // Removes any resource an earlier run left for this host, deleting its accounts before the
        // resource row, so the import below starts fresh.
        Object old = PersistenceHandler.getObjects("Ptrx_Resource", "RESOURCENAME", host).getFirstValue("Ptrx_Resource", "RESOURCEID");
        PersistenceHandler.delete(new Criteria(Column.getColumn("Ptrx_Account", "RESOURCEID"), old, QueryConstants.EQUAL));
        PersistenceHandler.delete(new Criteria(Column.getColumn("Ptrx_Resource", "RESOURCEID"), old, QueryConstants.EQUAL));
        // Criteria 2;3;<first address> with choice and limits import to the host at that address.
        // The range also covers an address with no SSH server, and localhost reaches the same SSH
        // server by name.
        Long instanceId = schedule("Hourly sweep", "and", new String[]{"2;3;127.0.0.1"}, "127.0.0.1-127.0.0.2", "localhost");

        Map<String, Row> targets = run(instanceId, "Hourly sweep");
        assertEquals(List.of("127.0.0.1", "127.0.0.2", "localhost"), new ArrayList<>(targets.keySet()));
        // Status 2 is a successful discovery and 3 a failed one.
        assertEquals(2, targets.get("127.0.0.1").get("DISCOVERYSTATUS"));
        assertEquals(host, targets.get("127.0.0.1").get("HOSTNAME"));
        assertEquals("Linux", targets.get("127.0.0.1").get("OSTYPE"));
        assertEquals(2, targets.get("localhost").get("DISCOVERYSTATUS"));
        assertEquals(3, targets.get("127.0.0.2").get("DISCOVERYSTATUS"));
        assertEquals("Invalid credentials or The Host is unreachable", targets.get("127.0.0.2").get("DESCRIPTION"));

        Row resource = PersistenceHandler.getObjects("Ptrx_Resource", "RESOURCENAME", host).getFirstRow("Ptrx_Resource");
        assertEquals("127.0.0.1", resource.get("DNSNAME"));
        assertEquals(1L, resource.get("OWNERID"));
        List<String> passwd = new ArrayList<>();
        // The expected accounts are the user names in /etc/passwd, taken as the first
        // colon-separated field of each line. Both sides are compared as sets, so order and
        // duplicates don't matter.
        for (String line : Files.readAllLines(Paths.get("/etc/passwd"))) {
            passwd.add(line.split(":")[0]);
        }
        assertEquals(new TreeSet<>(passwd), new TreeSet<>(accounts(resource.get("RESOURCEID"))));

        String report = report("Hourly sweep");
        assertTrue(report.contains("Hi ops,"));
        assertTrue(report.contains("Resources imported") && report.contains("root"));
        assertTrue(report.contains("Resources that could not be discovered") && report.contains("127.0.0.2"));
        // No import-failure section appears, because the one matching host was imported.
        assertFalse(report.contains("Resources failed to get imported"));
        assertEquals("Success", PersistenceHandler.getObjects("TaskAudit", "SCHEDULENAME", "Hourly sweep").getFirstValue("TaskAudit", "STATUS"));
        // The hourly task still has a SCHEDULE_TIME after its run.
        assertNotNull(PersistenceHandler.getObjects("Task_Input", "INSTANCE_ID", instanceId).getFirstValue("Task_Input", "SCHEDULE_TIME"));
    }

    @Test
    void reversedRangeDiscoversEachAddressOnce() throws Exception {
        // A range written high-to-low still yields each address exactly once; the duplicate check
        // in run would fail otherwise.
        Map<String, Row> targets = run(schedule("Reversed", "all", null, "127.0.0.2-127.0.0.1"), "Reversed");
        assertEquals(List.of("127.0.0.1", "127.0.0.2"), new ArrayList<>(targets.keySet()));
        assertEquals(2, targets.get("127.0.0.1").get("DISCOVERYSTATUS"));
    }

    @Test
    void hostOverItsDailyRequestLimitIsNotLoggedInto() throws Exception {
        // The counter is keyed by the name discovery resolves for the address, so the test
        // resolves it the same way.
        String dns = PMPDiscovery.getFullyQualifiedDomainName("127.0.0.1");
        PersistenceHandler.delete(new Criteria(Column.getColumn("Ptrx_ResourceRequestCount", "DNSNAME"), dns, QueryConstants.EQUAL));
        DataObject dobj = PersistenceHandler.getNewDO();
        Row count = new Row("Ptrx_ResourceRequestCount");
        count.set("DNSNAME", dns);
        // Today's count, stored in MM/dd/yyyy form, is already 2, and the limit below is 2, so the
        // host is at its limit before the run starts.
        count.set("REQUESTCOUNT", 2);
        count.set("CURRENTDATE", new SimpleDateFormat("MM/dd/yyyy").format(new Date()));
        dobj.addRow(count);
        PersistenceHandler.update(dobj);
        System.setProperty("resource.discovery.requestlimit", "2");
        try {
            int before = logins.get();
            Map<String, Row> targets = run(schedule("Limited", "all", null, "127.0.0.1-127.0.0.1"), "Limited");
            assertEquals(3, targets.get("127.0.0.1").get("DISCOVERYSTATUS"));
            assertEquals("Resource request count limit exceeded", targets.get("127.0.0.1").get("DESCRIPTION"));
            // No password attempt reached the SSH server, so the limit was checked before any
            // login.
            assertEquals(before, logins.get());
        } finally {
            // Cleared even on failure so other tests run without the cap.
            System.clearProperty("resource.discovery.requestlimit");
        }
    }

    @Test
    void importCriteriaTestTheHostNameOrTheAddress() {
        String[][] matching = {{"1", "1", "eb"}, {"1", "2", "db"}, {"1", "3", "web1"}, {"1", "4", "db1"}, {"2", "5", "10.0."}, {"2", "6", ".7"}};
        for (String[] c : matching) {
            assertTrue(DiscoveryScheduleUtils.resourceCheck(c[0], c[1], c[2], "web1", "10.0.0.7"), String.join(";", c));
            assertFalse(DiscoveryScheduleUtils.resourceCheck(c[0], c[1], c[2], "db1", "10.1.0.8"), String.join(";", c));
        }
    }

    @Test
    void schedulesAreEditedAndDeletedByTheirOwnNameOnly() throws Exception {
        // Two schedules whose names share a prefix, so editing or deleting Nightly must leave
        // Nightly2 alone.
        Long nightly = schedule("Nightly", "or", new String[]{"1;5;web", "2;6;.10"}, "127.0.0.5-127.0.0.9");
        Long nightly2 = schedule("Nightly2", "all", null, "127.0.0.5-127.0.0.9");
        Long schTaskId = DiscoveryScheduleUtils.getResourceTaskID(nightly);
        // The edit carries a timeout of 9 and no profiles.
        DiscoveryTaskDetails edited = settings(9);
        edited.profiles = null;
        assertEquals(schTaskId.longValue(), DiscoveryScheduleUtils.addDiscoveryDetailsInSchResDiscoveryTask(edited, schTaskId, 0, "Nightly"));
        // The old criteria are deleted first, so only the new one is stored.
        DiscoveryScheduleUtils.deleteScheduleCriteria(schTaskId);
        DiscoveryScheduleUtils.setScheduleCriteria(schTaskId, new String[]{"1;1;db server"});
        DiscoveryScheduleUtils.setScheduleCriteriaChoice(schTaskId, "and");
        assertEquals(9L, PersistenceHandler.getObjects("Ptrx_SchResDiscoveryTask", "SCHTASKID", schTaskId).getFirstValue("Ptrx_SchResDiscoveryTask", "TIMEOUT"));
        // Criteria read back with spaces in place of the semicolons.
        assertEquals(List.of("1 1 db server"), List.of(DiscoveryScheduleUtils.getScheduleCriteria(schTaskId)));
        // The choice and reads back as 2.
        assertEquals(2, DiscoveryScheduleUtils.getScheduleCriteriaChoice(schTaskId));

        // Moves Nightly's next run a day ahead so it is not due while the test runs.
        UpdateQueryImpl tomorrow = new UpdateQueryImpl("Task_Input");
        tomorrow.setUpdateColumn("SCHEDULE_TIME", new Timestamp(System.currentTimeMillis() + 86_400_000L));
        tomorrow.setCriteria(new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), nightly, QueryConstants.EQUAL));
        PersistenceHandler.persistence.update(tomorrow);
        // The name check ignores case: nightly counts as taken while Nightly exists.
        assertFalse(DiscoveryScheduleUtils.isDiscoveryScheduleAvailable("nightly"));
        DiscoveryScheduleUtils.deleteDiscoverySchedule("Nightly");
        // Deleting a name with no schedule returns without throwing.
        DiscoveryScheduleUtils.deleteDiscoverySchedule("No such schedule");
        assertTrue(DiscoveryScheduleUtils.isDiscoveryScheduleAvailable("Nightly"));
        assertTrue(PersistenceHandler.getObjects("Task_Input", "INSTANCE_ID", nightly).isEmpty());
        assertTrue(PersistenceHandler.getObjects("Schedule", "SCHEDULE_NAME", "Nightly").isEmpty());
        // Nightly2 is still there under its own name.
        assertEquals("Nightly2", ViewScheduleDetails.getScheduleDisplayName(nightly2));
    }

    @Test
    void taskOfAnUnknownScheduleQueuesNothing() throws Exception {
        Long instanceId = schedule("Orphan", "all", null, "127.0.0.1-127.0.0.1");
        // Removes only the discovery schedule row and keeps the Task_Input, so the task runs for
        // an instance with no discovery schedule.
        PersistenceHandler.delete(new Criteria(Column.getColumn("Ptrx_ResDiscoverySchedule", "INSTANCEID"), instanceId, QueryConstants.EQUAL));
        int tasks = PersistenceHandler.getObjects("Ptrx_DiscoveryTaskStatus", null).size("Ptrx_DiscoveryTaskStatus");
        // Calls the task directly rather than through the scheduler.
        new ScheduleAccountDiscoveryTask().executeTask(new TaskContext(instanceId));
        // No discovery task status rows were added, and no audit row was written for the schedule.
        assertEquals(tasks, PersistenceHandler.getObjects("Ptrx_DiscoveryTaskStatus", null).size("Ptrx_DiscoveryTaskStatus"));
        assertTrue(PersistenceHandler.getObjects("TaskAudit", "SCHEDULENAME", "Orphan").isEmpty());
    }
}

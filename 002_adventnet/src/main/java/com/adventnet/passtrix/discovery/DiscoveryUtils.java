/*
 * Runs network discovery as stored tasks. A task row is written first, waiting with status 7. Each
 * target is then tied to the task and to its profiles. startDiscovery logs in to one target over
 * SSH with one profile and records its host name, OS and account names. The getters read progress
 * back from the task and target rows. importDiscoveredResources turns chosen targets into
 * resources and accounts. Every SSH connection goes through one SshClient, which is built and
 * started lazily and shared by all callers.
 */
package com.adventnet.passtrix.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ViewScheduleDetails;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.keyverifier.DefaultKnownHostsServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;

/**
 * Resource and account discovery.
 */
public class DiscoveryUtils {
    private static final Logger LOGGER = Logger.getLogger(DiscoveryUtils.class.getName());
    /**
     * Created and started by sshClient() on first use, then reused for every later connection;
     * nothing here stops it.
     */
    private static SshClient sshClient;

    /** True when the resource has an account of that login name. */
    public static boolean isAccountExists(Long resourceId, String accountName) throws DataAccessException {
        // Fetches the account rows matching both the resource and the login name; any match, even
        // several, gives true.
        return !PersistenceHandler.getObjects("Ptrx_Account", new Criteria(Column.getColumn("Ptrx_Account", "RESOURCEID"), resourceId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Ptrx_Account", "LOGINNAME"), accountName, QueryConstants.EQUAL))).isEmpty();
    }

    /** Adds a discovery task, waiting to run (status 7), and returns its id. */
    public static Long addDiscoveryDetailsInDiscoveryTaskStatus(String taskName, long createdTime, int discoveryType, long timeOut, long retries,
            long telnetPort, byte discoveryMode, boolean isSchedule, Long userId, Long schTaskId) throws DataAccessException {
        DataObject dobj = PersistenceHandler.getNewDO();
        Row row = new Row("Ptrx_DiscoveryTaskStatus");
        row.set("TASKNAME", taskName);
        // Status 7 is the waiting state that updateDiscoveryStatus documents; the task moves on
        // from it only through that method.
        row.set("TASKSTATUS", 7);
        row.set("CREATEDTIME", new Timestamp(createdTime));
        row.set("DISCOVERYTYPE", discoveryType);
        // The cast keeps the sign of the byte, so a mode of -1 is stored as -1.
        row.set("DISCOVERYMODE", (int) discoveryMode);
        row.set("TIMEOUT", timeOut);
        row.set("RETRIES", retries);
        row.set("TELNETPORT", telnetPort);
        row.set("ISSCHEDULE", isSchedule);
        row.set("USERID", userId);
        row.set("SCHTASKID", schTaskId);
        dobj.addRow(row);
        // The task id comes from the DataObject that update gives back, so it is read only after
        // the row is written.
        return (Long) PersistenceHandler.update(dobj).getFirstValue("Ptrx_DiscoveryTaskStatus", "TASKID");
    }

    /**
     * Adds one target of the task (an address or a host name), to be tried with each profile, and
     * returns its discovery id.
     */
    public static Long addDiscoveryDetails(long taskId, long createdTime, String ipAddress, String[] profiles, int discoveryType, long timeOut,
            long retries, long telnetPort, byte discoveryMode) throws DataAccessException {
        DataObject dobj = PersistenceHandler.getNewDO();
        Row target = new Row("Ptrx_ResourceDiscoveryStatus");
        target.set("IPADDRESS", ipAddress);
        // Status 1 is neither 2 (discovered) nor 3 (failed), so
        // getDiscoveryTaskSuccessFailureCount counts a new target as remaining.
        target.set("DISCOVERYSTATUS", 1);
        dobj.addRow(target);
        Row mapper = new Row("Ptrx_DiscoveryTaskMapper");
        mapper.set("TASKID", taskId);
        // The mapper takes whatever DISCOVERYID the unsaved target row holds, so the target,
        // mapper and profile rows must go to the store in the same update call below.
        mapper.set("DISCOVERYID", target.get("DISCOVERYID"));
        dobj.addRow(mapper);
        // A null array adds no profile rows. Each profile is parsed with Long.valueOf, so a
        // non-numeric one throws NumberFormatException before anything is written.
        for (String profile : profiles == null ? new String[0] : profiles) {
            Row row = new Row("Ptrx_DiscoveryProfileMapper");
            row.set("DISCOVERYID", target.get("DISCOVERYID"));
            row.set("PROFILEID", Long.valueOf(profile));
            dobj.addRow(row);
        }
        return (Long) PersistenceHandler.update(dobj).getFirstValue("Ptrx_ResourceDiscoveryStatus", "DISCOVERYID");
    }

    /**
     * Synchronized so that two concurrent first calls build and start only one client.
     */
    private static synchronized SshClient sshClient() {
        if (sshClient == null) {
            sshClient = SshClient.setUpDefaultClient();
            // A host's key is recorded in the user's known_hosts at the first connection; a changed key is refused.
            sshClient.setServerKeyVerifier(new DefaultKnownHostsServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE, false));
            // The client must be started before connect can be used on it.
            sshClient.start();
        }
        return sshClient;
    }

    /**
     * Logs in to the target over SSH (port telnetPort) with the profile's credentials, trying
     * retries more times, and records its host name, OS and the accounts of /etc/passwd. Returns 2
     * when that is done, 3 when the target cannot be reached or refuses the login.
     */
    public static int startDiscovery(long taskId, Long discoveryId, Long profileId, int discoveryType, String ipAddress, long timeOut, long retries,
            long telnetPort, String profileName) throws Exception {
        Row profile = PersistenceHandler.getObjects("Ptrx_DiscoveryProfiles", "PROFILEID", profileId).getFirstRow("Ptrx_DiscoveryProfiles");
        // Runs retries + 1 attempts; for example, retries 2 tries attempts 0, 1 and 2. Only
        // IOException is retried; any other exception leaves the method at once.
        for (long attempt = 0; attempt <= retries; attempt++) {
            // Try-with-resources closes the session after every attempt, whether it succeeds or
            // not. The same timeOut bounds both the connection and the login, so one attempt can
            // wait up to twice timeOut seconds.
            try (ClientSession session = sshClient().connect((String) profile.get("USERNAME"), ipAddress, (int) telnetPort).verify(timeOut, TimeUnit.SECONDS).getSession()) {
                session.addPasswordIdentity((String) profile.get("PASSWORD"));
                session.auth().verify(timeOut, TimeUnit.SECONDS);
                String hostName = session.executeRemoteCommand("hostname").trim();
                String os = session.executeRemoteCommand("uname -s").trim();
                DataObject dobj = PersistenceHandler.getNewDO();
                // Each non-blank line gives one account named by its text before the first colon;
                // for example, "root:x:0:0:root:/root:/bin/bash" gives "root". trim also drops a
                // trailing carriage return.
                for (String line : session.executeRemoteCommand("cat /etc/passwd").split("\n")) {
                    if (!line.isBlank()) {
                        Row account = new Row("Ptrx_DiscoveredAccounts");
                        account.set("DISCOVERYID", discoveryId);
                        account.set("LOGINNAME", line.split(":")[0].trim());
                        dobj.addRow(account);
                    }
                }
                // Earlier accounts of this target are deleted before the new rows are written, so
                // a rerun replaces the list rather than doubling it.
                PersistenceHandler.delete(new Criteria(Column.getColumn("Ptrx_DiscoveredAccounts", "DISCOVERYID"), discoveryId, QueryConstants.EQUAL));
                PersistenceHandler.update(dobj);
                // The description counts the account rows just written and names the profile that
                // found them.
                updateResourceDiscoveryStatus(discoveryId, ipAddress, hostName, os, 2,
                        I18NUserUtil.getMsg("java.discovery.Accounts_discovered", dobj.size("Ptrx_DiscoveredAccounts"), profileName));
                return 2;
            } catch (IOException e) {
                // The failure is logged and the loop tries again. After the last attempt the
                // method returns 3 without touching the target row, so updating its status is left
                // to the caller.
                LOGGER.log(Level.INFO, "Discovery of " + ipAddress + " with the profile " + profileName + " failed: " + e.getMessage());
            }
        }
        return 3;
    }

    /**
     * Writes all five columns of the target row at once, so callers must pass the current address
     * and names even when only the status changes.
     */
    public static void updateResourceDiscoveryStatus(Long discoveryId, String ipAddress, String hostName, String osType, int status, String description)
            throws DataAccessException {
        UpdateQueryImpl query = new UpdateQueryImpl("Ptrx_ResourceDiscoveryStatus");
        query.setUpdateColumn("IPADDRESS", ipAddress);
        query.setUpdateColumn("HOSTNAME", hostName);
        query.setUpdateColumn("OSTYPE", osType);
        query.setUpdateColumn("DISCOVERYSTATUS", status);
        query.setUpdateColumn("DESCRIPTION", description);
        query.setCriteria(new Criteria(Column.getColumn("Ptrx_ResourceDiscoveryStatus", "DISCOVERYID"), discoveryId, QueryConstants.EQUAL));
        PersistenceHandler.persistence.update(query);
    }

    /**
     * Changes one column of one task row; every task setter below goes through here.
     */
    private static void updateTask(long taskId, String column, Object value) throws DataAccessException {
        UpdateQueryImpl query = new UpdateQueryImpl("Ptrx_DiscoveryTaskStatus");
        query.setUpdateColumn(column, value);
        query.setCriteria(new Criteria(Column.getColumn("Ptrx_DiscoveryTaskStatus", "TASKID"), taskId, QueryConstants.EQUAL));
        PersistenceHandler.persistence.update(query);
    }

    /**
     * Loads the whole task row and picks out one column; used by the getters, stopDiscoveryTasks
     * and the mail subject.
     */
    private static Object getTaskValue(long taskId, String column) throws DataAccessException {
        return PersistenceHandler.getObjects("Ptrx_DiscoveryTaskStatus", "TASKID", taskId).getFirstValue("Ptrx_DiscoveryTaskStatus", column);
    }

    /** Task status: 7 waiting, 1 adding targets, 2 targets added, 0 completed, 5 stopped. */
    public static void updateDiscoveryStatus(long taskId, int status) throws DataAccessException {
        updateTask(taskId, "TASKSTATUS", status);
    }

    public static void updateDiscoveryDescription(long taskId, String description) throws DataAccessException {
        updateTask(taskId, "DESCRIPTION", description);
    }

    public static void updateDiscoveryTaskEndTime(long taskId) throws DataAccessException {
        updateTask(taskId, "ENDTIME", new Timestamp(System.currentTimeMillis()));
    }

    public static String getDiscoveryDescription(long taskId) throws DataAccessException {
        return (String) getTaskValue(taskId, "DESCRIPTION");
    }

    public static int getDiscoveryTaskStatus(long taskId) throws DataAccessException {
        // The value is unboxed, so a null status throws NullPointerException.
        return (Integer) getTaskValue(taskId, "TASKSTATUS");
    }

    public static long getDiscoveryTaskMapperRowCount(long taskId) throws DataAccessException {
        // One mapper row is written per addDiscoveryDetails call, so this is the number of targets
        // added to the task.
        return PersistenceHandler.getObjects("Ptrx_DiscoveryTaskMapper", "TASKID", taskId).size("Ptrx_DiscoveryTaskMapper");
    }

    /** How many targets of the task were discovered, how many failed, and how many remain. */
    public static long[] getDiscoveryTaskSuccessFailureCount(long taskId) throws DataAccessException {
        // Joins the task's mapper rows to their target rows on DISCOVERYID, so only targets of
        // this task are counted.
        SelectQueryImpl query = new SelectQueryImpl(new Table("Ptrx_DiscoveryTaskMapper"));
        query.addSelectColumn(new Column("Ptrx_DiscoveryTaskMapper", "*"));
        query.addSelectColumn(new Column("Ptrx_ResourceDiscoveryStatus", "*"));
        query.addJoin(new Join("Ptrx_DiscoveryTaskMapper", "Ptrx_ResourceDiscoveryStatus", new String[]{"DISCOVERYID"}, new String[]{"DISCOVERYID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(new Column("Ptrx_DiscoveryTaskMapper", "TASKID"), taskId, QueryConstants.EQUAL));
        // Slot 0 counts discovered targets, slot 1 failed ones and slot 2 the rest.
        long[] count = {0, 0, 0};
        Iterator it = PersistenceHandler.persistence.get(query).getRows("Ptrx_ResourceDiscoveryStatus");
        while (it.hasNext()) {
            int status = (Integer) ((Row) it.next()).get("DISCOVERYSTATUS");
            // Status 2 goes to slot 0, status 3 to slot 1, and anything else, such as the 1 a new
            // target starts with, to slot 2. For example, statuses 2, 3, 1, 2 give {2, 1, 1}.
            count[status == 2 ? 0 : status == 3 ? 1 : 2]++;
        }
        return count;
    }

    /** The tasks in one of the statuses; empty when they cannot be read. */
    public static ArrayList<Long> getDiscoveryTaskIds(byte[] statuses) {
        // The byte statuses are widened to ints to match the TASKSTATUS values used in the IN
        // criteria.
        ArrayList<Long> taskIds = new ArrayList<>();
        List<Integer> wanted = new ArrayList<>();
        for (byte status : statuses) {
            wanted.add((int) status);
        }
        try {
            Iterator it = PersistenceHandler.getObjects("Ptrx_DiscoveryTaskStatus", new Criteria(Column.getColumn("Ptrx_DiscoveryTaskStatus", "TASKSTATUS"), wanted, QueryConstants.IN))
                    .getRows("Ptrx_DiscoveryTaskStatus");
            while (it.hasNext()) {
                taskIds.add((Long) ((Row) it.next()).get("TASKID"));
            }
        } catch (DataAccessException e) {
            // The read fails before any row is collected, so the list is returned empty.
            LOGGER.log(Level.WARNING, e.getMessage(), e);
        }
        return taskIds;
    }

    /** Marks the tasks stopped by the user (status 5) and audits each. */
    public static void stopDiscoveryTasks(ArrayList<Long> taskIds, String userName, String ipAddress) {
        // Each task has its own try, so a failure on one task does not stop the rest.
        for (Long taskId : taskIds) {
            try {
                // The stop time is formatted once and used both in the task description and in the
                // audit entry.
                String description = "Manually Stopped by the user at " + ViewScheduleDetails.getScheduleExecutionTime(new Timestamp(System.currentTimeMillis()));
                // Status, end time, description and audit are written in that order. A failure
                // partway through leaves the earlier writes in place.
                updateDiscoveryStatus(taskId, 5);
                updateDiscoveryTaskEndTime(taskId);
                updateDiscoveryDescription(taskId, description);
                PersistenceHandler.resourceAudit(I18NUserUtil.getMsg("java.PersistenceHandler.Discovery_Task") + " : " + getTaskValue(taskId, "TASKNAME"),
                        I18NUserUtil.getMsg("java.AddAccountAction.NA"), userName, ipAddress, AuditConstants.discoveryTaskStopped, description);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, e.getMessage(), e);
            }
        }
    }

    /** Mails the outcome of the task to the user who ran it, when the user has an address. */
    public static void sendDiscoveryMailNotification(long taskId, String description, String userName) throws Exception {
        // The address is found through the user's id; a null or empty address sends nothing.
        String email = PersistenceHandler.getEmail(PersistenceHandler.getUserId(userName));
        if (email != null && !email.isEmpty()) {
            // String.valueOf turns a null description into the text "null" in the body.
            ClientUtil.sendMail(new String[]{email}, I18NUserUtil.getMsg("java.PersistenceHandler.Discovery_Task") + " : " + getTaskValue(taskId, "TASKNAME"),
                    String.valueOf(description), null, "text/plain;charset=UTF-8");
        }
    }

    /**
     * The task as text: 0 id, 1 name, 2 start time, 3 end time, 4 status, 5 description, 6 type,
     * 7 mode, 8 timeout, 9 retries, 10 port, 11 the id of the user who ran it; "-" for a value not set.
     */
    public static ArrayList<String> getTaskDetails(Long taskId) throws DataAccessException {
        // The columns are read in a fixed order, so a caller can index the list by position.
        Row row = PersistenceHandler.getObjects("Ptrx_DiscoveryTaskStatus", "TASKID", taskId).getFirstRow("Ptrx_DiscoveryTaskStatus");
        ArrayList<String> details = new ArrayList<>();
        for (String column : new String[]{"TASKID", "TASKNAME", "CREATEDTIME", "ENDTIME", "TASKSTATUS", "DESCRIPTION", "DISCOVERYTYPE", "DISCOVERYMODE",
                "TIMEOUT", "RETRIES", "TELNETPORT", "USERID"}) {
            Object value = row.get(column);
            // Timestamps go through the schedule time format, missing values become "-", and
            // everything else uses toString.
            details.add(value == null ? "-" : value instanceof Timestamp ? ViewScheduleDetails.getScheduleExecutionTime((Timestamp) value) : value.toString());
        }
        return details;
    }

    /**
     * Adds the discovered targets of the DataObject whose address is selected as resources owned
     * by the user, with the accounts found on them that the resource does not have yet. Gives,
     * per address, a report row: SUCCESSMESSAGE (name, type, accounts added) or ERRORMESSAGE
     * (name, reason).
     */
    public static Hashtable importDiscoveredResources(DataObject dob, String[] selectedDns, String ipAddress, String userName, String isMSPUser)
            throws DataAccessException {
        // The result is keyed by target address, and each value is a one-entry table holding the
        // report row.
        Hashtable result = new Hashtable();
        List<String> selected = Arrays.asList(selectedDns);
        Iterator it = dob.getRows("Ptrx_ResourceDiscoveryStatus");
        while (it.hasNext()) {
            Row target = (Row) it.next();
            String address = (String) target.get("IPADDRESS");
            // Targets are matched to the selection by address, and any target not chosen is
            // skipped.
            if (!selected.contains(address)) {
                continue;
            }
            String name = (String) target.get("HOSTNAME");
            DataObject dobj = PersistenceHandler.getNewDO();
            // An existing resource is found by host name, not by address; a resource is created
            // only when no row has that name.
            Object resourceId = PersistenceHandler.getObjects("Ptrx_Resource", "RESOURCENAME", name).getFirstValue("Ptrx_Resource", "RESOURCEID");
            if (resourceId == null) {
                Row resource = new Row("Ptrx_Resource");
                resource.set("RESOURCENAME", name);
                resource.set("DNSNAME", address);
                resource.set("OSTYPE", target.get("OSTYPE"));
                resource.set("OWNERID", PersistenceHandler.getUserId(userName));
                dobj.addRow(resource);
                // The new resource's id is taken from the unsaved row, so its account rows must be
                // written in the same update.
                resourceId = resource.get("RESOURCEID");
            }
            List<String> added = new ArrayList<>();
            Iterator accounts = PersistenceHandler.getObjects("Ptrx_DiscoveredAccounts", "DISCOVERYID", target.get("DISCOVERYID")).getRows("Ptrx_DiscoveredAccounts");
            while (accounts.hasNext()) {
                String loginName = (String) ((Row) accounts.next()).get("LOGINNAME");
                // The existence check runs only when resourceId is a Long; otherwise every
                // discovered account is added.
                if (!(resourceId instanceof Long) || !isAccountExists((Long) resourceId, loginName)) {
                    Row account = new Row("Ptrx_Account");
                    account.set("RESOURCEID", resourceId);
                    account.set("LOGINNAME", loginName);
                    dobj.addRow(account);
                    added.add(loginName);
                }
            }
            // One update per target writes the resource and its new accounts together.
            PersistenceHandler.update(dobj);
            Hashtable message = new Hashtable();
            // No new accounts, including the case where none were discovered, gives an error row
            // rather than a success row.
            if (added.isEmpty()) {
                message.put("ERRORMESSAGE", "<tr><td>" + IAMEncoder.encodeHTML(name) + "</td><td>"
                        + IAMEncoder.encodeHTML(I18NUserUtil.getI18NMsg("java.discovery.Accounts_already_imported")) + "</td></tr>");
            } else {
                // Every value is HTML-encoded before it goes into the table cells.
                message.put("SUCCESSMESSAGE", "<tr><td>" + IAMEncoder.encodeHTML(name) + "</td><td>" + IAMEncoder.encodeHTML(String.valueOf(target.get("OSTYPE")))
                        + "</td><td>" + IAMEncoder.encodeHTML(String.join(", ", added)) + "</td></tr>");
            }
            // If two targets share an address, the later report row replaces the earlier one.
            result.put(address, message);
        }
        return result;
    }

    /** Whether the schedule's latest run is in progress, completed, or yet to come. */
    public static String getDiscoveryCurrentScheduleStatus(Long instanceId, String scheduleType, String scheduleName) throws Exception {
        Long schTaskId = DiscoveryScheduleUtils.getResourceTaskID(instanceId);
        // A missing schedule task counts as status 0, which is reported as yet to be discovered.
        int status = schTaskId == null ? 0 : DiscoveryScheduleUtils.getScheduleDiscoveryTaskStatus(schTaskId);
        // Status 1 is reported as in progress, 2 as completed, and any other value as yet to be
        // discovered.
        return I18NUserUtil.getMsg(status == 1 ? "java.client.transformer.DiscoveryTransformer.In_Progress" : status == 2 ? "Completed" : "jsp.resources.discovery.Yet_to_be_discovered");
    }
}

/*
 * Keeps audit rows for scheduled runs, key rotations and discoveries. A key rotation or
 * association is opened with setPKIKeyRotationAuditDetails and given one Pending state row per
 * user with setKeyRotationStateHolderDetails. setKeyRotationUserStatus then closes it once no user
 * remains Pending. Discovery audits are opened, linked to the schedule run that started them, and
 * given an end time in separate calls. The update methods do nothing when the id matches no row.
 */
package com.calvodex.pki.schedule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pki.util.PKILookupUtil;

/**
 * The audit of scheduled runs (PKIScheduleAudit).
 */
public class ScheduleAudit
{
    private static final ScheduleAudit inst = new ScheduleAudit();

    public static ScheduleAudit getInstance()
    {
        return inst;
    }

    public void setPKIScheduleAuditStatus(String status, Long scheduleAuditId) throws Exception
    {
        // Both updates stamp END_TIME with the current time, so this call marks the run as
        // finished whatever status is passed.
        DataObject dobj = PKILookupUtil.getPersistence().get("PKIScheduleAudit", new Criteria(new Column("PKIScheduleAudit", "SCHEDULEAUDIT_ID"), scheduleAuditId, QueryConstants.EQUAL));
        Row row = dobj.getFirstRow("PKIScheduleAudit");
        if (row != null) {
            row.set("STATUS", status);
            row.set("END_TIME", new java.sql.Timestamp(System.currentTimeMillis()));
            dobj.updateRow(row);
            PKILookupUtil.getPersistence().update(dobj);
        }
    }

    /**
     * Starts the audit of a key rotation (keyFlag 0) or association (1) of the keys: a DataObject
     * with the stored PKIKeyRotationAudit row.
     */
    public DataObject setPKIKeyRotationAuditDetails(String[] keyIds, int keyFlag, String loginName) throws Exception
    {
        StringBuilder names = new StringBuilder();
        // Ids are trimmed and parsed for the name lookup, while KEY_IDS stores them as given:
        // {"3", " 7"} stores "3, 7" and the two names joined by a comma. A non-numeric id throws
        // NumberFormatException before anything is stored.
        for (String keyId : keyIds) {
            names.append(names.length() == 0 ? "" : ",").append(com.calvodex.pki.util.SSHUtil.getInstance().getKeyNameForKeyId(Long.parseLong(keyId.trim())));
        }
        DataObject dobj = new com.adventnet.persistence.WritableDataObject();
        Row row = new Row("PKIKeyRotationAudit");
        row.set("KEY_IDS", String.join(",", keyIds));
        row.set("KEY_NAMES", names.toString());
        // keyFlag is stored as is: 0 for rotation, 1 for association.
        row.set("OPERATION_TYPE", keyFlag);
        row.set("STARTED_BY", loginName);
        row.set("START_TIME", new java.sql.Timestamp(System.currentTimeMillis()));
        row.set("STATUS", "InProgress");
        dobj.addRow(row);
        return PKILookupUtil.getPersistence().add(dobj);
    }

    /** Adds a pending state row per user of the run to the DataObject and stores them. */
    public DataObject setKeyRotationStateHolderDetails(long keyRotationAuditId, String[] userIds, DataObject dobj) throws Exception
    {
        // Any rows already in dobj go into the same add call as the new state rows.
        for (String userId : userIds) {
            Row row = new Row("PKIKeyRotationStateHolder");
            row.set("KEYROTATIONAUDITID", keyRotationAuditId);
            row.set("RESUSERID", Long.valueOf(userId.trim()));
            row.set("STATUS", "Pending");
            dobj.addRow(row);
        }
        return PKILookupUtil.getPersistence().add(dobj);
    }

    /**
     * Records a user's outcome in a key rotation or association run; the run ends (Success, or
     * Failed when a user failed) once no user is pending.
     */
    public synchronized void setKeyRotationUserStatus(long keyRotationAuditId, long userId, boolean success, String message) throws Exception
    {
        // The method is synchronized on the shared instance, so within one JVM two users' results
        // cannot both read the run before either writes. The last one to finish therefore sees
        // every other row's final status.
        Criteria run = new Criteria(new Column("PKIKeyRotationStateHolder", "KEYROTATIONAUDITID"), keyRotationAuditId, QueryConstants.EQUAL);
        DataObject dobj = PKILookupUtil.getPersistence().get("PKIKeyRotationStateHolder", run);
        // All state rows of the run are loaded, so the pending and failed checks below run on this
        // DataObject without another query. An unknown user returns with nothing changed.
        Row row = dobj.getRow("PKIKeyRotationStateHolder", new Criteria(new Column("PKIKeyRotationStateHolder", "RESUSERID"), userId, QueryConstants.EQUAL));
        if (row == null) {
            return;
        }
        row.set("STATUS", success ? "Success" : "Failed");
        row.set("MESSAGE", message);
        row.set("UPDATED_TIME", new java.sql.Timestamp(System.currentTimeMillis()));
        dobj.updateRow(row);
        PKILookupUtil.getPersistence().update(dobj);
        // The run closes only when no row is Pending. With three users, two Success and this one
        // Failed, the audit becomes Failed; three Success rows give Success.
        if (dobj.getRow("PKIKeyRotationStateHolder", new Criteria(new Column("PKIKeyRotationStateHolder", "STATUS"), "Pending", QueryConstants.EQUAL)) == null) {
            DataObject audit = PKILookupUtil.getPersistence().get("PKIKeyRotationAudit", new Criteria(new Column("PKIKeyRotationAudit", "KEYROTATIONAUDITID"), keyRotationAuditId, QueryConstants.EQUAL));
            Row auditRow = audit.getFirstRow("PKIKeyRotationAudit");
            auditRow.set("STATUS", dobj.getRow("PKIKeyRotationStateHolder", new Criteria(new Column("PKIKeyRotationStateHolder", "STATUS"), "Failed", QueryConstants.EQUAL)) == null ? "Success" : "Failed");
            auditRow.set("END_TIME", new java.sql.Timestamp(System.currentTimeMillis()));
            audit.updateRow(auditRow);
            PKILookupUtil.getPersistence().update(audit);
        }
    }

    /** Starts the audit of an SSL discovery (of what, of which type, by whom): its id. */
    public long setPKIDiscoveryAuditDetails(String discoveryName, String discoveryType, boolean isScheduled, String loginName) throws Exception
    {
        DataObject dobj = new com.adventnet.persistence.WritableDataObject();
        Row row = new Row("PKIDiscoveryAudit");
        row.set("DISCOVERY_NAME", discoveryName);
        row.set("DISCOVERY_TYPE", discoveryType);
        row.set("USER_NAME", loginName);
        row.set("START_TIME", new java.sql.Timestamp(System.currentTimeMillis()));
        dobj.addRow(row);
        PKILookupUtil.getPersistence().add(dobj);
        // The generated id is read from the row after the add call.
        return (Long) row.get("DISCOVERYAUDITID");
    }

    public void setDiscoveryEndTimeDetail(long discoveryAuditId, long endTime) throws Exception
    {
        DataObject dobj = PKILookupUtil.getPersistence().get("PKIDiscoveryAudit", new Criteria(new Column("PKIDiscoveryAudit", "DISCOVERYAUDITID"), discoveryAuditId, QueryConstants.EQUAL));
        Row row = dobj.getFirstRow("PKIDiscoveryAudit");
        if (row != null) {
            // endTime is in epoch milliseconds; the other methods here stamp the current time
            // instead.
            row.set("END_TIME", new java.sql.Timestamp(endTime));
            dobj.updateRow(row);
            PKILookupUtil.getPersistence().update(dobj);
        }
    }

    /** Links the discovery to the run of the schedule that started it. */
    public void setPKISchedulediscoveryAuditDetails(Long scheduleAuditId, long discoveryAuditId) throws Exception
    {
        DataObject audit = PKILookupUtil.getPersistence().get("PKIScheduleAudit", new Criteria(new Column("PKIScheduleAudit", "SCHEDULEAUDIT_ID"), scheduleAuditId, QueryConstants.EQUAL));
        DataObject dobj = new com.adventnet.persistence.WritableDataObject();
        Row row = new Row("PKIScheduleDiscoveryAudit");
        row.set("DISCOVERYAUDITID", discoveryAuditId);
        row.set("SCHEDULEAUDIT_ID", scheduleAuditId);
        // SCHEDULE_ID is copied from the schedule run row onto the link row.
        // EmailScheduleReportUtil follows this row from SCHEDULEAUDIT_ID to DISCOVERYAUDITID.
        row.set("SCHEDULE_ID", audit.getFirstValue("PKIScheduleAudit", "SCHEDULE_ID"));
        dobj.addRow(row);
        PKILookupUtil.getPersistence().add(dobj);
    }
}

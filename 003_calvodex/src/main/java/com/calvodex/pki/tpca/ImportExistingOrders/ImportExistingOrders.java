/*
 * Imports orders from third-party certificate authorities on a schedule. addImportSchedule links
 * three records in order: a Schedule row, then its Periodic and Task_Input rows, then a
 * PKI_TPCAImportSchedule row that holds the Task_Input instance id. On each run, the task engine
 * calls executeTask, which finds the import row by that instance id and runs the DigiCert import
 * as the stored user. Every failure path records its outcome through
 * updateEndStatusOnImportOrdersEnds.
 */
package com.calvodex.pki.tpca.ImportExistingOrders;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.pki.api.PKIApiAuthentication;
import com.calvodex.pki.digicert.DigiCertImpl;
import com.calvodex.pki.util.PKILookupUtil;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Scheduled import of the orders of third-party certificate authorities. A schedule is a
 * PKI_TPCAImportSchedule row (which CA, credential, whether expired and revoked orders are left
 * out, for which user) run by the task engine through its Task_Input row; each run records how
 * it ended (STATUS, MESSAGE, LAST_RUN).
 */
public class ImportExistingOrders implements Task
{
    private static final Logger logger = Logger.getLogger(ImportExistingOrders.class.getName());
    /**
     * The class keeps no state, so the shared instance only gives callers a way to reach
     * updateEndStatusOnImportOrdersEnds.
     */
    private static final ImportExistingOrders inst = new ImportExistingOrders();

    public static ImportExistingOrders getInstance()
    {
        return inst;
    }

    /**
     * Adds an import schedule run every intervalHours, first at firstRun, and gives its id.
     */
    public Long addImportSchedule(String caName, String credId, boolean excludeExpired, boolean excludeRevoked, String userName, long intervalHours, Timestamp firstRun) throws Exception
    {
        DataObject dobj = new WritableDataObject();
        Row schedule = new Row("Schedule");
        // The schedule name joins the CA and the credential. For example, CA "digicert" with
        // credential "7" gives "ImportOrders_digicert_7".
        schedule.set("SCHEDULE_NAME", "ImportOrders_" + caName + "_" + credId);
        dobj.addRow(schedule);
        // The returned DataObject holds the SCHEDULE_ID generated on add, and the Periodic and
        // Task_Input rows must reference that id, so the schedule has to be added first.
        dobj = PKILookupUtil.getPersistence().add(dobj);
        Object scheduleId = dobj.getFirstValue("Schedule", "SCHEDULE_ID");

        DataObject task = new WritableDataObject();
        Row periodic = new Row("Periodic");
        periodic.set("SCHEDULE_ID", scheduleId);
        periodic.set("START_DATE", firstRun);
        // With an interval of 24, the task runs every 24 hours, starting at firstRun.
        periodic.set("TIME_PERIOD", intervalHours);
        periodic.set("UNIT_OF_TIME", "hours");
        task.addRow(periodic);
        Row input = new Row("Task_Input");
        input.set("SCHEDULE_ID", scheduleId);
        input.set("CLASS_NAME", ImportExistingOrders.class.getName());
        input.set("SCHEDULE_TIME", firstRun);
        task.addRow(input);
        // The Task_Input INSTANCE_ID exists only after this add. The import row stores it, and
        // executeTask later matches it against context.getID().
        task = PKILookupUtil.getPersistence().add(task);

        DataObject importDO = new WritableDataObject();
        Row row = new Row("PKI_TPCAImportSchedule");
        row.set("TASK_INSTANCE_ID", task.getFirstValue("Task_Input", "INSTANCE_ID"));
        // The CA name is uppercased so that executeTask's comparison with "DIGICERT" matches
        // inputs such as "DigiCert" or "digicert".
        row.set("CA_NAME", caName.toUpperCase());
        row.set("CRED_ID", credId);
        row.set("EXCLUDE_EXPIRED", excludeExpired);
        row.set("EXCLUDE_REVOKED", excludeRevoked);
        row.set("USERNAME", userName);
        importDO.addRow(row);
        importDO = PKILookupUtil.getPersistence().add(importDO);
        // The id returned is the one generated for the new import row, and it later serves as the
        // key that end statuses are recorded under.
        return (Long) importDO.getFirstValue("PKI_TPCAImportSchedule", "IMPORT_SCHEDULE_ID");
    }

    /** One run of the schedule whose Task_Input instance the context names. */
    @Override
    public void executeTask(TaskContext context) throws TaskExecutionException
    {
        Row row;
        try {
            row = PKILookupUtil.getPersistence().get("PKI_TPCAImportSchedule", new Criteria(new Column("PKI_TPCAImportSchedule", "TASK_INSTANCE_ID"), context.getID(), QueryConstants.EQUAL)).getFirstRow("PKI_TPCAImportSchedule");
        } catch (Exception e) {
            // A failed lookup ends the run as a task error, and no status is written because the
            // schedule id is not yet known.
            throw new TaskExecutionException(e.getMessage());
        }
        // A missing import row, for example one removed after its task was created, is only
        // logged, and no status is written.
        if (row == null) {
            logger.log(Level.INFO, "No import schedule for task {0}", context.getID());
            return;
        }
        Long scheduleId = (Long) row.get("IMPORT_SCHEDULE_ID");
        // The same update object is passed to the import, so the import can fill in the outcome of
        // a run that goes ahead.
        ImportOrdersScheduleEndStatusUpdate update = new ImportOrdersScheduleEndStatusUpdate(scheduleId);
        String caName = (String) row.get("CA_NAME");
        String userName = (String) row.get("USERNAME");
        try {
            // Only DIGICERT is imported. Any other CA name is recorded as a failure right away,
            // without making any call.
            if (!"DIGICERT".equals(caName)) {
                update.setcaName(caName);
                update.setStatus("Failure");
                update.setMessage("Unsupported certificate authority " + caName);
                updateEndStatusOnImportOrdersEnds(update);
                return;
            }
            // The DigiCert call runs as the user who owns the schedule. The finally block clears
            // this login so that it does not carry over to later work on the same thread.
            PKIApiAuthentication.getInstance().setLoginUser(userName);
            // Boolean.TRUE.equals treats a null flag column as false, so a missing value includes
            // expired or revoked orders.
            HashMap result = DigiCertImpl.getInstance().getExistingOrders(String.valueOf(row.get("CRED_ID")), Boolean.TRUE.equals(row.get("EXCLUDE_EXPIRED")), Boolean.TRUE.equals(row.get("EXCLUDE_REVOKED")), userName, update);
            logger.log(Level.INFO, "Scheduled import {0} of {1}: {2}", new Object[]{scheduleId, caName, result});
        } catch (Exception e) {
            logger.log(Level.WARNING, "Scheduled import " + scheduleId + " failed", e);
            update.setcaName(caName);
            update.setStatus("Failure");
            // String.valueOf stores "null" when the exception has no message.
            update.setMessage(String.valueOf(e.getMessage()));
            updateEndStatusOnImportOrdersEnds(update);
        } finally {
            try {
                PKIApiAuthentication.getInstance().setLoginUser(null);
            } catch (Exception e) {
                logger.log(Level.FINE, "", e);
            }
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException
    {
    }

    /** Records how a run of the update's schedule ended. */
    public void updateEndStatusOnImportOrdersEnds(ImportOrdersScheduleEndStatusUpdate update)
    {
        // Errors are logged and never thrown, so failing to record a status cannot turn a finished
        // run into a failed one.
        try {
            // The row is read again by id rather than reused from executeTask, so the write works
            // on the row as it is stored now.
            DataObject dobj = PKILookupUtil.getPersistence().get("PKI_TPCAImportSchedule", new Criteria(new Column("PKI_TPCAImportSchedule", "IMPORT_SCHEDULE_ID"), update.getScheduleId(), QueryConstants.EQUAL));
            Row row = dobj.getFirstRow("PKI_TPCAImportSchedule");
            if (row == null) {
                logger.log(Level.INFO, "Import schedule {0} is gone", update.getScheduleId());
                return;
            }
            row.set("STATUS", update.getStatus());
            row.set("MESSAGE", update.getMessage());
            // LAST_RUN is the time the end was recorded, not the time the run started.
            row.set("LAST_RUN", new Timestamp(System.currentTimeMillis()));
            dobj.updateRow(row);
            PKILookupUtil.getPersistence().update(dobj);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Cannot record the end of import schedule " + update.getScheduleId(), e);
        }
    }
}

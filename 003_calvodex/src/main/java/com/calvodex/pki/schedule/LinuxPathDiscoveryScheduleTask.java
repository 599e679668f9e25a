/*
 * Runs as a task-engine task. The TaskContext instance id locates the schedule id in Task_Input,
 * and each PKI_LinuxPathInfo row of that schedule gets its own PKIScheduleAudit row before
 * discovery starts for it. The audit row is added first so that its SCHEDULEAUDIT_ID can be passed
 * to PKILinuxUtil.doScheduleLBDiscovery, along with the path entry's key file name and creator.
 */
package com.calvodex.pki.schedule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.pki.framework.util.PKIClassUtil;
import com.calvodex.pki.util.PKILookupUtil;
import com.calvodex.pkiop.ssh.PKILinuxUtil;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The scheduled Linux path discovery: each run of the schedule (Task_Input) discovers again the
 * paths kept for it (PKI_LinuxPathInfo with its SCHEDULE_ID), each run audited in PKIScheduleAudit.
 */
public class LinuxPathDiscoveryScheduleTask implements Task
{
    private static Logger logger = Logger.getLogger(LinuxPathDiscoveryScheduleTask.class.getName());

    public void executeTask(TaskContext taskContext) throws TaskExecutionException
    {
        try {
            // Unboxing to long throws NullPointerException when Task_Input has no row for this
            // instance, and that exception lands in the catch below.
            long scheduleId = (Long) PKILookupUtil.getPersistence().get("Task_Input", new Criteria(new Column("Task_Input", "INSTANCE_ID"), taskContext.getID(), QueryConstants.EQUAL)).getFirstValue("Task_Input", "SCHEDULE_ID");
            for (Iterator it = PKILookupUtil.getPersistence().get("PKI_LinuxPathInfo", new Criteria(new Column("PKI_LinuxPathInfo", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL)).getRows("PKI_LinuxPathInfo"); it.hasNext();) {
                Row info = (Row) it.next();
                DataObject dobj = new WritableDataObject();
                Row audit = new Row("PKIScheduleAudit");
                audit.set("SCHEDULE_ID", scheduleId);
                // The run starts as "InProgress" with only a start time;
                // ScheduleAudit.setPKIScheduleAuditStatus sets a final status and end time.
                audit.set("STATUS", "InProgress");
                audit.set("START_TIME", new Timestamp(System.currentTimeMillis()));
                dobj.addRow(audit);
                PKILookupUtil.getPersistence().add(dobj);
                long pathInfoId = (Long) info.get("PATH_INFO_ID");
                ((PKILinuxUtil) PKIClassUtil.getLinuxUtilClass()).doScheduleLBDiscovery(pathInfoId, pathInfoId, (String) info.get("KEYFILE_NAME"), (String) info.get("CREATED_BY"), scheduleId, (Long) audit.get("SCHEDULEAUDIT_ID"), false, false, null);
            }
        } catch (Exception e) {
            // The first failure ends the loop, so later path entries of the schedule are not run
            // in this execution. The error is logged and rethrown to the task engine.
            logger.log(Level.INFO, "Scheduled Linux path discovery failed", e);
            throw new TaskExecutionException(e.getMessage(), e);
        }
    }

    public void stopTask()
    {
    }
}

package com.adventnet.passtrix;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * What a task instance's schedule shows: its name (Schedule) and its next run (Task_Input).
 */
public class ViewScheduleDetails {

    private static Row getTaskInput(Long instanceId) throws DataAccessException {
        return PersistenceHandler.getObjects("Task_Input", "INSTANCE_ID", instanceId).getFirstRow("Task_Input");
    }

    /** The name of the instance's schedule; null for an unknown instance. */
    public static String getScheduleDisplayName(Long instanceId) throws DataAccessException {
        Row task = getTaskInput(instanceId);
        return task == null ? null : (String) PersistenceHandler.getObjects("Schedule", "SCHEDULE_ID", task.get("SCHEDULE_ID")).getFirstValue("Schedule", "SCHEDULE_NAME");
    }

    public static boolean isDisplayNameInstPresent(Long instanceId) throws DataAccessException {
        return getScheduleDisplayName(instanceId) != null;
    }

    public static String getScheduleExecutionTime(Timestamp time) {
        return new SimpleDateFormat(AuditConstants.AUDIT_DATE_FORMAT[0]).format(time);
    }

    /** The next run as text; "" when the schedule has no further run. */
    public static String getScheduleTimeFromInstanceId(Long instanceId) throws DataAccessException {
        Timestamp time = (Timestamp) getTaskInput(instanceId).get("SCHEDULE_TIME");
        return time == null ? "" : getScheduleExecutionTime(time);
    }

    /** The next run's minute, hour, day of month, month (1-12) and year; the current time's when the schedule has no further run. */
    public static String[] getScheduleTimeDetailsFromInstanceId(Long instanceId) throws DataAccessException {
        Timestamp time = (Timestamp) getTaskInput(instanceId).get("SCHEDULE_TIME");
        Calendar cal = Calendar.getInstance();
        if (time != null) {
            cal.setTime(time);
        }
        return new String[]{String.valueOf(cal.get(Calendar.MINUTE)), String.valueOf(cal.get(Calendar.HOUR_OF_DAY)), String.valueOf(cal.get(Calendar.DAY_OF_MONTH)),
                String.valueOf(cal.get(Calendar.MONTH) + 1), String.valueOf(cal.get(Calendar.YEAR))};
    }
}

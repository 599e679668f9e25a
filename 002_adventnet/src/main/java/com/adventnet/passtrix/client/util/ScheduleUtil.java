package com.adventnet.passtrix.client.util;

import com.adventnet.taskengine.Scheduler;

/**
 * The schedules of the task engine.
 */
public class ScheduleUtil {
    public Scheduler schedulerInstance = Scheduler.getInstance();

    /** Removes the task instance and its schedule. */
    public void deleteSchedule(String instanceId) throws Exception {
        schedulerInstance.removeSchedule(Long.valueOf(instanceId));
    }
}

/*
 * Stand-in for the maker's task engine, on java.util.concurrent. It runs the tasks of a plain
 * task list (conf/tasks.conf) and polls Task_Input for the scheduled tasks that are due: each
 * runs CLASS_NAME with its INSTANCE_ID, and SCHEDULE_TIME then moves to the next run its
 * Calendar or Periodic row gives (null when there is none). Task classes implement Task, or
 * Runnable for plain timer tasks.
 */
package com.adventnet.taskengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Scheduler {
    private static final Logger LOGGER = Logger.getLogger(Scheduler.class.getName());
    private static Scheduler instance;
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);
    private final Set<Long> running = ConcurrentHashMap.newKeySet();

    public static synchronized Scheduler getInstance() {
        if (instance == null) {
            instance = new Scheduler();
        }
        return instance;
    }

    /**
     * Schedules the lines of the task list ("class interval-seconds instance-id" or
     * "class HH:mm instance-id" for a daily run, # for comments) and starts polling Task_Input
     * every pollSeconds.
     */
    public void start(File taskList, long pollSeconds) throws Exception {
        if (taskList.isFile()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(taskList))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] f = line.trim().split("\\s+");
                    if (line.trim().isEmpty() || f[0].startsWith("#")) {
                        continue;
                    }
                    Long id = f.length > 2 ? Long.valueOf(f[2]) : null;
                    long period = f[1].contains(":") ? TimeUnit.DAYS.toSeconds(1) : Long.parseLong(f[1]);
                    long delay = f[1].contains(":") ? secondsUntil(LocalTime.parse(f[1])) : period;
                    executor.scheduleAtFixedRate(handOff(f[0], id), delay, period, TimeUnit.SECONDS);
                }
            }
        }
        executor.scheduleWithFixedDelay(this::runDueTasks, pollSeconds, pollSeconds, TimeUnit.SECONDS);
    }

    private static long secondsUntil(LocalTime time) {
        LocalDateTime next = LocalDate.now().atTime(time);
        if (!next.isAfter(LocalDateTime.now())) {
            next = next.plusDays(1);
        }
        return java.time.Duration.between(LocalDateTime.now(), next).getSeconds();
    }

    /** One run of the task class with the instance id. */
    private Runnable handOff(String className, Long instanceId) {
        return () -> {
            try {
                Object task = Class.forName(className).getDeclaredConstructor().newInstance();
                if (task instanceof Task) {
                    ((Task) task).executeTask(new TaskContext(instanceId));
                } else {
                    ((Runnable) task).run();
                }
            } catch (Throwable e) {
                LOGGER.log(Level.SEVERE, "Task " + className + " failed", e);
            }
        };
    }

    /** Runs every enabled Task_Input row whose time has come, then moves it to its next time. */
    void runDueTasks() {
        try {
            Criteria due = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_TIME"), new Timestamp(System.currentTimeMillis()), QueryConstants.LESS_EQUAL)
                    .and(new Criteria(Column.getColumn("Task_Input", "ADMIN_STATUS"), 3, QueryConstants.EQUAL));
            DataObject tasks = DataAccess.get("Task_Input", due);
            Iterator it = tasks.getRows("Task_Input");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                Long instanceId = (Long) row.get("INSTANCE_ID");
                if (!running.add(instanceId)) {
                    continue;
                }
                row.set("SCHEDULE_TIME", nextTime((Long) row.get("SCHEDULE_ID"), (Timestamp) row.get("SCHEDULE_TIME")));
                tasks.updateRow(row);
                Runnable run = handOff((String) row.get("CLASS_NAME"), instanceId);
                executor.execute(() -> {
                    try {
                        run.run();
                    } finally {
                        running.remove(instanceId);
                    }
                });
            }
            DataAccess.update(tasks);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read the scheduled tasks", e);
        }
    }

    /** The first time after the last one that the schedule names; null when it has no further run. */
    Timestamp nextTime(Long scheduleId, Timestamp last) throws Exception {
        LocalDateTime from = last.toLocalDateTime();
        LocalDateTime now = LocalDateTime.now();
        Row periodic = DataAccess.get("Periodic", new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL)).getFirstRow("Periodic");
        LocalDateTime next = null;
        if (periodic != null) {
            long seconds = (Long) periodic.get("TIME_PERIOD") * unitSeconds((String) periodic.get("UNIT_OF_TIME"));
            next = from.plusSeconds(seconds);
            while (!next.isAfter(now)) {
                next = next.plusSeconds(seconds);
            }
            Timestamp end = (Timestamp) periodic.get("END_DATE");
            return end != null && next.isAfter(end.toLocalDateTime()) ? null : Timestamp.valueOf(next);
        }
        Row calendar = DataAccess.get("Calendar", new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL)).getFirstRow("Calendar");
        if (calendar == null) {
            return null;
        }
        int step = (Integer) calendar.get("SKIP_FREQUENCY") + 1;
        String repeat = ((String) calendar.get("REPEAT_FREQUENCY")).trim().toLowerCase();
        next = from;
        do {
            switch (repeat) {
                case "hourly":
                    next = next.plusHours(step);
                    break;
                case "daily":
                    next = next.plusDays(step);
                    break;
                case "weekly":
                    next = next.plusWeeks(step);
                    break;
                case "monthly":
                    next = next.plusMonths(step);
                    break;
                case "yearly":
                    next = next.plusYears(step);
                    break;
                default:
                    return null;
            }
        } while (!next.isAfter(now));
        return Timestamp.valueOf(next);
    }

    private static long unitSeconds(String unit) {
        switch (unit.toLowerCase()) {
            case "seconds":
                return 1;
            case "minutes":
                return 60;
            case "hours":
                return 3600;
            default:
                return 86400;
        }
    }

    /** A Task_Input column of the instance, 0 when the instance does not exist. */
    public int getTaskInputStatus(Long instanceId, String columnName) throws Exception {
        Object value = DataAccess.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), instanceId, QueryConstants.EQUAL))
                .getFirstValue("Task_Input", columnName);
        return value == null ? 0 : ((Number) value).intValue();
    }

    /** Removes the task instance and its schedule. */
    public void removeSchedule(Long instanceId) throws Exception {
        DataObject task = DataAccess.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), instanceId, QueryConstants.EQUAL));
        Object scheduleId = task.getFirstValue("Task_Input", "SCHEDULE_ID");
        DataAccess.delete(new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), instanceId, QueryConstants.EQUAL));
        if (scheduleId != null) {
            for (String table : new String[]{"Calendar", "Periodic", "Schedule"}) {
                DataAccess.delete(new Criteria(Column.getColumn(table, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
            }
        }
    }

    public void shutdown() {
        executor.shutdownNow();
    }
}

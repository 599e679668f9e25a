/*
 * Stand-in for the task engine's editor of a Calendar row (TaskEngine data dictionary): how often
 * the schedule repeats and at what time of day (seconds after midnight).
 */
package com.adventnet.taskengine.util;

import com.adventnet.persistence.Row;

public class CalendarRowConfig {
    public enum ScheduleType {
        DAILY("Daily"), WEEKLY("Weekly"), MONTHLY("Monthly"), YEARLY("Yearly");

        private final String frequency;

        ScheduleType(String frequency) {
            this.frequency = frequency;
        }
    }

    private final Row row;

    public CalendarRowConfig(Row calendarRow) {
        row = (Row) calendarRow.clone();
    }

    public void setScheduleType(ScheduleType type) {
        row.set("REPEAT_FREQUENCY", type.frequency);
    }

    public void setExecutionTime(int hour, int minute, int second) {
        row.set("TIME_OF_DAY", hour * 3600 + minute * 60 + second);
    }

    public Row toCalendarRow() {
        return row;
    }
}

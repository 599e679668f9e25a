/*
 * Stand-in for the security event framework's timer of the work an event reports on: it starts
 * when made and is stopped when the event is pushed.
 */
package com.zoho.security.eventfw;

public class ExecutionTimer {
    private final long start = System.nanoTime();
    private long end;

    public void stop() {
        if (end == 0) {
            end = System.nanoTime();
        }
    }

    /** Milliseconds from start to stop (or to now while running). */
    public long getExecutionTime() {
        return ((end == 0 ? System.nanoTime() : end) - start) / 1_000_000;
    }
}

/*
 * Stand-in for the maker's task engine: what a task run is given, its instance id.
 */
package com.adventnet.taskengine;

public class TaskContext {
    private final Long id;

    public TaskContext(Long id) {
        this.id = id;
    }

    public Long getID() {
        return id;
    }

    @Override
    public String toString() {
        return "TaskContext[" + id + "]";
    }
}

/*
 * Stand-in for the update manager's checkpoint states as kept in the checkpoint meta.
 */
package com.zoho.update.checkpoint;

public enum CheckpointStatus {
    CREATED, DELETED
}

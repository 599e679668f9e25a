/*
 * Stand-in for the update manager's checkpoint results.
 */
package com.zoho.update.checkpoint;

public enum MigrationResult {
    SUCCESS, FAILURE
}

/*
 * Stand-in for the update manager's patch-apply states that a restart carries over.
 */
package com.adventnet.tools.update.installer;

public enum PatchApplyStates {
    NONE
}

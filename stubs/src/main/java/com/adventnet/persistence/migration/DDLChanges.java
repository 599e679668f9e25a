/*
 * Stand-in for the persistence framework's data-dictionary changes: whether they are applied for
 * an install or undone for a revert.
 */
package com.adventnet.persistence.migration;

public class DDLChanges {
    public enum DDLOperationType {
        INSTALL, REVERT
    }
}

/*
 * Stand-in for the update manager's archiver toolkit: the fields an archive listing fills.
 */
package com.zoho.updatemanager.toolkit.commons.archive;

public enum EntryField {
    NAME, LAST_MODIFIED_TIME
}

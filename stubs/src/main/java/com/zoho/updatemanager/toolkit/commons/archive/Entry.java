/*
 * Stand-in for the update manager's archiver toolkit: one archive entry of a listing, its time as
 * "yyyy-MM-dd HH:mm:ss" in local time.
 */
package com.zoho.updatemanager.toolkit.commons.archive;

public final class Entry {
    private final String name;
    private final String modified;

    Entry(String name, String modified) {
        this.name = name;
        this.modified = modified;
    }

    public String entryName() {
        return name;
    }

    public String modifiedTimeStamp() {
        return modified;
    }
}

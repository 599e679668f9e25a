/*
 * Stand-in for the update manager's archiver toolkit: ENTIRE archives the folders too (so empty
 * ones come back), ONLY_FILES the files alone; entry names are relative to the base folder.
 */
package com.zoho.updatemanager.toolkit.commons.archive;

public enum BaseDirInclusion {
    ENTIRE, ONLY_FILES
}

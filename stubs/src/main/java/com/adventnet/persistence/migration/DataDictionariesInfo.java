/*
 * Stand-in for the persistence framework's pair of data-dictionary sets to migrate between: the
 * old files and the new ones.
 */
package com.adventnet.persistence.migration;

import java.net.URL;

public class DataDictionariesInfo {
    final URL[] oldDDs;
    final URL[] newDDs;
    DDLChanges.DDLOperationType operationType = DDLChanges.DDLOperationType.INSTALL;
    boolean ignoreMaxSizeReduction;

    public DataDictionariesInfo(URL[] oldDDs, URL[] newDDs) {
        this.oldDDs = oldDDs;
        this.newDDs = newDDs;
    }

    public void setDDLOperationType(DDLChanges.DDLOperationType type) {
        operationType = type;
    }

    /** On revert, a column whose max-size would shrink keeps its size. */
    public void ignoreMaxSizeReductionOnRevert() {
        ignoreMaxSizeReduction = true;
    }
}

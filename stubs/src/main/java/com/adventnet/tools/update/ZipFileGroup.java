/*
 * Stand-in for the update manager's zip file group: entries that a patch changes inside one archive.
 */
package com.adventnet.tools.update;

import java.util.ArrayList;
import java.util.List;

public class ZipFileGroup {
    private final String zipName;
    private final List<String> files = new ArrayList<>();

    public ZipFileGroup(String zipName) {
        this.zipName = zipName;
    }

    public String getZipName() {
        return zipName;
    }

    public List<String> getFilesList() {
        return files;
    }
}

/*
 * Stand-in for the update manager's file group of a patch context: the files (relative to the
 * server home) that the patch puts in place.
 */
package com.adventnet.tools.update;

import java.util.Vector;

public class FileGroup {
    private final Vector<String> jarNames = new Vector<>();
    private final Vector<String> fileNames = new Vector<>();

    public Vector<String> getJarNameVector() {
        return jarNames;
    }

    public Vector<String> getFileNameVector() {
        return fileNames;
    }
}

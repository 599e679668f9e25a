/*
 * Stand-in for the update manager's per-context part of a patch: its pre/post-install classes
 * (four slots each: class name, description, checkpoint flag, Properties), file groups and deletions.
 */
package com.adventnet.tools.update;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class UpdateData {
    final List<Object> preInstall = new ArrayList<>();
    final List<Object> postInstall = new ArrayList<>();
    final List<Object[]> checkpoints = new ArrayList<>();
    private final Vector<FileGroup> fileGroups = new Vector<>();
    private final Hashtable<String, Set<String>> jarEntriesToDelete = new Hashtable<>();
    private final ArrayList<ZipFileGroup> zipFileGroups = new ArrayList<>();
    private final Set<String> filesToDelete = new LinkedHashSet<>();

    public Object[] getPreInstallArray() {
        return preInstall.toArray();
    }

    public Object[] getPostInstallArray() {
        return postInstall.toArray();
    }

    /** Checkpoint classes with their Properties: {class name, Properties}. */
    public List<Object[]> getCheckpoints() {
        return checkpoints;
    }

    public Vector<FileGroup> getContextVector() {
        return fileGroups;
    }

    public Hashtable<String, Set<String>> getAllJarEntriesMarkedForDelete() {
        return jarEntriesToDelete;
    }

    public ArrayList<ZipFileGroup> getZipFileGroup() {
        return zipFileGroups;
    }

    public Set<String> getFilesMarkedForDelete() {
        return filesToDelete;
    }

    /** Every file the context puts in place or deletes, relative to the server home. */
    public Set<String> getAllFiles() {
        Set<String> all = new LinkedHashSet<>();
        for (FileGroup group : fileGroups) {
            all.addAll(group.getFileNameVector());
        }
        all.addAll(filesToDelete);
        return all;
    }
}

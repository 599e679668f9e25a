/*
 * Stand-in for the update manager's file backup of a patch: it reads the files a patch context
 * names, records which of them the patch adds, and saves the live copies of the others (moving
 * away the ones the patch deletes) into a backup folder under the same relative names.
 */
package com.adventnet.tools.update.installer;

import com.adventnet.tools.update.UpdateData;
import com.adventnet.tools.update.XmlParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class Backup {
    static final String ADDED_FILES = "added_files.txt";
    private static final Logger LOG = Logger.getLogger(Backup.class.getName());
    private final String home;
    private final String context;
    private UpdateData data;

    public Backup(String home, String context, boolean gui, LoggingUtil log) {
        this.home = home;
        this.context = context;
    }

    public void readInfoInPatchFile(String infXml) {
        data = new XmlParser(infXml).getXmlData().getContextTable().get(context);
    }

    /** Reads the inf.xml of the patch being applied. */
    public void readInfoInPatchFile() {
        readInfoInPatchFile(Paths.get(UpdateManager.getPatchPath(), "inf.xml").toString());
    }

    /** Records, in the patch backup folder, the files the patch adds (absent from the home now). */
    public void createInfoForLastVersion() throws IOException {
        Path list = UpdateManager.backupDir().resolve(ADDED_FILES);
        if (Files.exists(list)) {
            return;
        }
        List<String> added = new ArrayList<>();
        for (String name : data.getAllFiles()) {
            if (!Files.exists(Paths.get(home, name))) {
                added.add(name);
            }
        }
        Files.createDirectories(list.getParent());
        Files.write(list, added);
    }

    public void moveFilesToDelete(String backupDir) throws IOException {
        for (String name : data.getAllFiles()) {
            Path live = Paths.get(home, name);
            Path saved = Paths.get(backupDir, name);
            if (!Files.isRegularFile(live)) {
                continue;
            }
            Files.createDirectories(saved.getParent());
            if (data.getFilesMarkedForDelete().contains(name)) {
                Files.move(live, saved, StandardCopyOption.REPLACE_EXISTING);
            } else if (!Files.exists(saved)) {
                Files.copy(live, saved, StandardCopyOption.COPY_ATTRIBUTES);
            }
            LOG.fine("Backed up " + name);
        }
    }
}

package com.adventnet.passtrix.client.util;

import com.adventnet.passtrix.PersistenceHandler;

import java.io.File;
import java.util.logging.Logger;

/**
 * Recorded remote sessions, kept as files under the server home's recordings folder.
 */
public class RecordingAutoLogonUtil {
    private static final Logger LOGGER = Logger.getLogger(RecordingAutoLogonUtil.class.getName());

    /** Deletes the recordings older than the RECORDING_RETENTION_DAYS setting; with no setting all are kept. */
    public static void deleteRecordedPlayOnSchedule() throws Exception {
        Object days = PersistenceHandler.getObjects("Ptrx_Settings", "SETTINGNAME", "RECORDING_RETENTION_DAYS").getFirstValue("Ptrx_Settings", "SETTINGVALUE");
        File[] recordings = new File(System.getProperty("server.home", "."), "recordings").listFiles(File::isFile);
        if (days == null || recordings == null) {
            return;
        }
        long oldest = System.currentTimeMillis() - Long.parseLong((String) days) * 24 * 3600 * 1000;
        for (File recording : recordings) {
            if (recording.lastModified() < oldest && recording.delete()) {
                LOGGER.info("Deleted the expired recording " + recording.getName());
            }
        }
    }
}

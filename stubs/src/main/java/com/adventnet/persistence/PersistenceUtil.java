/*
 * Stand-in for the maker's persistence utilities: logging set-up for stand-alone tools.
 */
package com.adventnet.persistence;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class PersistenceUtil {
    /** Sends the JDK log records of this process to the file as well, appending. */
    public static void initLog(String logFile) throws IOException {
        File file = new File(logFile);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        FileHandler handler = new FileHandler(file.getPath(), true);
        handler.setFormatter(new SimpleFormatter());
        Logger.getLogger("").addHandler(handler);
    }
}

/*
 * Stand-in for the update manager's patch log: init(file) sends the update manager's log records
 * to that file as well.
 */
package com.adventnet.tools.update.installer;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class LoggingUtil {
    public void init(String logFile) throws IOException {
        new File(logFile).getAbsoluteFile().getParentFile().mkdirs();
        FileHandler handler = new FileHandler(logFile, true);
        handler.setFormatter(new SimpleFormatter());
        Logger.getLogger("").addHandler(handler);
    }
}

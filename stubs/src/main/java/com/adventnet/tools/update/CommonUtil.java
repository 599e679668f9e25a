/*
 * Stand-in for the update manager's common helpers: file names in the running OS's form, message
 * texts (this stand-in has no message bundle, so a text is its key or the given default).
 */
package com.adventnet.tools.update;

import java.io.File;

public class CommonUtil {
    public static String convertfilenameToOsFilename(String name) {
        return name == null ? null : name.replace('/', File.separatorChar).replace('\\', File.separatorChar);
    }

    public static String getString(String key) {
        return key;
    }

    public static String getString(String key, String defaultText) {
        return defaultText;
    }

    /** Creates the folders above the given file. */
    public static void createAllSubDirectories(String file) {
        File parent = new File(file).getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
    }
}

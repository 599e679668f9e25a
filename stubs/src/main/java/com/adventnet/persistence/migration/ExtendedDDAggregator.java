/*
 * Stand-in for the persistence framework's comparison of the extended data-dictionary attribute
 * files (extended_dd.attr) before and after a patch.
 */
package com.adventnet.persistence.migration;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Properties;

public class ExtendedDDAggregator {
    private static final Properties OLD = new Properties();
    private static final Properties NEW = new Properties();

    public static void initialize(List<URL> oldFiles, List<URL> newFiles, String oldBase, String newBase) throws Exception {
        load(OLD, oldFiles);
        load(NEW, newFiles);
    }

    private static void load(Properties into, List<URL> files) throws Exception {
        into.clear();
        for (URL url : files) {
            try (InputStream in = url.openStream()) {
                into.load(in);
            }
        }
    }

    public static boolean isExtendedDDModified() {
        return !OLD.equals(NEW);
    }

    /** The attributes the new files set differently (or the old ones had and the new ones do not). */
    static Properties getChangedAttributes() {
        Properties changed = new Properties();
        for (String key : NEW.stringPropertyNames()) {
            if (!NEW.getProperty(key).equals(OLD.getProperty(key))) {
                changed.setProperty(key, NEW.getProperty(key));
            }
        }
        return changed;
    }
}

package com.calvodex.pki.framework.management;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The PKI settings: a JVM system property of the same name wins over the value in
 * conf/system_properties.conf under the server home.
 */
public class KmpSystemProperties
{
    private static Logger logger = Logger.getLogger(KmpSystemProperties.class.getName());

    public static String getProperty(String name)
    {
        String value = System.getProperty(name);
        if (value != null) {
            return value;
        }
        File file = new File(System.getProperty("server.home", "."), "conf" + File.separator + "system_properties.conf");
        if (file.isFile()) {
            Properties props = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
                return props.getProperty(name);
            } catch (Exception e) {
                logger.log(Level.INFO, "Cannot read " + file, e);
            }
        }
        return null;
    }
}

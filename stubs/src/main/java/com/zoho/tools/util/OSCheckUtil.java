/*
 * Stand-in for the update manager's OS checks, read from the running JVM.
 */
package com.zoho.tools.util;

public class OSCheckUtil {
    public static boolean isWindowsPlatform() {
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }

    public static boolean isMacPlatform() {
        return System.getProperty("os.name").toLowerCase().startsWith("mac");
    }

    public static boolean is64BitArchitecture() {
        return System.getProperty("os.arch").contains("64");
    }
}

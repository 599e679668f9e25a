/*
 * Stand-in for the framework's OS check: 1 for Linux and other Unix systems, 2 for Windows, 3 for macOS.
 */
package com.zoho.framework.utils;

public class OSCheckUtil {
    public static final int UNIX = 1;
    public static final int WINDOWS = 2;
    public static final int MAC = 3;

    public static int getOS() {
        String name = System.getProperty("os.name").toLowerCase();
        return name.startsWith("windows") ? WINDOWS : name.startsWith("mac") ? MAC : UNIX;
    }

    public static boolean isWindows(int os) {
        return os == WINDOWS;
    }
}

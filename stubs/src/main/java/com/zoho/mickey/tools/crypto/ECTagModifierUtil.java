/*
 * Stand-in for the framework's encryption-key (ECTag) change tool: whether a key change may run
 * online (while the server runs).
 */
package com.zoho.mickey.tools.crypto;

public class ECTagModifierUtil {
    private static boolean online;

    public static void enableOnlineMigration(boolean enable) {
        online = enable;
    }

    public static boolean isOnlineMigrationEnabled() {
        return online;
    }
}

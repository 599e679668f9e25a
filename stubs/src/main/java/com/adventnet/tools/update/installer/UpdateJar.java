/*
 * Stand-in for the update manager's jar patching. The inf.xml format of this stand-in has no jar
 * file groups, so nothing reaches these members; each says so if called.
 */
package com.adventnet.tools.update.installer;

import java.util.Set;

public class UpdateJar {
    public void addSkipJarEntries(Set<String> entries) {
        throw unsupported();
    }

    public void updateTheJarFile(String jarName, String osJarName, String dir) {
        throw unsupported();
    }

    public void jarUpdatedJar(String jarName) {
        throw unsupported();
    }

    public void copyUpdatedJarFile(String jarName, String destination) {
        throw unsupported();
    }

    public void unzipTheRevertJarFile(String backupJar, String jarName, String dir) {
        throw unsupported();
    }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("jar file groups are not part of this update manager's patches");
    }
}

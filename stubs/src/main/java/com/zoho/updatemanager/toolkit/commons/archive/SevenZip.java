/*
 * Stand-in for the update manager's archiver toolkit: where its 7z binary lies. This toolkit does
 * the archiving itself in Java, so its "binary" is its own code, wherever the folder asked about.
 */
package com.zoho.updatemanager.toolkit.commons.archive;

import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class SevenZip {
    public static Path sevenZBinaryLocation(Path dir) {
        try {
            return Paths.get(SevenZip.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Stand-in for the update manager's archiver toolkit entry point. The real toolkit drives a 7z
 * binary; this one hands the work on to java.util.zip.
 */
package com.zoho.updatemanager.toolkit.commons.archive;

import java.io.IOException;
import java.nio.file.Path;

public class Zip {
    public static ZipArchiver archiverBinary(Path binary) throws IOException, InterruptedException {
        return new ZipArchiver();
    }

    public static ZipCompress.Builder compressBuilder() {
        return new ZipCompress.Builder();
    }

    public static ZipExtract.Builder extractBuilder() {
        return new ZipExtract.Builder();
    }
}

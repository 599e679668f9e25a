/*
 * Wraps file streams, copy and delete so that each goes through checked first. checked throws
 * IOException with the invalid_RCE_PATTERN_FOUND message for a path holding a ".." segment. The
 * stream-reading helpers and getMaskedContent do not use that check.
 */
package com.calvodex.pki.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.CopyOption;
import java.nio.file.Files;

/**
 * File and stream access that refuses paths climbing out of their folder (".." segments), and the
 * masking of values written to the logs.
 */
public class PKISecurityUtil
{
    private static final PKISecurityUtil inst = new PKISecurityUtil();

    public static PKISecurityUtil getInstance()
    {
        return inst;
    }

    private static File checked(File file) throws IOException
    {
        // Splits on both / and \ so Windows-style paths are checked too. Only an exact ".."
        // segment is refused: "a/../b" fails, while "a/..b" and "..." pass.
        for (String part : file.getPath().split("[/\\\\]")) {
            if (part.equals("..")) {
                throw new IOException(PKISecurityException.invalid_RCE_PATTERN_FOUND);
            }
        }
        return file;
    }

    /** Keeps the first and last characters: "10.0.0.5" gives "1******5". */
    public String getMaskedContent(String value)
    {
        // Values shorter than three characters come back unmasked, so "ab" stays "ab".
        if (value == null || value.length() < 3) {
            return value;
        }
        return value.charAt(0) + "*".repeat(value.length() - 2) + value.charAt(value.length() - 1);
    }

    public String streamToString_PKISecured(InputStream in) throws IOException
    {
        // Reads the whole stream into memory and leaves it open for the caller to close.
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    public byte[] streamToByteArray_PKISecured(InputStream in) throws IOException
    {
        return in.readAllBytes();
    }

    /** Copies the stream into the file; closeStream closes the stream afterwards. */
    public static long FilesCopy_PKISecured(InputStream in, File file, CopyOption option, boolean closeStream) throws IOException
    {
        try {
            // checked runs inside the try, so when closeStream is set, a refused path still closes
            // the stream.
            return Files.copy(in, checked(file).toPath(), option);
        } finally {
            if (closeStream) {
                in.close();
            }
        }
    }

    public static FileOutputStream getFileOutputStream_PKISecured(File file, boolean append) throws IOException
    {
        return new FileOutputStream(checked(file), append);
    }

    public static FileInputStream getFileInputStream_PKISecured(File file) throws IOException
    {
        return new FileInputStream(checked(file));
    }

    public static boolean deleteFile_PKISecured(File file) throws IOException
    {
        // Returns false when the file did not exist.
        return Files.deleteIfExists(checked(file).toPath());
    }
}

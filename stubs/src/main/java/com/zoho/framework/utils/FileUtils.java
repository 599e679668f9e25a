/*
 * Stand-in for the framework's file helpers used by the upgrade processors: copy, delete,
 * properties files, SHA-256 digest files, and jar entry lookup.
 */
package com.zoho.framework.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Properties;
import java.util.jar.JarFile;

public class FileUtils {
    public static void copyFile(File from, File to) throws IOException {
        File parent = to.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Deletes the file or folder tree; true when it is gone. */
    public static boolean deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return file.delete() || !file.exists();
    }

    public static Properties readPropertyFile(File file) throws IOException {
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(file.toPath())) {
            p.load(in);
        }
        return p;
    }

    public static void writeToFile(File file, Properties props, String comment) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            props.store(out, comment);
        }
    }

    /** Hex SHA-256 of the file. */
    public static String getDigest(String file) throws IOException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(new File(file).toPath())));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** Writes the file's digest beside it, as <file>.digest. */
    public static void generateDigestFile(String file) throws IOException {
        Files.writeString(new File(file + ".digest").toPath(), getDigest(file));
    }

    public static boolean isExistsInJar(String jar, String entry) throws IOException {
        try (JarFile file = new JarFile(jar)) {
            return file.getEntry(entry) != null;
        }
    }
}

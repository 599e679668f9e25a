/*
 * Stand-in for the update manager's file helpers: delete, copy and move trees, SHA-512 checksums.
 */
package com.zoho.tools.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;

public class FileUtil {
    /** Deletes each file or folder tree; missing ones are skipped. */
    public static void deleteFiles(String[] paths) throws IOException {
        for (String path : paths) {
            Path p = Path.of(path);
            if (!Files.exists(p, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                continue;
            }
            try (var files = Files.walk(p)) {
                for (Path f : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) {
                    Files.delete(f);
                }
            }
        }
    }

    public static void copyDirectory(Path from, Path to) throws IOException {
        try (var files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path t = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(t);
                } else {
                    Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
    }

    public static void copyFile(File from, File to) {
        try {
            Files.createDirectories(to.toPath().toAbsolutePath().getParent());
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Moves what the folder holds into the destination, then removes the folder. */
    public static void moveDirectory(File from, File to) throws IOException {
        File[] children = from.listFiles();
        for (File child : children == null ? new File[0] : children) {
            Path target = to.toPath().resolve(child.getName());
            if (child.toPath().equals(target)) {
                continue;
            }
            Files.move(child.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
        }
        Files.deleteIfExists(from.toPath());
    }

    /** Hex SHA-512 of the file's bytes, null when it cannot be read. */
    public static String getSHA512Checksum(File file) {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                md.update(buffer, 0, n);
            }
            return HexFormat.of().formatHex(md.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    /** Whether the file exists under exactly that name (case included). */
    public static boolean isFileExists(File file, String name) {
        String[] siblings = file.getAbsoluteFile().getParentFile() == null ? null : file.getAbsoluteFile().getParentFile().list();
        return file.exists() && siblings != null && java.util.Arrays.asList(siblings).contains(name);
    }

    /** Removes the folder and its parents while they are empty. */
    public static void deleteEmptyDirs(File dir) {
        while (dir != null && dir.isDirectory()) {
            String[] left = dir.list();
            if (left == null || left.length > 0 || !dir.delete()) {
                return;
            }
            dir = dir.getParentFile();
        }
    }
}

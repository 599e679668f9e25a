/*
 * Stand-in for the update manager's archiver toolkit: compress, extract and list zip archives
 * with java.util.zip, keeping each file's modification time.
 */
package com.zoho.updatemanager.toolkit.commons.archive;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipArchiver {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public void compress(ZipCompress c) throws IOException {
        Files.createDirectories(c.archive.toAbsolutePath().getParent());
        List<Path> paths = new ArrayList<>();
        try (var walk = Files.walk(c.base)) {
            walk.filter(p -> !p.equals(c.base) && !p.toAbsolutePath().equals(c.archive.toAbsolutePath())).forEach(paths::add);
        }
        Collections.sort(paths);
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(c.archive))) {
            zip.setLevel(Deflater.BEST_SPEED);
            for (Path p : paths) {
                String name = c.base.relativize(p).toString().replace('\\', '/');
                boolean dir = Files.isDirectory(p);
                if ((dir && c.inclusion == BaseDirInclusion.ONLY_FILES) || !matches(name, c.include) || matches(name, c.exclude)) {
                    continue;
                }
                ZipEntry entry = new ZipEntry(dir ? name + "/" : name);
                entry.setLastModifiedTime(Files.getLastModifiedTime(p));
                zip.putNextEntry(entry);
                if (!dir) {
                    Files.copy(p, zip);
                }
                zip.closeEntry();
            }
        }
    }

    public void extract(ZipExtract x) throws IOException {
        Path dest = x.destination.toAbsolutePath().normalize();
        try (ZipFile zip = new ZipFile(x.archive.toFile())) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                String name = entry.getName().replaceAll("/$", "");
                if ((x.include != null && !matches(name, x.include)) || matches(name, x.exclude)) {
                    continue;
                }
                Path target = dest.resolve(name).normalize();
                if (!target.startsWith(dest)) {
                    throw new IOException("Entry outside the destination: " + name);
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                    continue;
                }
                Files.createDirectories(target.getParent());
                try (InputStream in = zip.getInputStream(entry); OutputStream out = Files.newOutputStream(target)) {
                    in.transferTo(out);
                }
                Files.setLastModifiedTime(target, entry.getLastModifiedTime());
            }
        }
    }

    public List<Entry> getArchiveEntries(ArchiveEntriesOptions o) throws IOException {
        List<Entry> list = new ArrayList<>();
        try (ZipFile zip = new ZipFile(o.archive.toFile())) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry z = e.nextElement();
                String time = o.fields.contains(EntryField.LAST_MODIFIED_TIME)
                        ? LocalDateTime.ofInstant(z.getLastModifiedTime().toInstant(), ZoneId.systemDefault()).format(TIME) : null;
                list.add(new Entry(z.getName().replaceAll("/$", ""), time));
                if (o.logConsole) {
                    System.out.println(z.getName() + (time == null ? "" : "  " + time));
                }
            }
        }
        return list;
    }

    /** Whether the item, or a folder above it, is one of the paths or matches one of the globs. */
    private static boolean matches(String name, List<String> items) {
        if (items == null) {
            return false;
        }
        for (Path p = Paths.get(name); p != null; p = p.getParent()) {
            String s = p.toString().replace('\\', '/');
            for (String item : items) {
                String i = item.trim().replace('\\', '/');
                if (!i.isEmpty() && (i.equals(s) || FileSystems.getDefault().getPathMatcher("glob:" + i).matches(Paths.get(s)))) {
                    return true;
                }
            }
        }
        return false;
    }
}

/*
 * Stand-in for the update manager's checkpoint meta: one properties file per checkpoint class
 * (checkpoint_file_path, status) under <patch backup folder>/checkpoint/meta, in creation order.
 */
package com.zoho.update.checkpoint.internal;

import com.adventnet.tools.update.installer.UpdateManager;
import com.zoho.update.checkpoint.CheckpointStatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class CheckpointMetaWriter {
    private static Path dir() {
        return UpdateManager.backupDir().resolve("checkpoint").resolve("meta");
    }

    public static Properties getMetaAsProps(String checkpointClass) {
        Properties meta = new Properties();
        Path file = dir().resolve(checkpointClass + ".properties");
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                meta.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return meta;
    }

    public static void write(String checkpointClass, Properties meta) throws IOException {
        Files.createDirectories(dir());
        Path file = dir().resolve(checkpointClass + ".properties");
        if (!Files.exists(file)) {
            List<String> order = listHandlers();
            order.add(checkpointClass);
            Files.write(dir().resolve("order"), order);
        }
        try (OutputStream out = Files.newOutputStream(file)) {
            meta.store(out, "Checkpoint meta");
        }
    }

    public static void updateStatus(String checkpointClass, CheckpointStatus status) throws IOException {
        Properties meta = getMetaAsProps(checkpointClass);
        meta.setProperty("status", status.name());
        write(checkpointClass, meta);
    }

    /** The checkpoint classes with meta, in the order they were created. */
    public static List<String> listHandlers() {
        try {
            Path order = dir().resolve("order");
            return Files.exists(order) ? new ArrayList<>(Files.readAllLines(order)) : new ArrayList<>();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void remove(String checkpointClass) throws IOException {
        Files.deleteIfExists(dir().resolve(checkpointClass + ".properties"));
        List<String> order = listHandlers();
        order.remove(checkpointClass);
        Files.write(dir().resolve("order"), order);
    }
}

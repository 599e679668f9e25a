/*
 * Stand-in for the update manager's state keeper: named states of the running patch, kept in a
 * properties file under the patch backup folder so that they outlive a restart of the update manager.
 */
package com.zoho.update.state;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class StateKeeper {
    private static Path file;
    private static final Properties STATES = new Properties();

    /** Keeps the states in that file from now on, starting from what it holds. */
    public static synchronized void use(Path stateFile) {
        file = stateFile;
        STATES.clear();
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                STATES.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public static void set(String state) {
        set(state, "true");
    }

    public static synchronized void set(String state, String value) {
        STATES.setProperty(state, value);
        if (file != null) {
            try {
                Files.createDirectories(file.getParent());
                try (OutputStream out = Files.newOutputStream(file)) {
                    STATES.store(out, "Update manager states");
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public static synchronized boolean isSet(String state) {
        return STATES.containsKey(state);
    }

    public static synchronized String getStateValue(String state) {
        return STATES.getProperty(state);
    }
}

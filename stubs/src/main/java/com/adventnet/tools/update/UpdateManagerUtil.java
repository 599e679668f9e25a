/*
 * Stand-in for the update manager's utility API that hooks and checkpoints call: the server home,
 * the running patch, progress and console prompts, and which processes hold a file (read from
 * /proc where the OS has it).
 */
package com.adventnet.tools.update;

import com.adventnet.tools.update.installer.ConsoleOut;
import com.adventnet.tools.update.installer.UpdateManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;

public class UpdateManagerUtil {
    private static int percentage;

    public static String getHomeDirectory() {
        return UpdateManager.home();
    }

    /** The dialog of the GUI; the command-line update manager has none. */
    public static JDialog getParent() {
        return null;
    }

    public static String getCMDPatchPath() {
        return UpdateManager.getPatchPath();
    }

    public static XmlData getXmlData() {
        return UpdateManager.xmlData();
    }

    /** 17 while a patch is uninstalled directly (the revert command), 1 while one is installed. */
    public static int getState() {
        return UpdateManager.state();
    }

    public static int getCurrentCompletedPercentage() {
        return percentage;
    }

    public static void updateProgress(int percent, String message, String status) {
        percentage = percent;
        ConsoleOut.println("[" + percent + "%] " + status + (message == null || message.isEmpty() ? "" : ": " + message));
    }

    public static void updateInstallUIProgress(int percent, String message, String status) {
        updateProgress(percent, message, status);
    }

    public static void updateRevertUIProgress(int percent, String message, String status) {
        updateProgress(percent, message, status);
    }

    /** The processes holding the file, as "[pid : name]" items; empty when none. */
    public static String getProcessString(String file) {
        List<String> holders = new ArrayList<>();
        Path target = Paths.get(file).toAbsolutePath().normalize();
        File[] procs = new File("/proc").listFiles((d, n) -> n.chars().allMatch(Character::isDigit));
        for (File proc : procs == null ? new File[0] : procs) {
            File[] fds = new File(proc, "fd").listFiles();
            for (File fd : fds == null ? new File[0] : fds) {
                try {
                    if (Files.readSymbolicLink(fd.toPath()).equals(target)) {
                        String name = Files.readString(new File(proc, "comm").toPath(), StandardCharsets.UTF_8).trim();
                        holders.add("[" + proc.getName() + " : " + name + "]");
                        break;
                    }
                } catch (IOException | UnsupportedOperationException e) {
                    // not readable: not ours to judge
                }
            }
        }
        return String.join(" ", holders);
    }

    public static boolean isJavaProcess(String file) {
        return getProcessString(file).contains(": java]");
    }

    public static void showProcessHeldMessage(String message) {
        ConsoleOut.println(message);
    }

    /** Asks at the console: [R] gives 0 (retry), anything else or no console gives 1 (cancel). */
    public static int showRetryMessage(String message) {
        ConsoleOut.println(message);
        try {
            String answer = new BufferedReader(new InputStreamReader(System.in)).readLine();
            return answer != null && answer.trim().equalsIgnoreCase("R") ? 0 : 1;
        } catch (IOException e) {
            return 1;
        }
    }
}

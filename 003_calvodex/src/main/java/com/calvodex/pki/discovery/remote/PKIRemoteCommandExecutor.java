package com.calvodex.pki.discovery.remote;

import com.calvodex.pki.framework.management.KmpSystemProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a command on another host over SSH with the service's own key: the settings
 * remote.exec.user (default: the user the server runs as), remote.exec.port (default 22) and
 * remote.exec.identity (the private key file; default: the user's own keys).
 */
public class PKIRemoteCommandExecutor
{
    /** The command to run on the host; user and password, when given, name the remote account. */
    public static ProcessBuilder generateRemoteExecutionCommand(String host, String user, String password, List<String> command)
    {
        String port = KmpSystemProperties.getProperty("remote.exec.port");
        String identity = KmpSystemProperties.getProperty("remote.exec.identity");
        String remoteUser = user != null ? user : KmpSystemProperties.getProperty("remote.exec.user");
        List<String> cmd = new ArrayList<>(List.of("ssh", "-o", "BatchMode=yes", "-o", "StrictHostKeyChecking=accept-new", "-o", "LogLevel=ERROR"));
        cmd.add("-p");
        cmd.add(port != null ? port : "22");
        if (identity != null) {
            cmd.add("-i");
            cmd.add(identity);
        }
        cmd.add((remoteUser != null ? remoteUser : System.getProperty("user.name")) + "@" + host);
        cmd.addAll(command);
        return new ProcessBuilder(cmd);
    }
}

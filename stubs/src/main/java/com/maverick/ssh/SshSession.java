/*
 * Stand-in for the commercial Maverick SSH API (com.maverick.ssh): a session channel that runs one
 * command on an Apache MINA sshd exec channel; the command's output streams can be taken before or
 * after it runs.
 */
package com.maverick.ssh;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;

import org.apache.sshd.client.channel.ChannelExec;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.session.ClientSession;

public class SshSession {
    private final ClientSession session;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private InputStream stdout;
    private InputStream stderr;
    private Integer exitCode;

    SshSession(ClientSession session) {
        this.session = session;
    }

    /** Runs the command to its end (at most ssh.command.timeout.millis, default 120 s). */
    public boolean executeCommand(String command) throws IOException {
        try (ChannelExec channel = session.createExecChannel(command)) {
            channel.setIn(new ByteArrayInputStream(new byte[0]));
            channel.setOut(out);
            channel.setErr(err);
            channel.open().verify(SshConnector.TIMEOUT);
            channel.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), Long.getLong("ssh.command.timeout.millis", 120000L));
            exitCode = channel.getExitStatus();
        }
        stdout = new ByteArrayInputStream(out.toByteArray());
        stderr = new ByteArrayInputStream(err.toByteArray());
        return true;
    }

    /** The exit status of the command, -1 when the server sent none. */
    public int exitCode() {
        return exitCode == null ? -1 : exitCode;
    }

    public InputStream getInputStream() {
        return new InputStream() {
            public int read() throws IOException {
                return stdout == null ? -1 : stdout.read();
            }

            public int read(byte[] b, int off, int len) throws IOException {
                return stdout == null ? -1 : stdout.read(b, off, len);
            }
        };
    }

    public InputStream getStderrInputStream() {
        return stderr == null ? new ByteArrayInputStream(new byte[0]) : stderr;
    }

    public void close() {
    }
}

/*
 * Stand-in for the commercial Maverick SSH API (com.maverick.ssh): an interactive shell on an
 * Apache MINA sshd shell channel, into which commands are typed.
 */
package com.maverick.ssh;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

import org.apache.sshd.client.channel.ChannelShell;
import org.apache.sshd.client.channel.ClientChannelEvent;

public class Shell {
    final ChannelShell channel;
    final PipedInputStream output = new PipedInputStream(65536);
    private final OutputStream input;

    public Shell(SshClient ssh) throws IOException {
        channel = ssh.session.createShellChannel();
        channel.setOut(new PipedOutputStream(output));
        channel.setRedirectErrorStream(true);
        channel.open().verify(SshConnector.TIMEOUT);
        input = channel.getInvertedIn();
    }

    void type(String line) throws IOException {
        input.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        input.flush();
    }

    /** Starts the command in the shell; what is typed next goes to it. */
    public ShellProcess executeCommand(String command) throws IOException {
        type(command);
        return new ShellProcess(this);
    }

    /** Leaves the shell and waits (at most 10 s) until it has ended. */
    public void close() throws IOException {
        try {
            type("exit");
            type("exit");
        } catch (IOException e) {
            // already gone
        }
        channel.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), 10000L);
        channel.close(true);
    }
}

/*
 * Stand-in for the commercial Maverick SSH API (com.maverick.ssh): a forwarded connection through
 * another SSH server, kept as a local port forwarded by the Apache MINA sshd session.
 */
package com.maverick.ssh;

import java.io.IOException;

import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.client.session.forward.ExplicitPortForwardingTracker;

public class SshTunnel implements SshTransport {
    private final ExplicitPortForwardingTracker tracker;
    private final ClientSession through;

    SshTunnel(ExplicitPortForwardingTracker tracker, ClientSession through) {
        this.tracker = tracker;
        this.through = through;
    }

    public String getHost() {
        return tracker.getBoundAddress().getHostName();
    }

    public int getPort() {
        return tracker.getBoundAddress().getPort();
    }

    /** Closes the forwarding and the connection it runs through. */
    void close() throws IOException {
        tracker.close();
        through.close(true);
    }
}

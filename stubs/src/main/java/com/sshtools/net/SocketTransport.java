/*
 * Stand-in for the commercial Maverick SSH API (com.sshtools.net): a direct TCP connection to an
 * SSH server.
 */
package com.sshtools.net;

import com.maverick.ssh.SshTransport;

public class SocketTransport implements SshTransport {
    private final String host;
    private final int port;

    public SocketTransport(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}

/*
 * Stand-in for the commercial Maverick SSH API (com.maverick.ssh): opens SSH connections, handing on
 * to the Apache MINA sshd client.
 */
package com.maverick.ssh;

import java.io.IOException;
import java.util.EnumSet;

import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.client.session.ClientSession.ClientSessionEvent;

public class SshConnector {
    static final long TIMEOUT = Long.getLong("ssh.timeout.millis", 15000L);
    private static org.apache.sshd.client.SshClient client;

    public static SshConnector createInstance() {
        return new SshConnector();
    }

    static synchronized org.apache.sshd.client.SshClient client() {
        if (client == null) {
            client = org.apache.sshd.client.SshClient.setUpDefaultClient();
            client.start();
        }
        return client;
    }

    /** A client connected (key exchange done), not yet authenticated, for the user. */
    public SshClient connect(SshTransport transport, String username, boolean buffered) throws IOException {
        ClientSession session = client().connect(username, transport.getHost(), transport.getPort()).verify(TIMEOUT).getSession();
        if (session.waitFor(EnumSet.of(ClientSessionEvent.WAIT_AUTH, ClientSessionEvent.CLOSED), TIMEOUT).contains(ClientSessionEvent.CLOSED)) {
            throw new IOException("The SSH server closed the connection");
        }
        return new SshClient(session, transport);
    }
}

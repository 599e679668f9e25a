/*
 * Stand-in for the commercial Maverick SSH API (com.maverick.ssh): opens SSH connections, handing on
 * to the Apache MINA sshd client.
 */
package com.maverick.ssh;

import java.io.IOException;

import org.apache.sshd.client.session.ClientSession;

public class SshConnector {
    static final long TIMEOUT = Long.getLong("ssh.timeout.millis", 15000L);
    private static org.apache.sshd.client.SshClient client;

    public static SshConnector createInstance() {
        return new SshConnector();
    }

    static synchronized org.apache.sshd.client.SshClient client() {
        if (client == null) {
            client = org.apache.sshd.client.SshClient.setUpDefaultClient();
            client.addSessionListener(new org.apache.sshd.common.session.SessionListener() {
                public void sessionException(org.apache.sshd.common.session.Session session, Throwable t) { new Exception("DEBUGSESSIONEXC " + session, t).printStackTrace(); }
                public void sessionDisconnect(org.apache.sshd.common.session.Session session, int reason, String msg, String language, boolean initiator) { new Exception("DEBUGDISC " + session + " " + reason + " " + msg + " " + initiator).printStackTrace(); }
                public void sessionClosed(org.apache.sshd.common.session.Session session) { new Exception("DEBUGCLOSED " + session).printStackTrace(); }
            });
            client.start();
        }
        return client;
    }

    /** A connected, not yet authenticated client for the user. */
    public SshClient connect(SshTransport transport, String username, boolean buffered) throws IOException {
        ClientSession session = client().connect(username, transport.getHost(), transport.getPort()).verify(TIMEOUT).getSession();
        return new SshClient(session, transport);
    }
}

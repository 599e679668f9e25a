/*
 * Stand-in for the commercial Maverick SSH API (com.maverick.ssh): one SSH connection of a user,
 * on an Apache MINA sshd client session.
 */
package com.maverick.ssh;

import java.io.IOException;
import java.security.KeyPair;

import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.util.net.SshdSocketAddress;

public class SshClient {
    final ClientSession session;
    private final SshTransport transport;

    SshClient(ClientSession session, SshTransport transport) {
        this.session = session;
        this.transport = transport;
    }

    /** SshAuthentication.COMPLETE when the server accepts the credential, else FAILED. */
    public int authenticate(SshAuthentication auth) {
        try {
            if (auth instanceof PasswordAuthentication) {
                session.addPasswordIdentity(((PasswordAuthentication) auth).password);
            } else {
                PublicKeyAuthentication key = (PublicKeyAuthentication) auth;
                session.addPublicKeyIdentity(new KeyPair(key.publicKey, key.privateKey));
            }
            return session.auth().verify(SshConnector.TIMEOUT).isSuccess() ? SshAuthentication.COMPLETE : SshAuthentication.FAILED;
        } catch (Exception e) {
            return SshAuthentication.FAILED;
        }
    }

    public boolean isConnected() {
        return session.isOpen();
    }

    public boolean isAuthenticated() {
        return session.isOpen() && session.isAuthenticated();
    }

    /** The MINA session the other stand-in classes work on. */
    public ClientSession getSession() {
        return session;
    }

    public String getUsername() {
        return session.getUsername();
    }

    public SshSession openSessionChannel() {
        return new SshSession(session);
    }

    /** A tunnel through this connection to host:port (the originator arguments are not used). */
    public SshTunnel openForwardingChannel(String host, int port, String listeningAddress, int listeningPort, String originatingHost, int originatingPort, Object sock, Object listener) throws IOException {
        return new SshTunnel(session.createLocalPortForwardingTracker(new SshdSocketAddress("127.0.0.1", 0), new SshdSocketAddress(host, port)), session);
    }

    public void disconnect() {
        try {
            session.close();
            if (transport instanceof SshTunnel) {
                ((SshTunnel) transport).close();
            }
        } catch (IOException e) {
            session.close(true);
        }
    }
}

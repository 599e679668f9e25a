/*
 * Stand-in for the commercial Maverick SSH API (com.sshtools.scp): SCP copies over an SSH
 * connection, handing on to the Apache MINA sshd SCP client.
 */
package com.sshtools.scp;

import com.maverick.ssh.SshClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.attribute.PosixFilePermissions;

import org.apache.sshd.common.session.Session;
import org.apache.sshd.scp.client.ScpClientCreator;
import org.apache.sshd.scp.common.ScpException;
import org.apache.sshd.scp.common.ScpTransferEventListener;
import org.apache.sshd.scp.common.helpers.ScpAckInfo;

public class ScpClient {
    private final org.apache.sshd.scp.client.ScpClient scp;

    public ScpClient(SshClient ssh) throws IOException {
        // A remote error (scp's warning too, such as a missing or unreadable file) fails the copy.
        scp = ScpClientCreator.instance().createScpClient(ssh.getSession(), new ScpTransferEventListener() {
            @Override
            public void handleReceiveCommandAckInfo(Session session, String command, ScpAckInfo ackInfo) throws IOException {
                if (ackInfo.getStatusCode() != ScpAckInfo.OK) {
                    throw new ScpException(ackInfo.getLine(), ackInfo.getStatusCode());
                }
            }
        });
    }

    /** Writes length bytes of the stream to the remote file (mode 0644); localFile only names it. */
    public void put(InputStream in, long length, String localFile, String remoteFile) throws IOException {
        scp.upload(in, remoteFile, length, PosixFilePermissions.fromString("rw-r--r--"), null);
    }

    public InputStream get(String remoteFile) throws IOException {
        return new ByteArrayInputStream(scp.downloadBytes(remoteFile));
    }
}

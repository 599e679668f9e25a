/*
 * Stand-in for the commercial Maverick SSH API (com.maverick.ssh): what an SSH connection runs
 * over, here the address the client connects to.
 */
package com.maverick.ssh;

public interface SshTransport {
    String getHost();

    int getPort();
}

/*
 * Stand-in for the commercial Maverick SSH API (com.maverick.ssh): a way to authenticate, with the
 * result codes of SshClient.authenticate.
 */
package com.maverick.ssh;

public interface SshAuthentication {
    int COMPLETE = 1;
    int FAILED = 2;
}

/*
 * Stand-in for the commercial Maverick SSH API (com.maverick.ssh): password authentication.
 */
package com.maverick.ssh;

public class PasswordAuthentication implements SshAuthentication {
    String password;

    public void setPassword(String password) {
        this.password = password;
    }
}

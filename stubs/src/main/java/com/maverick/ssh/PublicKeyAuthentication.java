/*
 * Stand-in for the commercial Maverick SSH API (com.maverick.ssh): public key authentication with a
 * key pair.
 */
package com.maverick.ssh;

import java.security.PrivateKey;
import java.security.PublicKey;

public class PublicKeyAuthentication implements SshAuthentication {
    PrivateKey privateKey;
    PublicKey publicKey;

    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public void setPublicKey(PublicKey publicKey) {
        this.publicKey = publicKey;
    }
}

/*
 * Stand-in for the commercial Maverick SSH API (com.sshtools.publickey): a private key file, decoded
 * by Apache MINA sshd's key readers.
 */
package com.sshtools.publickey;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Iterator;

import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.util.security.SecurityUtils;

public class SshPrivateKeyFile {
    private final String content;

    SshPrivateKeyFile(String content) {
        this.content = content;
    }

    public boolean isPassphraseProtected() {
        try {
            toKeyPair(null);
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    /** The key pair; an IOException when the passphrase is wrong or missing. */
    public KeyPair toKeyPair(String passphrase) throws IOException {
        try {
            Iterable<KeyPair> keys = SecurityUtils.loadKeyPairIdentities(null, () -> "key",
                    new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)),
                    passphrase == null || passphrase.isEmpty() ? FilePasswordProvider.EMPTY : FilePasswordProvider.of(passphrase));
            Iterator<KeyPair> it = keys == null ? null : keys.iterator();
            if (it == null || !it.hasNext()) {
                throw new IOException("No key in the file");
            }
            return it.next();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}

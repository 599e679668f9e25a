/*
 * Stand-in for the commercial Maverick SSH API (com.sshtools.publickey): reads private key files
 * (OpenSSH, PEM/PKCS#8 and PuTTY formats).
 */
package com.sshtools.publickey;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class SshPrivateKeyFileFactory {

    /** The key file; an IOException when the content is not a private key file. */
    public static SshPrivateKeyFile parse(byte[] formattedKey) throws IOException {
        String text = new String(formattedKey, StandardCharsets.UTF_8).trim();
        if (!(text.startsWith("-----BEGIN ") && text.contains("PRIVATE KEY-----")) && !text.startsWith("PuTTY-User-Key-File-")) {
            throw new IOException("Not a private key file");
        }
        return new SshPrivateKeyFile(text);
    }
}

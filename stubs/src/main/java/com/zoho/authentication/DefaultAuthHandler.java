/*
 * Stand-in for the maker's authentication framework: hashes login passwords and makes their salts.
 * The login endpoint (AuthenticationHandler) uses the handler class its web.xml entry names.
 */
package com.zoho.authentication;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HexFormat;

public class DefaultAuthHandler {
    /** Hex of the algorithm's digest over the salt followed by the password. */
    public String getHashedPassword(String password, String salt, String algorithm) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            digest.update(salt.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest.digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("Invalid algorithm :: " + algorithm, e);
        }
    }

    /** Sixteen random bytes in hex. */
    public String generateSalt(String algorithm) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return HexFormat.of().formatHex(salt);
    }
}

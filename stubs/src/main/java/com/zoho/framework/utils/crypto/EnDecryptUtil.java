/*
 * Stand-in for the framework's encryption of configuration values: AES with a key made from the
 * current crypt tag (SHA-256 of it), written as Base64. Algorithm numbers: 0 des (legacy, not
 * written by this stand-in), 1 AES128, 2 AES256.
 */
package com.zoho.framework.utils.crypto;

import com.adventnet.persistence.PersistenceInitializer;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EnDecryptUtil {
    private static String cryptTag;

    public static void setCryptTag(String tag) {
        cryptTag = tag;
    }

    public static String getCryptTag() {
        return cryptTag != null ? cryptTag : PersistenceInitializer.getConfigurationValue("CryptTag");
    }

    public static int getIntValueForAlgorithm(String algorithm) {
        if (algorithm == null || algorithm.equalsIgnoreCase("des")) {
            return 0;
        }
        return algorithm.equalsIgnoreCase("AES128") ? 1 : 2;
    }

    /** The handler class the persistence configuration names as EncryptionHandler, or null. */
    public static EncryptionHandler getEncryptionHandler() throws ReflectiveOperationException {
        String name = PersistenceInitializer.getConfigurationValue("EncryptionHandler");
        return name == null ? null : (EncryptionHandler) Class.forName(name).getDeclaredConstructor().newInstance();
    }

    public static String encrypt(String value, int algorithm) throws Exception {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, key(algorithm), new GCMParameterSpec(128, iv));
        byte[] sealed = c.doFinal(value.getBytes(StandardCharsets.UTF_8));
        byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return Base64.getEncoder().encodeToString(out);
    }

    public static String decrypt(String value, int algorithm) throws Exception {
        byte[] in = Base64.getDecoder().decode(value);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, key(algorithm), new GCMParameterSpec(128, in, 0, 12));
        return new String(c.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec key(int algorithm) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(String.valueOf(getCryptTag()).getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(hash, algorithm == 1 ? 16 : 32), "AES");
    }
}

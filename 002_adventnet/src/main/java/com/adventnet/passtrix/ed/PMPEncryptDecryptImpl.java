package com.adventnet.passtrix.ed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The software encryption: AES-GCM under the product key (PMPAPI.get32BitKey, 32 characters, so
 * AES-256). An encrypted value is the 12-byte IV followed by the cipher text; texts are Base64.
 */
public class PMPEncryptDecryptImpl implements PMPEncryptDecrypt {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int IV_LENGTH = 12;

    /** The AES key of the given key text; the product key when none is given. */
    protected Key getKey(String key) throws Exception {
        return new SecretKeySpec((key == null ? PMPAPI.get32BitKey() : key).getBytes(StandardCharsets.UTF_8), "AES");
    }

    @Override
    public byte[] encrypt(byte[] data, String key) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, getKey(key), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(data);
        byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
        System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
        return out;
    }

    /** Fails when the data was encrypted under another key. */
    public byte[] decrypt(byte[] data, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, getKey(key), new GCMParameterSpec(128, data, 0, IV_LENGTH));
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }

    @Override
    public String encryptPassword(String password, String key) throws Exception {
        return password == null ? null : Base64.getEncoder().encodeToString(encrypt(password.getBytes(StandardCharsets.UTF_8), key));
    }

    @Override
    public String decryptPassword(String encrypted, String key) throws Exception {
        return encrypted == null ? null : new String(decrypt(Base64.getDecoder().decode(encrypted), key), StandardCharsets.UTF_8);
    }

    @Override
    public String decryptPassword(String encrypted) throws Exception {
        return decryptPassword(encrypted, null);
    }

    @Override
    public byte[] decryptCertStream(ByteArrayInputStream encrypted, String key) throws Exception {
        return decrypt(encrypted.readAllBytes(), key);
    }

    @Override
    public InputStream decryptInputStream(InputStream encrypted, String key) throws Exception {
        return new ByteArrayInputStream(decrypt(encrypted.readAllBytes(), key));
    }

    /** A database password as database_params.conf keeps it: encrypted under the product key. */
    public String encryptDatabasePassword(String password) throws Exception {
        return encryptPassword(password, PMPAPI.get32BitKey());
    }
}

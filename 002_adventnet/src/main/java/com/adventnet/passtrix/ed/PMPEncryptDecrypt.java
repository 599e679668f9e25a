package com.adventnet.passtrix.ed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * One way of encrypting the product's secrets. A null key means the implementation's own key: the
 * product key for the software implementation, the HSM's key for an HSM one.
 */
public interface PMPEncryptDecrypt {
    String encryptPassword(String password, String key) throws Exception;

    String decryptPassword(String encrypted, String key) throws Exception;

    /** Decrypts with the implementation's own key. */
    String decryptPassword(String encrypted) throws Exception;

    byte[] encrypt(byte[] data, String key) throws Exception;

    byte[] decryptCertStream(ByteArrayInputStream encrypted, String key) throws Exception;

    InputStream decryptInputStream(InputStream encrypted, String key) throws Exception;
}

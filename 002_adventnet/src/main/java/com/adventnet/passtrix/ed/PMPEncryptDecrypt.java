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

    /** Encrypts with the implementation's own key. */
    default String encryptPassword(String password) throws Exception {
        return encryptPassword(password, null);
    }

    /** A certificate's bytes encrypted with the implementation's own key, as they are stored. */
    default byte[] encryptCert(InputStream certificate) throws Exception {
        return encrypt(certificate.readAllBytes(), null);
    }

    default byte[] decryptCertStream(InputStream encrypted) throws Exception {
        return decryptCertStream(new ByteArrayInputStream(encrypted.readAllBytes()), null);
    }

    default ByteArrayInputStream decryptInputStream(InputStream encrypted) throws Exception {
        return new ByteArrayInputStream(decryptCertStream(encrypted));
    }
}

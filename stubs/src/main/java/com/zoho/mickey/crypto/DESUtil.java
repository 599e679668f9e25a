/*
 * Stand-in for the framework's legacy DES decryption of old configuration values. This project's
 * settings hold no DES-encrypted values, so every value is reported as not DES-encrypted.
 */
package com.zoho.mickey.crypto;

public class DESUtil {
    public static String decrypt(String value) {
        throw new IllegalArgumentException("Not a DES-encrypted value");
    }
}

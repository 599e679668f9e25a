package com.calvodex.pki.importusers;

import com.calvodex.pki.util.PKIClientUtil;

/**
 * Random passwords for keystores the module creates.
 */
public class PasswordGenerator
{
    private static final String CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789@#%+=";

    /** Sixteen random characters of letters, digits and a few symbols. */
    public static String generatePassword()
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            sb.append(CHARS.charAt(PKIClientUtil.pki_SECURE_RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}

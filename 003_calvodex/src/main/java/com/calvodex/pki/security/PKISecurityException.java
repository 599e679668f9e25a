package com.calvodex.pki.security;

/**
 * A value refused by the PKI module's input checks; the message is one of the constants here.
 */
public class PKISecurityException extends Exception
{
    public static final String invalid_RCE_PATTERN_FOUND = "invalid_RCE_PATTERN_FOUND";

    public PKISecurityException(String message)
    {
        super(message);
    }
}

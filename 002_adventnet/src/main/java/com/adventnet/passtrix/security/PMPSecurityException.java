package com.adventnet.passtrix.security;

/**
 * A request refused by the product's security checks.
 */
public class PMPSecurityException extends RuntimeException {
    public PMPSecurityException(String message) {
        super(message);
    }
}

/*
 * Stand-in for the framework's error of a refused encryption-key change.
 */
package com.zoho.mickey.exception;

public class KeyModificationException extends Exception {
    public KeyModificationException(String message) {
        super(message);
    }
}

/*
 * Stand-in for the framework's error of a refused database password.
 */
package com.zoho.mickey.exception;

public class PasswordException extends Exception {
    public PasswordException(String message) {
        super(message);
    }
}

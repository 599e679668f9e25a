/*
 * Stand-in for the persistence framework's general error.
 */
package com.adventnet.persistence;

public class PersistenceException extends Exception {
    public PersistenceException(String message) {
        super(message);
    }

    public PersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * Stand-in for the maker's metadata framework: a table or column is not defined, or the data
 * dictionary cannot be read.
 */
package com.adventnet.db.persistence.metadata;

public class MetaDataException extends Exception {
    public MetaDataException(String message) {
        super(message);
    }

    public MetaDataException(String message, Throwable cause) {
        super(message, cause);
    }
}

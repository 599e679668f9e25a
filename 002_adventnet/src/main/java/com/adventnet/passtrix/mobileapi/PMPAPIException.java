/*
 * An exception that carries an API status code and an HTTP status along with its message, so code
 * that refuses a request can report all three.
 */
package com.adventnet.passtrix.mobileapi;

import javax.ws.rs.core.Response;

/**
 * A refused API request: its status code, message and HTTP status.
 */
public class PMPAPIException extends Exception {
    private final int errorCode;
    private final Response.Status httpStatus;

    public PMPAPIException(int errorCode, String message) {
        // Without an HTTP status the exception reports 200 OK, and only the error code and message
        // tell of the failure.
        this(errorCode, message, Response.Status.OK);
    }

    public PMPAPIException(int errorCode, String message, Response.Status httpStatus) {
        super(message);
        this.errorCode = errorCode;
        this.httpStatus = httpStatus;
    }

    public String getErrorMessage() {
        return getMessage();
    }

    public int getErrorCode() {
        return errorCode;
    }

    public Response.Status getHttpStatus() {
        return httpStatus;
    }
}

/*
 * Stand-in for the framework's operation tracking: the handler notified of each data operation,
 * kept by name.
 */
package com.adventnet.persistence.internal;

public class Operation {
    private static String handler;

    public static void setOperationHandler(String name) {
        handler = name;
    }

    public static String getOperationHandler() {
        return handler;
    }
}

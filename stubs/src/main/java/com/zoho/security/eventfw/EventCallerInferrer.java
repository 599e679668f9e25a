/*
 * Stand-in for the security event framework's caller lookup: the class that called the event's
 * push method, read from the stack.
 */
package com.zoho.security.eventfw;

import com.zoho.security.eventfw.type.EventProcessor;

public class EventCallerInferrer {
    public static String inferClass(EventProcessor processor, String eventName, String pushMethod) {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        for (int i = 0; i < stack.length - 1; i++) {
            if (stack[i].getMethodName().equals(pushMethod) && stack[i].getClassName().endsWith(eventName)) {
                return stack[i + 1].getClassName();
            }
        }
        return null;
    }
}

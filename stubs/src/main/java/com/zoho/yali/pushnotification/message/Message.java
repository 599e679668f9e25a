/*
 * Stand-in for the maker's push framework: a message, made for each session it is delivered to
 * from that session's properties (userId, sessionId).
 */
package com.zoho.yali.pushnotification.message;

import java.util.Map;

@FunctionalInterface
public interface Message<T> {
    T getMessage(Map<String, Object> sessionProps);
}

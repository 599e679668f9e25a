/*
 * Stand-in for the security event framework's constants: the kinds of security record.
 */
package com.zoho.security.eventfw.config;

public class EventFWConstants {
    public enum TYPE {
        EVENT
    }
}

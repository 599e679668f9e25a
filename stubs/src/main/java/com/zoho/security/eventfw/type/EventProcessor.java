/*
 * Stand-in for the security event framework's processor of one named event.
 */
package com.zoho.security.eventfw.type;

import com.zoho.security.eventfw.config.EventFWConstants;

public class EventProcessor {
    private final EventFWConstants.TYPE type;
    private final String name;

    public EventProcessor(EventFWConstants.TYPE type, String name) {
        this.type = type;
        this.name = name;
    }

    public EventFWConstants.TYPE getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}

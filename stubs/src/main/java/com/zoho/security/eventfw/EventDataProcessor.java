/*
 * Stand-in for the security event framework's sink: each pushed event is appended as one JSON
 * line (time, type, name, caller, duration in ms, data) to <server.home>/logs/security-events.log.
 */
package com.zoho.security.eventfw;

import com.zoho.security.eventfw.config.EventFWConstants;
import com.zoho.security.eventfw.type.EventProcessor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.OffsetDateTime;
import java.util.Map;

import org.json.JSONObject;

public class EventDataProcessor {
    public static EventProcessor getEventProcessor(EventFWConstants.TYPE type, String name) {
        return new EventProcessor(type, name);
    }

    public static void stopRunningTimer(ExecutionTimer timer) {
        if (timer != null) {
            timer.stop();
        }
    }

    public static synchronized void pushData(EventProcessor event, Map<String, Object> data, String caller, ExecutionTimer timer) {
        JSONObject line = new JSONObject();
        line.put("time", OffsetDateTime.now().toString());
        line.put("type", event.getType().name());
        line.put("name", event.getName());
        line.put("caller", caller);
        line.put("duration", timer == null ? JSONObject.NULL : timer.getExecutionTime());
        line.put("data", new JSONObject(data));
        Path log = Paths.get(System.getProperty("server.home", "."), "logs", "security-events.log");
        try {
            Files.createDirectories(log.getParent());
            Files.writeString(log, line + System.lineSeparator(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

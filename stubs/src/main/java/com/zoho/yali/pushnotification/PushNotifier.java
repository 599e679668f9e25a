/*
 * Stand-in for the maker's push framework. Instead of a WebSocket, a browser session is connected
 * to an endpoint by the page that polls it (connect), and the messages pushed to the endpoint (to
 * all of its sessions, or to those of some users) wait in the session's queue until it polls.
 */
package com.zoho.yali.pushnotification;

import com.zoho.yali.pushnotification.message.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PushNotifier {
    /** endpoint -> session id -> the session's user and waiting messages. */
    private static final Map<String, Map<String, Connection>> ENDPOINTS = new ConcurrentHashMap<>();

    private static class Connection {
        final Long userId;
        final List<Object> waiting = new ArrayList<>();

        Connection(Long userId) {
            this.userId = userId;
        }
    }

    /** Connects the session of the user to the endpoint; false when it already was. */
    public static boolean connect(String endpoint, String sessionId, Long userId) {
        return ENDPOINTS.computeIfAbsent(endpoint, k -> new ConcurrentHashMap<>()).putIfAbsent(sessionId, new Connection(userId)) == null;
    }

    /** The messages waiting for the session, which are then gone. */
    public static List<Object> poll(String endpoint, String sessionId) {
        Connection connection = ENDPOINTS.getOrDefault(endpoint, Map.of()).get(sessionId);
        if (connection == null) {
            return new ArrayList<>();
        }
        synchronized (connection) {
            List<Object> messages = new ArrayList<>(connection.waiting);
            connection.waiting.clear();
            return messages;
        }
    }

    /** Pushes the message to every session of the endpoint; the flag (persist) is not kept. */
    public static void notifyEndpoint(String endpoint, Message message, Boolean persist) {
        deliver(endpoint, null, message);
    }

    public static void notifyUser(String endpoint, List<Long> userIds, Message message, Boolean persist) {
        deliver(endpoint, userIds, message);
    }

    private static void deliver(String endpoint, List<Long> userIds, Message message) {
        for (Map.Entry<String, Connection> e : ENDPOINTS.getOrDefault(endpoint, Map.of()).entrySet()) {
            Connection connection = e.getValue();
            if (userIds == null || userIds.contains(connection.userId)) {
                Object made = message.getMessage(Map.of("userId", connection.userId, "sessionId", e.getKey()));
                synchronized (connection) {
                    connection.waiting.add(made);
                }
            }
        }
    }
}

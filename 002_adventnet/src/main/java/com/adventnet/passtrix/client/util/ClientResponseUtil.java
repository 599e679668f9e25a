package com.adventnet.passtrix.client.util;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Writes JSON answers of the servlets.
 */
public class ClientResponseUtil {

    /** Sends the status and a JSON object made of the message (under "message", when given) and the other entries. */
    public static void sendJSONResponse(HttpServletResponse response, int status, String message, Map others) throws IOException {
        JSONObject json = others == null ? new JSONObject() : new JSONObject(others);
        if (message != null) {
            json.put("message", message);
        }
        response.setStatus(status);
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(json.toString());
    }
}

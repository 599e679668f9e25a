/*
 * Singleton that writes a JSON body to a servlet response with the UTF-8 JSON content type.
 * sendMapResponse first turns a map into a JSONObject.
 */
package com.calvodex.pki.api;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Writes API replies as JSON.
 */
public class JsonResponse
{
    private static Logger logger = Logger.getLogger(JsonResponse.class.getName());
    private static final JsonResponse inst = new JsonResponse();

    public static JsonResponse getInstance()
    {
        return inst;
    }

    public void sendMapResponse(ApiRequestParams params, Map map)
    {
        sendResponse(params.response, new JSONObject(map).toString());
    }

    public void sendResponse(HttpServletResponse response, String body)
    {
        try {
            // The content type is set before getWriter is called; a charset set after the writer
            // is obtained has no effect.
            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().print(body);
            response.getWriter().flush();
        } catch (IOException e) {
            // An I/O failure is only logged, and the caller gets no sign that the reply was not
            // sent.
            logger.log(Level.INFO, "Cannot write the API response", e);
        }
    }
}

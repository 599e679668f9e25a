/*
 * Fetches the records of one report from the notification record API and returns the "data" array
 * of the JSON reply. The URL joins the base URL from PushNotifierCreatorConf, the encoded report
 * name as a path segment and the encoded criteria as the query. A status other than 200, or any
 * exception, is logged at INFO and becomes null.
 */
package com.calvodex.pkiop.notification.creator;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the notification records of the record API: GET <base URL>/<report>?criteria=... answers
 * {"data": [records]}.
 */
public class CreatorAPIHandler {
    public static final String DEFAULT_URL = "https://creator.vendor.example/api/notifications";
    private static final Logger LOGGER = Logger.getLogger(CreatorAPIHandler.class.getName());

    /** The records of the report that meet the criteria; null when they cannot be read. */
    public static JSONArray getAllData(String reportName, String criteria) {
        try {
            // URLEncoder form-encodes a space as "+", which a path segment keeps literally, so "My
            // Report" must become "My%20Report"; in the query "+" already reads as a space. A null
            // name or criteria throws here and ends in the catch.
            String url = PushNotifierCreatorConf.getInstance().getBaseUrl() + "/" + URLEncoder.encode(reportName, StandardCharsets.UTF_8).replace("+", "%20")
                    + "?criteria=" + URLEncoder.encode(criteria, StandardCharsets.UTF_8);
            HttpResponse<String> response = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).build()
                    .send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60)).build(), HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                LOGGER.log(Level.INFO, "The record API answered {0}", response.statusCode());
                return null;
            }
            // optJSONArray also yields null when "data" is missing or is not an array; a body that
            // is not a JSON object throws and is caught.
            return new JSONObject(response.body()).optJSONArray("data");
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Cannot read the notification records", e);
            return null;
        }
    }
}

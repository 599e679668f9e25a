package com.calvodex.pki.cilentModule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.TestHome;
import com.calvodex.pki.PkiTestData;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The web client's start-up, dashboard and personalisation calls through the PKI REST dispatcher. */
class ClientIndexTest {
    static HttpResponse<String> call(String api, String token, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
        }
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(TestHome.server() + "/pkiapi/client/" + api))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        if (token != null) {
            b.header("AUTHTOKEN", token);
        }
        return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    static JSONObject json(String api, String... form) throws Exception {
        return new JSONObject(call(api, PkiTestData.ADMIN_TOKEN, form).body());
    }

    @Test
    void startsTheClientBehindTheLicenceCheck() throws Exception {
        JSONObject start = json("startUpClient");
        assertEquals("admin", start.getString("userName"));
        assertEquals("Administrator", start.getString("userRole"));
        assertEquals(true, start.getBoolean("isAnyMsgToDisplay"));
        assertEquals("Unregistered", start.getString("lic_type"));
        assertTrue(start.getJSONObject("pkiJson").getJSONArray("Settings").toList().contains("settings"));
        assertEquals(401, call("startUpClient", null).statusCode());
    }

    @Test
    void savesResetsAndPersonalisesTheDashboard() throws Exception {
        JSONArray defaults = json("getDashboardData").getJSONArray("dimensions");
        assertEquals(9, defaults.length());
        JSONObject dims = new JSONObject();
        for (int i = 0; i < defaults.length(); i++) {
            JSONObject grid = defaults.getJSONObject(i);
            dims.put(grid.getString("gridName"), new JSONObject().put("x", 2).put("y", i + 1).put("width", 5).put("height", 7).put("display", true));
        }
        assertEquals("Success", json("saveDimensions", "dimensions", dims.toString()).getString("Status"));
        json("modifyGridDashboard", "selected", "[\"alert\"]", "unSelected", "[\"jobs\"]", "dimensions", dims.toString());
        JSONArray saved = json("getDashboardData").getJSONArray("dimensions");
        for (int i = 0; i < saved.length(); i++) {
            JSONObject grid = saved.getJSONObject(i);
            assertEquals(!"jobs".equals(grid.getString("gridName")), grid.getBoolean("display"), grid.toString());
            assertEquals(5, grid.getInt("width"));
        }
        assertEquals(1, json("resetDashboard").getJSONObject("all-certificates").getInt("x"));
        assertEquals("Success", json("savePersonalizeOptions", "kmpTheme", "dark", "kmpSkin", "blue", "kmpFont", "roboto", "kmpSideBarTheme", "dark-Topbar").getString("status"));
        assertEquals("dark", json("startUpClient").getString("kmpTheme"));
    }
}

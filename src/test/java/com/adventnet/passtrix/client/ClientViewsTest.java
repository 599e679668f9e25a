package com.adventnet.passtrix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.TestHome;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The web login and the views of the web client, over HTTP from the started server. */
class ClientViewsTest {
    static String base;
    static HttpClient admin;

    @BeforeAll
    static void start() throws Exception {
        base = TestHome.server();
        admin = login("admin", "admin");
    }

    static HttpResponse<String> send(HttpClient client, String path, String form) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path));
        if (form != null) {
            b.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
        }
        return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** A client logged in as the user, answering the captcha when the login asks for it. */
    static HttpClient login(String user, String password) throws Exception {
        HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        String form = "j_username=" + enc(user) + "&j_password=" + enc(password);
        HttpResponse<String> r = send(client, "/AuthenticationHandler", form);
        JSONObject answer = new JSONObject(r.body());
        if (answer.has("captchaID")) {
            r = send(client, "/AuthenticationHandler", form + "&hidCaptchaID=" + answer.getString("captchaID") + "&inCaptchaChars=" + answer.getString("captcha"));
        }
        assertEquals(200, r.statusCode(), r.body());
        return client;
    }

    /** The view's answer: its JSON, with the HTTP status under "status". */
    static JSONObject view(HttpClient client, String nameAndQuery) throws Exception {
        HttpResponse<String> r = send(client, "/view/" + nameAndQuery, null);
        return new JSONObject(r.body().startsWith("{") ? r.body() : "{}").put("status", r.statusCode());
    }

    @Test
    void loginChecksTheStoredHashAndAsksForTheCaptchaAfterRepeatedFailures() throws Exception {
        HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        assertEquals(401, view(client, "SecuritySettings").getInt("status"));
        JSONObject answer = null;
        for (int i = 0; i < 3; i++) {
            HttpResponse<String> r = send(client, "/AuthenticationHandler", "j_username=admin&j_password=wrong");
            assertEquals(401, r.statusCode());
            answer = new JSONObject(r.body());
        }
        assertTrue(answer.has("captchaID"));
        HttpResponse<String> r = send(client, "/AuthenticationHandler", "j_username=admin&j_password=admin&hidCaptchaID=" + answer.getString("captchaID") + "&inCaptchaChars=XXXXXXX");
        assertEquals(401, r.statusCode());
        answer = new JSONObject(r.body());
        r = send(client, "/AuthenticationHandler", "j_username=admin&j_password=admin&hidCaptchaID=" + answer.getString("captchaID") + "&inCaptchaChars=" + answer.getString("captcha").toLowerCase());
        assertEquals(200, r.statusCode());
        assertEquals("securitySetting", view(client, "SecuritySettings").getString("templateName"));
        assertEquals(200, send(client, "/AuthenticationHandler", "j_username=admin&j_password=admin").statusCode());
    }

    /** Adds a row of the table with the columns and values given in turn; gives the stored row. */
    static Row insert(String table, Object... columnsAndValues) throws Exception {
        Row row = new Row(table);
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        DataObject dobj = PersistenceHandler.getNewDO();
        dobj.addRow(row);
        PersistenceHandler.persistence.add(dobj);
        return row;
    }

    static long registerDevice(String key, String device) throws Exception {
        String input = new JSONObject().put("installationKey", key).put("deviceName", device).put("domainName", "corp").put("serviceTag", "ST-" + device)
                .put("uuid", "U-" + device).put("agentType", "GO").toString();
        HttpResponse<String> r = send(HttpClient.newHttpClient(), "/agents/register-device", "INPUT_DATA=" + enc(input));
        return r.statusCode() == 200 ? new JSONObject(r.body()).getLong("agentId") : -r.statusCode();
    }

    @Test
    void devicesRegisterOnceAndTheAgentDialogsShowTheirAgents() throws Exception {
        String key = "KEY-" + System.nanoTime();
        insert("Ptrx_AgentInstallKey", "AGENT_INSTALL_KEY", key, "USERNAME", "admin");
        long agent = registerDevice(key, "host1");
        assertEquals(agent, registerDevice(key, "host1"));
        assertTrue(registerDevice(key, "host2") != agent);
        assertEquals(-401, registerDevice("WRONG", "host3"));
        Object r1 = insert("Ptrx_Resource", "RESOURCENAME", "web1", "DNSNAME", "web.corp").get("RESOURCEID");
        Object r2 = insert("Ptrx_Resource", "RESOURCENAME", "web2", "DNSNAME", "web.corp").get("RESOURCEID");

        JSONObject delete = view(admin, "DeleteAgent?AGENT_ID=" + agent).getJSONArray("AGENTPROPERTY").getJSONObject(0);
        assertEquals("127.0.0.1", delete.getString("ipAddress"));
        assertEquals(2, delete.getInt("agentType"));
        JSONObject disassociate = view(admin, "DisassociateAgent?AGENT_ID=" + agent + "&RESOURCEID=" + r1).getJSONArray("AGENTPROPERTY").getJSONObject(0);
        assertEquals("host1", disassociate.getString("agentName"));
        assertEquals("web1", disassociate.getString("resName"));
        JSONArray remap = view(admin, "RemapAgent?AGENT_ID=" + agent + "&RESOURCEID=" + r1).getJSONObject("AGENTPROPERTY").getJSONArray("resourceList");
        assertEquals(1, remap.length());
        assertEquals(r2, remap.getJSONObject(0).getLong("resId"));
        assertTrue(view(admin, "ManageAgents").getString("helpText").contains("13100"));
        assertTrue(view(admin, "AgentListTable").getJSONArray("rows").toString().contains("host2"));
    }
}

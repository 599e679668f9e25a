/*
 * Stand-in for the notification record API (an outside report service), on loopback: it holds
 * the records it is given (add, or a JSON array file named on the command line) and answers
 * GET /<report>?criteria=FIELD == "value" && ... with {"data": [the records meeting every term]}.
 */
package creator.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordAPIServer {
    private static final Pattern TERM = Pattern.compile("(\\w+)\\s*==\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private final HttpServer server;
    private final List<JSONObject> records = new CopyOnWriteArrayList<>();

    public RecordAPIServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        RecordAPIServer api = new RecordAPIServer(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        JSONArray loaded = new JSONArray(Files.readString(Paths.get(args[0])));
        for (int i = 0; i < loaded.length(); i++) {
            api.add(loaded.getJSONObject(i));
        }
        System.out.println("Record API at " + api.getBaseUrl());
    }

    public String getBaseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void add(JSONObject record) {
        records.add(record);
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String criteria = query != null && query.startsWith("criteria=") ? URLDecoder.decode(query.substring(9), StandardCharsets.UTF_8) : "";
        JSONArray data = new JSONArray();
        for (JSONObject record : records) {
            Matcher term = TERM.matcher(criteria);
            boolean match = true;
            while (term.find()) {
                match &= term.group(2).replaceAll("\\\\(.)", "$1").equals(record.optString(term.group(1), null));
            }
            if (match) {
                data.put(record);
            }
        }
        byte[] body = new JSONObject().put("data", data).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}

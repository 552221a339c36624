/*
 * A local HTTP server the tests start for each case. The alerts map both holds each user's list
 * and decides who is known, so /fcm-token accepts a token only for a bearer that has an alerts
 * entry. Requests are handled off the test thread, which is why both maps are concurrent.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend: a small working replacement on JDK's HttpServer, bound to
 * 127.0.0.1. It knows users by access token; its caller puts in each user and their alerts.
 * GET /alerts answers the bearer's alerts, POST /fcm-token keeps the bearer's push token, and an
 * unknown token gets 401.
 */
public final class AlertsBackend {
    /** Each user's alerts, under the user's access token. */
    public final Map<String, JSONArray> alerts = new ConcurrentHashMap<>();
    /** The push token each user sent last, under the user's access token. */
    public final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    private final HttpServer server;

    /** Starts on the given port, 0 for a free one. */
    public AlertsBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/alerts", exchange -> {
            JSONArray userAlerts = alerts.get(bearer(exchange));
            if (userAlerts == null) answer(exchange, 401, "");
            else answer(exchange, 200, userAlerts.toString());
        });
        server.createContext("/fcm-token", exchange -> {
            String user = bearer(exchange);
            if (!alerts.containsKey(user)) {
                answer(exchange, 401, "");
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                pushTokens.put(user, new JSONObject(body).getString("fcm_token"));
                answer(exchange, 200, "{}");
            } catch (JSONException e) {
                answer(exchange, 400, "");
            }
        });
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

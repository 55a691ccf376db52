package com.jalvaren.help911.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Replacement for the alerts backend (string ready_311_base_url), from the data file
 * stubs/server/alerts.json: GET /api/v1/jurisdiction_search answers the jurisdictions whose area
 * holds the point asked; GET /open311/alerts.json gives a jurisdiction's alerts (with geo=true only
 * those with a position); POST /api/v2/push/device keeps each device's subscription by phone_id,
 * replaces it, or clears it when no jurisdiction is sent; GET /open311/media/ serves the images the
 * alerts name, from stubs/server/media.
 */
public class AlertsApi implements HttpHandler {
    public static final String[] PATHS = {"/api/v1/jurisdiction_search", "/open311/alerts.json", "/api/v2/push/device", "/open311/media/"};
    /** Subscriptions as sent, by phone_id (the push token). */
    public static final Map<String, JSONObject> subscriptions = new ConcurrentHashMap<>();
    /** While set, device registrations are refused (503), as a server that is down answers. */
    public static volatile boolean refusingRegistrations;
    private final JSONArray jurisdictions;

    public AlertsApi() throws IOException {
        String data = new String(Files.readAllBytes(Paths.get("stubs/server/alerts.json")), StandardCharsets.UTF_8);
        try {
            jurisdictions = new JSONObject(data).getJSONArray("jurisdictions");
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = Backend.params(exchange.getRequestURI().getRawQuery());
        try {
            if (path.equals("/api/v1/jurisdiction_search") && "GET".equals(exchange.getRequestMethod())) {
                Backend.reply(exchange, 200, "application/json", search(params).toString());
            } else if (path.equals("/open311/alerts.json") && "GET".equals(exchange.getRequestMethod())) {
                JSONObject jurisdiction = find(params.get("jurisdiction_id"));
                if (jurisdiction == null) {
                    Backend.reply(exchange, 404, "application/json", "{\"error\":\"unknown jurisdiction\"}");
                    return;
                }
                JSONArray alerts = new JSONArray();
                JSONArray all = jurisdiction.getJSONArray("alerts");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject alert = all.getJSONObject(i);
                    if (!"true".equals(params.get("geo")) || alert.has("latitude")) {
                        alerts.put(alert);
                    }
                }
                Backend.reply(exchange, 200, "application/json", alerts.toString());
            } else if (path.startsWith("/open311/media/") && "GET".equals(exchange.getRequestMethod())) {
                Path image = Paths.get("stubs/server/media").resolve(Paths.get(path).getFileName().toString());
                if (Files.isRegularFile(image)) {
                    Backend.reply(exchange, 200, "image/png", Files.readAllBytes(image));
                } else {
                    Backend.reply(exchange, 404, "text/plain", "");
                }
            } else if (path.equals("/api/v2/push/device") && refusingRegistrations) {
                Backend.reply(exchange, 503, "text/plain", "unavailable");
            } else if (path.equals("/api/v2/push/device") && "POST".equals(exchange.getRequestMethod())) {
                JSONObject request = new JSONObject(Backend.body(exchange));
                String phoneId = request.optString("phone_id");
                if (phoneId.isEmpty() || !"replace".equals(request.optString("action"))) {
                    Backend.reply(exchange, 400, "application/json", "{\"status\":\"failed\"}");
                    return;
                }
                JSONArray subscribed = request.optJSONArray("jurisdictions");
                if (subscribed == null || subscribed.length() == 0) {
                    subscriptions.remove(phoneId);
                } else {
                    subscriptions.put(phoneId, request);
                }
                Backend.reply(exchange, 200, "application/json", "{\"status\":\"success\"}");
            } else {
                Backend.reply(exchange, 404, "text/plain", "");
            }
        } catch (JSONException | RuntimeException e) {
            Backend.reply(exchange, 400, "application/json", "{\"status\":\"failed\"}");
        }
    }

    private JSONArray search(Map<String, String> params) throws JSONException {
        double lat = Double.parseDouble(params.get("lat"));
        double lon = Double.parseDouble(params.get("lon"));
        String regionType = params.get("region_type");
        JSONArray found = new JSONArray();
        for (int i = 0; i < jurisdictions.length(); i++) {
            JSONObject jurisdiction = jurisdictions.getJSONObject(i);
            JSONArray area = jurisdiction.getJSONArray("area");
            boolean inside = lat >= area.getDouble(0) && lon >= area.getDouble(1)
                    && lat <= area.getDouble(2) && lon <= area.getDouble(3);
            if (inside && (regionType == null || regionType.equals(jurisdiction.optString("region_type")))) {
                JSONObject answer = new JSONObject(jurisdiction.toString());
                answer.remove("area");
                answer.remove("alerts");
                answer.put("open311_base", "http://127.0.0.1:" + Backend.PORT + "/open311");
                found.put(answer);
            }
        }
        return found;
    }

    private JSONObject find(String code) throws JSONException {
        for (int i = 0; i < jurisdictions.length(); i++) {
            if (jurisdictions.getJSONObject(i).getString("code").equals(code)) {
                return jurisdictions.getJSONObject(i);
            }
        }
        return null;
    }
}

package com.jalvaren.help911.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Replacement for the app's Walk Safely tracking endpoints: POST /api/v1/tracks (form: kind,
 * location_end, lat, lon, jurisdiction, phone …) opens a track and answers its uuid;
 * POST /api/v1/tracks/{uuid}/point (form: lat, lon, time) keeps a point of that track;
 * GET /mobile/track/{uuid} serves the page that lists the track's points.
 */
public class TracksApi implements HttpHandler {
    /** Each track's form, by uuid. */
    public static final Map<String, Map<String, String>> tracks = new ConcurrentHashMap<>();
    /** Each track's points (lat, lon, time), by uuid, in the order received. */
    public static final Map<String, List<Map<String, String>>> points = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().split("/");
        if ("POST".equals(method) && path.length == 4 && "tracks".equals(path[3])) {
            Map<String, String> form = Backend.params(Backend.body(exchange));
            if (!form.containsKey("lat") || !form.containsKey("lon")) {
                Backend.reply(exchange, 400, "application/json", "{\"error\":\"lat and lon are required\"}");
                return;
            }
            String uuid = UUID.randomUUID().toString();
            tracks.put(uuid, form);
            points.put(uuid, new CopyOnWriteArrayList<>());
            Backend.reply(exchange, 201, "application/json", "{\"uuid\":\"" + uuid + "\"}");
        } else if ("POST".equals(method) && path.length == 6 && "point".equals(path[5]) && points.containsKey(path[4])) {
            Map<String, String> form = Backend.params(Backend.body(exchange));
            if (!form.containsKey("lat") || !form.containsKey("lon") || !form.containsKey("time")) {
                Backend.reply(exchange, 400, "application/json", "{\"error\":\"lat, lon and time are required\"}");
                return;
            }
            points.get(path[4]).add(form);
            Backend.reply(exchange, 200, "application/json", "{\"status\":\"ok\"}");
        } else if ("GET".equals(method) && path.length == 4 && "track".equals(path[2]) && tracks.containsKey(path[3])) {
            StringBuilder page = new StringBuilder("<html><body><h1>Walk to ")
                    .append(escape(tracks.get(path[3]).getOrDefault("location_end", ""))).append("</h1><ol>");
            for (Map<String, String> point : points.get(path[3])) {
                page.append("<li>").append(escape(point.get("lat"))).append(", ").append(escape(point.get("lon")))
                        .append(" at ").append(new java.util.Date(Long.parseLong(point.get("time")))).append("</li>");
            }
            Backend.reply(exchange, 200, "text/html", page.append("</ol></body></html>").toString());
        } else {
            Backend.reply(exchange, 404, "text/plain", "");
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}

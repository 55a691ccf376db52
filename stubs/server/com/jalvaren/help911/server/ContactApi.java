package com.jalvaren.help911.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Replacement for the app's backend endpoint POST /api/v1/contact/: takes a family report
 * (caller, contacts, test flag), keeps it and answers 201 with its id. A report without a caller
 * name or phone is refused with 400.
 */
public class ContactApi implements HttpHandler {
    public static final List<JSONObject> reports = new CopyOnWriteArrayList<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().equals("/api/v1/contact/")) {
            Backend.reply(exchange, 404, "text/plain", "");
            return;
        }
        try {
            JSONObject report = new JSONObject(Backend.body(exchange));
            JSONObject caller = report.getJSONObject("caller");
            if (caller.optString("full_name").isEmpty() || caller.optString("phone_from").isEmpty()) {
                Backend.reply(exchange, 400, "application/json", "{\"error\":\"caller name and phone are required\"}");
                return;
            }
            reports.add(report);
            Backend.reply(exchange, 201, "application/json", new JSONObject().put("id", reports.size()).toString());
        } catch (JSONException e) {
            Backend.reply(exchange, 400, "application/json", "{\"error\":\"malformed report\"}");
        }
    }
}

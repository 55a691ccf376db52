package com.jalvaren.help911.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Replacement for Google's geocoding web service (GET /maps/api/geocode/json), answering in its
 * JSON shape from the address file stubs/server/addresses.tsv: latlng= gives the nearest address
 * within 5 km (else ZERO_RESULTS), address= the addresses whose text holds every word asked for.
 */
public class Geocoding implements HttpHandler {
    private static final String[] COMPONENT_TYPES = {"street_number", "route", "locality",
            "administrative_area_level_2", "administrative_area_level_1", "postal_code", "country"};
    private final List<String[]> addresses = new ArrayList<>();

    public Geocoding() throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/server/addresses.tsv"), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                addresses.add(line.split("\t"));
            }
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // Parameters other than latlng and address, such as key, are ignored; Google refuses
        // requests without a valid key.
        Map<String, String> params = Backend.params(exchange.getRequestURI().getRawQuery());
        List<String[]> found = new ArrayList<>();
        // Google's reverse geocoding lists several results from street address up to country; here
        // at most one, the nearest file line within 5 km.
        if (params.containsKey("latlng")) {
            String[] point = params.get("latlng").split(",");
            double lat = Double.parseDouble(point[0]);
            double lng = Double.parseDouble(point[1]);
            // nearest address within 5 km (a degree of latitude is 111 km); none there: ZERO_RESULTS
            addresses.stream()
                    .min(Comparator.comparingDouble(a -> Math.pow(Double.parseDouble(a[0]) - lat, 2)
                            + Math.pow((Double.parseDouble(a[1]) - lng) * Math.cos(Math.toRadians(lat)), 2)))
                    .filter(a -> 111 * Math.hypot(Double.parseDouble(a[0]) - lat,
                            (Double.parseDouble(a[1]) - lng) * Math.cos(Math.toRadians(lat))) <= 5)
                    .ifPresent(found::add);
        } else if (params.containsKey("address")) {
            String[] words = params.get("address").toLowerCase(Locale.ROOT).split("[\\s,]+");
            for (String[] address : addresses) {
                String text = formatted(address).toLowerCase(Locale.ROOT);
                boolean all = true;
                for (String word : words) {
                    all &= text.contains(word);
                }
                if (all) {
                    found.add(address);
                }
            }
        } else {
            Backend.reply(exchange, 200, "application/json", "{\"status\":\"INVALID_REQUEST\",\"results\":[]}");
            return;
        }
        try {
            JSONArray results = new JSONArray();
            for (String[] address : found) {
                JSONArray components = new JSONArray();
                for (int i = 0; i < COMPONENT_TYPES.length; i++) {
                    components.put(new JSONObject().put("long_name", address[2 + 2 * i]).put("short_name", address[3 + 2 * i])
                            .put("types", new JSONArray().put(COMPONENT_TYPES[i])));
                }
                // Results lack the place_id and types fields Google's results carry.
                results.put(new JSONObject().put("formatted_address", formatted(address))
                        .put("geometry", new JSONObject().put("location",
                                new JSONObject().put("lat", Double.parseDouble(address[0])).put("lng", Double.parseDouble(address[1]))))
                        .put("address_components", components));
            }
            JSONObject reply = new JSONObject().put("status", found.isEmpty() ? "ZERO_RESULTS" : "OK").put("results", results);
            Backend.reply(exchange, 200, "application/json", reply.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** "number route, locality, state postal, country" */
    private static String formatted(String[] a) {
        return a[2] + " " + a[4] + ", " + a[6] + ", " + a[11] + " " + a[12] + ", " + a[14];
    }
}

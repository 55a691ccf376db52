/*
 * Downloads a jurisdiction's alert list over HTTP and decodes the JSON array into CityService
 * objects with one shared Gson instance. The jurisdiction overload builds the URL from the base
 * URL and the URL_ALERTS template, then calls the URL overload. That overload rejects any status
 * other than 200 or 201 with HttpException and closes reader and stream in finally. parseJson
 * decodes a single CityService with the same Gson settings.
 */
package com.jalvaren.help911.util;

import android.content.Context;

import com.jalvaren.help911.Help911Application;
import com.jalvaren.help911.model.CityService;
import com.jalvaren.help911.util.http.HttpException;
import com.jalvaren.help911.util.http.HttpResponse;
import com.jalvaren.help911.util.http.HttpUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class AlertListLoader {

    /**
     * Date fields in the JSON are read with the pattern yyyy-MM-dd HH:mm:ss.
     */
    private static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    /**
     * Captures the generic ArrayList<CityService> type so Gson builds CityService elements rather
     * than generic maps.
     */
    private static final Type CITY_SERVICE_LIST_TYPE = new TypeToken<ArrayList<CityService>>() {
    }.getType();

    public static List<CityService> loadAlerts(String jurisdictionId, Context context,
                                               Help911Application potholeAlert) throws Exception {
        return loadAlerts(
                context,
                Utils.getBaseReady311Url(context)
                        + MessageFormat.format(GlobalParams.URL_ALERTS, Utils.encodeUrlParam(jurisdictionId)),
                potholeAlert);
    }

    public static List<CityService> loadAlerts(Context context, String url,
                                               Help911Application potholeAlert) throws Exception {
        HttpResponse response = null;
        InputStream in = null;
        InputStreamReader reader = null;

        try {
            response = HttpUtil.doGet(url, null, context);

            if (response.getStatusCode() != 200
                    && response.getStatusCode() != 201) {
                throw new HttpException("Status code is " + response.getStatusCode());
            }

            in = response.getResponseStream();

            reader = new InputStreamReader(in);

            return GSON.fromJson(reader, CITY_SERVICE_LIST_TYPE);

        } finally {
            // The reader is closed before its underlying stream, and both closes run even when the
            // status check throws.
            IOUtils.closeQuietly(reader);
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * A simple helper that provides syntactic sugar for parsing.
     */
    public static CityService parseJson(String alertJson) {
        return GSON.fromJson(alertJson, CityService.class);
    }
}

/*
 * Records when a phone verification token was requested, as a millisecond timestamp that defaults
 * to the creation time. Events convert to and from JSON under the key "time". getRecentEvents
 * filters a stored list down to the events inside a trailing window of hours.
 */
package com.jalvaren.help911.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPhoneVerificationTokenEvent implements TimeEvent {

    private static final String EVENT_TIME = "time";
    private long time = System.currentTimeMillis();

    @Override
    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * A missing or non-numeric "time" ends in a RuntimeException that wraps the JSONException.
     */
    public static GetPhoneVerificationTokenEvent fromJson(JSONObject json) {
        try {
            GetPhoneVerificationTokenEvent event = new GetPhoneVerificationTokenEvent();
            event.time = json.getLong(EVENT_TIME);
            return event;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public static List<GetPhoneVerificationTokenEvent> getRecentEvents(List<GetPhoneVerificationTokenEvent> old, int limitRecentHours) {
        List<GetPhoneVerificationTokenEvent> result = new ArrayList<GetPhoneVerificationTokenEvent>(old.size());
        // The 60L makes the product a long before it can overflow int; 24 hours gives 86,400,000
        // ms. Only events strictly after the cutoff are kept, in their original order.
        long thisStart = System.currentTimeMillis() - limitRecentHours * 60L * 60 * 1000;

        for (GetPhoneVerificationTokenEvent t : old)
            if (t.getTime() > thisStart)
                result.add(t);

        return result;
    }

    public JSONObject toJson() {
        try {
            JSONObject o = new JSONObject();
            o.put(EVENT_TIME, time);
            return o;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public static JSONArray toJson(Iterable<GetPhoneVerificationTokenEvent> events) {
        JSONArray result = new JSONArray();

        for (GetPhoneVerificationTokenEvent e : events)
            result.put(e.toJson());
        return result;
    }
}

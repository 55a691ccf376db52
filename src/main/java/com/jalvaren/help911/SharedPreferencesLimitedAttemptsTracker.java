/*
 * Persists a log of attempt times in SharedPreferences and reads it back as a list of longs, next
 * to the limits it was built with. recordAttempt reads the whole stored list, appends one time and
 * writes the joined string back, so both methods are synchronized to keep two concurrent records
 * on one tracker from losing one.
 */
package com.jalvaren.help911;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the attempt times as a comma-separated list under the tracker's name in the given
 * preferences.
 */
public class SharedPreferencesLimitedAttemptsTracker implements LimitedAttemptsTracker {

    private final Limits limits;
    private final SharedPreferences preferences;
    private final String name;

    public SharedPreferencesLimitedAttemptsTracker(Limits limits, SharedPreferences preferences, String name) {
        this.limits = limits;
        this.preferences = preferences;
        this.name = name;
    }

    @Override
    public synchronized void recordAttempt(long attemptTime) {
        List<Long> timestamps = attemptTimestamps();
        timestamps.add(attemptTime);
        // apply() writes to disk in the background, but the in-memory preferences already hold the
        // new string, so the next attemptTimestamps call sees it.
        preferences.edit().putString(name, TextUtils.join(",", timestamps)).apply();
    }

    @Override
    public synchronized List<Long> attemptTimestamps() {
        List<Long> timestamps = new ArrayList<>();
        // An absent key gives "", which splits into no entries and so an empty list; "100,250"
        // gives [100, 250], and a non-numeric entry makes parseLong throw NumberFormatException.
        for (String timestamp : TextUtils.split(preferences.getString(name, ""), ",")) {
            timestamps.add(Long.parseLong(timestamp));
        }
        return timestamps;
    }

    @Override
    public Limits limits() {
        return limits;
    }
}

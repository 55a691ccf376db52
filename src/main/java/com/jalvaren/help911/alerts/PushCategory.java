/*
 * Lists the push alert categories with their display names. It also converts category lists to and
 * from a comma-separated string of constant names.
 */
package com.jalvaren.help911.alerts;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public enum PushCategory implements Serializable {
    general("General Alert"),
    amber("Amber Alert"),
    weather("Weather Alert"),
    traffic("Traffic Alert");

    private final static String DELIMITER = ",";

    private final String name;

    PushCategory(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static PushCategory[] decode(String value) {
        List<PushCategory> result = new ArrayList<>();
        // encode writes constant names because the enum does not override toString, and decode
        // reads them back with valueOf. Example: [general, weather] becomes "general,weather" and
        // decodes back to the same list. Blank pieces, as in "general,,amber", are skipped; an
        // unknown name makes valueOf throw IllegalArgumentException.
        for (String next : value.split(DELIMITER)) {
            if (StringUtils.isNotBlank(next)) {
                result.add(PushCategory.valueOf(next));
            }
        }
        return result.toArray(new PushCategory[result.size()]);
    }

    public static String encode(List<PushCategory> value) {
        return TextUtils.join(DELIMITER, value);
    }

    public static String[] getAllNames(List<PushCategory> allCategories) {
        String[] result = new String[allCategories.size()];
        for (int i = 0; i < result.length; i++) {
            // Display names follow the order of the given list, not the order of the enum.
            result[i] = allCategories.get(i).getName();
        }
        return result;
    }

    // returns the position of this category in values()
    public int index() {
        // Gives the same value as ordinal(); for example, amber gives 1.
        PushCategory[] allPushCategories = PushCategory.values();
        for (int i = 0; i < allPushCategories.length; i++) {
            if (allPushCategories[i] == this) {
                return i;
            }
        }
        // this is impossible for enum values
        return -1;
    }

}

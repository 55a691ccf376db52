/*
 * Gson serializer for String that turns null and empty strings into a null element, which Gson
 * omits from objects unless null serialization is enabled; other strings pass through as JSON
 * primitives.
 */
package com.jalvaren.help911.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

class FilterEmptyStringsTypeAdapter implements JsonSerializer<String> {
    public JsonElement serialize(String src, Type typeOfSrc,
                                 JsonSerializationContext context) {

        if (src == null || src.isEmpty()) {
            return null;
        } else {
            return new JsonPrimitive(src);
        }
    }
}

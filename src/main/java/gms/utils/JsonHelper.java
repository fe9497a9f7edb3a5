/*
 * Converts in both directions between plain Java collections and org.json values. toJSON hands the
 * work to org.json, toMap and toValue recurse by hand through objects and arrays, and
 * toMapOfStrings flattens a single level into strings.
 */
package gms.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts between Java maps and org.json values.
 */
public class JsonHelper {

    /**
     * A map becomes a JSONObject and a collection or array a JSONArray; nested values are
     * converted the same way by org.json.
     */
    public static Object toJSON(Object object) {
        if (object instanceof Map) {
            return new JSONObject((Map<?, ?>) object);
        }
        return JSONObject.wrap(object);
    }

    /**
     * Nested objects become maps and nested arrays lists.
     */
    public static Map<String, Object> toMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Key order is not kept, since the result is a HashMap.
            map.put(key, toValue(json.get(key)));
        }
        return map;
    }

    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        // Strings, numbers, booleans and JSONObject.NULL come back unchanged, so a JSON null stays
        // JSONObject.NULL rather than becoming Java null.
        return value;
    }

    /**
     * Every value is kept as its string form; nested objects and arrays as their JSON text.
     */
    public static Map<String, String> toMapOfStrings(JSONObject json) throws JSONException {
        Map<String, String> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // getString coerces values that are not strings, so a number 7 is stored as "7" and
            // true as "true".
            map.put(key, json.getString(key));
        }
        return map;
    }
}

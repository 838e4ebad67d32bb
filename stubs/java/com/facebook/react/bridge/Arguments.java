// Stand-in for React Native's Arguments: makes bridge maps. Its other members are this
// stand-in's own, for the host: JSON from the bundle to bridge values and back, and the printed
// lines that stand for what the bundle receives.
package com.facebook.react.bridge;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public final class Arguments {

    private Arguments() {}

    public static WritableMap createMap() {
        return new WritableNativeMap();
    }

    /** A JSON object becomes a WritableNativeMap, an array a WritableNativeArray, NULL null. */
    public static Object fromJson(Object json) {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            WritableNativeMap map = new WritableNativeMap();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.mValues.put(key, fromJson(object.opt(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            WritableNativeArray list = new WritableNativeArray();
            for (int i = 0; i < array.length(); i++) {
                list.mValues.add(fromJson(array.opt(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    /** Bridge maps and arrays, Java maps, collections and arrays become JSON; null becomes NULL. */
    public static Object toJson(Object value) {
        if (value instanceof WritableNativeMap) {
            value = ((WritableNativeMap) value).mValues;
        } else if (value instanceof WritableNativeArray) {
            value = ((WritableNativeArray) value).mValues;
        } else if (value instanceof Object[]) {
            value = java.util.Arrays.asList((Object[]) value);
        }
        try {
            if (value instanceof Map) {
                JSONObject object = new JSONObject();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
                }
                return object;
            }
            if (value instanceof Collection) {
                JSONArray array = new JSONArray();
                for (Object item : (Collection<?>) value) {
                    array.put(toJson(item));
                }
                return array;
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        if (value == null) {
            return JSONObject.NULL;
        }
        Object wrapped = JSONObject.wrap(value);
        return wrapped != null ? wrapped : value.toString();
    }

    /** Fits a number from the bundle to an int or double parameter; other values stay. */
    public static Object coerce(Object value, Class<?> type) {
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == int.class || type == Integer.class) {
                return number.intValue();
            }
            if (type == double.class || type == Double.class) {
                return number.doubleValue();
            }
        }
        return value;
    }

    /** Prints one JSON line of the given keys and values to System.out. */
    public static void printLine(Object... keysAndValues) {
        JSONObject line = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                line.put((String) keysAndValues[i], toJson(keysAndValues[i + 1]));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        System.out.println(line);
    }
}

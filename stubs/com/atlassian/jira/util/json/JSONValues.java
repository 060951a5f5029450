// Stand-in for the Jira host: moves values between the stand-in JSON types and the org.json library that does the work.
package com.atlassian.jira.util.json;

import java.util.Collection;
import java.util.Map;

final class JSONValues {

    private JSONValues() {
    }

    /** A value read from org.json, with nested objects and arrays given as stand-in types sharing the same data. */
    static Object wrap(final Object value) {
        if (value instanceof org.json.JSONObject) {
            return new JSONObject((org.json.JSONObject) value);
        }
        if (value instanceof org.json.JSONArray) {
            return new JSONArray((org.json.JSONArray) value);
        }
        return value;
    }

    /** A value to store in org.json: stand-in types give their data, collections and maps are copied as JSON. */
    static Object unwrap(final Object value) {
        if (value instanceof JSONObject) {
            return ((JSONObject) value).json;
        }
        if (value instanceof JSONArray) {
            return ((JSONArray) value).json;
        }
        if (value instanceof Collection) {
            final org.json.JSONArray array = new org.json.JSONArray();
            for (Object element : (Collection<?>) value) {
                array.put(element == null ? org.json.JSONObject.NULL : unwrap(element));
            }
            return array;
        }
        if (value instanceof Map) {
            final org.json.JSONObject object = new org.json.JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                object.put(String.valueOf(entry.getKey()), unwrap(entry.getValue()));
            }
            return object;
        }
        return value;
    }
}

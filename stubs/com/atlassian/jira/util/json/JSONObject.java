// Stand-in for the Jira host: Jira's JSON object; the served org.json library does the work. Only the members the plugin calls.
package com.atlassian.jira.util.json;

import java.util.Collection;
import java.util.Map;

public class JSONObject {

    final org.json.JSONObject json;

    public JSONObject() {
        this.json = new org.json.JSONObject();
    }

    public JSONObject(final String source) throws JSONException {
        try {
            this.json = new org.json.JSONObject(source);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    JSONObject(final org.json.JSONObject json) {
        this.json = json;
    }

    /** The value; nested objects and arrays come back as {@link JSONObject} and {@link JSONArray}. */
    public Object get(final String key) throws JSONException {
        try {
            return JSONValues.wrap(json.get(key));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public boolean getBoolean(final String key) throws JSONException {
        try {
            return json.getBoolean(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public double getDouble(final String key) throws JSONException {
        try {
            return json.getDouble(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public int getInt(final String key) throws JSONException {
        try {
            return json.getInt(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public long getLong(final String key) throws JSONException {
        try {
            return json.getLong(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    /** The value as text, whatever its JSON type. */
    public String getString(final String key) throws JSONException {
        try {
            return json.get(key).toString();
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JSONArray getJSONArray(final String key) throws JSONException {
        try {
            return new JSONArray(json.getJSONArray(key));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JSONObject getJSONObject(final String key) throws JSONException {
        try {
            return new JSONObject(json.getJSONObject(key));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    /** The value as text, or an empty string when the key is absent. */
    public String optString(final String key) {
        return json.has(key) ? json.get(key).toString() : "";
    }

    /** The nested object, or null when the key is absent or holds no object. */
    public JSONObject optJSONObject(final String key) {
        org.json.JSONObject value = json.optJSONObject(key);
        return value == null ? null : new JSONObject(value);
    }

    public boolean has(final String key) {
        return json.has(key);
    }

    public int length() {
        return json.length();
    }

    public JSONObject put(final String key, final boolean value) throws JSONException {
        return put(key, (Object) value);
    }

    public JSONObject put(final String key, final double value) throws JSONException {
        return put(key, (Object) value);
    }

    public JSONObject put(final String key, final int value) throws JSONException {
        return put(key, (Object) value);
    }

    public JSONObject put(final String key, final long value) throws JSONException {
        return put(key, (Object) value);
    }

    public JSONObject put(final String key, final Collection<?> value) throws JSONException {
        return put(key, (Object) value);
    }

    public JSONObject put(final String key, final Map<?, ?> value) throws JSONException {
        return put(key, (Object) value);
    }

    /** Stores the value; a null value removes the key. */
    public JSONObject put(final String key, final Object value) throws JSONException {
        if (key == null) {
            throw new JSONException("Null key.");
        }
        try {
            json.put(key, JSONValues.unwrap(value));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
        return this;
    }

    public Object remove(final String key) {
        return JSONValues.wrap(json.remove(key));
    }

    @Override
    public String toString() {
        return json.toString();
    }
}

// Stand-in for the Jira host: Jira's JSON array; the served org.json library does the work. Only the members the plugin calls.
package com.atlassian.jira.util.json;

public class JSONArray {

    final org.json.JSONArray json;

    public JSONArray() {
        this.json = new org.json.JSONArray();
    }

    public JSONArray(final String source) throws JSONException {
        try {
            this.json = new org.json.JSONArray(source);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    JSONArray(final org.json.JSONArray json) {
        this.json = json;
    }

    /** The value; nested objects and arrays come back as {@link JSONObject} and {@link JSONArray}. */
    public Object get(final int index) throws JSONException {
        try {
            return JSONValues.wrap(json.get(index));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JSONObject getJSONObject(final int index) throws JSONException {
        try {
            return new JSONObject(json.getJSONObject(index));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    /** The value as text, whatever its JSON type. */
    public String getString(final int index) throws JSONException {
        try {
            return json.get(index).toString();
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public int length() {
        return json.length();
    }

    public JSONArray put(final int value) {
        json.put(value);
        return this;
    }

    public JSONArray put(final Object value) {
        json.put(value == null ? org.json.JSONObject.NULL : JSONValues.unwrap(value));
        return this;
    }

    /** Sets the value at the index, filling any gap before it with nulls. */
    public JSONArray put(final int index, final Object value) throws JSONException {
        try {
            json.put(index, value == null ? org.json.JSONObject.NULL : JSONValues.unwrap(value));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
        return this;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}

// Stand-in for the Jira host: Jira's checked JSON exception (the org.json library's unchecked one is wrapped into it). Only the members the plugin calls.
package com.atlassian.jira.util.json;

public class JSONException extends Exception {

    private static final long serialVersionUID = 1L;

    public JSONException(final String message) {
        super(message);
    }

    public JSONException(final Throwable cause) {
        super(cause.getMessage(), cause);
    }
}

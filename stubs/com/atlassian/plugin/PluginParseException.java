// Stand-in for the Jira host: a plugin module's descriptor or parameters are wrong. Only the members the plugin calls.
package com.atlassian.plugin;

public class PluginParseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PluginParseException(final String message) {
        super(message);
    }
}

// Stand-in for the Jira host: facts about a plugin from its descriptor. Only the members the plugin calls.
package com.atlassian.plugin;

public class PluginInformation {

    private final String version;

    public PluginInformation(final String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}

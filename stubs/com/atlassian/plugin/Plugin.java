// Stand-in for the Jira host: an installed plugin. Only the members the plugin calls.
package com.atlassian.plugin;

public interface Plugin {

    String getKey();

    String getName();

    PluginInformation getPluginInformation();
}

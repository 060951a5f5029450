// Stand-in for the Jira host: looks up installed plugins. Only the members the plugin calls.
package com.atlassian.plugin;

public interface PluginAccessor {

    Plugin getPlugin(String key);
}

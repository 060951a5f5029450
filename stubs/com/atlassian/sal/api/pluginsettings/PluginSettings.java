// Stand-in for the Jira host: stored plugin settings. Only the members the plugin calls.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettings {

    Object get(String key);
}

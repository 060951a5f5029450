// Stand-in for the Jira host: gives plugin settings stores. Only the members the plugin calls.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettingsFactory {

    PluginSettings createGlobalSettings();
}

// Stand-in for the Jira host: published when a plugin has been enabled. Only the members the plugin calls.
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

public class PluginEnabledEvent {

    private final Plugin plugin;

    public PluginEnabledEvent(final Plugin plugin) {
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}

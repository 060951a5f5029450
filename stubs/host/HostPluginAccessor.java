// Stand-in for the Jira host: the installed plugins, which are just the one plugin the host loads (key, name and version from its descriptor).
package host;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;

public final class HostPluginAccessor implements PluginAccessor {

    private final Plugin plugin;

    public HostPluginAccessor(final PluginDescriptor descriptor) {
        final PluginInformation information = new PluginInformation(descriptor.getVersion());
        plugin = new Plugin() {
            @Override
            public String getKey() {
                return descriptor.getKey();
            }

            @Override
            public String getName() {
                return descriptor.getName();
            }

            @Override
            public PluginInformation getPluginInformation() {
                return information;
            }

            @Override
            public String toString() {
                return descriptor.getKey();
            }
        };
    }

    /** The plugin with this key, or null. */
    @Override
    public Plugin getPlugin(final String key) {
        return plugin.getKey().equals(key) ? plugin : null;
    }
}

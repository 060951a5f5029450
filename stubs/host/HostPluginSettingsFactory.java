// Stand-in for the Jira host: SAL's plugin settings, held in memory (nothing in the plugin writes them, so every read finds no value).
package host;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HostPluginSettingsFactory implements PluginSettingsFactory {

    private final Map<String, Object> global = new ConcurrentHashMap<>();

    @Override
    public PluginSettings createGlobalSettings() {
        return global::get;
    }
}

// Stand-in for the Jira host: SAL's plugin settings, held in memory (nothing in the plugin writes them; only the host's putGlobal does).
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

    /** Sets a global setting as another app or an administrator would (null removes it); tests use it. */
    public void putGlobal(final String key, final Object value) {
        if (value == null) {
            global.remove(key);
        } else {
            global.put(key, value);
        }
    }
}

// Stand-in for the Jira host: UPM's licence manager for the plugin. It has no licence, always; there is no way to give it one.
package host;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public final class HostLicenseManager implements PluginLicenseManager {

    private final String pluginKey;

    public HostLicenseManager(final String pluginKey) {
        this.pluginKey = pluginKey;
    }

    @Override
    public Option<PluginLicense> getLicense() {
        return Option.none();
    }

    @Override
    public String getPluginKey() {
        return pluginKey;
    }
}

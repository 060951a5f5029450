// Stand-in for the Jira host: the descriptor's web fragments (web-items, web-panels) with their conditions and context providers, created by the host's container.
package host.http;

import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

import host.Host;
import host.PluginDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * As Jira does for each request: a module is shown when all its conditions pass (a condition is created with
 * constructor injection, given its params through init, asked shouldDisplay; invert="true" turns the answer round);
 * a condition that cannot be created or fails counts as not passed.
 */
final class WebFragments {

    private static final Logger LOG = LoggerFactory.getLogger(WebFragments.class);

    private final Host host;

    WebFragments(final Host host) {
        this.host = host;
    }

    /** The modules of the kind (e.g. "web-item") whose conditions pass; for web-panels only those at the location. */
    List<PluginDescriptor.Module> visible(final String kind, final String location, final ApplicationUser user,
            final JiraHelper helper) {
        final List<PluginDescriptor.Module> visible = new ArrayList<>();
        for (PluginDescriptor.Module module : host.getDescriptor().getModules(kind)) {
            if (location != null && !location.equals(module.attributes.get("location"))) {
                continue;
            }
            if (passes(module, user, helper)) {
                visible.add(module);
            }
        }
        return visible;
    }

    private boolean passes(final PluginDescriptor.Module module, final ApplicationUser user, final JiraHelper helper) {
        for (PluginDescriptor.Condition condition : module.conditions) {
            try {
                final AbstractWebCondition instance = (AbstractWebCondition) host.create(
                        Class.forName(condition.className));
                instance.init(new HashMap<>(condition.params));
                if (instance.shouldDisplay(user, helper) == condition.invert) {
                    return false;
                }
            } catch (Exception | LinkageError e) {
                LOG.warn("Condition {} of {} fails: {}", condition.className, module.key, e.toString());
                return false;
            }
        }
        return true;
    }

    /** The context of the module's context provider, or an empty map when it has none. */
    Map<String, Object> contextOf(final PluginDescriptor.Module module, final ApplicationUser user,
            final JiraHelper helper) throws ClassNotFoundException {
        if (module.contextProviderClass == null) {
            return new HashMap<>();
        }
        final AbstractJiraContextProvider provider = (AbstractJiraContextProvider) host.create(
                Class.forName(module.contextProviderClass));
        return provider.getContextMap(user, helper);
    }

    /** The location of the module's resource of this type and name (e.g. velocity / view), or null. */
    static String resource(final PluginDescriptor.Module module, final String type, final String name) {
        for (PluginDescriptor.Resource resource : module.resources) {
            if (type.equals(resource.type) && name.equals(resource.name)) {
                return resource.location;
            }
        }
        return null;
    }
}

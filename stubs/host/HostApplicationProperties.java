// Stand-in for the Jira host: SAL's and Jira's application properties (the base URL from the host's settings, Jira's default date formats).
package host;

import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.sal.api.UrlMode;

import java.util.HashMap;
import java.util.Map;

public final class HostApplicationProperties implements com.atlassian.sal.api.ApplicationProperties,
        com.atlassian.jira.config.properties.ApplicationProperties {

    private final String baseUrl;
    private final Map<String, String> defaults = new HashMap<>();

    public HostApplicationProperties(final String baseUrl) {
        this.baseUrl = baseUrl;
        defaults.put(APKeys.JIRA_LF_DATE_COMPLETE, "dd/MMM/yy h:mm a");
        defaults.put(APKeys.JIRA_LF_DATE_DAY, "EEEE h:mm a");
        defaults.put(APKeys.JIRA_LF_DATE_DMY, "dd/MMM/yy");
        defaults.put(APKeys.JIRA_LF_DATE_TIME, "h:mm a");
    }

    @Override
    public String getBaseUrl(final UrlMode urlMode) {
        return baseUrl;
    }

    /** Only the base URL is stored; any other key has no stored value. */
    @Override
    public String getString(final String key) {
        return APKeys.JIRA_BASEURL.equals(key) ? baseUrl : null;
    }

    @Override
    public String getDefaultBackedString(final String key) {
        final String value = getString(key);
        return value != null ? value : defaults.get(key);
    }
}

// Stand-in for the Jira host: the web resource manager; the plugin's pages carry no scripts or styles here, so a required resource adds nothing.
package host;

import com.atlassian.plugin.webresource.WebResourceManager;

import java.io.Writer;

public final class HostWebResourceManager implements WebResourceManager {

    @Override
    public void requireResource(final String moduleCompleteKey, final Writer writer) {
    }
}

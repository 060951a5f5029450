// Stand-in for the Jira host: writes the tags that include a web resource module. Only the members the plugin calls.
package com.atlassian.plugin.webresource;

import java.io.Writer;

public interface WebResourceManager {

    void requireResource(String moduleCompleteKey, Writer writer);
}

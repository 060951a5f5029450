// Stand-in for the Jira host: the host's application properties (see APKeys). Only the members the plugin calls.
package com.atlassian.jira.config.properties;

public interface ApplicationProperties {

    /** The stored value of the key, or null. */
    String getString(String key);

    /** The stored value of the key, or its default when none is stored. */
    String getDefaultBackedString(String key);
}

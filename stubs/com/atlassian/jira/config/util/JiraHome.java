// Stand-in for the Jira host: the host's home directory. Only the members the plugin calls.
package com.atlassian.jira.config.util;

public interface JiraHome {

    /** The absolute path of the home directory. */
    String getHomePath();
}

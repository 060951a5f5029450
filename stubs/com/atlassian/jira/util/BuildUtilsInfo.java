// Stand-in for the Jira host: facts about the running Jira build. Only the members the plugin calls.
package com.atlassian.jira.util;

public interface BuildUtilsInfo {

    String getVersion();
}

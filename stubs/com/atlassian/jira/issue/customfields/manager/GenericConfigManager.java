// Stand-in for the Jira host: stores custom fields' generic configuration. Only the members the plugin calls.
package com.atlassian.jira.issue.customfields.manager;

public interface GenericConfigManager {
}

// Stand-in for the Jira host: the type (plugin module) behind a custom field. Only the members the plugin calls.
package com.atlassian.jira.issue.customfields;

public interface CustomFieldType {

    /** The complete module key, "pluginKey:moduleKey". */
    String getKey();

    String getName();
}

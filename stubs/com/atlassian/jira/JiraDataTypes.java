// Stand-in for the Jira host: the kinds of value a searchable field holds. Only the members the plugin calls.
package com.atlassian.jira;

public enum JiraDataTypes {
    DATE,
    NUMBER,
    TEXT
}

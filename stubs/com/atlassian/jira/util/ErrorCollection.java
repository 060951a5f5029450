// Stand-in for the Jira host: Jira's collector of field errors; the plugin only receives it.
package com.atlassian.jira.util;

public interface ErrorCollection {
}

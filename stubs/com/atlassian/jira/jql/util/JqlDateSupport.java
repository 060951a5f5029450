// Stand-in for the Jira host: JQL date support component; the plugin only passes it on.
package com.atlassian.jira.jql.util;

public interface JqlDateSupport {
}

// Stand-in for the Jira host: JQL local-date support component; the plugin only passes it on.
package com.atlassian.jira.jql.util;

public interface JqlLocalDateSupport {
}

// Stand-in for the Jira host: Jira's time zone component; the plugin only passes it on.
package com.atlassian.jira.timezone;

public interface TimeZoneManager {
}

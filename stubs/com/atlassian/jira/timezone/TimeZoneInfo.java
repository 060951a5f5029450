// Stand-in for the Jira host: a time zone setting. Only the members the plugin calls.
package com.atlassian.jira.timezone;

public interface TimeZoneInfo {

    String getTimeZoneId();
}

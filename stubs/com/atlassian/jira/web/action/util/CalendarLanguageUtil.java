// Stand-in for the Jira host: Jira's calendar language component; the plugin only passes it on.
package com.atlassian.jira.web.action.util;

public interface CalendarLanguageUtil {
}

// Stand-in for the Jira host: makes the host's date-time formatters. Only the members the plugin calls.
package com.atlassian.jira.datetime;

public interface DateTimeFormatterFactory {
}

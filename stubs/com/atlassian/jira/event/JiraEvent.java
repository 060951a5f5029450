// Stand-in for the Jira host: marks an event published on the host's event bus. Only the members the plugin calls.
package com.atlassian.jira.event;

public interface JiraEvent {
}

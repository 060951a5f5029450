// Stand-in for the Jira host: base class of events the host publishes. Only the members the plugin calls.
package com.atlassian.jira.event;

public abstract class AbstractEvent {

    public AbstractEvent() {
    }
}

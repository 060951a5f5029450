// Stand-in for the Jira host: the event bus listeners register with. Only the members the plugin calls.
package com.atlassian.event.api;

public interface EventPublisher {

    /** Registers an object whose {@link EventListener} methods receive published events. */
    void register(Object listener);

    void unregister(Object listener);
}

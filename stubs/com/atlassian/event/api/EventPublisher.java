// Stand-in for the Jira host: the event bus listeners register with. Only the members the plugin calls, and publish for the host.
package com.atlassian.event.api;

public interface EventPublisher {

    /** Registers an object whose {@link EventListener} methods receive published events. */
    void register(Object listener);

    void unregister(Object listener);

    /** Hands the event to every registered listener method whose parameter type accepts it (used by the host's own services). */
    void publish(Object event);
}

// Stand-in for the Jira host: published when a user's details change. Only the members the plugin calls.
package com.atlassian.crowd.event.user;

import com.atlassian.crowd.embedded.api.User;

public class UserUpdatedEvent {

    private final User user;

    /**
     * @param user the user as it is after the change
     */
    public UserUpdatedEvent(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}

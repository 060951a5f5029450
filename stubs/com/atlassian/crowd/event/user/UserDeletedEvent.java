// Stand-in for the Jira host: published when a user is deleted. Only the members the plugin calls.
package com.atlassian.crowd.event.user;

public class UserDeletedEvent {

    private final String username;

    public UserDeletedEvent(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}

// Stand-in for the Jira host: published when a group is deleted. Only the members the plugin calls.
package com.atlassian.crowd.event.group;

public class GroupDeletedEvent {

    private final String groupName;

    public GroupDeletedEvent(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupName() {
        return groupName;
    }
}

// Stand-in for the Jira host: published when a user is removed from a group. Only the members the plugin calls.
package com.atlassian.crowd.event.group;

import com.atlassian.crowd.model.membership.MembershipType;

public class GroupMembershipDeletedEvent {

    private final String entityName;
    private final String groupName;
    private final MembershipType membershipType;

    /**
     * @param entityName the name of the user removed
     * @param groupName the group it was removed from
     * @param membershipType {@link MembershipType#GROUP_USER}
     */
    public GroupMembershipDeletedEvent(String entityName, String groupName, MembershipType membershipType) {
        this.entityName = entityName;
        this.groupName = groupName;
        this.membershipType = membershipType;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getGroupName() {
        return groupName;
    }

    public MembershipType getMembershipType() {
        return membershipType;
    }
}

// Stand-in for the Jira host: what a group membership links, a user or a nested group. Only the members the plugin calls.
package com.atlassian.crowd.model.membership;

public enum MembershipType {
    GROUP_USER,
    GROUP_GROUP
}

// Stand-in for the Jira host: what a group membership links; the host's groups hold users only. Only the members the plugin calls.
package com.atlassian.crowd.model.membership;

public enum MembershipType {
    GROUP_USER
}

// Stand-in for the Jira host: a Jira user. Only the members the plugin calls.
package com.atlassian.jira.user;

public interface ApplicationUser {

    Long getId();

    String getKey();

    String getName();

    String getUsername();

    String getDisplayName();

    String getEmailAddress();

    boolean isActive();
}

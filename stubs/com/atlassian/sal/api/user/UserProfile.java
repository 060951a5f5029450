// Stand-in for the Jira host: SAL's view of a user. Only the members the plugin calls.
package com.atlassian.sal.api.user;

public interface UserProfile {

    String getUserKey();
}

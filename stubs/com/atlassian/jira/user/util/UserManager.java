// Stand-in for the Jira host: looks up Jira users. Only the members the plugin calls.
package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

public interface UserManager {

    ApplicationUser getUserByKey(String userKey);

    ApplicationUser getUserByName(String userName);

    Collection<ApplicationUser> getAllApplicationUsers();
}

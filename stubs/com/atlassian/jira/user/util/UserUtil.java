// Stand-in for the Jira host: user helpers. Only the members the plugin calls.
package com.atlassian.jira.user.util;

import java.util.Collection;

public interface UserUtil {

    Collection<String> getGroupNamesForUser(String userName);
}

// Stand-in for the Jira host: SAL's user lookups and admin checks (users named by user key). Only the members the plugin calls.
package com.atlassian.sal.api.user;

import javax.servlet.http.HttpServletRequest;

public interface UserManager {

    /** The user signed in on the request, or null. */
    UserProfile getRemoteUser(HttpServletRequest request);

    boolean isAdmin(String userKey);

    boolean isSystemAdmin(String userKey);
}

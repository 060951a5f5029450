// Stand-in for the Jira host: the context (the acting user) a Jira service call runs in. Only the members the plugin calls.
package com.atlassian.jira.bc;

import com.atlassian.jira.user.ApplicationUser;

public interface JiraServiceContext {

    /** The user the call is made for (read by the host's services). */
    ApplicationUser getLoggedInApplicationUser();
}

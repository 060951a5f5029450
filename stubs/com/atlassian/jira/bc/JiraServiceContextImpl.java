// Stand-in for the Jira host: a service context for one user. Only the members the plugin calls.
package com.atlassian.jira.bc;

import com.atlassian.jira.user.ApplicationUser;

public class JiraServiceContextImpl implements JiraServiceContext {

    private final ApplicationUser user;

    public JiraServiceContextImpl(ApplicationUser user) {
        this.user = user;
    }

    @Override
    public ApplicationUser getLoggedInApplicationUser() {
        return user;
    }
}

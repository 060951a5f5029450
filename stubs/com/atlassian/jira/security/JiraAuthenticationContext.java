// Stand-in for the Jira host: the signed-in user of the current request and their texts. Only the members the plugin calls.
package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

public interface JiraAuthenticationContext {

    ApplicationUser getLoggedInUser();

    ApplicationUser getUser();

    I18nHelper getI18nHelper();
}

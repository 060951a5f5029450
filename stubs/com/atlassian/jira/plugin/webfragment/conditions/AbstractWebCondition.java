// Stand-in for the Jira host: base of a web-item condition; the host calls init with the descriptor's parameters, then shouldDisplay. Only the members the plugin calls or overrides.
package com.atlassian.jira.plugin.webfragment.conditions;

import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginParseException;

import java.util.Map;

public abstract class AbstractWebCondition {

    public void init(final Map<String, String> params) throws PluginParseException {
    }

    public abstract boolean shouldDisplay(ApplicationUser user, JiraHelper jiraHelper);
}

/*
 * Shows an issue-page fragment unless ContinuousFeedbackConfigService lists the issue's project
 * among the issue-panel exceptions.
 */
package com.lantetia.upraise.jira.conditions;

import com.lantetia.upraise.services.tx.user.ContinuousFeedbackConfigService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

public class ViewIssueCondition extends AbstractWebCondition{

    /*
     --DEPENDENCIES--
     */
    private final ContinuousFeedbackConfigService configService;


    public ViewIssueCondition(ContinuousFeedbackConfigService configService){
        this.configService = configService;
    }


    @Override
    public boolean shouldDisplay(ApplicationUser applicationUser, JiraHelper jiraHelper) {
        // The issue comes from the fragment's context map; nothing here catches errors, so a
        // missing issue surfaces as an exception to the caller.
        Issue currentIssue = (Issue)jiraHelper.getContextParams().get("issue");
        Long projectId = currentIssue.getProjectObject().getId();

        // A true result means the project is excluded from the panel, so the negation hides the
        // fragment.
        Boolean projectRestricted = configService.isProjectRestricted(projectId,"issue_panel_enabled_exceptions");
        //if its false = we have access
        return !projectRestricted;
    }
}

/*
 * Shows the feedback menu when FeedbackPermission grants it to the logged-in user's UpRaise
 * record. Unlike most conditions here, it does not consult the initial-setup flag.
 */
package com.lantetia.upraise.jira.conditions;

import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.permissions.FeedbackPermission;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

public class ShowFeedbackMenu extends AbstractWebCondition {


	/*
	---------------- SERVICES -------------------------
  	*/
	private final UserService userService;

    public ShowFeedbackMenu(UserService userService) {
		this.userService = userService;
	}

    @Override
    public boolean shouldDisplay(ApplicationUser user, JiraHelper jiraHelper) {
        // This initial true is always replaced, either by the permission result or by false in the
        // catch.
        boolean result = true;
        try {
        	User upraiseUser = userService.findByUsername(null, user.getKey());
        	result = FeedbackPermission.hasShowFeedbackMenu(upraiseUser);
		} catch (Exception e) {
			// A null Jira user, a failed lookup or a permission-check error all hide the menu.
			result = false;
		}
        return result;
    }
}

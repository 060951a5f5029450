/*
 * Controls the View Reports menu. Setup must be marked done, after which the user's UpRaise
 * record, found by Jira user key, is checked by CompanyDirectoryPermission for report viewing.
 * Before setup, or on any exception, the menu stays hidden.
 */
package com.lantetia.upraise.jira.conditions;

import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.permissions.CompanyDirectoryPermission;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * Condition to display the View Reports menu.
 *
 */
public class HasViewReportsPermission extends AbstractWebCondition {

	private final SettingsService settingsService;
	private final UserService userService;
	
	public HasViewReportsPermission(UserService userService, SettingsService settingsService) {
		this.userService = userService;
		this.settingsService = settingsService;
	}

	@Override
	public boolean shouldDisplay(ApplicationUser loggedInUser, JiraHelper helper) {
        boolean result = false;
        
        try {
        	String initialSetupDoneStr = settingsService.get("INITIAL_SETUP_DONE");
        	// Same gate as the other conditions: a blank value, or one that is not a
        	// case-insensitive "true", means setup is unfinished.
        	if(!StringUtils.isBlank(initialSetupDoneStr) && Boolean.valueOf(initialSetupDoneStr)) {
        		User upraiseUser = userService.findByUsername(null, loggedInUser.getKey());
        		result = CompanyDirectoryPermission.hasViewReportsPermission(upraiseUser);
        	} else {
        		result = false;
        	}
        } catch(Exception e) {
        	result = false;
        }
        return result;
    }
}

/*
 * Gates every UpRaise screen. Access is denied until the initial-setup flag reads true. After
 * that, everyone passes unless limited rollout is on. Under limited rollout, a group-level answer
 * from UserService wins, and only when it is null does the user's own canAccess flag decide. Any
 * exception denies access.
 */
package com.lantetia.upraise.jira.conditions;

import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * Provides a condition that Users must meet before they can access any UpRaise screen.
 *
 */
public class HasUpraiseAccess extends AbstractWebCondition {

	private final SettingsService settingsService;
	private final UserService userService;
	
	public HasUpraiseAccess(SettingsService settingsService, UserService userService) {
		this.settingsService = settingsService;
		this.userService = userService;
	}

	@Override
	public boolean shouldDisplay(ApplicationUser loggedInUser, JiraHelper jiraHelper) {
        // Starts true so that, once setup is done and rollout is unrestricted, no further
        // assignment is needed.
        boolean result = true;
        
        try {
        	String initialSetupDoneStr = settingsService.get("INITIAL_SETUP_DONE");
        	if(!StringUtils.isBlank(initialSetupDoneStr) && Boolean.valueOf(initialSetupDoneStr)) {
        		
        		String limitedRolloutStr = settingsService.get("IS_LIMITED_ROLLOUT");
        		boolean limitedRollout = false;
        		// A missing or blank rollout setting means no restriction.
        		if(!StringUtils.isBlank(limitedRolloutStr)) {
        			limitedRollout = Boolean.valueOf(limitedRolloutStr);
        		}
        		
        		if(limitedRollout) {
        			/*first check group access*/
	        		Boolean groupAccess = userService.checkGroupAccess(loggedInUser.getUsername());
	        		// A null answer means no group rule matched this user; an explicit true or
	        		// false overrides the per-user flag.
	        		if(groupAccess != null) {
	        			result = groupAccess;
	        		} else {
	            		/*second if not found with group access check for individual access*/
						User upraiseUser = userService.findByUsername(null, loggedInUser.getKey());
						result = upraiseUser.isCanAccess();
	        		}
        		} /*if else no restriction to access*/
        	} else {
        		result = false;
        	}
        } catch(Exception e) {
        	// Also reached when the user lookup yields null, because isCanAccess then throws, and
        	// access is denied.
        	result = false;
        } 
        
        return result;
    }
}

/*
 * Holds only while initial setup is unfinished, the inverse of the setup check used by the other
 * conditions here, so setup entries appear while the regular UpRaise menus are hidden.
 */
package com.lantetia.upraise.jira.conditions;

import com.lantetia.upraise.services.tx.common.SettingsService;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * Condition that holds while the initial setup has not been completed.
 *
 */
public class InitialSetupPending extends AbstractWebCondition {

	private final SettingsService settingsService;
	
	public InitialSetupPending(SettingsService settingsService) {
		this.settingsService = settingsService;
	}

	@Override
	public boolean shouldDisplay(ApplicationUser loggedInUser, JiraHelper jiraHelper) {
        boolean result = false;
        
        try {
        	String initialSetupDoneStr = settingsService.get("INITIAL_SETUP_DONE");
        	// A blank value, "false", or any string other than a case-insensitive "true" counts as
        	// pending.
        	if(StringUtils.isBlank(initialSetupDoneStr) || !Boolean.valueOf(initialSetupDoneStr)) {
        		result = true;
        	}
        } catch(Exception e) {
        	// A settings failure hides the setup entry too, so the setup entry and the regular
        	// menus can all be hidden at once.
        	result = false;
        }
        
        return result;
    }
}

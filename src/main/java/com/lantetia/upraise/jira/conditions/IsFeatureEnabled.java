/*
 * Shows a web fragment unless the setting named by the "feature" plugin parameter holds a
 * non-blank value other than "true", so an unset feature counts as enabled. init must run first to
 * supply the feature key.
 */
package com.lantetia.upraise.jira.conditions;

import com.lantetia.upraise.services.tx.common.SettingsService;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginParseException;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * Condition that is met unless the configured feature setting is set to something other than "true".
 *
 */
public class IsFeatureEnabled extends AbstractWebCondition {
	
	private final SettingsService settingsService;
	private String feature = "";

    public IsFeatureEnabled(SettingsService settingsService) {
        this.settingsService = settingsService;
    }

    @Override
    public void init(Map<String, String> params) throws PluginParseException {
    	feature = params.get("feature");
    	// Stops the module from loading when the descriptor omits the feature parameter or leaves
    	// it blank.
    	if(StringUtils.isBlank(feature)) {
    		throw new PluginParseException("Could not determine feature for: " + feature);
    	}
        super.init(params);
    }

    @Override
    public boolean shouldDisplay(ApplicationUser loggedInUser, JiraHelper jiraHelper) {
        final String isEnabled = settingsService.get(feature);
        // The comparison ignores case, so "TRUE" enables and "off" disables; a null or blank value
        // enables.
        if(!StringUtils.isBlank(isEnabled) && !isEnabled.equalsIgnoreCase("true")) {
        	return false;
        }

        return true;
    }
    
    /**
     * Checks an arbitrary feature key directly. It overwrites the stored key, so later fragment
     * checks on this instance use the new key.
     */
    public boolean shouldDisplay(String feature) {
    	this.feature = feature;
        return shouldDisplay(null, null);
    }
}

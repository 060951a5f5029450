/*
 * Checks that an objective exists, is not deleted and is viewable by the user, and that the OKR
 * feature is enabled, returning localized messages in a new ErrorCollection. The objective checks
 * form an else-if chain, so at most one of them is reported. The feature check always runs, so a
 * deleted objective with OKR off yields two messages.
 */
package com.lantetia.upraise.models.objectives.validators;

import com.lantetia.upraise.jira.conditions.IsFeatureEnabled;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.models.validators.Validator;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.rest.api.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;

public class ObjectiveDetailsValidator implements Validator{
	private User loggedIn;
	private Objective obj;
	private final SettingsService settingsService;
	
	public ObjectiveDetailsValidator(User loggedIn, Objective obj,SettingsService settingsService){
		this.loggedIn = loggedIn;
		this.obj = obj;
		this.settingsService = settingsService;
	}
	
	@Override
	public ErrorCollection validate() {
		I18nHelper i18n = ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
		ErrorCollection errorColl = new ErrorCollection();
		// A null objective stops the chain before getIsDeleted() or hasViewObjectivePermission()
		// could be called on it.
		if(this.obj==null) {
			errorColl.addErrorMessage(i18n.getText("upraise.obj.doesnt.exist"));
		}
		else if(this.obj.getIsDeleted()) {
			errorColl.addErrorMessage(i18n.getText("upraise.obj.deleted.text"));
		}
		else if(!this.obj.hasViewObjectivePermission(this.loggedIn)) {
			errorColl.addErrorMessage(i18n.getText("upraise.no.access.to.obj"));
		}
		IsFeatureEnabled featureEnabled = new IsFeatureEnabled(settingsService);
		if(!featureEnabled.shouldDisplay("okr_enabled")) {
			errorColl.addErrorMessage(i18n.getText("upraise.features.not.available"));
		}
		
		if(errorColl.hasAnyErrors()){
			errorColl.reason(null);
		}
		
		return errorColl;
	}

}

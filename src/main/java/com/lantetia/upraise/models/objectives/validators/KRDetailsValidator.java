/*
 * Checks that a key result can be shown to a user and collects localized messages into a new
 * ErrorCollection, which the caller inspects instead of catching exceptions. At most one message
 * is about the key result itself: it is missing, deleted, or not viewable through its objective. A
 * separate message is added when the OKR feature is off.
 */
package com.lantetia.upraise.models.objectives.validators;

import com.lantetia.upraise.jira.conditions.IsFeatureEnabled;
import com.lantetia.upraise.models.objectives.ObjectiveKeyResult;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.models.validators.Validator;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.rest.api.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;

public class KRDetailsValidator implements Validator{
	private User loggedIn;
	private ObjectiveKeyResult kr;
	private final SettingsService settingsService;
	
	public KRDetailsValidator(User loggedIn, ObjectiveKeyResult kr,SettingsService settingsService){
		this.loggedIn = loggedIn;
		this.kr = kr;
		this.settingsService = settingsService;
	}
	
	@Override
	public ErrorCollection validate() {
		I18nHelper i18n = ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
		ErrorCollection errorColl = new ErrorCollection();
		// The else-if chain stops at the first failing condition, so a null key result never
		// reaches getIsDeleted() or getObjective().
		if(this.kr==null) {
			errorColl.addErrorMessage(i18n.getText("upraise.kr.doesnt.exist"));
		}
		else if(this.kr.getIsDeleted()) {
			errorColl.addErrorMessage(i18n.getText("upraise.kr.deleted.text"));
		}
		else if(!this.kr.getObjective().hasViewObjectivePermission(this.loggedIn)) {
			errorColl.addErrorMessage(i18n.getText("upraise.no.access.to.kr"));
		}
		// Runs whatever the key-result checks found, so a deleted key result with OKR disabled
		// yields two messages.
		IsFeatureEnabled featureEnabled = new IsFeatureEnabled(settingsService);
		if(!featureEnabled.shouldDisplay("okr_enabled")) {
			errorColl.addErrorMessage(i18n.getText("upraise.features.not.available"));
		}
		
		// Only a collection that has errors gets its reason set to null; an error-free one is
		// returned as built.
		if(errorColl.hasAnyErrors()){
			errorColl.reason(null);
		}
		
		return errorColl;
	}

}

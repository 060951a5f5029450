/*
 * Checks that a key-result link and its objective can be shown to a user, collecting localized
 * messages into a new ErrorCollection. The link is checked first, then the objective. View
 * permission is judged on the objective, not the link. The OKR feature flag is checked on its own,
 * so up to two messages can result.
 */
package com.lantetia.upraise.models.objectives.validators;

import com.lantetia.upraise.jira.conditions.IsFeatureEnabled;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveLink;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.models.validators.Validator;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.rest.api.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;

public class KRLinkDetailsValidator implements Validator{
	private User loggedIn;
	private Objective objective;
	private ObjectiveLink objLink;
	private final SettingsService settingsService;
	public KRLinkDetailsValidator(User loggedIn,Objective objective, ObjectiveLink objLink,SettingsService settingsService) {
		this.loggedIn = loggedIn;
		this.objective = objective;
		this.objLink = objLink;
		this.settingsService = settingsService;
	}
	
	@Override
	public ErrorCollection validate() {
		I18nHelper i18n = ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
		ErrorCollection errorColl = new ErrorCollection();
		// Order matters here. The link's null and deleted checks come first. A missing objective
		// then reports the same "doesn't exist" message as a missing link, so the caller cannot
		// tell from the message which of the two was absent.
		if(this.objLink==null) {
			errorColl.addErrorMessage(i18n.getText("upraise.kr.doesnt.exist"));
		}
		else if(this.objLink.getIsDeleted()) {
			errorColl.addErrorMessage(i18n.getText("upraise.kr.deleted.text"));
		}
		else if(this.objective == null) {
			errorColl.addErrorMessage(i18n.getText("upraise.kr.doesnt.exist"));
		}
		else if(!this.objective.hasViewObjectivePermission(this.loggedIn)) {
			errorColl.addErrorMessage(i18n.getText("upraise.no.access.to.kr"));
		}
		// Evaluated even after a link or objective error, so a disabled feature is always
		// reported.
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

/*
 * Validates a manual progress update on an objective, adding its own checks after the errors from
 * the parent PunchInValidator. A null progress is reported against the progressPercent field and
 * skips every other check here. Otherwise at most one message is added, tested in this order:
 * feature disabled, no punch-in permission, manual punch-in not allowed.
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

import java.util.List;

public class ObjPunchInValidator extends PunchInValidator implements Validator{
	
	private final Objective obj;
	private final Double progress;
	private final User loggedIn;
	
	public ObjPunchInValidator(Objective obj, User loggedIn, Double progress, String comment, Integer commentSharedWith,
			 List<String> sharedUsers, Double confScore, SettingsService settingsService) {
		super(obj, loggedIn, comment, commentSharedWith, sharedUsers, confScore, settingsService);
		this.obj = obj;
		this.progress = progress;
		this.loggedIn = loggedIn;
	}

	@Override
	public ErrorCollection validate() {
		ErrorCollection errorColl = super.validate();
		I18nHelper i18n = ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
		if(progress == null){
			errorColl.getErrors().put("progressPercent",i18n.getText("upraise.invalid.number"));
		}else{
			IsFeatureEnabled featureEnabled = new IsFeatureEnabled(settingsService);
			if(!featureEnabled.shouldDisplay("okr_enabled")){
				errorColl.addErrorMessage(i18n.getText("upraise.features.not.available"));
			}else if(obj != null && !obj.canUserPunchInObjective(loggedIn)){
				errorColl.addErrorMessage(i18n.getText("upraise.cant.punch.in.objective.permission"));
			}else if(obj != null && !obj.canManualPunchIn()){
				errorColl.addErrorMessage(i18n.getText("upraise.cant.update.objective.progress.update.krs"));
			}
		}
		
		// The reason is reset whenever any error is present, whether it came from the parent or
		// from this class.
		if(errorColl.hasAnyErrors()){
			errorColl.reason(null);
		}
		
		return errorColl;
	}

}

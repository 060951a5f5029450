/*
 * Validates a progress update on a key result. It starts from the errors that the parent
 * PunchInValidator reports for the key result's objective. It then adds checks on the new value,
 * on the key result's existence and type, and on the OKR feature flag. The permission check runs
 * last and only when nothing else failed, so bad input is reported before missing rights.
 */
package com.lantetia.upraise.models.objectives.validators;

import com.lantetia.upraise.jira.conditions.IsFeatureEnabled;
import com.lantetia.upraise.models.objectives.ObjectiveKeyResult;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.models.validators.Validator;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.utils.Constants;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.rest.api.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;

import java.util.List;

public class KRPunchInValidator extends PunchInValidator implements Validator{
	
	private ObjectiveKeyResult kr;
	private Double currentValue;
	private Integer validateKRType;
	private final User loggedIn;
	
	public KRPunchInValidator(ObjectiveKeyResult kr, Integer validateKRType, User loggedIn, Double currentValue, String comment, Integer commentSharedWith,
			 List<String> sharedUsers, Double confScore, SettingsService settingsService) {
		// The ternary avoids calling getObjective() on a null key result; the parent receives null
		// instead, and this class reports the unknown key result itself.
		super(kr == null ? null : kr.getObjective(), loggedIn, comment, commentSharedWith, sharedUsers, confScore, settingsService);
		this.kr = kr;
		this.currentValue = currentValue;
		this.validateKRType = validateKRType;
		this.loggedIn = loggedIn;
	}

	@Override
	public ErrorCollection validate() {
		ErrorCollection errorColl = super.validate();
		I18nHelper i18n = ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
		
		if(this.currentValue == null){
			// Stored under the currentValue field key rather than as a general message, so the
			// error is tied to that input.
			errorColl.getErrors().put("currentValue",i18n.getText("upraise.invalid.number"));
		}
		
		if(this.kr == null){
			errorColl.addErrorMessage(i18n.getText("upraise.cant.update.unknown.kr"));
		}else if(this.kr.getIsDeleted()){
			errorColl.addErrorMessage(i18n.getText("upraise.cant.update.deleted.kr"));
		}
		
		// validateKRType is the type the caller expects; when it is null the type checks are
		// skipped. For example, expecting the checkbox type on a checkbox key result with value
		// 0.5 fails the last branch, while 0 or 1 pass.
		if(this.validateKRType != null && this.kr != null){
			// type 1 is a checkbox key result, which only accepts 0 or 1
			if(this.validateKRType.equals(Constants.OBJ_KEY_RESULT_TYPE_KPI) && !this.kr.getType().equals(Constants.OBJ_KEY_RESULT_TYPE_KPI)){
				errorColl.addErrorMessage(i18n.getText("upraise.cant.update.okr.progress.invalid.input"));
			}else if(this.validateKRType.equals(Constants.OBJ_KEY_RESULT_TYPE_CHECKBOX) && !this.kr.getType().equals(Constants.OBJ_KEY_RESULT_TYPE_CHECKBOX)){
				errorColl.addErrorMessage(i18n.getText("upraise.cant.update.okr.progress.invalid.input"));
			}else if(this.validateKRType.equals(Constants.OBJ_KEY_RESULT_TYPE_CHECKBOX) && this.currentValue != null && this.currentValue.doubleValue() != 1.0D && this.currentValue.doubleValue() != 0.0D){
				errorColl.addErrorMessage(i18n.getText("upraise.cant.update.checkbox.kr.invalid.input"));
			}
		}
		
		// settingsService is not declared in this class, so it is inherited from PunchInValidator.
		IsFeatureEnabled featureEnabled = new IsFeatureEnabled(settingsService);
		if(!featureEnabled.shouldDisplay("okr_enabled")){
			errorColl.addErrorMessage(i18n.getText("upraise.features.not.available"));
		}
		
		// On a clean collection kr is already known to be non-null and not deleted, so
		// canUserPunchInKeyResult sees a valid key result.
		if(!errorColl.hasAnyErrors()){
			if(this.kr != null){
				if(!this.kr.getObjective().canUserPunchInKeyResult(loggedIn,kr)){
					errorColl.addErrorMessage(i18n.getText("upraise.cant.punch.in.key.result.permission"));
				}
			}
		}
		if(errorColl.hasAnyErrors()){
			errorColl.reason(null);
		}
		return errorColl;
	}

}

/*
 * Checks the inputs of a comment on an objective and gathers every problem it finds into one
 * ErrorCollection instead of stopping at the first one. The constructor only stores the inputs,
 * and validate does all the work. validate takes an I18nHelper from the current Jira
 * authentication context for the messages. It then checks the shared users, the comment text, the
 * sharing mode, whether the objective exists and is not deleted, and, when a settings-driven
 * feature is on, the confidence score. Errors are keyed either by field name ("comment",
 * "confidenceScore") or added as general messages.
 */
package com.lantetia.upraise.models.objectives.validators;

import com.lantetia.upraise.jira.conditions.IsFeatureEnabled;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.models.user.validators.UserValidatorFactory;
import com.lantetia.upraise.models.validators.Validator;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.utils.Constants;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.rest.api.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PunchInValidator {
    private User loggedIn;
    private Objective obj;

    private String comment;
    /**
     * Sharing mode of the comment. A non-null value must lie between COMMENT_SHARED_WITH_ALL and
     * COMMENT_SHARED_WITH_SELECTED, inclusive. A null value skips every check on the mode.
     */
    private Integer commentSharedWith;
    /**
     * Usernames checked by the user validator, but only when the mode is
     * COMMENT_SHARED_WITH_SELECTED and the list is not empty.
     */
    private List<String> sharedUsers;
    /**
     * Required only under the feature and status conditions in validate, and then it must lie in 0
     * to 10 inclusive: 10.0 passes, 10.5 fails.
     */
    private Double confScore;

    protected final SettingsService settingsService;

    public PunchInValidator(Objective obj, User loggedIn, String comment, Integer commentSharedWith, List<String> sharedUsers, Double confScore, SettingsService settingsService) {
        this.obj = obj;
        this.loggedIn = loggedIn;
        this.comment = comment;
        this.commentSharedWith = commentSharedWith;
        this.sharedUsers = sharedUsers;
        this.confScore = confScore;
        this.settingsService = settingsService;
    }

    public ErrorCollection validate() {
        I18nHelper i18n = ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
        ErrorCollection errorColl = new ErrorCollection();
        // The validator is built every time, but it only runs under the condition below.
        Validator userValidator = UserValidatorFactory.getUserValidator(sharedUsers);
        if (sharedUsers != null && !sharedUsers.isEmpty() && commentSharedWith != null && commentSharedWith == Constants.COMMENT_SHARED_WITH_SELECTED) {
            // When the user check runs, its collection replaces the empty one, so every later
            // error is added on top of the user errors.
            errorColl = userValidator.validate();
        }

        // StringUtils.isBlank is true for null, empty and whitespace-only text, so "   " is
        // rejected.
        if (StringUtils.isBlank(comment)) {
            errorColl.getErrors().put("comment", i18n.getText("upraise.obj.comment.empty.error"));
        }
        if (commentSharedWith != null && (commentSharedWith < Constants.COMMENT_SHARED_WITH_ALL || commentSharedWith > Constants.COMMENT_SHARED_WITH_SELECTED)) {
            errorColl.addErrorMessage(i18n.getText("upraise.comment.shared.with.error.msg"));
        }
        // This uses the same "comment" key as the blank-comment check, so a later put replaces the
        // earlier message. A blank comment with mode SELECTED and no users leaves only this
        // message under that key.
        if (commentSharedWith != null && commentSharedWith == Constants.COMMENT_SHARED_WITH_SELECTED && (sharedUsers == null || sharedUsers.isEmpty())) {
            errorColl.getErrors().put("comment", i18n.getText("upraise.validation.shared.users"));
        }
        // A null objective and a deleted one give different messages, and the else keeps isDeleted
        // from being read on null.
        if (obj == null) {
            errorColl.addErrorMessage(i18n.getText("upraise.cant.update.unknown.objective"));
        } else if (obj.getIsDeleted()) {
            errorColl.addErrorMessage(i18n.getText("upraise.cant.update.deleted.objective"));
        }

        IsFeatureEnabled featureEnabled = new IsFeatureEnabled(settingsService);
        // The score is checked only when the feature is on and the objective is READY or
        // IN_PROGRESS. For a null objective or any other status, confScore is ignored whatever its
        // value.
        if (featureEnabled.shouldDisplay("CONF_STATUS_SCORES_ENABLED") && obj != null &&
                ((Constants.OBJECTIVE_STATUS_READY == obj.getStatus()) || (Constants.OBJECTIVE_STATUS_IN_PROGRESS == obj.getStatus()))) {
            if (confScore == null) {
                errorColl.getErrors().put("confidenceScore", i18n.getText("upraise.this.field.required"));
            } else if (confScore < 0 || confScore > 10) {
                errorColl.getErrors().put("confidenceScore", i18n.getText("upraise.invalid.conf.score.input"));
            }
        }
        // The reason is set only when errors were found, so an error-free collection comes back
        // unchanged.
        if (errorColl.hasAnyErrors()) {
            errorColl.reason(null);
        }
        return errorColl;
    }
}

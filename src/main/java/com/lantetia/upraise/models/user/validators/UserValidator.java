/*
 * Looks up each user key through the shared UserService and collects one localized error for every
 * key whose user is missing, deleted or inactive, appending the key after a space.
 */
package com.lantetia.upraise.models.user.validators;

import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.models.validators.Validator;
import com.lantetia.upraise.services.StaticAccessor;
import com.lantetia.upraise.services.tx.user.UserService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.rest.api.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;

import java.util.List;

public class UserValidator implements Validator {

    private List<String> userKeys;

    public UserValidator(List<String> userKeys) {
        this.userKeys = userKeys;
    }

    @Override
    public ErrorCollection validate()
    {
        final I18nHelper i18n = ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
        final UserService userService = StaticAccessor.getUserService();
        ErrorCollection errorColl = new ErrorCollection();

        // Every key is checked, so errors add up. For keys ["a","b"] with only "a" missing, there
        // is one message ending in " a". An empty list gives an empty collection, and the reason
        // is never set here.
        for (String userKey : userKeys) {
            User user = userService.findByUsername(null,userKey);
            // The null case comes first because the deleted and active checks call methods on the
            // user.
            if (user == null) {
                errorColl.addErrorMessage(i18n.getText("upraise.hrms.msg.user.not.in.jira") + " " + userKey);
            } else if (user.isDeleted()) {
                errorColl.addErrorMessage(i18n.getText("upraise.jira.user.deleted") + " " + userKey);
            } else if (!user.isActive()) {
                errorColl.addErrorMessage(i18n.getText("upraise.jira.user.disabled") + " " + userKey);
            }
        }

        return errorColl;
    }
}

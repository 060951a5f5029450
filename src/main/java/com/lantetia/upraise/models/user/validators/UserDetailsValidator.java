/*
 * Checks whether one user's details may be shown to the logged-in user and returns the result as a
 * Jira REST ErrorCollection that holds at most one localized message.
 */
package com.lantetia.upraise.models.user.validators;

import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.models.validators.Validator;
import com.lantetia.upraise.utils.permissions.CompanyDirectoryPermission;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.rest.api.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;

public class UserDetailsValidator implements Validator {

    private User user;
    private User loggedIn;

    public UserDetailsValidator(User user, User loggedIn) {
        this.user = user;
        this.loggedIn = loggedIn;
    }

    @Override
    public ErrorCollection validate() {

        I18nHelper i18n = ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
        ErrorCollection errorColl = new ErrorCollection();

        // user should be valid and not deleted
        if (user == null) {
            errorColl.addErrorMessage(i18n.getText("upraise.user.not.exist.msg"));
        } else if (user.isDeleted()) {
            errorColl.addErrorMessage(i18n.getText("upraise.user.attributes.user.deleted.text"));
        } else if (!loggedIn.isCanAccess()) {
            errorColl.addErrorMessage(i18n.getText("upraise.user.no.access.msg"));
        } else if (!CompanyDirectoryPermission.hasViewUsersPermission(loggedIn)) {
            errorColl.addErrorMessage(i18n.getText("upraise.cant.view.user.permission"));
        }

        // Clear the reason whenever errors were collected
        if (errorColl.hasAnyErrors()) {
            errorColl.reason(null);
        }
        return errorColl;
    }
}

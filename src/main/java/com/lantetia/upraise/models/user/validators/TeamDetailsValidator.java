/*
 * Checks whether a team can be shown to the logged-in user and returns the outcome as a Jira REST
 * ErrorCollection holding at most one localized message; an empty collection means the team
 * passed.
 */
package com.lantetia.upraise.models.user.validators;

import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.models.validators.Validator;
import com.lantetia.upraise.utils.permissions.CompanyDirectoryPermission;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.rest.api.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;

public class TeamDetailsValidator implements Validator {

    private Team team;
    /**
     * The logged-in user is read only by the permission check, so it matters only for an existing,
     * non-deleted team.
     */
    private User loggedIn;

    public TeamDetailsValidator(Team team, User loggedIn) {
        this.team = team;
        this.loggedIn = loggedIn;
    }

    @Override
    public ErrorCollection validate() {

        I18nHelper i18n = ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
        ErrorCollection errorColl = new ErrorCollection();

        // Team should be valid and not deleted
        if (team == null) {
            errorColl.addErrorMessage(i18n.getText("upraise.user.attributes.team.doesnt.exist"));
        } else if (team.getIsDeleted()) {
                errorColl.addErrorMessage(i18n.getText("upraise.user.attributes.team.deleted.text"));
        } else if (!CompanyDirectoryPermission.hasViewTeamPermission(loggedIn)) {
            errorColl.addErrorMessage(i18n.getText("upraise.cant.view.team.permission"));
        }

        // Clear the reason whenever errors were collected
        if (errorColl.hasAnyErrors()) {
            errorColl.reason(null);
        }
        return errorColl;
    }
}

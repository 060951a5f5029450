/*
 * Static factory that builds a TeamDetailsValidator from a team and a logged-in user, so callers
 * deal only with the Validator interface.
 */
package com.lantetia.upraise.models.user.validators;

import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.models.validators.Validator;

public class TeamValidatorFactory {
    public static Validator getTeamDetailsValidator(Team team, User loggedIn) {
        return new TeamDetailsValidator(team, loggedIn);
    }
}

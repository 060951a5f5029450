/*
 * Static factory for the two user validators: one checks a list of user keys, the other checks a
 * single user's details for a logged-in user.
 */
package com.lantetia.upraise.models.user.validators;

import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.models.validators.Validator;

import java.util.List;

public class UserValidatorFactory {

    public static Validator getUserValidator(List<String> userKeys) {
        return new UserValidator(userKeys);
    }

    public static Validator getUserDetailsValidator(User user, User loggedIn) {
        return new UserDetailsValidator(user, loggedIn);
    }

}

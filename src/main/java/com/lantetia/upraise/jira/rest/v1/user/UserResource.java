/*
 * Serves GET /getuser/{username}, returning the named Jira user as a UserBaseBean in JSON. It
 * first fails with 400 and the license message when the license is invalid, then loads the
 * caller's UpRaise record. The target is looked up by Jira username together with the caller's
 * company id. A validator may reject the request with its own status, and otherwise the bean
 * building is left to UserBeanBuilder.build.
 */
package com.lantetia.upraise.jira.rest.v1.user;

import com.lantetia.upraise.jira.license.LicenseChecker;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.models.user.validators.UserValidatorFactory;
import com.lantetia.upraise.models.validators.Validator;
import com.lantetia.upraise.services.tx.user.UserService;
import com.atlassian.annotations.PublicApi;
import com.atlassian.jira.rest.api.util.ErrorCollection;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;

import java.io.IOException;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

@Path("/getuser")
@Consumes({ "application/json" })
@Produces({ "application/json" })
public class UserResource {

    private final JiraAuthenticationContext jiraAuthContext;
    private final LicenseChecker licenseChecker;
    private final UserService userService;
    private final UserBeanBuilder userBeanBuilder;

    public UserResource(final JiraAuthenticationContext jiraAuthContext, final LicenseChecker licenseChecker, final UserService userService, final UserBeanBuilder userBeanBuilder) {
        this.jiraAuthContext = jiraAuthContext;
        this.licenseChecker = licenseChecker;
        this.userService = userService;
        this.userBeanBuilder = userBeanBuilder;
    }


    @GET
    @Path ("{username}")
    @PublicApi
    public Response getUser(@PathParam ("username") String username) throws IOException {

        if (!licenseChecker.checkValidLicense()) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(licenseChecker.getErrorMessage()).build());
        }

        // Needs an authenticated caller, since the key is read without a null check.
        final ApplicationUser loggedInUser = jiraAuthContext.getLoggedInUser();
        final User loggedIn = userService.findByUsername(null, loggedInUser.getKey());

        // The caller's company id is passed along with the path username, so the lookup depends on
        // the caller's own record.
        final User user = userService.findByJIRAUsername(loggedIn.getCompanyId(), username);

        // The validator receives both the found user and the caller, and any error it reports ends
        // the request with that error's status before any bean is built.
        Validator validator = UserValidatorFactory.getUserDetailsValidator(user, loggedIn);
        ErrorCollection errors = validator.validate();

        if (errors.hasAnyErrors()) {
            throw new WebApplicationException(Response.status(errors.getStatus()).entity(errors).build());
        }

        final UserBaseBean userBean = userBeanBuilder.build(user);

        return Response.ok().entity(userBean).build();
    }
}

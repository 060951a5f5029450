/*
 * Serves a JSON REST resource that lists, adds and removes the projects kept under the
 * "cf_enabled_exceptions" list of ContinuousFeedbackConfigService. The read goes straight to the
 * service. The add and delete paths first map the logged-in Jira user to the app User and require
 * the manage-settings permission before they change the list. Adding checks the project key, then
 * fills in the name and id from the Jira project found by that key, so the client only needs to
 * send the key. Failures become JSON bodies built by getErrorJson with localized text from
 * I18nResolver.
 */
package com.lantetia.upraise.jira.webwork.admin;

import com.lantetia.upraise.exception.ProjectExistsException;
import com.lantetia.upraise.jira.webwork.BaseRestService;
import com.lantetia.upraise.models.user.ProjectRestrictionConfig;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.user.ContinuousFeedbackConfigService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.permissions.CompanyDirectoryPermission;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/feedbackConfig")
@Consumes({MediaType.APPLICATION_JSON})

public class ContinuousFeedbacksConfigRestService extends BaseRestService {
    // Resolves the localized text placed in each error body this resource returns.
    private final I18nResolver i18n;
    // Holds the project lists; each call here passes the list name "cf_enabled_exceptions", which
    // keeps these entries apart from the issue-panel list the same service keeps.
    private final ContinuousFeedbackConfigService configService;
    private final UserService userService;

    private static final Logger log = LoggerFactory.getLogger(ContinuousFeedbacksConfigRestService.class);

    public ContinuousFeedbacksConfigRestService(
            I18nResolver i18n,
            ContinuousFeedbackConfigService configService,
            UserService userService) {

        this.i18n = i18n;
        this.configService = configService;
        this.userService = userService;
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getContinuousFeedbackConfigs() {
        Response response = null;

        try {
            // The stored configs are returned as the JSON body unchanged; any exception becomes a
            // 500 with a generic request-failed message instead of propagating.
            List<ProjectRestrictionConfig> allProjects = configService.getAllProjects("cf_enabled_exceptions");
            response = Response.ok(allProjects).build();
        } catch (Exception e) {
            log.error("Error in getContinuousFeedbacksConfig() ", e);
            response = Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(getErrorJson("errorMessages", i18n.getText("upraise.continuous.feedback.request.fail"))).build();
        }

        return response;
    }

    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @RequiresXsrfCheck
    public Response createContinuousFeedbackConfig(ProjectRestrictionConfig config) {

        ApplicationUser logged_user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        // Maps the Jira user to the app's User by its Jira key, because the company-directory
        // permission check works on the app User.
        User loggedInUser = userService.findByUsername(null, logged_user.getKey());

        if (!CompanyDirectoryPermission.hasManageSettingsPermission(loggedInUser)) {

            // A caller without the permission gets a 400 with the message under the field "key",
            // the same field that validation errors use.
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(getErrorJson("key", i18n.getText("upraise.cant.manage.settings.permission"))).build();
        }


        // validate returns null when the key is usable, so a non-null result is already the error
        // response to send back.
        Response response = validate(config);
        if (response != null)
            return response;

        try {
            // Any name and id sent by the client are overwritten with those of the Jira project
            // found by key, and the response echoes this filled-in config; if the lookup yields no
            // project, getName throws and the catch-all below answers 400.
            Project projectdetails = configService.getProjectdetails(config.getKey());
            config.setName(projectdetails.getName());
            config.setId(projectdetails.getId());
            configService.addProject(config, "cf_enabled_exceptions");
            response = Response.ok(config).build();
        } catch (ProjectExistsException existsError) {
            log.error("ProjectExists in project addition", existsError);
            response = Response.status(Response.Status.BAD_REQUEST)
                    .entity(getErrorJson("key", i18n.getText("upraise.continuous.feedback.add.project.error"))).build();

        } catch (Throwable e) {
            log.error("ProjectExists in project addition", e);
            response = Response.status(Response.Status.BAD_REQUEST)
                    .entity(getErrorJson("key", i18n.getText("upraise.continuous.feedback.request.fail"))).build();
        }

        return response;
    }

    @DELETE
    @Path("/{key}")
    @RequiresXsrfCheck
    public Response deleteContinuousFeedbackConfig(@PathParam("key") String key) {

        ApplicationUser logged_user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        User loggedInUser = userService.findByUsername(null, logged_user.getKey());

        if (!CompanyDirectoryPermission.hasManageSettingsPermission(loggedInUser)) {

            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(getErrorJson("errorMessages", i18n.getText("upraise.cant.manage.settings.permission"))).build();
        }


        // Only the id is set, because removal works from the numeric id parsed from the path
        // segment. A non-numeric segment such as "ABC" makes Long.valueOf throw
        // NumberFormatException, which this method does not catch.
        ProjectRestrictionConfig config = new ProjectRestrictionConfig();
        config.setId(Long.valueOf(key));
        configService.removeProject(config, "cf_enabled_exceptions");
        return Response.ok().build();
    }


    // Returns a 400 under "key" when the project key is null, empty or whitespace only, and null
    // when the config may proceed.
    private Response validate(ProjectRestrictionConfig config) {

        Response response = null;

        //Validations
        if (StringUtils.isBlank(config.getKey())) {
            response = Response.status(Response.Status.BAD_REQUEST)
                    .entity(getErrorJson("key", i18n.getText("upraise.continuous.feedback.name.validation"))).build();

        }

        return response;
    }
}

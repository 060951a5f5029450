/*
 * Exposes two JSON GET endpoints: one team by id with full details, and a paged list of teams.
 * Both first fail with 400 and the license checker's message when the license is invalid, then
 * resolve the logged-in Jira user to its UpRaise User record before checking access. The
 * single-team path lets a validator from TeamValidatorFactory decide, and its errors set the HTTP
 * status. The list path checks the view-team permission and clamps paging. Bean building is left
 * to TeamBeanBuilder.
 */
package com.lantetia.upraise.jira.rest.v1.user;

import com.lantetia.upraise.jira.license.LicenseChecker;
import com.lantetia.upraise.jira.rest.v1.common.SearchResultsBean;
import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.models.user.validators.TeamValidatorFactory;
import com.lantetia.upraise.models.validators.Validator;
import com.lantetia.upraise.services.tx.user.TeamService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.permissions.CompanyDirectoryPermission;
import com.lantetia.upraise.vos.TeamFilter;
import com.lantetia.upraise.vos.UpraiseSearchResults;
import com.atlassian.annotations.PublicApi;
import com.atlassian.jira.rest.api.util.ErrorCollection;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.IOException;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * Rest Services for Team
 */
@Path("/")
@Consumes({ "application/json" })
@Produces({ "application/json" })
public class TeamResource {
    private final LicenseChecker licenseChecker;
    private final TeamService teamService;
    private final TeamBeanBuilder teamBeanBuilder;
    private final JiraAuthenticationContext jiraAuthContext;
    private final UserService userService;
    private final I18nResolver i18n;

    public TeamResource(final LicenseChecker licenseChecker, final TeamService teamService, final TeamBeanBuilder teamBeanBuilder, final JiraAuthenticationContext jiraAuthContext, final UserService userService, final I18nResolver i18n) {
        this.licenseChecker = licenseChecker;
        this.teamService = teamService;
        this.teamBeanBuilder = teamBeanBuilder;
        this.jiraAuthContext = jiraAuthContext;
        this.userService = userService;
        this.i18n = i18n;
    }

    /**
     * Returns a team object for the given team id
     * @param id <code>Long</code> Team Id
     * @return  Response object with TeamBean object in the http response body
     * @throws java.io.IOException
     */
    @GET
    @Path("getteam/{id}")
    @PublicApi
    public Response getTeam(@PathParam ("id") final Long id) throws IOException {

        // The license check runs before any team or user lookup, so an invalid license never
        // reaches the data.
        if(!licenseChecker.checkValidLicense()){
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(licenseChecker.getErrorMessage()).build());
        }

        final Team team = teamService.get(id);

        // Needs an authenticated caller; the key is read from the logged-in user without a null
        // check.
        final ApplicationUser loggedInUser = jiraAuthContext.getLoggedInUser();
        final User loggedIn = userService.findByUsername(null, loggedInUser.getKey());

        // The validator gets the fetched team and the caller's record and decides whether the
        // caller may see it; any error aborts with the status the error collection reports.
        Validator validator = TeamValidatorFactory.getTeamDetailsValidator(team, loggedIn);
        ErrorCollection errors = validator.validate();

        if (errors.hasAnyErrors()) {
            throw new WebApplicationException(Response.status(errors.getStatus()).entity(errors).build());
        }

        // true asks for full details, so the lead, Jira groups, external id and team members are
        // included.
        final TeamBean teamBean = teamBeanBuilder.build(team, true);

        return Response.ok().entity(teamBean).build();
    }

    /**
     * Returns all the teams available in upraise.
     */
    @GET
    @Path ("getteams")
    @PublicApi
    public Response getAllTeams(@QueryParam ("startAt") Integer startAt, @QueryParam ("maxResults")  Integer maxResults) throws IOException {
        if (!licenseChecker.checkValidLicense()) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(licenseChecker.getErrorMessage()).build());
        }

        // The collection starts empty and is filled only when the permission check below fails.
        final ErrorCollection errors = new ErrorCollection();

        final ApplicationUser loggedInJiraUser = jiraAuthContext.getLoggedInUser();

        final User loggedInUserInfo = userService.findByUsername(null, loggedInJiraUser.getKey());

        // Without view-team permission the request fails with the localised message and the status
        // taken from the error collection.
        if (!CompanyDirectoryPermission.hasViewTeamPermission(loggedInUserInfo)) {
            errors.addErrorMessage(i18n.getText("upraise.cant.view.teams.permission"));
            errors.reason(null);
            throw new WebApplicationException(Response.status(errors.getStatus()).entity(errors).build());
        }

        // A null or negative maxResults becomes 25 and anything above 50 becomes 50: 80 gives 50,
        // 30 stays 30 and 0 stays 0.
        maxResults = (maxResults == null || maxResults < 0) ? 25 : maxResults > 50 ? 50 : maxResults;
        // A null or negative startAt becomes 0.
        startAt = startAt == null || startAt < 0 ? 0 : startAt;

        // The offset is set through setFrom rather than the constructor, and buildSearchResults
        // reads getFrom back as the response's startAt.
        TeamFilter teamFilter = new TeamFilter(0, maxResults);
        teamFilter.setSetParent(true);
        teamFilter.setFrom(startAt);
        teamFilter.setIsOrderById(true);
        teamFilter.setStatus(-1);
        UpraiseSearchResults<Team> searchResults = teamService.findTeams(teamFilter);

        final SearchResultsBean<TeamBean> result = teamBeanBuilder.buildSearchResults(searchResults, teamFilter);

        return Response.ok().entity(result).build();
    }
}

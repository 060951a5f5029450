/*
 * Searches objectives through the REST API using optional query parameters: objective cycles,
 * owner, statuses, due-date range, labels, levels, teams, sorting and paging. After the licence
 * check, most parameters go through a validator from ObjectiveValidatorFactory. Labels are
 * resolved here instead, turning names into ids and adding any misses to the same ErrorCollection.
 * If there are no errors, the parameters are folded into an ObjectiveSearchFilter for
 * objectiveService. The matching objectives get owner details and are converted into a paged
 * result of ObjectiveBean.
 */
package com.lantetia.upraise.jira.rest.v1.okr;

import com.lantetia.upraise.jira.helpers.okr.ObjectiveHelper;
import com.lantetia.upraise.jira.license.LicenseChecker;
import com.lantetia.upraise.jira.rest.v1.common.SearchResultsBean;
import com.lantetia.upraise.models.common.Label;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.validators.ObjectiveValidatorFactory;
import com.lantetia.upraise.models.validators.Validator;
import com.lantetia.upraise.services.tx.common.LabelService;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveCycleService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.lantetia.upraise.services.tx.user.TeamService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.vos.ObjectiveSearchFilter;
import com.lantetia.upraise.vos.ObjectiveSearchResult;
import com.atlassian.annotations.PublicApi;
import com.atlassian.jira.rest.api.util.ErrorCollection;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.IOException;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang3.StringUtils;

/**
 * Resource used for searching objectives.
 */


@Path("/okr")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
@PublicApi
public class SearchResource {
	private final JiraAuthenticationContext jiraAuthContext;
	private final ObjectiveService objectiveService;
	private final ObjectiveBeanBuilder builder;
	private final ObjectiveHelper helper;
	private final LicenseChecker licenseChecker;
	private final SettingsService settingsService;
	private final ObjectiveCycleService objectiveCycleService;
	private final UserService userService;
	private final LabelService labelService;
	private final I18nResolver i18n;
	private TeamService teamService;


	public SearchResource(JiraAuthenticationContext jiraAuthContext,
			ObjectiveService objectiveService, ObjectiveBeanBuilder builder,
			ObjectiveHelper helper, LicenseChecker licenseChecker,
			SettingsService settingsService,
			ObjectiveCycleService objectiveCycleService,
			UserService userService, LabelService labelService,
			I18nResolver i18n, TeamService teamService) {
		super();
		this.jiraAuthContext = jiraAuthContext;
		this.objectiveService = objectiveService;
		this.builder = builder;
		this.helper = helper;
		this.licenseChecker = licenseChecker;
		this.settingsService = settingsService;
		this.objectiveCycleService = objectiveCycleService;
		this.userService = userService;
		this.labelService = labelService;
		this.i18n = i18n;
		this.teamService = teamService;
	}
	
	@GET
	@Path("/search")
	@PublicApi
	public Response search(@QueryParam("objectiveCycleIds") String objectiveCycleIds, @QueryParam("owner") String owner, @QueryParam("statuses") String statuses,
			@QueryParam("dueFromDate") String dueFromDate, @QueryParam("dueToDate") String dueToDate, @QueryParam("labels") String labels, @QueryParam("objectiveLevels") String objectiveLevels,
			@QueryParam("teamLevels") String teamLevels, @QueryParam("teamIds") String teamIds, @QueryParam("sortBy") String sortBy, @QueryParam("sortOrder") String sortOrder,
			@QueryParam("startAt") Integer startAt, @QueryParam("maxResults") Integer maxResults) throws IOException
	{
		if (!licenseChecker.checkValidLicense())
		{
			throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity(licenseChecker.getErrorMessage()).build());
		}
		
		// Validates every filter parameter except labels; its ErrorCollection is kept open so the
		// label loop below can add to it before anything is thrown.
		Validator validator = ObjectiveValidatorFactory.getObjectiveSearchValidator(objectiveCycleIds, owner, statuses, dueFromDate, dueToDate, objectiveLevels, 
														teamIds, teamLevels, settingsService, objectiveCycleService, userService, teamService, labelService); 
		ErrorCollection errors = validator.validate();
		
		// Validating labels here since that's different than usual pattern of validation
		String labelsIds = "";
		// Each comma-separated entry is trimmed and looked up as an objective label by name. For
		// example, "q1, sales" with ids 7 and 9 gives labelsIds "7,9". Blank or absent labels
		// leave labelsIds as the empty string.
		if(StringUtils.isNotBlank(labels))
		{
			String[] labelIdArray = StringUtils.split(labels, ",");
			for(String labelId : labelIdArray)
			{
				Label label = labelService.findByLabelname(null, labelId.trim(), Constants.LABEL_FOR_OBJECTIVE);
				if(label == null)
				{
					// The loop keeps going after a miss, so one response reports every unknown
					// label, not just the first.
					errors.addErrorMessage(i18n.getText("upraise.objective.label.doesnt.exist", labelId.trim()));
				}
				else
				{
					// A comma is added only once an id is already present, so the list never
					// starts with a comma, even when earlier names were not found.
					if(labelsIds.length() > 0)
					{
						labelsIds += ",";
					}
					labelsIds += label.getId();
				}
			}
		}
		
		if(errors.hasAnyErrors())
		{
			// The reason is cleared before throwing, so the body carries only the collected
			// messages and the status.
			errors.reason(null);
			throw new WebApplicationException(Response.status(errors.getStatus().intValue()).entity(errors).build());
		}
		
		// Page size defaults to 20 and is capped at 50
		maxResults = (maxResults != null && maxResults >=0)?(maxResults > 50?50:maxResults):20;
		// A missing or negative startAt becomes 0.
		startAt = (startAt != null && startAt >= 0) ? startAt: 0;
		
		SearchResultsBean<ObjectiveBean> results;
		final ApplicationUser loggedInUser = jiraAuthContext.getLoggedInUser();
		
		// Paging values go into the filter as strings, labels as the resolved ids rather than
		// names, and both due dates are trimmed when present.
		ObjectiveSearchFilter searchFilter = Util.buildFilter(loggedInUser.getKey(), null, null, startAt.toString(), maxResults.toString(), sortBy, sortOrder, 
									null, objectiveCycleIds, labelsIds, teamLevels, teamIds, objectiveLevels, statuses, dueFromDate != null ? dueFromDate.trim() : dueFromDate, dueToDate != null? dueToDate.trim() : dueToDate, 
									null, 0);
		// A single owner value becomes a one-element owners array; a blank owner leaves the array
		// unset.
		if(StringUtils.isNotBlank(owner))
		{
			String []ownersArray = new String[1];
			ownersArray[0] = owner;
			searchFilter.setOwners(ownersArray);
		}

		// Marks the filter as coming from the REST API so the service can tell it apart from other
		// searches.
		searchFilter.setSearchFromRestApi(true);
				
		ObjectiveSearchResult filteredResult = objectiveService.findAllObjectives(null, searchFilter);
		// Owner details are filled in on the found objectives, passed as an array, before the
		// beans are built from the same result.
		helper.setOwnerDetails(true, filteredResult.getObjectives().toArray(new Objective[filteredResult.getObjectives().size()]));
		results = builder.buildSearchResults(filteredResult);
		
		return Response.ok().entity(results).build();
	}
}

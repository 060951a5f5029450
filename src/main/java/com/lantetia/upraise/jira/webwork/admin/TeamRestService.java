/*
 * REST resource for a company directory's teams: listing and searching them, creating, updating
 * and deleting them, building a tree view of the team hierarchy, paging a team's members, and
 * managing team types, which are stored as labels of type LABEL_FOR_TEAM. Read endpoints load Team
 * objects from TeamService and then fill them in place with headcounts (setTeamHeadCount) and, for
 * listings, per-user edit and delete flags (setTeamPermissions) before serializing them. Write
 * endpoints run a validate overload first and return its 400 response if it has one; team writes
 * also resolve the lead, parent and level by id before saving. The tree endpoint builds one node
 * with getChildren and buildTeamNode and serializes it with Gson.
 */
package com.lantetia.upraise.jira.webwork.admin;

import com.lantetia.upraise.jira.webwork.BaseRestService;
import com.lantetia.upraise.models.common.Label;
import com.lantetia.upraise.models.common.Unit;
import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.common.LabelService;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.units.UnitsService;
import com.lantetia.upraise.services.tx.user.TeamService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.utils.permissions.CompanyDirectoryPermission;
import com.lantetia.upraise.vos.TeamFilter;
import com.lantetia.upraise.vos.UpraiseSearchResults;
import com.lantetia.upraise.vos.UserDetails;
import com.lantetia.upraise.vos.UserFilter;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource root is /teams, and request bodies are read as JSON.
 */
@Path("/teams")
@Consumes({MediaType.APPLICATION_JSON})
public class TeamRestService extends BaseRestService {

	// Services are injected once through the constructor and never reassigned; no per-request
	// state lives in fields, so each request works only on its locals.
	private final UserService userService;
	private final TeamService teamService;
	private final SettingsService settingsService;
	private final LabelService labelService;
	private final I18nResolver i18n;
	private final TemplateRenderer templateRenderer;
	private final UnitsService unitsService;
	
	private static final Logger log = LoggerFactory.getLogger(TeamRestService.class);
	
	public TeamRestService(final UserService userService, final I18nResolver i18n, final TeamService teamService,
			final SettingsService settingsService, final LabelService labelService, final TemplateRenderer templateRenderer,
			final UnitsService unitsService) {
		this.i18n = i18n;
		this.userService = userService;
		this.teamService = teamService;
		this.settingsService = settingsService;
		this.labelService = labelService;
		this.templateRenderer = templateRenderer;
		this.unitsService = unitsService;
	}
	
	// Handles three modes chosen by the query parameter: "pagination" returns a filtered page plus
	// rendered HTML, a blank query returns a plain page of teams, and any other value is treated
	// as a team name to look up.
	@GET
	@Produces({MediaType.APPLICATION_JSON})
	public Response getAll(@Context HttpServletRequest request) throws IOException {
		Response response = null;
		String query = request.getParameter("query");
		// NumberUtils.toInt falls back to the default when the parameter is missing or not an
		// integer, so page=abc gives page 1 and an absent status gives 1.
		int page = NumberUtils.toInt(request.getParameter("page"), 1);
		int status = NumberUtils.toInt(request.getParameter("status"), 1);
		int pageSize = NumberUtils.toInt(request.getParameter("pageSize"), Constants.DEFAULT_TEAMS_PAGE_SIZE);
		// holds either a team list or, for pagination, [teams, html, total, publish flag]
		List teams = new ArrayList<>();
		
		// The logged-in user is resolved before the try block; it feeds the edit and delete flags
		// in every branch.
		ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
		User loggedIn = userService.findByUsername(null, user.getKey());
		
		try {
			// Pagination mode applies the CSV filters from the request and asks the service to
			// also load each team's lead and parent.
			if("pagination".equals(query)) {
				String teamsCsv = request.getParameter("teams");
				String teamLeadsCsv = request.getParameter("teamleads");
				String parentsCsv = request.getParameter("parents");
				String levelsCsv = request.getParameter("levels");
				String unitsCsv = request.getParameter("units");
				String searchBy = request.getParameter("searchBy");
				TeamFilter teamFilter = new TeamFilter(page, pageSize, teamsCsv, teamLeadsCsv, parentsCsv, levelsCsv);
				teamFilter.setSearchBy(searchBy);
				teamFilter.setStatus(status);
				teamFilter.setSetTeamLead(true);
				teamFilter.setSetParent(true);
				teamFilter.setUnits(Util.splitToInt(unitsCsv,","));
				UpraiseSearchResults<Team> searchResults = teamService.findTeams(teamFilter);
				// Headcounts are set before rendering, so the Team objects placed in the template
				// context already carry them.
				setTeamHeadCount(searchResults.getResults().toArray(new Team[searchResults.getResults().size()]));											
				Map<String, Object> context = new HashMap<String,Object>();
				context.put("searchResults", searchResults);
				context.put("isTeam", true);
				StringWriter writer = new StringWriter();
				templateRenderer.render("/templates/upraise/admin/company_paginator.vm", 
						context, writer);
				String html = writer.toString();
				// Gives each team its zero-based position across all pages: page 3 with pageSize
				// 10 starts at 20, and the next teams get 21, 22 and so on.
				int index = (teamFilter.getPage()-1) * teamFilter.getPageSize();
				for(Team team : searchResults.getResults())
					team.setIndex(index++);
				List<Team> newTeams = searchResults.getResults();
				setTeamPermissions(newTeams, loggedIn);
				// The client reads this list by position: teams, HTML, total row count, then the
				// PUBLISH_COMPANY_DIRECTORY setting, so the order must stay as is.
				teams.add(newTeams);
				teams.add(html);
				teams.add(searchResults.getTotalRows());
				teams.add(settingsService.get("PUBLISH_COMPANY_DIRECTORY"));
			} else if(StringUtils.isBlank(query)) {
				TeamFilter teamFilter = new TeamFilter(page, pageSize);
				teamFilter.setStatus(status);
				UpraiseSearchResults<Team> searchResults = teamService.findTeams(teamFilter);
				setTeamHeadCount(searchResults.getResults().toArray(new Team[searchResults.getResults().size()]));											
				List<Team> newTeams = searchResults.getResults();
				setTeamPermissions(newTeams, loggedIn);
				teams = newTeams;
			} else {
				List<Team> newTeams = teamService.getByName(query);
				setTeamPermissions(newTeams,loggedIn);
				teams=newTeams;
				setTeamPermissions(teams, loggedIn);
				setTeamHeadCount((Team[]) teams.toArray(new Team[teams.size()]));											
			}
			response = Response.ok(teams).build();
		} catch(Exception e) {
			e.printStackTrace();
			log.error("Error in getTeams() ", e);
			response = Response.status(Status.BAD_REQUEST)
					.entity(getErrorJson("name", i18n.getText("upraise.unknown.error.in", new Serializable[]{"getTeams()"}))).build();
		}
		return response;
	}
	
	// Mutates each team in place; the flags reflect what the given user may do to that particular
	// team.
	private void setTeamPermissions(List<Team> teams, User loggedinUser) {
		for(Team team : teams) {
			team.setHasEditPermission(CompanyDirectoryPermission.hasEditTeamPermission(loggedinUser, team));
			team.setHasDeletePermission(CompanyDirectoryPermission.hasDeleteTeamPermission(loggedinUser, team));
		}
	}
	
	// Looks up the logged-in user itself; when nobody is logged in or no matching user record
	// exists, the teams are left without headcounts.
	private void setTeamHeadCount(Team... teams) {
		ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
		if(user != null ) {
			User loggedIn = userService.findByUsername(null, user.getKey());
			if(loggedIn != null) {
				// Super admins and HR users are counted as admins, and that flag is passed to the
				// service's headcount query.
				boolean isAdmin=loggedIn.isSuperAdmin() || loggedIn.hasHRRole();
				for(Team team : teams) {
					team.setHeadcount(teamService.getTeamHeadCount(team.getId(), isAdmin));					
				}
			}
		}
	}
	
	// Returns every team as a {value, label} option, with "selected" set for ids in the
	// pipe-separated selectedTeamIds; for example "4|9" marks teams 4 and 9, and inactive teams
	// get a localized suffix on their label.
	@GET
	@Path("/team-data")
	@Produces({MediaType.APPLICATION_JSON})
	public Response getAllTeams(@Context HttpServletRequest request) {
		String selectedTeamIds = request.getParameter("selectedTeamIds");
		String[] teamIds = null;
		if(StringUtils.isNotBlank(selectedTeamIds))
			teamIds = selectedTeamIds.split("\\|");
		JSONArray jsonarr = new JSONArray();
		List<Team> teams = teamService.getAll(false, false);
		try {
			for (Team team : teams) {
				JSONObject obj = new JSONObject();
				obj.put("value", team.getId());
				obj.put("label", team.getName() + (team.getIsActive() ? "" : " (" + i18n.getText("upraise.inactive.text") + ")"));
				if(teamIds != null) {
					for(int i=0; i<teamIds.length; i++) {
						// A non-numeric id becomes 0 through toLong's default, so it can only
						// match a team whose id is 0.
						long id = NumberUtils.toLong(teamIds[i]);
						if(id == team.getId()) {
							obj.put("selected", true);
							break;
						}
					}
				}
				jsonarr.put(obj);
			}
		} catch (JSONException e) {
			log.error("error in getAllTeams",e);
		}
		return Response.ok(jsonarr.toString()).build();
	}
	
	// A null path id is sent to the service as 0 and a null query as an empty string.
	@GET
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/get-filtered-team-children/{excludedTeamId}")
	public Response getFilteredTeamAndChildren(@PathParam("excludedTeamId") Long excludedTeamId, @Context HttpServletRequest request) {
		Response response = null;
		String query = request.getParameter("query");
		try {
			List<Team> teams = teamService.getFilteredTeamAndChildren(excludedTeamId!=null ? excludedTeamId.longValue() : 0L,
					query != null ? query : "");
			setTeamHeadCount(teams.toArray(new Team[teams.size()]));
			response = Response.ok(teams).build();
		} catch(Exception e) {
			// On failure response stays null, which JAX-RS sends as an empty 204 response.
			log.error("Error in getTeams() ", e);
		}
		return response;
	}
	
	@GET
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/team/{id}")
	public Response getTeam(@PathParam("id") Long id) {
		Response response = null;
		try {
			Team team = teamService.getByIdLighter(id);
			setTeamHeadCount(team);
			response = Response.ok(team).build();
		} catch(Exception e) {
			log.error("Error in getTeams() ", e);
		}
		return response;
	}
	
	@GET
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/teamlead/{userName}")
	public Response getTeamByTeamLead(@PathParam("userName") String userName) {
		Response response = null;
		try {
			User loggedInUser =  userService.findByUsername(null, userName);
			Team team = teamService.getTeamByTeamLead(loggedInUser.getId());
			setTeamHeadCount(team);
			response = Response.ok(team).build();
		} catch(Exception e) {
			log.error("Error in getTeamByTeamLead() ", e);
		}
		return response;
	}
	
	@POST
	@Produces({MediaType.APPLICATION_JSON})
	@Consumes({MediaType.APPLICATION_JSON})
	@Path("/team")
	@RequiresXsrfCheck
	public Response addTeam(Team team) {
		if(!isAuthorizedAdmin(userService)) 			
			return Response.status(Status.BAD_REQUEST)
					.entity(getErrorJson("access", i18n.getText("upraise.unauthorized.msg"))).build();
		Response response = validate(team);
		if(response != null) return response;
		try {
			if(team.getTeamLeadId() != null && team.getTeamLeadId() > 0) {
				User lead = userService.findById(team.getTeamLeadId());
				if(lead != null) 
					team.setTeamLead(lead);
			} 
			
			if(team.getParentTeamId() != null && team.getParentTeamId() > 0) {
				Team parentTeam = teamService.getByIdLighter(team.getParentTeamId());
				if(parentTeam != null) 
					team.setParentTeam(parentTeam);
			}
			// A new team starts with a headcount of zero.
			team.setHeadcount(0);		
			// levelId may hold a label id or a new type name: "7" reuses team label 7 if it
			// exists, otherwise it creates a team label named "7"; "Squad" creates a label named
			// "Squad". A value such as "1.5" passes isNumber but makes parseLong throw, which ends
			// in the catch block's 400.
			String labelStr = team.getLevelId();
			Label level = new Label();
			if(!StringUtils.isEmpty(labelStr)) {
				if (NumberUtils.isNumber(labelStr)) {
					level = labelService.findById(Long.parseLong(labelStr));
					// A numeric id pointing at a label of another type is not reused; a new team
					// label with that text as its name is created.
					if(level == null || level.getType() != Constants.LABEL_FOR_TEAM){
						level = new Label();
						level.setName(labelStr);
						level.setType(Constants.LABEL_FOR_TEAM);
						level = labelService.createLabel(level);
					}
				} else {
					level = new Label();
					level.setName(labelStr);
					level.setType(Constants.LABEL_FOR_TEAM);
					level = labelService.createLabel(level);
				}
			}
			// When levelId is null or empty, the team gets a new, empty Label object.
			team.setLevel(level);
			Team newTeam = teamService.create(team);
			response = Response.ok(newTeam).build();
		} catch(Exception e) {
			log.error("Error in addTeam() ", e);
			response = Response.status(Status.BAD_REQUEST)
					.entity(getErrorJson("name", i18n.getText("upraise.unknown.error.in", new Serializable[]{"addTeam()"}))).build();
		}
		return response;
	}

	@PUT
	@Path("/team/{id}")
	@Produces({MediaType.APPLICATION_JSON})
	@Consumes({MediaType.APPLICATION_JSON})
	@RequiresXsrfCheck
	public Response updateTeam(@PathParam("id")Long id, Team team) {
		if(!isAuthorizedAdmin(userService)) 			
			return Response.status(Status.BAD_REQUEST)
					.entity(getErrorJson("access", i18n.getText("upraise.unauthorized.msg"))).build();
		Response response = validate(team);
		if(response != null) return response;
		Team updatedTeam = teamService.getByIdLighter(id);
		try {
			if(team.getTeamLeadId() != null && team.getTeamLeadId() > 0) {
				User lead = userService.findById(team.getTeamLeadId());
				if(lead != null) 
					updatedTeam.setTeamLead(lead);
			} else {
				updatedTeam.setTeamLead(null);
			}
			if(team.getParentTeamId() != null && team.getParentTeamId() > 0) {
				Team parentTeam = teamService.getByIdLighter(team.getParentTeamId());
				if(parentTeam != null) 
					updatedTeam.setParentTeam(parentTeam);
			} else {
				updatedTeam.setParentTeam(null);
			}

			// A null name keeps the stored name; a blank one is already rejected by validate for
			// existing teams.
			if(team.getName() != null)
				updatedTeam.setName(team.getName());
			
			String labelStr = team.getLevelId();
			Label level = new Label();
			// The level is changed only when levelId is present; an empty string gives an empty
			// Label, like addTeam.
			if(team.getLevelId() != null) {
				if(!StringUtils.isEmpty(labelStr)) {
					if (NumberUtils.isNumber(labelStr)) {
						level = labelService.findById(Long.parseLong(labelStr));
						if(level == null || level.getType() != Constants.LABEL_FOR_TEAM){
							level = new Label();
							level.setName(labelStr);
							level.setType(Constants.LABEL_FOR_TEAM);
							level = labelService.createLabel(level);
						}
					} else {
						level = new Label();
						level.setName(labelStr);
						level.setType(Constants.LABEL_FOR_TEAM);
						level = labelService.createLabel(level);
					}
				}
				updatedTeam.setLevel(level);
			}
			// The description is always overwritten, so leaving it out of the request clears it.
			updatedTeam.setDescription(team.getDescription());
			updatedTeam = teamService.update(updatedTeam);
			response = Response.ok(updatedTeam).build();
		} catch(Exception e) {
			log.error("Error in updateTeam() ", e);
			response = Response.status(Status.BAD_REQUEST)
					.entity(getErrorJson("name", i18n.getText("upraise.unknown.error.in", new Serializable[]{"updateTeam()"}))).build();
		}
		return response;
	}

	@DELETE
	@Path("/team/{id}")
	@RequiresXsrfCheck
	public Response deleteTeam(@PathParam("id") Long id, @Context HttpServletRequest request) {
		Response response = null;
		try {
			ApplicationUser logged_user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
			User loggedInUser = userService.findByUsername(null, logged_user.getKey());
			Team team = teamService.getByIdLighter(id);
			if(!CompanyDirectoryPermission.hasDeleteTeamPermission(loggedInUser, team)) {
				response = Response.status(Status.BAD_REQUEST)
						.entity(getErrorJson("name", i18n.getText("upraise.cant.delete.team.permission")))
						.build();
				return response;
			}
			int teamObjectivesCount = teamService.getTeamObjectivesCount(id);
			if(teamObjectivesCount > 0) {
				response = Response.status(Status.BAD_REQUEST)
						.entity(getErrorJson("name", i18n.getText("upraise.delete.team.objectives.error")))
						.build();
				return response;
			}
			// countTeams with a team id is used throughout the class as that team's number of
			// child teams.
			int children = teamService.countTeams(id);
			if(children > 0) {
				response = Response.status(Status.BAD_REQUEST)
						.entity(getErrorJson("name", i18n.getText("upraise.delete.team.subteam.exists.error")))
						.build();
				return response;
			} 
			teamService.delete(id);
			response = Response.ok().build();
		} catch(Exception e) {
			log.error("Error in deleteTeam() ", e);
			response = Response.status(Status.BAD_REQUEST)
					.entity(getErrorJson("name", i18n.getText("upraise.unknown.error.in", new Serializable[]{"deleteTeam()"}))).build();
		}
		return response;
	}

	// Returns null when the team passes, otherwise a 400 response keyed by field name. A new team
	// (id null or 0) must have a non-blank name; an existing team may omit its name (null keeps
	// the stored one) but may not send a blank one.
	private Response validate(Team team) {
		Response response = null;
		if((team.getId() == null || team.getId() == 0) && StringUtils.isBlank(team.getName())
				|| team.getId() != null && team.getId() > 0 && team.getName() != null && StringUtils.isBlank(team.getName())) {
			response = Response.status(Status.BAD_REQUEST)
						.entity(getErrorJson("name", i18n.getText("upraise.user.attributes.team.name.validation")))
						.build();
		} else {
			// Names are compared after trimming and ignoring case, so " Sales " clashes with
			// "sales"; a team with the same id is skipped, so renaming a team to its own name
			// passes.
			List<Team> all = teamService.getAll(false, false);
			if(team.getName() != null && all != null) {
				for(Team teamIter: all) {
					// For a new team the id is null and equals(null) is false, so any existing
					// team with the same name is a clash.
					if(teamIter.getName().trim().equalsIgnoreCase(team.getName().trim()) && !teamIter.getId().equals(team.getId()))
						response = Response.status(Status.BAD_REQUEST)
							.entity(getErrorJson("name", i18n.getText("upraise.user.attributes.team.exist")))
							.build();
				}
			}
			// The parent is checked only for existing teams; the service decides whether the
			// requested parent is allowed for this team.
			if(team.getId() != null && team.getId() > 0 && team.getParentTeamId() != null && team.getParentTeamId() > 0) {
				boolean valid = teamService.checkValidParent(team.getId(), team.getParentTeamId());
				if(!valid) {
					response = Response.status(Status.BAD_REQUEST)
							.entity(getErrorJson("parentTeamId", i18n.getText("upraise.team.invalid.parent.team")))
							.build();
				}
			}
		}
		
		// This check runs last, so a description longer than 250 characters (251 fails) replaces
		// any earlier error message.
		if(!StringUtils.isBlank(team.getDescription()) && team.getDescription().length() > 250)	{
			response = Response.status(Status.BAD_REQUEST)
					.entity(getErrorJson("description", i18n.getText("upraise.team.description.length.250")))
					.build();
		}
			return response;
	}
	
	@GET
	@Path("/team-tree-data/{relationShip}/{teamId}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getTeamTreeData(@PathParam("relationShip") int relationShip, @PathParam("teamId") long teamId){
		List<JSonTeamHierarchy> returnJsonlList = new ArrayList<JSonTeamHierarchy>();
		JSonTeamHierarchy ele = new JSonTeamHierarchy();
		List<Label> teamLevels = labelService.getAll(Constants.LABEL_FOR_TEAM);
		ApplicationUser logged_user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
		User loggedIn = userService.findByUsername(null, logged_user.getKey());
		Team team;
		if(teamId == 0) {
			team = new Team();
			team.setId(0L);		
			String rootTeamName  = settingsService.get("organisation_name");
			// The "ROOT" default is stored on first use, so later calls read it from settings.
			if(rootTeamName == null) {
				settingsService.put("organisation_name", "ROOT");
				rootTeamName = "ROOT";
			}
			team.setName(rootTeamName);
			ele.setRelationship(Integer.toString(relationShip));		
			ele.setTeamId(team.getId());
			ele.setTitle(team.getName());
			ele.setName(team.getName());
		} else {
			team = teamService.getByIdLighter(teamId);
			setTeamHeadCount(team);
			ele = buildTeamNode(team, teamLevels, loggedIn);
		}
		// The child team count is taken before members are added, so it counts only subteam and
		// unit nodes.
		List<JSonTeamHierarchy> lst = getChildren(team.getId(), teamLevels, loggedIn);
		ele.setChildTeamCount(lst.size());
		if(teamId > 0) {
			// Only the first page of 50 members is listed; the rest are summarised in a single
			// entry added below.
			int pageSize = 50;
			UserFilter userFilter = new UserFilter(1, pageSize);
			userFilter.setTeams(new long[]{team.getId()});
			if(CompanyDirectoryPermission.hasEditUsersForAny(loggedIn)) {
				userFilter.setHasEditAnyUserPermission(true);
			} else { 
				userFilter.setHasEditAnyUserPermission(false);
			} 
			UpraiseSearchResults<User> users = userService.findUsers(null, userFilter);
			List<User> teamMembers = users != null && users.getResults() != null ? users.getResults() : new ArrayList<User>();
			// Each member becomes a leaf node with type 2, and the team lead among them is flagged
			// by comparing user ids.
			for(User user : teamMembers) {
				JSonTeamHierarchy member = new JSonTeamHierarchy();
				member.setTeamId(team.getId());
				member.setTitle(user.getFullName());
				member.setName(user.getFullName());
				member.setChildCount("0");
				member.setTeamMembers(Arrays.asList(user));
				member.setSize("");
				member.setRelationship("110");
				member.setTeamLeadName(user.getFullName());
				member.setTeamLeadUsername(user.getUsername());
				member.setType(2);
				if(team.getTeamLeadId() != null && user.getId().equals(team.getTeamLeadId())) {
					member.setTeamLead(true);
				}
				member.setIsActiveTeamLead(user.isActive());
				member.setIsDeletedTeamLead(user.isDeleted());
				// The member's username is used as the Jira user key; the avatar is read from the
				// map entry whose key is the medium avatar size written as width "x" height.
				ApplicationUser teamLeadApplication = ComponentAccessor.getUserManager().getUserByKey(user.getUsername());
				if(teamLeadApplication != null) {
					UserDetails teamLeadDetails = userService.findJiraUser(teamLeadApplication, teamLeadApplication.getKey()); 
					int mediumSize = Avatar.Size.MEDIUM.getPixels();
					String avatarSourceUrl = teamLeadDetails.getAvatarUrls().get(mediumSize + "x" + mediumSize);
					member.setTeamLeadAvatar(avatarSourceUrl);
				}
				if(user.getDesignation() != null)
					member.setTeamLeadDesignation((user.getDesignation()).getName());
				lst.add(member);
			}
			// The remaining count is total rows minus the page size: 73 members with a page size
			// of 50 gives 23 more.
			if(users != null && users.hasNext()) {
				JSonTeamHierarchy info = new JSonTeamHierarchy();
				info.setName(i18n.getText("upraise.team.hierarchy.more.members", users.getTotalRows()-users.getPageSize(), users.getPageSize()));
				info.setChildCount("0");
				info.setSize("");
				info.setType(3);
				info.setRelationship("000");
				lst.add(info);
			}
		}
		ele.setChildren(lst);
		ele.setChildCount(Integer.toString(lst.size()));
		returnJsonlList.add(ele);
		// Only the single node is serialized, not the list that wraps it.
		Gson gson = new Gson();
		String result = gson.toJson(returnJsonlList.get(0));		
		return Response.ok().entity(result).build();
	}
	
	// Builds the child nodes of a team. At the root (id 0), when SUPPORT_MULTIPLE_UNITS reads as
	// "true", teams that belong to a unit are moved into that unit's team list and removed from
	// the flat list; unit nodes (type 4) come first, then the remaining active teams.
	private List<JSonTeamHierarchy> getChildren(long teamId, List<Label> teamLevels, User loggedIn){
		// Boolean.valueOf is true only for "true" in any letter case, so a missing setting turns
		// unit grouping off.
		boolean supportMultipleUnits = Boolean.valueOf(settingsService.get("SUPPORT_MULTIPLE_UNITS"));
		List<Unit> units = null;
		List<Team> allTeamsList = teamService.getTeamChildren(teamId);
		// Headcounts are set here on every child, which buildTeamNode needs because it unboxes the
		// headcount.
		setTeamHeadCount(allTeamsList.toArray(new Team[allTeamsList.size()]));
		if(supportMultipleUnits && teamId == 0){
			units = unitsService.getAll();
			if(units != null && units.size() > 0 && allTeamsList != null && allTeamsList.size() > 0){
				ListIterator<Team> li = allTeamsList.listIterator();
				while(li.hasNext()) {
					Team team = li.next();
					if(team.getUnit() != null){
						for(Unit unit : units){
							if(unit.getId() == team.getUnit().getId()){
								if(unit.getTeams() !=null){
									unit.getTeams().add(team);
								}
								else{
									List<Team> ut = new ArrayList<Team>();
									ut.add(team);
									unit.setTeams(ut);
								}
								li.remove();
							}
						}
					}
				}
			}
		}
		List<JSonTeamHierarchy> viewList = new ArrayList<JSonTeamHierarchy>();
		if(units != null && units.size() > 0){
			for (Unit unit : units) {
				JSonTeamHierarchy ele = new JSonTeamHierarchy();
				ele.setName(unit.getName());
				ele.setTitle(unit.getName());
				ele.setType(4);
				ele.setUnitId(unit.getId());
				// The size of a unit node counts all of its teams, but only active teams become
				// its children.
				if(unit.getTeams() != null && unit.getTeams().size() > 0){
					ele.setSize(String.valueOf(unit.getTeams().size()));
					List<JSonTeamHierarchy> children = new ArrayList<JSonTeamHierarchy>();
					for(Team t : unit.getTeams()) {
						if(t.getIsActive()) {
							JSonTeamHierarchy el = buildTeamNode(t, teamLevels, loggedIn);
							children.add(el);
						}
					}
					ele.setChildren(children);
				}
				else{
					ele.setRelationship("110");
					ele.setSize("0");
				}
				viewList.add(ele);
			}
		}
		// Inactive teams are left out of the tree at every level.
		for (Team team : allTeamsList) {
			if(team.getIsActive()) {
				JSonTeamHierarchy ele = buildTeamNode(team, teamLevels, loggedIn);
				viewList.add(ele);
			}
		}
		return viewList;
	}
	
	// A null team gives an empty node. The team itself is also changed: its lead and parent are
	// loaded onto it before it is attached to the node. Its headcount must already be set, because
	// it is unboxed below.
	private JSonTeamHierarchy buildTeamNode(Team team, List<Label> teamLevels, User loggedIn) {
		JSonTeamHierarchy ele = new JSonTeamHierarchy();
		if(team != null) {
			ele.setTeamId(team.getId());
			ele.setTitle(team.getName());
			ele.setName(team.getName());
			int childTeamCount = teamService.countTeams(team.getId());
			ele.setChildTeamCount(childTeamCount);
			User teamLead = team.getTeamLeadId() != null ? userService.findById(team.getTeamLeadId()) : null;
			team.setTeamLead(teamLead);
			if(team.getParentTeamId() != null)
				team.setParentTeam(teamService.getByIdLighter(team.getParentTeamId()));
			Label level = team.getLevel();
			if(level != null) {
				int i=0;
				int length = Constants.colors.length;
				// The header colour is chosen by the level's position in teamLevels, wrapping
				// around the palette: a level at index 7 with 5 colours gets colors[2].
				for(Label teamLevel : teamLevels) {
					if(level.getId() != null && level.getId().equals(teamLevel.getId())) {
						ele.setHeaderColor(Constants.colors[i%length]);
						break;
					}	
					i++;
				}
			}
			// The child count shown is subteams plus members: 3 subteams and 12 members give "15".
			int allChildCount=0;
			allChildCount += childTeamCount;
			allChildCount += team.getHeadcount();
			ele.setChildCount(Integer.toString(allChildCount));
			ele.setTeam(team);
			ele.setTeamLevel(team.getLevel());	
			ele.setSize(team.getHeadcount().toString());
			ele.setTeamLeadName(teamLead!=null ? teamLead.getFullName(): "");
			ele.setTeamLeadUsername(teamLead != null ? teamLead.getUsername() : "");
			ele.setHasEditPermission(CompanyDirectoryPermission.hasEditTeamPermission(loggedIn, team));
			ele.setHasDeletePermission(CompanyDirectoryPermission.hasDeleteTeamPermission(loggedIn, team));
		}
		return ele;
	}
	
	@GET
	@Path("/team/{teamId}/members")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getTeamMembers(@PathParam("teamId") long teamId, @QueryParam("page") @DefaultValue("1") int page,
			@QueryParam("pageSize") @DefaultValue("20") int pageSize){
		
		UserFilter userFilter = new UserFilter(page, pageSize);
		userFilter.setTeams(new long[]{teamId});
		ApplicationUser loggedInJiraUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
		
		User loggedInUserInfo = userService.findByUsername(null, loggedInJiraUser.getKey());
		
		if(CompanyDirectoryPermission.hasEditUsersForAny(loggedInUserInfo)) {
			userFilter.setHasEditAnyUserPermission(true);
		} else { 
			userFilter.setHasEditAnyUserPermission(false);
		}
		UpraiseSearchResults<User> users = userService.findUsers(null, userFilter);
		return Response.ok().entity(users).build();
	}
	
	@GET
	@Path("/types")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getTeamTypes(@Context HttpServletRequest request) {
		int page = NumberUtils.toInt(request.getParameter("page"), 1);
		int pageSize = NumberUtils.toInt(request.getParameter("pageSize"), 10);

		String sortBy = request.getParameter("sortBy");
		if (StringUtils.isBlank(sortBy))
			sortBy = "name";
		String sortOrder = request.getParameter("sortOrder");
		if (StringUtils.isBlank(sortOrder))
			sortOrder = "ASC";
		List<Label> types = labelService.getTeamLevels(page, pageSize, sortBy, sortOrder);
		int total = labelService.countLabels(Constants.LABEL_FOR_TEAM);
		Map<String, Object> result = new HashMap<>();
		try {
			result.put("types", types);
			result.put("total", total);
		} catch (Exception e) {
		}

		return Response.ok().entity(result).build();
	}

	@POST
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/types")
	@RequiresXsrfCheck
	public Response createTeamType(Label label) {
		Response response = validate(label);
		if (response != null)
			return response;
		try {
			label.setType(Constants.LABEL_FOR_TEAM);
			Label created = labelService.createLabel(label);
			created.setEntityCount(0);
			response = Response.ok(created).build();
		} catch (Exception e) {
			log.error("Error in createTeamType ", e);
			response = Response.status(Status.BAD_REQUEST)
					.entity(getErrorJson("name", i18n.getText("upraise.failed.to.add.team.type")))
					.build();
		}
		return response;
	}

	@PUT
	@Path("/types/{id}")
	@RequiresXsrfCheck
	public Response updateTeamType(@PathParam("id") long id, Label label) {
		label.setId(id);
		Response response = validate(label);
		if (response != null)
			return response;
		try {
			label.setType(Constants.LABEL_FOR_TEAM);
			Label updated = labelService.updateLabel(label);
			// The returned count is the number of teams currently using this type.
			updated.setEntityCount(labelService.countLabelTeams(id));
			response = Response.ok(updated).build();
		} catch (Exception e) {
			log.error("Error in updateTeamType ", e);
			response = Response.status(Status.BAD_REQUEST)
					.entity(getErrorJson("name", i18n.getText("upraise.failed.to.update.team.type")))
					.build();
		}
		return response;
	}

	@DELETE
	@Path("/types/{id}")
	@RequiresXsrfCheck
	public Response deleteTeamType(@PathParam("id") long id) {
		Response response = null;
		ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
		User loggedIn = userService.findByUsername(null, loggedInUser.getKey());
		if (!CompanyDirectoryPermission.hasEditTeamForAny(loggedIn)) {
			return response = Response.status(Status.BAD_REQUEST)
					.entity(getErrorJson("name", i18n.getText("upraise.cant.edit.any.team.permission"))).build();
		}

		if (labelService.countLabelTeams(id) > 0) {
			return response = Response.status(Status.BAD_REQUEST)
					.entity(getErrorJson("name", i18n.getText("upraise.can.not.delete.type.team.present.error"))).build();
		}
		Label label = labelService.findById(id);
		if (label != null)
			labelService.deleteLabel(label);
		response = Response.ok().build();

		return response;
	}

	// Checks permission first, then that the name is present, at most 255 characters, and not
	// already used by a different team label; these type endpoints use this permission check,
	// while team writes use isAuthorizedAdmin.
	private Response validate(Label label) {
		Response response = null;
		ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
		User loggedIn = userService.findByUsername(null, loggedInUser.getKey());
		if (!CompanyDirectoryPermission.hasEditTeamForAny(loggedIn)) {
			return response = Response.status(Status.BAD_REQUEST)
					.entity(getErrorJson("name", i18n.getText("upraise.cant.edit.any.team.permission"))).build();
		}
		if (StringUtils.isBlank(label.getName())) {
			response = Response.status(Status.BAD_REQUEST).entity(getErrorJson("name", i18n.getText("upraise.this.field.required"))).build();
		} else if (label.getName().length() > 255) {
			response = Response.status(Status.BAD_REQUEST).entity(getErrorJson("name", i18n.getText("upraise.max.255.char.limit")))
					.build();
		} else {
			Label l = labelService.findByLabelname(null, label.getName(), Constants.LABEL_FOR_TEAM);
			if (l != null && (label.getId() == null || !label.getId().equals(l.getId()))) {
				response = Response.status(Status.BAD_REQUEST)
						.entity(getErrorJson("name", i18n.getText("upraise.type.exists.with.this.name"))).build();
			}
		}
		return response;
	}
}

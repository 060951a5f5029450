/*
 * Serves the team administration screens of a Jira web action: creating and editing teams,
 * renaming the root organisation, activating or deactivating teams, moving teams between units, a
 * team profile page and two JSON lookups. The mutating handlers read request parameters, load the
 * acting user through UserService, apply CompanyDirectoryPermission rules and validate against
 * TeamService data. They then write a JSON object straight to the response, or record errors and
 * hand them to setErrors. Each handler except doTeamProfile returns null, so no view is rendered.
 * doTeamProfile instead fills the bean fields that the profile view reads through the getters, and
 * returns a view name.
 */
package com.lantetia.upraise.jira.webwork.admin;

import com.lantetia.upraise.jira.license.LicenseChecker;
import com.lantetia.upraise.jira.webwork.AjaxWebAction;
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
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds both injected services and per-request state. Several mutable fields below are filled only
 * by doTeamProfile for its view.
 */
public  class URTeamAction extends AjaxWebAction
{
    private static final long serialVersionUID = 8535423107669164092L;

    private Long teamId;

	private final TeamService teamService;

	private final UserService userService;

	private final SettingsService settingsService;
	
	private final LabelService labelService;

	private final LicenseChecker licenseChecker;

	private final I18nResolver i18n;
	
	private final TemplateRenderer templateRenderer;
	
	private final UserManager userManager;
	
	private final GroupManager groupManager;
	
	private List<User> users;

	private Team team;

	/**
	 * Profile tab to open. doTeamProfile stores the requested tab when it is below 2, and
	 * otherwise the default team tab constant.
	 */
	private int profileTab;
	
	private static final Logger log = LoggerFactory
			.getLogger(URTeamAction.class);

	/**
	 * Avatar size string in the form "NxN", built by doTeamProfile from Jira's large avatar pixel
	 * size.
	 */
	private String SS_AVATAR_KEY;

	private String loggedInUserName;
	
	/**
	 * Rendered navigator.vm markup with previous/next links, set only when the profile is opened
	 * with navigateTeams=true.
	 */
	private String reportHtml;
	
	/**
	 * Comma-separated team ids of the navigation window after doTeamProfile has extended or built
	 * it. It uses the same format as the navigationTeams request parameter.
	 */
	private String navigationTeams;
	
	/**
	 * Filter used to fetch the navigation window, with from/to set to the window bounds computed
	 * for this request.
	 */
	private TeamFilter teamFilter;
	/**
	 * Up to two upper-case letters taken from the team name, shown by the profile view.
	 */
	private String initials;
	
	private final UnitsService unitsService;

	/**
	 * Dependencies are injected. The license checker is given this action before any handler runs,
	 * and doTeamProfile later calls checkValidLicenseAndRedirect on it.
	 */
	public URTeamAction(TeamService teamService, UserService userService,
			LicenseChecker licenseChecker, I18nResolver i18n,
			SettingsService settingsService, LabelService labelService,
			TemplateRenderer templateRenderer, UserManager userManager,
			GroupManager groupManager,UnitsService unitsService) {
		this.teamService = teamService;
		this.licenseChecker = licenseChecker;
		this.licenseChecker.setAction(this);
		this.userService = userService;
		this.i18n = i18n;
		this.settingsService = settingsService;
		this.templateRenderer = templateRenderer;
		this.labelService = labelService;
		this.userManager = userManager;
		this.groupManager = groupManager;
		this.unitsService = unitsService;
	}

	public String getInitials() {
		return initials;
	}

	public void setInitials(String initials) {
		this.initials = initials;
	}
	
	
	public String getNavigationTeams() {
		return navigationTeams;
	}

	public void setNavigationTeams(String navigationTeams) {
		this.navigationTeams = navigationTeams;
	}
	
	public String getReportHtml() {
		return reportHtml;
	}

	public void setReportHtml(String reportHtml) {
		this.reportHtml = reportHtml;
	}

	public TeamFilter getTeamFilter() {
		return teamFilter;
	}

	public void setTeamFilter(TeamFilter teamFilter) {
		this.teamFilter = teamFilter;
	}

	public String getLoggedInUserName() {
		return loggedInUserName;
	}

	public void setLoggedInUserName(String loggedInUserName) {
		this.loggedInUserName = loggedInUserName;
	}

	public String getSS_AVATAR_KEY() {
		return SS_AVATAR_KEY;
	}

	public void setSS_AVATAR_KEY(String sS_AVATAR_KEY) {
		SS_AVATAR_KEY = sS_AVATAR_KEY;
	}

	public int getProfileTab() {
		return profileTab;
	}

	public void setProfileTab(int profileTab) {
		this.profileTab = profileTab;
	}

	public Team getTeam() {
		return team;
	}

	public void setTeam(Team team) {
		this.team = team;
	}
	public Long getTeamId() {
		return teamId;
	}

	public void setTeamId(Long teamId) {
		this.teamId = teamId;
	}
	
	public List<User> getUsers() {
        return users;
    }

    public void setUsers(List<User> users) {
        this.users = users;
    }

	/**
	 * Acting user as loaded by doTeamProfile. The other handlers declare a local variable of the
	 * same name, so this field stays unset for them.
	 */
	public User loggedIn;
	/**
	 * Message set when doTeamProfile returns the unauthorisedaccess view.
	 */
	public String errorMessage;

	@Override
	public User getLoggedIn() {
		return loggedIn;
	}

	@Override
	public void setLoggedIn(User loggedIn) {
		this.loggedIn = loggedIn;
	}

	/**
	 * Creates a team from the title, description, parentTeamId, teamLeadId, jiraGroups, unitId,
	 * levelId and levelName parameters. Checks run in this order: create permission, name clash,
	 * parent state and unit agreement, lead membership in the Jira groups, then label resolution.
	 * The team is created only if all of them pass. A name clash and an invalid lead come back as
	 * boolean flags with status 400, while parent errors go through setErrors.
	 */
	@RequiresXsrfCheck
	public String doSaveTeam() throws Exception {
		JSONObject result = new JSONObject();
		try {

			ApplicationUser loggedInAppUser = getLoggedInUser();
			User loggedIn = userService.findByUsername(null,
					loggedInAppUser.getKey());
			// Without create permission the request ends here with a 400 JSON error, before any
			// other parameter is read.
			if (!CompanyDirectoryPermission.hasCreateTeamPermission(loggedIn)) {
				result.put("errorMessages",
						i18n.getText("upraise.cant.create.team.permission"));
				getHttpResponse().setStatus(400);
				getHttpResponse().setContentType("application/json");
				getHttpResponse().getWriter().print(result.toString());
				return null;
			}

			String title = getHttpRequest().getParameter("title");

			List<Team> allTeams = teamService.getAll(false, false);
			Boolean isTeamNameExists = false;
			
			// The name clash test ignores case, and the loop keeps scanning after a match. For
			// example, "Sales" clashes with an existing "sales".
			for (Team team : allTeams) {
				if (team.getName().toLowerCase().equals(title.toLowerCase())) {
					isTeamNameExists = true;
				}
			}
			
			//Adding validation for Root team name, to verify with Team Name
			var rootTeamName = settingsService.get("organisation_name");
			// The organisation_name setting acts as the root team's name, so a new team may not
			// reuse it either.
			if(rootTeamName != null && rootTeamName.toLowerCase().equals(title.toLowerCase())){
				isTeamNameExists = true;
			}

			String description = getHttpRequest().getParameter("description");
			String parentTeamIdStr = getHttpRequest().getParameter(
					"parentTeamId");
			String teamLeadIdStr = getHttpRequest().getParameter("teamLeadId");
			String jiraGroups = getHttpRequest().getParameter("jiraGroups");

			Team team = new Team();

			Long parentTeamId = null;

			// An empty or missing id leaves the value null. A non-numeric id throws from parseLong
			// and ends in the catch block as a create error.
			if (parentTeamIdStr != null && !parentTeamIdStr.isEmpty()) {
				parentTeamId = Long.parseLong(parentTeamIdStr);
			}

			Long teamLeadId = null;

			if (teamLeadIdStr != null && !teamLeadIdStr.isEmpty()) {
				teamLeadId = Long.parseLong(teamLeadIdStr);
			}

			// A lead id that matches no user is ignored, and the team is saved without a lead.
			if (teamLeadId != null && teamLeadId > 0) {
				User teamLeadUser = userService.findById(teamLeadId);
				if (teamLeadUser != null) {
					team.setTeamLead(teamLeadUser);
					team.setTeamLeadId(teamLeadUser.getId());
				}
			}
			
			// With multiple units supported, a blank unitId leaves the new team without a unit,
			// and a unit that is not found or is deleted is cleared. A non-numeric unitId is
			// looked up as unit 0. Without that support the unit is always cleared.
			if (isSupportMultipleUnits()) {
				String unitStr = getHttpRequest().getParameter("unitId");
				if (StringUtils.isNotBlank(unitStr)) {
					Unit unit = unitsService.findById(NumberUtils.toInt(unitStr));
					if (unit != null && !unit.isDeleted()) {
						team.setUnit(unit);
					} else {
						team.setUnit(null);
					}
				}
			} else {
				team.setUnit(null);
			}

			// A parent id that matches no team is ignored, so the team is created at the top
			// level.
			if (parentTeamId != null && parentTeamId > 0) {
				Team parentTeam = teamService.getByIdLighter(parentTeamId);
				if (parentTeam != null) {
					if (!parentTeam.getIsActive()) {
						addError("select_parent_team", i18n.getText("upraise.inactive.team.cant.be.parent.error"));
						setErrors();
						return null;
					}
					// A child with no unit inherits the parent's unit, and a child whose unit
					// differs from a parent that has a unit is rejected. For example, a child in
					// unit 3 under a parent in unit 5 fails, while a child with no unit under that
					// parent becomes unit 5. A parent with no unit accepts any child unit here.
					if (isSupportMultipleUnits()) {
						if (team.getUnit() == null) {
							team.setUnit(parentTeam.getUnit());
						} else if (parentTeam.getUnit() != null && team.getUnit().getId() != parentTeam.getUnit().getId()) {
							addError("select_parent_team", i18n.getText("upraise.parent.child.unit.error"));
							setErrors();
							return null;
						}
					}
					team.setParentTeam(parentTeam);
					team.setParentTeamId(parentTeam.getId());
				}
			}
			
			boolean invalidTeamLead = false;
			// The lead check runs only when groups are given. isTLExistsInGroups returns true when
			// the lead is in none of the listed groups.
			if (StringUtils.isNotBlank(jiraGroups)) {
				team.setJiraGroups(jiraGroups);
				invalidTeamLead = isTLExistsInGroups(team);
			}
			
			team.setName(title);
			team.setDescription(description);
			// Name and description are set even on this failure path, but nothing is persisted
			// there. The label parameters are not examined until both checks pass.
			if (invalidTeamLead || isTeamNameExists) {
				result.put("isTeamNameExists", isTeamNameExists);
				result.put("invalidTeamLead", invalidTeamLead);
				getHttpResponse().setStatus(400);
			} else {
				boolean showCreateLabelPermissionError = false;
				String labelId = getHttpRequest().getParameter("levelId");
				String labelName = getHttpRequest().getParameter("levelName");
				Label level = new Label();
				
				// A numeric levelId is reused only when its label exists and its name equals
				// levelName, ignoring case. Otherwise a new team-type label is created, named with
				// the levelId text. Creating it needs edit-any-team permission, and without that
				// permission the request still fails with 400. A blank levelId leaves the team
				// without a level.
				if (!StringUtils.isEmpty(labelId)) {
					if (NumberUtils.isNumber(labelId)) {
						level = labelService
								.findById(Long.parseLong(labelId));
						if (level == null || !level.getName().equalsIgnoreCase(labelName)) {
							level = new Label();
							level.setName(labelId);
							level.setType(Constants.LABEL_FOR_TEAM);
							if(CompanyDirectoryPermission.hasEditTeamForAny(loggedIn)) {
								level = labelService.createLabel(level);
							}else {
								showCreateLabelPermissionError = true;
							}
						}
					} else {
						level = new Label();
						level.setName(labelId);
						level.setType(Constants.LABEL_FOR_TEAM);
						if(CompanyDirectoryPermission.hasEditTeamForAny(loggedIn)) {
							level = labelService.createLabel(level);
						}else {
							showCreateLabelPermissionError = true;
						}
					}
					team.setLevel(level);		
				}
				if (showCreateLabelPermissionError) {
					result.put("errorMessages", i18n.getText("upraise.cant.edit.any.team.permission"));
					getHttpResponse().setStatus(400);
					getHttpResponse().setContentType("application/json");
					getHttpResponse().getWriter().print(result.toString());
					return null;
				}
				
				// This is the only persisting call. The response carries isTeamNameExists false
				// and a success message built from the team name.
				teamService.create(team);
				result.put("isTeamNameExists", isTeamNameExists);
				result.put("successMessage", i18n.getText("upraise.team.create.success", new Serializable[]{team.getName()}));
			}
		} catch (Exception e) {
			result.put("errorMessages", i18n.getText("upraise.team.create.error"));
			result.put("stackTrace", Util.getStackTraceString(e));
			getHttpResponse().setStatus(400);
		}
		getHttpResponse().setContentType("application/json");
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}

	
	/**
	 * Updates the team named by teamId, taking the same fields as doSaveTeam plus addedTeamMembers
	 * and deletedTeamMembers, which are comma-separated user ids. Some checks stop the request at
	 * once through setErrors. Others are only recorded with addError and stop it later at
	 * invalidInput: a lead who is not a member of an inactive team, a parent for an inactive team,
	 * and changed groups on an inactive team. A name clash, a circular parent and an invalid lead
	 * are reported as JSON flags with status 400.
	 */
	@RequiresXsrfCheck
	public String doUpdateTeam() throws Exception {
		JSONObject result = new JSONObject();

		try {
			String title = getHttpRequest().getParameter("title");
			String teamIdStr = getHttpRequest().getParameter("teamId");
			String description = getHttpRequest().getParameter("description");
			String parentTeamIdStr = getHttpRequest().getParameter(
					"parentTeamId");
			String teamLeadIdStr = getHttpRequest().getParameter("teamLeadId");
			String addedTeamMembersStr = getHttpRequest().getParameter(
					"addedTeamMembers");
			String deletedTeamMembersStr = getHttpRequest().getParameter(
					"deletedTeamMembers");
			String jiraGroups = getHttpRequest().getParameter("jiraGroups");

			// Without a teamId the handler works on a fresh, unsaved Team and skips the edit
			// permission check.
			Team team = new Team();

			Long teamId = null;

			ApplicationUser loggedInAppUser = getLoggedInUser();
			User loggedIn = userService.findByUsername(null,
					loggedInAppUser.getKey());
			
			
			if (teamIdStr != null && !teamIdStr.isEmpty()) {
				teamId = Long.parseLong(teamIdStr);
				team = teamService.getByIdLighter(teamId);
				if (!CompanyDirectoryPermission.hasEditTeamPermission(loggedIn,
						team)) {
					addErrorMessage(i18n.getText("upraise.cant.edit.team.permission"));
					setErrors();
					return null;
				}
			}
			
			// This is the same label resolution as in doSaveTeam, but it runs before the other
			// checks and the level is always assigned. As a result, a blank levelId sets an empty
			// new Label on the team.
			String labelId = getHttpRequest().getParameter("levelId");
			String labelName = getHttpRequest().getParameter("levelName");
			Label level = new Label();
			boolean showCreateLabelPermissionError = false;
			if (!StringUtils.isEmpty(labelId)) {
				if (NumberUtils.isNumber(labelId)) {
					level = labelService
							.findById(Long.parseLong(labelId));
					if (level == null || !level.getName().equalsIgnoreCase(labelName)) {
						level = new Label();
						level.setName(labelId);
						level.setType(Constants.LABEL_FOR_TEAM);
						if(CompanyDirectoryPermission.hasEditTeamForAny(loggedIn)) {
							level = labelService.createLabel(level);
						}else {
							showCreateLabelPermissionError = true;
						}
					}
				} else {
					level = new Label();
					level.setName(labelId);
					level.setType(Constants.LABEL_FOR_TEAM);
					if(CompanyDirectoryPermission.hasEditTeamForAny(loggedIn)) {
						level = labelService.createLabel(level);
					}else {
						showCreateLabelPermissionError = true;
					}
				}
			}
			if (showCreateLabelPermissionError) {
				addErrorMessage(i18n.getText("upraise.cant.edit.any.team.permission"));
				setErrors();
				return null;
			}
			team.setLevel(level);
			
			List<Team> allTeams = teamService.getAll(false, false);
			Boolean isTeamNameExists = false;
			
			// The team being edited is skipped, so keeping its own name is not a clash. The
			// comparison ignores case.
			for (Team tm : allTeams) {
				if (!tm.getId().equals(team.getId())) {
					if (tm.getName().toLowerCase().equals(title.toLowerCase())) {
						isTeamNameExists = true;
					}
				}
			}
			
			//Adding validation for Root team name, to verify with Team Name
			var rootTeamName = settingsService.get("organisation_name");
			if(rootTeamName != null && rootTeamName.toLowerCase().equals(title.toLowerCase())){
				isTeamNameExists = true;
			}

			Long parentTeamId = null;

			if (parentTeamIdStr != null && !parentTeamIdStr.isEmpty()) {
				parentTeamId = Long.parseLong(parentTeamIdStr);
			}

			Long teamLeadId = null;

			if (teamLeadIdStr != null && !teamLeadIdStr.isEmpty()) {
				teamLeadId = Long.parseLong(teamLeadIdStr);
			}

			// If the new lead is not already a member of this team and the team is inactive, an
			// error is recorded but the lead is still set. That recorded error stops the request
			// at invalidInput.
			if (teamLeadId != null && teamLeadId > 0) {
				User teamLeadUser = userService.findById(teamLeadId);
				if (teamLeadUser != null) {
					boolean exists = false;
					if (teamLeadUser.getTeams() != null && teamLeadUser.getTeams().size() > 0) {
						for (Team t : teamLeadUser.getTeams()) {
							if (t.getId().equals(team.getId())) {
								exists = true;
								break;
							}
						}
					}
					if (!exists && !team.getIsActive()) {
						addError("teamLeadEdit", i18n.getText("upraise.inactive.team.add.user.error", new Serializable[]{team.getName()}));
					}
					team.setTeamLead(teamLeadUser);
					team.setTeamLeadId(teamLeadUser.getId());
				}
			} else {
				// A missing or zero lead id clears the lead object.
				team.setTeamLead(null);
			}
			
			// When units are supported, the unit loaded with the team is kept. This handler reads
			// no unit from the request.
			if (!isSupportMultipleUnits()) {
				team.setUnit(null);
			}

			// An inactive team may not have a parent; this is recorded and checked later. An
			// active team may not get an inactive parent; this stops the request immediately.
			if (parentTeamId != null && parentTeamId > 0) {
				Team parentTeam = teamService.getByIdLighter(parentTeamId);
				if (parentTeam != null) {
					if (!team.getIsActive()) {
						addError("select_parent_team_edit", i18n.getText("upraise.inactive.team.cant.have.parent.error"));
					} else if (!parentTeam.getIsActive()) {
						addError("select_parent_team_edit", i18n.getText("upraise.inactive.team.cant.be.parent.error"));
						setErrors();
						return null;
					}
					// Unlike doSaveTeam, the units must match exactly: either child and parent
					// both have no unit, or both are in the same unit. For example, a child in
					// unit 3 under a parent with no unit is rejected here.
					if (isSupportMultipleUnits() && (team.getUnit() != null || parentTeam.getUnit() != null)) {
						boolean flag = false;
						if (team.getUnit() != null && parentTeam.getUnit() == null) {
							flag = true;
						} else if (parentTeam.getUnit() != null && team.getUnit() == null) {
							flag = true;
						} else if (team.getUnit() != null && parentTeam.getUnit() != null && team.getUnit().getId() != parentTeam.getUnit().getId()) {
							flag = true;
						}
						if (flag) {
							addError("select_parent_team_edit", i18n.getText("upraise.parent.child.unit.error"));
							setErrors();
							return null;
						}
					}
					team.setParentTeam(parentTeam);
					team.setParentTeamId(parentTeam.getId()); 
				}
			} else {
				// A missing or zero parentTeamId clears the parent object.
				team.setParentTeam(null);
			}
			
			// An inactive team may not have its Jira group list changed. The check is unordered:
			// the counts must match and each old name must appear in the new list. For example,
			// "a,b" to "b,a" passes, while "a,b" to "a,c" or to "a" fails. Going from blank to
			// non-blank, or the reverse, also fails.
			if (!team.getIsActive()) {
				boolean groupsChanged = false;
				if (StringUtils.isBlank(team.getJiraGroups())) {
					if (StringUtils.isNotBlank(jiraGroups)) {
						groupsChanged = true;
					}
				} else {
					if (StringUtils.isBlank(jiraGroups)) {
						groupsChanged = true;
					} else {
						String[] oldGroups = StringUtils.split(team.getJiraGroups(), ",");
						String[] newGroups = StringUtils.split(jiraGroups, ",");
						if (oldGroups.length != newGroups.length) {
							groupsChanged = true;
						} else {
							for (String og : oldGroups) {
								if (!Arrays.asList(newGroups).contains(og)) {
									groupsChanged = true;
									break;
								}
							}
						}
					}
				}
				if (groupsChanged) {
					addError("jiraGroupsEdit", i18n.getText("upraise.inactive.team.cant.change.jira.group.error"));
				} 
			}
			
			boolean invalidTeamLead = false;
			// Blank groups clear the team's group list. Non-blank groups replace it and trigger
			// the lead membership check.
			if (StringUtils.isNotBlank(jiraGroups)) {
				team.setJiraGroups(jiraGroups);
				invalidTeamLead = isTLExistsInGroups(team);
			} else {
				team.setJiraGroups(null);
			}
			
			// invalidInput reports the errors recorded with addError or addErrorMessage above.
			// Stopping here means no membership changes or update happen.
			if (invalidInput()) {
				setErrors();
				return null;
			}
			
			// Circularity is checked only for a saved team that has a parent. When
			// checkValidParent returns false, the result is reported as isCircular.
			Boolean isCircular = false;
			 if (team.getId() != null && team.getId() > 0
					 && team.getParentTeamId() != null && team.getParentTeamId() > 0) {
				boolean valid = teamService.checkValidParent(team.getId(), team.getParentTeamId());
				if (!valid) {
					isCircular = true;
				}
			} 
			
			if (!isCircular && !isTeamNameExists && !invalidTeamLead) {
				// Manual membership edits apply only to active teams without Jira groups. Each
				// entry is parsed with Long.valueOf, so "12,40" adds users 12 and 40. A
				// non-numeric entry throws into the catch block after the earlier entries have
				// already been applied.
				if (StringUtils.isBlank(team.getJiraGroups()) && team.getIsActive()) {
					if (StringUtils.isNotBlank(addedTeamMembersStr)) {
						List<String> numbers = Arrays
								.asList(addedTeamMembersStr.split(","));
						for (String number : numbers) {
							teamService.addTeamMember(team.getId(),
									Long.valueOf(number));
						}
					}
					if (StringUtils.isNotBlank(deletedTeamMembersStr)) {
						List<String> numbers = Arrays
								.asList(deletedTeamMembersStr.split(","));
						for (String number : numbers) {
							teamService.deleteteamMember(team.getId(),
									Long.valueOf(number));
						}
					}
				}

				// Name and description are copied only now, after the member changes, and then the
				// whole team is saved in one update.
				team.setName(title);
				team.setDescription(description);
				teamService.update(team);
				
				result.put("successMessage",  i18n.getText("upraise.team.update.success", new Serializable[]{team.getName()}));

			} else {
				result.put("isTeamNameExists", isTeamNameExists);
			 	result.put("isCircular", isCircular);
			 	result.put("invalidTeamLead", invalidTeamLead);
				getHttpResponse().setStatus(400);
			}
		} catch (Exception e) {
			result.put("errorMessages",
					i18n.getText("upraise.team.update.error"));
			result.put("stackTrace", Util.getStackTraceString(e));
			getHttpResponse().setStatus(400);
		}
		getHttpResponse().setContentType("application/json");
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}
	
	/**
	 * Returns true, meaning the lead is invalid, only when the team has a lead and a non-blank
	 * group list and the lead belongs to none of the listed groups. No lead, or no groups, gives
	 * false. The Jira user is looked up by key using the lead's username. Group names are split on
	 * commas without trimming, so "devs, qa" tests a group named " qa". With "devs,qa" and a lead
	 * only in qa, the loop stops at qa and the result is false.
	 */
	private boolean isTLExistsInGroups(Team team) {
		boolean invalidTeamLead = false;
		if (team.getTeamLead() != null && StringUtils.isNotBlank(team.getJiraGroups())) {
			ApplicationUser lead = userManager.getUserByKey(team.getTeamLead().getUsername());
			String[] groups = team.getJiraGroups().split(",");
			boolean found = false;
			for (String g : groups) {
				found = groupManager.isUserInGroup(lead, g);
				if (found) {
					break;
				}
			}
			if (!found) {
				invalidTeamLead = true;
			} 
			return invalidTeamLead;
		} else {
			return invalidTeamLead;
		}
	}
	

	/**
	 * Renames the organisation, which is stored as the organisation_name setting and which the
	 * other handlers treat as the root team's name. This needs edit-any-team permission. The name
	 * is rejected only when a team already has it, ignoring case, and the response always carries
	 * isTeamNameExists.
	 */
	@RequiresXsrfCheck
	public String doUpdateRootTeam() throws Exception {
		JSONObject result = new JSONObject();
		try{
			ApplicationUser loggedInAppUser = getLoggedInUser();
			User loggedIn = userService.findByUsername(null,
					loggedInAppUser.getKey());
			if (!CompanyDirectoryPermission.hasEditTeamForAny(loggedIn)) {
				result.put("errorMessages",
						i18n.getText("upraise.cant.edit.any.team.permission"));
				getHttpResponse().setStatus(400);
				getHttpResponse().setContentType("application/json");
				getHttpResponse().getWriter().print(result.toString());
				return null;
			}
			String teamName = getHttpRequest().getParameter("teamName");
			List<Team> allTeams = teamService.getAll(false, false);
			Boolean isTeamNameExists = false;
			
			for (Team tm : allTeams) {
				if (tm.getName().toLowerCase().equals(teamName.toLowerCase())) {
					isTeamNameExists = true;
				}
			}
			
			if(!isTeamNameExists){
				settingsService.put("organisation_name", teamName);
				result.put("isTeamNameExists", isTeamNameExists);
				result.put("successMessage",  i18n.getText("upraise.team.name.updated.success"));
			}else{
				result.put("isTeamNameExists", isTeamNameExists);
			}
		}catch (Exception e) {
			result.put("errorMessages",
					i18n.getText("upraise.team.name.updated.failure"));
			result.put("stackTrace", Util.getStackTraceString(e));
			getHttpResponse().setStatus(400);
		}
		getHttpResponse().setContentType("application/json");
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}
	

	/**
	 * Renders the team profile page. After the license and view permission checks, it optionally
	 * builds the previous/next navigator, picks the tab, loads the team from the ID parameter and
	 * derives display fields. Exceptions after the permission check are logged, and the profile
	 * view is still returned.
	 */
	public String doTeamProfile() throws Exception {
		// Check for valid license and redirect to invalid license page
		if (!licenseChecker
				.checkValidLicenseAndRedirect(getHttpResponse())) {
			return null;
		}
		
		ApplicationUser loggedInUser = getLoggedInUser();
		// The field is assigned rather than a local variable, so the view can read the acting user
		// through getLoggedIn.
		loggedIn = userService.findByUsername(null,
				loggedInUser.getKey());
		if (!CompanyDirectoryPermission.hasViewTeamPermission(loggedIn)) {
			setErrorMessage(i18n.getText("upraise.cant.view.team.permission"));
			return "unauthorisedaccess"; 
		}
		
		try {
			loggedInUserName = loggedInUser.getKey();
			
			String id = getHttpRequest().getParameter("ID");
			String tabStr = getHttpRequest().getParameter("tab");
			
			// With navigateTeams, the page is one step in a filtered team list. index is the
			// zero-based position of this team among totalTeams, and from/to bound the ids already
			// held in navigationTeams.
			boolean navigateTeams = Boolean.valueOf(getHttpRequest().getParameter("navigateTeams"));
			if(navigateTeams) {
				String teamnamesCsv = getHttpRequest().getParameter("teamnames");
				String teamleadsCsv = getHttpRequest().getParameter("teamLeads");
				String parentsCsv = getHttpRequest().getParameter("parents");
				String levelsCsv = getHttpRequest().getParameter("levels");
				String unitsCsv = getHttpRequest().getParameter("units");
				int status = NumberUtils.toInt(getHttpRequest().getParameter("status"), 1);
				
				int index = NumberUtils.toInt(getHttpRequest().getParameter("index"));
				int totalTeams = NumberUtils.toInt(getHttpRequest().getParameter("totalTeams"));
				
				int page = 0;
				int pageSize = 10;
				
				TeamFilter teamFilter = new TeamFilter(page, pageSize, teamnamesCsv, teamleadsCsv, parentsCsv, levelsCsv);
				teamFilter.setStatus(status);
				teamFilter.setTotalRows(totalTeams);
				teamFilter.setTeamProfilePage(true);
				teamFilter.setUnits(Util.splitToInt(unitsCsv, ","));
				
				String navigationTeams = getHttpRequest().getParameter("navigationTeams");
				int from = NumberUtils.toInt(getHttpRequest().getParameter("from"));
				int to = NumberUtils.toInt(getHttpRequest().getParameter("to"));
				// Last valid position, or 0 when the list is empty.
				int endIndex = (totalTeams==0)?0:totalTeams-1;
				String previous = null;
				String next = null;
				List<String> teamList = new ArrayList<String>();
				
				if(StringUtils.isNotBlank(navigationTeams)) {
					String[] teams = navigationTeams.split(",");
					teamList.addAll(Arrays.asList(teams));
				
					// Reaching the first held id at a position above 0 fetches up to ten earlier
					// ids and prepends them. For example, index 15 equal to from gives from 5 and
					// a filter start of 4. Index 4 gives from 0, a start of -1 and a page size of
					// 4.
					if(index > 0 && index == from) {
						from = ((index - teamFilter.getPageSize())<0)?0:(index - teamFilter.getPageSize());
						teamFilter.setFrom(from-1);
						
						if((index - teamFilter.getPageSize())<0) {
							teamFilter.setPageSize(index);
						}
						
						List<String> prevTeams = teamService.getNavigationTeam(teamFilter);
						teamList.addAll(0, prevTeams);
					}
					
					// Reaching the last held id before the end of the list fetches the next page,
					// starting at index+1, and appends it. For example, with totalTeams 30, index
					// 25 equal to to gives to 29 and a start of 26.
					if(index < endIndex && index == to) {
						to = ((index + teamFilter.getPageSize())>endIndex)?endIndex:(index + teamFilter.getPageSize());
						teamFilter.setFrom(index+1);
						List<String> nextTeams = teamService.getNavigationTeam(teamFilter);
						teamList.addAll(nextTeams);
					}
					
				}else{
					
					// With no window yet, up to 21 ids around index are fetched, and the window is
					// shifted right when it hits the start. For example, index 3 of 50 gives from
					// 0 and to 13, then 13 + 7 = 20, so ids 0 to 20 are requested with a page size
					// of 21.
					if(totalTeams >= 1){
						from = ((index - teamFilter.getPageSize())<0)?0:(index - teamFilter.getPageSize());
						to = ((index + teamFilter.getPageSize())>endIndex)?endIndex:(index + teamFilter.getPageSize());
						if(from == 0 && to != endIndex ){
							int temp = Math.abs(index - teamFilter.getPageSize());
							to = ((to + temp)>endIndex)?endIndex:(to + temp);
						}
						teamFilter.setPageSize(21);
						teamFilter.setFrom(from);
						teamList = teamService.getNavigationTeam(teamFilter);
					}
				}
				
				// The bounds stored here become part of the filter that the view reads through
				// getTeamFilter.
				teamFilter.setFrom(from);
				teamFilter.setTo(to);
				
				// The neighbours come from the position of the requested id in the window. An id
				// that is not in the window, or one at either edge, gets no previous or next link.
				int i = teamList.indexOf(id);
				if(i > 0)
					previous = teamList.get(i-1);
				if(i >= 0 && i < teamList.size()-1)
					next = teamList.get(i+1);
					
				// prevIndex, nextIndex and rank are derived from index alone, whether or not a
				// neighbour id was found.
				Map<String, Object> context = new HashMap<>();
				context.put("previous", previous);
				context.put("next", next);
				context.put("prevIndex", index-1);
				context.put("nextIndex", index+1);
				context.put("rank", index+1);
				context.put("totalRows", totalTeams);
				context.put("isResponsePage", "false");
				
				StringWriter htmlWriter = new StringWriter();
				templateRenderer.render("/templates/upraise/common/navigator.vm", context, htmlWriter);
				
				setReportHtml(htmlWriter.toString());
				setNavigationTeams(Util.joinList(teamList, ","));
				setTeamFilter(teamFilter);
			}
			
			// A missing or non-numeric tab parses to 0. Any value of 2 or more falls back to the
			// team tab constant, while negative values pass through unchanged.
			int tab = NumberUtils.toInt(tabStr);
			if (tab < 2) {
				setProfileTab(tab);
			} else {
				setProfileTab(Constants.TEAM_PROFILE_TEAM_TAB);
			}
			
			// A blank ID leaves team as it was: null, unless it was set through setTeam.
			if (!StringUtils.isBlank(id)) {
				long teamId = NumberUtils.toLong(id);
				team = teamService.get(teamId);
			}
			
			// Deleted teams are treated as missing.
			if (team == null || team.getIsDeleted()) {
				return "teamdoesnotexist";
			}
			
			setInitials("");
			
			// Initials are the first letters of the first two space-separated words, upper-cased:
			// "platform core team" gives "PC" and "ops" gives "O". StringUtils.split drops empty
			// tokens, so repeated spaces do not produce empty words.
			String[] temp = StringUtils.split(team.getName(), ' ');
			int length = (temp.length > 2) ? 2 : temp.length;
			
			for (int i = 0; i < length; i++) {
				setInitials(getInitials() + temp[i].charAt(0));
			}
			
			setInitials(getInitials().toUpperCase());

			// The lead is filled in with Jira user details, looked up on behalf of the logged-in
			// user.
			if (team.getTeamLead() != null) {
				team.getTeamLead().setUserDetails(userService
						.findJiraUser(loggedInUser, team.getTeamLead().getUsername()));
			}

			int largeSize = Avatar.Size.LARGE.getPixels();
			setSS_AVATAR_KEY(largeSize + "x" + largeSize);

		} catch (Exception e) {
			log.error("Error in doTeamProfile", e);
		}
		return "teamprofilemainpage";
	}
	

	/**
	 * Answers {"exists": true|false} for teamId and userId. Missing or non-numeric ids become 0. A
	 * service failure is logged and answered with an empty JSON object, with no error status.
	 */
	public String doTeamMemberExists() throws IOException {
		String teamIdStr = getHttpRequest().getParameter("teamId");
		String userIdStr = getHttpRequest().getParameter("userId");
		Long teamId = NumberUtils.toLong(teamIdStr);
		Long userId = NumberUtils.toLong(userIdStr);
		boolean exists = false;
		JSONObject result = new JSONObject();
		try {
			exists = teamService.checkTeamMemberExists(teamId, userId);
			result.put("exists", exists);
		} catch (Exception e) {
			log.error("Exception checking team member " + userId + " in team " + teamId, e);
		}
		getHttpResponse().setContentType("application/json");
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}
	
	/**
	 * Returns a JSON array of the team objects that match the filter. The defaults are page 1,
	 * pageSize 25 and status 1. teamsWithoutType is honoured only when team types are enabled as
	 * an objective level. On failure the error is logged and whatever was added so far is written,
	 * with no error status.
	 */
	public String doSuggestTeams() throws Exception {
		getHttpResponse().setContentType("application/json");
		
		ObjectMapper mapper = new ObjectMapper();
		JsonNodeFactory jsonNodeFactory = mapper.getNodeFactory();
		ArrayNode result = jsonNodeFactory.arrayNode();

		HttpServletRequest request = getHttpRequest();
		
		try {
			int page = NumberUtils.toInt(request.getParameter("page"), 1);
			int pageSize = NumberUtils.toInt(request.getParameter("pageSize"), 25);
			String teamsCsv = request.getParameter("teams");
			String teamLeadsCsv = request.getParameter("teamleads");
			String parentsCsv = request.getParameter("parents");
			String levelsCsv = request.getParameter("levels");
			String searchBy = request.getParameter("searchBy");
			String teamsWithoutType = request.getParameter("teamsWithoutType");
			int status = NumberUtils.toInt(request.getParameter("status"), 1);
			String unitsCsv = request.getParameter("units");
			boolean checkUnit = Boolean.valueOf(request.getParameter("checkUnit"));

			TeamFilter teamFilter = new TeamFilter(page, pageSize, teamsCsv, teamLeadsCsv, parentsCsv, levelsCsv);
			teamFilter.setSearchBy(searchBy);
			teamFilter.setStatus(status);
			teamFilter.setTeamsWithoutType(Boolean.valueOf(teamsWithoutType) && isTeamTypeAsObjLevelEnabled());
			teamFilter.setUnits(Util.splitToInt(unitsCsv, ","));
			teamFilter.setCheckUnit(checkUnit);

			UpraiseSearchResults<Team> searchResults = teamService.findTeams(teamFilter);
			for (Team team : searchResults.getResults()) {
				result.add(team.toJsonObject());
			}
		} catch (Exception e) {
			log.error("Exception in doSuggestTeams", e);
		}
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}
	
	/**
	 * Activates or deactivates a team. isActive is true only for the text "true" in any case, so a
	 * missing parameter means deactivate. The structural checks run before the permission check,
	 * and the permission required in both directions is the delete-team permission.
	 */
	@RequiresXsrfCheck
	public String doUpdateTeamStatus() throws Exception {
		getHttpResponse().setContentType("application/json");

		long teamId = NumberUtils.toLong(getHttpRequest().getParameter("teamId"));
		boolean isActive = Boolean.valueOf(getHttpRequest().getParameter("isActive"));

		Team team = teamService.getByIdLighter(teamId);
		if (team == null || team.getIsDeleted()) {
			addErrorMessage(i18n.getText("upraise.team.update.error"));
			setErrors();
			return null;
		}
		
		// Only top-level teams may be deactivated, and only when countTeams for the team returns
		// zero. A team with a parent is refused outright.
		if (!isActive) { 
			if (team.getParentTeamId() != null && team.getParentTeamId() > 0) {
				addErrorMessage(i18n.getText("upraise.team.inactive.has.parent.error"));
			} else {
				int children = teamService.countTeams(teamId);
				if (children > 0) { 
					addErrorMessage(i18n.getText("upraise.team.inactive.has.child.error"));
				}
			}
			
			if (invalidInput()) {
				setErrors();
				return null;
			}
		}

		JSONObject result = new JSONObject();
		
		try {

			ApplicationUser loggedInAppUser = getLoggedInUser();
			User loggedIn = userService.findByUsername(null, loggedInAppUser.getKey());
			
			if (!CompanyDirectoryPermission.hasDeleteTeamPermission(loggedIn, team)) {
				// Errors here are a JSON array, unlike the single string used by doSaveTeam and
				// doUpdateRootTeam.
				JSONArray errors = new JSONArray();
				
				errors.put(
						!isActive ? i18n.getText("upraise.cant.mark.inactive.team.permission") : i18n.getText("upraise.cant.mark.active.team.permission")
				);
				result.put("errorMessages", errors);
				getHttpResponse().setStatus(400);
			} else {
				teamService.updateIsActiveFlag(teamId, isActive);
				result.put("successMessage",  i18n.getText("upraise.team.update.success", new Serializable[]{team.getName()}));
			}
		} catch (Exception e) {
			JSONArray errors = new JSONArray();
			errors.put(i18n.getText("upraise.team.update.error"));
			result.put("errorMessages", errors);
			result.put("stackTrace", Util.getStackTraceString(e));
			getHttpResponse().setStatus(400);
		}
		
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}
	
	/**
	 * Moves a top-level team into the unit given by unitId, or out of any unit when unitId is
	 * blank. The checks run in this order: deleted unit, edit permission, missing or deleted team,
	 * team has a parent, then objectives, but only if the unit actually changes.
	 */
	@RequiresXsrfCheck
	public String doAddTeamToUnit() throws Exception {
		getHttpResponse().setContentType("application/json");

		JSONObject result = new JSONObject();
		
		try {
			
			Integer unitId = null;
			String unitStr = getHttpRequest().getParameter("unitId");
			if (StringUtils.isNotBlank(unitStr)) {
				// A non-numeric unitId parses to 0. An id with no unit behind it is not rejected
				// by the deleted-unit check.
				unitId = NumberUtils.toInt(unitStr);
			}
			Unit unit = unitId != null ? unitsService.findById(unitId.intValue()) : null;
			
			if (unit != null && unit.isDeleted()) {
				
				addError("unit", i18n.getText("upraise.deleted.unit.add.team.error"));
				setErrors();
				return null;
			}

			long teamId = NumberUtils.toLong(getHttpRequest().getParameter("teamId"));
			
			Team team = teamService.getByIdLighter(teamId);
			// The current unit id is captured here so the change test below can compare it with
			// the requested one.
			Integer teamUnitId = team != null && team.getUnit() != null ? Integer.valueOf(team.getUnit().getId()) : null;
			
			ApplicationUser loggedInAppUser = getLoggedInUser();
			User loggedIn = userService.findByUsername(null, loggedInAppUser.getKey());
			
			if (!CompanyDirectoryPermission.hasEditTeamPermission(loggedIn, team)) {
				addErrorMessage(i18n.getText("upraise.cant.edit.team.permission"));
				setErrors();
				return null;
			}
			
			if (team == null || team.getIsDeleted()) {
				addErrorMessage(i18n.getText("upraise.team.update.error"));
				setErrors();
				return null;
			}
			
			if (team.getParentTeamId() != null) {
				addErrorMessage(i18n.getText("upraise.add.team.to.unit.not.parent.error"));
				setErrors();
				return null;
			}
			
			
			// A change means exactly one side is null, or both are set and differ. For example, a
			// team in unit 2 with unitId 2 changes nothing but still reports success.
			if ((teamUnitId == null && unitId != null) || (teamUnitId != null && unitId == null) || 
					(teamUnitId != null && unitId != null && !teamUnitId.equals(unitId))) {
			
				boolean flag = false;
				
				// A team with no sub-teams is blocked by its own objectives. A team with sub-teams
				// is blocked when teamObjExistsForTeamHierarchy finds objectives anywhere in its
				// hierarchy.
				if (teamService.countTeams(Long.valueOf(teamId)) == 0) {
					if (teamService.getTeamObjectivesCount(teamId) > 0) {
						flag = true;
					}
				} else {
					if (teamService.teamObjExistsForTeamHierarchy(teamId)) {
						flag = true;
					}
				}
				
				if (flag) {
					addErrorMessage(i18n.getText("upraise.add.team.to.unit.team.obj.exists.error"));
					setErrors();
					return null;
				}
				
				teamService.addTeamToUnit(teamId, unitId);
			}
			
			result.put("successMessage",  i18n.getText("upraise.team.update.success", new Serializable[]{team.getName()}));
			
		} catch (Exception e) {
			JSONArray errors = new JSONArray();
			errors.put(i18n.getText("upraise.team.update.error"));
			result.put("errorMessages", errors);
			result.put("stackTrace", Util.getStackTraceString(e));
			getHttpResponse().setStatus(400);
		}
		
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

}

/*
 * Serves JSON for an interactive objective hierarchy tree (objectives, key results, linked Jira
 * issues, JQL links, units, teams and owners) and JSON-wrapped HTML fragments rendered from
 * Velocity templates for an OKR dashboard. Each tree endpoint calls buildObjectiveTreeFilter
 * before any node builder runs, because that call writes the current user into the instance fields
 * loggedInUser and loggedIn that the builders' permission checks and owner lookups read.
 * getChildren expands one level: a root with id 0 pulls hierarchy-view objectives, optionally
 * grouped under unit nodes, while a real objective yields its key results, issue and JQL links and
 * aligned child objectives. The OKR_HIERARCHY_VISIBILITY_ENABLED setting decides whether
 * objectives the user cannot view are dropped or shown as placeholder nodes. Dashboard endpoints
 * first return any checkLicense error, then resolve a stored filter view and render templates.
 */
package com.lantetia.upraise.jira.webwork.objectives;

import com.lantetia.upraise.jira.license.LicenseChecker;
import com.lantetia.upraise.jira.webwork.BaseRestService;
import com.lantetia.upraise.jira.webwork.admin.JsonObjectiveHierarchy;
import com.lantetia.upraise.models.common.StoredFilter;
import com.lantetia.upraise.models.common.Unit;
import com.lantetia.upraise.models.objectives.ConfidenceStatus;
import com.lantetia.upraise.models.objectives.KeyResults;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveCycle;
import com.lantetia.upraise.models.objectives.ObjectiveKeyResult;
import com.lantetia.upraise.models.objectives.ObjectiveLink;
import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.common.FilterService;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveCycleService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.lantetia.upraise.services.tx.units.UnitsService;
import com.lantetia.upraise.services.tx.user.TeamService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.utils.DateFormatter;
import com.lantetia.upraise.utils.JiraIssueProgressCalculator;
import com.lantetia.upraise.utils.TimeLogger;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.vos.ObjectiveSearchFilter;
import com.lantetia.upraise.vos.ObjectiveSearchResult;
import com.lantetia.upraise.vos.ObjectiveTreeSearchFilter;
import com.lantetia.upraise.vos.UserDetails;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource root for every endpoint below; each one answers GET, and most build their JSON body
 * themselves as a string rather than letting the framework serialise an entity.
 */
@Path("/objectives")
@Consumes({ "application/json" })
public class ObjectiveRestService extends BaseRestService {

	private final UserService userService;
	private final ObjectiveService objectiveService;
	private final ObjectiveCycleService objectiveCycleService;
	private final SettingsService settingsService;
	private final FilterService filterService;
	private final TeamService teamService;
	private final JiraAuthenticationContext jiraAuthContext;
	private final IssueLinkManager issueLinkManager;
	private final IssueManager issueManager;
	private final PermissionManager permissionManager;
	private final CustomFieldManager customFieldManager;
	private final UnitsService unitsService;
	private final LicenseChecker licenseChecker;
	private final TemplateRenderer templateRenderer;

	// Per-request user state kept on the instance: buildObjectiveTreeFilter,
	// getObjectiveTreeParent and getKrActionTreeData assign both fields, and setOwnerDetails,
	// getChildren, getJsonObjective and getUnitNodeAndChildren read them, so a node builder gives
	// user-specific results only after one of those assignments has run.
	private ApplicationUser loggedInUser;
	// Plugin-side user record found by the Jira user key; it is what hasViewObjectivePermission,
	// canUserEditObjective, canUserCheckinProgress and countObjectiveChildren receive.
	private User loggedIn;
	private final I18nResolver i18n;

	private static final Logger log = LoggerFactory.getLogger(ObjectiveRestService.class);

	// Only stores the injected services and Jira managers; no lookups happen at construction time.
	public ObjectiveRestService(final UserService userService, final TeamService teamService,
			final SettingsService settingsService, final ObjectiveService objectiveService,
			final ObjectiveCycleService objectiveCycleService, final FilterService filterService,
			final JiraAuthenticationContext jiraAuthContext, final I18nResolver i18n,
			IssueLinkManager issueLinkManager, IssueManager issueManager, PermissionManager permissionManager,
			CustomFieldManager customFieldManager, UnitsService unitsService, LicenseChecker licenseChecker,
			TemplateRenderer templateRenderer) {
		this.userService = userService;
		this.objectiveService = objectiveService;
		this.objectiveCycleService = objectiveCycleService;
		this.jiraAuthContext = jiraAuthContext;
		this.i18n = i18n;
		this.settingsService = settingsService;
		this.filterService = filterService;
		this.issueLinkManager = issueLinkManager;
		this.issueManager = issueManager;
		this.permissionManager = permissionManager;
		this.teamService = teamService;
		this.customFieldManager = customFieldManager;
		this.unitsService = unitsService;
		this.licenseChecker = licenseChecker;
		this.templateRenderer = templateRenderer;
	}

	// Returns the node one level above the given objective: its parent objective, or the company
	// root node when it has no parent. NumberUtils.toLong yields 0 for missing or non-numeric
	// text, so "abc" and "0" both end in 400, as does an unknown id.
	@GET
	@Path("/obj-tree-parent/{objectiveId}")
	@Produces({ "application/json" })
	public Response getObjectiveTreeParent(@PathParam("objectiveId") String objectiveIdStr,
			@Context HttpServletRequest request) {

		TimeLogger.logEntry("ObjectiveRestService.getObjectiveTreeParent");
		long objId = NumberUtils.toLong(objectiveIdStr);
		if (objId == 0) {
			return Response.status(Status.BAD_REQUEST).build();
		}
		Objective objective = objectiveService.retrieveHierarchyObjective(objId, true, false, false, false);
		if (objective == null) {
			return Response.status(Status.BAD_REQUEST).build();
		}
		// Called for its side effects as well as the filter: it sets loggedIn, which the
		// permission checks below use, and saves the filter as the user's default.
		ObjectiveTreeSearchFilter filter = buildObjectiveTreeFilter(request);
		JsonObjectiveHierarchy ele = new JsonObjectiveHierarchy();
		// Hierarchy Visibility
		if (objective.getParentObjective() == null) {
			// A top-level objective is accepted only when its type is 1; any other type returns
			// 400 instead of the company node.
			if (objective.getType() != 1) {
				return Response.status(Status.BAD_REQUEST).build();
			}
			ele = getCompanyNameNode();	
		} else {
			// Re-reads the same user values buildObjectiveTreeFilter already stored in these
			// fields.
			loggedInUser = jiraAuthContext.getLoggedInUser();
			loggedIn = userService.findByUsername(null, loggedInUser.getKey());
			// Boolean.valueOf returns true only for the text "true" ignoring case, so a missing
			// setting turns visibility filtering off.
			boolean okrHierarchyVisibilityEnabled = Boolean
					.valueOf(settingsService.get("OKR_HIERARCHY_VISIBILITY_ENABLED"));
			// Permission is checked on the parent, since the parent is the node being returned.
			Boolean hsUserAccess = (objective != null) ? objective.getParentObjective().hasViewObjectivePermission(loggedIn) : false;
			// When filtering is on and the user cannot view the parent, ele stays an empty node
			// and is still sent with 200.
			if (okrHierarchyVisibilityEnabled == false || hsUserAccess == true) {
				boolean isEditPermission = objective.getParentObjective().canUserEditObjective(loggedIn);
				ele = getJsonObjective(objective.getParentObjective(), filter.isShowOkr(), filter.getCycleIds(),
						hsUserAccess, isEditPermission);
			}
		}
		Gson gson = new Gson();
		String result = gson.toJson(ele);
		Response response = Response.ok().entity(result).build();
		TimeLogger.logExit("ObjectiveRestService.getObjectiveTreeParent");
		// Timing is closed before the averages are printed so this call is included in them.
		TimeLogger.printAverage();
		return response;
	}

	// Returns a parent node whose children are the siblings on one side of objectiveId: the ones
	// sorted before it when direction is "left", otherwise the ones after it. The parent is the
	// real parent objective, or a root with id 0 for top-level, owner and team searches.
	@GET
	@Path("/obj-tree-siblings/{objectiveId}")
	@Produces({ "application/json" })
	public Response getObjectiveTreeSiblings(@PathParam("objectiveId") String objectiveIdStr,
			@Context HttpServletRequest request) {
		TimeLogger.logEntry("ObjectiveRestService.getObjectiveTreeSiblings");
		long objId = NumberUtils.toLong(objectiveIdStr);

		if (objId == 0) {
			return Response.status(Status.BAD_REQUEST).build();
		}

		ObjectiveTreeSearchFilter filter = buildObjectiveTreeFilter(request);
		// A null result means the objective has no parent (or does not exist); the direct lookup
		// below tells those two cases apart.
		Objective root = objectiveService.retrieveHierarchyObjectiveParent(objId, false, true, filter.isShowOkr(),
				filter.isShowActions());

		Objective objective = null;
		if (root == null) {
			objective = objectiveService.retrieveHierarchyObjective(objId, false, false, false, false);
			if (objective == null) {
				return Response.status(Status.BAD_REQUEST).build();
			}
		}

		String direction = request.getParameter("direction");
		JsonObjectiveHierarchy ele = new JsonObjectiveHierarchy();
		boolean okrHierarchyVisibilityEnabled = Boolean
				.valueOf(settingsService.get("OKR_HIERARCHY_VISIBILITY_ENABLED"));
		// Owner and team searches ignore the real parent and use a root with id 0, so getChildren
		// queries hierarchy-view objectives for the owner or team instead of direct children.
		if ("owner".equals(filter.getSearchBy()) && StringUtils.isNotBlank(filter.getOwner())) {
			root = new Objective();
			root.setID(0l);
			ele.setId(0l);
		} else if ("team".equals(filter.getSearchBy()) && filter.getTeamId() > 0) {
			root = new Objective();
			root.setID(0l);
			ele.setId(0l);
		} else if (filter.getObjectiveId() > 0) {
			// The focused objective of the current tree search is the one being expanded.
			if (filter.getObjectiveId() == objId) {
				// Parent of Objective with Id = objectiveId
				if (root == null) {
					// As in getObjectiveTreeParent, only a top-level objective of type 1 may hang
					// under the company node.
					if (objective.getType() != 1) {
						return Response.status(Status.BAD_REQUEST).build();
					}
					root = new Objective();
					root.setID(0l);
					ele = getCompanyNameNode();	
				} else {
					// loggedIn here is the value buildObjectiveTreeFilter set at the start of this
					// request.
					Boolean hsUserAccess = (root != null) ? root.hasViewObjectivePermission(loggedIn) : false;
					if (okrHierarchyVisibilityEnabled == false || hsUserAccess == true) {
						boolean isEditPermission = root.canUserEditObjective(loggedIn);
						ele = getJsonObjective(root, filter.isShowOkr(), filter.getCycleIds(), hsUserAccess,
								isEditPermission);
					}
				}
			} else {
				// Parent of the Siblings of Objective with Id = objectiveId
				if (root == null) {
					// A non-focused objective must have a real parent to list siblings under;
					// without one the request is rejected.
					return Response.status(Status.BAD_REQUEST).build();
				}
				Boolean hsUserAccess = (root != null) ? root.hasViewObjectivePermission(loggedIn) : false;
				if (okrHierarchyVisibilityEnabled == false || hsUserAccess == true) {
					boolean isEditPermission = root.canUserEditObjective(loggedIn);
					ele = getJsonObjective(root, filter.isShowOkr(), filter.getCycleIds(), hsUserAccess,
							isEditPermission);
				}
			}
		} else {
			// Parent of High Level Siblings of Objective with Id = objectiveId
			if (root == null) {
				// No objective search entity: top-level objectives share the company node, again
				// only for type 1.
				if (objective.getType() != 1) {
					return Response.status(Status.BAD_REQUEST).build();
				}
				root = new Objective();
				root.setID(0l);
				ele = getCompanyNameNode();	
			} else {
				Boolean hsUserAccess = (root != null) ? root.hasViewObjectivePermission(loggedIn) : false;
				if (okrHierarchyVisibilityEnabled == false || hsUserAccess == true) {
					boolean isEditPermission = root.canUserEditObjective(loggedIn);
					ele = getJsonObjective(root, filter.isShowOkr(), filter.getCycleIds(), hsUserAccess,
							isEditPermission);
				}
			}
		}
		// The objective id and direction reach findHierarchyViewObjectives only for a root with id
		// 0; for a real parent they are ignored and every direct child is returned.
		List<JsonObjectiveHierarchy> lst = getChildren(root, filter, objId, direction);
		// Sorting before the index scan makes "left" and "right" refer to display order, not
		// retrieval order.
		Collections.sort(lst);

		if (lst.size() == 0) {
			// No children at all: the node is marked with relationship "110" and gets an empty
			// child list.
			ele.setRelationship("110");
		} else if (root != null) {
			// Finds the position of objId in the sorted list. Example: ids [5, 9, 12] and objId 9
			// give index 1; "left" keeps [5] and any other direction keeps [12]. If objId is
			// absent, index ends at the list size, so "left" keeps everything and the other
			// direction returns 400.
			int index = 0;
			for (JsonObjectiveHierarchy node : lst) {
				if (node.getId().longValue() == objId) {
					break;
				}
				index++;
			}
			if ("left".equals(direction)) {
				// Nothing lies to the left of the first child, so index 0 is rejected.
				if (index <= 0) {
					return Response.status(Status.BAD_REQUEST).build();
				}
				lst = lst.subList(0, index);
			} else {
				// The last child has nothing to its right, so that request is rejected too.
				if (index >= lst.size() - 1) {
					return Response.status(Status.BAD_REQUEST).build();
				}
				lst = lst.subList(index + 1, lst.size());
			}
		}
		ele.setChildren(lst);
		// The child count reflects the trimmed sibling list, not the parent's full child count.
		ele.setChildCount(lst.size());

		Gson gson = new Gson();
		String result = gson.toJson(ele);
		Response response = Response.ok().entity(result).build();
		TimeLogger.logExit("ObjectiveRestService.getObjectiveTreeSiblings");
		TimeLogger.printAverage();
		return response;
	}

	// Returns a key result node with its issue links (type 7) and JQL links (type 8) as sorted
	// children. When showActions is false, no lookup is made and an empty node is returned with
	// 200.
	@GET
	@Path("/kr-actions/{krId}")
	@Produces({ "application/json" })
	public Response getKrActionTreeData(@PathParam("krId") String krIdStr, @Context HttpServletRequest request) {

		TimeLogger.logEntry("ObjectiveRestService.getKrActionTreeData");
		long krId = NumberUtils.toLong(krIdStr);

		boolean showActions = Boolean.parseBoolean(request.getParameter("showActions"));
		boolean showContainedIssues = Boolean.parseBoolean(request.getParameter("showContainedIssues"));
		boolean showSubTasks = Boolean.parseBoolean(request.getParameter("showSubTasks"));

		JsonObjectiveHierarchy ele = new JsonObjectiveHierarchy();
		if (showActions) {
			ObjectiveKeyResult kr = objectiveService.retrieveObjectiveKeyResult(krId);
			loggedInUser = jiraAuthContext.getLoggedInUser();
			loggedIn = userService.findByUsername(null, loggedInUser.getKey());
			// A key result whose objective the user cannot view is treated as missing, so
			// getKrNode returns an empty node and no children are added.
			if (kr != null && !kr.getObjective().hasViewObjectivePermission(loggedIn)) {
				kr = null;
			}
			ele = getKrNode(kr, showActions);
			if (kr != null && kr.getKrIssueLinksCount() > 0) {
				List<JsonObjectiveHierarchy> children = new ArrayList<JsonObjectiveHierarchy>();
				for (ObjectiveLink link : kr.getKrIssueLinks()) {
					// Link types other than 7 and 8 are skipped.
					if (link.getLinkType() == 7) {
						children.add(getIssueLinkNode(link, 7, showContainedIssues, showSubTasks));
					} else if (link.getLinkType() == 8) {
						JsonObjectiveHierarchy el = getJQLNode(link, 8);
						children.add(el);
					}
				}
				Collections.sort(children);
				ele.setChildren(children);
			}
		}
		Gson gson = new Gson();
		String result = gson.toJson(ele);
		Response response = Response.ok().entity(result).build();
		TimeLogger.logExit("ObjectiveRestService.getKrActionTreeData");
		TimeLogger.printAverage();
		return response;
	}

	// Returns a Jira issue node with its child issues. With a positive linkId, the node is built
	// from the stored objective link; otherwise it is built from the issue key in the path.
	// linkType defaults to 7 when it is missing or not numeric.
	@GET
	@Path("/jira-issues/{issueKey}")
	@Produces({ "application/json" })
	public Response getJiraIssueTreeData(@PathParam("issueKey") String issueKey, @Context HttpServletRequest request) {
		TimeLogger.logEntry("ObjectiveRestService.getJiraIssueTreeData");
		int linkType = NumberUtils.toInt(request.getParameter("linkType"), 7);
		long linkId = NumberUtils.toLong(request.getParameter("linkId"));
		boolean showContainedIssues = Boolean.parseBoolean(request.getParameter("showContainedIssues"));
		boolean showSubTasks = Boolean.parseBoolean(request.getParameter("showSubTasks"));
		JsonObjectiveHierarchy ele = new JsonObjectiveHierarchy();
		if (linkId > 0) {
			// An unknown link id leaves ele empty and still answers 200.
			ObjectiveLink link = objectiveService.retrieveObjectiveLink(linkId);
			if (link != null) {
				// getIssueLinkNode casts the source to Objective for link type 1 and to
				// ObjectiveKeyResult otherwise, so the matching object must be attached before it
				// runs.
				if (linkType == 1) {
					link.setSourceObject(objectiveService.retrieveObjectiveWithoutLinks(link.getSourceId()));
				} else {
					link.setSourceObject(objectiveService.retrieveObjectiveKeyResult(link.getSourceId()));
				}
				link.setLinkedObject(issueManager.getIssueObject(link.getLinkedId()));
				ele = getIssueLinkNode(link, linkType, showContainedIssues, showSubTasks);
				// Children are expanded only when getJiraIssueNode set a positive child count,
				// which requires the matching show flag and at least one child issue.
				if (ele.getChildCount() > 0) {
					MutableIssue issue = (MutableIssue) link.getLinkedObject();
					ele = setChildIssueNodes(issue, linkType, ele, showContainedIssues, showSubTasks);
				}
			}
		} else {
			// In key mode an unknown key gives 400, and the children are filled without a
			// child-count check.
			Issue issue = issueManager.getIssueByCurrentKey(issueKey);
			if (issue == null) {
				return Response.status(Status.BAD_REQUEST).build();
			}
			ele = getJiraIssueNode(issue, linkType, showContainedIssues, showSubTasks);
			ele = setChildIssueNodes(issue, linkType, ele, showContainedIssues, showSubTasks);
		}

		Gson gson = new Gson();
		String result = gson.toJson(ele);
		Response response = Response.ok().entity(result).build();
		TimeLogger.logExit("ObjectiveRestService.getJiraIssueTreeData");
		TimeLogger.printAverage();
		return response;
	}

	// Replaces ele's children with the issue's children: for an Epic, the destinations of outward
	// links named "Epic-Story Link"; for any other type, its sub-tasks. Each child is built by
	// getJiraIssueNode and flagged as a child issue node. The show flags only affect each child's
	// own child count, and ele's child count is left unchanged.
	private JsonObjectiveHierarchy setChildIssueNodes(Issue issue, int linkType, JsonObjectiveHierarchy ele,
			boolean showContainedIssues, boolean showSubTasks) {
		TimeLogger.logEntry("ObjectiveRestService.setChildIssueNodes");
		List<JsonObjectiveHierarchy> children = new ArrayList<JsonObjectiveHierarchy>();
		if ("Epic".equals(issue.getIssueType().getName())) {
			List<IssueLink> containedIssues = issueLinkManager.getOutwardLinks(issue.getId());
			for (IssueLink iLink : containedIssues) {
				if ("Epic-Story Link".equals(iLink.getIssueLinkType().getName())) {
					Issue child = iLink.getDestinationObject();
					JsonObjectiveHierarchy el = getJiraIssueNode(child, linkType, showContainedIssues, showSubTasks);
					el.setJiraIssueChildNode(true);
					children.add(el);
				}
			}
		} else {
			Collection<Issue> subTasks = issue.getSubTaskObjects();
			for (Issue subtask : subTasks) {
				JsonObjectiveHierarchy el = getJiraIssueNode(subtask, linkType, showContainedIssues, showSubTasks);
				el.setJiraIssueChildNode(true);
				children.add(el);
			}
		}
		Collections.sort(children);
		ele.setChildren(children);
		TimeLogger.logExit("ObjectiveRestService.setChildIssueNodes");
		return ele;
	}

	// The four obj-tree-data endpoints differ only in the searchBy value passed to
	// getObjectiveTreeResponse, which decides how the path value is read.
	@GET
	@Path("/obj-tree-data/team/{teamId}")
	@Produces({ "application/json" })
	public Response getTeamObjectiveTreeData(@PathParam("teamId") String teamIdStr,
			@Context HttpServletRequest request) {
		return getObjectiveTreeResponse("team", teamIdStr, request);
	}

	@GET
	@Path("/obj-tree-data/unit/{unitId}")
	@Produces({ "application/json" })
	public Response getUnitObjectiveTreeData(@PathParam("unitId") String unitIdStr,
			@Context HttpServletRequest request) {
		return getObjectiveTreeResponse("unit", unitIdStr, request);
	}

	@GET
	@Path("/obj-tree-data/owner/{owner}")
	@Produces({ "application/json" })
	public Response getOwnerObjectiveTreeData(@PathParam("owner") String owner, @Context HttpServletRequest request) {
		return getObjectiveTreeResponse("owner", owner, request);
	}

	@GET
	@Path("/obj-tree-data/{objectiveId}")
	@Produces({ "application/json" })
	public Response getObjectiveTreeData(@PathParam("objectiveId") String objectiveIdStr,
			@Context HttpServletRequest request) {
		return getObjectiveTreeResponse("objective", objectiveIdStr, request);
	}

	// Builds the root node named by searchBy, then its sorted children from getChildren. searchBy
	// comes from the endpoint path and is separate from the searchBy query parameter that
	// buildObjectiveTreeFilter reads. Invalid or unknown team, unit and owner values give 400; an
	// objective id of 0 gives the company node.
	private Response getObjectiveTreeResponse(String searchBy, String pathParam, HttpServletRequest request) {
		TimeLogger.logEntry("ObjectiveRestService.getObjectiveTreeResponse");
		// Must run first: it sets loggedIn, which the permission checks in this method and in
		// getChildren use.
		ObjectiveTreeSearchFilter filter = buildObjectiveTreeFilter(request);
		Objective rootObjective = null;
		JsonObjectiveHierarchy ele = new JsonObjectiveHierarchy();

		if ("team".equals(searchBy)) {
			long teamId = NumberUtils.toLong(pathParam);
			if (teamId <= 0) {
				return Response.status(Status.BAD_REQUEST).build();
			}
			Team team = teamService.getByIdLighter(teamId);
			if (team == null) {
				return Response.status(Status.BAD_REQUEST).build();
			}
			rootObjective = new Objective();
			rootObjective.setID(0l);
			// An inactive team's title gets the localised inactive text in parentheses, e.g.
			// "Sales (Inactive)".
			ele.setTitle(team.getName() + ((team.getIsActive()) ? "" : (" (" + i18n.getText("upraise.inactive.text") + ")")));
			ele.setId(0l);
			ele.setRelationship("001");
		} else if ("unit".equals(searchBy)) {
			int unitId = NumberUtils.toInt(pathParam);
			if (unitId <= 0) {
				return Response.status(Status.BAD_REQUEST).build();
			}
			Unit unit = unitsService.findById(unitId);
			if (unit == null) {
				return Response.status(Status.BAD_REQUEST).build();
			}
			rootObjective = new Objective();
			rootObjective.setID(0l);
			ele.setTitle(unit.getName());
			ele.setId(0l);
			ele.setRelationship("001");
		} else if ("owner".equals(searchBy)) {
			if (StringUtils.isBlank(pathParam)) {
				return Response.status(Status.BAD_REQUEST).build();
			}
			// The owner path value is a username; the same string is later passed to
			// setOwnerDetails for the avatar.
			User ownerUser = userService.findByUsername(null, pathParam);
			if (ownerUser == null) {
				return Response.status(Status.BAD_REQUEST).build();
			}
			rootObjective = new Objective();
			rootObjective.setID(0l);
			ele.setTitle(ownerUser.getFullName());
			ele = setOwnerDetails(ele, pathParam);
			ele.setId(0l);
			ele.setRelationship("001");
		} else {
			Long objectiveId = NumberUtils.toLong(pathParam);
			// Non-numeric text also parses to 0 here, so it yields the company node rather than an
			// error.
			if (objectiveId == 0l) {
				rootObjective = new Objective();
				rootObjective.setID(0l);
				ele = getCompanyNameNode();	
			} else {
				rootObjective = objectiveService.retrieveHierarchyObjective(objectiveId, false, true,
						filter.isShowOkr(), filter.isShowActions());
				if (rootObjective == null) {
					return Response.status(Status.BAD_REQUEST).build();
				}
				boolean okrHierarchyVisibilityEnabled = Boolean
						.valueOf(settingsService.get("OKR_HIERARCHY_VISIBILITY_ENABLED"));
				Boolean hsUserAccess = (rootObjective != null) ? rootObjective.hasViewObjectivePermission(loggedIn) : false;
				if (okrHierarchyVisibilityEnabled == false || hsUserAccess == true) {
					boolean isEditPermission = rootObjective.canUserEditObjective(loggedIn);
					ele = getJsonObjective(rootObjective, filter.isShowOkr(), filter.getCycleIds(), hsUserAccess, isEditPermission);
				}
			}
		}
		List<JsonObjectiveHierarchy> lst = getChildren(rootObjective, filter, null, null);
		Collections.sort(lst);
		ele.setChildren(lst);
		ele.setChildCount(lst.size());
		// A root with no children has its relationship overwritten with "110", replacing the "001"
		// set above.
		if (lst.size() == 0) {
			ele.setRelationship("110");
		} else if ("owner".equals(searchBy) || "team".equals(searchBy)) {
			// Average progress for owner and team roots: children with no progress are skipped in
			// the sum but still counted in the divisor. Example: 40, 60 and null give 100 / 3 ≈
			// 33.33 before Util.round(…, 2).
			Double totalProgressPercent = new Double(0);
			for (JsonObjectiveHierarchy child : lst) {
				if (child == null || child.getProgressPercent() == null) {
					continue;
				}
				totalProgressPercent = totalProgressPercent + child.getProgressPercent();
			}
			ele.setAvgProgressPercent(Util.round((totalProgressPercent / lst.size()), 2));
		}
		Gson gson = new Gson();
		String result = gson.toJson(ele);
		Response response = Response.ok().entity(result).build();
		TimeLogger.logExit("ObjectiveRestService.getObjectiveTreeResponse");
		TimeLogger.printAverage();
		return response;
	}
	
	// Builds the id 0 company node titled with the organisation_name setting. When the setting is
	// missing, it writes "ROOT" into settings, so the first read persists the default and later
	// calls find it.
	private JsonObjectiveHierarchy getCompanyNameNode() {
		JsonObjectiveHierarchy ele = new JsonObjectiveHierarchy();
		String rootObjectiveName = settingsService.get("organisation_name");
		if (rootObjectiveName == null) {
			settingsService.put("organisation_name", "ROOT");
			rootObjectiveName = "ROOT";
		}
		ele.setId(0l);
		ele.setTitle(rootObjectiveName);
		ele.setProgressPercent(0d);
		return ele;
	}

	// Returns the parsed filter; the useful effect is that buildObjectiveTreeFilter saves it as
	// the user's default hierarchy filter.
	@GET
	@Path("/obj-tree-data/fiter")
	@Produces({ "application/json" })
	public Response updateObjectiveTreeFilter(@Context HttpServletRequest request) {
		ObjectiveTreeSearchFilter filter = buildObjectiveTreeFilter(request);
		return Response.ok(filter).build();
	}

	// Parses the tree-search query parameters and stores the result as the user's default
	// OBJ_HIERARCHY filter. Missing boolean parameters parse as false, and unparseable ids become
	// 0. searchEntity is read as an owner username, a team id or a unit id, depending on searchBy;
	// any other or missing searchBy treats it as an objective id.
	private ObjectiveTreeSearchFilter buildObjectiveTreeFilter(HttpServletRequest request) {
		TimeLogger.logEntry("ObjectiveRestService.buildObjectiveTreeFilter");
		String statuses = request.getParameter("statuses");
		String cyclesIds = request.getParameter("cyclesIds");
		boolean showOkr = Boolean.parseBoolean(request.getParameter("showOkr"));
		boolean showActions = Boolean.parseBoolean(request.getParameter("showActions"));
		boolean showContainedIssues = Boolean.parseBoolean(request.getParameter("showContainedIssues"));
		boolean showSubTasks = Boolean.parseBoolean(request.getParameter("showSubTasks"));
		boolean setChildren = Boolean.parseBoolean(request.getParameter("setChildren"));
		String searchBy = request.getParameter("searchBy");
		String searchEntity = request.getParameter("searchEntity");
		boolean visible = Boolean.parseBoolean(request.getParameter("visible"));

		long objectiveId = 0;
		long teamId = 0;
		int unitId = 0;
		String owner = null;

		if ("owner".equals(searchBy)) {
			owner = searchEntity;
		} else if ("team".equals(searchBy)) {
			teamId = NumberUtils.toLong(searchEntity);
		} else if ("unit".equals(searchBy)) {
			unitId = NumberUtils.toInt(searchEntity);
		} else {
			objectiveId = NumberUtils.toLong(searchEntity);
		}

		// These instance fields are what later node builders in the same request use for
		// permission checks.
		loggedInUser = jiraAuthContext.getLoggedInUser();
		loggedIn = userService.findByUsername(null, loggedInUser.getKey());
		ObjectiveTreeSearchFilter treefilter = new ObjectiveTreeSearchFilter(statuses, objectiveId, showOkr,
				setChildren, cyclesIds, showActions, showContainedIssues, showSubTasks, searchBy, teamId, owner,
				unitId);
		treefilter.setVisible(visible);
		// The filter is serialised with Jackson so it can be persisted and compared as JSON text.
		ObjectMapper mapper = new ObjectMapper();
		String jsonInString;
		try {
			jsonInString = mapper.writeValueAsString(treefilter);
			StoredFilter storedFilter = filterService.getDefaultFilter(loggedInUser.getKey(),
					"OBJ_HIERARCHY");
			if (storedFilter != null) {
				// Reuses the existing record's id so that an update replaces the stored default
				// rather than adding a second one; the write happens only when StoredFilter.equals
				// reports a difference.
				StoredFilter sf = new StoredFilter(storedFilter.getId(), loggedInUser.getKey(), 4, jsonInString,
						"OBJ_HIERARCHY", "OBJ_HIERARCHY");
				sf.setDefaultFilter(true);
				if (!storedFilter.equals(sf)) {
					storedFilter = filterService.updateStoredFilter(sf);
				}
			} else {
				// First use for this user: creates the default filter record with no id.
				storedFilter = new StoredFilter(null, loggedInUser.getKey(), 4, jsonInString,
						"OBJ_HIERARCHY", "OBJ_HIERARCHY");
				storedFilter.setDefaultFilter(true);
				storedFilter = filterService.createStoredFilter(storedFilter);
			}
		} catch (JsonGenerationException e) {
			// Serialisation or storage errors are only logged; the parsed filter is still returned
			// and the request continues.
			log.error("Error in getObjectiveTreeData ", e);
		} catch (JsonMappingException e) {
			log.error("Error in getObjectiveTreeData ", e);
		} catch (IOException e) {
			log.error("Error in getObjectiveTreeData ", e);
		}
		TimeLogger.logExit("ObjectiveRestService.buildObjectiveTreeFilter");
		return treefilter;
	}

	// Attaches owner avatar details: with a non-null owner and a known logged-in user it looks the
	// owner up by name, otherwise it uses the unassigned avatar. Callers pass null deliberately to
	// hide the owner of nodes the user may not see.
	private JsonObjectiveHierarchy setOwnerDetails(JsonObjectiveHierarchy ele, String owner) {
		TimeLogger.logEntry("ObjectiveRestService.setOwnerDetails");
		if (owner != null && loggedInUser != null) {
			UserDetails ownerDetails = userService.findJiraUser(loggedInUser, owner);
			ele.setOwner(ownerDetails);
		} else {
			UserDetails ownerDetails = userService.getUnassignedUserAvatar(loggedInUser);
			ele.setOwner(ownerDetails);
		}
		TimeLogger.logExit("ObjectiveRestService.setOwnerDetails");
		return ele;
	}

	// Expands one level below rootObjective. A root with id 0 means a search-driven view:
	// objectives come from findHierarchyViewObjectives and may be grouped under unit nodes. A real
	// objective gives its key results and its issue and JQL links (both only when the user can
	// view it and showOkr is set), followed by its aligned child objectives filtered by cycle and
	// visibility.
	private List<JsonObjectiveHierarchy> getChildren(Objective rootObjective, ObjectiveTreeSearchFilter filter,
			Long siblingObjectiveId, String direction) {
		boolean okrHierarchyVisibilityEnabled = Boolean
				.valueOf(settingsService.get("OKR_HIERARCHY_VISIBILITY_ENABLED"));
		TimeLogger.logEntry("ObjectiveRestService.getChildren");
		List<JsonObjectiveHierarchy> viewList = new ArrayList<JsonObjectiveHierarchy>();
		if (rootObjective.getID().equals(new Long(0))) { // vstruct for display
			List<Objective> objectives = objectiveService.findHierarchyViewObjectives(filter, siblingObjectiveId,
					10, direction);
			boolean supportMultipleUnits = Boolean
					.valueOf(settingsService.get("SUPPORT_MULTIPLE_UNITS"));
			List<Unit> units = null;
			// Unit grouping applies only when SUPPORT_MULTIPLE_UNITS is true and the filter names
			// no team, objective, unit or owner.
			if (supportMultipleUnits && filter.getTeamId() == 0 && filter.getObjectiveId() == 0
					&& filter.getUnitId() == 0 && StringUtils.isBlank(filter.getOwner())) {
				units = unitsService.getAll();
				if (units != null && units.size() > 0 && objectives != null && objectives.size() > 0) {
					// Moves each objective whose unit matches one of the units into that unit's
					// list and removes it from the top-level list. With visibility filtering on,
					// an objective the user cannot view is removed but not added, so it disappears
					// entirely. Objectives without a unit stay top-level.
					ListIterator<Objective> li = objectives.listIterator();
					while (li.hasNext()) {
						Objective obj = li.next();
						if (obj.getUnit() == null) {
							continue;
						}
						for (Unit unit : units) {
							if (unit.getId() == obj.getUnit().getId()) {
								if (unit.getObjectives() == null) {
									List<Objective> uo = new ArrayList<Objective>();
									unit.setObjectives(uo);
								}
								if (okrHierarchyVisibilityEnabled == false || obj.hasViewObjectivePermission(loggedIn)) {
									unit.getObjectives().add(obj);
								}
								li.remove();
							}
						}
					}
				}
			}
			// Unit nodes come first in the list, followed by the objectives that were not moved
			// into a unit.
			if (units != null && units.size() > 0) {
				for (Unit unit : units) {
					JsonObjectiveHierarchy ele = getUnitNodeAndChildren(unit, filter.isShowOkr(), filter.getCycleIds());
					viewList.add(ele);
				}
			}
			for (Objective objective : objectives) {
				Boolean hsUserAccess = (objective != null) ? objective.hasViewObjectivePermission(loggedIn) : false;
				// With visibility filtering off, non-viewable objectives still appear;
				// getJsonObjective turns them into placeholder nodes.
				if (okrHierarchyVisibilityEnabled && !hsUserAccess) {
					continue;
				}
				boolean isEditPermission = objective.canUserEditObjective(loggedIn);
				JsonObjectiveHierarchy ele = getJsonObjective(objective, filter.isShowOkr(), filter.getCycleIds(),
						hsUserAccess, isEditPermission);
				viewList.add(ele);
			}
		} else {
			TimeLogger.logEntry("ObjectiveRestService.getChildren direct children");
			boolean hasAccess = rootObjective.hasViewObjectivePermission(loggedIn);
			if (hasAccess && rootObjective.getObjectiveKeyResults() != null && filter.isShowOkr()) {
				for (ObjectiveKeyResult okr : rootObjective.getObjectiveKeyResults()) {
					JsonObjectiveHierarchy ele = getKrNode(okr, filter.isShowActions());
					viewList.add(ele);
				}
			}
			if (hasAccess && rootObjective.getObjectiveIssueLinks() != null && filter.isShowOkr()) {
				for (ObjectiveLink link : rootObjective.getObjectiveIssueLinks()) {
					JsonObjectiveHierarchy ele = new JsonObjectiveHierarchy();
					// Objective-level links of type 1 become issue nodes and type 6 become JQL
					// nodes.
					if (link.getLinkType() == 1) {
						ele = getIssueLinkNode(link, 1, filter.isShowContainedIssues(), filter.isShowSubTasks());
					} else if (link.getLinkType() == 6) {
						ele = getJQLNode(link, 6);
					}
					viewList.add(ele);
				}
			}
			if (rootObjective.getChildObjectiveAlignments() != null) {
				for (ObjectiveLink link : rootObjective.getChildObjectiveAlignments()) {
					// Get ligher objectives here
					Objective linkedObj = (Objective) link.getLinkedObject();
					// With no cycle filter every aligned child passes; otherwise only children
					// whose cycle id is among the selected cycles pass.
					if (filter.getCycleIds() == null || (linkedObj != null && linkedObj.getObjectiveCycle() != null
							&& filter.isContainsCycle(linkedObj.getObjectiveCycle().getId()))) {
						Boolean hsUserAccess = (linkedObj != null) ? linkedObj.hasViewObjectivePermission(loggedIn) : false;
						if (okrHierarchyVisibilityEnabled && !hsUserAccess) {
							continue;
						}
						boolean isEditPermission = linkedObj.canUserEditObjective(loggedIn);
						JsonObjectiveHierarchy ele = getJsonObjective(linkedObj, filter.isShowOkr(), filter.getCycleIds(),
								hsUserAccess, isEditPermission);
						// Marks the node as coming from a child alignment rather than from the
						// root's own key results.
						ele.setIsLinkKr(true);
						viewList.add(ele);
					}
				}
			}
			TimeLogger.logExit("ObjectiveRestService.getChildren direct children");
		}

		TimeLogger.logExit("ObjectiveRestService.getChildren");
		return viewList;
	}

	// Builds a unit node with id 0 whose children are the objectives getChildren placed in
	// unit.getObjectives(), re-checking view permission for each. A unit with no objectives gets a
	// child count of 0 and relationship "110".
	private JsonObjectiveHierarchy getUnitNodeAndChildren(Unit unit, boolean showOkr, String[] cycleIds) {
		JsonObjectiveHierarchy ele = new JsonObjectiveHierarchy();
		ele.setTitle(unit.getName());
		ele.setId(0l);
		if (unit.getObjectives() != null && unit.getObjectives().size() > 0) {
			List<JsonObjectiveHierarchy> children = new ArrayList<JsonObjectiveHierarchy>();
			boolean okrHierarchyVisibilityEnabled = Boolean
					.valueOf(settingsService.get("OKR_HIERARCHY_VISIBILITY_ENABLED"));
			for (Objective obj : unit.getObjectives()) {
				Boolean hsUserAccess = (obj != null) ? obj.hasViewObjectivePermission(loggedIn) : false;
				if (okrHierarchyVisibilityEnabled && !hsUserAccess) {
					continue;
				}
				boolean isEditPermission = obj.canUserEditObjective(loggedIn);
				JsonObjectiveHierarchy o = getJsonObjective(obj, showOkr, cycleIds, hsUserAccess, isEditPermission);
				children.add(o);
			}
			ele.setChildCount(children.size());
			ele.setChildren(children);
		} else {
			ele.setChildCount(0);
			ele.setRelationship("110");
		}
		return ele;
	}

	// Builds a JQL link node, always marked relationship "110" and given okr type 3. For type 8
	// the source is a key result, so the objective is taken from it and progress colour and label
	// stay blank; for other types the source is the objective and progress and confidence come
	// from the link.
	private JsonObjectiveHierarchy getJQLNode(ObjectiveLink link, int linkType) {
		JsonObjectiveHierarchy ele = new JsonObjectiveHierarchy();
		ele.setRelationship("110");
		ele.setTitle(link.getTitle());
		ele.setLinkType(linkType);
		ele.setId(link.getId());
		if (linkType == 8) {
			Objective rootObjective = ((ObjectiveKeyResult) link.getSourceObject()).getObjective();
			ele.setObjType(rootObjective.getType());
			ele.setProgressColor("");
			ele.setProgressTrackingLabel("");
		} else {
			Objective rootObjective = (Objective) link.getSourceObject();
			ele.setObjType(rootObjective.getType());
			ele.setProgressPercent(link.getProgress());
			ele.setProgressColor(link.getConfidenceStatus().getColorCode());
			ele.setProgressTrackingLabel(link.getConfidenceStatus().getDisplayName());
		}
		ele.setOkrType(3);
		ele.setJql(link.getEncodedJql());
		ele = setOwnerDetails(ele, link.getOwner());
		return ele;
	}

	// Starts from getJiraIssueNode for the linked issue, then overrides the id with the link id
	// and the progress with the link's own progress. Type 7 links hang off a key result, with
	// blank confidence fields; other types hang off an objective and show the link's confidence
	// status. Any exception is logged and the partly filled node is returned.
	private JsonObjectiveHierarchy getIssueLinkNode(ObjectiveLink link, int linkType, boolean showContainedIssues, boolean showSubTasks) {
		TimeLogger.logEntry("ObjectiveRestService.getIssueLinkNode");
		JsonObjectiveHierarchy ele = new JsonObjectiveHierarchy();
		try {
			MutableIssue issue = (MutableIssue) link.getLinkedObject();
			ele = getJiraIssueNode(issue, linkType, showContainedIssues, showSubTasks);
			Objective rootObjective;
			if (linkType == 7) {
				rootObjective = ((ObjectiveKeyResult) link.getSourceObject()).getObjective();
				ele.setProgressColor("");
				ele.setProgressTrackingLabel("");
			} else {
				rootObjective = (Objective) link.getSourceObject();
				ele.setProgressColor(link.getConfidenceStatus().getColorCode());
				ele.setProgressTrackingLabel(link.getConfidenceStatus().getDisplayName());
			}
			ele.setId(link.getId());
			ele.setObjType(rootObjective.getType());

			// countIssueLinkProgress returns text, so a non-numeric value throws here and is
			// caught below.
			ele.setProgressPercent(Double.parseDouble(link.countIssueLinkProgress()));

			if (link.getPunchedIn() != null) {
				// The check-in cue is shown only while the owning objective is in one of these
				// four statuses.
				if (rootObjective.getStatus() == Constants.OBJECTIVE_STATUS_READY
						|| rootObjective.getStatus() == Constants.OBJECTIVE_STATUS_IN_PROGRESS
						|| rootObjective.getStatus() == Constants.OBJECTIVE_STATUS_READY_FOR_GRADING
						|| rootObjective.getStatus() == Constants.OBJECTIVE_STATUS_READY_TO_CLOSE) {

					String punchInStr = DateFormatter.getPrettyTimeFormattedDate(link.getPunchedIn());
					ele.setLastPunchedInPretty(punchInStr + ", " + link.getPunchedInFormatted());
					ele.setLastPunchedIn(link.getPunchedInFormatted());
					ele.setShowCue(true);

					// Calendar.getTime is an absolute instant, so the UTC zone does not change the
					// difference; TimeUnit truncates, e.g. 50 hours since punch-in gives 2 days.
					Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
					long diff = cal.getTime().getTime() - link.getPunchedIn().getTime();
					ele.setDays(TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS));
				}
			}

		} catch (Exception e) {
			log.error("Error in getIssueLinkNode", e);
		}
		TimeLogger.logExit("ObjectiveRestService.getIssueLinkNode");
		return ele;
	}

	// Builds an issue node. Without browse permission, the title falls back to the issue key, the
	// owner is replaced by the unassigned avatar and the due date is omitted. The child count
	// comes from Epic-Story links for an Epic and from sub-tasks otherwise, but only when the
	// matching show flag is set; progress is computed only for link type 1.
	private JsonObjectiveHierarchy getJiraIssueNode(Issue issue, int linkType, boolean showContainedIssues, boolean showSubTasks) {
		TimeLogger.logEntry("ObjectiveRestService.getJiraIssueNode");
		JsonObjectiveHierarchy ele = new JsonObjectiveHierarchy();
		try {
			if (issue != null) {
				ApplicationUser logged_InUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
				Boolean isJiraPermission = permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue,
						logged_InUser);
				ele.setTitle((isJiraPermission) ? issue.getSummary() : issue.getKey());
				JsonObject obj = new JsonObject();
				obj.addProperty("key", issue.getKey());
				obj.addProperty("iconUrl", issue.getIssueType().getIconUrl());
				obj.addProperty("type", issue.getIssueType().getName());
				obj.addProperty("statusName", issue.getStatus().getName());
				obj.addProperty("statusColor", issue.getStatus().getStatusCategory().getColorName());
				obj.addProperty("isJiraPermission", isJiraPermission);
				ele.setIssue(obj);

				if ("Epic".equals(issue.getIssueType().getName())) {
					List<IssueLink> containedIssues = issueLinkManager.getOutwardLinks(issue.getId());
					// Counts only outward links named "Epic-Story Link". Example: 3 outward links
					// of which 2 are Epic-Story give a child count of 2 when showContainedIssues
					// is set, and relationship "110" when it is not.
					int legalIssueCount = 0;
					for (IssueLink iLink : containedIssues) {
						if (!"Epic-Story Link".equals(iLink.getIssueLinkType().getName())) {
							continue;
						}
						legalIssueCount+=1;
					}
					if (legalIssueCount == 0 || !showContainedIssues) {
						ele.setRelationship("110");
					} else {
						ele.setChildCount(legalIssueCount);
					}
				} else {
					Collection<Issue> subTasks = issue.getSubTaskObjects();
					if (subTasks.size() == 0 || !showSubTasks) {
						ele.setRelationship("110");
					} else {
						ele.setChildCount(subTasks.size());
					}
				}
				// For other link types progress is left unset here; getIssueLinkNode fills it from
				// the link.
				if (linkType == 1) {
					JiraIssueProgressCalculator calculator = new JiraIssueProgressCalculator(customFieldManager,
							settingsService, issueLinkManager);
					ele.setProgressPercent(calculator.getJiraIssueProgress(issue));
				}
				ele.setProgressColor("");
				ele.setOkrType(3);
				ele = setOwnerDetails(ele, (isJiraPermission) ? issue.getAssigneeId() : null);
				ele.setProgressTrackingLabel("");
				ele.setLinkType(linkType);
				if (isJiraPermission) {
					ele.setDueDate(DateFormatter.formatDate(issue.getDueDate()));
				}
			}

		} catch (Exception e) {
			log.error("Error in getJiraIssueNode", e);
		}
		return ele;
	}

	// Builds a key result node, or an empty node for null. Relationship "111" requires both issue
	// links and showActions, otherwise "110"; the child count is set only when showActions is
	// true. Exceptions are logged and the partly filled node is returned.
	private JsonObjectiveHierarchy getKrNode(ObjectiveKeyResult okr, boolean showActions) {
		JsonObjectiveHierarchy ele = new JsonObjectiveHierarchy();
		try {
			if (okr != null) {
				ele.setTitle(okr.getName());
				ele.setId(okr.getID());
				if (okr.getKrIssueLinksCount() > 0 && showActions) {
					ele.setRelationship("111");
				} else {
					ele.setRelationship("110");
				}
				ele.setObjType(okr.getObjective().getType());
				ele.setDueDate(okr.getDueDateFormatted());
				// countOkrProgress returns text that is parsed into the percentage; a parse
				// failure is caught below.
				ele.setProgressPercent(Double.parseDouble(okr.countOkrProgress()));
				ele.setProgressColor(okr.getConfidenceStatus().getColorCode());
				ele.setOkrType(okr.getType());
				ele = setOwnerDetails(ele, okr.getOwner());
				ele.setProgressTrackingLabel(okr.getConfidenceStatus().getDisplayName());
				// Carries the original, current and target values together so the client can
				// display the key result's measurement.
				JsonObject status = new JsonObject();
				status.addProperty("originalValue", okr.getOriginalValue());
				status.addProperty("currentValue", okr.getCurrentValue());
				status.addProperty("targetValue", okr.getTargetValue());
				ele.setKrStatus(status);

				ele.setProgressCalModeAutomatic(okr.isProgressCalModeAutomatic());
				if (okr.getPunchedIn() != null) {
					if (okr.getObjective().getStatus() == Constants.OBJECTIVE_STATUS_READY
							|| okr.getObjective().getStatus() == Constants.OBJECTIVE_STATUS_IN_PROGRESS
							|| okr.getObjective().getStatus() == Constants.OBJECTIVE_STATUS_READY_FOR_GRADING
							|| okr.getObjective().getStatus() == Constants.OBJECTIVE_STATUS_READY_TO_CLOSE) {

						Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
						Date current = cal.getTime();

						String punchInStr = DateFormatter.getPrettyTimeFormattedDate(okr.getPunchedIn());
						ele.setLastPunchedInPretty(punchInStr + ", " + okr.getPunchedInFormatted());
						ele.setLastPunchedIn(okr.getPunchedInFormatted());
						ele.setShowCue(true);

						long diff = current.getTime() - okr.getPunchedIn().getTime();
						ele.setDays(TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS));
					}
				}
				if (showActions) {
					ele.setChildCount(okr.getKrIssueLinksCount());
				}
			}
		} catch (Exception e) {
			log.error("Error in getKrNode", e);
		}
		TimeLogger.logExit("ObjectiveRestService.getJiraIssueNode");
		return ele;
	}

	// Builds an objective node. With hsUserAccess true, it carries the full title, owner,
	// progress, status, check-in cue and team details. Otherwise it is a placeholder with a
	// localised "not visible" title, the unassigned owner and visible=false, though id, type, unit
	// id and edit flag are still set. The child count comes from countObjectiveChildren, and a
	// count of 0 sets relationship "110".
	private JsonObjectiveHierarchy getJsonObjective(Objective objective, boolean showOkr, String[] cycleIds, Boolean hsUserAccess, boolean isEditPermission) {
		TimeLogger.logEntry("ObjectiveRestService.getJsonObjective");
		JsonObjectiveHierarchy ele = new JsonObjectiveHierarchy();
		if (objective != null) {

			ele.setId(objective.getID());
			ele.setEditPermission(isEditPermission);
			if (objective.getUnit() != null) {
				ele.setUnitId(String.valueOf(objective.getUnit().getId()));
			}
			if (hsUserAccess == true) {
				ele.setVisible(true);
				ele.setTitle(objective.getTitle());
				ele.setObjType(objective.getType());
				ele.setDueDate(objective.getDueDateFormatted());
				ele.setProgressPercent(objective.getProgressPercent());
				ele.setProgressColor(objective.getConfidenceStatus().getColorCode());
				ele = setOwnerDetails(ele, objective.getOwner());
				ele.setStatus(objective.getStatus());
				if (objective.getPunchedIn() != null) {
					if (objective.getStatus() == Constants.OBJECTIVE_STATUS_READY
							|| objective.getStatus() == Constants.OBJECTIVE_STATUS_IN_PROGRESS
							|| objective.getStatus() == Constants.OBJECTIVE_STATUS_READY_FOR_GRADING
							|| objective.getStatus() == Constants.OBJECTIVE_STATUS_READY_TO_CLOSE) {

						String punchInStr = DateFormatter.getPrettyTimeFormattedDate(objective.getPunchedIn());
						ele.setLastPunchedInPretty(punchInStr + ", " + objective.getPunchedInFormatted());
						ele.setLastPunchedIn(objective.getPunchedInFormatted());
						ele.setShowCue(true);

						Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
						long diff = cal.getTime().getTime() - objective.getPunchedIn().getTime();
						ele.setDays(TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS));
					}
				}
				ele.setProgressTrackingLabel(objective.getConfidenceStatus().getDisplayName());
				// Team name is added only for type 2 objectives that have a team; the team level
				// name also requires TEAM_TYPE_AS_OBJ_LEVEL_ENABLED.
				if (objective.getType() == 2 && objective.getTeam() != null) {
					ele.setTeamName(objective.getTeam().getName());
					boolean teamTypeAsObjLevelEnabled = Boolean.valueOf(settingsService.get("TEAM_TYPE_AS_OBJ_LEVEL_ENABLED"));
					if (teamTypeAsObjLevelEnabled && objective.getTeam().getLevel() != null) {
						ele.setTeamType(objective.getTeam().getLevel().getName());
					}
				}
			} else {
				ele.setTitle(i18n.getText("upraise.objective.not.visible.to.you"));
				ele.setObjType(objective.getType());
				ele.setDueDate("");
				ele.setVisible(false);
				ele = setOwnerDetails(ele, null);
			}

			// Key results count towards the children only when the node is visible and showOkr is
			// set; the service also receives the cycle ids and the user.
			int totalOkrAndAlignments = objectiveService.countObjectiveChildren(objective.getID(), ele.isVisible() && showOkr, cycleIds, loggedIn);
			ele.setChildCount(totalOkrAndAlignments);

			if (totalOkrAndAlignments == 0) {
				ele.setRelationship("110");
			}
		}
		TimeLogger.logExit("ObjectiveRestService.getJsonObjective");
		return ele;
	}

	// Lists every objective cycle as a value/label pair and flags the one matching
	// selectedCycleId. A missing parameter parses to 0, so no cycle is flagged unless one has id
	// 0. A JSONException is logged and whatever was built so far is returned.
	@GET
	@Path("/obj-cycles")
	@Produces({ "application/json" })
	public Response getAllCycles(@Context HttpServletRequest request) {
		String selectedCycleIdStr = request.getParameter("selectedCycleId");
		long selectedCycleId = NumberUtils.toLong(selectedCycleIdStr);
		List<ObjectiveCycle> objectiveCycles = objectiveCycleService.findAll(null);
		JSONArray jsonarr = new JSONArray();
		try {

			for (ObjectiveCycle objectiveCycle : objectiveCycles) {
				JSONObject obj = new JSONObject();
				obj.put("value", objectiveCycle.getId());
				obj.put("label", objectiveCycle.getTitle());
				if (selectedCycleId == objectiveCycle.getId()) {
					obj.put("selected", true);
				}
				jsonarr.put(obj);
			}
		} catch (JSONException e) {
			log.error("error in getAllCycles", e);
		}
		return Response.ok(jsonarr.toString()).build();
	}

	// Returns rendered HTML for one objective plus its first page of up to 5 key results. An
	// unknown, deleted or non-viewable objective gets the same 400 message, so the response does
	// not distinguish them.
	@GET
	@Path("/drill-down-objective")
	@Produces({ "application/json" })
	public Response drillDownObjective(@Context HttpServletRequest request) throws IOException {
		Response rsp = checkLicense();
		if (rsp != null) {
			return rsp;
		}
		Response response = null;
		long objectiveId = NumberUtils.toLong(request.getParameter("objectiveId"));
		Objective objective = null;
		if (objectiveId > 0) {
			objective = objectiveService.retrieveObjectiveWithoutLinks(objectiveId);
		}
		if (objective == null || objective.getIsDeleted()) {
			return Response.status(Status.BAD_REQUEST)
					.entity(getErrorJson(
							"errorMessages",
							i18n.getText("upraise.cant.update.unknown.objective")))
					.build();
		}
		JSONObject result = new JSONObject();
		try {
			// Loads the objective's links, which the template and getKRList's getOkrAndLink list
			// need.
			objective = objectiveService.setObjectiveLinks(objective, true, false, false, false, false);
			ApplicationUser loggedInUser = jiraAuthContext.getLoggedInUser();
			User loggedIn = userService.findByUsername(null, loggedInUser.getKey());
			if (!objective.hasViewObjectivePermission(loggedIn)) {
				return Response.status(Status.BAD_REQUEST)
						.entity(getErrorJson(
								"errorMessages",
								i18n.getText("upraise.cant.update.unknown.objective")))
						.build();
			}
			List<List<String>> progressTrackingData = objectiveService.setObjProgressTrackingChartData(objective);
			StringWriter writer = new StringWriter();
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("jql-icon", Util.getJqlIcon());
			params.put("req", request);
			params.put("constants", Constants.getConstantsMap());
			params.put("loggedIn", loggedIn);
			params.put("Util", new Util());
			params.put("i18n", i18n);
			params.put("objective", objective);
			params.put("drillDown", true);
			params.put("okrTypeCompanyName", settingsService.get("OKR_TYPE_COMPANY_NAME"));
			params.put("okrTypeTeamName", settingsService.get("OKR_TYPE_TEAM_NAME"));
			params.put("okrTypeIndividualName", settingsService.get("OKR_TYPE_INDIVIDUAL_NAME"));
			params.put("teamTypeAsObjLevelEnabled",
					Boolean.valueOf(settingsService.get("TEAM_TYPE_AS_OBJ_LEVEL_ENABLED")));
			params.put("progressTrackingData", progressTrackingData.toString());
			params.put("krEnabled", Boolean.valueOf(settingsService.get("KR_ENABLED")));
			params.put("issueAsKrEnabled", Boolean.valueOf(settingsService.get("ISSUE_AS_KR_ENABLED")));
			JSONObject metricSettings = new JSONObject();
			// A missing setting becomes "", which JSONObject cannot parse; the exception is
			// ignored and the empty object leaves metricKRProgressAutomation false.
			try {
				metricSettings = new JSONObject(StringUtils.defaultString(settingsService.get("PROGRESS_CALCULATION_METRIC")));
			} catch (JSONException e) {
				//nothing to do
			}
			params.put("metricKRProgressAutomation", (metricSettings != null && metricSettings.has("allowProgressSetting")) ? metricSettings.getBoolean("allowProgressSetting") : false);
			templateRenderer.render("/templates/upraise/dashboard/dashboard_okr_section.vm", params, writer);
			String outputHtml = writer.toString();

			JSONObject keyResults = new JSONObject();
			int total = objective.countAllKeyResults();
			keyResults.put("total", total);

			// The first page ends at min(total, 5); e.g. 3 key results give items 0 to 2.
			int end = ((5 > total) ? total : 5);
			JSONArray list = getKRList(objective, 0, end, loggedIn);

			keyResults.put("list", list);
			keyResults.put("startAt", 0);
			keyResults.put("maxResults", 5);
			result.put("outputHtml", outputHtml);
			result.put("keyResults", keyResults);
			boolean confStatusScoresEnabled = Boolean
					.valueOf(settingsService.get("CONF_STATUS_SCORES_ENABLED"));
			// Scores are shown only when CONF_STATUS_SCORES_ENABLED is set and the objective is
			// ready or in progress.
			result.put("showScores", confStatusScoresEnabled
					&& (objective.getStatus() == Constants.OBJECTIVE_STATUS_READY
							|| objective.getStatus() == Constants.OBJECTIVE_STATUS_IN_PROGRESS));
		} catch (JSONException e) {
			log.error("JSONException in drillDownObjective - ", e);
			return Response.status(Status.BAD_REQUEST)
					.entity(getErrorJson(
							"errorMessages",
							"JSONException in drillDownObjective",
							e)).build();
		}
		response = Response.ok().entity(result.toString()).build();
		return response;
	}

	// Returns one page of 5 key results for the objective, using the same existence and permission
	// checks as drillDownObjective. page defaults to 1 when missing or not numeric.
	@GET
	@Path("/get-key-results")
	@Produces({ "application/json" })
	public Response drilledDownObjectiveKeyResults(@Context HttpServletRequest request) throws IOException {
		Response rsp = checkLicense();
		if (rsp != null) {
			return rsp;
		}
		Response response = null;
		long objectiveId = NumberUtils.toLong(request.getParameter("objectiveId"));
		Objective objective = null;
		if (objectiveId > 0) {
			objective = objectiveService.retrieveObjectiveWithoutLinks(objectiveId);
		}
		if (objective == null || objective.getIsDeleted()) {
			return Response.status(Status.BAD_REQUEST)
					.entity(getErrorJson(
							"errorMessages",
							i18n.getText("upraise.cant.update.unknown.objective")))
					.build();
		}
		JSONObject keyResults = new JSONObject();
		try {
			objective = objectiveService.setObjectiveLinks(objective, true, false, false, false, false);
			ApplicationUser loggedInUser = jiraAuthContext.getLoggedInUser();
			User loggedIn = userService.findByUsername(null, loggedInUser.getKey());
			if (!objective.hasViewObjectivePermission(loggedIn)) {
				return Response.status(Status.BAD_REQUEST)
						.entity(getErrorJson(
								"errorMessages",
								i18n.getText("upraise.cant.update.unknown.objective")))
						.build();
			}
			int page = NumberUtils.toInt(request.getParameter("page"), 1);
			int total = objective.countAllKeyResults();
			// Example: page 2 with 7 key results gives start 5 and end 10, which is clamped to 7,
			// so items 5 and 6 are returned.
			int start = (page - 1) * 5;
			int end = start + 5;
			end = (end > total) ? total : end;

			keyResults.put("total", total);
			JSONArray list = getKRList(objective, start, end, loggedIn);
			keyResults.put("list", list);
			keyResults.put("startAt", start);
			keyResults.put("maxResults", 5);
		} catch (JSONException e) {
			log.error("JSONException in drilledDownObjectiveKeyResults - ", e);
			return Response
					.status(Status.BAD_REQUEST)
					.entity(getErrorJson(
							"errorMessages",
							"JSONException in drilledDownObjectiveKeyResults",
							e)).build();
		}
		response = Response.ok().entity(keyResults.toString()).build();
		return response;
	}

	// Converts items start to end-1 of objective.getOkrAndLink() to JSON, so end must not exceed
	// that list's size. Items of kr type 3 or 4 come from the link, with type forced to 3; other
	// items come from the key result, with ownership, sharing and check-in permission added.
	// showCue is the same for every item and depends only on the objective's status.
	private JSONArray getKRList(Objective objective, int start, int end, User loggedIn) throws JSONException {
		JSONArray list = new JSONArray();
		boolean showCue = ((objective.getStatus() == Constants.OBJECTIVE_STATUS_READY) || (objective.getStatus() == Constants.OBJECTIVE_STATUS_IN_PROGRESS)
				|| (objective.getStatus() == Constants.OBJECTIVE_STATUS_READY_FOR_GRADING)
				|| (objective.getStatus() == Constants.OBJECTIVE_STATUS_READY_TO_CLOSE));
		for (int i = start; i < end; i++) {
			KeyResults kr = objective.getOkrAndLink().get(i);
			if (kr.getKrType() == 3 || kr.getKrType() == 4) {
				JSONObject o = kr.getOl().toJson();
				o.put("type", 3);
				o.put("showCue", showCue);
				o.put("isJiraPermission", kr.getOl().isJiraPermission());
				list.put(o);
			} else {
				JSONObject o = kr.getOkr().toJson();
				// Ownership is decided by comparing the logged-in username with the key result's
				// owner string.
				o.put("isOwner", loggedIn.getUsername().equals(kr.getOkr().getOwner()));
				o.put("sharedWith", objective.getSharedWith());
				o.put("sharedWithUsers", objective.getObjectiveSharingsCSV());
				o.put("canCheckInProgress", objective.canUserCheckinProgress(loggedIn, kr.getOkr()));
				o.put("showCue", showCue);
				list.put(o);
			}
		}
		return list;
	}

	// Renders the dashboard OKR section for a view. A blank view gives the selectView template. A
	// positive view must name a stored filter of type OBJECTIVE shared with the user, otherwise
	// the deletedView template is shown. Without a stored filter, the default sort is CREATED
	// ascending, and view -1 limits results to the user's own objectives.
	@GET
	@Path("/get-objectives")
	@Produces({ "application/json" })
	public Response getObjectives(@Context HttpServletRequest request) throws IOException {
		Response rsp = checkLicense();
		if (rsp != null) {
			return rsp;
		}
		Response response = null;
		JSONObject result = new JSONObject();
		String viewStr = request.getParameter("view");
		StringWriter writer = new StringWriter();
		String outputHtml = "";
		Map<String, Object> params = new HashMap<String, Object>();
		if (StringUtils.isBlank(viewStr)) {
			params.put("selectView", true);
			try {
				templateRenderer.render("/templates/upraise/dashboard/dashboard_okr_section.vm", params, writer);
				outputHtml = writer.toString();
				result.put("outputHtml", outputHtml);
				result.put("noRecords", true);
				return Response.ok().entity(result.toString()).build();
			} catch (Exception e) {
				log.error("Exception in getObjectives - ", e);
				return Response
						.status(Status.BAD_REQUEST)
						.entity(getErrorJson(
								"errorMessages",
								"Exception in getObjectives",
								e)).build();
			}
		}
		ApplicationUser loggedInUser = jiraAuthContext.getLoggedInUser();
		User loggedIn = userService.findByUsername(null, loggedInUser.getKey());
		int view = NumberUtils.toInt(viewStr);
		StoredFilter sf = filterService.findById(view);
		// The type and sharing check applies only to positive view ids; for 0 or negative ids a
		// null filter falls through to the defaults below.
		if (view > 0 && (sf == null || !"OBJECTIVE".equals(sf.getType()) || !sf.isShared(loggedIn))) {
			params.put("deletedView", true);
			try {
				templateRenderer.render("/templates/upraise/dashboard/dashboard_okr_section.vm", params, writer);
				outputHtml = writer.toString();
				result.put("outputHtml", outputHtml);
				result.put("noRecords", true);
				return Response.ok().entity(result.toString()).build();
			} catch (Exception e) {
				log.error("Exception in getObjectives - ", e);
				return Response
						.status(Status.BAD_REQUEST)
						.entity(getErrorJson(
								"errorMessages",
								"Exception in getObjectives",
								e)).build();
			}
		}
		ObjectiveSearchFilter filter = new ObjectiveSearchFilter();
		if (sf == null) {
			// default filter when no stored view is used
			filter.setSortBy("CREATED");
			filter.setSortOrder("ASC");
			if (view == -1) {
				filter.setOwnerCondition("loggedIn");
			}
		} else {
			try {
				ObjectMapper mapper = new ObjectMapper();
				// JSON from String to Object
				filter = mapper.readValue(sf.getFilterJson(), ObjectiveSearchFilter.class);
			} catch (Exception e) {
				log.error("Error reading stored filter", e);
				return Response
						.status(Status.BAD_REQUEST)
						.entity(getErrorJson(
								"errorMessages",
								"Error reading stored filter",
								e)).build();
			}
		}
		filter.setPageSize(5);
		filter.setLoggedInUser(loggedInUser.getKey());
		Map<String, Object> results = objectiveService.myOkrDashboardData(filter, loggedIn);
		try {
			params.put("jql-icon", Util.getJqlIcon());
			params.put("req", request);
			params.put("view", view);
			params.put("constants", Constants.getConstantsMap());
			params.put("results", results);
			params.put("loggedIn", loggedIn);
			params.put("Util", new Util());
			params.put("i18n", i18n);
			params.put("krEnabled", Boolean.valueOf(settingsService.get("KR_ENABLED")));
			params.put("issueAsKrEnabled", Boolean.valueOf(settingsService.get("ISSUE_AS_KR_ENABLED")));
			params.put("confStatusList", objectiveService.getConfidenceStatuses());
			templateRenderer.render("/templates/upraise/dashboard/dashboard_okr_section.vm", params, writer);
			outputHtml = writer.toString();
		} catch (Exception e) {
			log.error("Exception in getObjectives - ", e);
			return Response
					.status(Status.BAD_REQUEST)
					.entity(getErrorJson(
							"errorMessages",
							"Exception in getObjectives",
							e)).build();
		}
		try {
			result.put("outputHtml", outputHtml);
			// noRecords reflects only whether the service put a "noRecords" key into its result
			// map, not that key's value.
			result.put("noRecords", results.containsKey("noRecords"));
		} catch (JSONException e) {
			log.error("JSONException in getObjectives - ", e);
			return Response
					.status(Status.BAD_REQUEST)
					.entity(getErrorJson(
							"errorMessages",
							"JSONException in getObjectives",
							e)).build();
		}
		response = Response.ok().entity(result.toString()).build();
		return response;
	}

	// Renders one page of the dashboard objective list for a view, resolving the stored filter as
	// getObjectives does but without its type and sharing check. Page size is 5 and page defaults
	// to 1.
	@GET
	@Path("/get-objectives-list")
	@Produces({ "application/json" })
	public Response getObjectivesList(@Context HttpServletRequest request) throws IOException {
		Response rsp = checkLicense();
		if (rsp != null) {
			return rsp;
		}
		Response response = null;
		int view = NumberUtils.toInt(request.getParameter("view"));
		int page = NumberUtils.toInt(request.getParameter("page"), 1);
		StoredFilter sf = filterService.findById(view);
		ApplicationUser loggedInUser = jiraAuthContext.getLoggedInUser();

		ObjectiveSearchFilter filter = new ObjectiveSearchFilter();
		if (sf == null) {
			// default filter when no stored view is used
			filter.setSortBy("CREATED");
			filter.setSortOrder("ASC");
			if (view == -1) {
				filter.setOwnerCondition("loggedIn");
			}
		} else {
			try {
				ObjectMapper mapper = new ObjectMapper();
				// JSON from String to Object
				filter = mapper.readValue(sf.getFilterJson(), ObjectiveSearchFilter.class);
			} catch (Exception e) {
				log.error("Error reading stored filter", e);
				return Response
						.status(Status.BAD_REQUEST)
						.entity(getErrorJson(
								"errorMessages",
								"Error reading stored filter",
								e)).build();
			}
		}
		filter.setLoggedInUser(loggedInUser.getKey());
		filter.setPage(page);
		filter.setPageSize(5);
		filter.setView("dashboard_list");

		User loggedIn = userService.findByUsername(null, loggedInUser.getKey());

		StringWriter writer = new StringWriter();
		ObjectiveSearchResult results = objectiveService.getDashboardMyOkrs(filter);
		String listHtml = "";
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("req", request);
			params.put("constants", Constants.getConstantsMap());
			params.put("objectives", results.getObjectives());
			params.put("okrResults", results);
			params.put("loggedIn", loggedIn);
			params.put("Util", new Util());
			params.put("i18n", i18n);
			params.put("view", view);
			params.put("okrTypeCompanyName", settingsService.get("OKR_TYPE_COMPANY_NAME"));
			params.put("okrTypeTeamName", settingsService.get("OKR_TYPE_TEAM_NAME"));
			params.put("okrTypeIndividualName", settingsService.get("OKR_TYPE_INDIVIDUAL_NAME"));
			params.put("teamTypeAsObjLevelEnabled",
					Boolean.valueOf(settingsService.get("TEAM_TYPE_AS_OBJ_LEVEL_ENABLED")));
			params.put("companyGradingType", NumberUtils.toInt(settingsService.get("COMPANY_OBJ_GRADING_TYPE")));
			boolean confStatusScoresEnabled = Boolean
					.valueOf(settingsService.get("CONF_STATUS_SCORES_ENABLED"));
			params.put("confStatusScoresEnabled", confStatusScoresEnabled);
			templateRenderer.render("/templates/upraise/dashboard/okr_section_objective_list.vm", params, writer);
			listHtml = writer.toString();
		} catch (Exception e) {
			log.error("Exception in getObjectives - ", e);
			return Response
					.status(Status.BAD_REQUEST)
					.entity(getErrorJson(
							"errorMessages",
							"Exception in getObjectives",
							e)).build();
		}
		JSONObject result = new JSONObject();
		try {
			result.put("listHtml", listHtml);
		} catch (JSONException e) {
			log.error("JSONException in getObjectives - ", e);
			return Response
					.status(Status.BAD_REQUEST)
					.entity(getErrorJson(
							"errorMessages",
							"JSONException in getObjectivesList",
							e)).build();
		}
		response = Response.ok().entity(result.toString()).build();
		return response;
	}

	// Returns check-in counts for the last six months, oldest first, each with its month name.
	// retrievedData is keyed by month number 1 to 12, and months with no entry get a count of 0. A
	// JSONException is logged and the partly filled array is returned.
	@GET
	@Path("/get-punchin-chart-data")
	@Produces({ "application/json" })
	public Response getPunchInChartData(@Context HttpServletRequest request) throws IOException {
		Response rsp = checkLicense();
		if (rsp != null) {
			return rsp;
		}
		Response response = null;
		int view = NumberUtils.toInt(request.getParameter("view"));
		StoredFilter sf = filterService.findById(view);
		ApplicationUser loggedInUser = jiraAuthContext.getLoggedInUser();
		ObjectiveSearchFilter filter = new ObjectiveSearchFilter();
		if (sf == null) {
			// default filter when no stored view is used
			filter.setSortBy("CREATED");
			filter.setSortOrder("ASC");
			if (view == -1) {
				filter.setOwnerCondition("loggedIn");
			}
		} else {
			try {
				ObjectMapper mapper = new ObjectMapper();
				// JSON from String to Object
				filter = mapper.readValue(sf.getFilterJson(), ObjectiveSearchFilter.class);
			} catch (Exception e) {
				log.error("Error reading stored filter", e);
				return Response
						.status(Status.BAD_REQUEST)
						.entity(getErrorJson(
								"errorMessages",
								"Error reading stored filter",
								e)).build();
			}
		}
		filter.setPageSize(5);
		filter.setLoggedInUser(loggedInUser.getKey());
		User loggedIn = userService.findByUsername(null, loggedInUser.getKey());
		JSONArray chartData = new JSONArray();
		try {
			Map<Integer, Integer> retrievedData = objectiveService.getMyPunchInsChartData(filter, loggedIn);
			Calendar cal = Calendar.getInstance();
			// Setting the day to 1 before changing the month stops a lenient Calendar from rolling
			// over, e.g. the 31st moved into a 30-day month.
			cal.set(Calendar.DAY_OF_MONTH, 1);
			int month = cal.get(Calendar.MONTH) + 1;
			// Walks back from the current month and fills slots 5 down to 0. Example: in February,
			// months 2, 1, 0→12, -1→11, -2→10 and -3→9 land in slots 5 to 0, giving September to
			// February.
			for (int i = 6; i > 0; month--, i--) {
				int mKey = (month > 0) ? month : month + 12;
				JSONObject obj = new JSONObject();
				if (retrievedData.containsKey(mKey)) {
					obj.put("count", retrievedData.get(mKey));
				} else {
					obj.put("count", 0);
				}
				cal.set(Calendar.MONTH, mKey - 1);
				String label = DateFormatter.format(cal, "MMMM");
				obj.put("label", label);
				// Writing by index places the oldest month first even though the loop starts at
				// the newest.
				chartData.put(i - 1, obj);
			}
		} catch (JSONException e) {
			log.error("Exception in getPunchInChartData - ", e);
		}
		response = Response.ok().entity(chartData.toString()).build();
		return response;
	}

	// Returns null when the license is valid. Otherwise it returns a ready 400 response whose
	// errorMessages array holds the license checker's message, which callers return unchanged.
	private Response checkLicense() throws IOException {
		if (!licenseChecker.checkValidLicense()) {
			JSONObject result = new JSONObject();
			Response response = null;
			try {
				JSONArray errors = new JSONArray();
				errors.put(licenseChecker.getErrorMessage());
				result.put("errorMessages", errors);
			} catch (JSONException e) {
				log.error("JSONException in checkLicense - ", e);
				return Response
						.status(Status.BAD_REQUEST)
						.entity(getErrorJson(
								"errorMessages",
								"JSONException in checkLicense - ",
								e)).build();
			}
			response = Response.status(Status.BAD_REQUEST).entity(result.toString()).build();
			return response;
		}
		return null;
	}

	// Lists every confidence status after the license check; the framework serialises the list.
	@GET
	@Path("/get-conf-statuses")
	@Produces({ "application/json" })
	public Response getConfidenceStatuses(@Context HttpServletRequest request) throws IOException {
		Response rsp = checkLicense();
		if (rsp != null) {
			return rsp;
		}
		List<ConfidenceStatus> list = objectiveService.getConfidenceStatuses();
		return Response.ok(list).build();
	}

	// A non-numeric id parses to 0 and is still passed to the service; the service's result, null
	// or not, is returned with 200.
	@GET
	@Path("/get-conf-status/{confStstusId}")
	@Produces({ "application/json" })
	public Response getConfidenceStatus(@PathParam("confStstusId") String confStstusIdStr, @Context HttpServletRequest request) throws IOException {
		Response rsp = checkLicense();
		if (rsp != null) {
			return rsp;
		}
		int confStatusId = NumberUtils.toInt(confStstusIdStr);
		ConfidenceStatus cs = objectiveService.getConfidenceStatusById(confStatusId);
		return Response.ok(cs).build();
	}

	// A non-numeric score parses to 0.0 and is mapped like any other score.
	@GET
	@Path("/get-conf-status-from-score/{confScore}")
	@Produces({ "application/json" })
	public Response getConfidenceStatusFromScore(@PathParam("confScore") String confScoreStr, @Context HttpServletRequest request) throws IOException {
		Response rsp = checkLicense();
		if (rsp != null) {
			return rsp;
		}
		double confScore = NumberUtils.toDouble(confScoreStr);
		ConfidenceStatus cs = objectiveService.getConfStatusFromScore(confScore);
		return Response.ok(cs).build();
	}

}

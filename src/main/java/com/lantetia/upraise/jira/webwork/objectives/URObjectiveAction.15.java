/*
 * Serves three JSON endpoints for the objectives page, and each returns null after writing its own
 * response body. The filter endpoint turns request parameters into a search filter and a separate
 * view filter. It saves the user's default filter id and the view filter, runs the search, fills
 * in extra objective details through the helper, and renders a Velocity template whose HTML goes
 * into the JSON. The view-filter endpoint only saves the "vf"-prefixed parameters. The save
 * endpoint checks the filter name and sharing, serializes the request's filter with Jackson, and
 * creates or updates a stored filter; every endpoint checks the license before doing anything
 * else.
 */
package com.lantetia.upraise.jira.webwork.objectives;
import com.lantetia.upraise.jira.helpers.okr.ObjectiveHelper;
import com.lantetia.upraise.jira.license.LicenseChecker;
import com.lantetia.upraise.models.common.SFSharing;
import com.lantetia.upraise.models.common.SFTeamSharing;
import com.lantetia.upraise.models.common.StoredFilter;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.OkrColumnsEnum;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.common.FilterService;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.utils.TimeLogger;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.vos.ObjectiveSearchFilter;
import com.lantetia.upraise.vos.ObjectiveSearchResult;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class URObjectiveAction extends ObjectiveBaseAction {

	private static final Logger log = LoggerFactory.getLogger(URObjectiveAction.class);
	
	/**
	 * The collaborators are final and are only read in this class; the endpoint methods share no
	 * state through them beyond what the services themselves keep.
	 */
	private final ObjectiveService objectiveService;
	private final TemplateRenderer templateRenderer;
	private final UserService userService;
	private final LicenseChecker licenseChecker;
	private final I18nResolver i18n;
	private final SettingsService settingsService;
	private final FilterService filterService;
	private final ObjectiveHelper helper;

	private ObjectiveSearchFilter filter;
	private String allObjectivesHtml;
	private User loggedIn;
	private int totalObj;
	private boolean isHRAdmin;
	
	public String doFilterAllObjectives() throws Exception {		
		TimeLogger.logEntry("FilterAllObjectives");
		JSONObject result = new JSONObject();
		getHttpResponse().setContentType("application/json");
		
		// When the license check fails, the method stops without building any result, and the
		// content type is already JSON; the check's own name says it sets the JSON error.
		if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse()))
            return null;

		// The user key taken here is used for saving the default and view filters, as the search's
		// logged-in user and for the user lookup that feeds the template.
		ApplicationUser loggedInUser = getLoggedInUser();
		String loggedInUserKey = loggedInUser.getKey();

		try {
			
			// Two filters come from different parameter sets: plain names such as "owner" or
			// "sortBy" feed the search filter, and "vf"-prefixed names such as "vfOwner" feed the
			// view filter.
			ObjectiveSearchFilter filter = buildFilter(getHttpRequest());
			
			// setting view filters into filter object
			ObjectiveSearchFilter viewFilter = buildViewFilter(getHttpRequest());
			filter.setViewFilter(viewFilter);
			// The sort order given to the search comes from vfSortBy and vfSortOrder, so it
			// replaces whatever buildFilter read from sortBy and sortOrder.
			filter.setSortBy(viewFilter.getSortBy());
			filter.setSortOrder(viewFilter.getSortOrder());
			
			// set default filter
			int filterId = NumberUtils.toInt(getHttpRequest().getParameter("filterId"));

			// Both filters are saved before the search runs, so they stay saved even if the search
			// or rendering throws later in this block.
			filterService.setDefaultFilter(loggedInUserKey, "OBJECTIVE", filterId);
			filterService.createOrUpdateViewObjFilter(loggedInUserKey, filter.getViewFilter());
			
			String view = viewFilter.getView();
			filter.setLoggedInUser(loggedInUserKey);
			int[] selectedColumns = filter.getColumns();
			// The result carries the filter that was applied, and the page type for the template
			// is read back from it rather than from the request.
			ObjectiveSearchResult filturedResult = objectiveService.findAllObjectives(null, filter);
			
			List<Objective> objectives = filturedResult.getObjectives();
			
			// This total depends only on the page type, not on the other criteria. With 40
			// objectives on the page type and 5 matching, totalObj is 40 while
			// totalFilteredObjectives is 5.
			int totalObj = objectiveService.totalObjectives(filter.getPageType());
		
			TimeLogger.logEntry("Build html");
			Map<String, Object> context = new HashMap<>();
			context.put("req", getHttpRequest());
			context.put("jql-icon", Util.getJqlIcon());
			context.put("i18n", i18n);
			context.put("constants", Constants.getConstantsMap());
			context.put("filturedResult", filturedResult);
			User loggedIn = userService.findByUsername(null, loggedInUserKey);
			context.put("loggedIn", loggedIn);
			context.put("loggedInUserKey", loggedInUserKey);
			context.put("loggedInUserDisplayName", loggedInUser.getDisplayName());
			context.put("pageType", filturedResult.getFilter().getPageType());
			context.put("totalObj", totalObj);
			// The same admin flag is stored under two keys, so a template that reads either name
			// gets the same value.
			context.put("isHRAdmin", isHRAdmin());
			context.put("HRAdmin", isHRAdmin());
			context.put("krEnabled", isKrEnabled());
			context.put("issueAsKrEnabled", isIssueAsKrEnabled());
			// Boolean.valueOf gives false for a null setting and for any text other than "true" in
			// any letter case.
			context.put("manualConfStatusEnabled", Boolean.valueOf(settingsService.get("MANUAL_CONF_STATUS_ENABLED")));
			context.put("confStatusScoresEnabled", Boolean.valueOf(settingsService.get("CONF_STATUS_SCORES_ENABLED")));
			context.put("defaultProjectAccessOkr", isDefaultProjectAccessOkr());
			context.put("linkIssueAsActionMetric", isLinkIssueAsActionMetric());
			context.put("linkIssueAsActionTodo", isLinkIssueAsActionTodo());
			context.put("okrTypeCompanyName", getOkrTypeCompanyName());
			context.put("okrTypeTeamName", getOkrTypeTeamName());
			context.put("okrTypeIndividualName", getOkrTypeIndividualName());
			context.put("teamTypeAsObjLevelEnabled", isTeamTypeAsObjLevelEnabled());
			context.put("selectedColumns", selectedColumns);
			context.put("supportMultipleUnits", isSupportMultipleUnits());
			context.put("columnMap", OkrColumnsEnum.getEnummap());
			context.put("metricKRProgressAutomation", isMetricKRProgressAutomation());
			
			// Each column constant is also stored under its own toString name, so templates can
			// refer to a column directly without going through columnMap.
			for (Integer columnId : OkrColumnsEnum.getEnummap().keySet()) {
				OkrColumnsEnum column = OkrColumnsEnum.getEnummap().get(columnId);
				context.put(column.toString(), column);
			}

			// The key is the small avatar's pixel size written twice with an "x" between, such as
			// "NxN".
			int smallSize = Avatar.Size.SMALL.getPixels();
			context.put("SS_AVATAR_KEY", smallSize + "x" + smallSize);
			
			StringWriter writer = new StringWriter();
			// Owner details are always loaded. Graders, comments and tagged users are loaded only
			// when the filter or view asks for them. Each call gets a fresh array, but the array
			// holds the same Objective instances as the list given to the template.
			helper.setOwnerDetails(true, true, objectives.toArray(new Objective[objectives.size()]));
			if(filter.isSetGrades())
			{
				helper.setGradersDetails(objectives.toArray(new Objective[objectives.size()]));
			}
			if(filter.isSetGradeRemarks()
					||filter.isSetLatestComment())
			{
				helper.setListViewCommentDetails(true,objectives.toArray(new Objective[objectives.size()]));
			}
			context.put("objectives", objectives);
			// The base "no records" text gets a second sentence only when a stored filter id above
			// 0 was sent.
			String noResultsMsg = i18n.getText("upraise.no.records.found");
			if(filterId>0){
				noResultsMsg += " "+ i18n.getText("upraise.all.obj.empty.msg2");
			}
		
			context.put("noResultsMsgWithHtml", noResultsMsg);
			// view comes from vfView. When that parameter is missing, view is null, this call
			// throws, and the catch block sends the 400 error response.
			if (view.equals("thumbnail")) {
				// The thumbnail template receives the objectives grouped by getByStatus under
				// "companyObj", and it also has the flat list.
				helper.setTaggedUsersMessage(false,true, objectives.toArray(new Objective[objectives.size()]));

				Map<String,List<Objective>> companyObj = getByStatus(objectives);
				context.put("companyObj", companyObj);
				templateRenderer.render("/templates/upraise/objectives/objective_thumbnail_view.vm", context, writer);
			}
			else {
				// In the list view, tagged-user text is loaded only when the description column is
				// part of the filter.
				if(filter.isSetDescription())
				{
					helper.setTaggedUsersMessage(true,true, objectives.toArray(new Objective[objectives.size()]));
				}
				templateRenderer.render("/templates/upraise/objectives/objective_list_view.vm", context, writer);
			}

			// The rendered HTML is also kept in the field, and the JSON carries both totals so the
			// page can show matched against overall counts.
			allObjectivesHtml = writer.toString();
			result.put("totalObj", totalObj);
			result.put("totalFilteredObjectives", objectives.size());
			
			result.put("allObjectivesHtml", allObjectivesHtml);
			result.put("status", "success");
			TimeLogger.logExit("Build html");
			
		} catch (Throwable e){
			
			log.error("Exception while searching objectives ", e);
			JSONArray errors = new JSONArray();
			errors.put(i18n.getText("upraise.failed.to.filter.all.objectives"));
			result.put("errorMessages", errors);
			result.put("stackTrace", Util.getStackTraceString(e));
			getHttpResponse().setStatus(400);
			getHttpResponse().getWriter().print(result.toString());
			return null;
			
		}
		
		// Only the success path reaches this point. It writes the JSON, closes the outer timing
		// entry and prints the last and average timings.
		getHttpResponse().getWriter().print(result.toString());
		TimeLogger.logExit("FilterAllObjectives");
		TimeLogger.printLast();
		TimeLogger.printAverage();
		
		return null;
	}
	
	/**
	 * This endpoint saves only the view filter and runs no search. On failure it adds a stack
	 * trace and sets status 400 without logging, and it writes the body in both cases.
	 */
	@RequiresXsrfCheck
	public String doUpdateObjectiveViewFilter() throws Exception {
		getHttpResponse().setContentType("application/json");
		JSONObject result = new JSONObject();
		
		if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }
		
		ApplicationUser loggedInUser = getLoggedInUser();
		String loggedInUserKey = loggedInUser.getKey();
		
		try {
			
			ObjectiveSearchFilter viewFilter = buildViewFilter(getHttpRequest());
			filterService.createOrUpdateViewObjFilter(loggedInUserKey, viewFilter);
			result.put("success", i18n.getText("upraise.success.text"));
			
		} catch (Exception e) {	
			result.put("stackTrace", Util.getStackTraceString(e));
			getHttpResponse().setStatus(400);	
		}
		
		getHttpResponse().getWriter().print(result.toString());

		return null;
	}
	
	/**
	 * Builds a filter that holds only criteria, sort and view. It passes empty search text, page
	 * and page size, page type 0, cycle condition 0 and null for every condition, so none of the
	 * condition parameters are applied here. Both callers pass getHttpRequest(), so the few
	 * parameters read from getHttpRequest() directly come from the same request.
	 */
	private ObjectiveSearchFilter buildViewFilter(HttpServletRequest request) {
		// get filter parameters from view filter params
		String creatorsCsv    = request.getParameter("vfCreator");
		String modifiersCsv   = request.getParameter("vfModifier");
		String ownersCsv  = request.getParameter("vfOwner");
		String objTypesCsv    = request.getParameter("vfType");
		String cycleIdCsv = request.getParameter("vfCycle");
		String labelsCsv      = request.getParameter("vfLabel");
		String teamLevelsCsv  = request.getParameter("vfTeamLevel");
		String teamsStr = getHttpRequest().getParameter("vfTeam");
		String ownerTeamIdsCsv = getHttpRequest().getParameter("vfOwnerTeams");
		String statusesCsv    = request.getParameter("vfStatus");
		String fromDateStr = request.getParameter("vfFromDueDate");
		String toDateStr = request.getParameter("vfToDueDate");
		ApplicationUser loggedInUser = getLoggedInUser();
		
		String fromStartDateStr = request.getParameter("vfFromStartDate");
		String toStartDateStr = request.getParameter("vfToStartDate");
		String fromCreatedDateStr = request.getParameter("vfFromCreatedDate");
		String toCreatedDateStr = request.getParameter("vfToCreatedDate");
		String fromModifiedDateStr = request.getParameter("vfFromModifiedDate");
		String toModifiedDateStr = request.getParameter("vfToModifiedDate");
		String fromPunchInDateStr = request.getParameter("vfFromPunchInDate");
		String toPunchInDateStr = request.getParameter("vfToPunchInDate");
		String minProgressStr = request.getParameter("vfMinProgress");
		String maxProgressStr = request.getParameter("vfMaxProgress");
		String confidenceStatusCsv    = request.getParameter("vfConfidenceStatus");
		String view = request.getParameter("vfView");
		String sortBy = request.getParameter("vfSortBy");
		String sortOrder = request.getParameter("vfSortOrder");
		
		ObjectiveSearchFilter searchFilter = Util.buildFilter(loggedInUser.getKey(), "", "", null, "",
				sortBy, sortOrder,
				ownersCsv, cycleIdCsv, labelsCsv, teamLevelsCsv,
				teamsStr, objTypesCsv, statusesCsv, 
				fromDateStr, toDateStr, view, 0,
				creatorsCsv, modifiersCsv, ownerTeamIdsCsv, null, 
				fromStartDateStr, toStartDateStr, null, 
				fromCreatedDateStr, toCreatedDateStr, null, 
				fromModifiedDateStr, toModifiedDateStr, null, 
				fromPunchInDateStr, toPunchInDateStr, null, 
				minProgressStr, maxProgressStr, null, 0, null, null, null, null, null,confidenceStatusCsv, null);
		
		String objLevelsWithTeamType = request.getParameter("vfObjLevelsWithTeamType");
		// StringUtils.split gives null for a null parameter and treats repeated separators as one,
		// so "1,,2" gives ["1","2"].
		searchFilter.setObjLevelsWithTeamType(StringUtils.split(objLevelsWithTeamType,","));
		String selectedFilters = getHttpRequest().getParameter("selectedFilters");
		// The char overload splits the same way as the String one above, so a missing
		// selectedFilters leaves null on the filter.
		searchFilter.setSelectedFilters(StringUtils.split(selectedFilters,','));
		// Visibility is true only when vfVisible is "true" in any letter case, and false when the
		// parameter is missing.
		searchFilter.setVisible(Boolean.valueOf(request.getParameter("vfVisible")));
		String unitsCsv = request.getParameter("vfUnit");
		searchFilter.setUnits(Util.splitToInt(unitsCsv, ","));
		
		return searchFilter;
	}
	
	/**
	 * Reads the unprefixed parameters along with every per-field condition, page and page size.
	 * doFilterAllObjectives and doSaveObjectiveFilter both use it, so a saved filter matches what
	 * a search with the same request would apply.
	 */
	private ObjectiveSearchFilter buildFilter(HttpServletRequest request) {
		// get parameters from request
		String filterSearchBy = request.getParameter("searchBy");
		String pageStr    = request.getParameter("page");
		String pageSizeStr     = request.getParameter("pageSize");
		String sortBy     = request.getParameter("sortBy");
		String sortOrder  = request.getParameter("sortOrder");
		String creatorsCsv    = request.getParameter("creator");
		String modifiersCsv   = request.getParameter("modifier");
		String ownersCsv  = request.getParameter("owner");
		String objTypesCsv    = request.getParameter("type");
		String pageTypeStr = request.getParameter("pageType");
		// A missing or non-numeric pageType becomes 0 before it is boxed to Integer.
		Integer pageType = NumberUtils.toInt(pageTypeStr);
		String cycleIdCsv = request.getParameter("cycle");
		String labelsCsv      = request.getParameter("label");
		String teamLevelsCsv  = request.getParameter("teamLevel");
		String teamCondition    = request.getParameter("teamCondition");
		String teamsStr = getHttpRequest().getParameter("team");
		String ownerTeamIdsCsv = getHttpRequest().getParameter("ownerTeams");
		String statusesCsv    = request.getParameter("status");
		String fromDateStr = request.getParameter("fromDueDate");
		String toDateStr = request.getParameter("toDueDate");
		String dueDateCondition = request.getParameter("dueDateCondition");
		String view = request.getParameter("view");
		ApplicationUser loggedInUser = getLoggedInUser();
		String columnStr = getHttpRequest().getParameter("columns");
		int[] selectedColumns = Util.splitToInt(columnStr, ",");
		
		String fromStartDateStr = request.getParameter("fromStartDate");
		String toStartDateStr = request.getParameter("toStartDate");
		String startDateCondition = request.getParameter("startDateCondition");
		String fromCreatedDateStr = request.getParameter("fromCreatedDate");
		String toCreatedDateStr = request.getParameter("toCreatedDate");
		String createdDateCondition = request.getParameter("createdDateCondition");
		String fromModifiedDateStr = request.getParameter("fromModifiedDate");
		String toModifiedDateStr = request.getParameter("toModifiedDate");
		String modifiedDateCondition = request.getParameter("modifiedDateCondition");
		String fromPunchInDateStr = request.getParameter("fromPunchInDate");
		String toPunchInDateStr = request.getParameter("toPunchInDate");
		String punchInDateCondition = request.getParameter("punchInDateCondition");
		String minProgressStr = request.getParameter("minProgress");
		String maxProgressStr = request.getParameter("maxProgress");
		String progressCondition = request.getParameter("progressCondition");
		// Unlike the view filter, which passes 0, the cycle condition defaults to -1 when the
		// parameter is missing or not numeric.
		int cycleCondition = NumberUtils.toInt(request.getParameter("cycleCondition"),-1);
		String ownerCondition = request.getParameter("ownerCondition");
		String labelCondition = request.getParameter("labelCondition");
		String statusCondition = request.getParameter("statusCondition");
		String creatorCondition = request.getParameter("creatorCondition");
		String modifierCondition = request.getParameter("modifierCondition");	
		String confidenceStatusCsv    = request.getParameter("confidenceStatus");
		String minConfScoreStr = request.getParameter("minConfScore");
		String maxConfScoreStr = request.getParameter("maxConfScore");
		String confScoreCondition = request.getParameter("confScoreCondition");
		
		ObjectiveSearchFilter searchFilter = Util.buildFilter(loggedInUser.getKey(), filterSearchBy, pageStr, null, pageSizeStr,
				sortBy, sortOrder,
				ownersCsv, cycleIdCsv, labelsCsv, teamLevelsCsv,
				teamsStr, objTypesCsv, statusesCsv, 
				fromDateStr, toDateStr, view, pageType,
				creatorsCsv, modifiersCsv, ownerTeamIdsCsv, dueDateCondition, 
				fromStartDateStr, toStartDateStr, startDateCondition, 
				fromCreatedDateStr, toCreatedDateStr, createdDateCondition, 
				fromModifiedDateStr, toModifiedDateStr, modifiedDateCondition, 
				fromPunchInDateStr, toPunchInDateStr, punchInDateCondition, 
				minProgressStr, maxProgressStr, progressCondition, 
				cycleCondition, ownerCondition, labelCondition, statusCondition, 
				creatorCondition, modifierCondition, confidenceStatusCsv, teamCondition);
		
		// Util.buildFilter takes no column argument, so the columns parsed above are set
		// afterwards. doFilterAllObjectives reads them back to decide which details to load.
		searchFilter.setColumns(selectedColumns);
		
		String objLevelsWithTeamType = request.getParameter("objLevelsWithTeamType");
		searchFilter.setObjLevelsWithTeamType(StringUtils.split(objLevelsWithTeamType,","));
		
		String unitsCsv = request.getParameter("unit");
		searchFilter.setUnits(Util.splitToInt(unitsCsv, ","));
		
		if(NumberUtils.isNumber(minConfScoreStr)) {
			searchFilter.setConfScoreMin(NumberUtils.toDouble(minConfScoreStr));
		}
		if(NumberUtils.isNumber(maxConfScoreStr)) {
			searchFilter.setConfScoreMax(NumberUtils.toDouble(maxConfScoreStr));
		}
		// The condition is copied even when it is null, unlike the score bounds, which are set
		// only when numeric.
		searchFilter.setConfScoreCondition(confScoreCondition);
				
		return searchFilter;
	}

	
	@RequiresXsrfCheck
	public String doSaveObjectiveFilter() throws Exception {
		getHttpResponse().setContentType("application/json");
		
		if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse()))
            return null;
		
		HttpServletRequest request = getHttpRequest();
		ApplicationUser loggedInUser = getLoggedInUser();
		
		
		// get parameters from request
		boolean isUpdate = Boolean.valueOf(request.getParameter("isUpdate"));
		String name = request.getParameter("filterName");
		int filterId = NumberUtils.toInt(request.getParameter("filterId"));
		int sharedWith = NumberUtils.toInt(request.getParameter("filterSharedWith"), 1);
		String sharingsCsv = request.getParameter("userSharings");
		String teamSharingsCsv = request.getParameter("teamSharings");
		StoredFilter storedFilter = null;
		
		// Validation collects errors instead of returning at the first one. Every check runs, and
		// invalidInput() decides below whether to stop. An update also requires the stored filter
		// to exist and belong to the current user's key.
		if(isUpdate)
		{
			// check whether stored filter is global
			if(filterId<=0) {
				addErrorMessage(i18n.getText("upraise.cant.update.global.filters"));
            }
			
			storedFilter = filterService.findById(filterId);
			// check whether filter to update exists
			if(storedFilter==null)
			{
				addErrorMessage(i18n.getText("upraise.filter.to.update.not.found"));
			}
			// check whether filter is shared
			else if(!storedFilter.getUser().equals(loggedInUser.getKey()))
			{
				addErrorMessage(i18n.getText("upraise.cant.update.shared.filters"));
			}
		}
		// check filter name
		if(StringUtils.isBlank(name)) {
			addError("filterName", i18n.getText("upraise.this.field.required"));
        }
        else if(name.length()>255) {
			addError("filterName", i18n.getText("upraise.max.255.char.limit"));
        }
		
		
		List<SFSharing> userSharings = null;
		List<SFTeamSharing> teamSharings = null;
		
		// shared with selected users and teams
		if(2 == sharedWith)
		{
			if(StringUtils.isNotBlank(sharingsCsv)) {
				long[] arr = Util.splitToLong(sharingsCsv, ",");
				
				if(arr !=null && arr.length>0) {
					userSharings = new ArrayList<>();
					for (long id : arr) {
						userSharings.add(new SFSharing(-1L, filterId, id));
					}
				}
			}
			
			if(StringUtils.isNotBlank(teamSharingsCsv)) {
				long[] arr = Util.splitToLong(teamSharingsCsv, ",");
				
				if(arr !=null && arr.length>0) {
					teamSharings = new ArrayList<>();
					for (long id : arr) {
						teamSharings.add(new SFTeamSharing(-1L, filterId, id));
					}
				}
			}
			
			// Mode 2 needs at least one user or team. Blank or empty lists in both cases add a
			// field error under "visibilityError".
			if((userSharings == null || userSharings.isEmpty()) && (teamSharings == null || teamSharings.isEmpty())){
				addError("visibilityError", i18n.getText("upraise.validation.shared.users.teams"));
			}
		}
		
		// final validation check
		if(invalidInput())
		{
			setErrors();
			return null;
		}

		JSONObject result = new JSONObject();
		try {
			
			ObjectMapper mapper = new ObjectMapper();
			// The stored JSON is the Jackson form of the filter built from the plain parameters,
			// the same criteria doFilterAllObjectives uses, not the vf-prefixed view filter.
			ObjectiveSearchFilter searchFilter = buildFilter(request);
			
			String jsonInString = mapper.writeValueAsString(searchFilter);
			
			// The update path takes its id from the storedFilter looked up during validation, so
			// it needs that lookup to have found a filter. Both paths mark the filter as default
			// and attach the same sharing lists.
			if(isUpdate) {
				StoredFilter sf = new StoredFilter(storedFilter.getId(), loggedInUser.getKey(), Integer.valueOf(0), jsonInString, name, "OBJECTIVE");
				sf.setSharedWith(sharedWith);
				sf.setUserSharings(userSharings);
				sf.setTeamSharings(teamSharings);
				sf.setDefaultFilter(true);
				storedFilter = filterService.updateStoredFilter(sf);
			}
			else {
				storedFilter = new StoredFilter(null, loggedInUser.getKey(), Integer.valueOf(0), jsonInString, name, "OBJECTIVE");
				storedFilter.setSharedWith(sharedWith);
				storedFilter.setUserSharings(userSharings);
				storedFilter.setTeamSharings(teamSharings);
				storedFilter.setDefaultFilter(true);
				storedFilter = filterService.createStoredFilter(storedFilter);
			}
			// The reply echoes what the service returned after saving, including the generated id
			// on create and the sharing lists as CSV, rather than the request values.
			JSONObject json = new JSONObject();
			json.put("id", storedFilter.getId());
			json.put("name", storedFilter.getName());
			json.put("json", storedFilter.getFilterJson());
			json.put("userSharings", storedFilter.getUserSharingsCsv());
			json.put("teamSharings", storedFilter.getTeamSharingsCsv());
			json.put("sharedWith", storedFilter.getSharedWith());
			
			result.put("filter", json);
			
			result.put("successMessage", i18n.getText("upraise.success.text"));
			
		} catch(Exception e){	
			
			log.error("Exception while saving objective filter", e);
			JSONArray errors = new JSONArray();
			errors.put(i18n.getText("upraise.error.text"));
			result.put("errorMessages", errors);
			result.put("stackTrace", Util.getStackTraceString(e));
			getHttpResponse().setStatus(400);
			
		}

		// The JSON is written for both success and failure. Only the earlier license and
		// validation exits skip this write.
		getHttpResponse().getWriter().print(result.toString());

		return null;
		
	}
}

/*
 * Answers two JSON requests about OKR objectives and holds the page properties that go with them.
 * The progress report reads a search filter from the request and asks the objective service for
 * one page of objectives. It fills in owner details and turns each objective into a JSON entry,
 * then adds a progress-over-time series built from that same list for the cycle's date range. The
 * options request reads a set of true/false request flags and loads the objective, key result or
 * link the flags call for. It renders one template from a context that those flags decide, and
 * both requests write their JSON straight to the response and return null.
 */
package com.lantetia.upraise.jira.webwork.objectives;

import com.lantetia.email.EmailMessage;
import com.lantetia.upraise.jira.helpers.okr.ObjectiveHelper;
import com.lantetia.upraise.jira.license.LicenseChecker;
import com.lantetia.upraise.models.common.Unit;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveCycle;
import com.lantetia.upraise.models.objectives.ObjectiveKeyResult;
import com.lantetia.upraise.models.objectives.ObjectiveLink;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveCycleService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.lantetia.upraise.services.tx.user.UserService;

import com.lantetia.upraise.vos.ObjectiveSearchFilter;
import com.lantetia.upraise.vos.ObjectiveSearchResult;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-request action whose fields start at Java defaults and only change through the setters or
 * through doGetObjectiveOptions, which stores the loaded objective.
 */
public class URObjectiveAction extends ObjectiveBaseAction {

	private static final Logger log = LoggerFactory.getLogger(URObjectiveAction.class);

	private final ObjectiveService objectiveService;
	private final ObjectiveCycleService objectiveCycleService;
	private final TemplateRenderer templateRenderer;
	private final UserService userService;
	private final LicenseChecker licenseChecker;
	private final I18nResolver i18n;
	private final SettingsService settingsService;
	private final ObjectiveHelper helper;

	public String errorMessage;

	/**
	 * Set only when doGetObjectiveOptions gets a non-blank objId; otherwise it keeps its earlier
	 * value, which starts as null, and that value goes to the template as selectedObjective.
	 */
	private Objective objective;
	private String loggedInUserKey;
	private String gradedByUser;

	private String alignmentAction;

	private int parentObjType;

	private int storedFilterId;

	private boolean filterEditable;

	private boolean okrTypeCompanyPresent;

	private boolean okrTypeTeamPresent;

	private boolean okrTypeIndividualPresent;

	private String viewFilterJson;

	private String storedFilterJson;

	private boolean hasUserUnits;
	private int noOfUsersUnits;

	private Unit loggedInUsersUnit;

	private boolean confStatusScoresEnabled;

	private String jqlIcon;

	private boolean isSystem;

	public String tab;

	private boolean multipleAllignmentEnabled;

	/**
	 * Always returns null, because the body is written to the response here rather than through a
	 * view. The content type is set before the license and cycle checks, so their early exits also
	 * go out as JSON.
	 */
	public String doOkrProgressReportData() throws Exception {
		JSONObject result = new JSONObject();
		getHttpResponse().setContentType("application/json");

		if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
			return null;
		}

		// A blank or missing cycle parameter ends the call with a field error and no body from
		// this method, so the checks below can count on a cycle being present.
		if (StringUtils.isBlank(getHttpRequest().getParameter("cycle"))) {
			addError("objectiveCycleId", i18n.getText("upraise.this.field.required"));
			setErrors();
			return null;
		}

		// Built outside the try, so a failure while parsing the filter leaves the method instead
		// of producing the 400 JSON reply below.
		ObjectiveSearchFilter searchFilter = buildFilter(getHttpRequest());
		try {
			// NumberUtils.toInt gives 0 for a missing or non-numeric value, so a request with no
			// chartView still gets chart data, grouped monthly.
			int chartView = NumberUtils.toInt(getHttpRequest().getParameter("chartView"));

			ObjectiveSearchResult searchResults = objectiveService.getOkrProgressChartData(searchFilter);

			List<Objective> objectives = searchResults.getObjectives();
			// Owner details must be filled before the loop, because the loop reads getOwnerDetails
			// to add ownerName.
			helper.setOwnerDetails(false, false, objectives.toArray(new Objective[objectives.size()]));

			// The paging values come back as the search returned them, so the client can ask for
			// the next page.
			result.put("startAt", searchResults.getStartAt());
			result.put("maxResults", searchResults.getPageSize());
			result.put("total", searchResults.getTotalRows());

			JSONArray list = new JSONArray();
			for (Objective obj : objectives) {
				JSONObject o = new JSONObject();
				o.put("id", obj.getID());
				o.put("title", obj.getTitle());
				o.put("progress", obj.getProgressPercent());
				o.put("confidenceStatus", obj.getConfidenceStatus().toJson());
				// A null due or start date throws here, and the whole request then falls to the
				// catch below with status 400.
				o.put("dueDate", obj.getDueDate().getTime());
				o.put("dueDateFormatted", obj.getDueDateFormatted());
				o.put("startDate", obj.getStartDate().getTime());
				o.put("startDateFormatted", obj.getStartDateFormatted());
				o.put("owner", obj.getOwner());
				// When no owner details were found, the entry has no ownerName key at all rather
				// than an empty one.
				if (obj.getOwnerDetails() != null)
					o.put("ownerName", obj.getOwnerDetails().getDisplayName());
				o.put("status", obj.getStatus());
				list.put(o);
			}

			// chartView 1 returns only the list; any other value adds a chart, but only when at
			// least one objective matched.
			if (chartView != 1 && list.length() > 0) {

				// Both ends default to the current time, so a failed cycle lookup gives a chart
				// range of a single instant.
				Date startDate = new Date();
				Date lastDate = new Date();

				try {
					// Only the first selected cycle sets the range. An empty id array or a cycle
					// that isn't found throws, and that throw is swallowed just below.
					long cycleId = searchFilter.getObjectiveCycleId()[0];
					ObjectiveCycle cycle = objectiveCycleService.findById(cycleId);
					startDate = cycle.getStartDate();
					lastDate = cycle.getEndDate();
				} catch (Exception e) {
					// keep the current date as the chart range when the cycle cannot be read
				}

				// chartView 2 gives weekly buckets; 0, 3 or any other value except 1 gives
				// monthly.
				String frequency = (chartView == 2) ? "weekly" : "monthly";
				// The chart is derived from the JSON entries built above, so it uses the same
				// progress, dates and status values the list shows.
				Map<String, Object> chartData = objectiveService.progressOverTimeChartData(list, startDate, lastDate,
						frequency);
				result.put("chartData", chartData);
			}
			result.put("list", list);
		} catch (Exception e) {
			log.error("Exception in doOkrProgressReportData", e);
			result.put("errorMessages", "Exception in doOkrProgressReportData");
			getHttpResponse().setStatus(400);

		}

		// One write serves both the success reply and the 400 error reply.
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}

	/**
	 * Renders the option menu for an objective, key result, linked issue or action as HTML inside
	 * a JSON object under html. Unlike the report, it checks the license before the content type
	 * is set.
	 */
	public String doGetObjectiveOptions() throws Exception {
		if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse()))
			return null;
		getHttpResponse().setContentType("application/json");

		ApplicationUser loggedIn = getLoggedInUser();
		// Runs outside the try, so a failed user lookup leaves the method instead of producing the
		// 400 JSON error.
		User loggedInUser = userService.findByUsername(null, loggedIn.getKey());
		JSONObject result = new JSONObject();
		try {
			String objId = getHttpRequest().getParameter("objId");
			String isObjectiveOptionStr = getHttpRequest().getParameter("isObjectiveOption");
			String isKrOptionStr = getHttpRequest().getParameter("isTodoMetricOptions");
			String isIssueKrOptionsStr = getHttpRequest().getParameter("isIssueKrOptions");
			String isJqlKrOptionsStr = getHttpRequest().getParameter("isJqlKrOptions");
			String isActionOptionsStr = getHttpRequest().getParameter("isActionOptions");
			String krIdStr = getHttpRequest().getParameter("krId");
			String actionPage = getHttpRequest().getParameter("actionPage");

			// Each flag stays false unless its parameter is present. Boolean.valueOf is true only
			// for "true" in any letter case, so "yes" or "1" count as false.
			boolean isObjectiveOption = false, isTodoMetricOptions = false, isIssueKrOptions = false,
					isJqlKrOptions = false, isActionOptions = false, isListView = false, hidePunchIn = false;

			if (!StringUtils.isBlank(objId)) {
				// A non-numeric objId becomes 0 through toLong, and the objective with id 0 is
				// then requested.
				long id = NumberUtils.toLong(objId);
				objective = objectiveService.retrieveObjective(id);
			}
			if (!StringUtils.isBlank(isObjectiveOptionStr)) {
				isObjectiveOption = Boolean.valueOf(isObjectiveOptionStr);
			}
			if (!StringUtils.isBlank(isKrOptionStr)) {
				isTodoMetricOptions = Boolean.valueOf(isKrOptionStr);
			}

			if (!StringUtils.isBlank(isIssueKrOptionsStr)) {
				isIssueKrOptions = Boolean.valueOf(isIssueKrOptionsStr);
			}

			if (!StringUtils.isBlank(isJqlKrOptionsStr)) {
				isJqlKrOptions = Boolean.valueOf(isJqlKrOptionsStr);
			}
			if (!StringUtils.isBlank(isActionOptionsStr)) {
				isActionOptions = Boolean.valueOf(isActionOptionsStr);
			}
			if (!StringUtils.isBlank(getHttpRequest().getParameter("isListView"))) {
				isListView = Boolean.valueOf(getHttpRequest().getParameter("isListView"));
			}

			if (!StringUtils.isBlank(getHttpRequest().getParameter("hidePunchIn"))) {
				hidePunchIn = Boolean.valueOf(getHttpRequest().getParameter("hidePunchIn"));
			}

			// Boolean.valueOf gives false for a null setting, so an unset option counts as
			// disabled.
			boolean manualConfStatusEnabled = Boolean.valueOf(settingsService.get("MANUAL_CONF_STATUS_ENABLED"));
			boolean confStatusScoresEnabled = Boolean.valueOf(settingsService.get("CONF_STATUS_SCORES_ENABLED"));
			// This local copy, like the confStatusScoresEnabled local above, only feeds the
			// template context; the fields of the same names are left unchanged.
			String loggedInUserKey = loggedIn.getKey();

			Map<String, Object> context = new HashMap<>();
			context.put("req", getHttpRequest());
			context.put("i18n", i18n);
			context.put("selectedObjective", objective);
			context.put("loggedIn", loggedInUser);
			context.put("isObjectiveOption", isObjectiveOption);
			context.put("isTodoMetricOptions", isTodoMetricOptions);
			context.put("isIssueKrOptions", isIssueKrOptions);
			context.put("isJqlKrOptions", isJqlKrOptions);
			context.put("isActionOptions", isActionOptions);
			context.put("defaultProjectAccessOkr", isDefaultProjectAccessOkr());
			context.put("constants", getConstants());
			context.put("actionPage", actionPage);
			context.put("isListView", isListView);
			context.put("hidePunchIn", hidePunchIn);

			// The flags are not exclusive: each true flag adds its own entries, so several menus'
			// data can reach the template in one request.
			if (isObjectiveOption) {
				context.put("manualConfStatusEnabled", manualConfStatusEnabled);
				context.put("confStatusScoresEnabled", confStatusScoresEnabled);
				context.put("loggedInUserKey", loggedInUserKey);
				context.put("krEnabled", isKrEnabled());
			}
			if (isTodoMetricOptions) {
				ObjectiveKeyResult okr = null;
				if (!StringUtils.isBlank(krIdStr)) {
					long krId = NumberUtils.toLong(krIdStr);
					okr = objectiveService.retrieveObjectiveKeyResult(krId);
				}

				context.put("linkIssueAsActionMetric", isLinkIssueAsActionMetric());
				context.put("linkIssueAsActionTodo", isLinkIssueAsActionTodo());
				context.put("keyResult", okr);
			}

			if (isIssueKrOptions || isJqlKrOptions) {
				context.put("confStatusScoresEnabled", confStatusScoresEnabled);

				ObjectiveLink link = null;
				// krId doubles as the link id here, so issue and JQL menus send a link id in the
				// krId parameter.
				if (!StringUtils.isBlank(krIdStr)) {
					long linkId = NumberUtils.toLong(krIdStr);
					link = objectiveService.retrieveObjectiveLink(linkId);
				}
				context.put("link", link);
			}

			if (isActionOptions) {

				ObjectiveKeyResult okr = null;
				if (!StringUtils.isBlank(krIdStr)) {
					long krId = NumberUtils.toLong(krIdStr);
					okr = objectiveService.retrieveObjectiveKeyResult(krId);
				}
				context.put("kr", okr);
				// These values reach the template as the raw request strings, without parsing or
				// checks.
				context.put("linkId", getHttpRequest().getParameter("linkId"));
				context.put("view", getHttpRequest().getParameter("view"));
				context.put("bucket", getHttpRequest().getParameter("bucket"));
			}

			StringWriter htmlWriter = new StringWriter();
			templateRenderer.render("/templates/upraise/objectives/objective_list_obj_options.vm", context, htmlWriter);
			result.put("html", htmlWriter.toString());
			getHttpResponse().getWriter().print(result.toString());

		} catch (Exception e) {
			// The error reply holds only errorMessages; no partial html is sent.
			log.error("Exception in doGetObjectiveOptions()", e);
			JSONObject error = new JSONObject();
			error.put("errorMessages", "Exception in doGetObjectiveOptions()");
			getHttpResponse().setStatus(400);
			getHttpResponse().getWriter().print(error.toString());
		}
		return null;
	}

	/**
	 * The recipient set always holds exactly one entry, the objective's creator, so the size check
	 * is always true and a send is always attempted. Any failure is logged and swallowed, so the
	 * caller never learns whether mail went out.
	 */
	private void emailNotificationToOwner(Objective created, boolean isReopenObjective) {
		try {
			EmailMessage emailMessage = new EmailMessage();
			emailMessage.setFrom(getLoggedInUser().getKey());
			emailMessage.setEmailType(2);

			Set<String> objectiveOwner = new HashSet<>();
			objectiveOwner.add(created.getCreator());
			emailMessage.setTo(objectiveOwner);

			emailMessage.setBcc(null);
			if (objectiveOwner.size() > 0) {
				sendObjectiveAssignedMail(emailMessage, created, false, false, isReopenObjective);
			}
		} catch (Exception ex) {
			log.error("Exception while sending Objective email", ex);
		}

	}

	/**
	 * The accessors from here on only read and write their fields, with no checks or copies. A
	 * field that isn't set keeps its Java default of false, 0 or null.
	 */
	public String getAlignmentAction() {
		return alignmentAction;
	}

	public void setAlignmentAction(String alignmentAction) {
		this.alignmentAction = alignmentAction;
	}

	public int getParentObjType() {
		return parentObjType;
	}

	public void setParentObjType(int parentObjType) {
		this.parentObjType = parentObjType;
	}

	public int getStoredFilterId() {
		return storedFilterId;
	}

	public void setStoredFilterId(int storedFilterId) {
		this.storedFilterId = storedFilterId;
	}

	public boolean isOkrTypeCompanyPresent() {
		return okrTypeCompanyPresent;
	}

	public void setOkrTypeCompanyPresent(boolean okrTypeCompanyPresent) {
		this.okrTypeCompanyPresent = okrTypeCompanyPresent;
	}

	public boolean isOkrTypeTeamPresent() {
		return okrTypeTeamPresent;
	}

	public void setOkrTypeTeamPresent(boolean okrTypeTeamPresent) {
		this.okrTypeTeamPresent = okrTypeTeamPresent;
	}

	public boolean isOkrTypeIndividualPresent() {
		return okrTypeIndividualPresent;
	}

	public void setOkrTypeIndividualPresent(boolean okrTypeIndividualPresent) {
		this.okrTypeIndividualPresent = okrTypeIndividualPresent;
	}

	public String getViewFilterJson() {
		return viewFilterJson;
	}

	public void setViewFilterJson(String viewFilterJson) {
		this.viewFilterJson = viewFilterJson;
	}

	public String getStoredFilterJson() {
		return storedFilterJson;
	}

	public void setStoredFilterJson(String storedFilterJson) {
		this.storedFilterJson = storedFilterJson;
	}

	public boolean isFilterEditable() {
		return filterEditable;
	}

	public void setFilterEditable(boolean filterEditable) {
		this.filterEditable = filterEditable;
	}

	/**
	 * The get prefix on this boolean means the property reads as isSystem.
	 */
	public boolean getIsSystem() {
		return isSystem;
	}

	public void setIsSystem(boolean isSystem) {
		this.isSystem = isSystem;
	}

	public boolean getHasUserUnits() {
		return hasUserUnits;
	}

	public void setHasUserUnits(boolean hasUserUnits) {
		this.hasUserUnits = hasUserUnits;
	}

	public int getNoOfUsersUnits() {
		return noOfUsersUnits;
	}

	public void setNoOfUsersUnits(int noOfUsersUnits) {
		this.noOfUsersUnits = noOfUsersUnits;
	}

	public Unit getLoggedInUsersUnit() {
		return loggedInUsersUnit;
	}

	public void setLoggedInUsersUnit(Unit loggedInUsersUnit) {
		this.loggedInUsersUnit = loggedInUsersUnit;
	}

	public boolean isConfStatusScoresEnabled() {
		return confStatusScoresEnabled;
	}

	public void setConfStatusScoresEnabled(boolean confStatusScoresEnabled) {
		this.confStatusScoresEnabled = confStatusScoresEnabled;
	}

	public String getJqlIcon() {
		return jqlIcon;
	}

	public void setJqlIcon(String jqlIcon) {
		this.jqlIcon = jqlIcon;
	}

	public String getTab() {
		return tab;
	}

	public void setTab(String tab) {
		this.tab = tab;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getGradedByUser() {
		return gradedByUser;
	}

	public void setGradedByUser(String gradedByUser) {
		this.gradedByUser = gradedByUser;
	}

	/**
	 * Nothing in the code above sets this flag, so it stays false until its setter is called.
	 */
	public boolean isMultipleAllignmentEnabled() {
		return multipleAllignmentEnabled;
	}

	public void setMultipleAllignmentEnabled(boolean multipleAllignmentEnabled) {
		this.multipleAllignmentEnabled = multipleAllignmentEnabled;
	}

}

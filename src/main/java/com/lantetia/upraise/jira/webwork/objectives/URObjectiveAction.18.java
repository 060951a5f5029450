package com.lantetia.upraise.jira.webwork.objectives;
import com.lantetia.upraise.jira.license.LicenseChecker;
import com.lantetia.upraise.models.common.Attachment;
import com.lantetia.upraise.models.common.Watcher;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveComment;
import com.lantetia.upraise.models.objectives.ObjectiveKeyResult;
import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.common.AttachmentService;
import com.lantetia.upraise.services.tx.common.WatcherService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.utils.DateFormatter;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.utils.permissions.CompanyDirectoryPermission;
import com.lantetia.upraise.vos.ObjectiveSearchFilter;
import com.lantetia.upraise.vos.UpraiseSearchResults;
import com.lantetia.upraise.vos.UserDetails;
import com.lantetia.upraise.vos.UserFilter;
import com.lantetia.upraise.vos.UserSearchResult;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.codehaus.jackson.JsonNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class URObjectiveAction extends ObjectiveBaseAction {
	private static final Logger log = LoggerFactory.getLogger(URObjectiveAction.class);

	private final ObjectiveService objectiveService;
	private final TemplateRenderer templateRenderer;
	private final UserService userService;
	private final LicenseChecker licenseChecker;
	private final I18nResolver i18n;
	private final WatcherService watcherService;
	private Objective objective;
	private String loggedInUserKey;
	private User loggedIn;
	private final WebResourceManager webResourceManager;
	private final AttachmentService attachmentService;
	private JsonNode settings = null;
	private Integer gradingType;

	public void doPrintObjective() throws RenderingException, IOException {
		ApplicationUser loggedInUser = getLoggedInUser();
		User loggedIn = userService.findByUsername(null, loggedInUser.getKey());

		JSONObject result = new JSONObject();
		String objIdStr = getHttpRequest().getParameter("objId");
		try {
			if (!StringUtils.isBlank(objIdStr)) {
				Long objId = NumberUtils.toLong(objIdStr);

				Objective obj = objectiveService.retrieveObjective(objId);
				setAllRelatedUsersDetails(obj, loggedInUser);
				UserDetails ownerdetails = userService.findJiraUser(loggedInUser.getKey(), obj.getOwner());
				UserDetails creator = userService.findJiraUser(loggedInUser.getKey(), obj.getCreator());
				UserDetails modifier = userService.findJiraUser(loggedInUser.getKey(), obj.getModifiedBy());

				final JsonNode settings;
				final Integer gradingType;
				if (obj.getGradingSettingsJson() != null) {
					gradingType = obj.getGradingType();
					settings = obj.getGradingSettingsJson();
				} else {
					settings = obj.getObjectiveCycle().getGradingSettingsJson();
					gradingType = obj.getObjectiveCycle().getGradingType();
				}

				List<ObjectiveComment> allComments = obj.getObjectiveComments();
				if (allComments != null && allComments.size() > 0) {
					for (ObjectiveComment comment : allComments) {
						comment.setMessage(userService.decryptTaggedUsersFromMessage(comment.getMessage()));
						comment.setCanUserView(comment.canView(loggedIn));

						if (comment.getObjectiveKeyResultId() != null) {
							ObjectiveKeyResult okr = objectiveService.retrieveObjectiveKeyResult(comment.getObjectiveKeyResultId());
							if (okr != null) {
								comment.setParentTitle(okr.getName());
							} else {
								comment.setParentTitle(comment.getObjective().getTitle());
							}
						} else {
							comment.setParentTitle(comment.getObjective().getTitle());
						}
					}
				}

				final StringWriter resourcesWriter = new StringWriter();
				webResourceManager.requireResource("lantetia-upraise:upraise-objective-details-resources", resourcesWriter);

				getHttpResponse().setContentType("application/json");
				StringWriter writer = new StringWriter();
				Map<String, Object> context = new HashMap<>();
				context.put("selectedObjective", obj);
				context.put("resources", resourcesWriter.toString());
				context.put("constants", Constants.getConstantsMap());
				context.put("ownerdetails", ownerdetails);
				context.put("settings", settings);
				context.put("gradingType", gradingType);
				context.put("creator", creator);
				context.put("modifier", modifier);

				if (obj.getPunchedIn() != null && (obj.getStatus().intValue() == 0 || obj.getStatus().intValue() == 1 ||
						obj.getStatus().intValue() == 5)) {
					String punchInStr = DateFormatter.getPrettyTimeFormattedDate(obj.getPunchedIn());
					context.put("lastPunchedIn", punchInStr + ", " + obj.getPunchedInFormatted());
					context.put("showCue", true);

					Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
					long diff = cal.getTime().getTime() - obj.getPunchedIn().getTime();
					context.put("days", TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS));
				}

				obj = objectiveService.retrieveObjectiveHierarchy(obj.getID(), true);
				Objective root = obj;
				if (obj != null) {
					while (root.getParentObjective() != null) {
						List<Objective> children = new ArrayList<>();
						children.add(root);
						root.getParentObjective().setChildObjectives(children);
						root = root.getParentObjective();
					}
				}
				context.put("root", root);
				context.put("loggedInUserKey", loggedInUser.getKey());
				context.put("loggedIn", loggedIn);
				context.put("req", getHttpRequest());
				List<Attachment> attachments = attachmentService.getAllAttachements("OBJ", obj.getID());
				context.put("attachments", attachments);
				templateRenderer.render("/templates/upraise/objectives/obj-print-view.vm", context, writer);

				objectiveService.retrieveObjectiveWithHistoryOnly(obj.getID());

				String html = writer.toString();
				result.put("html", html);
				result.put("resources", resourcesWriter.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		getHttpResponse().getWriter().print(result.toString());
	}

	@RequiresXsrfCheck
	public String doWatchKR() throws Exception {
		try {
			String okrIdStr = getHttpRequest().getParameter("okrId");
			String isStartWatchStr = getHttpRequest().getParameter("isStartWatch");
			String userStr = getHttpRequest().getParameter("user");
			long okrId = NumberUtils.toLong(okrIdStr);
			boolean isStartWatch = Boolean.valueOf(isStartWatchStr);

			ApplicationUser loggedInUser = getLoggedInUser();
			User user;
			if (StringUtils.isBlank(userStr)) {
				user = userService.findByUsername(null, loggedInUser.getKey());
			} else {
				user = userService.findByUsername(null, userStr);
			}

			ObjectiveKeyResult okr = objectiveService.retrieveObjectiveKeyResult(okrId);

			if (isStartWatch) {
				Watcher watcher = new Watcher(null, okr.getID(), user, 2, user.getUsername(), null);
				watcherService.startWatching(watcher);
			} else {
				Watcher watcher = watcherService.retrieveWatcher(okrId, user.getId(), 2);
				if (watcher != null) {
					watcherService.stopWatching(watcher);
				}
			}
			okr = objectiveService.retrieveObjectiveKeyResult(okrId);
			List<Watcher> allWatchers = watcherService.getAllWatcherForEntity(okrId, 2);
			JSONObject results = new JSONObject();
			results = createWatcherHtml(allWatchers, okr.getObjective().getID(), results, 2);
			results = createKRDetailsPageHtml(loggedInUser, results, okr);
			results.put("watchersSize", allWatchers.size());
			boolean isMe = (loggedInUser.getKey().equals(userStr));
			results.put("isMe", isMe);

			getHttpResponse().setContentType("application/json");
			getHttpResponse().getWriter().print(results.toString());
			filterUsersForEmailNotification(okr.getObjective(), true, false);

		} catch (Exception e) {
			log.error("Error in doWatchObjective() ", e);
		}
		return null;
	}

	public String doGetOKRWatchers() throws Exception {
		JSONObject result = new JSONObject();
		getHttpResponse().setContentType("application/json");
		try {
			String okrIdStr = getHttpRequest().getParameter("okrId");
			long okrId = NumberUtils.toLong(okrIdStr);
			List<Watcher> allWatchers = watcherService.getAllWatcherForEntity(okrId, 2);
			result = createWatcherHtml(allWatchers, okrId, result, 2);
		} catch (Exception e) {
			log.error("Error in doGetObjectiveWatchers ", e);
		}
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}

	@RequiresXsrfCheck
	public String doReopenObjective() throws Exception {
		JSONObject result = new JSONObject();
		getHttpResponse().setContentType("application/json");
		if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
			return null;
		}
		String idStr = getHttpRequest().getParameter("objectiveId");
		String actionPageStr = getHttpRequest().getParameter("actionPage");
		String action = getHttpRequest().getParameter("actionName");
		String statusId = getHttpRequest().getParameter("statusId");
		long objectiveId = 0;
		Integer actionPage = -1;
		boolean isReopenObjective = false;

		if (!StringUtils.isBlank(idStr)) {
			objectiveId = NumberUtils.toLong(idStr);
		}

		if (!StringUtils.isBlank(actionPageStr)) {
			actionPage = NumberUtils.toInt(actionPageStr);
		}

		try {
			ApplicationUser loggedInUser = getLoggedInUser();
			String modifiedBy = loggedInUser.getKey();
			Objective obj = objectiveService.retrieveOnlyObjectiveEntity(objectiveId);
			if (obj.getIsDeleted()) {
				JSONArray errors = new JSONArray();
				errors.put(i18n.getText("upraise.failed.to.update.deleted.objective"));
				result.put("errorMessages", errors);
				getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
				getHttpResponse().getWriter().print(result.toString());
				return null;
			}
			
			// Object parameters check :
			if (obj.getObjectiveCycle().getStatus().equals(3)) {
				JSONArray errors = new JSONArray();
				errors.put(i18n.getText("upraise.cant.reopen.objective.because.cycle.is.closed"));
				result.put("errorMessages", errors);
				getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
				getHttpResponse().getWriter().print(result.toString());
				return null;
			}
			
			//Permission check :
			loggedIn = userService.findByUsername(null, loggedInUserKey);
			if(!((obj.canUserReopenObjective(loggedIn)))) {
				JSONArray errors = new JSONArray();
				errors.put(i18n.getText("upraise.cant.reopen.objective.permission"));
				result.put("errorMessages", errors);
				getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
				getHttpResponse().getWriter().print(result.toString());
				return null;
			} 
			
			Integer oldStatus = Integer.parseInt(statusId);
			if (action == null || oldStatus.intValue() != 3 || !(action.equalsIgnoreCase("reopen"))) {
				JSONArray errors = new JSONArray();
				errors.put(i18n.getText("upraise.failed.to.update.objective"));
				result.put("errorMessages", errors);
				getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
				getHttpResponse().getWriter().print(result.toString());
				return null;
			}

			// get objective or objective cycle's grading type to decide OKR
			// status
			Integer gradingType = null;
			if (obj.getGradingSettings() != null && obj.getGradingSettings().length() > 0) {
				gradingType = obj.getGradingType();
			} else { // use objective cycle's grading type
				gradingType = obj.getObjectiveCycle().getGradingType();
			}
			int status = 5;
			
			if (gradingType.intValue() == 3) {
				status = 7;
			}
			isReopenObjective = true;
			objectiveService.updateStatusOfObjective(objectiveId, modifiedBy, status, null,
					1, null);

			if (actionPage.equals(3)) {
				this.objective = objectiveService.retrieveObjective(obj.getID());
				result = createDetailsPageHtml(loggedInUser, result, this.objective);
			}
			result.put("objectiveId", obj.getID());
			result.put("objectiveCycleId", obj.getObjectiveCycle().getId());
			result.put("status", "success");
			result.put("successMessage", i18n.getText("upraise.objective.updated.successfully"));
			emailNotificationToOwner(obj, isReopenObjective);

		} catch (Throwable e) {
			log.error("Exception while saving objective", e);
			JSONArray errors = new JSONArray();
			errors.put(i18n.getText("upraise.failed.to.update.objective"));
			result.put("errorMessages", errors);
			result.put("stackTrace", Util.getStackTraceString(e));
			getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}

	
	public String doOkrPunchInReportView() throws Exception {
		if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
			return null;
		}
		ApplicationUser loggedInJiraUser = getLoggedInUser();
		loggedIn = userService.findByUsername(null, loggedInJiraUser.getKey());
		if (!CompanyDirectoryPermission.hasViewReportsPermission(loggedIn)) {
			setErrorMessage(i18n.getText("upraise.cant.view.reports.permission"));
			return "unauthorisedaccess";
		}

		return "okrpunchinreport";
	}

	public String doOkrPunchInReportData() throws Exception {
		JSONObject result = new JSONObject();
		getHttpResponse().setContentType("application/json");
		if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
			return null;
		}

		final HttpServletRequest request = getHttpRequest();
		final int page = NumberUtils.toInt(request.getParameter("page"), 1);
		final int frequency = NumberUtils.toInt(request.getParameter("frequency"), 1);
		final String userIdCsv = request.getParameter("user");
		final String fromDateStr = request.getParameter("fromDate");
		final String toDateStr = request.getParameter("toDate");

		Date fromDate = null, toDate = null;
		try {
			fromDate = DateFormatter.parse(fromDateStr, "dd/MMM/yyyy");
		} catch (Exception e) {
		}
		try {
			toDate = DateFormatter.parse(toDateStr, "dd/MMM/yyyy");
		} catch (Exception e) {
		}

		Calendar cal = Calendar.getInstance();
		if (fromDate == null && toDate == null) { // no date, take last 6 months data
			toDate = cal.getTime();
			cal.add(Calendar.MONTH, -6);
			fromDate = cal.getTime();
		} else if (fromDate == null) { // only toDate given, take 6 months before toDate
			cal.setTime(toDate);
			cal.add(Calendar.MONTH, -6);
			fromDate = cal.getTime();
		} else if (toDate == null) { // only fromDate given, take 6 months after fromDate
			cal.setTime(fromDate);
			cal.add(Calendar.MONTH, 6);
			toDate = cal.getTime();
		}

		ApplicationUser loggedIn = getLoggedInUser();
		long[] userIds = Util.splitToLong(userIdCsv, ",");
		UserFilter filter = new UserFilter(page, 20);
		filter.setUserIds(userIds);
		if (userIds == null || userIds.length == 0) {
			filter.setGetActiveUsersOnly(true);
		}
		filter.setSortBy("FULL_NAME");
		filter.setSortOrder("ASC");

		UpraiseSearchResults<User> userResult = userService.findUsers(null, filter);
		List<User> users = userResult.getResults();

		Map<String, Object> context = new HashMap<>();
		context.put("userResult", userResult);

		if (users.size() > 0) { // if there are any users
			// get user details for the filtered users
			Set<String> userKeys = new HashSet<>();
			long[] filteredUserIds = new long[users.size()];
			int i = 0;
			for (User usr : users) {
				filteredUserIds[i++] = usr.getId();
				userKeys.add(usr.getUsername());
			}
			Map<String, UserDetails> userDetails = userService.findJiraUsers(loggedIn.getKey(), userKeys);

			Map<String, Object> data = objectiveService.getOkrPunchInReportData(filteredUserIds, fromDate, toDate, frequency);

			context.put("userDetails", userDetails);
			context.put("rangeList", data.get("rangeList"));
			context.put("data", data.get("data"));
		}

		context.put("i18n", i18n);
		context.put("req", request);
		StringWriter writer = new StringWriter();
		templateRenderer.render("/templates/upraise/objectives/okr_punchin_report_table.vm", context, writer);

		result.put("html", writer.toString());
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}

	public String doOkrProgressReportView() throws Exception {
		if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
			return null;
		}
		ApplicationUser loggedInJiraUser = getLoggedInUser();
		loggedIn = userService.findByUsername(null, loggedInJiraUser.getKey());
		if (!CompanyDirectoryPermission.hasViewReportsPermission(loggedIn)) {
			setErrorMessage(i18n.getText("upraise.cant.view.reports.permission"));
			return "unauthorisedaccess";
		}
		setOkrTypeCompanyPresent(objectiveService.totalObjectives(1) > 0 ? true : false);
		setOkrTypeTeamPresent(objectiveService.totalObjectives(2)> 0? true : false);
		setOkrTypeIndividualPresent(objectiveService.totalObjectives(3) > 0? true : false);
		
		return "okrprogresscharts";
	}
	
	public String doGetObjectiveOwners() throws Exception {
		JSONObject result = new JSONObject();

		getHttpResponse().setContentType("application/json");
		if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
			return null;
		}

		if (StringUtils.isBlank(getHttpRequest().getParameter("cycle"))) {
			addError("objectiveCycleId", i18n.getText("upraise.this.field.required"));
			setErrors();
			return null;
		}

		ObjectiveSearchFilter searchFilter = buildFilter(getHttpRequest());
		UserSearchResult owners = objectiveService.getObjectiveOwners(searchFilter);
		try {
			result.put("startAt", owners.getStartAt());
			result.put("maxResults", owners.getPageSize());
			result.put("total", owners.getTotalRows());

			JSONArray list = new JSONArray();
			for (User user : owners.getUsers()) {
				JSONObject o = new JSONObject();
				o.put("id", user.getId());
				o.put("username", user.getUsername());
				o.put("fullName", user.getFullName());
				list.put(o);
			}

			result.put("list", list);
		} catch (Exception e) {
			log.error("Exception in doGetObjectiveOwners", e);
			result.put("stackTrace", Util.getStackTraceString(e));
			getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
		getHttpResponse().getWriter().print(result.toString());

		return null;
	}

	public String doGetObjectiveTeams() throws Exception {
		JSONObject result = new JSONObject();

		getHttpResponse().setContentType("application/json");
		if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
			return null;
		}

		if (StringUtils.isBlank(getHttpRequest().getParameter("cycle"))) {
			addError("objectiveCycleId", i18n.getText("upraise.this.field.required"));
			setErrors();
			return null;
		}

		ObjectiveSearchFilter searchFilter = buildFilter(getHttpRequest());
		searchFilter.setObjWithoutTeamType(Boolean.valueOf(getHttpRequest().getParameter("objWithoutTeamType")));

		UpraiseSearchResults<Team> teams = objectiveService.getObjectiveTeams(searchFilter);
		try {
			result.put("startAt", teams.getStartAt());
			result.put("maxResults", teams.getPageSize());
			result.put("total", teams.getTotalRows());

			JSONArray list = new JSONArray();
			for (Team team : teams.getResults()) {
				JSONObject o = new JSONObject();
				o.put("id", team.getId());
				o.put("name", team.getName());
				o.put("isActive", team.getIsActive());
				list.put(o);
			}

			result.put("list", list);
		} catch (Exception e) {
			log.error("Exception in doGetObjectiveTeams", e);
			result.put("stackTrace", Util.getStackTraceString(e));
			getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
		getHttpResponse().getWriter().print(result.toString());

		return null;
	}

}

/*
 * Handles the dashboard requests of a Jira web action. One handler returns a view name, and the
 * others write JSON straight to the response and return null. The my-dashboard and
 * company-dashboard handlers render Velocity templates into strings and wrap the HTML in JSON. The
 * chart handler chooses what to compute from the "chart" request parameter and returns chart data
 * plus rendered HTML. Every handler checks the license before calling any service. Inherited
 * feature flags decide which service calls run and which template values are set, and the loggedIn
 * field is filled by the main and company handlers.
 */
package com.lantetia.upraise.jira.webwork.dashboard;

import com.lantetia.upraise.jira.license.LicenseChecker;
import com.lantetia.upraise.jira.webwork.BaseWebAction;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.cf.FeedbackService;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.form.FormService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.lantetia.upraise.services.tx.user.TeamService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.vos.FeedbackTrend;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class URMainDashboardAction extends BaseWebAction {

	private static final long serialVersionUID = -1430796855196186667L;
	private static final Logger log = LoggerFactory.getLogger(URMainDashboardAction.class);

	/**
	 * Given this action through setAction in the constructor; each handler starts by asking it
	 * whether the license is valid and stops with null when it is not.
	 */
	private final LicenseChecker licenseChecker;
	private final TemplateRenderer templateRenderer;
	private final I18nResolver i18n;
	private final UserService userService;
	private final ObjectiveService objectiveService;
	private final FormService formService;
	private final FeedbackService feedbackService;
	private final TeamService teamService;
	private final SettingsService settingsService;
	
	/**
	 * Null until doMainDashboard or doCompanyDashboard looks up the current user; it is public and
	 * also returned by the overridden getter.
	 */
	public User loggedIn;

	public URMainDashboardAction(
		LicenseChecker licenseChecker, 
		TemplateRenderer templateRenderer, 
		I18nResolver i18n, 
		UserService userService, 
		ObjectiveService objectiveService, 
		FormService formService, 
		FeedbackService feedbackService,
		JiraAuthenticationContext jiraAuthContext,
		TeamService teamService,
		SettingsService settingsService
	) {
		this.licenseChecker = licenseChecker;
		// Passes the instance being built, so the checker is tied to this action before any
		// handler runs.
		this.licenseChecker.setAction(this);
		this.templateRenderer = templateRenderer;
		this.i18n = i18n;
		this.userService = userService;
		this.objectiveService = objectiveService;
		this.formService = formService;
		this.feedbackService = feedbackService;
		this.teamService = teamService;
		this.settingsService = settingsService;
	}

	@Override
	public User getLoggedIn() {
		return loggedIn;
	}

	@Override
	public void setLoggedIn(User loggedIn) {
		this.loggedIn = loggedIn;
	}

	/**
	 * Returns the view name "maindashboard" for the framework to render, or null when the license
	 * check fails and has already handled the response.
	 */
	public String doMainDashboard() throws Exception {
		if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
			return null;
		}

		ApplicationUser loggedInAppUser = getLoggedInUser();
		// The lookup uses the Jira user key, with null as the first argument.
		this.loggedIn = userService.findByUsername(null, loggedInAppUser.getKey());

		this.setPage("maindashboard");
		return "maindashboard";
	}

	/**
	 * The content type is set before the license check, so an error the checker writes is sent as
	 * JSON. The method always returns null because the body is written directly.
	 */
	public String doMyDashboard() throws Exception {
		getHttpResponse().setContentType("application/json");
		JSONObject result = new JSONObject();

		if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
			return null;
		}

		try {
			Map<String, Object> context = new HashMap<String, Object>();
			StringWriter writer = new StringWriter();

			context.put("okrsEnabled", this.isOkrsEnabled());
			context.put("feedbacksEnabled", this.isFeedbacksEnabled());
			context.put("formsEnabled", this.isFormsEnabled());
			context.put("constants", this.getConstants());
			context.put("i18n", this.i18n);

			// Rendering into a StringWriter lets the HTML travel as a string field of the JSON
			// reply.
			templateRenderer.render("/templates/upraise/dashboard/my_dashboard.vm", context, writer);
			String html = writer.toString();
			result.put("html", html);
			result.put("status", "success");
			getHttpResponse().getWriter().print(result);
		}
		catch (Exception e) {
			log.error("Exception in doMyDashboard()", e);
			JSONObject error = new JSONObject();
			JSONArray errorMessages = new JSONArray();
			errorMessages.put("Exception in doMyDashboard() while rendering dashboard.");
			error.put("errorMessages", errorMessages);
			error.put("stackTrace", Util.getStackTraceString(e));
			// A failure gives status 400 with an errorMessages array and the stack trace, while
			// success keeps the default status.
			getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
			getHttpResponse().getWriter().print(error.toString());
		}
		return null;
	}
	
	/**
	 * Collects counts for the enabled features, renders the company template with them, and
	 * returns the HTML with the user key as cookieSuffix.
	 */
	public String doCompanyDashboard() throws Exception {
		getHttpResponse().setContentType("application/json");
		JSONObject result = new JSONObject();

		if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
			return null;
		}

		try {
			ApplicationUser loggedInAppUser = getLoggedInUser();
			// Holds a key only for each enabled feature; for example, with OKRs and feedback off
			// and forms on it contains just userCount and distributionCount, so the template must
			// test the flags.
			Map<String, Integer> stats = new HashMap<String, Integer>();

			int userCount = userService.getDashboardUsersCount();
			stats.put("userCount", userCount);
			if (this.isOkrsEnabled()) {
				Map<String, Integer> objective = objectiveService.dashboardTotalObjectives();
				// The service map uses the key "OKRCount", which is stored here as okrCount; a
				// missing key stores null.
				stats.put("objectiveCount", objective.get("objectiveCount"));
				stats.put("okrCount", objective.get("OKRCount"));
			}

			if (this.isFormsEnabled()) {
				stats.put("distributionCount", formService.dashboardDistributionCount());
			}

			if (this.isFeedbacksEnabled()) {
				stats.put("feedbackCount", feedbackService.totalCompanyDashboardCount());
			}
			
			// Sets loggedIn before the context is built, because the template receives it as
			// "loggedIn".
			this.loggedIn = userService.findByUsername(null, loggedInAppUser.getKey());

			Map<String, Object> context = new HashMap<String, Object>();
			StringWriter writer = new StringWriter();

			context.put("okrsEnabled", this.isOkrsEnabled());
			context.put("krEnabled", this.isKrEnabled());
			context.put("feedbacksEnabled", this.isFeedbacksEnabled());
			context.put("formsEnabled", this.isFormsEnabled());
			context.put("constants", this.getConstants());
			context.put("i18n", this.i18n);
			context.put("stats", stats);
			// The user key is placed both in the template context and in the JSON reply.
			context.put("cookieSuffix", loggedInAppUser.getKey());
			context.put("okrTypeCompanyName", this.getOkrTypeCompanyName());
			context.put("okrTypeTeamName", this.getOkrTypeTeamName());
			context.put("okrTypeCompanyEnabled", this.isOkrTypeCompanyEnabled());
			context.put("okrTypeTeamEnabled", this.isOkrTypeTeamEnabled());
			context.put("loggedIn", this.loggedIn);
			templateRenderer.render("/templates/upraise/dashboard/company_dashboard.vm", context, writer);
			String html = writer.toString();
			result.put("html", html);
			result.put("status", "success");
			result.put("cookieSuffix", loggedInAppUser.getKey());
			getHttpResponse().getWriter().print(result);
		}
		catch (Exception e) {
			log.error("Exception in doCompanyDashboard()", e);
			JSONObject error = new JSONObject();
			JSONArray errorMessages = new JSONArray();
			errorMessages.put("Exception in doCompanyDashboard() while rendering dashboard.");
			error.put("errorMessages", errorMessages);
			error.put("stackTrace", Util.getStackTraceString(e));
			getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
			getHttpResponse().getWriter().print(error.toString());
		}
		return null;
	}

	/**
	 * Builds JSON for one chart chosen by the "chart" parameter. Each of the four blocks compares
	 * the parameter, so an unknown value leaves the result empty and "{}" is written. This method
	 * uses the redirect variant of the license check.
	 */
	public String doCompanyDashboardCharts() throws Exception {

		if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
			return null;
		}

		JSONObject result = new JSONObject();
		getHttpResponse().setContentType("application/json");
		String chart = getHttpRequest().getParameter("chart");

		if (chart.equals("objective_scatter_chart")) {
			// Fetched outside the try, so only JSON errors during assembly are swallowed, and
			// those leave a partial result.
			Map<String, Double> objectiveProgressChart = objectiveService.generateDashboardProgressChart();
			try {
				Map<String, Object> context = new HashMap<String, Object>();
				context.put("req", getHttpRequest());
				context.put("i18n", i18n);
				StringWriter writer = new StringWriter();
				templateRenderer.render("/templates/upraise/dashboard/company_objective_scatter_chart.vm", context, writer);
				result.put("progressChartData", (Object) objectiveProgressChart);
				result.put("html", writer.toString());
			}
			catch (JSONException e1) {}
		}

		if (chart.equals("objective_pie_chart")) {
			List<Objective> companyObjectives = objectiveService.dashboardCompanyObjective();
			double progressPerTotal = 0.0d;
			int i = 0;
			int totalOkr = 0;
			int totalAllignment = 0;
			int totalObjectiveWithAllignment = 0;
			int onTrackCount = 0;
			int riskCount = 0;
			int laggingCount = 0;

			// Each objective adds its progress and OKR count to the totals and is tallied under at
			// most one confidence status.
			for(Objective objective: companyObjectives) {
				i++;
				progressPerTotal += objective.getProgressPercent();
				totalOkr += objectiveService.countOkrsOfObjective(objective.getID());

				// Assigned, not summed, for each objective; it only decides whether this objective
				// has at least one alignment.
				totalAllignment = objectiveService.countAlignmentsOfObjective(objective.getID());
				if(totalAllignment>0){
					totalObjectiveWithAllignment++;
				}
				// Keys other than on_track, at_risk and lagging are counted under no status.
				if ("on_track".equals(objective.getConfidenceStatus().getKey())) {
					onTrackCount++;
				}
				else if ("at_risk".equals(objective.getConfidenceStatus().getKey())) {
					riskCount++;
				}
				else if ("lagging".equals(objective.getConfidenceStatus().getKey())) {
					laggingCount++;
				}
			}

			double avgAllignment = 0.0;
			int avgPercentage = 0;
			if(i != 0) {
				// The cast applies before the division, so the summed progress is truncated and
				// then integer-divided; 50.6 and 75.0 give 125 / 2 = 62. The alignment share also
				// uses integer division: 2 aligned of 3 gives 200 / 3 = 66, stored as 66.0. The
				// guard on i, which equals the list size, avoids dividing by zero.
				avgPercentage = (int)progressPerTotal/i;
				avgAllignment = (totalObjectiveWithAllignment * 100) / companyObjectives.size();
			}


			// Insertion order keeps the series as ON TRACK, LAGGING, AT RISK.
			Map<String, Integer> data = new LinkedHashMap<String, Integer>();
			data.put("ON TRACK", onTrackCount);
			data.put("LAGGING", laggingCount);
			data.put("AT RISK", riskCount);
			try {
				Map<String, Object> context = new HashMap<String, Object>();
				context.put("req", getHttpRequest());
				context.put("i18n", i18n);
				context.put("totalObj", i);
				context.put("totalOkr", totalOkr);
				context.put("krEnabled", this.isKrEnabled());
				context.put("avgPercentage", avgPercentage);
				context.put("totalAllignment", avgAllignment);
				context.put("riskCount", riskCount);
				context.put("onTrackCount", onTrackCount);
				context.put("laggingCount", laggingCount);

				context.put("confStatusOnTrack", objectiveService.getConfidenceStatusByKey("on_track"));
				context.put("confStatusLagging", objectiveService.getConfidenceStatusByKey("lagging"));
				context.put("confStatusAtRisk", objectiveService.getConfidenceStatusByKey("at_risk"));

				StringWriter writer = new StringWriter();
				templateRenderer.render("/templates/upraise/dashboard/company_objective_chart.vm", context, writer);

				result.put("totalObj", i);
				result.put("totalOkr", totalOkr);
				result.put("avgPercentage", avgPercentage);
				result.put("totalAllignment", avgAllignment);
				result.put("dueDateChartData", (Object) data);
				result.put("html", writer.toString());
			}
			catch (JSONException e1) {}
		}


		if (chart.equals("objective_team_stacked_chart")) {
			try {
				// A missing or non-"true" value parses as false, which selects the progress chart.
				boolean isTrack = Boolean.parseBoolean(getHttpRequest().getParameter("isTrack"));
				
				String teamStr = getHttpRequest().getParameter("teams");
				long[] teams = Util.splitToLong(teamStr,",");

				// splitToLong may yield null, and deleted teams are filtered only when ids were
				// given; noOfTeams later counts the filtered array.
				if(teams != null && teams.length > 0){
					teams = teamService.checkAndRemoveDeletedTeams(teams);
				}

				if (isTrack) {
					Map<String, Integer[]> map = objectiveService.generateDashboardTeamChart(teams);
					result.put("map", (Object) map);
					// The emptiness flag is true both for a null map and for an empty map.
					result.put("isEmptyTrackMap", map != null ? map.isEmpty() : true);
				}
				else {
					Map<String, Double> progressMap = objectiveService.generateDashboardTeamProgressChart(teams);
					result.put("progressMap", (Object) progressMap);
					result.put("isEmptyProgressMap", progressMap != null ? progressMap.isEmpty() : true);					
				}

				Map<String, Object> context = new HashMap<String, Object>();
				context.put("req", getHttpRequest());
				context.put("i18n", i18n);
				context.put("isTrack", isTrack);
				context.put("confStatusOnTrack", objectiveService.getConfidenceStatusByKey("on_track"));
				context.put("confStatusLagging", objectiveService.getConfidenceStatusByKey("lagging"));
				context.put("confStatusAtRisk", objectiveService.getConfidenceStatusByKey("at_risk"));
				context.put("noOfTeams", teams != null ? teams.length : 0);

				StringWriter writer = new StringWriter();
				templateRenderer.render("/templates/upraise/dashboard/team_objective_chart.vm", context, writer);
				result.put("html", writer.toString());
			}
			catch (Exception e1) {
				// Errors are only logged, so whatever was already put into result is still written
				// below.
				log.error("Error in doCompanyDashboardCharts for objective_team_stacked_chart", e1);
			}
		}

		if (chart.equals("feedback_trend")) {
			try {
				String typeStr = getHttpRequest().getParameter("type");
				String valStr = getHttpRequest().getParameter("value");
				String text = getHttpRequest().getParameter("text");

				// Missing parameters default to 1, and a non-numeric value throws
				// NumberFormatException, which is caught below.
				Integer val = valStr != null ? Integer.parseInt(valStr) : 1;
				Integer type = typeStr != null ? Integer.parseInt(typeStr) : 1;

				FeedbackTrend trend = feedbackService.getFeedbacksTrend(null, val, type);


				JSONArray labels = new JSONArray();
				JSONArray shared = new JSONArray();
				JSONArray request = new JSONArray();

				Set<Integer> monthYears = trend.getMonthYears();
				Map<Integer, String> monthYearLabels = trend.getMonthYearLabels();
				String monthYearLabel;
				Map<String, Integer> sharedFeedbacks = trend.getSharedFeedbacksTotal();
				Map<String,Integer> requestFeedback = trend.getRequestFeedbacksTotal();
 				Integer sharedTotal, requestTotal;

 				boolean dataAvailable = false;

				// Totals are looked up by the label string, not the integer key. A missing total
				// becomes 0, so labels, shared and request stay the same length. dataAvailable
				// turns true on any non-null total, even a zero.
				for(Integer monthYear: monthYears) {
					monthYearLabel = monthYearLabels.get(monthYear);
					labels.put(monthYearLabel);
					sharedTotal = sharedFeedbacks.get(monthYearLabel);
					if(sharedTotal != null) {
						shared.put(sharedTotal);
						dataAvailable = true;
					}
					else {
						shared.put(0);
					}
					requestTotal = requestFeedback.get(monthYearLabel);
					if(requestTotal != null) {
						request.put(requestTotal);
						dataAvailable = true;
					}
					else {
						request.put(0);
					}
				}

				result.put("dataAvailable", dataAvailable);			
				// Stays empty and is sent as is; the two datasets travel inside the "data" map
				// instead.
				JSONArray datasets = new JSONArray();
				JSONObject sharedDataset = new JSONObject();
				sharedDataset.put("data", shared);
				JSONObject requestDataset = new JSONObject();
				requestDataset.put("data", request);
				
                Map<String,Object> data = new HashMap<String, Object>();
		    	data.put("labels",labels);
		    	data.put("shared",sharedDataset);
		    	data.put("requestDataset",requestDataset);

				Map<String, Object> context = new HashMap<String, Object>();
				context.put("req", getHttpRequest());
				context.put("i18n", i18n);
				context.put("type", type != null ? type.intValue() : 1);
				context.put("value", val != null ? val.intValue() : 1);
				// Supplied text is HTML-escaped before reaching the template, and blank text falls
				// back to the localized string under upraise.feedback.trend.1.week.
				context.put("text", StringUtils.isBlank(text) ? i18n.getText("upraise.feedback.trend.1.week") : StringEscapeUtils.escapeHtml4(text));

				StringWriter writer = new StringWriter();
				templateRenderer.render("/templates/upraise/dashboard/feedback_trend.vm", context, writer);
				result.put("html", writer.toString());
				result.put("data", data);
				result.put("datasets", datasets);
			}
			catch (Exception e) {
				log.error("Error in doCompanyDashboardCharts for feedback_trend", e);
			}
		}		

		// One write serves every chart kind, including the empty result for an unknown chart name.
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}

}

/*
 * Jira webwork action behind the OKR objectives page. doOkr renders the main page and picks which
 * tab it opens on. Four legacy entry points redirect to the browse tab. Two AJAX handlers render
 * the browse or hierarchy tab from a Velocity template and return the HTML inside a JSON object,
 * and doLoadObjectiveFilters renders the filter panel from the user's default stored filter. Every
 * handler checks the license before doing anything else. The page state lives in instance fields,
 * which inherited helpers such as setInitialObjectives fill and the templates read, so those
 * helpers must run before a context map is built.
 */
package com.lantetia.upraise.jira.webwork.objectives;

import com.lantetia.upraise.jira.license.LicenseChecker;
import com.lantetia.upraise.models.common.StoredFilter;
import com.lantetia.upraise.models.common.Unit;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveCycle;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.common.FilterService;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.utils.permissions.OkrPermission;
import com.lantetia.upraise.vos.ObjectiveSearchFilter;
import com.lantetia.upraise.vos.ObjectiveTreeSearchFilter;
import com.lantetia.upraise.vos.UserDetails;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class URObjectiveAction extends ObjectiveBaseAction {

    /**
     * One logger shared by all instances; only the AJAX tab handlers log, and
     * doLoadObjectiveFilters does not.
     */
    private static final Logger log = LoggerFactory.getLogger(URObjectiveAction.class);

    private final TemplateRenderer templateRenderer;
    private final UserService userService;
    private final LicenseChecker licenseChecker;
    private final I18nResolver i18n;
    private final SettingsService settingsService;
    private final FilterService filterService;

    /**
     * These instance fields hold the per-request view state. Each AJAX handler copies them one by
     * one into its template context, so a field added here reaches a template only if it is also
     * put into that map.
     */
    private Objective objective;
    private Objective objectiveForEdit;
    private ObjectiveCycle objectiveCycle;
    private List<ObjectiveCycle> objectiveCycles;
    private ObjectiveSearchFilter filter;
    private ObjectiveTreeSearchFilter treefilter;

    private String objectiveDetailsHtml;
    private String objectiveCycleHtml;
    private String allObjectivesHtml;

    private Boolean isEdit;
    private boolean isCloning;
    private String loggedInUserKey;
    private String loggedInUserDisplayName;
    private UserDetails loggedInUserDetails;
    private User loggedIn;
    private int totalObj;

    private boolean isHRAdmin;
    private String dialogMsg;
    private String dialogTitle;
    private int defaultSharedWith;
    private Boolean isCreateNewLabel;
    private boolean isSharing = false;
    /**
     * Static, so one value is shared by every action instance and every request. This file only
     * reads them into template contexts and never assigns them.
     */
    private static boolean exportInProgress= false;
    private static long exportStartedAt= 0;

    private JsonNode settings = null;
    private Integer gradingType;
    
    private Boolean isAddObj;
    private String windowTitle;
    private boolean isChangeType = false;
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
    /**
     * Public so the main page view can read which tab to open. doOkr only ever leaves it as
     * browse, hierarchy, cycles or manage, and doObjectiveTreeView sets hierarchy.
     */
    public String tab;
    
	/**
	 * Public copy of the HR-admin check. doOkr and doObjectiveTreeView fill it; it is separate
	 * from the private isHRAdmin field.
	 */
	public Boolean HRAdmin;
	private boolean multipleAllignmentEnabled;

    /**
     * Full-page entry point. It resolves the requested tab against permissions and settings,
     * preloads the browse data when browse is chosen, and reads the OKR type flags.
     */
    public String doOkr() throws Exception {
    	// If the license is invalid the checker handles the response and the method returns null,
    	// so no view is rendered.
    	if (! licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
    		return null;
    	}
        HRAdmin = isHRAdmin();
        ApplicationUser loggedInAppUser = getLoggedInUser();
        // The local user record is looked up by the Jira user key, with null as the first
        // argument. The permission check below and the templates both use this record.
        loggedIn = userService.findByUsername(null, loggedInAppUser.getKey());
        boolean hasManagePermission = OkrPermission.hasManageOKRSettings(loggedIn);

        // Boolean.valueOf is true only for the text "true", ignoring case. A missing setting or
        // any other value gives false, which leaves the hierarchy tab allowed.
        this.multipleAllignmentEnabled = Boolean.valueOf(settingsService.get("OKR_MULTIPLE_ALLIGNMENT_ENABLED"));

        // Browse is the default whenever the tab parameter is absent, unknown, or not permitted.
        // For example, tab=cycles without manage permission gives browse, tab=hierarchy with
        // multiple alignment on gives browse, and tab=xyz gives browse.
        String tabName = "browse";
        if (getHttpRequest().getParameter("tab") != null) {
            tabName = getHttpRequest().getParameter("tab").toString();
            if (tabName.equals("browse") || tabName.equals("hierarchy") || tabName.equals("cycles") || tabName.equals("manage")) {
                if (tabName.equals("cycles") || tabName.equals("manage")) {
                    if (!hasManagePermission) {
                        // Without manage permission, fall back to the browse tab
                        tabName = "browse";
                    }
                } else if (tabName.equals("hierarchy") && this.multipleAllignmentEnabled) {
                    // When multiple alignment is enabled, the hierarchy tab is never opened from
                    // here and the page opens on browse instead.
                    tabName = "browse";
                }
            } else {
                tabName = "browse";
            }
        }
        this.tab = tabName;

        //Load initial objectives if the default tab is the browse tab.
        if (this.tab.equals("browse")) {
            // Object type 0 matches what doGetBrowseOkrTab uses for the same tab. Only the browse
            // tab gets this preload; the other tabs leave the objective fields untouched.
            setPage("myobjectives");
            setInitialObjectives(0);
            // The status-scores flag is read only on the browse path, so for any other tab the
            // field stays false.
            this.confStatusScoresEnabled = Boolean.valueOf(settingsService.get("CONF_STATUS_SCORES_ENABLED"));
            setObjType(0);
        }

        // These three flags are inherited fields, not declared here. They are read on every call
        // whatever tab was picked, using the same Boolean.valueOf rule as above.
        okrTypeCompanyEnabled=Boolean.valueOf(settingsService.get("OKR_TYPE_COMPANY_ENABLED"));
        okrTypeTeamEnabled=Boolean.valueOf(settingsService.get("OKR_TYPE_TEAM_ENABLED"));
        okrTypeIndividualEnabled=Boolean.valueOf(settingsService.get("OKR_TYPE_INDIVIDUAL_ENABLED"));
        // Result name also returned by the redirect handlers and doObjectiveTreeView.
        return "objectivemainpage";
    }

    /**
     * AJAX handler for the browse tab. It always answers with a JSON body holding either "html" or
     * "errorMessages" plus "stackTrace".
     */
    public String doGetBrowseOkrTab() throws Exception {
        JSONObject result = new JSONObject();
        JSONArray errors = new JSONArray();
        // The content type is set before the license check, so a license error written by the
        // checker also goes out as JSON.
        getHttpResponse().setContentType("application/json");
        if (! licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }
        try {

            ApplicationUser loggedInUser = getLoggedInUser();
            String loggedInUserKey = loggedInUser.getKey();

            // The details and local user are resolved before setInitialObjectives, and both are
            // put into the template context below.
            setLoggedInUserDetails(userService.findJiraUser(loggedInUser, loggedInUserKey));
            loggedIn = userService.findByUsername(null, loggedInUser.getKey());

            // Fills the objective fields for object type 0 before the context map copies them.
            // Calling it after the map is built would hand the template stale values.
            setInitialObjectives(0);

            // Most entries copy instance fields that this handler never sets itself, so the
            // template sees their defaults: null for object fields, false or 0 for primitives.
            Map<String, Object> context = new HashMap<String, Object>();
            context.put("i18n", i18n);
            context.put("page", "myobjectives");
            context.put("objective", objective);
            context.put("objectiveForEdit", objectiveForEdit);
            context.put("objectiveCycle", objectiveCycle);
            context.put("objectiveCycles", objectiveCycles);
            context.put("filter", filter);
            context.put("treefilter", treefilter);
            context.put("objectiveDetailsHtml", objectiveDetailsHtml);
            context.put("objectiveCycleHtml", objectiveCycleHtml);
            context.put("allObjectivesHtml", allObjectivesHtml);

            context.put("isEdit", isEdit);
            context.put("isCloning", isCloning);
            // Passed as a literal rather than through setObjType, pinning the browse template to
            // type 0.
            context.put("objType", 0);
            context.put("loggedInUserKey", loggedInUserKey);
            context.put("loggedInUserDisplayName", loggedInUserDisplayName);
            context.put("loggedInUserDetails", loggedInUserDetails);
            context.put("loggedIn", loggedIn);
            context.put("totalObj", totalObj);
            context.put("isHRAdmin", isHRAdmin);
            context.put("dialogMsg", dialogMsg);
            context.put("dialogTitle", dialogTitle);
            context.put("defaultSharedWith", defaultSharedWith);
            context.put("isCreateNewLabel", isCreateNewLabel);
            context.put("isSharing", isSharing);
            context.put("exportInProgress", exportInProgress);
            context.put("exportStartedAt", exportStartedAt);
            context.put("settings", settings);
            context.put("gradingType", gradingType);
            context.put("isAddObj", isAddObj);
            context.put("windowTitle", windowTitle);
            context.put("isChangeType", isChangeType);
            context.put("alignmentAction", alignmentAction);
            context.put("parentObjType", parentObjType);
            context.put("storedFilterId", storedFilterId);
            context.put("filterEditable", filterEditable);
            context.put("okrTypeCompanyPresent", okrTypeCompanyPresent);
            context.put("okrTypeTeamPresent", okrTypeTeamPresent);
            context.put("okrTypeIndividualPresent", okrTypeIndividualPresent);
            context.put("viewFilterJson", viewFilterJson);
            context.put("storedFilterJson", storedFilterJson);
            context.put("hasUserUnits", hasUserUnits);
            context.put("noOfUsersUnits", noOfUsersUnits);
            context.put("loggedInUsersUnit", loggedInUsersUnit);
            context.put("confStatusScoresEnabled", confStatusScoresEnabled);
            context.put("jqlIcon", jqlIcon);
            context.put("isSystem", isSystem);

            // Tab and page are fixed literals here, whatever the tab field holds.
            context.put("tab", "browse");

            context.put("HRAdmin", isHRAdmin());
            
            // Feature Flag For Custom OKR Types
            context.put("okrTypeCompanyName", getOkrTypeCompanyName());
            context.put("krEnabled", isKrEnabled());

            // Feature Flag for Issue linking as Action Metric
            context.put("linkIssueAsActionMetric", isLinkIssueAsActionMetric());

            // Feature Flag for Issue linking as Action Todo
            context.put("linkIssueAsActionTodo", isLinkIssueAsActionTodo());
            
            // Gives the template access to the shared constants map under one key.
            context.put("constants", Constants.getConstantsMap());

            StringWriter htmlWriter = new StringWriter();
            // Rendering into a StringWriter keeps the HTML in memory, so a template failure lands
            // in the catch below instead of leaving a half-written response.
            templateRenderer.render("/templates/upraise/objectives/my_objectives_list.vm", context, htmlWriter);

            result.put("html", htmlWriter.toString());
        } catch (Throwable e) {
            log.error(i18n.getText("upraise.failed.to.get.browse.okt.tab"), e);
            errors.put(i18n.getText("upraise.failed.to.get.browse.okt.tab"));
            result.put("errorMessages", errors);
            result.put("stackTrace", Util.getStackTraceString(e));
            getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
        // The JSON is written directly, and null is returned so no view result is rendered on top
        // of it.
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    /**
     * This and the three handlers below are identical. After the license check each one redirects
     * to the Okr action on the browse tab, whatever objective type its name suggests.
     */
    public String doAllObjectives() throws Exception {
    	if (! licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
    		return null;
    	}
        String url = "/secure/upraise/objectives/URObjectiveAction!Okr.jspa?tab=browse";   
        getRedirect(url);
        return "objectivemainpage";
    }

    public String doIndividualObjectives() throws Exception {
    	if (! licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
    		return null;
    	}
        String url = "/secure/upraise/objectives/URObjectiveAction!Okr.jspa?tab=browse";   
        getRedirect(url);
        return "objectivemainpage";
    }

    public String doCompanyObjectives() throws Exception {
    	if (! licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
    		return null;
    	}
        String url = "/secure/upraise/objectives/URObjectiveAction!Okr.jspa?tab=browse";   
        getRedirect(url);
        return "objectivemainpage";
    }

    public String doTeamObjectives() throws Exception {
    	if (! licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
    		return null;
    	}
        String url = "/secure/upraise/objectives/URObjectiveAction!Okr.jspa?tab=browse";   
        getRedirect(url);
        return "objectivemainpage";
    }

    /**
     * Non-AJAX entry for the hierarchy view. It sets page, object type 4, tab and HRAdmin, then
     * renders the main page. It loads no objectives and does not consult the multiple-alignment
     * setting that doOkr applies.
     */
    public String doObjectiveTreeView() throws Exception {
    	if (! licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
    		return null;
    	}
        ApplicationUser loggedInUser = getLoggedInUser();
        String loggedInUserKey = loggedInUser.getKey();

        setLoggedInUserDetails(userService.findJiraUser(loggedInUser, loggedInUserKey));
        setPage("objectivetreeview");
        setObjType(4);
        // The local user record is stored in the loggedIn field for the view, just as doOkr stores
        // it.
        loggedIn = userService.findByUsername(null, loggedInUser.getKey());
        this.tab = "hierarchy";
		this.HRAdmin = isHRAdmin();
        return "objectivemainpage";
    }

    /**
     * AJAX handler for the hierarchy tab. It works like doGetBrowseOkrTab but uses object type 4,
     * the tree template, and extra permission and type-setting entries.
     */
    public String doGetOkrHierarchyTab() throws Exception {
        JSONObject result = new JSONObject();
        JSONArray errors = new JSONArray();
        getHttpResponse().setContentType("application/json");
        if (! licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }
        try {

            ApplicationUser loggedInUser = getLoggedInUser();
            String loggedInUserKey = loggedInUser.getKey();

            setLoggedInUserDetails(userService.findJiraUser(loggedInUser, loggedInUserKey));
            loggedIn = userService.findByUsername(null, loggedInUser.getKey());

            // Loads objectives for type 4, the same type doObjectiveTreeView sets, before the
            // context copies the fields.
            setInitialObjectives(4);

            Map<String, Object> context = new HashMap<String, Object>();
            context.put("i18n", i18n);
            context.put("page", "objectivetreeview");
            context.put("objective", objective);
            context.put("objectiveForEdit", objectiveForEdit);
            context.put("objectiveCycle", objectiveCycle);
            context.put("objectiveCycles", objectiveCycles);
            context.put("filter", filter);
            context.put("treefilter", treefilter);
            context.put("objectiveDetailsHtml", objectiveDetailsHtml);
            context.put("objectiveCycleHtml", objectiveCycleHtml);
            context.put("allObjectivesHtml", allObjectivesHtml);

            context.put("isEdit", isEdit);
            context.put("isCloning", isCloning);
            // Fixed at 4 to match the setInitialObjectives call above.
            context.put("objType", 4);
            context.put("loggedInUserKey", loggedInUserKey);
            context.put("loggedInUserDisplayName", loggedInUserDisplayName);
            context.put("loggedInUserDetails", loggedInUserDetails);
            context.put("loggedIn", loggedIn);
            context.put("totalObj", totalObj);
            context.put("isHRAdmin", isHRAdmin);
            context.put("dialogMsg", dialogMsg);
            context.put("dialogTitle", dialogTitle);
            context.put("defaultSharedWith", defaultSharedWith);
            context.put("isCreateNewLabel", isCreateNewLabel);
            context.put("isSharing", isSharing);
            context.put("exportInProgress", exportInProgress);
            context.put("exportStartedAt", exportStartedAt);
            context.put("settings", settings);
            context.put("gradingType", gradingType);
            context.put("isAddObj", isAddObj);
            context.put("windowTitle", windowTitle);
            context.put("isChangeType", isChangeType);
            context.put("alignmentAction", alignmentAction);
            context.put("parentObjType", parentObjType);
            context.put("storedFilterId", storedFilterId);
            context.put("filterEditable", filterEditable);
            context.put("okrTypeCompanyPresent", okrTypeCompanyPresent);
            context.put("okrTypeTeamPresent", okrTypeTeamPresent);
            context.put("okrTypeIndividualPresent", okrTypeIndividualPresent);
            context.put("viewFilterJson", viewFilterJson);
            context.put("storedFilterJson", storedFilterJson);
            context.put("hasUserUnits", hasUserUnits);
            context.put("noOfUsersUnits", noOfUsersUnits);
            context.put("loggedInUsersUnit", loggedInUsersUnit);
            context.put("confStatusScoresEnabled", confStatusScoresEnabled);
            context.put("jqlIcon", jqlIcon);
            context.put("isSystem", isSystem);

            context.put("tab", "hierarchy");

            context.put("HRAdmin", isHRAdmin());

            context.put("okrTypeCompanyName", getOkrTypeCompanyName());
            context.put("krEnabled", isKrEnabled());

            // Feature Flag for Issue linking as Action Metric
            context.put("linkIssueAsActionMetric", isLinkIssueAsActionMetric());

            // Feature Flag for Issue linking as Action Todo
            context.put("linkIssueAsActionTodo", isLinkIssueAsActionTodo());

            context.put("constants", Constants.getConstantsMap());

            // Per-type create rights for the logged-in user, so the tree template can decide which
            // add actions to offer.
            context.put("canAddCompanyObjective", OkrPermission.hasCreateCompanyObjective(loggedIn));
            context.put("canAddTeamObjective", OkrPermission.hasCreateTeamObjective(loggedIn));
            context.put("canAddIndividualObjective", OkrPermission.hasCreateIndividualObjective(loggedIn));

            // These are read through the inherited getters. This handler never refreshes them from
            // settings itself, unlike doOkr.
            context.put("okrTypeCompanyEnabled", isOkrTypeCompanyEnabled());
            context.put("okrTypeTeamEnabled", isOkrTypeTeamEnabled());
            context.put("okrTypeIndividualEnabled", isOkrTypeIndividualEnabled());

            context.put("teamTypeAsObjLevelEnabled", isTeamTypeAsObjLevelEnabled());

            // Configured display names for the team and individual types sit next to the company
            // name, which only the hierarchy template receives together.
            context.put("okrTypeTeamName", getOkrTypeTeamName());
            context.put("okrTypeIndividualName", getOkrTypeIndividualName());

            StringWriter htmlWriter = new StringWriter();
            templateRenderer.render("/templates/upraise/objectives/objective_tree_view.vm", context, htmlWriter);

            result.put("html", htmlWriter.toString());
        } catch (Throwable e) {
            // Same error contract as the browse handler: logged, localized message, stack trace,
            // and status 400.
            log.error(i18n.getText("upraise.failed.to.get.objective.hierarchy"), e);
            errors.put(i18n.getText("upraise.failed.to.get.objective.hierarchy"));
            result.put("errorMessages", errors);
            result.put("stackTrace", Util.getStackTraceString(e));
            getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    /**
     * AJAX handler that renders the objective filter panel from the user's default stored filter.
     */
    public String doLoadObjectiveFilters() throws Exception {
        JSONObject result = new JSONObject();
        getHttpResponse().setContentType("application/json");
        if (! licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }
        // The user lookup sits outside the try block, so a failure here propagates as an exception
        // instead of producing the JSON error body.
        ApplicationUser loggedInUser = getLoggedInUser();
        String loggedInUserKey = loggedInUser.getKey();

        try {
            // If the type parameter is blank or missing, nothing is added and the response is an
            // empty JSON object with status 200.
            String typeStr = getHttpRequest().getParameter("type");
            if (!StringUtils.isBlank(typeStr)) {
                // NumberUtils.toInt gives 0 for text that is not a number. For example, "3"
                // becomes 3, and "abc" or "3.5" become 0.
                Integer type = NumberUtils.toInt(typeStr);

                // Fetches the user's default filter in the OBJECTIVE category. If there is none,
                // the response is again an empty JSON object with no status field.
                StoredFilter storedFilter = filterService.getDefaultFilter(loggedInUserKey, "OBJECTIVE");
                if (storedFilter != null) {
                    ObjectMapper mapper = new ObjectMapper();
                    // Jackson maps the stored JSON onto ObjectiveSearchFilter and also overwrites
                    // the filter field. Malformed JSON or an unknown property throws, which the
                    // catch turns into a 400.
                    filter = mapper.readValue(storedFilter.getFilterJson(), ObjectiveSearchFilter.class);
                    Map<String, Object> context = new HashMap<String, Object>();
                    // The raw request is exposed to the template as "req", so the template can
                    // read request parameters directly.
                    context.put("req", getHttpRequest());
                    context.put("i18n", i18n);
                    context.put("constants", Constants.getConstantsMap());
                    context.put("loggedInUserKey", loggedInUserKey);
                    context.put("loggedInUserDisplayName", loggedInUser.getDisplayName());
                    // The parsed type goes to the template as tabObjType, so a non-numeric value
                    // arrives there as 0.
                    context.put("tabObjType", type);
                    context.put("filter", filter);

                    StringWriter writer = new StringWriter();
                    templateRenderer.render("/templates/upraise/objectives/objective-filter.vm", context, writer);
                    String filtersHtml = writer.toString();

                    result.put("filtersHtml", filtersHtml);
                    // "status" is set only on this success path. Callers can tell a rendered panel
                    // apart from an empty answer by checking for it.
                    result.put("status", "success");
                }
            }
        } catch (Throwable e) {
            // Unlike the tab handlers, this path uses a fixed English message, does not log, and
            // still returns the stack trace with status 400.
            JSONArray errors = new JSONArray();
            errors.put("Error in doLoadObjectiveFilters");
            result.put("errorMessages", errors);
            result.put("stackTrace", Util.getStackTraceString(e));
            getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }

        // The JSON body is written on every path that reaches this point: empty, success or error.
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

}

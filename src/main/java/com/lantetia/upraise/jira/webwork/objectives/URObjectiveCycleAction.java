/*
 * Handles the OKR cycle administration and reporting requests: creating, editing, archiving,
 * deleting and closing objective cycles, saving global OKR settings through SettingsService,
 * managing objective labels, scheduling background jobs and building cycle status and compliance
 * reports. Most handlers run a license check, read request parameters, call the services and print
 * a JSON object before returning null. The others return a view name for a template that reads
 * fields set here. The settings keys the save handlers write are the ones doGetCycleTab and
 * createAdvanceTabHtml read back, so responses re-rendered through them show the stored values.
 */
package com.lantetia.upraise.jira.webwork.objectives;

import com.lantetia.email.EmailMessage;
import com.lantetia.email.MailSender;
import com.lantetia.upraise.exception.UpraiseJobException;
import com.lantetia.upraise.jira.filter.HasAccess;
import com.lantetia.upraise.jira.helpers.okr.ObjectiveHelper;
import com.lantetia.upraise.jira.license.LicenseChecker;
import com.lantetia.upraise.jobs.scheduler.UpraisePluginJobRunner;
import com.lantetia.upraise.jobs.scheduler.UpraisePluginScheduleManager;
import com.lantetia.upraise.jobs.scheduler.impl.UpraisePluginScheduleManagerImpl;
import com.lantetia.upraise.models.common.Label;
import com.lantetia.upraise.models.objectives.ConfidenceStatus;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveCycle;
import com.lantetia.upraise.models.scheduler.UpraiseJob;
import com.lantetia.upraise.models.user.Designation;
import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.common.AttachmentService;
import com.lantetia.upraise.services.tx.common.LabelService;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.common.UpraiseJobService;
import com.lantetia.upraise.services.tx.common.WatcherService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveCommentService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveCycleService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.lantetia.upraise.services.tx.user.TeamService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.utils.DateFormatter;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.utils.permissions.CompanyDirectoryPermission;
import com.lantetia.upraise.vos.ObjectiveCycleCompliance;
import com.lantetia.upraise.vos.ObjectiveCycleOKRSummary;
import com.lantetia.upraise.vos.UserDetails;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.caesium.cron.parser.CronExpressionParser;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;
import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ResultException;

/**
 * Instance fields act as per-request state: handlers fill them, and later steps or the returned
 * view read them. For example, doSaveObjectiveCycle sets objectiveCycle and isEdit before
 * validate() makes doValidation read both.
 */
public class URObjectiveCycleAction extends ObjectiveBaseAction {

    private static final long serialVersionUID = 9009684399652411704L;
    private static final Logger log = LoggerFactory.getLogger(URObjectiveCycleAction.class);
    /**
     * Cycle built from the save form. doValidation reads its title and dates, so it must be
     * assigned before validate() runs.
     */
    private ObjectiveCycle objectiveCycle;
    private ObjectiveCycle objectiveCycleForEdit;
    /**
     * Cycles handed to views and templates. The archive, close and save handlers replace it with a
     * one-element list holding only the cycle they just changed.
     */
    private List<ObjectiveCycle> objectiveCycles = null;
    private final I18nResolver i18n;
    private final UserService userService;
    private final LicenseChecker licenseChecker;
    private final TemplateRenderer templateRenderer;
    private final ObjectiveCycleService objectiveCycleService;
    private final SettingsService settingsService;
    private final ObjectiveService objectiveService;
    private final ObjectiveCommentService commentService;
    private final ObjectiveHelper helper;
    private final AttachmentService attachmentService;
    /**
     * doValidation unboxes this flag, so a handler must assign it before validation.
     * doSaveObjectiveCycle sets it to true when a positive id is posted and to false otherwise.
     */
    private Boolean isEdit;
    private Boolean isGradingSettigsEditAllowed;
    private Integer userCount;
    /**
     * Filled from the OKR_SHARED_WITH setting with NumberUtils.toInt, so a missing or non-numeric
     * stored value reads as 0.
     */
    private int okrSharedWith;
    private String okrSharedUsers;
    private Boolean createObjLabel;
    private List<Label> labels;

    private LabelService labelService;

    private ObjectiveCycleOKRSummary okrSummary;
    private ObjectiveCycleCompliance okrCompliance;

    private final TeamService teamService;
    private Integer objectiveCycleId;

    private Boolean okrRemindersEnabled;

    private final UpraisePluginScheduleManager upraisePluginScheduleManager;
    private final UpraiseJobService upraiseJobService;
    /**
     * Progress calculation JSON for epics, non-epics and metrics. doGetCycleTab and
     * createAdvanceTabHtml refill these from stored settings, or from defaults, each time they
     * run.
     */
    private JSONObject epicSettings;
    private JSONObject nonEpicSettings;
    private JSONObject metricSettings;
    private final SchedulerService schedulerService;
    private String cronExpression;
    private final CustomFieldManager customFieldManager;
    private boolean manualConfStatusEnabled;
    private boolean confStatusScoresEnabled;
    private List<ConfidenceStatus> confStatuses;
    private Boolean hierarchyVisibilityEnabled;
    private Boolean multipleAllignmentEnabled;
    /**
     * Directory record of the current user, looked up by Jira user key in the handlers that render
     * templates. The overriding accessor pair below exposes it.
     */
    private User loggedIn;
    /**
     * Given a permission message just before doObjectiveCycleStatusComplianceReport returns the
     * unauthorised view.
     */
    public String errorMessage;

    public List<Label> getLabels() {
        return labels;
    }

    public void setLabels(List<Label> labels) {
        this.labels = labels;
    }

    public Boolean getCreateObjLabel() {
        return createObjLabel;
    }

    public void setCreateObjLabel(Boolean createObjLabel) {
        this.createObjLabel = createObjLabel;
    }

    public String getOkrSharedUsers() {
        return okrSharedUsers;
    }

    public void setOkrSharedUsers(String okrSharedUsers) {
        this.okrSharedUsers = okrSharedUsers;
    }

    public int getOkrSharedWith() {
        return okrSharedWith;
    }

    public void setOkrSharedWith(int okrSharedWith) {
        this.okrSharedWith = okrSharedWith;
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
     * Most collaborators are passed on to the base class, and this class also keeps its own
     * references to them for direct use in the handlers.
     */
    public URObjectiveCycleAction(I18nResolver i18n, UserService userService, ObjectiveCycleService objectiveCycleService,
            LicenseChecker licenseChecker, TemplateRenderer templateRenderer, SettingsService settingsService,
            ObjectiveService objectiveService, LabelService labelService, WatcherService watcherService,
            IssueManager issueManager, AttachmentService attachmentService, TeamService teamService,
            UpraisePluginScheduleManager upraisePluginScheduleManager, UpraiseJobService upraiseJobService,
            SchedulerService schedulerService, CustomFieldManager customFieldManager, ObjectiveHelper helper,
            ObjectiveCommentService commentService) {
        super(userService, objectiveService, settingsService, watcherService, i18n, templateRenderer, attachmentService,
                helper, commentService);
        this.userService = userService;
        this.licenseChecker = licenseChecker;
        // The license checker is bound to this action here, before any handler calls one of its
        // check methods.
        this.licenseChecker.setAction(this);
        this.i18n = i18n;
        this.templateRenderer = templateRenderer;
        this.objectiveCycleService = objectiveCycleService;
        this.settingsService = settingsService;
        this.objectiveService = objectiveService;
        this.labelService = labelService;
        this.attachmentService = attachmentService;
        this.teamService = teamService;
        this.upraisePluginScheduleManager = upraisePluginScheduleManager;
        this.upraiseJobService = upraiseJobService;
        this.schedulerService = schedulerService;
        this.customFieldManager = customFieldManager;
        this.helper = helper;
        this.commentService = commentService;
    }

    public List<ObjectiveCycle> getObjectiveCycles() {
        return objectiveCycles;
    }

    public void setObjectiveCycles(List<ObjectiveCycle> objectiveCycles) {
        this.objectiveCycles = objectiveCycles;
    }

    public Boolean getIsEdit() {
        return isEdit;
    }

    public void setIsEdit(Boolean isEdit) {
        this.isEdit = isEdit;
    }

    public Integer getObjectiveCycleId() {
        return objectiveCycleId;
    }

    public void setObjectiveCycleId(Integer objectiveCycleId) {
        this.objectiveCycleId = objectiveCycleId;
    }

    public Boolean getIsGradingSettigsEditAllowed() {
        return isGradingSettigsEditAllowed;
    }

    public void setIsGradingSettigsEditAllowed(Boolean isGradingSettigsEditAllowed) {
        this.isGradingSettigsEditAllowed = isGradingSettigsEditAllowed;
    }

    public void setUserCount(Integer userCount) {
        this.userCount = userCount;
    }

    public Integer userCount() {
        return userCount;
    }

    public ObjectiveCycle getObjectiveCycleForEdit() {
        return objectiveCycleForEdit;
    }

    public void setObjectiveCycleForEdit(ObjectiveCycle objectiveCycleForEdit) {
        this.objectiveCycleForEdit = objectiveCycleForEdit;
    }

    public Boolean getOkrRemindersEnabled() {
        return okrRemindersEnabled;
    }

    public void setOkrRemindersEnabled(Boolean okrRemindersEnabled) {
        this.okrRemindersEnabled = okrRemindersEnabled;
    }

    public Boolean getHierarchyVisibilityEnabled() {
        return hierarchyVisibilityEnabled;
    }

    public void setHierarchyVisibilityEnabled(Boolean hierarchyVisibilityEnabled) {
        this.hierarchyVisibilityEnabled = hierarchyVisibilityEnabled;
    }

    public Boolean getMultipleAllignmentEnabled() {
        return multipleAllignmentEnabled;
    }

    public void setMultipleAllignmentEnabled(Boolean multipleAllignmentEnabled) {
        this.multipleAllignmentEnabled = multipleAllignmentEnabled;
    }

    /**
     * Only redirects. After a passing license check it points the browser at the manage tab of the
     * objectives page. A failed check ends the handler with null.
     */
    public String doListAll() throws IOException {
        if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
            return null;
        }
        String url = "/secure/upraise/objectives/URObjectiveAction!Okr.jspa?tab=manage";
        this.getRedirect(url);
        return "objectivemainpage";
    }

    /**
     * Prepares the add/edit cycle form. The ID parameter goes through NumberUtils.toLong, which
     * yields 0 for text that is not a number. So ID=abc and a missing ID both open the form in add
     * mode with grading settings editable. A positive ID loads that cycle and asks the service
     * whether its grading settings may still change.
     */
    public String doAddEditObjectiveCycle() throws Exception {
        if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
            return null;
        }
        Long cycleId = null;
        String idStr = getHttpRequest().getParameter("ID");
        if (!StringUtils.isBlank(idStr)) {
            cycleId = NumberUtils.toLong(idStr);
        }
        isEdit = false;
        isGradingSettigsEditAllowed = true;
        if (cycleId != null && cycleId > 0) {
            objectiveCycleForEdit = objectiveCycleService.findById(cycleId);
            isGradingSettigsEditAllowed = objectiveCycleService.isGradingSettigsEditAllowed(cycleId);
            isEdit = true;
        }
        this.setPage("addnewobjectivecycle");
        return "addnewobjectivecycle";
    }

    /**
     * Archives one cycle and answers with JSON. The JSON holds a success message, the cycle id,
     * and the cycle list markup re-rendered for that cycle alone. Failures of any kind answer with
     * status 400.
     */
    @RequiresXsrfCheck
    public String doArchiveObjectiveCycle() throws Exception {
        getHttpResponse().setContentType("application/json");
        if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }
        JSONObject result = new JSONObject();
        // Access here rests on the admin check rather than the HasAccess annotation used on the
        // delete and close handlers. On failure it answers 400 with errorMessages as a single
        // string, not an array.
        if (!isAuthorizedAdmin(userService)) {
            result.put("errorMessages", i18n.getText("upraise.unauthorized.msg"));
            getHttpResponse().setStatus(400);
            getHttpResponse().getWriter().print(result.toString());
            return null;
        }
        Long cycleId = null;
        ObjectiveCycle archived = null;
        String idStr = getHttpRequest().getParameter("ID");
        if (!StringUtils.isBlank(idStr)) {
            cycleId = NumberUtils.toLong(idStr);
        }
        ApplicationUser loggedInUser = getLoggedInUser();
        String modifiedBy = loggedInUser.getKey();

        try {
            if (cycleId != null && cycleId > 0) {
                archived = objectiveCycleService.archiveObjectiveCycle(cycleId, modifiedBy);
            }
            // The list template iterates objectiveCycles, so wrapping the one archived cycle in a
            // list makes the rendered markup cover only that cycle.
            objectiveCycles = new ArrayList<>();
            objectiveCycles.add(archived);

            Map<String, Object> context = new HashMap<>();
            context.put("req", getHttpRequest());
            context.put("i18n", i18n);
            context.put("objectiveCycles", objectiveCycles);
            userCount = userService.getAllUsersCount(null);
            context.put("userCount", userCount);
            context.put("constants", Constants.getConstantsMap());
            // The template context takes the directory user, not the Jira user, so the record is
            // looked up by the same user key.
            loggedIn = userService.findByUsername(null, loggedInUser.getKey());
            context.put("loggedIn", loggedIn);
            // These three level flags come from the keys doSaveOkrLevelSettings writes.
            // Boolean.valueOf turns a missing value into false.
            context.put("okrTypeCompanyEnabled", Boolean.valueOf(settingsService.get("OKR_TYPE_COMPANY_ENABLED")));
            context.put("okrTypeTeamEnabled", Boolean.valueOf(settingsService.get("OKR_TYPE_TEAM_ENABLED")));
            context.put("okrTypeIndividualEnabled", Boolean.valueOf(settingsService.get("OKR_TYPE_INDIVIDUAL_ENABLED")));
            StringWriter writer = new StringWriter();
            templateRenderer.render("/templates/upraise/objectives/objectives_cycles_list.vm", context, writer);
            result.put("status", "success");
            result.put("successMessage", i18n.getText("upraise.objective.cycle.archived.successfully",
                    archived.getTitle()));
            result.put("html", writer.toString());
            result.put("Id", archived.getId());

        } catch (Throwable e) {
            log.error("Exception while archive objective cycle ", e);
            JSONArray errors = new JSONArray();
            errors.put(i18n.getText("upraise.failed.to.archive.objective.cycle"));
            result.put("errorMessages", errors);
            result.put("stackTrace", Util.getStackTraceString(e));
            getHttpResponse().setStatus(400);
        }
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    /**
     * Deletes a cycle through the service. It answers with the deleted cycle's id plus cycleCount,
     * which is the size of findAll(null) taken after the delete call. Access is limited by the
     * HasAccess annotation for managing OKR settings.
     */
    @RequiresXsrfCheck
    @HasAccess(module = "okr", type = "prm_okr_manage_settings")
    public String doDeleteObjectiveCycle() throws Exception {
        getHttpResponse().setContentType("application/json");
        if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }
        JSONObject result = new JSONObject();
        Long cycleId = null;
        ObjectiveCycle deletedCycle = null;
        String idStr = getHttpRequest().getParameter("ID");
        if (!StringUtils.isBlank(idStr)) {
            cycleId = NumberUtils.toLong(idStr);
        }
        ApplicationUser loggedInUser = getLoggedInUser();
        String modifiedBy = loggedInUser.getKey();

        try {
            if (cycleId != null && cycleId > 0) {
                deletedCycle = objectiveCycleService.deleteObjectiveCycle(cycleId, modifiedBy);
            }
            int cycleCount = objectiveCycleService.findAll(null).size();
            result.put("status", "success");
            result.put("successMessage", i18n.getText("upraise.objective.cycle.archived.successfully",
                    deletedCycle.getTitle()));
            result.put("Id", deletedCycle.getId());
            result.put("cycleCount", cycleCount);

        } catch (Throwable e) {
            log.error("Exception while deleting objective cycle and its OKRs", e);
            JSONArray errors = new JSONArray();
            errors.put(i18n.getText("upraise.failed.to.archive.objective.cycle"));
            result.put("errorMessages", errors);
            result.put("stackTrace", Util.getStackTraceString(e));
            getHttpResponse().setStatus(400);
        }
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    /**
     * Closes a reviewed cycle through the service. The response has the same shape as
     * doArchiveObjectiveCycle: the re-rendered list markup for the closed cycle plus its id.
     */
    @RequiresXsrfCheck
    @HasAccess(module = "okr", type = "prm_okr_manage_settings")
    public String doReviewAndCloseObjectiveCycle() throws Exception {
        getHttpResponse().setContentType("application/json");
        if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }
        JSONObject result = new JSONObject();
        Long cycleId = null;
        ObjectiveCycle closed = null;
        String idStr = getHttpRequest().getParameter("ID");
        if (!StringUtils.isBlank(idStr)) {
            cycleId = NumberUtils.toLong(idStr);
        }
        ApplicationUser loggedInUser = getLoggedInUser();
        String modifiedBy = loggedInUser.getKey();
        try {
            if (cycleId != null && cycleId > 0) {
                closed = objectiveCycleService.reviewAndCloseObjectiveCycle(cycleId, modifiedBy);
            }

            objectiveCycles = new ArrayList<>();
            objectiveCycles.add(closed);

            Map<String, Object> context = new HashMap<>();
            context.put("req", getHttpRequest());
            context.put("i18n", i18n);
            context.put("objectiveCycles", objectiveCycles);
            context.put("constants", Constants.getConstantsMap());
            userCount = userService.getAllUsersCount(null);
            context.put("userCount", userCount);
            loggedIn = userService.findByUsername(null, loggedInUser.getKey());
            context.put("loggedIn", loggedIn);
            context.put("okrTypeCompanyEnabled", Boolean.valueOf(settingsService.get("OKR_TYPE_COMPANY_ENABLED")));
            context.put("okrTypeTeamEnabled", Boolean.valueOf(settingsService.get("OKR_TYPE_TEAM_ENABLED")));
            context.put("okrTypeIndividualEnabled", Boolean.valueOf(settingsService.get("OKR_TYPE_INDIVIDUAL_ENABLED")));
            StringWriter writer = new StringWriter();
            templateRenderer.render("/templates/upraise/objectives/objectives_cycles_list.vm", context, writer);
            result.put("status", "success");
            result.put("successMessage", i18n.getText("upraise.objective.cycle.reviewed.closed.successfully"));
            result.put("html", writer.toString());
            result.put("Id", closed.getId());

        } catch (Throwable e) {
            log.error("Exception while review and close objective cycle ", e);
            JSONArray errors = new JSONArray();
            errors.put(i18n.getText("upraise.failed.to.review.close.objective.cycle"));
            result.put("errorMessages", errors);
            result.put("stackTrace", Util.getStackTraceString(e));
            getHttpResponse().setStatus(400);
        }
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    /**
     * Lists cycles as JSON for lookups. A non-empty query parameter narrows the list by title
     * through findByTitle; otherwise every cycle from findAll comes back. Each entry has id,
     * title, status, start and end dates, the formatted end date under endDateFormated, and the
     * deleted flag. No license check runs here.
     */
    public String doGetCycles() {
        String query = getHttpRequest().getParameter("query");
        if (query != null && !query.equals("")) {
            objectiveCycles = objectiveCycleService.findByTitle(null, query);
        } else {
            objectiveCycles = objectiveCycleService.findAll(null);
        }

        JSONObject results = new JSONObject();
        try {
            JSONArray jsonarr = new JSONArray();
            for (ObjectiveCycle objectiveCycle : objectiveCycles) {
                JSONObject obj = new JSONObject();
                obj.put("id", objectiveCycle.getId());
                obj.put("title", objectiveCycle.getTitle());
                obj.put("status", objectiveCycle.getStatus());
                obj.put("endDate", objectiveCycle.getEndDate());
                obj.put("endDateFormated", objectiveCycle.getFormattedEndDate());
                obj.put("startDate", objectiveCycle.getStartDate());
                obj.put("isDeleted", objectiveCycle.getIsDeleted());
                jsonarr.put(obj);
            }
            results.put("results", jsonarr);
        } catch (JSONException e) {
            log.error("error in doGetCycles", e);
        }
        getHttpResponse().setContentType("application/json");
        try {
            getHttpResponse().getWriter().print(results.toString());
        } catch (IOException e) {
            log.error("error in doGetCycles", e);
        }
        return null;
    }

    /**
     * Same JSON shape as doGetCycles, but filled from findActiveCycles. An IOException from the
     * writer is passed to the caller instead of being logged.
     */
    public String doGetActiveCycles() throws IOException {
        getHttpResponse().setContentType("application/json");
        objectiveCycles = objectiveCycleService.findActiveCycles();

        JSONObject results = new JSONObject();
        try {
            JSONArray jsonarr = new JSONArray();
            for (ObjectiveCycle objectiveCycle : objectiveCycles) {
                JSONObject obj = new JSONObject();
                obj.put("id", objectiveCycle.getId());
                obj.put("title", objectiveCycle.getTitle());
                obj.put("status", objectiveCycle.getStatus());
                obj.put("endDate", objectiveCycle.getEndDate());
                obj.put("endDateFormated", objectiveCycle.getFormattedEndDate());
                obj.put("startDate", objectiveCycle.getStartDate());
                obj.put("isDeleted", objectiveCycle.getIsDeleted());
                jsonarr.put(obj);
            }
            results.put("results", jsonarr);
        } catch (JSONException e) {
            log.error("error in doGetActiveCycles", e);
        }
        getHttpResponse().getWriter().print(results.toString());
        return null;
    }

    /**
     * Returns one cycle under the objectiveCycle key. A blank objectiveCycleId yields an empty
     * JSON object. Non-numeric text becomes id 0 through NumberUtils.toLong before the service
     * lookup.
     */
    public String doGetCycle() {
        String cycleId = getHttpRequest().getParameter("objectiveCycleId");
        getHttpResponse().setContentType("application/json");
        JSONObject results = new JSONObject();
        if (!StringUtils.isBlank(cycleId)) {
            ObjectiveCycle cycle = objectiveCycleService.findById(NumberUtils.toLong(cycleId));

            try {
                JSONObject obj = new JSONObject();
                obj.put("id", cycle.getId());
                obj.put("title", cycle.getTitle());
                obj.put("status", cycle.getStatus());
                obj.put("endDate", cycle.getEndDate());
                obj.put("endDateFormated", cycle.getFormattedEndDate());
                obj.put("startDate", cycle.getStartDate());
                obj.put("isDeleted", cycle.getIsDeleted());
                results.put("objectiveCycle", obj);
            } catch (JSONException e) {
                log.error("error in doGetCycle", e);
            }
        }
        try {
            getHttpResponse().getWriter().print(results.toString());
        } catch (IOException e) {
            log.error("error in doGetCycle", e);
        }
        return null;
    }

    /**
     * Creates or updates a cycle from form fields. Dates use the dd/MMM/yyyy pattern, and a parse
     * failure here just leaves the date null; doValidation later parses the same parameters again
     * and records the format errors. A positive id means update, anything else means create. On
     * success the response carries the list markup re-rendered for the saved cycle.
     */
    @RequiresXsrfCheck
    @HasAccess(module = "okr", type = "prm_okr_manage_settings")
    public String doSaveObjectiveCycle() throws Exception {
        getHttpResponse().setContentType("application/json");
        if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }
        JSONObject result = new JSONObject();
        HttpServletRequest request = getHttpRequest();
        String idStr = request.getParameter("id");
        Long id = null;
        if (!StringUtils.isBlank(idStr)) {
            id = NumberUtils.toLong(idStr);
        }
        String title = request.getParameter("title");
        String message = request.getParameter("message");
        String duration = request.getParameter("duration");
        String startDateStr = request.getParameter("assessmentPeriodStart");
        // NumberUtils.toInt gives 0 when gradingType is missing or not a number, so the cycle is
        // built with grading type 0 in that case.
        Integer gradingType = NumberUtils.toInt(request.getParameter("gradingType"));
        String gradingSettings = request.getParameter("gradingSettings");
        Date startDate = null;
        Date endDate = null;
        Date newObjAddedTill = null;
        Date existingObjEditedTill = null;
        try {
            startDate = DateFormatter.parse(startDateStr, "dd/MMM/yyyy");
        } catch (Exception e) {
            // ignore
        }
        String endDateStr = request.getParameter("assessmentPeriodEnd");
        try {
            endDate = DateFormatter.parse(endDateStr, "dd/MMM/yyyy");
        } catch (Exception e) {
            // ignore
        }

        ApplicationUser loggedInUser = getLoggedInUser();
        String createdBy = loggedInUser.getKey();
        String modifiedBy = loggedInUser.getKey();

        if (newObjAddedTill == null) {
            newObjAddedTill = endDate;
        }
        if (existingObjEditedTill == null) {
            existingObjEditedTill = endDate;
        }

        // createdBy and modifiedBy are both the current user's key. The id set just below is what
        // routes this object to updateObjectiveCycle instead of createObjectiveCycle.
        objectiveCycle = new ObjectiveCycle(title, message, startDate, endDate, createdBy, null, modifiedBy, null, 2,
                duration, null, gradingType, gradingSettings);

        if (id != null && id > 0) {
            objectiveCycle.setId(id);
            isEdit = true;
            // In edit mode the service decides whether the new start and end dates are acceptable
            // for that existing cycle. These errors are added before validate(), so they count
            // towards its failure decision along with the form checks.
            if (startDate != null) {
                boolean valid = objectiveCycleService.isValidStartDate(id, startDate);
                if (!valid) {
                    addError("assessmentPeriodStart", i18n.getText("upraise.cycle.start.after.obj.start.msg"));
                }
            }
            if (endDate != null) {
                boolean valid = objectiveCycleService.isValidEndDate(id, endDate);
                if (!valid) {
                    addError("assessmentPeriodEnd", i18n.getText("upraise.cycle.end.before.obj.due.msg"));
                }
            }
        } else {
            isEdit = false;
        }
        // validate() runs doValidation and ends in a ResultException when any error has been
        // recorded, including the service date checks above. The handler then logs the cycle and
        // returns null without printing a JSON result.
        try {
            validate();
        } catch (ResultException e) {
            log.error("Validation failed for objective cycle = " + objectiveCycle);
            return null;
        }
        try {
            // A cycle with a positive id is updated and any other is created. The object the
            // service returns replaces the local one, so the rendered markup and the response id
            // come from the stored cycle.
            if (objectiveCycle.getId() != null && objectiveCycle.getId() > 0) {
                objectiveCycle = objectiveCycleService.updateObjectiveCycle(objectiveCycle);
            } else {
                objectiveCycle = objectiveCycleService.createObjectiveCycle(objectiveCycle);
            }
            objectiveCycles = new ArrayList<>();
            objectiveCycles.add(objectiveCycle);

            Map<String, Object> context = new HashMap<>();
            context.put("req", getHttpRequest());
            context.put("i18n", i18n);
            context.put("objectiveCycles", objectiveCycles);
            context.put("constants", Constants.getConstantsMap());
            userCount = userService.getAllUsersCount(null);
            context.put("userCount", userCount);
            loggedIn = userService.findByUsername(null, loggedInUser.getKey());
            context.put("loggedIn", loggedIn);
            context.put("okrTypeCompanyEnabled", Boolean.valueOf(settingsService.get("OKR_TYPE_COMPANY_ENABLED")));
            context.put("okrTypeTeamEnabled", Boolean.valueOf(settingsService.get("OKR_TYPE_TEAM_ENABLED")));
            context.put("okrTypeIndividualEnabled", Boolean.valueOf(settingsService.get("OKR_TYPE_INDIVIDUAL_ENABLED")));

            StringWriter writer = new StringWriter();
            templateRenderer.render("/templates/upraise/objectives/objectives_cycles_list.vm", context, writer);
            result.put("status", "success");
            result.put("successMessage",
                    i18n.getText("upraise.objective.cycle.saved.successfully", objectiveCycle.getTitle()));
            result.put("html", writer.toString());
            result.put("Id", objectiveCycle.getId());
        } catch (Throwable e) {
            log.error("Exception while saving objective cycle ", e);
            JSONArray errors = new JSONArray();
            errors.put(i18n.getText("upraise.failed.to.save.objective.cycle"));
            result.put("errorMessages", errors);
            result.put("stackTrace", Util.getStackTraceString(e));
            getHttpResponse().setStatus(400);
        }
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    /**
     * Checks the save form. The title is required and may be at most 100 characters, so 101
     * characters fails. All four date parameters must parse with dd/MMM/yyyy; the two object
     * deadline fields are only format-checked, with their errors keyed to the Sel field names. It
     * reads objectiveCycle and isEdit, so both must be set beforehand.
     */
    @Override
    protected void doValidation() {
        if (StringUtils.isBlank(objectiveCycle.getTitle())) {
            addError("title", i18n.getText("upraise.title.required"));
        } else if (objectiveCycle.getTitle().length() > 100) {
            addError("title", i18n.getText("upraise.review.cycle.title.maxlength"));
        }
        HttpServletRequest request = getHttpRequest();
        String startDateStr = request.getParameter("assessmentPeriodStart");
        String endDateStr = request.getParameter("assessmentPeriodEnd");
        String newObjAddedTillStr = request.getParameter("newObjAddedTill");
        String existingObjEditedTillStr = request.getParameter("existingObjEditedTill");
        try {
            DateFormatter.parse(startDateStr, "dd/MMM/yyyy");
        } catch (Exception e) {
            addError("assessmentPeriodStart", i18n.getText("upraise.date.invalid.format"));
        }
        try {
            DateFormatter.parse(endDateStr, "dd/MMM/yyyy");
        } catch (Exception e) {
            addError("assessmentPeriodEnd", i18n.getText("upraise.date.invalid.format"));
        }
        try {
            DateFormatter.parse(newObjAddedTillStr, "dd/MMM/yyyy");
        } catch (Exception e) {
            addError("newObjAddedTillSel", i18n.getText("upraise.date.invalid.format"));
        }
        try {
            DateFormatter.parse(existingObjEditedTillStr, "dd/MMM/yyyy");
        } catch (Exception e) {
            addError("existingObjEditedTillSel", i18n.getText("upraise.date.invalid.format"));
        }
        // Today's date at midnight, made by clearing the time fields of the current time. An end
        // date equal to that midnight is therefore not counted as past.
        Calendar currentCal = Calendar.getInstance();
        currentCal.add(Calendar.DATE, 0);
        currentCal.set(Calendar.HOUR_OF_DAY, 0);
        currentCal.set(Calendar.MINUTE, 0);
        currentCal.set(Calendar.SECOND, 0);
        currentCal.set(Calendar.MILLISECOND, 0);
        Date current = currentCal.getTime();
        Date startDate = objectiveCycle.getStartDate();
        Date endDate = objectiveCycle.getEndDate();
        // At most one end-date error is recorded. In edit mode an end date before today takes
        // precedence, and only otherwise is end-before-start checked. For example, an edited cycle
        // whose end lies a week in the past and also before its start reports only the past-date
        // error.
        if (isEdit && endDate != null && current.after(endDate)) {
            addError("assessmentPeriodEnd", i18n.getText("upraise.invalid.past.start.date"));
        } else if (endDate != null && startDate != null && endDate.before(startDate)) {
            addError("assessmentPeriodEnd", i18n.getText("upraise.invalid.past.end.date"));
        }
    }

    /**
     * Stores the okrSharedWith parameter exactly as sent, with no validation. doGetCycleTab later
     * parses it with NumberUtils.toInt, so non-numeric text reads as 0 there, while
     * createAdvanceTabHtml passes the raw text to its template.
     */
    @RequiresXsrfCheck
    @HasAccess(module = "okr", type = "prm_okr_manage_settings")
    public String doSaveAdvanceSettings() throws Exception {
        getHttpResponse().setContentType("application/json");
        if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }
        JSONObject result = new JSONObject();
        HttpServletRequest request = getHttpRequest();

        String okrSharedWith = request.getParameter("okrSharedWith");
        settingsService.put("OKR_SHARED_WITH", okrSharedWith);

        result.put("successMessage", i18n.getText("upraise.okr.advance.settings.saved.successfully"));
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    /**
     * Boolean.valueOf stores the text true only for a case-insensitive true. A missing or any
     * other value is stored as false.
     */
    @RequiresXsrfCheck
    @HasAccess(module = "okr", type = "prm_okr_manage_settings")
    public String doSaveOkrReminderSettings() throws Exception {
        getHttpResponse().setContentType("application/json");
        if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }
        JSONObject result = new JSONObject();
        HttpServletRequest request = getHttpRequest();

        String okrRemindersEnabled = request.getParameter("okrRemindersEnabled");
        settingsService.put("OKR_REMINDERS_ENABLED", Boolean.valueOf(okrRemindersEnabled).toString());

        result.put("successMessage", i18n.getText("upraise.okr.advance.settings.saved.successfully"));
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    /**
     * Stores the hierarchy visibility switch, normalised to true or false the same way as the
     * reminder switch above.
     */
    @RequiresXsrfCheck
    @HasAccess(module = "okr", type = "prm_okr_manage_settings")
    public String doSaveOkrHierarchyVisibilitySettings() throws Exception {
        getHttpResponse().setContentType("application/json");
        if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }
        JSONObject result = new JSONObject();
        HttpServletRequest request = getHttpRequest();

        String hierarchyVisibilityEnabled = request.getParameter("hierarchyVisibilityEnabled");
        settingsService.put("OKR_HIERARCHY_VISIBILITY_ENABLED", Boolean.valueOf(hierarchyVisibilityEnabled).toString());

        result.put("successMessage", i18n.getText("upraise.okr.advance.settings.saved.successfully"));
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    /**
     * Stores the multiple alignment switch, normalised to true or false the same way as the
     * reminder switch.
     */
    @RequiresXsrfCheck
    @HasAccess(module = "okr", type = "prm_okr_manage_settings")
    public String doSaveOkrMultipleAllignmentSettings() throws Exception {
        getHttpResponse().setContentType("application/json");
        if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }
        JSONObject result = new JSONObject();
        HttpServletRequest request = getHttpRequest();

        String multipleAllignmentEnabled = request.getParameter("multipleAllignmentEnabled");
        settingsService.put("OKR_MULTIPLE_ALLIGNMENT_ENABLED", Boolean.valueOf(multipleAllignmentEnabled).toString());

        result.put("successMessage", i18n.getText("upraise.okr.advance.settings.saved.successfully"));
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    /**
     * Saves display names, colours and score ranges for the confidence statuses keyed on_track,
     * lagging and at_risk, plus the scores and manual-status switches. It then decides whether the
     * confidence status job must run again. All field errors are collected first and reported
     * together by setErrors. Nothing is written when the job check refuses the save.
     */
    @RequiresXsrfCheck
    @HasAccess(module = "okr", type = "prm_okr_manage_settings")
    public String doSaveConfStatusSettings() throws Exception {
        getHttpResponse().setContentType("application/json");
        if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }
        JSONObject result = new JSONObject();

        HttpServletRequest request = getHttpRequest();
        String onTrackName = request.getParameter("cs_name_on_track");
        String laggingName = request.getParameter("cs_name_lagging");
        String atRiskName = request.getParameter("cs_name_at_risk");
        if (StringUtils.isBlank(onTrackName)) {
            addError("cs_name_on_track", i18n.getText("upraise.this.field.required"));
        }
        if (StringUtils.isBlank(laggingName)) {
            addError("cs_name_lagging", i18n.getText("upraise.this.field.required"));
        }
        if (StringUtils.isBlank(atRiskName)) {
            addError("cs_name_at_risk", i18n.getText("upraise.this.field.required"));
        }
        // Names must differ pairwise, compared case-sensitively with equals. This check runs only
        // when all three names are present, so a blank name reports just its required error.
        if (StringUtils.isNotBlank(onTrackName) && StringUtils.isNotBlank(laggingName)
                && StringUtils.isNotBlank(atRiskName) && (onTrackName.equals(laggingName)
                        || laggingName.equals(atRiskName) || atRiskName.equals(onTrackName))) {
            addErrorMessage(i18n.getText("upraise.two.conf.statuses.can.not.have.same.name.msg"));
        }
        String onTrackColor = request.getParameter("cs_color_on_track");
        String laggingColor = request.getParameter("cs_color_lagging");
        String atRiskColor = request.getParameter("cs_color_at_risk");
        if (StringUtils.isBlank(onTrackColor)) {
            addError("cs_color_on_track", i18n.getText("upraise.this.field.required"));
        }
        if (StringUtils.isBlank(laggingColor)) {
            addError("cs_color_lagging", i18n.getText("upraise.this.field.required"));
        }
        if (StringUtils.isBlank(atRiskColor)) {
            addError("cs_color_at_risk", i18n.getText("upraise.this.field.required"));
        }
        String onTrackRange = request.getParameter("cs_score_on_track");
        String laggingRange = request.getParameter("cs_score_lagging");
        String atRiskRange = request.getParameter("cs_score_at_risk");
        if (StringUtils.isBlank(onTrackRange)) {
            addError("cs_score_on_track", i18n.getText("upraise.this.field.required"));
        }
        if (StringUtils.isBlank(laggingRange)) {
            addError("cs_score_lagging", i18n.getText("upraise.this.field.required"));
        }
        if (StringUtils.isBlank(atRiskRange)) {
            addError("cs_score_at_risk", i18n.getText("upraise.this.field.required"));
        }
        // Overlap and full coverage of scores are checked only when scores are enabled. Otherwise
        // the ranges only have to be non-blank.
        Boolean confStatusScoresEnabled = Boolean.valueOf(request.getParameter("confStatusScoresEnabled"));
        if (confStatusScoresEnabled) {
            validateRange(onTrackRange, laggingRange, atRiskRange);
        }
        if (invalidInput()) {
            setErrors();
            return null;
        }

        // The job record is found or created by name, and its scheduler id is derived from that
        // record. The runnable check below and the later reschedule both use this same record.
        UpraiseJob confStatusJob = upraiseJobService.findByName("confidenceStatusJob");
        if (confStatusJob == null) {
            confStatusJob = upraiseJobService.create("confidenceStatusJob");
        }
        confStatusJob.setJobRunnerKey(UpraisePluginJobRunner.CONFIDENCE_STATUS_JOB);
        JobId confStatusJobId = UpraisePluginScheduleManagerImpl.toJobId(confStatusJob);
        JobDetails confStatusJobDetails = schedulerService.getJobDetails(confStatusJobId);
        // When the scheduler has details for this job and reports them runnable, the save is
        // refused before any status or setting is written.
        if (confStatusJobDetails != null && confStatusJobDetails.isRunnable()) {
            addErrorMessage(i18n.getText("upraise.conf.status.update.job.already.running.msg"));
            setErrors();
            return null;
        }

        ConfidenceStatus onTrack = objectiveService.getConfidenceStatusByKey("on_track");
        // Each old range text is read before the update so the reschedule decision below can
        // compare it with the new text.
        String oldOnTrackRange = onTrack.getScoreRange();
        onTrack.setColorCode(onTrackColor);
        onTrack.setDisplayName(onTrackName);
        onTrack.setScoreRange(onTrackRange);
        objectiveService.updateConfStatusEntity(onTrack);

        ConfidenceStatus lagging = objectiveService.getConfidenceStatusByKey("lagging");
        String oldLaggingRange = lagging.getScoreRange();
        lagging.setColorCode(laggingColor);
        lagging.setDisplayName(laggingName);
        lagging.setScoreRange(laggingRange);
        objectiveService.updateConfStatusEntity(lagging);

        ConfidenceStatus atRisk = objectiveService.getConfidenceStatusByKey("at_risk");
        String oldAtRiskRange = atRisk.getScoreRange();
        atRisk.setColorCode(atRiskColor);
        atRisk.setDisplayName(atRiskName);
        atRisk.setScoreRange(atRiskRange);
        objectiveService.updateConfStatusEntity(atRisk);

        // Both previous switch values are read before they are overwritten, because the reschedule
        // decision needs old and new values.
        boolean oldScoreSetting = Boolean.valueOf(settingsService.get("CONF_STATUS_SCORES_ENABLED")).booleanValue();

        settingsService.put("CONF_STATUS_SCORES_ENABLED", confStatusScoresEnabled.toString());

        boolean oldSetting = Boolean.valueOf(settingsService.get("MANUAL_CONF_STATUS_ENABLED")).booleanValue();

        // Enabling scores forces manual status off, so the two switches are never stored as true
        // together.
        Boolean manualConfStatusEnabled = confStatusScoresEnabled ? Boolean.FALSE
                : Boolean.valueOf(request.getParameter("manualConfStatusEnabled"));
        settingsService.put("MANUAL_CONF_STATUS_ENABLED", manualConfStatusEnabled.toString());

        // find out whether the job has to be rescheduled
        boolean scheduleJob = false;
        // The job is rescheduled in four cases. Scores were on and are turned off while manual
        // stays off. Scores stay on and any range text changed, and then the job type is set to 1.
        // Scores were off and are turned on. Or scores stay off and manual goes from on to off.
        // Turning scores off while turning manual on schedules nothing, and so do unchanged ranges
        // with scores still on.
        if (oldScoreSetting) {
            if (!confStatusScoresEnabled) {
                if (!manualConfStatusEnabled)
                    scheduleJob = true;
            } else if (!onTrackRange.equals(oldOnTrackRange) || !laggingRange.equals(oldLaggingRange)
                    || !atRiskRange.equals(oldAtRiskRange)) {
                scheduleJob = true;
                confStatusJob.setType(1);
            }
        } else if (confStatusScoresEnabled) {
            scheduleJob = true;
        } else if (oldSetting && !manualConfStatusEnabled)
            scheduleJob = true;

        if (scheduleJob) {
            try {
                // The job is scheduled with a 0L argument. A scheduling failure is only logged,
                // and the save still answers with the success message.
                upraisePluginScheduleManager.createUpraiseJobSchedule(confStatusJob, 0L);
            } catch (UpraiseJobException e) {
                log.error("Exception in doSaveConfStatusSettings confStatusJob", e);
            }

        }

        result.put("successMessage", i18n.getText("upraise.okr.advance.settings.saved.successfully"));
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    /**
     * Ranges are comma-separated score lists, compared as exact strings without trimming.
     * removeAll returns true only when it removed something, which means the two lists shared a
     * value. Each test runs only if the earlier ones removed nothing, so the lists are still
     * intact when the coverage check runs.
     */
    private void validateRange(String onTrackRange, String laggingRange, String atRiskRange) {
        List<String> onTrackScores = Lists.newArrayList(onTrackRange.split(","));
        List<String> laggingScores = Lists.newArrayList(laggingRange.split(","));
        List<String> atRiskScores = Lists.newArrayList(atRiskRange.split(","));
        if (onTrackScores.removeAll(laggingScores)) {
            addErrorMessage(i18n.getText("upraise.no.two.ranges.can.overlap"));
        } else if (onTrackScores.removeAll(atRiskScores)) {
            addErrorMessage(i18n.getText("upraise.no.two.ranges.can.overlap"));
        } else if (laggingScores.removeAll(atRiskScores)) {
            addErrorMessage(i18n.getText("upraise.no.two.ranges.can.overlap"));
        } else {
            // Every score from 0 to 10 must appear in at least one list. Example: on_track
            // 7,8,9,10, lagging 4,5,6 and at_risk 0,1,2,3 passes. Changing lagging to 4,5,6,7
            // reports an overlap, and changing at_risk to 0,1,2 reports the 0-to-10 message
            // because 3 is absent. Extra tokens such as 11 do not fail this check.
            List<String> all = Lists.newArrayList("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10");
            List<String> merged = new ArrayList<String>(onTrackScores);
            merged.addAll(laggingScores);
            merged.addAll(atRiskScores);
            if (!merged.containsAll(all)) {
                addErrorMessage(i18n.getText("upraise.number.0.to.10.message"));
            }
        }
    }

    /**
     * Saves which of the company, team and individual OKR levels are enabled and their display
     * names. At least one level must be on. All three names are required, even for disabled
     * levels, and they must differ pairwise. The team-type-as-objective-level flag can only be
     * stored as true while the team level is enabled.
     */
    @RequiresXsrfCheck
    @HasAccess(module = "okr", type = "prm_okr_manage_settings")
    public String doSaveOkrLevelSettings() throws Exception {
        getHttpResponse().setContentType("application/json");
        if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }
        JSONObject result = new JSONObject();
        HttpServletRequest request = getHttpRequest();

        boolean companyLevel = Boolean.valueOf(request.getParameter("okrTypeCompanyEnabled"));
        boolean teamLevel = Boolean.valueOf(request.getParameter("okrTypeTeamEnabled"));
        boolean individualLevel = Boolean.valueOf(request.getParameter("okrTypeIndividualEnabled"));
        String companyLevelName = request.getParameter("okrTypeCompanyName");
        String teamLevelName = request.getParameter("okrTypeTeamName");
        String individualLevelName = request.getParameter("okrTypeIndividualName");
        boolean teamTypeAsObjLevel = teamLevel && Boolean.valueOf(request.getParameter("teamTypeAsObjLevelEnabled"));

        if (!companyLevel && !teamLevel && !individualLevel) {
            addErrorMessage(i18n.getText("upraise.select.one.level.msg"));
        }

        if (StringUtils.isBlank(companyLevelName)) {
            addError("okrTypeCompanyName", i18n.getText("upraise.this.field.required"));
        }
        if (StringUtils.isBlank(teamLevelName)) {
            addError("okrTypeTeamName", i18n.getText("upraise.this.field.required"));
        }
        if (StringUtils.isBlank(individualLevelName)) {
            addError("okrTypeIndividualName", i18n.getText("upraise.this.field.required"));
        }
        if (StringUtils.isNotBlank(companyLevelName) && StringUtils.isNotBlank(teamLevelName)
                && StringUtils.isNotBlank(individualLevelName) && (companyLevelName.equals(teamLevelName)
                        || teamLevelName.equals(individualLevelName) || individualLevelName.equals(companyLevelName))) {
            addErrorMessage(i18n.getText("upraise.two.levels.can.not.have.same.name.msg"));
        }
        if (invalidInput()) {
            setErrors();
            return null;
        }

        // These keys are written only after every check passes, so a rejected save leaves all
        // seven keys as they were.
        settingsService.put("OKR_TYPE_COMPANY_ENABLED", String.valueOf(companyLevel));
        settingsService.put("OKR_TYPE_COMPANY_NAME", companyLevelName);
        settingsService.put("OKR_TYPE_TEAM_ENABLED", String.valueOf(teamLevel));
        settingsService.put("OKR_TYPE_TEAM_NAME", teamLevelName);
        settingsService.put("OKR_TYPE_INDIVIDUAL_ENABLED", String.valueOf(individualLevel));
        settingsService.put("OKR_TYPE_INDIVIDUAL_NAME", individualLevelName);
        settingsService.put("TEAM_TYPE_AS_OBJ_LEVEL_ENABLED", String.valueOf(teamTypeAsObjLevel));

        result.put("successMessage", i18n.getText("upraise.okr.advance.settings.saved.successfully"));
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    /**
     * Saves key-result settings: the epic and non-epic progress calculation JSON, the metric JSON,
     * the link-issue action flags, issue-as-KR, and the cron expression of the JQL job. It
     * validates the custom fields named in the JSON and the cron text. It reschedules the JQL job
     * when its schedule differs, and queues a progress recalculation job when the epic or non-epic
     * JSON differs from the stored one.
     */
    @RequiresXsrfCheck
    @HasAccess(module = "okr", type = "prm_okr_manage_settings")
    public String doSaveKrConfigurationSettings() throws Exception {
        getHttpResponse().setContentType("application/json");
        if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }
        JSONObject result = new JSONObject();
        HttpServletRequest request = getHttpRequest();
        JSONObject epic = null;
        JSONObject nonEpic = null;
        JSONObject metricSetting = null;
        int epicSetting = 0;
        int nonEpicSetting = 0;
        boolean epicIsDefaultProgress = false;
        boolean epicIsEqualWeightage = false;
        boolean nonEpicIsDefaultProgress = false;
        boolean nonEpicIsEqualWeightage = false;
        long epicProgress = 0;
        long epicWeightage = 0;
        long nonEpicProgress = 0;
        long nonEpicWeightage = 0;
        double epicDefaultWeightage = 0;
        double nonEpicDefaultWeightage = 0;

        // All three JSON parameters must parse, and the epic and non-epic objects must hold every
        // key read here with a usable type. Any failure answers 400 with a generic message and the
        // stack trace before anything is checked or saved.
        try {
            epic = new JSONObject(request.getParameter("epic"));

            epicSetting = epic.getInt("setting");
            epicIsDefaultProgress = epic.getBoolean("isDefaultProgress");
            epicIsEqualWeightage = epic.getBoolean("isEqualWeightage");
            epicProgress = epic.getLong("progress");
            epicWeightage = epic.getLong("weightage");
            epicDefaultWeightage = epic.getDouble("defaultWeightage");

            nonEpic = new JSONObject(request.getParameter("nonEpic"));

            nonEpicSetting = nonEpic.getInt("setting");
            nonEpicIsDefaultProgress = nonEpic.getBoolean("isDefaultProgress");
            nonEpicIsEqualWeightage = nonEpic.getBoolean("isEqualWeightage");
            nonEpicProgress = nonEpic.getLong("progress");
            nonEpicWeightage = nonEpic.getLong("weightage");
            nonEpicDefaultWeightage = nonEpic.getDouble("defaultWeightage");

            metricSetting = new JSONObject(request.getParameter("metricSetting"));

        } catch (Exception e1) {
            log.error("Error while parsing input json in doSaveKrConfigurationSettings", e1);
            JSONArray errors = new JSONArray();
            errors.put(i18n.getText("upraise.unknown.error"));
            result.put("errorMessages", errors);
            result.put("stackTrace", Util.getStackTraceString(e1));
            getHttpResponse().setStatus(400);
            getHttpResponse().getWriter().print(result.toString());
            return null;
        }

        // When progress is not the default, the progress id must name an existing custom field.
        // The error is keyed to the form field for the current setting value: 1, 2 or 3 for epics,
        // and 1 or 3 for non-epics. Other setting values record no error.
        if (!epicIsDefaultProgress) {
            CustomField progress = customFieldManager.getCustomFieldObject(epicProgress);
            if (progress == null) {
                if (epicSetting == 1) {
                    addError("upraise-epic-subtask-progress", i18n.getText("upraise.invalid.custom.field.error"));
                } else if (epicSetting == 2) {
                    addError("upraise-epic-issue-progress", i18n.getText("upraise.invalid.custom.field.error"));
                } else if (epicSetting == 3) {
                    addError("upraise-epic-resolution-progress", i18n.getText("upraise.invalid.custom.field.error"));
                }
            }
        }

        if (!nonEpicIsDefaultProgress) {
            CustomField progress = customFieldManager.getCustomFieldObject(nonEpicProgress);
            if (progress == null) {
                if (nonEpicSetting == 1) {
                    addError("upraise-nonepic-subtask-progress", i18n.getText("upraise.invalid.custom.field.error"));
                } else if (nonEpicSetting == 3) {
                    addError("upraise-nonepic-resolution-progress", i18n.getText("upraise.invalid.custom.field.error"));
                }
            }
        }

        // With unequal weighting, the weightage id must name an existing field and the default
        // weightage must not be negative; 0 is accepted. For epics only settings 1 and 2 report
        // these errors.
        if (!epicIsEqualWeightage) {
            CustomField weightage = customFieldManager.getCustomFieldObject(epicWeightage);
            if (weightage == null) {
                if (epicSetting == 1) {
                    addError("upraise-epic-subtask-weightage", i18n.getText("upraise.invalid.custom.field.error"));
                } else if (epicSetting == 2) {
                    addError("upraise-epic-issue-weightage", i18n.getText("upraise.invalid.custom.field.error"));
                }
            }
            if (epicDefaultWeightage < 0) {
                if (epicSetting == 1) {
                    addError("upraise-epic-subtask-default-weightage", i18n.getText("upraise.positive.number.error"));
                } else if (epicSetting == 2) {
                    addError("upraise-epic-issue-default-weightage", i18n.getText("upraise.positive.number.error"));
                }
            }
        }

        // For non-epics only setting 1 reports the weightage field and default weightage errors.
        if (!nonEpicIsEqualWeightage) {
            CustomField weightage = customFieldManager.getCustomFieldObject(nonEpicWeightage);
            if (weightage == null) {
                if (nonEpicSetting == 1) {
                    addError("upraise-nonepic-subtask-weightage", i18n.getText("upraise.invalid.custom.field.error"));
                }
            }
            if (nonEpicDefaultWeightage < 0) {
                if (nonEpicSetting == 1) {
                    addError("upraise-nonepic-subtask-default-weightage", i18n.getText("upraise.positive.number.error"));
                }
            }
        }

        String cronExpressionStr = request.getParameter("cronExpression");

        String msg = "";
        boolean valid = true;
        // Blank cron text gets the required message. Only non-blank text is checked with the
        // scheduler's cron parser, so at most one cron error is added.
        if (StringUtils.isBlank(cronExpressionStr)) {
            msg = i18n.getText("upraise.this.field.required");
            valid = false;
        }
        if (valid && !CronExpressionParser.isValid(cronExpressionStr)) {
            msg = i18n.getText("upraise.invalid.cron.expressin.msg");
            valid = false;
        }
        if (!valid)
            addError("upraise-jql-cron-expression", msg);

        // All field errors from above are reported together. Nothing has been scheduled or saved
        // at this point.
        if (invalidInput()) {
            setErrors();
            return null;
        }

        boolean enableKr;
        boolean metricAction;
        boolean todoAction;
        boolean enableIssueAsKr;

        UpraiseJob upraiseJob;

        // The JQL job record is found or created by name. It always gets the JQL runner key and
        // type 2 before its scheduler id is derived.
        UpraiseJob jqlJob = upraiseJobService.findByName("jqlJob");
        if (jqlJob == null)
            jqlJob = upraiseJobService.create("jqlJob");

        jqlJob.setJobRunnerKey(UpraisePluginJobRunner.JQL_JOB);
        jqlJob.setType(2);

        JobId jqlJobId = UpraisePluginScheduleManagerImpl.toJobId(jqlJob);
        JobDetails jqlJobDetails = schedulerService.getJobDetails(jqlJobId);

        // The JQL job is rescheduled only when it has no scheduler entry, has an interval
        // schedule, or has a cron expression whose text differs from the new one. Because of
        // short-circuit order, the cron info is read only for a non-interval schedule that exists.
        // cronExpressionStr is non-blank here after validation.
        if (jqlJobDetails == null || jqlJobDetails.getSchedule().getType() == Schedule.Type.INTERVAL
                || !cronExpressionStr.equals(jqlJobDetails.getSchedule().getCronScheduleInfo().getCronExpression())) {
            try {
                // A scheduling failure is logged, and the save carries on with the remaining
                // steps.
                upraisePluginScheduleManager.createUpraiseJobSchedule(jqlJob, cronExpressionStr);
            } catch (UpraiseJobException e) {
                log.error("Exception in doSaveOkrProgressCalculationSettings JQL_JOB", e);
            }
        }

        JSONObject oldEpic = null;
        JSONObject oldNonEpic = null;
        // The stored JSON is parsed for comparison. If parsing fails, the affected old object
        // stays null; since equals(null) is false, the new settings then count as changed.
        try {
            oldEpic = new JSONObject(settingsService.get("PROGRESS_CALCULATION_EPIC"));
            oldNonEpic = new JSONObject(settingsService.get("PROGRESS_CALCULATION_NON_EPIC"));
        } catch (Exception e) {
            // ignore
        }

        // The recalculation job record is found or created by name. The runnable check applies
        // only to a record that already existed and only when the progress JSON changed. It
        // answers 400 before any setting below is written, though the JQL schedule above has
        // already been applied by then.
        upraiseJob = upraiseJobService.findByName("updateObjectiveProgressJob:progressSettingChange");
        if (upraiseJob == null) {
            upraiseJob = upraiseJobService.create("updateObjectiveProgressJob:progressSettingChange");
        } else {
            if (!epic.equals(oldEpic) || !nonEpic.equals(oldNonEpic)) {
                JobId id = UpraisePluginScheduleManagerImpl.toJobId(upraiseJob);
                JobDetails jobDetails = schedulerService.getJobDetails(id);
                if (jobDetails != null && jobDetails.isRunnable()) {
                    JSONArray errors = new JSONArray();
                    errors.put(i18n.getText("upraise.okr.progress.update.job.already.running.msg"));
                    result.put("errorMessages", errors);
                    getHttpResponse().setStatus(400);
                    getHttpResponse().getWriter().print(result.toString());
                    return null;
                }
            }
        }

        // These flags go through Boolean.valueOf, so a missing parameter is stored as false.
        enableKr = Boolean.valueOf(request.getParameter("enableKr"));
        metricAction = Boolean.valueOf(request.getParameter("metricAction"));
        todoAction = Boolean.valueOf(request.getParameter("todoAction"));
        enableIssueAsKr = Boolean.valueOf(request.getParameter("enableIssueAsKr"));

        settingsService.put("KR_ENABLED", String.valueOf(enableKr));
        settingsService.put("LINK_ISSUE_ACTION_METRIC", String.valueOf(metricAction));
        settingsService.put("LINK_ISSUE_ACTION_TODO", String.valueOf(todoAction));
        settingsService.put("ISSUE_AS_KR_ENABLED", String.valueOf(enableIssueAsKr));
        settingsService.put("PROGRESS_CALCULATION_EPIC", epic.toString());
        settingsService.put("PROGRESS_CALCULATION_NON_EPIC", nonEpic.toString());
        settingsService.put("KR_PROG_CRON_EXPRESSION", cronExpressionStr);

        settingsService.put("PROGRESS_CALCULATION_METRIC", metricSetting.toString());

        // Uses the same change test as above. A change queues the recalculation job with type 2
        // and a 0L argument, and a scheduling failure is only logged.
        if (!epic.equals(oldEpic) || !nonEpic.equals(oldNonEpic)) {
            upraiseJob.setJobRunnerKey(UpraisePluginJobRunner.UPDATE_OBJECTIVE_PROGRESS_JOB);
            upraiseJob.setType(2);
            try {
                upraisePluginScheduleManager.createUpraiseJobSchedule(upraiseJob, 0L);
            } catch (UpraiseJobException e) {
                log.error("Exception in doSaveOkrProgressCalculationSettings UPDATE_OBJECTIVE_PROGRESS_JOB");
            }
        }

        // The response is rebuilt from stored settings, so it reflects the values just written.
        result = createAdvanceTabHtml();
        result.put("successMessage", i18n.getText("upraise.okr.advance.settings.saved.successfully"));
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    /**
     * Stores the labelCreation parameter as sent under CREATE_OBJ_LABEL. doGetCycleTab reads it
     * back with Boolean.parseBoolean, so any text other than a case-insensitive true reads as
     * false there. The response is the re-rendered advanced settings tab.
     */
    @RequiresXsrfCheck
    @HasAccess(module = "okr", type = "prm_okr_manage_settings")
    public String doManageLabelCreation() throws Exception {
        getHttpResponse().setContentType("application/json");
        if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }
        JSONObject result = new JSONObject();
        HttpServletRequest request = getHttpRequest();

        String labelCreation = request.getParameter("labelCreation");
        settingsService.put("CREATE_OBJ_LABEL", labelCreation);

        result = createAdvanceTabHtml();
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    /**
     * Gathers every cycle and the OKR settings into fields and a template context, then returns
     * the rendered cycle configuration page as html inside JSON. A missing cron setting is filled
     * in and saved here, so this read can also write.
     */
    @RequiresXsrfCheck
    public String doGetCycleTab() throws Exception {
        getHttpResponse().setContentType("application/json");
        if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }
        objectiveCycles = objectiveCycleService.findAll(null);
        userCount = userService.getAllUsersCount(null);
        okrSharedWith = NumberUtils.toInt(settingsService.get("OKR_SHARED_WITH"));
        okrSharedUsers = settingsService.get("OKR_SHARED_USERS");
        createObjLabel = Boolean.parseBoolean(settingsService.get("CREATE_OBJ_LABEL"));
        okrRemindersEnabled = Boolean.valueOf(settingsService.get("OKR_REMINDERS_ENABLED"));
        manualConfStatusEnabled = Boolean.valueOf(settingsService.get("MANUAL_CONF_STATUS_ENABLED"));

        confStatusScoresEnabled = Boolean.valueOf(settingsService.get("CONF_STATUS_SCORES_ENABLED"));
        labels = labelService.findAllObjectiveLabels();
        try {
            // If parsing either stored progress JSON fails, both epic and non-epic fall back to
            // the same default object, even when the epic text parsed.
            epicSettings = new JSONObject(StringUtils.defaultString(settingsService.get("PROGRESS_CALCULATION_EPIC")));
            nonEpicSettings = new JSONObject(StringUtils.defaultString(settingsService.get("PROGRESS_CALCULATION_NON_EPIC")));
        } catch (JSONException e) {
            String setting = "{\"setting\":1,\"isDefaultProgress\":true,\"progress\":0,\"isEqualWeightage\":true,\"weightage\":0,\"defaultWeightage\":0}";
            try {
                epicSettings = new JSONObject(setting);
                nonEpicSettings = new JSONObject(setting);
            } catch (JSONException e1) {
            }
        }
        this.setPage("configure_objective_cycles");
        // A blank cron setting is replaced by a default expression and saved, so later reads here
        // and in createAdvanceTabHtml find a value.
        if (StringUtils.isBlank(settingsService.get("KR_PROG_CRON_EXPRESSION"))) {
            cronExpression = "0 0 0/6 ? * * *";
            settingsService.put("KR_PROG_CRON_EXPRESSION", "0 0 0/6 ? * * *");
        } else
            cronExpression = settingsService.get("KR_PROG_CRON_EXPRESSION");

        // Statuses keyed not_applicable and not_available are left out of the list given to the
        // view. createAdvanceTabHtml filters the same way.
        List<ConfidenceStatus> list = objectiveService.getConfidenceStatuses();
        confStatuses = new ArrayList<>();
        for (ConfidenceStatus cs : list) {
            if (!"not_applicable".equals(cs.getKey()) && !"not_available".equals(cs.getKey()))
                confStatuses.add(cs);
        }

        ApplicationUser loggedInAppUser = getLoggedInUser();
        loggedIn = userService.findByUsername(null, loggedInAppUser.getKey());
        hierarchyVisibilityEnabled = Boolean.valueOf(settingsService.get("OKR_HIERARCHY_VISIBILITY_ENABLED"));
        multipleAllignmentEnabled = Boolean.valueOf(settingsService.get("OKR_MULTIPLE_ALLIGNMENT_ENABLED"));

        JSONObject result = new JSONObject();
        try {
            Map<String, Object> context = new HashMap<>();
            context.put("req", getHttpRequest());
            context.put("i18n", i18n);
            context.put("constants", Constants.getConstantsMap());
            context.put("objectiveCycles", objectiveCycles);
            context.put("okrSharedWith", okrSharedWith);
            context.put("okrSharedUsers", okrSharedUsers);
            context.put("createObjLabel", createObjLabel);
            context.put("okrRemindersEnabled", okrRemindersEnabled);
            context.put("manualConfStatusEnabled", manualConfStatusEnabled);
            context.put("confStatusScoresEnabled", confStatusScoresEnabled);
            context.put("labels", labels);
            context.put("epicSettings", epicSettings);
            context.put("nonEpicSettings", nonEpicSettings);
            context.put("page", "configure_objective_cycles");
            context.put("cronExpression", cronExpression);
            context.put("confStatuses", confStatuses);
            context.put("loggedIn", loggedIn);
            context.put("hierarchyVisibilityEnabled", hierarchyVisibilityEnabled);
            context.put("multipleAllignmentEnabled", multipleAllignmentEnabled);
            StringWriter writer = new StringWriter();
            templateRenderer.render("/templates/upraise/objectives/objectives_cycles_list.vm", context, writer);
            result.put("html", writer.toString());
        } catch (Throwable e) {
            log.error("Exception while review and close objective cycle ", e);
            JSONArray errors = new JSONArray();
            errors.put(i18n.getText("upraise.failed.to.review.close.objective.cycle"));
            result.put("errorMessages", errors);
            result.put("stackTrace", Util.getStackTraceString(e));
            getHttpResponse().setStatus(400);
        }
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    /**
     * Returns only the advanced settings tab markup built by createAdvanceTabHtml.
     */
    @RequiresXsrfCheck
    public String doGetOkrAdvanceTab() throws Exception {
        getHttpResponse().setContentType("application/json");
        if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }
        JSONObject result = new JSONObject();
        result = createAdvanceTabHtml();
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    /**
     * Creates an objective label named by labelName. A name already used by an objective label
     * answers 400. A blank name creates nothing but still returns the tab markup with status
     * success.
     */
    @RequiresXsrfCheck
    @HasAccess(module = "okr", type = "prm_okr_manage_settings")
    public String doCreateLabel() throws Exception {
        getHttpResponse().setContentType("application/json");
        if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }
        JSONObject result = new JSONObject();
        HttpServletRequest request = getHttpRequest();
        String labelname = request.getParameter("labelName");

        if (StringUtils.isNotBlank(labelname)) {
            if (labelService.findObjLabelByName(labelname) != null) {
                JSONArray errors = new JSONArray();
                errors.put(i18n.getText("upraise.can.not.create.label.with.same.name"));
                result.put("errorMessages", errors);
                getHttpResponse().setStatus(400);
                getHttpResponse().getWriter().print(result.toString());
                return null;
            }
            Label objectiveLabel = new Label();
            objectiveLabel.setName(labelname);
            objectiveLabel.setType(Constants.LABEL_FOR_OBJECTIVE);
            objectiveLabel = labelService.createLabel(objectiveLabel);

        }
        result = createAdvanceTabHtml();
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    /**
     * Builds the confirmation text for deleting a label. If isLabelUsed finds the label on
     * objectives, the linked message is filled from three translated words. Otherwise the unlinked
     * message names the label.
     */
    public String doDeleteLabelDialog() throws Exception {
        getHttpResponse().setContentType("application/json");
        if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }
        JSONObject result = new JSONObject();
        String labelName = getHttpRequest().getParameter("labelName");
        boolean isLabelUsed = labelService.isLabelUsed(labelName, Constants.LABEL_FOR_OBJECTIVE);
        String deleteMsg;
        if (isLabelUsed) {
            deleteMsg = i18n.getText("upraise.confirm.label.delete.linked", i18n.getText("upraise.objectives.small"),
                    i18n.getText("upraise.owners.text"), i18n.getText("upraise.objectives.small"));
        } else {
            deleteMsg = i18n.getText("upraise.confirm.label.delete.unlinked", labelName);
        }
        result.put("status", "success");
        result.put("deleteMsg", deleteMsg);
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    /**
     * Renders the advanced settings tab from the stored settings and returns JSON with html and
     * status success. It puts the XSRF token in the context under atl_token. As a side effect it
     * refreshes the epicSettings, nonEpicSettings, metricSettings and confStatuses fields.
     */
    private JSONObject createAdvanceTabHtml() throws RenderingException, IOException, JSONException {
        JSONObject result = new JSONObject();
        Map<String, Object> context = new HashMap<>();
        context.put("req", getHttpRequest());

        context.put("atl_token", getXsrfToken());
        context.put("i18n", i18n);
        context.put("constants", Constants.getConstantsMap());
        // Raw stored texts are passed for these three keys, unlike the Boolean-converted flags
        // further down.
        context.put("okrSharedWith", settingsService.get("OKR_SHARED_WITH"));
        context.put("okrSharedUsers", settingsService.get("OKR_SHARED_USERS"));
        context.put("createObjLabel", settingsService.get("CREATE_OBJ_LABEL"));
        // If any of the three stored JSON texts fails to parse, all three fall back to defaults.
        // The metric default holds only allowProgressSetting set to false.
        try {
            epicSettings = new JSONObject(StringUtils.defaultString(settingsService.get("PROGRESS_CALCULATION_EPIC")));
            nonEpicSettings = new JSONObject(StringUtils.defaultString(settingsService.get("PROGRESS_CALCULATION_NON_EPIC")));
            metricSettings = new JSONObject(StringUtils.defaultString(settingsService.get("PROGRESS_CALCULATION_METRIC")));
        } catch (JSONException e) {
            String setting = "{\"setting\":1,\"isDefaultProgress\":true,\"progress\":0,\"isEqualWeightage\":true,\"weightage\":0,\"defaultWeightage\":0}";
            String metricSetting = "{\"allowProgressSetting\":false}";
            try {
                epicSettings = new JSONObject(setting);
                nonEpicSettings = new JSONObject(setting);
                metricSettings = new JSONObject(metricSetting);
            } catch (JSONException e1) {
            }
        }
        context.put("epicSettings", epicSettings);
        context.put("nonEpicSettings", nonEpicSettings);
        context.put("metricSettings", metricSettings);
        context.put("okrRemindersEnabled", Boolean.valueOf(settingsService.get("OKR_REMINDERS_ENABLED")));
        context.put("labels", labelService.findAllObjectiveLabels());
        context.put("linkIssueAsActionMetric",
                Boolean.valueOf(settingsService.get("LINK_ISSUE_ACTION_METRIC")).booleanValue());
        context.put("linkIssueAsActionTodo",
                Boolean.valueOf(settingsService.get("LINK_ISSUE_ACTION_TODO")).booleanValue());
        context.put("issueAsKrEnabled", Boolean.valueOf(settingsService.get("ISSUE_AS_KR_ENABLED")).booleanValue());
        context.put("cronExpression", settingsService.get("KR_PROG_CRON_EXPRESSION"));
        context.put("okrTypeCompanyEnabled", Boolean.valueOf(settingsService.get("OKR_TYPE_COMPANY_ENABLED")));
        context.put("okrTypeTeamEnabled", Boolean.valueOf(settingsService.get("OKR_TYPE_TEAM_ENABLED")));
        context.put("okrTypeIndividualEnabled", Boolean.valueOf(settingsService.get("OKR_TYPE_INDIVIDUAL_ENABLED")));
        context.put("okrTypeCompanyName", settingsService.get("OKR_TYPE_COMPANY_NAME"));
        context.put("okrTypeTeamName", settingsService.get("OKR_TYPE_TEAM_NAME"));
        context.put("okrTypeIndividualName", settingsService.get("OKR_TYPE_INDIVIDUAL_NAME"));
        context.put("teamTypeAsObjLevelEnabled",
                Boolean.valueOf(settingsService.get("TEAM_TYPE_AS_OBJ_LEVEL_ENABLED")).booleanValue());
        context.put("manualConfStatusEnabled", Boolean.valueOf(settingsService.get("MANUAL_CONF_STATUS_ENABLED")));
        context.put("confStatusScoresEnabled", Boolean.valueOf(settingsService.get("CONF_STATUS_SCORES_ENABLED")));
        context.put("hierarchyVisibilityEnabled",
                Boolean.valueOf(settingsService.get("OKR_HIERARCHY_VISIBILITY_ENABLED")));
        context.put("multipleAllignmentEnabled",
                Boolean.valueOf(settingsService.get("OKR_MULTIPLE_ALLIGNMENT_ENABLED")));
        List<ConfidenceStatus> list = objectiveService.getConfidenceStatuses();
        confStatuses = new ArrayList<>();
        for (ConfidenceStatus cs : list) {
            if (!"not_applicable".equals(cs.getKey()) && !"not_available".equals(cs.getKey()))
                confStatuses.add(cs);
        }
        context.put("confStatuses", confStatuses);
        StringWriter writer = new StringWriter();
        templateRenderer.render("/templates/upraise/objectives/okr_advance_settings.vm", context, writer);
        result.put("html", writer.toString());
        result.put("status", "success");

        return result;
    }

    /**
     * Removes a label. It first strips the label from objectives and collects their ids, then
     * deletes the label, then re-renders the tab. When objectives were affected, it queues an
     * email job keyed by the label id, carrying those ids and the label name read before deletion.
     */
    @RequiresXsrfCheck
    @HasAccess(module = "okr", type = "prm_okr_manage_settings")
    public String doDeleteLabel() throws Exception {
        getHttpResponse().setContentType("application/json");
        if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }
        try {
            JSONObject result = new JSONObject();
            String labelName = getHttpRequest().getParameter("labelName");
            Label label = labelService.findObjLabelByName(labelName);
            List<Long> objs = objectiveService.findObjectivesAndDeleteLabels(label);
            labelService.deleteLabel(label);
            result = createAdvanceTabHtml();

            if (objs.size() > 0) {
                UpraiseJob upraiseJob = upraiseJobService.findByName("deleteLabelEmailsJob:" + label.getId());
                if (upraiseJob == null) {
                    upraiseJob = upraiseJobService.create("deleteLabelEmailsJob:" + label.getId());
                }
                upraiseJob.setJobRunnerKey(UpraisePluginJobRunner.DELETE_LABEL_EMAILS_JOB);
                // The cast requires findObjectivesAndDeleteLabels to return an ArrayList at
                // runtime.
                upraiseJob.setIdList((ArrayList<Long>) objs);
                upraiseJob.setInfoString(label.getName());
                upraiseJob.setType(2);
                upraisePluginScheduleManager.createUpraiseJobSchedule(upraiseJob, 0L);
            }

            getHttpResponse().getWriter().print(result.toString());
        } catch (Exception e) {
            log.error("Exception in doDeleteLabel", e);
        }
        return null;
    }

    @SuppressWarnings("unused")
    private void sendLabelDeleteMail(List<Objective> objs, Label label) {
        Map<String, List<Objective>> userObjMap = new HashMap<>();
        for (Objective obj : objs) {
            User ownerUser = userService.findByUsername(null, obj.getOwner());
            if (obj.hasViewObjectivePermission(ownerUser)) {
                List<Objective> userObj = userObjMap.get(obj.getOwner());
                if (userObj != null) {
                    userObj.add(obj);
                } else {
                    userObj = new ArrayList<>();
                    userObj.add(obj);
                }
                userObjMap.put(obj.getOwner(), userObj);
            }
        }

        String loggedInUserKey = getLoggedInUser().getKey();
        UserDetails creatorDetails = userService.findJiraUser(loggedInUserKey, loggedInUserKey);
        Designation creatorDesignation = null;
        User creatorUser = userService.findByUsername(null, loggedInUserKey);
        if (creatorUser != null) {
            creatorDesignation = creatorUser.getDesignation();
        }
        for (Map.Entry<String, List<Objective>> userObj : userObjMap.entrySet()) {
            EmailMessage emailMessage = new EmailMessage();
            emailMessage.setFrom(loggedInUserKey);
            emailMessage.setEmailType(2);
            Set<String> allUserKeys = new HashSet<>();
            allUserKeys.add(userObj.getKey());
            emailMessage.setTo(allUserKeys);
            emailMessage.setBcc(null);
            String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
            StringWriter bodyWriter = new StringWriter();
            Map<String, Object> bodyContext = new HashMap<>();
            bodyContext.put("req", getHttpRequest());
            bodyContext.put("baseUrl", baseUrl);
            bodyContext.put("creatorDetails", creatorDetails);
            bodyContext.put("creatorDesignation", creatorDesignation);
            bodyContext.put("objectives", userObj.getValue());
            bodyContext.put("bodyMsg1", i18n.getText("upraise.label.delete.body.1", label.getName()));
            bodyContext.put("bodyMsg2", i18n.getText("upraise.label.delete.body.2"));
            bodyContext.put("labelName", label.getName());
            try {
                templateRenderer.render("/templates/upraise/mail/objective_label_delete_body.vm", bodyContext,
                        bodyWriter);
            } catch (RenderingException e) {
                log.error("RenderingException in send label delete mail ", e);
            } catch (IOException e) {
                log.error("IOException in send label delete mail ", e);
            }
            emailMessage
                    .setSubject(i18n.getText("upraise.label.delete.subject", creatorDetails.getDisplayName(), label.getName()));
            emailMessage.setBody(bodyWriter.toString());

            MailSender sender = new MailSender();
            sender.sendEmail(emailMessage);
        }

    }

    /**
     * Opens the cycle report page for users with view-reports permission; others get the
     * unauthorised view with a message. An objectiveCycleId parameter, when present, is kept in
     * objectiveCycleId for the view, with non-numeric text becoming 0.
     */
    public String doObjectiveCycleStatusComplianceReport() throws Exception {
        if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
            return null;
        }
        ApplicationUser loggedInJiraUser = getLoggedInUser();
        loggedIn = userService.findByUsername(null, loggedInJiraUser.getKey());
        if (!CompanyDirectoryPermission.hasViewReportsPermission(loggedIn)) {
            setErrorMessage(i18n.getText("upraise.cant.view.reports.permission"));
            return "unauthorisedaccess";
        }
        if (StringUtils.isNotBlank(getHttpRequest().getParameter("objectiveCycleId"))) {
            setObjectiveCycleId(NumberUtils.toInt(getHttpRequest().getParameter("objectiveCycleId")));
        }
        objectiveCycles = objectiveCycleService.findAll(null);
        return "reportview";
    }

    /**
     * Builds report markup for one cycle, optionally limited to some teams. No license check runs
     * here. For each enabled level it asks the service for a summary and a compliance object and
     * renders the same template. The markup is stored as companyReportHtml, teamReportHtml or
     * individualReportHtml.
     */
    public String doObjectiveCycleReportData() throws Exception {
        JSONObject result = new JSONObject();
        getHttpResponse().setContentType("application/json");
        try {
            String objCycleIdStr = getHttpRequest().getParameter("objectiveCycleId");
            long objCycleId = NumberUtils.toLong(objCycleIdStr);

            // teamIds is pipe-separated, and parts that are zero or not numbers are dropped. So
            // 12|abc|0|7 gives the set {12, 7}, and a blank value gives an empty set.
            String teamIdString = getHttpRequest().getParameter("teamIds");
            Set<Long> teamIds = new HashSet<>();
            if (StringUtils.isNotBlank(teamIdString)) {
                String[] teamIdstr = teamIdString.split("\\|");
                for (String id : teamIdstr) {
                    long teamId = NumberUtils.toLong(id);
                    if (teamId != 0) {
                        teamIds.add(teamId);
                    }
                }
            }

            Map<String, Object> context = new HashMap<>();
            context.put("i18n", i18n);
            context.put("okrsEnabled", isOkrsEnabled());
            context.put("constants", Constants.getConstantsMap());
            context.put("hideHeader", true);
            context.put("okrTypeCompanyName", getOkrTypeCompanyName());
            context.put("okrTypeTeamName", getOkrTypeTeamName());
            context.put("okrTypeIndividualName", getOkrTypeIndividualName());
            context.put("krEnabled", isKrEnabled());
            context.put("issueAsKrEnabled", isIssueAsKrEnabled());
            context.put("jql-icon", Util.getJqlIcon());
            // Levels 1, 2 and 3 are passed for company, team and individual. The context map is
            // reused, and each block overwrites okrSummary and okrCompliance before rendering, so
            // every render sees only its own level's data.
            if (isOkrTypeCompanyEnabled()) {
                ObjectiveCycleOKRSummary companyOkrSummary = objectiveCycleService
                        .getObjectiveCycleOKRSummary(objCycleId, 1, teamIds);
                ObjectiveCycleCompliance companyOkrCompliance = objectiveCycleService
                        .getObjectiveCycleCompliance(objCycleId, 1, teamIds);
                context.put("okrSummary", companyOkrSummary);
                context.put("okrCompliance", companyOkrCompliance);
                StringWriter companyOkrSummaryWriter = new StringWriter();
                templateRenderer.render("/templates/upraise/objectives/obj_cycle_status_compliance_data.vm", context,
                        companyOkrSummaryWriter);
                result.put("companyReportHtml", companyOkrSummaryWriter.toString());
            }
            if (isOkrTypeTeamEnabled()) {
                ObjectiveCycleOKRSummary teamOkrSummary = objectiveCycleService.getObjectiveCycleOKRSummary(objCycleId,
                        2, teamIds);
                ObjectiveCycleCompliance teamOkrCompliance = objectiveCycleService
                        .getObjectiveCycleCompliance(objCycleId, 2, teamIds);
                context.put("okrCompliance", teamOkrCompliance);
                context.put("okrSummary", teamOkrSummary);
                StringWriter teamOkrSummaryWriter = new StringWriter();
                templateRenderer.render("/templates/upraise/objectives/obj_cycle_status_compliance_data.vm", context,
                        teamOkrSummaryWriter);
                result.put("teamReportHtml", teamOkrSummaryWriter.toString());
            }
            if (isOkrTypeIndividualEnabled()) {
                ObjectiveCycleOKRSummary individualOkrSummary = objectiveCycleService
                        .getObjectiveCycleOKRSummary(objCycleId, 3, teamIds);
                ObjectiveCycleCompliance individualOkrCompliance = objectiveCycleService
                        .getObjectiveCycleCompliance(objCycleId, 3, teamIds);
                context.put("okrCompliance", individualOkrCompliance);
                context.put("okrSummary", individualOkrSummary);
                StringWriter individualOkrSummaryWriter = new StringWriter();
                templateRenderer.render("/templates/upraise/objectives/obj_cycle_status_compliance_data.vm", context,
                        individualOkrSummaryWriter);
                result.put("individualReportHtml", individualOkrSummaryWriter.toString());
            }
            result.put("status", "success");
        } catch (Exception e) {
            JSONArray errors = new JSONArray();
            errors.put(i18n.getText("upraise.exception.in.objective.cycle.report"));
            result.put("errorMessages", errors);
            result.put("stackTrace", Util.getStackTraceString(e));
            log.error(i18n.getText("upraise.exception.in.objective.cycle.report"));
            getHttpResponse().setStatus(400);
        }

        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    /**
     * Prepares the OKR summary view for one cycle and level, or returns the license_error view
     * when the license check fails. Team names, marked inactive where needed, are collected for
     * display. With teamIds given, only those teams are listed; otherwise every team from
     * getAll(false, false) is listed while the id set stays empty.
     */
    public String doObjectiveCycleOKRsReport() throws Exception {
        if (!licenseChecker.checkValidLicense()) {
            return "license_error";
        }
        String objCycleIdStr = getHttpRequest().getParameter("objCycleId");
        String objLevelStr = getHttpRequest().getParameter("objLevel");

        String teamIdString = getHttpRequest().getParameter("teamIds");

        Set<Long> teamIds = new HashSet<>();
        List<String> teams = new ArrayList<>();
        if (StringUtils.isNotBlank(teamIdString)) {
            String[] teamIdstr = teamIdString.split("\\|");
            for (String id : teamIdstr) {
                long teamId = NumberUtils.toLong(id);
                if (teamId != 0) {
                    Team team = teamService.getByIdLighter(teamId);
                    teams.add(team.getName()
                            + (team.getIsActive() ? "" : " (" + i18n.getText("upraise.inactive.text") + ")"));
                    teamIds.add(teamId);
                }
            }
        } else {
            List<Team> teamList = teamService.getAll(false, false);
            for (Team team : teamList) {
                teams.add(team.getName()
                        + (team.getIsActive() ? "" : " (" + i18n.getText("upraise.inactive.text") + ")"));
            }
        }

        long objCycleId = NumberUtils.toLong(objCycleIdStr);
        int objLevel = NumberUtils.toInt(objLevelStr);

        okrSummary = objectiveCycleService.getObjectiveCycleOKRSummary(objCycleId, objLevel, teamIds);
        // A null summary is reported as no active cycle. An error fragment is printed directly as
        // HTML, and no view is returned.
        if (okrSummary == null) {
            String errorMsg = i18n.getText("upraise.no.active.objective.cycle");
            log.error(errorMsg);
            getHttpResponse().getWriter()
                    .print("<div class=\"aui-message aui-message-error\"><p class=\"title\"><strong>Error!</strong></p><p>"
                            + errorMsg + "</p></div>");
            return null;
        }
        // The display team names are attached to the summary before the view name is returned.
        okrSummary.setTeams(teams);
        return "objective_cycle_okrs_report";
    }

    /**
     * Looks up a custom field by numeric id and returns its name, type name, numeric id and string
     * id under data. A missing or non-numeric id becomes 0. When no field matches, the response is
     * an empty JSON object with the normal status.
     */
    public String doGetCustomField() throws Exception {
        JSONObject result = new JSONObject();
        getHttpResponse().setContentType("application/json");
        try {
            long id = NumberUtils.toLong(getHttpRequest().getParameter("id"));
            CustomField field = customFieldManager.getCustomFieldObject(id);

            if (field != null) {
                JSONObject json = new JSONObject();
                json.put("name", field.getName());
                json.put("type", field.getCustomFieldType().getName());
                json.put("numericId", field.getIdAsLong());
                json.put("id", field.getId());
                result.put("data", json);
            }

        } catch (Exception e) {
            result.put("stackTrace", Util.getStackTraceString(e));
            log.error("Error while retrieving custom field");
            getHttpResponse().setStatus(400);
        }

        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    /**
     * Returns custom fields whose names contain the search text, with both sides lowered first so
     * matching ignores case. For example, search Story matches a field named story points. Each
     * entry carries string id, name, type name and numeric id.
     */
    public String doSuggestCustomFields() throws Exception {
        JSONObject result = new JSONObject();
        getHttpResponse().setContentType("application/json");
        try {
            String query = getHttpRequest().getParameter("search");
            query = StringUtils.isBlank(query) ? "" : query.toLowerCase();

            List<CustomField> fields = customFieldManager.getCustomFieldObjects();
            JSONArray values = new JSONArray();
            if (fields != null) {
                for (CustomField field : fields) {
                    if (!field.getName().toLowerCase().contains(query))
                        continue;
                    JSONObject json = new JSONObject();
                    json.put("id", field.getId());
                    json.put("name", field.getName());
                    json.put("type", field.getCustomFieldType().getName());
                    json.put("numericId", field.getIdAsLong());
                    values.put(json);
                }
            }
            result.put("values", values);
        } catch (Exception e) {
            result.put("stackTrace", Util.getStackTraceString(e));
            log.error("Error while suggesting custom fields");
            getHttpResponse().setStatus(400);
        }

        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    public ObjectiveCycleOKRSummary getOkrSummary() {
        return okrSummary;
    }

    public void setOkrSummary(ObjectiveCycleOKRSummary okrSummary) {
        this.okrSummary = okrSummary;
    }

    /**
     * Follows the same flow as doObjectiveCycleOKRsReport, including the team name list and the
     * HTML error fragment, but fills the compliance object instead of the summary.
     */
    public String doObjectiveCycleOKRsCompliance() throws Exception {
        if (!licenseChecker.checkValidLicense()) {
            return "license_error";
        }
        String objCycleIdStr = getHttpRequest().getParameter("objCycleId");
        String objLevelStr = getHttpRequest().getParameter("objLevel");
        String teamIdstr = getHttpRequest().getParameter("teamIds");
        Set<Long> teamIds = new HashSet<>();
        List<String> teams = new ArrayList<>();
        if (StringUtils.isNotBlank(teamIdstr)) {
            String[] teamIdStrings = teamIdstr.split("\\|");
            for (String id : teamIdStrings) {
                long teamId = NumberUtils.toLong(id);
                if (teamId != 0) {
                    Team team = teamService.getByIdLighter(teamId);
                    teams.add(team.getName()
                            + (team.getIsActive() ? "" : " (" + i18n.getText("upraise.inactive.text") + ")"));
                    teamIds.add(teamId);
                }
            }
        } else {
            List<Team> teamList = teamService.getAll(false, false);
            for (Team team : teamList) {
                teams.add(team.getName()
                        + (team.getIsActive() ? "" : " (" + i18n.getText("upraise.inactive.text") + ")"));
            }
        }

        long objCycleId = NumberUtils.toLong(objCycleIdStr);
        int objLevel = NumberUtils.toInt(objLevelStr);

        okrCompliance = objectiveCycleService.getObjectiveCycleCompliance(objCycleId, objLevel, teamIds);

        if (okrCompliance == null) {
            String errorMsg = i18n.getText("upraise.no.active.objective.cycle");
            log.error(errorMsg);
            getHttpResponse().getWriter()
                    .print("<div class=\"aui-message aui-message-error\"><p class=\"title\"><strong>Error!</strong></p><p>"
                            + errorMsg + "</p></div>");
            return null;
        }
        okrCompliance.setTeams(teams);
        return "objective_cycle_okrs_compliance_report";
    }

    public ObjectiveCycleCompliance getOkrCompliance() {
        return okrCompliance;
    }

    public void setOkrCompliance(ObjectiveCycleCompliance okrCompliance) {
        this.okrCompliance = okrCompliance;
    }

    public JSONObject getEpicSettings() {
        return epicSettings;
    }

    public void setEpicSettings(JSONObject epicSettings) {
        this.epicSettings = epicSettings;
    }

    public JSONObject getNonEpicSettings() {
        return nonEpicSettings;
    }

    public void setNonEpicSettings(JSONObject nonEpicSettings) {
        this.nonEpicSettings = nonEpicSettings;
    }

    public JSONObject getMetricSettings() {
        return metricSettings;
    }

    public void setMetricSettings(JSONObject metricSettings) {
        this.metricSettings = metricSettings;
    }

    public String getCronExpression() {
        return cronExpression;
    }

    public void setCronExpression(String cronExpression) {
        this.cronExpression = cronExpression;
    }

    public boolean isManualConfStatusEnabled() {
        return manualConfStatusEnabled;
    }

    public void setManualConfStatusEnabled(boolean manualConfStatusEnabled) {
        this.manualConfStatusEnabled = manualConfStatusEnabled;
    }

    public List<ConfidenceStatus> getConfStatuses() {
        return confStatuses;
    }

    public void setConfStatuses(List<ConfidenceStatus> confStatuses) {
        this.confStatuses = confStatuses;
    }

    public boolean isConfStatusScoresEnabled() {
        return confStatusScoresEnabled;
    }

    public void setConfStatusScoresEnabled(boolean confStatusScoresEnabled) {
        this.confStatusScoresEnabled = confStatusScoresEnabled;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}

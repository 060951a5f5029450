package com.lantetia.upraise.jira.webwork.objectives;

import com.lantetia.upraise.exception.UpraiseJobException;
import com.lantetia.upraise.jira.helpers.okr.ObjectiveHelper;
import com.lantetia.upraise.jira.license.LicenseChecker;
import com.lantetia.upraise.jobs.scheduler.UpraisePluginJobRunner;
import com.lantetia.upraise.jobs.scheduler.UpraisePluginScheduleManager;
import com.lantetia.upraise.jobs.scheduler.impl.UpraisePluginScheduleManagerImpl;
import com.lantetia.upraise.models.objectives.ConfidenceStatus;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveKeyResult;
import com.lantetia.upraise.models.objectives.ObjectiveLink;
import com.lantetia.upraise.models.scheduler.UpraiseJob;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.common.UpraiseJobService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.vos.UpraiseSearchResults;
import com.lantetia.upraise.vos.UserDetails;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.status.JobDetails;
import com.atlassian.templaterenderer.TemplateRenderer;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
    private final IssueManager issueManager;
    private final PermissionManager permissionManager;
    private final ObjectiveHelper helper;
    private Objective objective;
    private String loggedInUserKey;
    private String gradedByUser;
    private User loggedIn;
    private boolean isHRAdmin;
    private final SchedulerService schedulerService;
    private final UpraisePluginScheduleManager upraisePluginScheduleManager;
    private final UpraiseJobService upraiseJobService;
    private JsonNode settings = null;
    private Integer gradingType;
    private String jqlIcon;

    public String doGetIssueLink() throws Exception{
        if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
            return null;
        }
        setPage("objectivedetailsview");
        JSONObject result = new JSONObject();
        JSONArray errors = new JSONArray();
        getHttpResponse().setContentType("application/json");

        String linkedIdStr = getHttpRequest().getParameter("linkedId");
        String linkTypeStr = getHttpRequest().getParameter("linkType");
        String okrIdStr = getHttpRequest().getParameter("okrId");
        String index = getHttpRequest().getParameter("index");
        String objectiveIdStr = getHttpRequest().getParameter("objectiveId");

        if(!StringUtils.isBlank(linkedIdStr)){
            int linkType = NumberUtils.toInt(linkTypeStr);
            if (linkType == 1 || linkType == 7) {
                Long linkedId = NumberUtils.toLong(linkedIdStr);
                Long okrId = NumberUtils.toLong(okrIdStr);
                Long objectiveId = NumberUtils.toLong(objectiveIdStr);
                long sourceId = linkType == 1 ? objectiveId : okrId;

                if (objectiveService.isObjectiveLinkExists(linkType, sourceId, linkedId)) {
                    errors.put(i18n.getText("upraise.obj.issue.link.exist"));
                    log.error(i18n.getText("upraise.obj.issue.link.exist"));
                    result.put("errorMessages", errors);
                    getHttpResponse().setStatus(400);
                    getHttpResponse().getWriter().print(result.toString());
                    return null;
                }
                MutableIssue issue =  issueManager.getIssueObject(linkedId);
                Map<String, Object> context = new HashMap<>();
                context.put("req", getHttpRequest());
                context.put("i18n", i18n);
                context.put("index", index);
                context.put("issue", issue);
                context.put("linkType", linkType);
                context.put("constants", Constants.getConstantsMap());
                StringWriter writer = new StringWriter();
                templateRenderer.render("/templates/upraise/objectives/okr_issue_link_view.vm", context, writer);
                result.put("issueHtml",writer.toString());
                result.put("status","success");
            }
        }else{
            errors.put(i18n.getText("upraise.failed.to.save.key.result"));
            log.error(i18n.getText("upraise.failed.to.save.key.result"));
            result.put("errorMessages", errors);
            getHttpResponse().setStatus(400);
        }
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    public String doGetIssueLinkPagination() throws Exception{
        if(!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())){
            return null;
        }
        JSONObject result = new JSONObject();
        getHttpResponse().setContentType("application/json");
        try{
            String pageStr = getHttpRequest().getParameter("page");
            String pageSizeStr = getHttpRequest().getParameter("pageSize");
            String totalResultsStr = getHttpRequest().getParameter("totalResults");

            int page = NumberUtils.toInt(pageStr,1);
            int pageSize = NumberUtils.toInt(pageSizeStr,25);
            int totalResults = NumberUtils.toInt(totalResultsStr);

            UpraiseSearchResults<Issue> searchResults = new UpraiseSearchResults<>(page, null, pageSize, totalResults, null);
            Map<String, Object> context = new HashMap<>();
            context.put("req", getHttpRequest());
            context.put("i18n", i18n);
            context.put("searchResults", searchResults);
            context.put("option", NumberUtils.toInt(getHttpRequest().getParameter("option"), 1));
            context.put("constants", getConstants());
            StringWriter writer = new StringWriter();
            templateRenderer.render("/templates/upraise/objectives/upraise_issue_search_results.vm", context, writer);
            String issueListPaginatorHtml = writer.toString();
            result.put("status","success");
            result.put("issueListPaginatorHtml", issueListPaginatorHtml);
        }catch (Exception e){
            JSONArray errors = new JSONArray();
            errors.put("Error in URObjectiveAction.doGetIssueLinkPagination()");
            result.put("errorMessages", errors);
            result.put("stackTrace", Util.getStackTraceString(e));
            getHttpResponse().setStatus(400);
            getHttpResponse().getWriter().print(result.toString());
            log.error("Error in URObjectiveAction.doGetIssueLinkPagination()",e);
            return null;
        }
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    public String doGradeObjective() throws Exception{
        if(!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())){
            return null;
        }

        ApplicationUser loggedInUser = getLoggedInUser();
        String idStr = getHttpRequest().getParameter("objectiveId");
        String gradedBy = getHttpRequest().getParameter("gradedBy");
        if(!StringUtils.isBlank(gradedBy)) {
            User gradedByUser = userService.findByUsername(null,gradedBy);
            if(gradedByUser != null){
                setGradedByUser(gradedBy);
            }else{
                setGradedByUser(loggedInUser.getKey());
            }
        }else{
            setGradedByUser(loggedInUser.getKey());
        }

        if (!StringUtils.isBlank(idStr)) {
            long id = NumberUtils.toLong(idStr);
            objective = objectiveService.retrieveObjectiveWithoutLinks(id);
            User loggedIn = userService.findByUsername(null,loggedInUser.getKey());
            if (!objective.hasViewObjectivePermission(loggedIn)) {
                return "objectivedetailsnoaccess";
            }
        }
        if(objective == null || objective.getIsDeleted()){
            return "objectivedoesnotexist";
        }else{
            JsonNode settings = null;
            Integer gradingType = null;
            List<ObjectiveLink> links = objectiveService.findObjectiveLinks(objective.getID(), 1);
            ApplicationUser logged_InUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
            for (ObjectiveLink link : links) {
                com.atlassian.jira.issue.Issue issue = issueManager.getIssueObject(link.getLinkedId());
                if (issue != null)
                    link.setJiraPermission(permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, logged_InUser));
                link.setLinkedObject(issue);
                link.setSourceObject(objective);
            }
            List<ObjectiveLink> jqlLinks = objectiveService.findObjectiveLinks(objective.getID(), 6);
            for (ObjectiveLink link : jqlLinks) {
                link.setSourceObject(objective);
            }
            links.addAll(jqlLinks);
            objective.setObjectiveIssueLinks(links);
            if(objective.getGradingSettingsJson() != null){
                gradingType = objective.getGradingType();
                settings = objective.getGradingSettingsJson();
            }else{
                settings = objective.getObjectiveCycle().getGradingSettingsJson();
                gradingType = objective.getObjectiveCycle().getGradingType();
            }
            this.loggedIn = userService.findByUsername(null,loggedInUserKey);
            this.settings = settings;
            this.gradingType = gradingType;
            jqlIcon = Util.getJqlIcon();
            return "objectivegrading";
        }
    }

    public String doGetObjectiveHistory() throws Exception{
        getHttpResponse().setContentType("application/json");
        if(!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())){
            return null;
        }
        setPage("objectivedetailsview");
        JSONObject result = new JSONObject();
        long id = NumberUtils.toLong(getHttpRequest().getParameter("id"));
        if (id <= 0) {
            getHttpResponse().setStatus(400);
            return null;
        }
        ObjectiveKeyResult kr = null;
        boolean isKeyResult = Boolean.valueOf(getHttpRequest().getParameter("isKeyResult"));
        if (isKeyResult) {
            kr = objectiveService.retrieveObjectiveKeyResultWithHistory(id);
            helper.setHistoryGroupUserDetails(kr.getObjectiveHistoryGroups());
            objective = kr.getObjective();
        } else {
            objective = objectiveService.retrieveObjectiveWithHistoryOnly(id);
            helper.setOwnerDetails(false, new Objective[]{objective});
            helper.setHistoryGroupUserDetails(objective.getObjectiveHistoryGroups());
        }

        JsonNode settings = null;
        Integer gradingType = null;
        if(objective.getGradingSettingsJson() != null){
            gradingType = objective.getGradingType();
            settings = objective.getGradingSettingsJson();
        }else{
            settings = objective.getObjectiveCycle().getGradingSettingsJson();
            gradingType = objective.getObjectiveCycle().getGradingType();
        }
        Map<String, Object> context = new HashMap<>();
        context.put("req", getHttpRequest());
        context.put("i18n", i18n);
        context.put("constants", Constants.getConstantsMap());
        context.put("isKr_details", isKeyResult);
        int largeSize = Avatar.Size.LARGE.getPixels();
        context.put("SS_AVATAR_KEY", largeSize + "x" + largeSize);
        context.put("settings", settings);
        context.put("gradingType", gradingType);
        List<ConfidenceStatus> list = objectiveService.getConfidenceStatuses();
        Map<Integer, ConfidenceStatus> confMap = new HashMap<>();
        for (ConfidenceStatus cs : list) {
            confMap.put(cs.getId(), cs);
        }
        context.put("confStatusMap", confMap);

        StringWriter writer = new StringWriter();
        if (isKeyResult) {
            context.put("selectedKeyResult", kr);
            templateRenderer.render("/templates/upraise/objectives/okr_history.vm", context, writer);
        } else {
            context.put("selectedObjective", objective);
            templateRenderer.render("/templates/upraise/objectives/objective_history.vm", context, writer);
        }

        result.put("historyHtml", writer.toString());
        result.put("status", "success");
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    public String doGetAllOkrs() throws Exception{
        if(!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())){
            return null;
        }
        setPage("objectivedetailsview");
        JSONObject result = new JSONObject();
        getHttpResponse().setContentType("application/json");
        String idStr = getHttpRequest().getParameter("objectiveId");
        String actionPageStr = getHttpRequest().getParameter("actionPage");
        Integer actionPage = -1;
        if (!StringUtils.isBlank(actionPageStr)) {
            actionPage = NumberUtils.toInt(actionPageStr);
        }
        if (!StringUtils.isBlank(idStr)) {
            long id = NumberUtils.toLong(idStr);
            objective = objectiveService.retrieveObjective(id);
        }
        if(objective != null && !objective.getIsDeleted()){
            ApplicationUser loggedInUser = getLoggedInUser();
            String loggedInUserKey = loggedInUser.getKey();
            User loggedIn = getLoggedInUpraiseUser();
            Set<String> newUsers = new HashSet<>();
            for (ObjectiveKeyResult okr : emptyIfNull(objective.getObjectiveKeyResults())) {
                newUsers.add(okr.getOwner());
            }
            for (ObjectiveLink link : emptyIfNull(objective.getObjectiveIssueLinks())) {
                MutableIssue issue = (MutableIssue) link.getLinkedObject();
                if (issue != null && issue.getAssigneeId() != null) {
                    newUsers.add(issue.getAssigneeId());
                }
            }
            UserDetails unassigned = userService.getUnassignedUserAvatar(loggedInUser);
            Map<String, UserDetails> userDetails = userService.findJiraUsers(loggedInUser.getKey(), newUsers);
            for (ObjectiveKeyResult okr : emptyIfNull(objective.getObjectiveKeyResults())) {
                okr.setOwnerDetails(userDetails.get(okr.getOwner()));
            }
            for (ObjectiveLink link : emptyIfNull(objective.getObjectiveIssueLinks())) {
                MutableIssue issue = (MutableIssue) link.getLinkedObject();
                if (issue != null && issue.getAssigneeId() != null) {
                    link.setOwnerDetails(userDetails.get(issue.getAssigneeId()));
                } else {
                    link.setOwnerDetails(unassigned);
                }
            }

            Map<String, Object> context = new HashMap<>();
            context.put("req", getHttpRequest());
            context.put("i18n", i18n);
            context.put("constants", Constants.getConstantsMap());
            context.put("loggedIn", loggedIn);
            context.put("loggedInUserKey",loggedInUserKey);
            context.put("showAll",Boolean.TRUE);
            context.put("isHRAdmin",isHRAdmin());
            context.put("actionPage",actionPage);
            context.put("isDetailsPage",actionPage.equals(3));
            context.put("selectedObjective",objective);
            context.put("hidePunchIn",false);
            context.put("canEditObj",objective.canUserEditObjective(loggedIn));

            StringWriter writer = new StringWriter();

            templateRenderer.render("/templates/upraise/objectives/objective_key_results.vm", context, writer);
            result.put("okrHtml",writer.toString());
            result.put("status","success");
        }
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    private void scheduleJqlJob(Long jqlId, boolean scheduleIfNotRunning) throws UpraiseJobException {
        UpraiseJob upraiseJob = upraiseJobService.findByName("jqlJob:" + jqlId);
        if (upraiseJob == null) {
            upraiseJob = upraiseJobService.create("jqlJob:" + jqlId);
        }
        upraiseJob.setJobRunnerKey(UpraisePluginJobRunner.JQL_JOB);
        upraiseJob.setEntityId(jqlId);
        upraiseJob.setType(1);
        boolean schedule = true;
        if (scheduleIfNotRunning) {
            JobId id = UpraisePluginScheduleManagerImpl.toJobId(upraiseJob);
            JobDetails jobDetails = schedulerService.getJobDetails(id);
            if (jobDetails != null && jobDetails.isRunnable()) {
                schedule = false;
            }
        }
        if (schedule) {
            upraisePluginScheduleManager.createUpraiseJobSchedule(upraiseJob, 0l);
        }
    }

    private void scheduleMetricKrProgressJob(long okrId, boolean scheduleIfNotRunning) throws UpraiseJobException {
        UpraiseJob upraiseJob = upraiseJobService.findByName("jqlJobForMetricKR:" + okrId);
        if (upraiseJob == null) {
            upraiseJob = upraiseJobService.create("jqlJobForMetricKR:" + okrId);
        }
        upraiseJob.setJobRunnerKey(UpraisePluginJobRunner.JQL_JOB);
        upraiseJob.setEntityId(okrId);
        upraiseJob.setType(3);
        boolean schedule = true;
        if (scheduleIfNotRunning) {
            JobId id = UpraisePluginScheduleManagerImpl.toJobId(upraiseJob);
            JobDetails jobDetails = schedulerService.getJobDetails(id);
            if (jobDetails != null && jobDetails.isRunnable()) {
                schedule = false;
            }
        }
        if (schedule) {
            upraisePluginScheduleManager.createUpraiseJobSchedule(upraiseJob, 0l);
        }
    }

    // Schedules a refresh of the given JQL link unless its job is already runnable.
    @RequiresXsrfCheck
    public String doRefreshJqlLink() throws Exception {
        getHttpResponse().setContentType("application/json");
        if(!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())){
            return null;
        }
        long jqlId = NumberUtils.toLong(getHttpRequest().getParameter("jqlId"));
        if(jqlId > 0) {
            try {
                scheduleJqlJob(jqlId, true);
            } catch (Exception e) {
                log.error("Error while refreshing jql link.", e);
            }
        }
        return null;
    }
}

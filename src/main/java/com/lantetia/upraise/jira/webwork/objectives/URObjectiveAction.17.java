package com.lantetia.upraise.jira.webwork.objectives;

import com.lantetia.upraise.jira.helpers.okr.ObjectiveHelper;
import com.lantetia.upraise.jira.license.LicenseChecker;
import com.lantetia.upraise.models.common.Watcher;
import com.lantetia.upraise.models.objectives.KeyResults;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveKeyResult;
import com.lantetia.upraise.models.objectives.ObjectiveLink;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.common.WatcherService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.Constants;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class URObjectiveAction extends ObjectiveBaseAction {

    private final static Logger log = LoggerFactory.getLogger(URObjectiveAction.class);

    private final ObjectiveService objectiveService;
    private final TemplateRenderer templateRenderer;
    private final UserService userService;

    private final LicenseChecker licenseChecker;
    private final I18nResolver i18n;
    private final SettingsService settingsService;
    private final WatcherService watcherService;

    private final ObjectiveHelper helper;

    private Objective objective;
    private ObjectiveSearchFilter filter;

    private String objectiveDetailsHtml;
    private String allObjectivesHtml;

    private User loggedIn;

    private boolean isHRAdmin;

    private static boolean exportInProgress = false;
    private static long exportStartedAt = 0L;

    @RequiresXsrfCheck
    public String doDeleteWatcher() throws Exception {
        JSONObject result = new JSONObject();
        getHttpResponse().setContentType("application/json");
        try {
            final ApplicationUser loggedInUser = getLoggedInUser();

            final String watcherIdStr = getHttpRequest().getParameter("watcherId");
            final Long watcherId = Long.parseLong(watcherIdStr);

            final String entityIdStr = getHttpRequest().getParameter("entityId");
            final Long entityId = Long.parseLong(entityIdStr);

            final String typeStr = getHttpRequest().getParameter("type");
            final int type = NumberUtils.toInt(typeStr);

            Watcher watcher = watcherService.retrieveById(watcherId);
            if (watcher != null ) {
                watcherService.stopWatching(watcher);
                List<Watcher> allWatchers = watcherService.getAllWatcherForEntity(entityId, type);
                result = createWatcherHtml(allWatchers, entityId, result, type);
                User user = watcher.getUser();
                boolean isMe = loggedInUser.getKey().equals(user.getUsername());
                result.put("isMe", isMe);
                result.put("watchersSize", allWatchers.size());
            }
        } catch( Exception e ) {
        }
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    public String doObjQuickAction() throws Exception {
        JSONObject result = new JSONObject();
        getHttpResponse().setContentType("application/json");
        final ApplicationUser loggedInUser = getLoggedInUser();
        User loggedIn = userService.findByUsername(null, loggedInUser.getKey());
        final String query = getHttpRequest().getParameter("query");
        final int maxResults = NumberUtils.toInt(getHttpRequest().getParameter("maxResults"), 5);
        int type = NumberUtils.toInt(getHttpRequest().getParameter("type"));
        final long selObjId = NumberUtils.toLong(getHttpRequest().getParameter("objId"));
        final String statusFilterStr = getHttpRequest().getParameter("applyStatusFilter");

        List<Objective> objectives = new ArrayList<>();
        if (selObjId > 0) {
            Objective objective = objectiveService.retrieveObjective(selObjId);
            objectives.add(objective);
        } else {
            ObjectiveSearchFilter filter = new ObjectiveSearchFilter();
            filter.setPage(1);
            filter.setPageSize(maxResults);
            filter.setSearchBy(query);
            if (type == 0) {
                filter.setTypes(new int[]{1, 2, 3});
            } else {
                filter.setTypes(new int[]{type});
            }
            filter.setLoggedInUser(loggedInUser.getKey());

            if (StringUtils.isNotBlank(statusFilterStr)) {
                boolean statusFilter = Boolean.parseBoolean(statusFilterStr);
                filter.setApplyStatusFilter(statusFilter);
            }

            ObjectiveSearchResult searchResults = objectiveService.findAllObjectives(null, filter);
            objectives = searchResults.getObjectives();
        }

        int objSize = objectives != null ? objectives.size() : 0;
        Map<String, Object> context = new HashMap<>();
        context.put("req", getHttpRequest());
        context.put("i18n", i18n);

        context.put("loggedIn", loggedIn);
        context.put("loggedInUserKey", getLoggedInUser().getKey());

        context.put("objectives", objectives);
        context.put("objSize", objSize);

        context.put("jql-icon", Util.getJqlIcon());
        context.put("isHRAdmin", isHRAdmin());
        context.put("actionPage", 12);
        result.put("objSize", objSize);

        context.put("constants", Constants.getConstantsMap());

        final StringWriter htmlWriter = new StringWriter();
        templateRenderer.render("/templates/upraise/objectives/search_objective_view.vm", context, htmlWriter);
        result.put("html", htmlWriter.toString());

        getHttpResponse().getWriter().print(result.toString());

        return null;
    }

    @RequiresXsrfCheck
    public String doChangeKRIndex() throws Exception {
        JSONObject result = new JSONObject();
        getHttpResponse().setContentType("application/json");
        try {
            final ApplicationUser loggedInUser = getLoggedInUser();
            final User user = userService.findByUsername(null, loggedInUser.getKey());

            final String krIdStr = getHttpRequest().getParameter("krid");
            final String typeIdStr = getHttpRequest().getParameter("krtype");
            final String objId = getHttpRequest().getParameter("objId");

            Objective objective = objectiveService.retrieveObjective(Long.parseLong(objId));

            boolean isNoPermission = false;

            if ( typeIdStr.equals(String.valueOf(1)) || typeIdStr.equals(String.valueOf(2))) {
                ObjectiveKeyResult okr = objectiveService.retrieveObjectiveKeyResult(Long.parseLong(krIdStr));
                isNoPermission = objective.canUserEditKeyResult(user, okr);
            } else if (typeIdStr.equals(String.valueOf(3)) || typeIdStr.equals(String.valueOf(4)) ) {
                ObjectiveLink link = objectiveService.retrieveObjectiveLink(Long.parseLong(krIdStr));
                isNoPermission = objective.canUserEditIssueOrJQLKeyResult(user, link);
            }

            if( !isNoPermission ) {
                JSONObject error = new JSONObject();
                error.put("errorMessages", i18n.getText("upraise.cant.edit.key.result.permission"));
                getHttpResponse().setStatus(400);
                getHttpResponse().getWriter().print(error.toString());
                return null;
            }

            final String krObjects = getHttpRequest().getParameter("krObject");
            final String isDetailsPage = getHttpRequest().getParameter("isDetailspage");

            final JSONArray array = new JSONArray(krObjects);
            List<KeyResults> krs = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                KeyResults kr = new KeyResults();
                kr.setIndexNo(array.getJSONObject(i).getInt("index"));
                kr.setKrType(array.getJSONObject(i).getInt("krType"));
                kr.setKrId(array.getJSONObject(i).getInt("krId"));
                krs.add(kr);
            }
            objectiveService.changeKrIndex(krs, user, Long.parseLong(objId));
            if (Boolean.parseBoolean(isDetailsPage)) {
                result.put("showAllOkrs", true);
                Objective updatedObjective = objectiveService.retrieveObjective(Long.parseLong(objId));
                result = createDetailsPageHtml(loggedInUser, result, updatedObjective);
            }

        } catch (Exception e) {
            log.error("Error in doChangeKRIndex", e);
            result.put("stackTrace", Util.getStackTraceString(e));
            getHttpResponse().setStatus(400);
        }

        getHttpResponse().getWriter().print(result.toString());

        return null;
    }

    public String doExportObjective() throws Exception {
        if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
            return null;
        }

        final ObjectiveSearchFilter filter = buildFilter(getHttpRequest());
        ObjectiveSearchFilter viewFilter = buildViewFilter(getHttpRequest());
        filter.setViewFilter(viewFilter);

        final ApplicationUser loggedInUser = getLoggedInUser();
        filter.setLoggedInUser(loggedInUser.getKey());

        Workbook workbook = null;
        final HttpServletResponse response = getHttpResponse();
        final String exportTokenValue = getHttpRequest().getParameter("exportToken");
        final Cookie exportCookie = new Cookie("upraise-export-token", exportTokenValue);
        exportCookie.setPath("/");
        response.addCookie(exportCookie);

        if (exportInProgress) {
            long current = System.currentTimeMillis();
            if (exportStartedAt > 0 && current - exportStartedAt > 600000) { // 10 min
                exportInProgress = false;
                exportStartedAt = 0;
            }
        }

        if (!exportInProgress) {
            try {
                exportInProgress = true;
                exportStartedAt = System.currentTimeMillis();
                workbook = objectiveService.exportObjective(filter, i18n, userService, objectiveService, helper, settingsService);
                response.setHeader("Content-Type", "application/vnd.ms-excel");

                Date date = new Date();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
                String name = loggedInUser.getDisplayName() + "-" + dateFormat.format(date);
                name = StringUtils.replace(name, " ", "_");
                name = StringUtils.replace(name, ",", "_");
                response.setHeader("Content-Disposition", "attachment; filename=\"" + name + ".xls\"");
                workbook.write(response.getOutputStream());
            } catch (Exception e) {
                log.error("Exception in export objectives", e);
                return "exporterror";
            } finally {
                exportInProgress = false;
                if (workbook != null) {
                    workbook.close();
                }
            }
            return null;
        }
        return "exportinprogress";
    }

    public String doObjectiveKRDetails() throws Exception {
        if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
            return null;
        }
        setPage("krdetailsview");

        JSONObject result = new JSONObject();

        final String idStr = getHttpRequest().getParameter("ID");

        ObjectiveKeyResult okr = null;
        if (!StringUtils.isBlank(idStr)) {
            long id = NumberUtils.toLong(idStr);
            okr = objectiveService.retrieveObjectiveKeyResult(id);
        }

        if (okr == null || okr.getIsDeleted()) {
            return "krnoaccess";
        }

        objective = okr.getObjective();

        final ApplicationUser loggedInUser = getLoggedInUser();
        User loggedIn = userService.findByUsername(null, loggedInUser.getKey());
        boolean canView = objective.hasViewObjectivePermission(loggedIn);

        if (!canView) {
            return "krnoaccess";
        }
        result = createKRDetailsPageHtml(loggedInUser, result, okr);
        objectiveDetailsHtml = result.get("allDetailsHtml").toString();

        setWindowTitle(okr.getName());
        return "krdetailsview";
    }

    public String doGetOkrHierarchy() throws Exception {

        JSONObject result = new JSONObject();
        JSONArray errors = new JSONArray();
        getHttpResponse().setContentType("application/json");
        if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }
        try {
            final String okrStr = getHttpRequest().getParameter("okrId");
            long okrId = NumberUtils.toLong(okrStr);
            Objective root = null;
            ObjectiveKeyResult okr = null;
            boolean multipleAlignmentEnabled = Boolean.valueOf(settingsService.get("OKR_MULTIPLE_ALLIGNMENT_ENABLED"));
            if (okrId > 0) {
                okr = objectiveService.retrieveObjectiveKeyResult(okrId);
                Objective obj = objectiveService.retrieveObjectiveHierarchy(okr.getObjective().getID(), false);
                root = obj;
                // Walk up to the top objective, keeping only the current branch as each parent's children
                if (root != null && !multipleAlignmentEnabled) {
                    while (root.getParentObjective() != null) {
                        List<Objective> children = new ArrayList<>();
                        children.add(root);
                        root.getParentObjective().setChildObjectives(children);
                        root = root.getParentObjective();
                    }
                }
            }

            User loggedIn = userService.findByUsername(null, getLoggedInUser().getKey());

            Map<String, Object> context = new HashMap<>();
            context.put("req", getHttpRequest());
            context.put("i18n", i18n);
            context.put("objective", root);
            context.put("loggedInUser", loggedIn);
            context.put("okr", okr);
            context.put("constants", Constants.getConstantsMap());
            context.put("okrTypeCompanyName", getOkrTypeCompanyName());
            context.put("okrTypeTeamName", getOkrTypeTeamName());
            context.put("okrTypeIndividualName", getOkrTypeIndividualName());
			context.put("teamTypeAsObjLevelEnabled", isTeamTypeAsObjLevelEnabled());
            context.put("metricKRProgressAutomation", isMetricKRProgressAutomation());
            
            final StringWriter htmlWriter = new StringWriter();
            templateRenderer.render("/templates/upraise/objectives/kr_alignment_view.vm", context, htmlWriter);
            result.put("html", htmlWriter.toString());

        } catch (Throwable e) {
            e.printStackTrace();
            log.error(i18n.getText("upraise.failed.to.get.objective.hierarchy"), e);
            errors.put(i18n.getText("upraise.failed.to.get.objective.hierarchy"));
            result.put("errorMessages", errors);
            result.put("stackTrace", Util.getStackTraceString(e));
            getHttpResponse().setStatus(400);
        }

        getHttpResponse().getWriter().print(result.toString());

        return null;
    }

    public String doLoadObjective() throws Exception {
        getHttpResponse().setContentType("application/json");
        final ApplicationUser loggedInUser = getLoggedInUser();

        final String username = getHttpRequest().getParameter("name");
        final String teamIdStr = getHttpRequest().getParameter("teamId");
        JSONObject result = new JSONObject();
        try {
            final User user = userService.findByUsername(null, username);
            ObjectiveSearchFilter filter = new ObjectiveSearchFilter();
            final String pageStr = getHttpRequest().getParameter("page");
            final String view = getHttpRequest().getParameter("view");
            final String[] owner = new String[1];
            final long[] teamId = new long[1];

            if (StringUtils.isNotBlank(username)) {
                owner[0] = user.getId().toString();
                filter.setOwners(owner);
            }

            if (StringUtils.isNotBlank(teamIdStr)) {
                teamId[0] = NumberUtils.toLong(teamIdStr);
                filter.setTeamIds(teamId);
                int[] type = new int[1];
                type[0] = 2;
                filter.setTypes(type);
            }

            filter.setLoggedInUser(loggedInUser.getKey());
            filter.setPage(NumberUtils.toInt(pageStr) > 0 ? NumberUtils.toInt(pageStr) : 1);
            filter.setPageSize(5);
            filter.setView(view);

            ObjectiveSearchResult filturedResult = objectiveService.findAllObjectives(null, filter);
            List<Objective> objectives = filturedResult.getObjectives();

            Map<String, Object> context = new HashMap<>();
            context.put("req", getHttpRequest());
            context.put("jql-icon", Util.getJqlIcon());
            context.put("i18n", i18n);
            context.put("constants", Constants.getConstantsMap());
            context.put("results", filturedResult);
            final User loggedIn = userService.findByUsername(null, loggedInUser.getKey());
            context.put("loggedIn", loggedIn);

            context.put("loggedInUserKey", loggedInUser.getKey());
            context.put("loggedInUserDisplayName", loggedInUser.getDisplayName());
            context.put("isHRAdmin", isHRAdmin());
            context.put("HRAdmin", isHRAdmin());

            context.put("filter", filter);

            context.put("manualConfStatusEnabled", Boolean.valueOf(settingsService.get("MANUAL_CONF_STATUS_ENABLED")));
            context.put("confStatusScoresEnabled", Boolean.valueOf(settingsService.get("CONF_STATUS_SCORES_ENABLED")));
            context.put("metricKRProgressAutomation", isMetricKRProgressAutomation());
            context.put("defaultProjectAccessOkr", isDefaultProjectAccessOkr());
            context.put("krEnabled", isKrEnabled());
            context.put("issueAsKrEnabled", isIssueAsKrEnabled());
            context.put("linkIssueAsActionMetric", isLinkIssueAsActionMetric());
            context.put("linkIssueAsActionTodo", isLinkIssueAsActionTodo());
            context.put("okrTypeCompanyName", getOkrTypeCompanyName());
            context.put("okrTypeTeamName", getOkrTypeTeamName());
            context.put("okrTypeIndividualName", getOkrTypeIndividualName());
            context.put("teamTypeAsObjLevelEnabled", isTeamTypeAsObjLevelEnabled());

            int smallSize = Avatar.Size.SMALL.getPixels();
            context.put("SS_AVATAR_KEY", smallSize + "x" + smallSize);

            StringWriter writer = new StringWriter();
            helper.setOwnerDetails(true, objectives.toArray(new Objective[objectives.size()]));
            if (objectives != null && "past".equals(view)) {
                helper.setGradersDetails(objectives.toArray(new Objective[objectives.size()]));
            }
            context.put("objectives", objectives);
            context.put("noResultsMsgWithHtml", i18n.getText("upraise.no.records.available"));
            templateRenderer.render("/templates/upraise/objectives/profile_objective_list.vm", context, writer);
            allObjectivesHtml = writer.toString();

            context.put("entityPrefix",i18n.getText("upraise.main.dashboard.objectives"));
            StringWriter writer1 = new StringWriter();
            templateRenderer.render("/templates/upraise/common/profile_paginator.vm", context, writer1);
            String paginatorHtml = writer1.toString();

            result.put("allObjectivesHtml", allObjectivesHtml);
            result.put("paginatorHtml", paginatorHtml);
            result.put("status", "success");
            getHttpResponse().getWriter().print(result);
        } catch( Exception e) {
            log.error("Exception in doLoadObjective()", e);
            JSONObject error = new JSONObject();
            error.put("errorMessages", "Exception in doLoadObjective()");
            error.put("stackTrace", Util.getStackTraceString(e));
            getHttpResponse().setStatus(400);
            getHttpResponse().getWriter().print(error.toString());
        }

        return null;
    }
}

package com.lantetia.upraise.jira.webwork.objectives;

import com.lantetia.upraise.jira.license.LicenseChecker;
import com.lantetia.upraise.models.common.StoredFilter;
import com.lantetia.upraise.models.common.Watcher;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveKeyResult;
import com.lantetia.upraise.models.objectives.ObjectiveLink;
import com.lantetia.upraise.models.objectives.ObjectiveSharing;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.common.FilterService;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.common.WatcherService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.vos.ObjectiveSearchFilter;
import com.lantetia.upraise.vos.UserDetails;
import com.atlassian.jira.component.ComponentAccessor;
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
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class URObjectiveAction extends ObjectiveBaseAction {
    private static final Logger log = LoggerFactory.getLogger(URObjectiveAction.class);

    private final ObjectiveService objectiveService;
    private final TemplateRenderer templateRenderer;
    private final UserService userService;
    private final LicenseChecker licenseChecker;
    private final I18nResolver i18n;
    private final SettingsService settingsService;
    private final WatcherService watcherService;
    private final FilterService filterService;

    private Objective objective;
    private String loggedInUserKey;
    private String loggedInUserDisplayName;
    private UserDetails loggedInUserDetails;
    private User loggedIn;
    private boolean isHRAdmin;

    public String doGetObjectiveFilters() throws Exception {
        getHttpResponse().setContentType("application/json");
        if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }

        JSONArray result = new JSONArray();
        ObjectMapper mapper = new ObjectMapper();
        ApplicationUser loggedInUser = getLoggedInUser();
        ObjectiveSearchFilter all = new ObjectiveSearchFilter();
        all.setLoggedInUser(loggedInUser.getKey());
        all.setPageSize(20);
        all.setSortBy("CREATED");
        all.setSortOrder("ASC");
        String name = i18n.getText("upraise.pr.menu.all") + " " + i18n.getText("upraise.main.dashboard.objectives");
        String json = mapper.writeValueAsString(all);
        StoredFilter sf = new StoredFilter(0, "System", 0, json, name, "OBJECTIVE");
        result.put(sf.toJson().put("canEdit", false).put("ownerName", "System"));

        ObjectiveSearchFilter my = new ObjectiveSearchFilter();
        my.setLoggedInUser(loggedInUser.getKey());
        my.setPageSize(20);
        my.setSortBy("CREATED");
        my.setSortOrder("ASC");
        my.setOwnerCondition("loggedIn");
        name = i18n.getText("upraise.my.text") + " " + i18n.getText("upraise.main.dashboard.objectives");
        json = mapper.writeValueAsString(my);
        sf = new StoredFilter(-1, "System", 0, json, name, "OBJECTIVE");
        result.put(sf.toJson().put("canEdit", false).put("ownerName", "System"));

        JSONArray ownedList = new JSONArray();
        JSONArray sharedList = new JSONArray();
        List<StoredFilter> sfList = filterService.findStoredFilter(loggedInUserKey, "OBJECTIVE");
        for (StoredFilter f : emptyIfNull(sfList)) {
            User filterOwner = userService.findByUsername(null, f.getUser());
            if (loggedInUser.getKey().equals(f.getUser())) {
                ownedList.put(f.toJson().put("canEdit", true).put("ownerName", filterOwner.getFullName()));
            } else {
                sharedList.put(f.toJson().put("canEdit", false).put("ownerName", filterOwner.getFullName()));
            }
        }

        if (ownedList.length() > 0) {
            JSONObject owned = new JSONObject();
            owned.put("grpId", "owned");
            owned.put("name", i18n.getText("upraise.owned.by.me.text"));
            owned.put("children", ownedList);
            result.put(owned);
        }
        if (sharedList.length() > 0) {
            JSONObject shared = new JSONObject();
            shared.put("grpId", "shared");
            shared.put("name", i18n.getText("upraise.shared.with.me.text"));
            shared.put("children", sharedList);
            result.put(shared);
        }

        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    @RequiresXsrfCheck
    public String doDeleteObjectiveFilter() throws Exception {
        getHttpResponse().setContentType("application/json");
        if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }
        HttpServletRequest request = getHttpRequest();
        int filterId = NumberUtils.toInt(request.getParameter("filterId"));
        JSONObject result = new JSONObject();
        try {
            filterService.deleteStoredFilter(filterId);
            result.put("successMessage", i18n.getText("upraise.success.text"));
        } catch (Exception e) {
            log.error("Exception while deleting objective filter", e);
            JSONArray errors = new JSONArray();
            errors.put(i18n.getText("upraise.error.text"));
            result.put("errorMessages", errors);
            result.put("stackTrace", Util.getStackTraceString(e));
            getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    @RequiresXsrfCheck
    public String doWatchObjective() throws Exception {
        try {
            String entityIdStr = getHttpRequest().getParameter("entityId");
            String isStartWatchStr = getHttpRequest().getParameter("isStartWatch");
            String userStr = getHttpRequest().getParameter("user");
            String isSharedStr = getHttpRequest().getParameter("isShared");
            String typeStr = getHttpRequest().getParameter("type");

            long entityId = NumberUtils.toLong(entityIdStr);
            boolean isStartWatch = Boolean.valueOf(isStartWatchStr);
            boolean isShared = true;
            int type = NumberUtils.toInt(typeStr);

            if (!StringUtils.isBlank(isSharedStr)) {
                isShared = Boolean.valueOf(isSharedStr);
            }

            ApplicationUser loggedInUser = getLoggedInUser();
            User user;
            if (StringUtils.isBlank(userStr)) {
                user = userService.findByUsername(null, loggedInUser.getKey());
            } else {
                user = userService.findByUsername(null, userStr);
            }

            if (isStartWatch) {
                Watcher watcher = new Watcher(null, entityId, user, type, user.getUsername(), null);
                watcherService.startWatching(watcher);
            } else {
                Watcher watcher = watcherService.retrieveWatcher(entityId, user.getId(), type);
                if (watcher != null) {
                    watcherService.stopWatching(watcher);
                }
            }

            // type 2 is a key result, anything else an objective
            ObjectiveKeyResult okr = null;
            if (type == 2) {
                okr = objectiveService.retrieveObjectiveKeyResult(entityId);
                objective = okr.getObjective();
            } else {
                objective = objectiveService.retrieveObjective(entityId);
            }

            List<ObjectiveSharing> objectiveSharing = new ArrayList<>();

            // a new watcher of an objective shared with specific users is added to its sharing list
            if (objective.getSharedWith().intValue() == 3 && !isShared && isStartWatch) {
                objectiveSharing = objective.getObjectiveSharings();
                ObjectiveSharing sharing = new ObjectiveSharing();
                sharing.setUsername(user.getUsername());
                objectiveSharing.add(sharing);
                objective.setObjectiveSharings(objectiveSharing);
                objectiveService.updateObjective(objective);
            }

            JSONArray sharingArray = new JSONArray();
            for (ObjectiveSharing newSharing : objective.getObjectiveSharings()) {
                sharingArray.put(newSharing.getUsername());
            }

            List<Watcher> allWatchers = watcherService.getAllWatcherForEntity(entityId, type);
            JSONObject results = new JSONObject();
            results = createWatcherHtml(allWatchers, entityId, results, type);
            if (type == 2) {
                results = createKRDetailsPageHtml(loggedInUser, results, okr);
            } else {
                results = createDetailsPageHtml(loggedInUser, results, objective);
            }
            results.put("watchersSize", allWatchers.size());
            results.put("sharing", sharingArray.toString());
            boolean isMe = loggedInUser.getKey().equals(userStr);
            results.put("isMe", isMe);

            getHttpResponse().setContentType("application/json");
            getHttpResponse().getWriter().print(results.toString());

            filterUsersForEmailNotification(objective, true, false);
        } catch (Exception e) {
            log.error("Error in doWatchObjective() ", e);
        }

        return null;
    }

    public String doGetObjectiveWatchers() throws Exception {
        JSONObject result = new JSONObject();
        getHttpResponse().setContentType("application/json");
        try {
            String objectiveIdStr = getHttpRequest().getParameter("objectiveId");
            long objectiveId = NumberUtils.toLong(objectiveIdStr);

            List<Watcher> allWatchers = watcherService.getAllWatcherForEntity(objectiveId, 1);
            result = createWatcherHtml(allWatchers, objectiveId, result, 1);
        } catch (Exception e) {
            log.error("Error in doGetObjectiveWatchers ", e);
        }
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    public String getLoggedInUserKey() {
        return loggedInUserKey;
    }

    public String getLoggedInUserDisplayName() {
        return loggedInUserDisplayName;
    }

    public UserDetails getLoggedInUserDetails() {
        return loggedInUserDetails;
    }

    public void setLoggedInUserDetails(UserDetails loggedInUserDetails) {
        this.loggedInUserDetails = loggedInUserDetails;
    }

    @RequiresXsrfCheck
    public String doUpdateWeightage() throws Exception {
        JSONObject result = new JSONObject();
        JSONArray errors = new JSONArray();
        getHttpResponse().setContentType("application/json");
        if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }
        try {
            String currentObjectiveStr = getHttpRequest().getParameter("currentObjectiveId");
            String srcObjectiveStr = getHttpRequest().getParameter("objectiveId");
            String idStr = getHttpRequest().getParameter("id");
            String linkTypeStr = getHttpRequest().getParameter("linkType");
            String weightageStr = getHttpRequest().getParameter("weightage");

            if (StringUtils.isBlank(srcObjectiveStr) || StringUtils.isBlank(idStr)
                || StringUtils.isBlank(srcObjectiveStr) || StringUtils.isBlank(srcObjectiveStr)) {
                errors.put(i18n.getText("upraise.validation.update.weightage.invalid.inputs"));
                result.put("errorMessages", errors);
                getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
            }

            long currentObjectiveId = NumberUtils.toLong(currentObjectiveStr);
            long srcObjId = NumberUtils.toLong(srcObjectiveStr);
            long linkId = NumberUtils.toLong(idStr);
            int linkType = NumberUtils.toInt(linkTypeStr, -1);
            int weightage = NumberUtils.toInt(weightageStr, -1);

            if (linkType == -1) {
                errors.put(i18n.getText("upraise.validation.update.weightage.invalid.inputs"));
                result.put("errorMessages", errors);
                getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
            }

            if (weightage < 0 || weightage > 10) {
                errors.put(i18n.getText("upraise.validation.update.weightage.invalid.value"));
                result.put("errorMessages", errors);
                getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
            }

            Objective oldObjective = objectiveService.retrieveOnlyObjectiveEntity(srcObjId);
            if (oldObjective == null || oldObjective.getIsDeleted()) {
                errors.put(i18n.getText("upraise.cant.update.deleted.objective"));
                result.put("errorMessages", errors);
                getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
            }
            objective = objectiveService.retrieveObjective(currentObjectiveId);

            if (errors.length() == 0) {
                ApplicationUser loggedInUser = getLoggedInUser();
                User loggedInUpraiseUser = getLoggedInUpraiseUser();
                String modifiedBy = loggedInUser.getKey();
                ObjectiveLink oldLnk = null;
                boolean canEdit = false;
                ObjectiveKeyResult oldOkr = null;
                // link type 0 is a manual key result, the others are links
                if (linkType == 0) {
                    oldOkr = objectiveService.retrieveObjectiveKeyResult(linkId);
                    canEdit = oldObjective.canUserEditKeyResult(loggedInUpraiseUser, oldOkr);
                } else {
                    oldLnk = objectiveService.retrieveObjectiveLink(linkId);
                    // a link of type 2 needs edit rights on the current objective
                    if (linkType == 2) {
                        canEdit = objective.canUserEditObjective(loggedInUpraiseUser);
                    } else {
                        canEdit = oldObjective.canUserEditIssueOrJQLKeyResult(loggedInUpraiseUser, oldLnk);
                    }
                }
                if (!canEdit) {
                    errors.put(i18n.getText("upraise.cant.update.key.result.weightage.permission"));
                    result.put("errorMessages", errors);
                    getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
                } else {
                    if (linkType == 0) {
                        oldOkr.setWeightage(weightage);
                        oldOkr.setModifiedBy(modifiedBy);
                        objectiveService.updateObjectiveKeyResult(oldOkr);
                    } else if (linkType == 1 || linkType == 2
                        || linkType == 6) {
                        oldLnk.setWeightage(weightage);
                        oldLnk.setModifiedBy(modifiedBy);
                        objectiveService.updateObjectiveLink(oldLnk);
                    }

                    String view = getHttpRequest().getParameter("view");
                    if ("details".equals(view)) {
                        objective = objectiveService.retrieveObjective(currentObjectiveId);
                        result = createDetailsPageHtml(loggedInUser, result, objective);
                    } else if ("unit".equals(view)) {
                        if (objective.getOwner() != null) {
                            UserDetails ownerUserDetails = userService.findJiraUser(loggedInUser, objective.getOwner());
                            objective.setOwnerDetails(ownerUserDetails);
                        }
                        Map<String, Object> context = new HashMap<String, Object>();
                        context.put("req", getHttpRequest());
                        context.put("i18n", i18n);
                        context.put("objective", objective);
                        context.put("creator", loggedInUser.getKey());
                        context.put("constants", Constants.getConstantsMap());
                        context.put("isHRAdmin", isHRAdmin());
                        context.put("loggedInUserKey", loggedInUser.getKey());
                        User loggedIn = userService.findByUsername(null, loggedInUserKey);
                        context.put("loggedIn", loggedIn);
                        StringWriter allDetailsWriter = new StringWriter();

                        templateRenderer.render("/templates/upraise/objectives/company_obj_unit.vm", context,
                            allDetailsWriter);
                        try {
                            result.put("allDetailsHtml", allDetailsWriter.toString());
                        } catch (Exception ignore) {
                            // ignore
                        }
                    } else if ("issuePanel".equals(view)) {
                        // no html need to add here
                    }

                    result.put("status", "success");
                    result.put("successMessage", i18n.getText("upraise.weightage.updated.successfully"));
                }
            }
        } catch (Throwable e) {
            log.error(i18n.getText("upraise.failed.to.update.weightage"), e);
            errors.put(i18n.getText("upraise.failed.to.update.weightage"));
            result.put("errorMessages", errors);
            result.put("stackTrace", Util.getStackTraceString(e));
            getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    public String doGetObjectiveHierarchy() throws Exception {
        JSONObject result = new JSONObject();
        JSONArray errors = new JSONArray();
        getHttpResponse().setContentType("application/json");
        if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }
        try {
            String objectiveStr = getHttpRequest().getParameter("objectiveId");
            long objectiveId = NumberUtils.toLong(objectiveStr);
            boolean multipleAlignmentEnabled = Boolean.valueOf(settingsService.get("OKR_MULTIPLE_ALLIGNMENT_ENABLED"));
            Objective root = null;
            List<Objective> otherParentObjectices = null;
            if (objectiveId > 0) {
                Objective obj = objectiveService.retrieveObjectiveHierarchy(objectiveId, true);
                root = obj;
                if (root != null) {
                    if (multipleAlignmentEnabled) {
                        if (root.getParentObjective() != null) {
                            otherParentObjectices = root.getParentObjectives();
                            List<Objective> children = new ArrayList<Objective>();
                            children.add(root);
                            root.getParentObjective().setChildObjectives(children);
                            root = root.getParentObjective();
                        }
                    } else {
                        // walk up to the top objective, keeping only the chain as children
                        while (root.getParentObjective() != null) {
                            List<Objective> children = new ArrayList<Objective>();
                            children.add(root);
                            root.getParentObjective().setChildObjectives(children);
                            root = root.getParentObjective();
                        }
                    }
                }
            }
            User loggedIn = userService.findByUsername(null, getLoggedInUser().getKey());
            Map<String, Object> context = new HashMap<String, Object>();
            context.put("req", getHttpRequest());
            context.put("i18n", i18n);
            context.put("objective", root);
            context.put("otherParentObjectices", otherParentObjectices);
            context.put("loggedInUser", loggedIn);
            context.put("constants", Constants.getConstantsMap());
            context.put("okrTypeCompanyName", getOkrTypeCompanyName());
            context.put("okrTypeTeamName", getOkrTypeTeamName());
            context.put("okrTypeIndividualName", getOkrTypeIndividualName());
            context.put("teamTypeAsObjLevelEnabled", isTeamTypeAsObjLevelEnabled());
            context.put("metricKRProgressAutomation", isMetricKRProgressAutomation());
            context.put("multipleAlignmentEnabled", multipleAlignmentEnabled);
            StringWriter htmlWriter = new StringWriter();
            templateRenderer.render("/templates/upraise/objectives/objective_alignment_view.vm", context, htmlWriter);
            result.put("html", htmlWriter.toString());
        } catch (Throwable e) {
            log.error(i18n.getText("upraise.failed.to.get.objective.hierarchy"), e);
            errors.put(i18n.getText("upraise.failed.to.get.objective.hierarchy"));
            result.put("errorMessages", errors);
            result.put("stackTrace", Util.getStackTraceString(e));
            getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    public String doCanAddToWatcher() throws Exception {
        JSONObject result = new JSONObject();
        getHttpResponse().setContentType("application/json");
        try {
            String userStr = getHttpRequest().getParameter("user");
            String objectiveIdStr = getHttpRequest().getParameter("objectiveId");
            boolean sharedWithUser = false;

            if (objectiveIdStr != null) {
                Long objectiveId = Long.parseLong(objectiveIdStr);
                Objective objective = objectiveService.retrieveOnlyObjectiveEntity(objectiveId);

                if (userStr != null) {
                    User user = userService.findByUsername(null, userStr);
                    result.put("fullname", user.getFullName());
                    if (objective.getSharedWith().intValue() == 1) {
                        sharedWithUser = true;
                    } else {
                        sharedWithUser = objective.isUserPresentInSharingList(user);
                    }
                }
            }
            result.put("canBeAdded", sharedWithUser);
        } catch (Exception e) {
            e.printStackTrace();
        }
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    private JSONObject createWatcherHtml(List<Watcher> allWatchers, Long entityId, JSONObject result, int type) {
        StringWriter writer;
        List<UserDetails> allWatchersDetails = new ArrayList<>();
        for (Watcher watcher : allWatchers) {
            User user = watcher.getUser();
            ApplicationUser appUser = ComponentAccessor.getUserManager().getUserByKey(user.getUsername());
            UserDetails userDetails = userService.findJiraUser(appUser, appUser.getKey());
            allWatchersDetails.add(userDetails);
            watcher.setUserDetails(userDetails);
        }
        Objective objective;
        if (type == 2) {
            ObjectiveKeyResult okr = objectiveService.retrieveObjectiveKeyResult(entityId);
            objective = okr.getObjective();
        } else {
            objective = objectiveService.retrieveOnlyObjectiveEntity(entityId);
        }

        Map<String, Object> context = new HashMap<String, Object>();
        context.put("allWatchersDetails", allWatchersDetails);
        context.put("allWatchers", allWatchers);
        User loggedInUpraiseUser = getLoggedInUpraiseUser();
        boolean canAddWatcher = objective.canUserEditObjective(loggedInUpraiseUser);
        context.put("canAddWatcher", canAddWatcher);

        writer = new StringWriter();
        try {
            templateRenderer.render("/templates/upraise/common/watchers_list.vm", context, writer);
            result.put("html", writer.toString());
        } catch (Exception ignore) {
            //ignore
        }

        return result;
    }

}

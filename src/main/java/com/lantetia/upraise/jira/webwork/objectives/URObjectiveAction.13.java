/*
 * Serves the objective pages and their JSON endpoints. It checks whether one objective may
 * contribute to another, saves an alignment link between two objectives, lists reviewee objectives
 * with a rendered paginator, prepares the initial list or tree filter state and sends users to the
 * browse tab. The JSON endpoints write straight to the HTTP response and return null, so no view
 * is rendered for them. Saving an alignment runs a fixed chain of gates before any write: the
 * objective exists, the user may edit it, the user may view both objectives, and the contribution
 * is allowed. Only then is the link created and the objective updated and re-rendered. The loaded
 * objective, the filter objects and the stored filter id are kept in fields so later steps and
 * page rendering can read them.
 */
package com.lantetia.upraise.jira.webwork.objectives;
import com.lantetia.upraise.jira.license.LicenseChecker;
import com.lantetia.upraise.models.common.StoredFilter;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveLink;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.common.FilterService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.utils.permissions.OkrPermission;
import com.lantetia.upraise.vos.ObjectiveSearchFilter;
import com.lantetia.upraise.vos.ObjectiveSearchResult;
import com.lantetia.upraise.vos.ObjectiveTreeSearchFilter;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class URObjectiveAction extends ObjectiveBaseAction {

    private static final Logger log = LoggerFactory.getLogger(URObjectiveAction.class);
    
    private final ObjectiveService objectiveService;

    private final TemplateRenderer templateRenderer;
    
    private final UserService userService;
    
    private final LicenseChecker licenseChecker;
    
    private final I18nResolver i18n;

    private final FilterService filterService;
    
    /**
     * Holds the objective last loaded by saveObjectiveAlignment, which reassigns it several times:
     * first as a bare entity for the checks, then as a fully retrieved objective for rendering.
     */
    private Objective objective;
    private ObjectiveSearchFilter filter;
    /**
     * Filter for the hierarchy (tree) view; setInitialObjectives fills it for type 4 from request
     * parameters or from the user's saved hierarchy filter.
     */
    private ObjectiveTreeSearchFilter treefilter;
    
    private String loggedInUserKey;

    private User loggedIn;
    private boolean isHRAdmin;
    /**
     * Id of the stored filter behind the list view: 0 for the built-in all-objectives filter, a
     * real filter id when one was chosen, or -1 for the "my objectives" view taken from the
     * cookie.
     */
    private int storedFilterId;
    

    /**
     * Answers an AJAX check with JSON. On a normal run it sets success true and a canContribute
     * flag, plus a localized message when the service refuses. Any Throwable gives status 400 with
     * errorMessages and a stack trace but no success key. It returns null because the JSON body is
     * the whole response.
     */
    public String doCanContributeTo() throws Exception {
        JSONObject result = new JSONObject();
        try {
            // NumberUtils.toLong turns missing or non-numeric parameters into 0 instead of
            // throwing, so bad input reaches the service as id 0.
            long objId = NumberUtils.toLong(getHttpRequest().getParameter("childObjectiveId"));
            long parentObjId = NumberUtils.toLong(getHttpRequest().getParameter("parentObjectiveId"));

            // A blank or null handle means the contribution is allowed; anything else is used as
            // an i18n key for the error message.
            String errorHandle = objectiveService.canContributeTo(objId, parentObjId);
            result.put("success", true);
            if (StringUtils.isNotBlank(errorHandle)) {
                result.put("canContribute", false);
                JSONArray errors = new JSONArray();
                errors.put(i18n.getText(errorHandle));
                result.put("errorMessages", errors);
            } else {
                result.put("canContribute", true);
            }
        } catch (Throwable e) {
            log.error("Error while checking if selected objective can contribute to other objective", e);
            JSONArray errors = new JSONArray();
            errors.put(i18n.getText("upraise.contribution.cannot.add"));
            result.put("errorMessages", errors);
            result.put("stackTrace", Util.getStackTraceString(e));
            // The error JSON is still printed below, after the status has been set to 400.
            getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }       
        getHttpResponse().setContentType("application/json");
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }
    /**
     * Endpoint for the alignment form. The XSRF check rejects requests without a valid token
     * before this body runs.
     */
    @RequiresXsrfCheck
    public String doSaveObjectiveAlignment() throws Exception {
        setPage("objectivedetailsview");
        // When the license is invalid the checker writes its own JSON error, and the action
        // returns without touching any objective.
        if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse()))
            return null;
        HttpServletRequest request = getHttpRequest();
        long objectiveId = NumberUtils.toLong(request.getParameter("objectiveId"));
        long selectedObjectiveId = NumberUtils.toLong(request.getParameter("selectedObjectiveId"));
        String actionType = request.getParameter("alignedObjectiveAction");
        // Weightage defaults to 5 when the parameter is missing or cannot be parsed.
        Integer weightage = NumberUtils.toInt(request.getParameter("weightage"), 5);
        // Form saves are never in dialog mode, so the created-objective and align-with ids are 0
        // and the dialog-only messages are skipped.
        return saveObjectiveAlignment(objectiveId, selectedObjectiveId, actionType, weightage, false, request, 0, 0);
    }
    /**
     * Validates and saves one alignment link, then returns the refreshed details HTML in the JSON
     * result. Each failed gate sets status 400, prints its own JSON and returns at once. When
     * addObjDialog is true the caller has just created objective createdObjId, and every failure
     * also adds an alignError saying the objective was created but not aligned. Any Throwable ends
     * in a generic save-failure response.
     */
    public String saveObjectiveAlignment(long objectiveId, long selectedObjectiveId, String actionType, 
            Integer weightage, boolean addObjDialog, HttpServletRequest request, long createdObjId,  long alignWith) throws Exception {
        JSONObject result = new JSONObject();
        JSONArray errors = new JSONArray();
        getHttpResponse().setContentType("application/json");
        try {
            User loggedInUpraiseUser = getLoggedInUpraiseUser();
            objective = this.objectiveService.retrieveOnlyObjectiveEntity(objectiveId);

            // Built before any check because every failure path in dialog mode puts this link to
            // the newly created objective into its message.
            String objLink = "<a href='"+request.getContextPath()+"/secure/upraise/objectives/URObjectiveAction!ObjectiveDetails.jspa?ID="+createdObjId+"'>OBJ-"+createdObjId+"</a>";
            // A soft-deleted objective is refused the same way as one that does not exist.
            if (objective == null || objective.getIsDeleted()) {
                errors.put(i18n.getText("upraise.cant.update.deleted.objective"));
                result.put("errorMessages", errors);
                if (addObjDialog) {
                    result.put("alignError", i18n.getText("upraise.obj.created.but.faied.to.align", new Serializable[]{objLink}));
                }
                getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
                getHttpResponse().getWriter().print(result.toString());
                return null;
            }
         
            // Looks the user up again by username to get the User that the edit-permission check
            // takes.
            User loggedInUser = userService.findByUsername(null, loggedInUpraiseUser.getUsername());
            if (!OkrPermission.hasEditObjectivePerm(loggedInUser, objective)) {
                errors.put(i18n.getText("upraise.cant.align.objective.permission"));
                result.put("errorMessages", errors);
                if (addObjDialog) {
                    result.put("alignError", i18n.getText("upraise.obj.created.but.faied.to.align", new Serializable[]{objLink}));
                }
                getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
                getHttpResponse().getWriter().print(result.toString());
                return null;
            }
            ApplicationUser loggedInUser1 = getLoggedInUser();
            String creator = loggedInUser1.getKey();
            String modifiedBy = loggedInUser1.getKey();
            
            // The error array is replaced so the view-permission message is the only one sent. The
            // wording depends on direction: under contributesTo the current objective is the
            // child, otherwise it is the parent.
            if (!objective.hasViewObjectivePermission(loggedInUpraiseUser)) {
                errors = new JSONArray();
                // If the alignedObjectiveAction parameter is missing, actionType is null here and
                // equals throws, so the outer catch sends the generic save-failure response.
                if (actionType.equals("contributesTo")) {
                    errors.put(i18n.getText("upraise.no.access.to.child.objective"));
                } else {
                    errors.put(i18n.getText("upraise.no.access.to.parent.objective"));
                }
                result.put("errorMessages", errors);
                if (addObjDialog) {
                    result.put("alignError", i18n.getText("upraise.obj.created.but.faied.to.align", new Serializable[]{objLink}));
                }
                getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
                getHttpResponse().getWriter().print(result.toString());
                return null;
            }
            Objective selected = objectiveService.retrieveOnlyObjectiveEntity(selectedObjectiveId);
            // When the selected id matches no objective this view check is skipped; only an
            // objective that is found and not viewable stops the save.
            if (selected != null && !selected.hasViewObjectivePermission(loggedInUpraiseUser)) {
                errors = new JSONArray();
                // The messages are swapped compared with the check above, because here the
                // selected objective plays the other role.
                if (actionType.equals("contributesTo")) {
                    errors.put(i18n.getText("upraise.no.access.to.parent.objective"));
                } else {
                    errors.put(i18n.getText("upraise.no.access.to.child.objective"));
                }
                result.put("errorMessages", errors);
                if (addObjDialog) {
                    result.put("alignError", i18n.getText("upraise.obj.created.but.faied.to.align", new Serializable[]{objLink}));
                }
                getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
                getHttpResponse().getWriter().print(result.toString());
                return null;
            }
            
            Long linkedId = null;
            Long sourceId = null;
            
            // For contributesTo, the current objective is the linked (child) side and the selected
            // one is the source (parent). For example, objective 10 contributing to 20 gives
            // source 20 and linked 10, checked as canContributeTo(10, 20).
            if (actionType.equals("contributesTo")) {
                linkedId = objective.getID();
                sourceId = selectedObjectiveId;
                String errorMsg = objectiveService.canContributeTo(linkedId, sourceId);
                if (StringUtils.isNotBlank(errorMsg)) {
                    errors = new JSONArray();
                    errors.put(i18n.getText(errorMsg));
                    result.put("errorMessages", errors);
                    if (addObjDialog) {
                        result.put("alignError", i18n.getText("upraise.obj.created.but.faied.to.align", new Serializable[]{objLink}));
                    }
                    getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    getHttpResponse().getWriter().print(result.toString());
                    return null;
                }
            } else if (actionType.equals("dependsOn")) {
                sourceId = objective.getID();
                linkedId = selectedObjectiveId;
                String errorMsg = objectiveService.canContributeTo(linkedId, sourceId);
                if (StringUtils.isNotBlank(errorMsg)) {
                    errors = new JSONArray();
                    errors.put(i18n.getText(errorMsg));
                    result.put("errorMessages", errors);
                    if (addObjDialog) {
                        result.put("alignError", i18n.getText("upraise.obj.created.but.faied.to.align", new Serializable[]{objLink}));
                    }
                    getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    getHttpResponse().getWriter().print(result.toString());
                    return null;
                }
            }

            
            // Creator and modifier are both the logged-in Jira user's key. Source and linked ids
            // come from the direction chosen above.
            ObjectiveLink link = new ObjectiveLink(
                    null, creator, null, modifiedBy, null, null,
                    2, sourceId, linkedId, null, null
                   );
            link.setWeightage(weightage);
            objectiveService.createObjectiveLink(link, objective.getID());

            // Reloaded after the link is created so the update below writes the current state with
            // the new modifier. The full retrieveObjective call that follows gives the details
            // renderer a completely loaded objective.
            objective = this.objectiveService.retrieveOnlyObjectiveEntity(objectiveId);
            objective.setModifiedBy(modifiedBy);
            objectiveService.updateObjective(objective);
            objective = objectiveService.retrieveObjective(objective.getID());
            // The result is replaced by what createDetailsPageHtml returns, so the status and
            // message keys are added to that returned object.
            result = createDetailsPageHtml(loggedInUser1, result, objective);
            result.put("status", "success");
            if (addObjDialog) {
                // In dialog mode the success message links both the new objective and the one it
                // was aligned with.
                String objAlignLink = "<a href='"+request.getContextPath()+"/secure/upraise/objectives/URObjectiveAction!ObjectiveDetails.jspa?ID="+alignWith+"'>OBJ-"+alignWith+"</a>";
                result.put("successMessage", i18n.getText("upraise.obj.added.success.message.with.alignment", new Serializable[]{objLink, objAlignLink}));
            } else {
                result.put("successMessage", i18n.getText("upraise.objective.updated.successfully"));
            }
        } catch (Throwable e) {
            // The failure message goes to the same errors array as any earlier message, and the
            // stack trace is sent to the client along with it.
            log.error(i18n.getText("upraise.failed.to.save.alignment"), e);
            errors.put(i18n.getText("upraise.failed.to.save.alignment"));
            result.put("errorMessages", errors);
            result.put("stackTrace", Util.getStackTraceString(e));
            getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }       
        // The single print for both success and caught failures; the early-return paths have
        // already printed their own JSON.
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    public ObjectiveSearchFilter getFilter() {
        return filter;
    }

    public void setFilter(ObjectiveSearchFilter filter) {
        this.filter = filter;
    }

    
    public ObjectiveTreeSearchFilter getTreefilter() {
        return treefilter;
    }

    public void setTreefilter(ObjectiveTreeSearchFilter treefilter) {
        this.treefilter = treefilter;
    }
    /**
     * Returns one page of the objectives the user reviews, as JSON, together with paginator HTML.
     * The content type is set before the license check so the checker's error is also sent as
     * JSON. Results are filtered by owner, cycle, status and date range, with 10 objectives per
     * page.
     */
    public String doRevieweeObjectives() throws Exception {
        getHttpResponse().setContentType("application/json");
        JSONObject result = new JSONObject();
        if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse()))
            return null;
        try {
            ApplicationUser loggedInUser = getLoggedInUser();
            String loggedInUserKey = loggedInUser.getKey();
            HttpServletRequest request = getHttpRequest();
            String pageStr = request.getParameter("page");
            String ownersCsv = request.getParameter("owner");
            String cycleIdCsv = request.getParameter("cycle");
            String[] statuses = request.getParameterValues("status");
            String statusesCsv = null;
            // Repeated status parameters are joined into one CSV; for example status=3&status=5
            // becomes "3,5". With none given, a fixed default status list is used.
            if(statuses != null && statuses.length>0){
                statusesCsv = StringUtils.join(statuses, ",");
            }else{
                statusesCsv = "3,5,6,4,7";
            }
            String fromDateStr = request.getParameter("fromdate");
            String toDateStr = request.getParameter("todate");               

            // Only the logged-in key, page, owners, cycles, statuses and date range are passed to
            // buildFilter. The other positions are null, and the last argument is 0.
            ObjectiveSearchFilter filter = Util.buildFilter(loggedInUserKey, null, pageStr, null, null, null, null, ownersCsv, cycleIdCsv, null, null, null, null, statusesCsv, fromDateStr, toDateStr, null, 0);
            filter.setPageSize(10);
           ObjectiveSearchResult filturedResult = objectiveService.findAllObjectives(null, filter);
           JSONArray objectives = new JSONArray();
            // emptyIfNull lets an empty or null objective list give an empty JSON array instead of
            // an exception.
            for (Objective objective : emptyIfNull(filturedResult.getObjectives())) {
                ObjectNode node = objective.toJsonObject();
                node.put("progressColor", objective.getConfidenceStatus().getColorCode());
                node.put("cycle", objective.getObjectiveCycle().getTitle());
                String iconTitle = "";
                // Type 1 uses the company name, 2 the team name and 3 the individual name as
                // label. Any other type leaves the title empty.
                if (objective.getType().intValue() == 1) {
                    iconTitle = getOkrTypeCompanyName() + " " + i18n.getText("upraise.okrs.text");
                } else if (objective.getType().intValue() == 2) {
                    iconTitle = getOkrTypeTeamName() + " " + i18n.getText("upraise.okrs.text");
                    if (objective.getTeam() != null) {
                        // When team types act as objective levels and the team has a level, the
                        // level name replaces the team-type prefix. The team name is always
                        // appended, giving "<level> <okrs text> - <team>".
                        if (isTeamTypeAsObjLevelEnabled() && objective.getTeam().getLevel() != null) {
                            iconTitle = objective.getTeam().getLevel().getName() + " " + i18n.getText("upraise.okrs.text");
                        }
                        iconTitle = iconTitle + " - " + objective.getTeam().getName();
                    }
                } else if (objective.getType().intValue() == 3) {
                    iconTitle = getOkrTypeIndividualName() + " " + i18n.getText("upraise.okrs.text");
                }
                node.put("iconTitle", iconTitle);
                objectives.put(node);
            } 
            Map<String, Object> context = new HashMap<String, Object>();
            StringWriter writer = new StringWriter();
            context.put("showTitle", true);
            context.put("i18n", i18n);
            context.put("entityPrefix", i18n.getText("upraise.main.dashboard.objectives"));
            context.put("filturedResult", filturedResult);
            // The template gets the whole search result so it can draw page controls from it; its
            // output goes into paginatorHtml.
            templateRenderer.render("/templates/upraise/common/profile_paginator.vm", context, writer);
            String paginatorHtml = writer.toString();
            result.put("paginatorHtml", paginatorHtml);
            result.put("objectives", objectives);
            result.put("status", "success");
            getHttpResponse().getWriter().print(result);
        } catch (Exception e) {
            log.error("Exception in doRevieweeObjectives()", e);
            JSONObject error = new JSONObject();
            JSONArray errorMessages = new JSONArray();
            errorMessages.put("Exception in doRevieweeObjectives() while retrieving team members objectives.");
            error.put("errorMessages", errorMessages);
            error.put("stackTrace", Util.getStackTraceString(e));
            getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
            getHttpResponse().getWriter().print(error.toString());
        }
        return null;
    }
    /**
     * Sets up the page state that the objectives page renders from. Type 4 builds the hierarchy
     * tree filter. Every other type picks the list filter JSON, the view filter and the flags for
     * which OKR types exist. Both branches record the logged-in user details, the type and the
     * HR-admin flag.
     */
    private void setInitialObjectives(int type) throws Exception {
        ApplicationUser loggedInUser = getLoggedInUser();
        String loggedInUserKey = loggedInUser.getKey();
        setLoggedInUserDetails(userService.findJiraUser(loggedInUser, loggedInUserKey));
        setObjType(type);
        if (type == 4) { // tree representation
            HttpServletRequest request = getHttpRequest();
            
            String fromurl = getHttpRequest().getParameter("fromurl");
            String statuses = request.getParameter("statuses");
            String cyclesIds = request.getParameter("cyclesIds");
            boolean showOkr = Boolean.parseBoolean(request.getParameter("showOkr"));
            boolean setChildren = Boolean.parseBoolean(request.getParameter("setChildren"));
            boolean showActions = Boolean.parseBoolean(request.getParameter("showActions"));
            boolean showContainedIssues = Boolean.parseBoolean(request.getParameter("showContainedIssues"));
            boolean showSubTasks = Boolean.parseBoolean(request.getParameter("showSubTasks"));
            String searchBy = request.getParameter("searchBy");
            String searchEntity = request.getParameter("searchEntity");
            long objectiveId = 0;
            long teamId = 0;
            int unitId = 0;
            String owner = null;
            // searchBy decides which single criterion searchEntity fills. Any other value,
            // including a missing one, treats it as an objective id. Unparseable numbers become 0.
            if ("owner".equals(searchBy)) {
                owner = searchEntity;
            } else if ("team".equals(searchBy)) {
                teamId = NumberUtils.toLong(searchEntity);
            } else if ("unit".equals(searchBy)) {
                unitId = NumberUtils.toInt(searchEntity);
            } else {
                objectiveId = NumberUtils.toLong(searchEntity);
            }
            // Only an explicit fromurl=true builds the tree filter from the request. Otherwise the
            // user's default hierarchy filter JSON is read. If there is none, treefilter keeps its
            // current value.
            if ("true".equals(fromurl)) {
                treefilter = new ObjectiveTreeSearchFilter(statuses, objectiveId, showOkr, setChildren, cyclesIds, showActions, showContainedIssues, showSubTasks, searchBy, teamId, owner, unitId);
            } else {
                StoredFilter storedFilter = filterService.getDefaultFilter(loggedInUserKey, "OBJ_HIERARCHY");
                if (storedFilter != null) {
                    ObjectMapper mapper = new ObjectMapper();
                    treefilter = mapper.readValue(storedFilter.getFilterJson(), ObjectiveTreeSearchFilter.class);
                }
            }
            // Applies to both sources: when multiple units are not supported, a unit search is
            // turned back into an objective search with no unit.
            if (!isSupportMultipleUnits() && treefilter != null && "unit".equals(treefilter.getSearchBy())) {
                treefilter.setSearchBy("objective");
                treefilter.setUnitId(0);
            }
            
        } else {
            
            String labelId = getHttpRequest().getParameter("labelId");
            // Starts from the built-in all-objectives filter: id 0, not editable, marked as
            // system. The branches below replace it in order of priority.
            setStoredFilterId(0);
            ObjectMapper mapper = new ObjectMapper();
            ObjectiveSearchFilter all = new ObjectiveSearchFilter();
            all.setLoggedInUser(loggedInUser.getKey());
            all.setPageSize(20);
            all.setSortBy("CREATED");
            all.setSortOrder("ASC");
            String json = mapper.writeValueAsString(all); // all objectives
            setFilterEditable(false);
            setIsSystem(true);
            // A positive labelId wins over everything else; it keeps the all-objectives settings
            // and only narrows by that label.
            if (StringUtils.isNotBlank(labelId) && NumberUtils.toInt(labelId) > 0) {
                all.setLabels(new String[]{labelId});
                json = mapper.writeValueAsString(all);
            } else {
                User loggedIn = userService.findByUsername(null, loggedInUserKey);
                String filterIdStr = getHttpRequest().getParameter("filterId");
                int filterId = NumberUtils.toInt(filterIdStr);
                boolean checkFromCookies = true;
                // An explicit filter id is used only if the filter exists, is of OBJECTIVE type
                // and is shared with the user. If not, control falls through to the cookie lookup.
                if (filterId > 0) {
                    StoredFilter storedFilter = filterService.findById(filterId);
                    if (storedFilter != null && "OBJECTIVE".equals(storedFilter.getType()) && storedFilter.isShared(loggedIn)) {
                        storedFilterId = storedFilter.getId();
                        json = storedFilter.getFilterJson();
                        setFilterEditable(loggedInUserKey.equals(storedFilter.getUser()));
                        setIsSystem(false);
                        checkFromCookies = false;
                    }
                } else if (StringUtils.isBlank(filterIdStr)) {
                    StoredFilter storedFilter = filterService.getDefaultFilter(loggedInUserKey, "OBJECTIVE");
                    if (storedFilter != null) {
                        storedFilterId = storedFilter.getId();
                        json = storedFilter.getFilterJson();
                        // A stored filter is editable only by the user who owns it.
                        setFilterEditable(loggedInUserKey.equals(storedFilter.getUser()));
                        setIsSystem(false);
                        checkFromCookies = false;
                    }
                }
                
                // The cookie name contains the user's key, so each user has a separate last view.
                // The first matching cookie is used.
                if (checkFromCookies) { // get the last visited view
                    Cookie cookies[] = getHttpRequest().getCookies();
                    int lastVisitedView = 0;
                    if (cookies != null) {
                        for (Cookie ck : cookies) {
                            if (("upraise-last-visited-view-" + loggedInUserKey).equals(ck.getName())) {
                                lastVisitedView = NumberUtils.toInt(ck.getValue());
                                break;
                            }
                        }
                    }
                    
                    // A positive cookie value is treated like an explicit filter id and passes the
                    // same type and sharing checks. When they fail, the all-objectives JSON stays
                    // in place.
                    if (lastVisitedView > 0) {
                        StoredFilter storedFilter = filterService.findById(lastVisitedView);
                        if (storedFilter != null && "OBJECTIVE".equals(storedFilter.getType()) && storedFilter.isShared(loggedIn)) {
                            storedFilterId = storedFilter.getId();
                            setFilterEditable(loggedInUserKey.equals(storedFilter.getUser()));
                            setIsSystem(false);
                            json = storedFilter.getFilterJson();
                        }
                    } else if (lastVisitedView == -1) {
                        storedFilterId = -1;
                        ObjectiveSearchFilter my = new ObjectiveSearchFilter();
                        my.setLoggedInUser(loggedInUser.getKey());
                        my.setPageSize(20);
                        my.setSortBy("CREATED");
                        my.setSortOrder("ASC");
                        my.setOwnerCondition("loggedIn");
                        json = mapper.writeValueAsString(my);
                    }
                    
                }
            }

            // Whichever branch won, this JSON is what the list page starts from.
            setStoredFilterJson(json);
            // The default view-settings filter is stored apart from the search filter and is set
            // only when the user has one.
            StoredFilter vf = filterService.getDefaultFilter(loggedInUserKey, "OBJ_VIEW");
            if (vf != null) {
                setViewFilterJson(vf.getFilterJson());
            }
            
            // Each flag is true when at least one objective of that type exists: 1 company, 2
            // team, 3 individual.
            setOkrTypeCompanyPresent((objectiveService.totalObjectives(1) > 0));
            setOkrTypeTeamPresent((objectiveService.totalObjectives(2) > 0));
            setOkrTypeIndividualPresent((objectiveService.totalObjectives(3) > 0));
        }
        setIsHRAdmin(isHRAdmin());
    }


    /**
     * Sends users to the browse tab of the OKR page. With an invalid license the checker handles
     * the redirect and the action returns null. Otherwise it asks for a redirect to the browse URL
     * and returns the objectivemainpage result.
     */
    public String doBrowseOkr() throws Exception {
        if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
            return null;
        }
        String url = "/secure/upraise/objectives/URObjectiveAction!Okr.jspa?tab=browse";
        getRedirect(url);
        return "objectivemainpage";
    }
}

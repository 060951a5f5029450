/*
 * Serves the REST endpoints under /gadgets that feed the dashboard gadgets with feedback lists,
 * tag charts, to-do lists, activity feeds, profiles and review forms. Most handlers first call
 * checkLicense and return its response when it is not null, then resolve the logged-in Jira user
 * and the matching plugin User. They then pull data from the feedback, objective, form and
 * activity-log services, render a Velocity template into a StringWriter and wrap the HTML, or raw
 * chart data, in a JSON object. buildFilter and buildActivityFilter turn request parameters into
 * search filters. getJiraUserDetails caches user lookups for the length of one request. Rendering
 * and JSON failures become 400 responses with an errorMessages body built by getErrorJson.
 */
package com.lantetia.upraise.jira.webwork.cf;

import com.lantetia.upraise.jira.helpers.feedback.FeedbackHelper;
import com.lantetia.upraise.jira.license.LicenseChecker;
import com.lantetia.upraise.jira.webwork.BaseRestService;
import com.lantetia.upraise.jira.webwork.BaseWebAction;
import com.lantetia.upraise.models.activitystream.ActivityLog;
import com.lantetia.upraise.models.cf.Feedback;
import com.lantetia.upraise.models.cf.FeedbackComment;
import com.lantetia.upraise.models.cf.FeedbackRequest;
import com.lantetia.upraise.models.cf.FeedbackSharing;
import com.lantetia.upraise.models.cf.FeedbackTag;
import com.lantetia.upraise.models.cf.activeobjects.FeedbackCommentMapping;
import com.lantetia.upraise.models.cf.activeobjects.FeedbackMapping;
import com.lantetia.upraise.models.common.TodoItem;
import com.lantetia.upraise.models.common.TodoSearchResults;
import com.lantetia.upraise.models.form.DistributionUser;
import com.lantetia.upraise.models.form.DistributionUserStatusEnum;
import com.lantetia.upraise.models.form.activeobjects.DistributionUserMapping;
import com.lantetia.upraise.models.objectives.ConfidenceStatus;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveComment;
import com.lantetia.upraise.models.objectives.ObjectiveKeyResult;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveCommentMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveKeyResultMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveMapping;
import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.activitystream.ActivityLogService;
import com.lantetia.upraise.services.tx.cf.FeedbackCommentService;
import com.lantetia.upraise.services.tx.cf.FeedbackRequestService;
import com.lantetia.upraise.services.tx.cf.FeedbackService;
import com.lantetia.upraise.services.tx.cf.FeedbackTagService;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.form.FormService;
import com.lantetia.upraise.services.tx.form.ResponseService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveCommentService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.utils.DateFormatter;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.utils.permissions.FeedbackPermission;
import com.lantetia.upraise.utils.permissions.OkrPermission;
import com.lantetia.upraise.vos.ActivityLogSearchFilter;
import com.lantetia.upraise.vos.ActivityLogSearchResult;
import com.lantetia.upraise.vos.FeedbackSearchFilter;
import com.lantetia.upraise.vos.FeedbackSearchResults;
import com.lantetia.upraise.vos.FeedbackTagSummary;
import com.lantetia.upraise.vos.FeedbackTrend;
import com.lantetia.upraise.vos.FormResponse;
import com.lantetia.upraise.vos.LineChartTrend;
import com.lantetia.upraise.vos.UserDetails;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every endpoint path below is relative to /gadgets, and each handler reads its inputs from the
 * raw HttpServletRequest rather than from bound parameters.
 */
@Path("/gadgets")
public class DashboardRestService extends BaseRestService {

    private static final Logger             log               = LoggerFactory.getLogger(DashboardRestService.class);

    /**
     * Services are injected through the constructor and never reassigned. The class holds no
     * per-request state in fields, so handlers share only these collaborators.
     */
    private final FeedbackService           feedbackService;
    private final FeedbackTagService        tagService;
    private final UserService               userService;
    private final ResponseService           responseService;
    private final TemplateRenderer          templateRenderer;
    /**
     * Supplies the logged-in ApplicationUser. Its key is passed to the plugin services, both as
     * the user to look up and as the viewer for permission-aware lookups.
     */
    private final JiraAuthenticationContext jiraAuthContext;
    /**
     * Resolves message keys to translated text for gadget titles, chart dataset labels, the "not
     * available" defaults and error messages.
     */
    private final I18nResolver              i18n;
    /**
     * Consulted by checkLicense, and directly by getTodoList and getActivityFeed, which show the
     * unauthorised template instead of returning a 400 error.
     */
    private final LicenseChecker            licenseChecker;
    private final PluginSettingsFactory     pluginSettingsFactory;
    private final ObjectiveCommentService   objectiveCommentService;
    private final ObjectiveService          objectiveService;
    private final ActivityLogService        activityLogService;
    private final FeedbackRequestService    feedbackRequestService;
    private final FeedbackCommentService	feedbackCommentService;

    private final FormService               formService;
    /**
     * Maps integer status codes to DistributionUserStatusEnum values. It is built once per
     * instance from getEnumMap and handed to the review-forms template. getActivityFeed builds a
     * local map with the same call instead of reading this field.
     */
    Map<Integer, DistributionUserStatusEnum> distributionUserStatusEnumMap = DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_DRAFT.getEnumMap();
    private final SettingsService           settingsService;
    private final FeedbackHelper            feedbackHelper;
    /**
     * Used only by the activity feed, to check whether the viewer may browse the Jira project of
     * an issue that a feedback entry points to.
     */
    private final PermissionManager         permissionManager;

    /**
     * The parameter order differs from the field order, so each assignment below matches by name.
     * Adding a service means adding a parameter, a field and an assignment here.
     */
    public DashboardRestService(FeedbackService feedbackService, FeedbackTagService tagService, UserService userService,
            ResponseService responseService, TemplateRenderer templateRenderer, JiraAuthenticationContext jiraAuthContext, I18nResolver i18n,
            LicenseChecker licenseChecker, PluginSettingsFactory pluginSettingsFactory, ObjectiveService objectiveService,
            ActivityLogService activityLogService, FeedbackCommentService feedbackCommentService, FeedbackRequestService feedbackRequestService, FormService formService,
            SettingsService settingsService, ObjectiveCommentService objectiveCommentService, FeedbackHelper feedbackHelper, PermissionManager permissionManager) {
        this.feedbackService = feedbackService;
        this.tagService = tagService;
        this.userService = userService;
        this.responseService = responseService;
        this.templateRenderer = templateRenderer;
        this.jiraAuthContext = jiraAuthContext;
        this.i18n = i18n;
        this.licenseChecker = licenseChecker;
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.objectiveService = objectiveService;
        this.activityLogService = activityLogService;
        this.feedbackRequestService = feedbackRequestService;
        this.formService = formService;
        this.settingsService = settingsService;
        this.objectiveCommentService = objectiveCommentService;
        this.feedbackCommentService = feedbackCommentService;
        this.feedbackHelper = feedbackHelper;
        this.permissionManager = permissionManager;
    }

    /**
     * Validates the pageSize gadget preference, which must be an integer from 0 to 50. The error
     * response is a 400 whose errors array holds one object with field pageSize and an error
     * message key. For example, "60" gives the over-limit key with params [50], "-3" gives the
     * negative key, and "abc" or a blank value gives the not-a-number key. A valid value returns
     * 200 with a translated value text.
     */
    @GET
    @Path("/validate-settings")
    @Produces(MediaType.APPLICATION_JSON)
    public Response validateSettings(@Context HttpServletRequest request) {

        String pageSize = request.getParameter("pageSize");

        boolean overlimit = false;
        String msg = "";
        // A blank value (null, empty or whitespace only) is never a number, so it always lands
        // here as not-a-number. Any other text is handed to the parser below.
        if (StringUtils.isBlank(pageSize) && !NumberUtils.isNumber(pageSize)) {
            msg = "gadget.common.num.nan";
        } else {
            try {
                // createInteger decodes through Integer.decode, so prefixed forms such as 0x1F are
                // accepted as 31. Text with spaces, decimals, or values beyond the int range throw
                // NumberFormatException, which the catch maps to not-a-number.
                int pageSizeInt = NumberUtils.createInteger(pageSize);
                if (pageSizeInt < 0) {
                    msg = "gadget.common.num.negative";
                } else if (pageSizeInt > 50) {
                    msg = "gadget.common.num.overlimit";
                    overlimit = true;
                }
            } catch (NumberFormatException nfe) {
                msg = "gadget.common.num.nan";
            }
        }

        JSONObject result = new JSONObject();
        Response response = null;
        // An empty msg means every check passed. msg carries a message key, not translated text,
        // on the error path.
        if (msg.length() > 0) {
            try {
                JSONArray errors = new JSONArray();
                JSONObject error = new JSONObject();
                error.put("field", "pageSize");
                error.put("error", msg);
                // Only the over-limit error carries a params array, so the message can show the
                // allowed maximum.
                if(overlimit){
                    JSONArray params = new JSONArray();
                    params.put(50);
                    error.put("params", params);
                }
                errors.put(error);
                result.put("errors", errors);
            } catch (JSONException e) {
                log.error("JSONException in validate-settings on failure - ", e);
            }

            // If building the JSON failed, the body may be an empty object, but the status is
            // still 400, so the client sees a failure either way.
            response = Response.status(Response.Status.BAD_REQUEST).entity(result.toString()).build();
        } else {
            try {
                result.put("value", i18n.getText("upraise.feedback.no.input.validation.errors.found"));
            } catch (JSONException e) {
                log.error("JSONException in validate-settings on success - ", e);
            }
            response = Response.ok().entity(result.toString()).build();
        }

        return response;
    }

    /**
     * Enriches the search results in place before rendering, adding user details, tagged-message
     * text and resource objects to both the feedback list and the feedback-request list. Each list
     * is handled only when it is non-null and non-empty, so an empty result built by hand, as in
     * searchFeedbacks, passes through untouched.
     */
    private void setFeedbackInfo(FeedbackSearchResults results){
        if (results.getFeedbacks() != null && results.getFeedbacks().size() > 0) {
            feedbackHelper.setFeedbackUserDetails(true, true, results.getFeedbacks());
            feedbackHelper.setTaggedFeedbackMessages(true, true, results.getFeedbacks());
            feedbackHelper.setResourceObject(results.getFeedbacks());
        }
        if (results.getFeedbackRequests() != null && results.getFeedbackRequests().size() > 0) {
            feedbackHelper.setFeedbackRequestUserDetails(true, true, results.getFeedbackRequests());
            feedbackHelper.setTaggedFeedbackRequestMessages(true, true, results.getFeedbackRequests());
            feedbackHelper.setRequestResourceObject(results.getFeedbackRequests());
        }
    }


    /**
     * Renders the feedback gadget as two HTML fragments, a filter form and a result list, returned
     * as the JSON keys filter and feedbacks. The flow is: check the license, build the filter, run
     * the search if feedback is enabled for this user, enrich the results, then render both
     * templates from one shared parameter map.
     */
    @GET
    @Path("/search-feedbacks")
    @Produces(MediaType.APPLICATION_JSON)
    public Response searchFeedbacks(@Context HttpServletRequest request) throws IOException {

        Response rsp = checkLicense();
        if (rsp != null) {
            return rsp;
        }

        ApplicationUser user = jiraAuthContext.getLoggedInUser();
        User loggedInUser = userService.findByUsername(null, user.getKey());
        // Boolean.valueOf is true only for the text "true" ignoring case, so a missing setting
        // disables feedback. The user must also pass the show-feedback-menu permission for the
        // search to run.
        boolean isFeedbacksEnabled = Boolean.valueOf(settingsService.get("feedback_enabled")) && FeedbackPermission.hasShowFeedbackMenu(loggedInUser);
        FeedbackSearchFilter filter = buildFilter(request);
        // This runs after buildFilter has already used the original searchBy to put teamMemberKey
        // and the review period into the filter. Renaming it here afterwards keeps those
        // substitutions while the search runs as a plain received search.
        if("feedbacks-received-by-user".equals(filter.getSearchBy())){
            filter.setSearchBy("feedbacks-received");
            filter.setNotFromProfile(false);
        }
        UserDetails loggedInUserDetails = userService.findJiraUser(user, user.getKey());
        // The viewer key is set after the filter is built because buildFilter does not know the
        // user. The search needs it to decide what the viewer may see.
        filter.setLoggedInUser(user.getKey());
        FeedbackSearchResults results = null;
        // When feedback is off, the results are an empty set with total 0 and null lists. The
        // templates still render, just with nothing to list.
        if(isFeedbacksEnabled)
            results = feedbackService.searchFeedback(filter);
        else
            results = new FeedbackSearchResults(filter, 0, null, null);
        
        setFeedbackInfo(results);
        
        StringWriter writer = new StringWriter();
        StringWriter filterWriter = new StringWriter();

        String feedbacksHtml = "";
        String filterHtml = "";
        // The gadget title is chosen from the raw request parameter, not from the filter, so
        // "feedbacks-received-by-user" still reaches its own branch below even though the filter
        // was renamed.
        String filterSearchBy = request.getParameter("searchBy");

        try {

            Map<String, Object> params = new HashMap<>();
            params.put("req", request);
            params.put("results", results);
            params.put("userId", user.getKey());
            params.put("tz", loggedInUserDetails.getTimeZone());
            // The template formats dates as a two-digit day, an abbreviated month name and a
            // two-digit year, followed by 12-hour time with an AM/PM marker.
            params.put("datePattern", "dd/MMM/yy h:mm a");
            params.put("showIssueLink", Boolean.TRUE);
            params.put("searchBy", filterSearchBy);
            params.put("loggedIn", loggedInUser);
            params.put("loggedInUserDetails", loggedInUserDetails);
            params.put("atl_token", Util.getXsrfToken(request));

            // An unrecognised or missing searchBy leaves the title empty rather than failing.
            String gadgetTitle = "";
            if ("feedbacks-given".equals(filterSearchBy)) {
                gadgetTitle = i18n.getText("upraise.feedbacks.given");
            } else if ("feedbacks-received".equals(filterSearchBy)) {
                gadgetTitle = i18n.getText("upraise.feedbacks.received");
            } else if ("feedbacks-received-by-user".equals(filterSearchBy)) {
                gadgetTitle = i18n.getText("upraise.feedbacks.received");
            } else if ("feedbacks-shared".equals(filterSearchBy)) {
                gadgetTitle = i18n.getText("upraise.feedbacks.shared");
            } else if ("feedbacks-not-shared".equals(filterSearchBy)) {
                gadgetTitle = i18n.getText("upraise.feedbacks.notes");
            } else if ("feedbacks-not-shared-with-user".equals(filterSearchBy)) {
                gadgetTitle = i18n.getText("upraise.feedbacks.notes");
            } else if ("feedbacks-requests".equals(filterSearchBy)) {
                gadgetTitle = i18n.getText("upraise.feedbacks.requests");
            } else if ("feedbacks-shared-with-all".equals(filterSearchBy)) {
                gadgetTitle = i18n.getText("upraise.feedbacks.shared.with.all");
            }
            params.put("gadgetTitle", gadgetTitle);

            String upraiseGadget = request.getParameter("upraiseGadget");
            boolean isUpraiseGadget = false;
            // Only the text "true", ignoring case, turns on the plugin's own gadget mode. Any
            // other value, including a missing one, leaves it false.
            if (!StringUtils.isBlank(upraiseGadget) && upraiseGadget.equalsIgnoreCase("true")) {
                isUpraiseGadget = true;
            }
            params.put("upraiseGadget", isUpraiseGadget);
            
            // Sharing modes 1, 2 and 3 are exposed to the template under names. The value 1 is the
            // same one the activity feed treats as shared with everyone when it checks deleted
            // objective comments.
            params.put("SHARED_WITH_ALL", 1);
            params.put("SHARED_WITH_NONE", 2);
            params.put("SHARED_WITH_SELECTED", 3);
            params.put("SEARCH_FILTER_NOT_SHARED", "feedbacks-not-shared");
            // The avatar size key has the form width x height. For a small size of 24 pixels, for
            // example, it becomes "24x24".
            int smallSize = Avatar.Size.SMALL.getPixels();
            params.put("SS_AVATAR_KEY", (smallSize) + "x" + (smallSize));
            params.put("constants", Constants.getConstantsMap());
            params.put("dummyFeedbackObj", new Feedback());
            
            String teamMemberKey = request.getParameter("teamMemberKey");
            // When a team member key is given, the receiver field in the filter form is disabled,
            // since buildFilter already fixed the receiver for the -by-user modes.
            params.put("disableReceiver", StringUtils.isNotBlank(teamMemberKey));
            params.put("teamMemberKey", teamMemberKey);

            List<FeedbackTag> allTags = tagService.findAll(null);
            params.put("allTags", allTags);

            // The filter form is rendered before the list, each into its own writer. Both use the
            // same params map, so any key added above is visible to both templates.
            templateRenderer.render("/templates/upraise/cf/feedbacks_filter.vm", params, filterWriter);
            filterHtml = filterWriter.toString();

            templateRenderer.render("/templates/upraise/cf/gadget.vm", params, writer);
            feedbacksHtml = writer.toString();

        } catch (RenderingException e) {
            log.error("RenderingException in getFeedbacksReceived - ", e);
            return Response.status(Status.BAD_REQUEST).entity(getErrorJson("errorMessages", "RenderingException in getFeedbacksReceived - ", e)).build();
        } catch (IOException e) {
            log.error("IOException in getFeedbacksReceived - ", e);
            return Response.status(Status.BAD_REQUEST).entity(getErrorJson("errorMessages", "IOException in getFeedbacksReceived - ", e)).build();
        }

        JSONObject result = new JSONObject();
        try {
            result.put("filter", filterHtml);
            result.put("feedbacks", feedbacksHtml);
        } catch (JSONException e) {
            log.error("JSONException in getFeedbacksReceived - ", e);
            return Response.status(Status.BAD_REQUEST).entity(getErrorJson("errorMessages", "JSONException in getFeedbacksReceived - ", e)).build();
        }

        return Response.ok().entity(result.toString()).build();
    }

    /**
     * Collects the feedback search parameters from the request and passes them to
     * Util.buildFilter. For the two per-user modes, a non-blank teamMemberKey replaces the
     * receiver CSV, and a non-blank review period replaces the date range. For example,
     * searchBy=feedbacks-not-shared-with-user with receiver=a,b and teamMemberKey=u1 searches
     * receiver u1 only.
     */
    private FeedbackSearchFilter buildFilter(HttpServletRequest request) {

        String filterSearchBy = request.getParameter("searchBy");

        String pageStr = request.getParameter("page");
        String pageSizeStr = request.getParameter("pageSize");
        String sortBy = request.getParameter("sortBy");
        String sortOrder = request.getParameter("sortOrder");

        String receiverCsv = request.getParameter("receiver");
        String creatorCsv = request.getParameter("creator");
        String sharedWithCsv = request.getParameter("sharedWith");
        String resourceIdCsv = request.getParameter("resourceId");

        // getParameterValues returns every feedbackTag value when the parameter is repeated, or
        // null when it is absent.
        String[] selTags = request.getParameterValues("feedbackTag");

        String fromDateStr = request.getParameter("dateFrom");
        String toDateStr = request.getParameter("dateTo");
        
        String teamMemberKey = request.getParameter("teamMemberKey");
        String formReviewPeriodStart = request.getParameter("formReviewPeriodStart");
        String formReviewPeriodEnd = request.getParameter("formReviewPeriodEnd");
        String isSuperAdminView = request.getParameter("isSuperAdminView");
        
        // Only these two modes are scoped to a team member. For every other mode the receiver and
        // dates come straight from the request.
        if("feedbacks-received-by-user".equals(filterSearchBy) || "feedbacks-not-shared-with-user".equals(filterSearchBy))
        {
            if(!StringUtils.isBlank(teamMemberKey))
            receiverCsv = teamMemberKey;
            
            if(!StringUtils.isBlank(formReviewPeriodStart))
            fromDateStr = formReviewPeriodStart;
            
            if(!StringUtils.isBlank(formReviewPeriodEnd))
            toDateStr = formReviewPeriodEnd;
        }
        
        FeedbackSearchFilter searchFilter = Util.buildFilter(filterSearchBy, pageStr, pageSizeStr, sortBy, sortOrder, receiverCsv, creatorCsv, sharedWithCsv,
                selTags, resourceIdCsv, fromDateStr, toDateStr);
        // A missing isSuperAdminView parameter gives false, because Boolean.valueOf(null) is
        // false.
        searchFilter.setSuperAdminView(Boolean.valueOf(isSuperAdminView));
        // feedbackForUser is set for any searchBy whenever a team member key is present, not only
        // for the two per-user modes above.
        if(!StringUtils.isBlank(teamMemberKey))
            searchFilter.setFeedbackForUser(teamMemberKey);
        
        return searchFilter;
    }
    /**
     * Builds the activity-log filter through a separate Util.buildFilter overload. Only searchBy,
     * paging, sorting and the date range are passed on to it.
     */
    private ActivityLogSearchFilter buildActivityFilter(HttpServletRequest request) {

        String filterSearchBy = request.getParameter("searchBy");

        String pageStr = request.getParameter("page");
        String pageSizeStr = request.getParameter("pageSize");
        String sortBy = request.getParameter("sortBy");
        String sortOrder = request.getParameter("sortOrder");
        String creatorCsv = request.getParameter("creator");
        String fromDateStr = request.getParameter("dateFrom");
        String toDateStr = request.getParameter("dateTo");
        
        
        ActivityLogSearchFilter searchFilter = Util.buildFilter(filterSearchBy, pageStr, pageSizeStr, sortBy, sortOrder, fromDateStr, toDateStr);
        
        return searchFilter;
    }

    /**
     * Returns tag totals for the feedback distribution chart. With a userName parameter, the
     * summary is scoped to that user through the request filter and the viewer's key; without one,
     * the global summary is used. The result always has tag_group 0. tag_summary appears only when
     * the totals add up to more than zero, so totals of 3 and 0 include both tags, while all zeros
     * omit the key.
     */
    @GET
    @Path("/feedbacks-distribution")
    @Produces(MediaType.APPLICATION_JSON)
    public Response feedbacksDistribution(@Context HttpServletRequest request) throws IOException {

        Response rsp = checkLicense();
        if (rsp != null) {
            return rsp;
        }

        String userName = request.getParameter("userName");
        List<FeedbackTagSummary> results = new ArrayList<FeedbackTagSummary>();
        ApplicationUser user = jiraAuthContext.getLoggedInUser();
        // Only a null userName takes the global path. An empty string still goes through the
        // filtered, per-user call.
        if (userName != null) {
            FeedbackSearchFilter feedbackSearchFilter = buildFilter(request);
            feedbackSearchFilter.setLoggedInUser(user.getKey());
            results = feedbackService.getFeedbackTagSummary(null, user.getKey(), userName, feedbackSearchFilter);
        } else {
            results = feedbackService.getFeedbackTagSummary(null);
        }

        JSONObject result = new JSONObject();
        JSONArray arr = new JSONArray();
        int total = 0;
        try {

            result.put("tag_group", 0);
            for (FeedbackTagSummary obj : results) {
                JSONObject sumObj = new JSONObject();
                sumObj.put("label", obj.getTagLabel());
                sumObj.put("color", obj.getColorCode());
                sumObj.put("value", obj.getTotal());
                sumObj.put("tagGroup", obj.getTagGroup());
                arr.put(sumObj);
                // The running total exists only to decide whether any tag has data. The per-tag
                // values are sent unchanged.
                total += obj.getTotal();
            }

            if (total > 0) {
                result.put("tag_summary", arr);
            }

        } catch (JSONException e) {
            log.error("JSONException in feedbacksActivity - ", e);
            return Response.status(Status.BAD_REQUEST).entity(getErrorJson("errorMessages", "JSONException in feedbacksActivity - ", e)).build();
        }

        return Response.ok().entity(result.toString()).build();
    }

    /**
     * Builds the data for the shared-versus-personal trend chart from getFeedbacksTrend, called
     * with the arguments 6 and 2. The response has labels, a dataAvailable flag and two datasets.
     */
    @GET
    @Path("/feedbacks-activity")
    @Produces(MediaType.APPLICATION_JSON)
    public Response feedbacksActivity(@Context HttpServletRequest request) throws IOException {

        Response rsp = checkLicense();
        if (rsp != null) {
            return rsp;
        }

        JSONObject result = new JSONObject();

        FeedbackTrend trend = feedbackService.getFeedbacksTrend(null, 6, 2);

        try {

            JSONArray labels = new JSONArray();
            JSONArray shared = new JSONArray();
            JSONArray personal = new JSONArray();

            Set<Integer> monthYears = trend.getMonthYears();
            Map<Integer, String> monthYearLabels = trend.getMonthYearLabels();
            Map<String, Integer> sharedFeedbacks = trend.getSharedFeedbacksTotal();
            Map<String, Integer> personalNotes = trend.getPersonalNotesTotal();

            boolean dataAvailable = false;
            // Iterates the trend's month-year keys in the set's own order. The totals maps are
            // keyed by the label string, not by the integer, so each count is found through its
            // label. A missing count becomes 0. For example, with labels A and B, shared {B:4} and
            // no personal counts, the result is shared [0,4], personal [0,0] and dataAvailable
            // true.
            for (Integer monthYear : monthYears) {
                String monthYearLabel = monthYearLabels.get(monthYear);
                labels.put(monthYearLabel);

                Integer sharedTotal = sharedFeedbacks.get(monthYearLabel);
                if (sharedTotal != null) {
                    shared.put(sharedTotal);
                    dataAvailable = true;
                } else {
                    shared.put(0);
                }

                Integer personalTotal = personalNotes.get(monthYearLabel);
                if (personalTotal != null) {
                    personal.put(personalTotal);
                    dataAvailable = true;
                } else {
                    personal.put(0);
                }

            }

            result.put("dataAvailable", dataAvailable);
            result.put("labels", labels);

            // The dataset ids shared_requested and personal_notes are fixed, and the shared
            // dataset always comes first in the array.
            JSONArray datasets = new JSONArray();
            JSONObject sharedDataset = new JSONObject();
            sharedDataset.put("id", "shared_requested");
            sharedDataset.put("label", i18n.getText("upraise.activity.trend.shared.requested"));
            sharedDataset.put("data", shared);
            datasets.put(sharedDataset);

            JSONObject personalDataset = new JSONObject();
            personalDataset.put("id", "personal_notes");
            personalDataset.put("label", i18n.getText("upraise.feedbacks.notes"));
            personalDataset.put("data", personal);
            datasets.put(personalDataset);

            result.put("datasets", datasets);

        } catch (JSONException e) {
            log.error("JSONException in feedbacksActivity - ", e);
            return Response.status(Status.BAD_REQUEST).entity(getErrorJson("errorMessages", "JSONException in feedbacksActivity - ", e)).build();
        }

        return Response.ok().entity(result.toString()).build();
    }

    /**
     * Returns null when the license is valid. Otherwise it returns a ready 400 response whose
     * errorMessages array holds the checker's message. Callers must return a non-null result
     * straight away and do no other work.
     */
    private Response checkLicense() throws IOException {

        if (!licenseChecker.checkValidLicense()) {

            JSONObject result = new JSONObject();
            Response response = null;
            try {
                JSONArray errors = new JSONArray();
                errors.put(licenseChecker.getErrorMessage());
                result.put("errorMessages", errors);

            } catch (JSONException e) {
                log.error("JSONException in searchFeedbacks on failure - ", e);
                return Response.status(Status.BAD_REQUEST).entity(getErrorJson("errorMessages", "JSONException in searchFeedbacks on failure - ", e)).build();
            }

            response = Response.status(Response.Status.BAD_REQUEST).entity(result.toString()).build();
            return response;
        }

        return null;
    }

    /**
     * Builds one line-chart dataset per feedback tag. This endpoint does not check the license.
     * The tags come from the filter's tag ids, with -2 expanding to every tag, or from all tags
     * when the filter has none. Each tag's trend is fetched with the viewer's key, userName, the
     * argument 6, the tag id and the filter. Any exception, such as a non-numeric tag id in
     * Integer.valueOf, becomes a 400 response.
     */
    @GET
    @Path("/insight-view-feedbacks-activity")
    @Produces(MediaType.APPLICATION_JSON)
    public Response insightViewFeedbacksActivity(@Context HttpServletRequest request) {

        String userName = request.getParameter("userName");
        JSONObject result = new JSONObject();
        ApplicationUser user = jiraAuthContext.getLoggedInUser();
        try {
            Set<FeedbackTag> allTags = new HashSet<FeedbackTag>();
            FeedbackSearchFilter feedbackSearchFilter = buildFilter(request);
            if (feedbackSearchFilter.getTags() != null) {
                String[] allFilterTags = feedbackSearchFilter.getTags();
                // Duplicate tag ids are removed through a HashSet before the lookups, so the
                // request order of the ids is not kept.
                allFilterTags = new HashSet<>(Arrays.asList(allFilterTags)).toArray(new String[0]);
                for (String tagIdStr : allFilterTags) {
                    Integer tagId = Integer.valueOf(tagIdStr);
                    // -2 selects every tag
                    if (tagId == -2) {
                        List<FeedbackTag> intTags = tagService.findAll(null);
                        if (intTags != null) {
                            allTags.addAll(intTags);
                        }
                    } else {
                        FeedbackTag ft = tagService.findById((long) tagId.intValue());
                        allTags.add(ft);
                    }
                }
            } else {
                List<FeedbackTag> allTagsLst = tagService.findAll(null);
                allTags.addAll(allTagsLst);
            }
            feedbackSearchFilter.setLoggedInUser(user.getKey());

            JSONArray map = new JSONArray();
            boolean dataAvailable = false;
            // allTags is a HashSet, so the order of the datasets follows the set's iteration
            // order, not the order of the request.
            for (FeedbackTag feedbackTag : allTags) {
                LineChartTrend trend = feedbackService.getLineChartsTrend(null, user.getKey(), userName, 6, feedbackTag.getId(), feedbackSearchFilter);
                JSONArray tagWiseTotal = new JSONArray();
                JSONArray labels = new JSONArray();

                Set<Integer> monthYears = trend.getMonthYears();
                Map<Integer, String> monthYearLabels = trend.getMonthYearLabels();
                Map<String, Integer> tagWise = trend.getTagWiseTotal();

                for (Integer monthYear : monthYears) {
                    String monthYearLabel = monthYearLabels.get(monthYear);
                    labels.put(monthYearLabel);
                    Integer total = tagWise.get(monthYearLabel);
                    if (total != null) {
                        tagWiseTotal.put(total);
                        dataAvailable = true;
                    } else {
                        tagWiseTotal.put(0);
                    }
                }

                // labels is overwritten on every tag, so the response carries the last tag's
                // labels. dataAvailable is declared outside the loop, so it stays true once any
                // tag has data. With no tags at all, neither key is written and datasets is an
                // empty array.
                result.put("dataAvailable", dataAvailable);
                result.put("labels", labels);
                // JSONObject.put returns the same object, which lets the data, colorCode and
                // groupTag 0 be chained into one dataset entry.
                map.put(new JSONObject().put("data", tagWiseTotal).put("colorCode", feedbackTag.getColorCode()).put("groupTag", 0));
            }

            result.put("datasets", map);
        } catch (Exception e) {
            log.error("Exception in feedbacksActivity - ", e);
            return Response.status(Status.BAD_REQUEST).entity(getErrorJson("errorMessages", "Exception in feedbacksActivity - ", e)).build();
        }

        return Response.ok().entity(result.toString()).build();
    }

    /**
     * Renders the continuous-feedback statistics gadget from the map returned by
     * getContinuousFeedbackStatistics, under the key feedbacks.
     */
    @GET
    @Path("/get-continuous-feedback-stats")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getContinuousFeedbackStats(@Context HttpServletRequest request) throws IOException {

        Response rsp = checkLicense();
        if (rsp != null) {
            return rsp;
        }

        Response response = null;
        ApplicationUser user = jiraAuthContext.getLoggedInUser();
        UserDetails loggedInUserDetails = userService.findJiraUser(user, user.getKey());
        StringWriter writer = new StringWriter();
        String outputHtml = "";

        try {
            Map<String, Object> params = new HashMap<>();
            params.put("req", request);
            params.put("userId", user.getKey());
            params.put("userName", user.getDisplayName());
            params.put("tz", loggedInUserDetails.getTimeZone());
            params.put("datePattern", "dd/MMM/yy h:mm a");

            String upraiseGadget = request.getParameter("upraiseGadget");
            boolean isUpraiseGadget = false;
            if (!StringUtils.isBlank(upraiseGadget) && upraiseGadget.equalsIgnoreCase("true")) {
                isUpraiseGadget = true;
            }
            params.put("upraiseGadget", isUpraiseGadget);
            
            // Unlike most handlers, which nest the constants under a constants key, this one
            // copies them into the top-level parameters. The template therefore refers to them by
            // their bare names.
            params.putAll(Constants.getConstantsMap());

            Map<String, Integer> stats = feedbackService.getContinuousFeedbackStatistics();
            params.put("results", stats);
            templateRenderer.render("/templates/upraise/dashboard/feedbacks_stats_gadget.vm", params, writer);
            outputHtml = writer.toString();
        } catch (RenderingException e) {
            log.error("RenderingException in getContinuousFeedbackStats - ", e);
            return Response.status(Status.BAD_REQUEST).entity(getErrorJson("errorMessages", "RenderingException in getContinuousFeedbackStats", e)).build();
        } catch (IOException e) {
            log.error("IOException in getContinuousFeedbackStats - ", e);
            return Response.status(Status.BAD_REQUEST).entity(getErrorJson("errorMessages", "IOException in getContinuousFeedbackStats", e)).build();
        }

        JSONObject result = new JSONObject();
        try {
            result.put("feedbacks", outputHtml);
        } catch (JSONException e) {
            log.error("JSONException in getContinuousFeedbackStats - ", e);
            return Response.status(Status.BAD_REQUEST).entity(getErrorJson("errorMessages", "JSONException in getContinuousFeedbackStats", e)).build();
        }
        response = Response.ok().entity(result.toString()).build();
        return response;
    }

    /**
     * Renders the viewer's profile card and also returns the ids it used. Designation, manager and
     * their ids fall back to the translated "not available" text and 0 when the plugin user,
     * designation or manager is missing. For example, a user with no manager gets managername NA,
     * managerId 0 and an empty managerKey.
     */
    @GET
    @Path("/get-user-profile")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getUserProfile(@Context HttpServletRequest request) throws IOException {

        Response rsp = checkLicense();
        if (rsp != null) {
            return rsp;
        }

        Response response = null;
        FeedbackSearchFilter filter = buildFilter(request);
        ApplicationUser user = jiraAuthContext.getLoggedInUser();
        UserDetails loggedInUserDetails = userService.findJiraUser(user, user.getKey());
        filter.setLoggedInUser(user.getKey());
        StringWriter writer = new StringWriter();
        String outputHtml = "";
        Long upraiseuserid = 0l;
        Long designationId = 0l;
        Long managerId =0l;
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("req", request);
            params.put("userId", user.getKey());
            params.put("userName", user.getDisplayName());
            params.put("tz", loggedInUserDetails.getTimeZone());
            params.put("datePattern", "dd/MMM/yy h:mm a");

            String upraiseGadget = request.getParameter("upraiseGadget");
            boolean isUpraiseGadget = false;
            if (!StringUtils.isBlank(upraiseGadget) && upraiseGadget.equalsIgnoreCase("true")) {
                isUpraiseGadget = true;
            }
            params.put("upraiseGadget", isUpraiseGadget);
            List<Team> teamsList = new ArrayList<Team>();
            params.putAll(Constants.getConstantsMap());
            String managername = i18n.getText("upraise.NA.text");
            String designation = i18n.getText("upraise.NA.text");
            String managerKey ="";
            params.put("username", loggedInUserDetails.getDisplayName());
            // The avatar URL map is read with the large-icon key defined on BaseWebAction.
            params.put("avtarurl", loggedInUserDetails.getAvatarUrls().get(BaseWebAction.USER_ICON_LARGE));
            params.put("showeditprofilebutton", false);
            User upraiseUser = userService.findByUsername(null, user.getKey());
            if(upraiseUser!=null){
                upraiseuserid = upraiseUser.getId();
                if(upraiseUser.getDesignation()!=null){
                    designation=upraiseUser.getDesignation().getName();
                    designationId=upraiseUser.getDesignation().getId();
                }
                if(upraiseUser.getManager()!=null){
                    managername=upraiseUser.getManager().getFullName();
                    managerId=upraiseUser.getManager().getId();
                    managerKey=upraiseUser.getManager().getUsername();
                }
                // The team list is replaced only when a plugin user exists. Otherwise it stays as
                // the empty list created above.
                teamsList = upraiseUser.getTeams();
            }
            params.put("managername", managername);
            params.put("managerKey", managerKey);
            params.put("designation", designation);
            params.put("teams", teamsList);
            // The teams are serialised with the Jackson 1 ObjectMapper, so the template gets a
            // JSON array string. A null or empty team list becomes the literal "[]".
            ObjectMapper mapper = new ObjectMapper();

            if (teamsList != null && teamsList.size() > 0) {
                params.put("teamsInfo", mapper.writeValueAsString(teamsList));
            }else {
                params.put("teamsInfo", "[]");
            }

            templateRenderer.render("/templates/upraise/dashboard/user_profile_gadget.vm", params, writer);
            outputHtml = writer.toString();
        } catch (RenderingException e) {
            log.error("RenderingException in getUserProfile - ", e);
            return Response.status(Status.BAD_REQUEST).entity(getErrorJson("errorMessages", "RenderingException in getUserProfile", e)).build();
        } catch (IOException e) {
            log.error("IOException in getUserProfile - ", e);
            return Response.status(Status.BAD_REQUEST).entity(getErrorJson("errorMessages", "IOException in getUserProfile", e)).build();
        }

        JSONObject result = new JSONObject();
        try {
            result.put("feedbacks", outputHtml);
            // userid, designationId and managerId are 0 when no matching record was found, so the
            // client can tell that case from a real id.
            result.put("userid", upraiseuserid);
            result.put("username", user.getDisplayName());
            result.put("designationId", designationId);
            result.put("managerId", managerId);
            } catch (JSONException e) {
            log.error("JSONException in getUserProfile - ", e);
            return Response.status(Status.BAD_REQUEST).entity(getErrorJson("errorMessages", "JSONException in getUserProfile", e)).build();
        }
        response = Response.ok().entity(result.toString()).build();
        return response;
    }

    /**
     * Renders a card with up to two other users taken from getOtherUsers; any further users are
     * ignored. isRecord tells the template whether at least one exists. With exactly one other
     * user, secondUser and secondUserDetails are null.
     */
    @GET
    @Path("/company-users-profile")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCompanyUsersProfile(@Context HttpServletRequest request) throws IOException {

        Response rsp = checkLicense();
        if (rsp != null) {
            return rsp;
        }

        Response response = null;
        ApplicationUser user = jiraAuthContext.getLoggedInUser();
        UserDetails loggedInUserDetails = userService.findJiraUser(user, user.getKey());
        StringWriter writer = new StringWriter();
        String outputHtml = "";
        try {

            List<User> users = userService.getOtherUsers(user.getKey());
            Map<String, Object> params = new HashMap<>();
            if(users.size() > 0){
                User firstUser = users.get(0);
                User secondUser = users.size() > 1? users.get(1) : null;
                
                // This findJiraUser overload takes the viewer key and the target username, unlike
                // the call above, which passes the ApplicationUser itself.
                UserDetails firstUserDetails = userService.findJiraUser(user.getKey(), firstUser.getUsername());
                UserDetails secondUserDetails = null;
                if(secondUser != null){
                    secondUserDetails = userService.findJiraUser(user.getKey(), secondUser.getUsername());
                }
                params.put("firstUserDetails", firstUserDetails);
                params.put("firstUser", firstUser);
                params.put("secondUserDetails", secondUserDetails);
                params.put("secondUser", secondUser);
                params.put("isRecord", true);
            }else{
                params.put("isRecord", false);
            }
            params.put("req", request);
            params.put("userId", user.getKey());
            params.put("tz", loggedInUserDetails.getTimeZone());
            params.put("datePattern", "dd/MMM/yy h:mm a");

            String upraiseGadget = request.getParameter("upraiseGadget");
            boolean isUpraiseGadget = false;
            if (!StringUtils.isBlank(upraiseGadget) && upraiseGadget.equalsIgnoreCase("true")) {
                isUpraiseGadget = true;
            }
            params.put("upraiseGadget", isUpraiseGadget);
            params.putAll(Constants.getConstantsMap());
            templateRenderer.render("/templates/upraise/dashboard/company_users_profile.vm", params, writer);
            outputHtml = writer.toString();
        } catch (RenderingException e) {
            log.error("RenderingException in getUserProfile - ", e);
            return Response.status(Status.BAD_REQUEST).entity(getErrorJson("errorMessages", "RenderingException in getUserProfile", e)).build();
        } catch (IOException e) {
            log.error("IOException in getUserProfile - ", e);
            return Response.status(Status.BAD_REQUEST).entity(getErrorJson("errorMessages", "IOException in getUserProfile", e)).build();
        }

        JSONObject result = new JSONObject();
        try {
            result.put("outputHtml", outputHtml);
        } catch (JSONException e) {
            log.error("JSONException in getUserProfile - ", e);
            return Response.status(Status.BAD_REQUEST).entity(getErrorJson("errorMessages", "JSONException in getUserProfile", e)).build();
        }
        response = Response.ok().entity(result.toString()).build();
        return response;
    }

    /**
     * Removes a to-do item for the viewer. A missing or unparsable entityId becomes 0 through
     * toLong and gets a 400 with the invalid-item message. Any positive id is passed on with the
     * raw type parameter and the viewer's plugin user id.
     */
    @POST
    @Path("/upraise-remove-todo")
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeTodoItem(@Context HttpServletRequest request) throws IOException {
        Response rsp = checkLicense();
        if (rsp != null) {
            return rsp;
        }

        ApplicationUser user = jiraAuthContext.getLoggedInUser();
        User loggedInUser = userService.findByUsername(null, user.getKey());
        String type = request.getParameter("type");
        long entityId = NumberUtils.toLong(request.getParameter("entityId"));
        if(entityId > 0l){
            feedbackRequestService.removeTodoItem(entityId, type, loggedInUser.getId());
            return Response.ok().build();
        }
        
        return Response.status(Status.BAD_REQUEST).entity(getErrorJson("errorMessages", i18n.getText("upraise.feedback.invalid.todo.item"))).build();
    }

    /**
     * Renders the to-do list, paging through the feedback, form and objective categories. A viewer
     * without a plugin record, without access, or with an invalid license gets 200 with the
     * unauthorised template instead of an error status.
     */
    @GET
    @Path("/upraise-todo-list")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTodoList(@Context HttpServletRequest request) throws IOException {
        Response response = null;
        ApplicationUser user = jiraAuthContext.getLoggedInUser();
        User loggedInUser = userService.findByUsername(null, user.getKey());
        StringWriter writer = new StringWriter();
        String outputHtml = "";

        JSONObject result = new JSONObject();
        if (loggedInUser != null && loggedInUser.isCanAccess() && licenseChecker.checkValidLicense()) {
            try {
                String searchBy = request.getParameter("searchBy");
                int startIndex = NumberUtils.toInt(request.getParameter("startIndex"));
                String lastEntry = request.getParameter("lastEntry");

                // The refresh control is offered only on the first page, where startIndex is 0 or
                // missing.
                boolean showRefresh = (startIndex == 0);
                
                boolean isOkrEnabled = Boolean.valueOf(settingsService.get("okr_enabled"));
                boolean isFeedbacksEnabled = Boolean.valueOf(settingsService.get("feedback_enabled")) && FeedbackPermission.hasShowFeedbackMenu(loggedInUser);
                boolean isFormsEnabled = Boolean.valueOf(settingsService.get("form_enabled"));

                TodoSearchResults results = new TodoSearchResults();
                // A specific category stops after its own case. "All" starts at Feedback and falls
                // through the later categories.
                boolean addBreak = (!"All".equals(searchBy));
                String key = (addBreak ? searchBy : "Feedback");
                // lastEntry names the category that ended the previous page. Resuming there, with
                // startIndex as the offset inside it, continues "show more" where it stopped
                // rather than starting again at Feedback.
                key = (StringUtils.isBlank(lastEntry) ? key : lastEntry);
                // For "All", cases fall through so the categories fill up to ten items in order
                switch (key) {
                    case "Feedback":
                        if (isFeedbacksEnabled) {
                            results = feedbackService.getFeedbackTodos(startIndex, results, loggedInUser);
                            // Once a category has been fetched, the offset applies only to it, so
                            // the next categories start from their first item.
                            startIndex = 0;
                        }
                        if (addBreak) {
                            break;
                        }
                        // When feedback alone filled exactly ten items, showMore is forced on so
                        // the client can ask for the rest. The form case below uses >= for the
                        // same purpose.
                        if (results.getTodos().size() == 10 && !results.isShowMore()) {
                            results.setShowMore(true);
                        }
                    case "Form":
                        // Later categories are fetched only while fewer than ten items are
                        // collected, which keeps a page at about ten items.
                        if (isFormsEnabled && results.getTodos().size() < 10) {

                            // If nothing has been collected yet and the page did not resume in
                            // Form, any offset left from an earlier category is dropped. For
                            // example, resuming from Feedback at offset 10 with feedback disabled
                            // would otherwise skip the first ten forms.
                            if (results.getTodos().size() == 0 && !"Form".equals(lastEntry)) {
                                startIndex = 0;
                            }

                            results = responseService.getFormTodos(startIndex, results, loggedInUser);
                            startIndex = 0;
                        }
                        if (addBreak) {
                            break;
                        }
                        if (results.getTodos().size() >= 10 && !results.isShowMore()) {
                            results.setShowMore(true);
                        }
                    case "Objective":
                        if (isOkrEnabled && results.getTodos().size() < 10) {

                            if (results.getTodos().size() == 0 && !"Objective".equals(lastEntry)) {
                                startIndex = 0;
                            }

                            results = objectiveService.getObjectiveTodos(startIndex, results, loggedInUser);
                        }
                        break;
                    // An unrecognised searchBy or lastEntry matches no case, so the template
                    // renders an empty result.
                    default:
                        break;
                }
                
                Map<String, UserDetails> userDetails = new HashMap<>();
                // Only Feedback to-dos are enriched, by casting each item to FeedbackRequest and
                // attaching creator and feedback-for details. The shared cache means a user who
                // appears several times is looked up once.
                for (Object item : results.getTodos()) {
                    TodoItem todo = (TodoItem) item;
                    if("Feedback".equals(todo.getType())){
                        FeedbackRequest req = (FeedbackRequest)todo.getItem();
                        req.setCreatorDetails(getJiraUserDetails(userDetails, user, req.getCreator()));
                        req.setFeedbackForDetails(getJiraUserDetails(userDetails, user, req.getFeedbackFor()));
                    }
                }
                
                String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("req", request);
                params.put("result", results);
                params.put("constants", Constants.getConstantsMap());
                params.put("StringUtils", new StringUtils());
                params.put("baseUrl", baseUrl);
                // toInt gives 0 when the grading-type setting is missing or not numeric.
                int companyGradingType = NumberUtils.toInt(settingsService.get("COMPANY_OBJ_GRADING_TYPE"));
                params.put("companyGradingType", companyGradingType);
                params.put("showRefresh", showRefresh);
                params.put("loggedIn", loggedInUser);
                
                UserDetails loggedInUserDetails = userService.findJiraUser(user, user.getKey());
                params.put("loggedInUserDetails", loggedInUserDetails);
                params.put("atl_token", Util.getXsrfToken(request));

                templateRenderer.render("/templates/upraise/common/upraise_todo_list.vm", params, writer);
                outputHtml = writer.toString();
                result.put("outputHtml", outputHtml);
                response = Response.ok().entity(result.toString()).build();
                return response;
            } catch (RenderingException e) {
                log.error("RenderingException in getTodoList - ", e);
                return Response.status(Status.BAD_REQUEST).entity(getErrorJson("errorMessages", "RenderingException in getTodoList", e)).build();
            } catch (JSONException e) {
                log.error("JSONException in getTodoList - ", e);
                return Response.status(Status.BAD_REQUEST).entity(getErrorJson("errorMessages", "JSONException in getTodoList", e)).build();
            } catch (Exception e) {
                log.error("Exception in getTodoList - ", e);
                return Response.status(Status.BAD_REQUEST).entity(getErrorJson("errorMessages", "Exception in getTodoList", e)).build();
            }
        } else {
            try {
                Map<String, Object> context = new HashMap<>();
                context.put("hideSidebar", true);
                templateRenderer.render("/templates/upraise/common/unauthorised_user.vm", context, writer);
                outputHtml = writer.toString();
                result.put("outputHtml", outputHtml);
                response = Response.ok().entity(result.toString()).build();
                return response;
            } catch (RenderingException e) {
                log.error("RenderingException in getTodoList - ", e);
                return Response.status(Status.BAD_REQUEST).entity(getErrorJson("errorMessages", "RenderingException in getTodoList", e)).build();
            } catch (JSONException e) {
                log.error("JSONException in getTodoList - ", e);
                return Response.status(Status.BAD_REQUEST).entity(getErrorJson("errorMessages", "JSONException in getTodoList", e)).build();
            }
        }
    }

    /**
     * Renders the activity feed for the viewer. It pages through the activity log and keeps only
     * the entries this viewer may see, up to ten per request. Each kept entry is given its parent
     * object, the user details and its comment permission, then the feed or list-fragment template
     * is rendered with a showMore flag and the next startIndex.
     */
    @GET
    @Path("/upraise-activity-feed")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getActivityFeed(@Context HttpServletRequest request) throws IOException {
        Response response = null;
        ApplicationUser user = jiraAuthContext.getLoggedInUser();
        User loggedInUser = userService.findByUsername(null, user.getKey());
        
        StringWriter writer = new StringWriter();
        String outputHtml = "";
        JSONObject result = new JSONObject();

        // The same logged-in user is fetched through ComponentAccessor. This instance is the one
        // passed to the Jira browse-project permission check for issue-linked feedback.
        ApplicationUser logged_InUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        
        if (loggedInUser != null && loggedInUser.isCanAccess() && licenseChecker.checkValidLicense()) {

            ActivityLogSearchFilter filter = buildActivityFilter(request);
            
            String startIndexStr = request.getParameter("startIndex");
            int startIndex = NumberUtils.toInt(startIndexStr);

            filter.setLoggedInUser(user.getKey());

            List<ActivityLog> activityLogs = new ArrayList<>();

            boolean isOkrEnabled = Boolean.valueOf(settingsService.get("okr_enabled"));
            boolean isFeedbacksEnabled = Boolean.valueOf(settingsService.get("feedback_enabled")) && FeedbackPermission.hasShowFeedbackMenu(loggedInUser);
            // The permission to create comments is computed once. Each objective entry then
            // combines it with whether its objective or key result is deleted.
            boolean canCreateOkrComment = OkrPermission.hasCreateComment(loggedInUser);
            boolean isFormsEnabled = Boolean.valueOf(settingsService.get("form_enabled"));

            Map<String, UserDetails> userDetails = new HashMap<>();
            int totalResults = 0;
            boolean firstload = (startIndex == 0);
            // Keep fetching pages until ten visible entries are collected or the log is exhausted
            while (activityLogs.size() < 10) {
                // Each pass asks for the page that starts at the current offset. The third
                // argument is false here, while getActivityLog passes its isCompanyLog flag.
                filter.setStartIndex(startIndex);
                ActivityLogSearchResult asr = activityLogService.renderActivityLog(filter, user.getKey(), false);
                List<ActivityLog> list = asr.getActivityLog();
                totalResults = asr.getTotalRows();
                // Paging stops when there are no rows, when the offset has reached the total, or
                // when the page is empty. For example, with 25 total rows and startIndex 25,
                // nothing more is fetched.
                if (totalResults == 0 || (startIndex > 0 && startIndex == totalResults) || list == null || list.isEmpty()) {
                    break;
                }
                // index counts the entries examined, visible or not, so the offset moves past
                // everything that was consumed. Entries not reached because of the ten-item cap
                // are not counted. For example, if the tenth visible entry is the thirteenth on a
                // page starting at 0, the next request starts at 13.
                int index = 0;
                
                for (ActivityLog activityLog : list) {
                    if(activityLogs.size() == 10){
                        break;
                    }
                    
                    // An entry is considered only when the filter is "All" or names its category,
                    // and only when that module is enabled.
                    if (("All".equals(filter.getSearchBy()) || "Objective".equals(filter.getSearchBy())) && "Objective".equals(activityLog.getCategory())) {
                        if (isOkrEnabled) {
                            if (ObjectiveMapping.class.getName().equals(activityLog.getObjectType())) {
                                Objective objective = objectiveService.retrieveObjectiveWithoutLinks(NumberUtils.toLong(activityLog.getObjectId()));

                                if (objective != null && objective.hasViewObjectivePermission(loggedInUser)) {
                                    boolean flag = true;
                                    if("Graded".equals(activityLog.getActivity())){
                                        // A Graded entry is hidden unless the objective's status
                                        // is 3 or 6, or the viewer created the log entry.
                                        if(3 != objective.getStatus() && 6 != objective.getStatus() && !loggedInUser.getUsername().equals(activityLog.getCreator())){
                                            flag = false;
                                        }else{
                                            try {
                                                JsonNode settings = null;
                                                Integer gradingType = null;
                                                // The objective's own grading settings win when they
                                                // are non-blank. Otherwise the settings and grading
                                                // type of its cycle apply.
                                                if (StringUtils.isNotBlank(objective.getGradingSettings())) {
                                                    settings = objective.getGradingSettingsJson();
                                                    gradingType = objective.getGradingType();
                                                } else {
                                                    settings = objective.getObjectiveCycle().getGradingSettingsJson();
                                                    gradingType = objective.getObjectiveCycle().getGradingType();
                                                }
                                                
                                                double grade = activityLog.getMessageJson().get("grade").getAsDouble();
                                                JsonObject json = activityLog.getMessageJson();
                                                // Grading type 2 shows the grade against the scale
                                                // size. The grade is a double here, so grade 3 with
                                                // size 5 reads "3.0 / 5"; the key-result branch
                                                // reads the grade as an int and shows "3 / 5".
                                                if (settings != null && gradingType == 2) {
                                                    String gradeStr = grade + " / " + settings.get("size").asInt();
                                                    json.addProperty("gradeStr", gradeStr);
                                                }
                                                // Grading type 1 maps the grade to the name of the
                                                // choice whose integer value equals it. The last
                                                // matching choice wins, and with no match no
                                                // gradeStr is added.
                                                if (settings != null && gradingType == 1) {
                                                    for (JsonNode choice : settings.get("choices")) {
                                                        if(grade == choice.get("value").asInt()){
                                                            String gradeStr = choice.get("name").asText();
                                                            json.addProperty("gradeStr", gradeStr);
                                                        }
                                                    }
                                                }
                                                // The enriched JSON is written back into the message
                                                // so the template can read gradeStr. Any failure
                                                // above, such as missing keys or settings, hides the
                                                // entry instead.
                                                activityLog.setMessage(json.toString());
                                            } catch (Exception e) {
                                                flag = false;
                                            }
                                        }
                                    }
                                    // A confidence change is shown only when both from and to are
                                    // present and each resolves to a status whose key is not
                                    // not_applicable. For example, a from id that resolves to
                                    // not_applicable hides the entry.
                                    if("UpdatedConfidenceStatus".equals(activityLog.getActivity())){
                                        if(activityLog.getMessageJson() != null && activityLog.getMessageJson().has("from") && activityLog.getMessageJson().has("to")){
                                            if(activityLog.getMessageJson().has("from")){
                                                // The value is read as a string and parsed with
                                                // toInt, so an unparsable value becomes 0 and that
                                                // id is looked up.
                                                int from = NumberUtils.toInt(activityLog.getMessageJson().get("from").getAsString());
                                                ConfidenceStatus cs = objectiveService.getConfidenceStatusById(from);
                                                if(cs == null || "not_applicable".equals(cs.getKey())){
                                                    flag = false;
                                                }
                                            }
                                            if(activityLog.getMessageJson().has("to")){
                                                int to = NumberUtils.toInt(activityLog.getMessageJson().get("to").getAsString());
                                                ConfidenceStatus cs = objectiveService.getConfidenceStatusById(to);
                                                if(cs == null || "not_applicable".equals(cs.getKey())){
                                                    flag = false;
                                                } 
                                            }
                                        }else{
                                            flag = false;
                                        }
                                    }
                                    // A visible objective entry gets creator and owner details,
                                    // the objective message with its tagged users decrypted, the
                                    // objective as its parent, and the objective title and unit
                                    // id.
                                    if(flag){
                                        activityLog.setCreatorDetails(getJiraUserDetails(userDetails, user, activityLog.getCreator()));
                                        objective.setOwnerDetails(getJiraUserDetails(userDetails, user, objective.getOwner()));
                                        objective.setMessage(userService.decryptTaggedUsersFromMessage(objective.getMessage()));
                                        activityLog.setParentObject(objective);
                                        activityLog.setCanCommentOnActivity(!objective.getIsDeleted() && canCreateOkrComment);
                                        activityLog.setTitle(objective.getTitle());
                                        if(objective.getUnit()!=null)
                                        	activityLog.setEntityUnitId(objective.getUnit().getId());
                                        activityLogs.add(activityLog);
                                    }
                                }
                            } else if (ObjectiveKeyResultMapping.class.getName().equals(activityLog.getObjectType())) {
                                // Key-result entries follow the objective rules above, but take
                                // permission, status and grading from the key result's parent
                                // objective.
                                ObjectiveKeyResult okr = objectiveService.retrieveObjectiveKeyResult(NumberUtils.toLong(activityLog.getObjectId()));
                                if (okr != null && okr.getObjective() != null && okr.getObjective().hasViewObjectivePermission(loggedInUser)) {
                                	
                                    boolean flag = true;
                                    if("Graded".equals(activityLog.getActivity())){
                                        if(3 != okr.getObjective().getStatus() && 6 != okr.getObjective().getStatus() && !loggedInUser.getUsername().equals(activityLog.getCreator())){
                                            flag = false;
                                        }else{
                                            try {
                                                JsonNode settings = null;
                                                Integer gradingType = null;
                                                if (StringUtils.isNotBlank(okr.getObjective().getGradingSettings())) {
                                                    settings = okr.getObjective().getGradingSettingsJson();
                                                    gradingType = okr.getObjective().getGradingType();
                                                } else {
                                                    settings = okr.getObjective().getObjectiveCycle().getGradingSettingsJson();
                                                    gradingType = okr.getObjective().getObjectiveCycle().getGradingType();
                                                }
                                                
                                                int grade = activityLog.getMessageJson().get("grade").getAsInt();
                                                JsonObject json = activityLog.getMessageJson();
                                                if (settings != null && gradingType == 2) {
                                                    String gradeStr = grade + " / " + settings.get("size").asInt();
                                                    json.addProperty("gradeStr", gradeStr);
                                                }
                                                if (settings != null && gradingType == 1) {
                                                    for (JsonNode choice : settings.get("choices")) {
                                                        if(grade == choice.get("value").asInt()){
                                                            String gradeStr = choice.get("name").asText();
                                                            json.addProperty("gradeStr", gradeStr);
                                                        }
                                                    }
                                                }
                                                activityLog.setMessage(json.toString());
                                            } catch (Exception e) {
                                                flag = false;
                                            }
                                        }
                                    }
                                    if("UpdatedConfidenceStatus".equals(activityLog.getActivity())){
                                        if(activityLog.getMessageJson() != null && activityLog.getMessageJson().has("from") && activityLog.getMessageJson().has("to")){
                                            if(activityLog.getMessageJson().has("from")){
                                                int from = NumberUtils.toInt(activityLog.getMessageJson().get("from").getAsString());
                                                ConfidenceStatus cs = objectiveService.getConfidenceStatusById(from);
                                                if(cs == null || "not_applicable".equals(cs.getKey())){
                                                    flag = false;
                                                }
                                            }
                                            if(activityLog.getMessageJson().has("to")){
                                                int to = NumberUtils.toInt(activityLog.getMessageJson().get("to").getAsString());
                                                ConfidenceStatus cs = objectiveService.getConfidenceStatusById(to);
                                                if(cs == null || "not_applicable".equals(cs.getKey())){
                                                    flag = false;
                                                } 
                                            }
                                        }else{
                                            flag = false;
                                        }
                                    }
                                    if(flag){
                                        activityLog.setCreatorDetails(getJiraUserDetails(userDetails, user, activityLog.getCreator()));
                                        okr.setOwnerDetails(getJiraUserDetails(userDetails, user, okr.getOwner()));
                                        okr.setMessage(userService.decryptTaggedUsersFromMessage(okr.getMessage()));
                                        activityLog.setParentObject(okr);
                                        activityLog.setCanCommentOnActivity(!okr.getIsDeleted() && canCreateOkrComment);
                                        activityLog.setTitle(okr.getName());
                                        if(okr.getObjective().getUnit()!=null)
    	                                	activityLog.setEntityUnitId(okr.getObjective().getUnit().getId());
                                        activityLogs.add(activityLog);
                                    }
                                }
                            } else if (ObjectiveCommentMapping.class.getName().equals(activityLog.getObjectType())) {
                                
                                // A deleted comment is rebuilt from the values stored in the log
                                // message. It is shown only if its objective or key result is
                                // still viewable and its sharing includes the viewer. Missing keys
                                // throw, and the warn log below then skips the entry.
                                if("Deleted".equals(activityLog.getActivity()) && activityLog.getMessageJson() != null){
                                    try{
                                        JsonObject json = activityLog.getMessageJson();
                                        long objectiveId = json.get("objectiveId").getAsLong();
                                        Long okrId = NumberUtils.toLong(json.get("okrId").getAsString());
                                        int sharedWith = json.get("sharedWith").getAsInt();
                                        String sharingCsv = json.get("sharingCsv").getAsString();
                                        String creator = json.get("creator").getAsString();
                                        String message = json.get("message").getAsString();
                                        
                                        boolean visible = false;
                                        // A positive okrId attaches the key result; otherwise the
                                        // objective given by objectiveId is attached. isOkr tells
                                        // the template which kind of parent it holds.
                                        if(okrId != null && okrId > 0l){
                                            ObjectiveKeyResult okr = objectiveService.retrieveObjectiveKeyResult(okrId);
                                            if (okr != null && okr.getObjective() != null && okr.getObjective().hasViewObjectivePermission(loggedInUser)) {
                                                visible = true;
                                                activityLog.setParentObject(okr);
                                                activityLog.setCanCommentOnActivity(!okr.getIsDeleted() && canCreateOkrComment);
                                                activityLog.setTitle(okr.getName());
                                                if(okr.getObjective().getUnit()!=null)
        	                                	activityLog.setEntityUnitId(okr.getObjective().getUnit().getId());
                                                json.addProperty("isOkr", true);
                                            }
                                        }else{
                                            Objective objective = objectiveService.retrieveOnlyObjectiveEntity(objectiveId);
                                            if (objective != null && objective.hasViewObjectivePermission(loggedInUser)) {
                                                visible = true;
                                                activityLog.setParentObject(objective);
                                                activityLog.setCanCommentOnActivity(!objective.getIsDeleted() && canCreateOkrComment);
                                                activityLog.setTitle(objective.getTitle());
                                                if(objective.getUnit()!=null)
        	                                	activityLog.setEntityUnitId(objective.getUnit().getId());
                                                json.addProperty("isOkr", false);
                                            }
                                        }
                                        
                                        if(visible){
                                            visible = false;
                                            // Sharing mode 1 shows the entry to everyone, and the
                                            // creator always sees it. Otherwise the viewer's
                                            // username must equal one CSV element exactly, so with
                                            // "a,b" viewer b matches, but with "a, b" the element
                                            // " b" does not.
                                            if((sharedWith == 1) || (loggedInUser.getUsername().equals(creator))){
                                                visible = true;
                                            }else if(StringUtils.isNotBlank(sharingCsv)){
                                                String[] sharings = sharingCsv.split(",");
                                                for (String string : sharings) {
                                                    if(loggedInUser.getUsername().equals(string)){
                                                        visible = true;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                            
                                        if(visible){
                                            activityLog.setCreatorDetails(getJiraUserDetails(userDetails, user, activityLog.getCreator()));
                                            json.addProperty("message", userService.decryptTaggedUsersFromMessage(message));
                                            activityLog.setMessage(json.toString());
                                            activityLogs.add(activityLog);
                                        }
                                    }catch(Exception e){ log.warn("Could not read deleted objective comment activity - ", e); }
                                }else{
                                    // A live comment is shown when the viewer can see both the
                                    // comment and its objective. If the comment is tied to a key
                                    // result that still exists, the title and comment permission
                                    // come from that key result instead.
                                    ObjectiveComment comment = objectiveCommentService.getObjectiveComment(NumberUtils.toInt(activityLog.getObjectId()));
                                    if (comment != null && comment.canView(loggedInUser) && comment.getObjective() != null && comment.getObjective().hasViewObjectivePermission(loggedInUser)) {
                                        activityLog.setCreatorDetails(getJiraUserDetails(userDetails, user, activityLog.getCreator()));
                                        comment.setMessage(userService.decryptTaggedUsersFromMessage(comment.getMessage()));
                                        activityLog.setParentObject(comment);
                                        activityLog.setCanCommentOnActivity(!comment.getObjective().getIsDeleted() && canCreateOkrComment);
                                        activityLog.setTitle(comment.getObjective().getTitle());
                                        if(comment.getObjectiveKeyResultId() != null && comment.getObjectiveKeyResultId() > 0l){
                                            ObjectiveKeyResult okr = objectiveService.retrieveObjectiveKeyResult(comment.getObjectiveKeyResultId());
                                            if(okr != null){
                                                activityLog.setCanCommentOnActivity(!okr.getIsDeleted() && canCreateOkrComment);
                                                activityLog.setTitle(okr.getName());
                                            }
                                        }
                                        if(comment.getObjective().getUnit()!=null)
	                                	activityLog.setEntityUnitId(comment.getObjective().getUnit().getId());
                                        activityLogs.add(activityLog);
                                    }
                                }
                            }
                        }
                    }
                    
                    if (("All".equals(filter.getSearchBy()) || "Feedback".equals(filter.getSearchBy())) && "Feedback".equals(activityLog.getCategory())) {
                        if (isFeedbacksEnabled) {
                            if (FeedbackMapping.class.getName().equals(activityLog.getObjectType())) {
                                // A deleted feedback entry is rebuilt as a temporary Feedback from
                                // the logged values: one receiver, a tag only when tagText is
                                // non-blank, sharings from the CSV and a date parsed with the
                                // dd/MMM/yyyy pattern. isFeedbackVisible then decides visibility
                                // as it would for a live record.
                                if("Deleted".equals(activityLog.getActivity()) && activityLog.getMessageJson() != null){
                                    try{
                                        JsonObject json = activityLog.getMessageJson();
                                        int sharedWith = json.get("sharedWith").getAsInt();
                                        String sharingCsv = json.get("sharingCsv").getAsString();
                                        String creator = json.get("creator").getAsString();
                                        String message = json.get("message").getAsString();
                                        String created = json.get("created").getAsString();
                                        String receiver = json.get("receiver").getAsString();
                                        String tagText = json.get("tagText").getAsString();
                                        String tagColor = json.get("tagColor").getAsString();
                                        
                                        FeedbackTag tag = StringUtils.isNotBlank(tagText) ? new FeedbackTag(null, tagText, "", 0, tagColor) : null;
                                        
                                        List<FeedbackSharing> sharingList = new ArrayList<FeedbackSharing>();
                                        if(StringUtils.isNotBlank(sharingCsv)){
                                            String[] sharings = sharingCsv.split(",");
                                            for (String string : sharings) {
                                                sharingList.add(new FeedbackSharing(null, null, string));
                                            }
                                        }
                                        
                                        Feedback feedback = new Feedback();
                                        feedback.setCreator(creator);
                                        List<String> rec = new ArrayList<>();
                                        rec.add(receiver);
                                        feedback.setReceivers(rec);
                                        feedback.setSharedWith(sharedWith);
                                        feedback.setFeedbackTag(tag);
                                        feedback.setFeedbackSharings(sharingList);
                                        feedback.setMessage(message);
                                        feedback.setCreated(DateFormatter.parse(created, "dd/MMM/yyyy"));
                                        
                                        if(feedback.isFeedbackVisible(loggedInUser)){
                                            activityLog.setCreatorDetails(getJiraUserDetails(userDetails, user, activityLog.getCreator()));
                                            feedback.setCreatorDetails(getJiraUserDetails(userDetails, user, creator));
                                            feedback.setReceiverDetails(getJiraUserDetails(userDetails, user, receiver));
                                            // Each rebuilt sharing gets user details, so the
                                            // template can show who the deleted feedback had been
                                            // shared with.
                                            for (FeedbackSharing feedbackSharing : feedback.getFeedbackSharings()) {
                                                feedbackSharing.setUserDetails(getJiraUserDetails(userDetails, user, feedbackSharing.getUsername()));
                                            }
                                            feedback.setMessage(userService.decryptTaggedUsersFromMessage(feedback.getMessage()));
                                            activityLog.setParentObject(feedback);
                                            activityLogs.add(activityLog);
                                        }
                                    }catch(Exception e){ log.warn("Could not read deleted feedback activity - ", e); }
                                }else{
                                    // Live feedback gets creator details and details for its first
                                    // receiver only, its resource object, and for ISSUE resources
                                    // whether the viewer may browse that issue's project.
                                    Feedback feedback = feedbackService.retrieveFeedback(NumberUtils.toLong(activityLog.getObjectId()));
                                    if (feedback != null && feedback.isFeedbackVisible(loggedInUser)) {
                                        feedback.setCreatorDetails(getJiraUserDetails(userDetails, user, feedback.getCreator()));
                                        feedback.setReceiverDetails(getJiraUserDetails(userDetails, user, feedback.getReceivers().get(0)));
                                        feedback.setMessage(userService.decryptTaggedUsersFromMessage(feedback.getMessage()));
                                        feedback.setResourceObject(feedbackHelper.getResourceObject(feedback.getResourceType(), feedback.getResourceId()));
                                        if("ISSUE".equals(feedback.getResourceType())){
                                        	// The browse check runs only when a resource object
                                        	// was found, and it casts that object to MutableIssue
                                        	// for the permission manager.
                                        	if(feedback.getResourceObject()!=null)
                                        		feedback.setJiraPermission(permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, (MutableIssue) feedback.getResourceObject(), logged_InUser));
                                        }
                                        if(feedback.getFeedbackSharings()!=null){
                                        for(FeedbackSharing sharing:feedback.getFeedbackSharings())
                                        	sharing.setUserDetails(getJiraUserDetails(userDetails, user, sharing.getUsername()));
                                        }
                                        activityLog.setParentObject(feedback);
                                        // Live feedback entries are always open to comments,
                                        // unlike objective entries, which depend on deletion and
                                        // permission.
                                        activityLog.setCanCommentOnActivity(true);
                                        activityLog.setCreatorDetails(getJiraUserDetails(userDetails, user, activityLog.getCreator()));
                                        activityLogs.add(activityLog);
                                    }
                                }
                            } else if (FeedbackCommentMapping.class.getName().equals(activityLog.getObjectType())) {
                                if ("Deleted".equals(activityLog.getActivity()) && activityLog.getMessageJson() != null) {
                                    try {
                                        JsonObject json = activityLog.getMessageJson();
                                        long feedbackId = json.get("feedbackId").getAsLong();
                                        String message = json.get("message").getAsString();
                                        Feedback feedback = feedbackService.retrieveFeedback(feedbackId);
                                        if (feedback != null && feedback.isFeedbackVisible(loggedInUser)) {
                                        	activityLog.setCreatorDetails(getJiraUserDetails(userDetails, user, activityLog.getCreator()));
                                            feedback.setCreatorDetails(getJiraUserDetails(userDetails, user, feedback.getCreator()));
                                            feedback.setReceiverDetails(getJiraUserDetails(userDetails, user, feedback.getReceivers().get(0)));
                                            FeedbackComment comment = new FeedbackComment(null, feedback, message, null, null,null);
                                            comment.setMessage(userService.decryptTaggedUsersFromMessage(comment.getMessage()));
                                            activityLog.setParentObject(comment);
                                            activityLog.setCanCommentOnActivity(true);
                                            activityLogs.add(activityLog);
                                        }
                                    } catch (Exception e) {
                                    	e.printStackTrace();
                                    }
                                } else {
                                    // A live comment is shown when its parent feedback is visible
                                    // to the viewer. The parent gets its resource object, creator
                                    // details and first-receiver details before rendering.
                                    FeedbackComment comment = feedbackCommentService.retriveFeedbackComment(NumberUtils.toLong(activityLog.getObjectId()));
                                    if (comment != null && comment.getFeedback() != null && comment.getFeedback().isFeedbackVisible(loggedInUser)) {
                                        comment.getFeedback().setResourceObject(feedbackHelper.getResourceObject(comment.getFeedback().getResourceType(), comment.getFeedback().getResourceId()));
                                        comment.getFeedback().setCreatorDetails(getJiraUserDetails(userDetails, user, comment.getFeedback().getCreator()));
                                        comment.getFeedback().setReceiverDetails(getJiraUserDetails(userDetails, user, comment.getFeedback().getReceivers().get(0)));
                                        
                                        comment.setMessage(userService.decryptTaggedUsersFromMessage(comment.getMessage()));
                                        activityLog.setParentObject(comment);
                                        activityLog.setCreatorDetails(getJiraUserDetails(userDetails, user, activityLog.getCreator()));
                                        activityLog.setCanCommentOnActivity(true);
                                        activityLogs.add(activityLog);
                                    }
                                }
                            }
                        }
                    }

                    if (("All".equals(filter.getSearchBy()) || "Form".equals(filter.getSearchBy())) && "Form".equals(activityLog.getCategory())) {
                        // Form entries are considered only for DistributionUserMapping objects.
                        // findDistributionUser is called with the viewer's username, and a null
                        // result hides the entry.
                        if (isFormsEnabled && DistributionUserMapping.class.getName().equals(activityLog.getObjectType())) {
                            DistributionUser dUser = responseService.findDistributionUser(NumberUtils.toLong(activityLog.getObjectId()), loggedInUser.getUsername(), true);
                            if (dUser != null) {
                                boolean is360Review = "upraise_360_review".equals(dUser.getDistribution().getForm().getFormTemplate().getInternalName());
                                // In a 360 review, an entry created by the reviewer and seen by
                                // someone else may need to be anonymous. The check passes whether
                                // the viewer manages the distribution, using the Jira user id.
                                if (is360Review && dUser.getReviewer().getUsername().equals(activityLog.getCreator()) && !activityLog.getCreator().equals(loggedInUser.getUsername())) {
                                    boolean isUserManager = formService.isUserManagerInDistribution(dUser.getDistribution().getId(), user.getId());
                                    activityLog.setAnonymous(dUser.isReviewerAnonymous(isUserManager, loggedInUser, dUser.getDistribution(), is360Review));
                                }
                                
                                String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
                                if(activityLog.getActivity().equals("UpdatedSharing") && StringUtils.isNotBlank(activityLog.getMessage())){
                                	
                                	// Message holds a CSV of user ids or usernames; turn it into profile links
                                	String[] users = activityLog.getMessage().split(",");
                                	// For example, a message "12,u1" becomes two profile links
                                	// joined by a comma. Numeric tokens are looked up by id and
                                	// others by username, tokens with no matching user are
                                	// dropped, the username is URL-encoded and the full name is
                                	// HTML-escaped.
                                	String sharingUsers = "";
                                	for (String u : users) {
										User userD;
										if(NumberUtils.isNumber(u))
											userD = userService.findById(NumberUtils.toLong(u));
										else
											userD = userService.findByUsername(null, u);
										if(userD!=null){
											sharingUsers+="<a href='" + baseUrl + "/secure/upraise/admin/URUserAction!UserProfile.jspa?name=" + URLEncoder.encode(userD.getUsername(), "UTF-8") + "&tab=0' target='_top' class='upraise-username'>"+StringEscapeUtils.escapeHtml4(userD.getFullName())+"</a>";
											sharingUsers+=",";
										}
									}
                                	// Every link is followed by a comma, so the trailing one is
                                	// removed. If no user matched, the message becomes empty.
                                	activityLog.setMessage(StringUtils.removeEnd(sharingUsers, ","));
                                }

                                activityLog.setParentObject(dUser);
                                activityLog.setCreatorDetails(getJiraUserDetails(userDetails, user, activityLog.getCreator()));
                                // The title is the form name and the distribution title joined by
                                // " - ".
                                activityLog.setTitle(dUser.getDistribution().getForm().getName() + " - " + dUser.getDistribution().getTitle());
                                activityLogs.add(activityLog);
                            }
                        }
                    }
                    index++;
                }
                // The offset moves past every entry examined on this page before the loop decides
                // whether another page is needed.
                startIndex += index;
            }

            try {
                String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("req", request);
                // showMore is true while the offset is still below the total row count from the
                // last page fetched.
                params.put("showMore", (startIndex < totalResults));
                params.put("activityLogs", activityLogs);
                params.put("searchBy", filter.getSearchBy());
                params.put("constants", Constants.getConstantsMap());
                params.put("startIndex", startIndex);
                params.put("StringUtils", new StringUtils());
                // The no-records message appears only on the first load, so an empty later page
                // does not show it.
                params.put("showNoRecordsMsg", (firstload && activityLogs.size() == 0));
                params.put("baseUrl", baseUrl);
                params.put("isOkrEnabled", isOkrEnabled);
                params.put("isFeedbacksEnabled", isFeedbacksEnabled);
                params.put("isFormsEnabled", isFormsEnabled);
                params.put("loggedIn", loggedInUser);
                params.put("atl_token", Util.getXsrfToken(request));

                // Confidence statuses are indexed by id so the template can show the from and to
                // values of confidence-change entries.
                List<ConfidenceStatus> list = objectiveService.getConfidenceStatuses();
                Map<Integer, ConfidenceStatus> confMap = new HashMap<>();
                for (ConfidenceStatus cs : list) {
                    confMap.put(cs.getId(), cs);
                }
                params.put("confStatusMap", confMap);
                
                UserDetails loggedInUserDetails = userService.findJiraUser(user, user.getKey());
                params.put("loggedInUserDetails", loggedInUserDetails);
                Map<Integer, DistributionUserStatusEnum> distributionUserStatusEnumMap = DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_DRAFT.getEnumMap();
                params.put("distributionUserStatusEnumMap", distributionUserStatusEnumMap);

                // A true showMore parameter renders the list fragment template. Otherwise the full
                // feed template is rendered.
                Boolean isShowMore = Boolean.valueOf(request.getParameter("showMore"));

                if (isShowMore) {
                    templateRenderer.render("/templates/upraise/common/activity_feed_list.vm", params, writer);
                } else {
                    templateRenderer.render("/templates/upraise/common/activity_feed.vm", params, writer);
                }
                outputHtml = writer.toString();
                result.put("outputHtml", outputHtml);
            } catch (RenderingException e) {
                log.error("RenderingException in getActivityFeed - ", e);
                return Response.status(Status.BAD_REQUEST).entity(getErrorJson("errorMessages", "RenderingException in getActivityFeed", e)).build();
            } catch (JSONException e) {
                log.error("JSONException in getActivityFeed - ", e);
                return Response.status(Status.BAD_REQUEST).entity(getErrorJson("errorMessages", "JSONException in getActivityFeed", e)).build();
            }

            response = Response.ok().entity(result.toString()).build();
            return response;
        } else {
            try {
                Map<String, Object> context = new HashMap<>();
                context.put("hideSidebar", true);
                templateRenderer.render("/templates/upraise/common/unauthorised_user.vm", context, writer);
                outputHtml = writer.toString();
                result.put("outputHtml", outputHtml);
                response = Response.ok().entity(result.toString()).build();
                return response;
            } catch (RenderingException e) {
                log.error("RenderingException in getActivityFeed - ", e);
                return Response.status(Status.BAD_REQUEST).entity(getErrorJson("errorMessages", "RenderingException in getActivityFeed", e)).build();
            } catch (JSONException e) {
                log.error("JSONException in getActivityFeed - ", e);
                return Response.status(Status.BAD_REQUEST).entity(getErrorJson("errorMessages", "JSONException in getActivityFeed", e)).build();
            }
        }
    }

    /**
     * Memoises user details by username within one request. containsKey is used, so a lookup that
     * returned null is cached too and not repeated. For example, ten entries by the same creator
     * cost one findJiraUser call.
     */
    private UserDetails getJiraUserDetails(Map<String, UserDetails> userDetails, ApplicationUser user, String creator) {
        
        if(userDetails.containsKey(creator))
            return userDetails.get(creator);
        
        UserDetails details = userService.findJiraUser(user, creator);
        userDetails.put(creator, details);
        
        return details;
    }

    /**
     * Renders one page of the activity-log gadget. Unlike the activity feed, every returned entry
     * is kept, and entries are only enriched: anonymity for 360 reviews, creator details, a log
     * link for viewable objectives, feedback receiver and creator details, and the subject user of
     * user activities. isCompanyLog selects the company-wide log and the searchBy passed to the
     * template.
     */
    @GET
    @Path("/get-activity-log")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getActivityLog(@Context HttpServletRequest request) throws IOException {

        Response rsp = checkLicense();
        if (rsp != null) {
            return rsp;
        }

        Response response = null;
        ActivityLogSearchFilter filter = buildActivityFilter(request);
        ApplicationUser user = jiraAuthContext.getLoggedInUser();
        User loggedInUser = userService.findByUsername(null, user.getKey());
        UserDetails loggedInUserDetails = userService.findJiraUser(user, user.getKey());
        filter.setLoggedInUser(user.getKey());
        StringWriter writer = new StringWriter();
        String outputHtml = "";

        String endIndex = request.getParameter("endIndex");
        String pageSize = request.getParameter("pageSize");
        boolean isCompanyLog = Boolean.parseBoolean(request.getParameter("isCompanyLog"));
        // A missing or empty endIndex falls back to pageSize. The value is parsed as an integer
        // when the template parameters are built.
        if (endIndex == null || endIndex.isEmpty()) {
            endIndex = pageSize;
        }

        ActivityLogSearchResult asr = activityLogService.renderActivityLog(filter, user.getKey(), isCompanyLog);

        List<ActivityLog> activityLogs = asr.getActivityLog();
        Objective objective = null;
        Long objectiveId = null;

        for (ActivityLog activityLog : activityLogs) {

            if (DistributionUserMapping.class.getName().equals(activityLog.getObjectType())) {
                DistributionUser dUser = responseService.findDistributionUser(NumberUtils.toLong(activityLog.getObjectId()), loggedInUser.getUsername(), true);
                boolean is360Review = false;
                // Any failure while reading the form template leaves is360Review false, so the
                // entry is treated as a normal form entry.
                try {
                    if (dUser != null) {
                        is360Review = "upraise_360_review".equals(dUser.getDistribution().getForm().getFormTemplate().getInternalName());
                    }
                } catch (Exception e) {    
                }
                if (is360Review && dUser.getReviewer().getUsername().equals(activityLog.getCreator()) && !activityLog.getCreator().equals(loggedInUser.getUsername())) {

                    boolean isUserManager = formService.isUserManagerInDistribution(dUser.getDistribution().getId(), user.getId());
                    activityLog.setAnonymous(dUser.isReviewerAnonymous(isUserManager, loggedInUser, dUser.getDistribution(), is360Review));
                }
            }

            // Creator details are looked up for every entry with no per-request cache, unlike the
            // activity feed.
            UserDetails creatorDetails = userService.findJiraUser(loggedInUserDetails.getKey(), activityLog.getCreator());
            activityLog.setCreatorDetails(creatorDetails);

            if (activityLog.getCategory().equals("Objective") && activityLog.getObjectType() != null) {
                // Both values are reset for each entry, so an objective found for an earlier entry
                // is never reused.
                objective = null;
                objectiveId = null;
                // An entry for an objective carries the objective id itself. Entries for related
                // objects carry it in the parent id, and without one no log link is set.
                if (activityLog.getObjectType().contains("ObjectiveMapping")) {
                    objectiveId = Long.parseLong(activityLog.getObjectId());
                } else if (activityLog.getObjectParentId() != null) {
                    objectiveId = Long.parseLong(activityLog.getObjectParentId());
                }
                if (objectiveId != null) {
                    objective = objectiveService.retrieveObjectiveWithoutLinks(objectiveId);
                }
                if (objective != null && objective.hasViewObjectivePermission(loggedInUser)) {
                    activityLog.setIsShowLogLink(true);
                }
            }

            if (activityLog.getCategory().equals("Feedback") && activityLog.getObjectType() != null) {
                // These substring tests cannot overlap for these names: "FeedbackRequestMapping"
                // and "FeedbackCommentMapping" do not contain "FeedbackMapping", so each entry
                // hits at most one branch.
                if (activityLog.getObjectType().contains("FeedbackRequestMapping")) {

                    FeedbackRequest feedback = feedbackRequestService.retrieveFeedbackRequest(null, Long.parseLong(activityLog.getObjectId()));
                    if (feedback != null) {
                        UserDetails receiver = userService.findJiraUser(loggedInUserDetails.getKey(), feedback.getReviewer());
                        activityLog.setFeedbackReceiver(receiver);
                    }
                }
                if (activityLog.getObjectType().contains("FeedbackMapping")) {
                    Feedback feedback = feedbackService.retrieveFeedback(Long.parseLong(activityLog.getObjectId()));
                    if (feedback != null) {
                        UserDetails receiver = userService.findJiraUser(loggedInUserDetails.getKey(), feedback.getReceivers().get(0));
                        activityLog.setFeedbackReceiver(receiver);
                    }
                }
                if (activityLog.getObjectType().contains("FeedbackCommentMapping")) {
                    // A comment entry carries its feedback id in the parent id. Both the
                    // feedback's creator and its first receiver are attached.
                    Feedback feedback = feedbackService.retrieveFeedback(Long.parseLong(activityLog.getObjectParentId()));
                    if (feedback != null) {
                        UserDetails receiver = userService.findJiraUser(loggedInUserDetails.getKey(), feedback.getReceivers().get(0));
                        UserDetails creator = userService.findJiraUser(loggedInUserDetails.getKey(), feedback.getCreator());
                        activityLog.setFeedbackCreator(creator);
                        activityLog.setFeedbackReceiver(receiver);
                    }
                }
            }

            // User activities are matched on "UserMapping" in the type name. Distribution-user
            // entries share that substring, so they are excluded explicitly.
            if (activityLog.getObjectType() != null && activityLog.getObjectType().contains("UserMapping")
                    && !DistributionUserMapping.class.getName().equals(activityLog.getObjectType())) {
                User activityUser = userService.findById(NumberUtils.toLong(activityLog.getObjectId()));
                if (activityUser != null) {
                    UserDetails activityUserDetails = userService.findJiraUser(loggedInUserDetails.getKey(), activityUser.getUsername());
                    activityLog.setUserForUserActivity(activityUserDetails);
                }
            }
        }
        User upraiseUser = userService.findByUsername(null, user.getKey());

        try {
            Map<String, Object> params = new HashMap<>();
            params.put("req", request);
            params.put("userId", user.getKey());
            params.put("userName", user.getDisplayName());
            params.put("tz", loggedInUserDetails.getTimeZone());
            params.put("datePattern", "dd/MMM/yy h:mm a");
            params.put("loggedInUserKey", user.getKey());
            params.put("endIndex", Integer.parseInt(endIndex));
            params.put("activityLogs", activityLogs);
            params.put("result", asr);
            if (isCompanyLog) {
                params.put("searchBy", "company-activity-log");
            } else {
                params.put("searchBy", "activity-log");
            }

            String upraiseGadget = request.getParameter("upraiseGadget");
            boolean isUpraiseGadget = false;
            if (!StringUtils.isBlank(upraiseGadget) && upraiseGadget.equalsIgnoreCase("true")) {
                isUpraiseGadget = true;
            }
            params.put("upraiseGadget", isUpraiseGadget);
            params.put("constants", Constants.getConstantsMap());

            templateRenderer.render("/templates/upraise/dashboard/activity_log_gadget.vm", params, writer);
            outputHtml = writer.toString();
        } catch (RenderingException e) {
            log.error("RenderingException in getObjectives - ", e);
            return Response.status(Status.BAD_REQUEST).entity(getErrorJson("errorMessages", "RenderingException in getObjectives", e)).build();
        } catch (IOException e) {
            log.error("IOException in getObjectives - ", e);
            return Response.status(Status.BAD_REQUEST).entity(getErrorJson("errorMessages", "IOException in getObjectives", e)).build();
        }

        JSONObject result = new JSONObject();
        try {
            result.put("outputHtml", outputHtml);
        } catch (JSONException e) {
            log.error("JSONException in getObjectives - ", e);
            return Response.status(Status.BAD_REQUEST).entity(getErrorJson("errorMessages", "JSONException in getObjectives", e)).build();
        }
        response = Response.ok().entity(result.toString()).build();
        return response;

    }
    /**
     * Renders up to five review forms for the viewer's dashboard. The usernames of subjects and
     * reviewers are collected into one set so a single findJiraUsers call fetches all their
     * details. The forms are enriched before being cut to five entries. A viewer without a plugin
     * user record gets an empty list.
     */
    @GET
    @Path("/get-review-forms")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getReviewForms(@Context HttpServletRequest request) throws IOException {
        Response rsp = checkLicense();
        if (rsp != null) {
            return rsp;
        }
        
        Response response = null;
        ApplicationUser user = jiraAuthContext.getLoggedInUser();
        User loggedInUpraiseUser = userService.findByUsername(null, user.getKey());
        StringWriter writer = new StringWriter();
        String outputHtml = "";
        
        List<FormResponse> dashboardForms = loggedInUpraiseUser != null ? responseService.getDashboardForms(loggedInUpraiseUser.getId()) : new ArrayList<FormResponse>();
        
        Set<String> usersSet = new HashSet<String>();
        if(dashboardForms != null && dashboardForms.size() > 0){
            for (FormResponse f : dashboardForms) {
                // Some distribution users have no subject user, so only non-null subjects add a
                // username. A reviewer's username is always added.
                if(f.getDistributionUser().getUser()!= null) 
                    usersSet.add(f.getDistributionUser().getUser().getUsername());
                
                usersSet.add(f.getDistributionUser().getReviewer().getUsername());
            }
        }
        
        Map<String, UserDetails> userDetails = userService.findJiraUsers(user.getKey(), usersSet);
        if(dashboardForms != null && dashboardForms.size() > 0){
            for (FormResponse f : dashboardForms) {                
                // Details are looked up by username in the batch result. A name missing from that
                // map sets null details.
                if(f.getDistributionUser().getUser()!= null) 
                    f.getDistributionUser().setUserDetails(userDetails.get(f.getDistributionUser().getUser().getUsername()));
                if(f.getDistributionUser().getReviewer()!= null) 
                    f.getDistributionUser().setReviewerDetails(userDetails.get(f.getDistributionUser().getReviewer().getUsername()));
            }
        }
        
        // subList gives a view of the first five forms. For example, eight forms become the first
        // five, already enriched.
        if(dashboardForms != null && dashboardForms.size() > 5)
            dashboardForms = dashboardForms.subList(0, 5);
        
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("req", request);
            params.put("userId", user.getKey());
            params.put("userName", user.getDisplayName());
            params.put("dashboardForms", dashboardForms);
            params.put("SS_AVATAR_KEY", Avatar.Size.SMALL.getPixels() + "x" + Avatar.Size.SMALL.getPixels());
            String upraiseGadget = request.getParameter("upraiseGadget");
            boolean isUpraiseGadget = false;
            if (!StringUtils.isBlank(upraiseGadget) && upraiseGadget.equalsIgnoreCase("true")) {
                isUpraiseGadget = true;
            }
            params.put("upraiseGadget", isUpraiseGadget);
            params.put("constants", Constants.getConstantsMap());
            // This is the instance-level status map built when the service was constructed. It
            // lets the template translate distribution user status codes.
            params.put("distributionUserStatusEnumMap", distributionUserStatusEnumMap);
            templateRenderer.render("/templates/upraise/dashboard/review_forms_gadget.vm", params, writer);
            outputHtml = writer.toString();
        } catch (RenderingException e) {
            log.error("RenderingException in getReviewForms - ", e);
            return Response.status(Status.BAD_REQUEST).entity(getErrorJson("errorMessages", "RenderingException in getReviewForms", e)).build();
        } catch (IOException e) {
            log.error("IOException in getReviewForms - ", e);
            return Response.status(Status.BAD_REQUEST).entity(getErrorJson("errorMessages", "IOException in getReviewForms", e)).build();
        }
        
        JSONObject result = new JSONObject();
        try {
            result.put("outputHtml", outputHtml);
        } catch (JSONException e) {
            log.error("JSONException in getReviewForms - ", e);
            return Response.status(Status.BAD_REQUEST).entity(getErrorJson("errorMessages", "JSONException in getReviewForms", e)).build();
        }
        response = Response.ok().entity(result.toString()).build();
        return response;
    }
    
}

/*
 * Admin endpoints for feedback settings: each do* handler first runs the license check, then reads
 * raw request parameters, writes settings or feedback labels through the services, prints a JSON
 * body straight to the response and returns null. Label changes answer with freshly rendered
 * advanced-settings HTML from createAdvanceTabHtml, which reads the stored settings back after the
 * write, so the HTML shows the new state. Deleting a label that feedbacks used also records and
 * schedules a background job that carries the affected feedback ids.
 */
package com.lantetia.upraise.jira.webwork.admin;

import com.lantetia.upraise.jira.filter.HasAccess;
import com.lantetia.upraise.jira.license.LicenseChecker;
import com.lantetia.upraise.jira.webwork.cf.FeedbackBaseAction;
import com.lantetia.upraise.jobs.scheduler.UpraisePluginJobRunner;
import com.lantetia.upraise.jobs.scheduler.UpraisePluginScheduleManager;
import com.lantetia.upraise.models.cf.FeedbackTag;
import com.lantetia.upraise.models.common.Label;
import com.lantetia.upraise.models.scheduler.UpraiseJob;
import com.lantetia.upraise.services.tx.cf.FeedbackService;
import com.lantetia.upraise.services.tx.common.LabelService;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.common.UpraiseJobService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.Constants;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * Request state such as tagId and labels is exposed through getters and setters, while the do*
 * handlers take their inputs from the raw request parameters.
 */
public class URContinuousFeedbacksAction extends FeedbackBaseAction {

    private Long tagId;
    private FeedbackTag feedbackTag;

    private final UserService userService;
    private final LicenseChecker licenseChecker;

    private boolean createFeedbackLabel;
    private List<Label> labels;

    private SettingsService settingsService;
    private LabelService labelService;
    private final I18nResolver i18n;
    private final TemplateRenderer templateRenderer;
    private final FeedbackService feedbackService;
    private final UpraisePluginScheduleManager upraisePluginScheduleManager;
    private final UpraiseJobService upraiseJobService;

    private int feedbackSharedWith;


    private static final long serialVersionUID = -1028346116586721509L;

    public URContinuousFeedbacksAction(UserService userService,
                          LicenseChecker licenseChecker, SettingsService settingsService, LabelService labelService,I18nResolver i18n,
                          TemplateRenderer templateRenderer, FeedbackService feedbackService,UpraisePluginScheduleManager upraisePluginScheduleManager,UpraiseJobService upraiseJobService) {
        this.userService = userService;
        this.licenseChecker = licenseChecker;
        // The checker is bound to this action in the constructor because every handler below
        // starts with checkValidLicenseAndRedirect.
        this.licenseChecker.setAction(this);
        this.settingsService = settingsService;
        this.labelService = labelService;
        this.i18n = i18n;
        this.templateRenderer = templateRenderer;
        this.feedbackService = feedbackService;
        this.upraisePluginScheduleManager=upraisePluginScheduleManager;
        this.upraiseJobService=upraiseJobService;
    }

    public int getFeedbackSharedWith() {
        return feedbackSharedWith;
    }

    public void setFeedbackSharedWith(int feedbackSharedWith) {
        this.feedbackSharedWith = feedbackSharedWith;
    }

    public Long getTagId() {
        return tagId;
    }

    public void setTagId(Long tagId) {
        this.tagId = tagId;
    }

    public FeedbackTag getFeedbackTag() {
        return feedbackTag;
    }

    public void setFeedbackTag(FeedbackTag feedbackTag) {
        this.feedbackTag = feedbackTag;
    }

    public boolean isCreateFeedbackLabel() {
        return createFeedbackLabel;
    }

    public void setCreateFeedbackLabel(boolean createFeedbackLabel) {
        this.createFeedbackLabel = createFeedbackLabel;
    }

    public List<Label> getLabels() {
        return labels;
    }

    public void setLabels(List<Label> labels) {
        this.labels = labels;
    }

    /**
     * Builds the Velocity context from the values currently stored in settings and labels, renders
     * the feedback advanced-settings template into a string, and wraps it as {"html": ...,
     * "status": "success"}; callers run it after their writes so the returned HTML reflects them.
     */
    private JSONObject createAdvanceTabHtml() throws RenderingException,IOException,JSONException {
        JSONObject result = new JSONObject();
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("req", this.getHttpRequest());
        context.put("i18n", this.i18n);
        context.put("constants", Constants.getConstantsMap());
        // Boolean.valueOf turns a missing value or anything other than "true" (case-insensitive)
        // into false, so "TRUE" enables the option and "yes" does not.
        context.put("createFeedbackLabel", Boolean.valueOf(settingsService.get("create_feedback_label")));
        context.put("labels", labelService.getAll(Constants.LABEL_FOR_FEEDBACK));
        // Passed to the template as the raw stored string, not parsed to a number.
        context.put("feedbackSharedWith", settingsService.get("feedback_default_visibility"));
        context.put("okrsEnabled", isOkrsEnabled());
        context.put("linkIssueToFeedback", isLinkIssueToFeedback());
        context.put("linkObjectiveToFeedback",isLinkObjectiveToFeedback());
        context.put("linkKRToFeedback",isLinkKRToFeedback());
        context.put("multipleReceivers", isMultipleReceivers());


        // The XSRF token goes into the rendered HTML so forms built from it can pass the
        // @RequiresXsrfCheck handlers.
        context.put("atl_token", this.getXsrfToken());

        StringWriter writer = new StringWriter();
        templateRenderer.render("/templates/upraise/admin/feedback_advance_settings.vm", context, writer);

        result.put("html", writer.toString());
        result.put("status", "success");
        return result;
    }

    @RequiresXsrfCheck
    @HasAccess(module="feedback", type = "prm_feed_manage")
    public String doManageLabelCreation() throws Exception {
        // On an invalid license the handler stops here and writes no JSON itself; the checker is
        // handed the response for that case.
        if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse()))
            return null;

        JSONObject result = new JSONObject();
        getHttpResponse().setContentType("application/json");

        HttpServletRequest request = this.getHttpRequest();
        String labelCreation = request.getParameter("labelCreation");
        // Stored exactly as received; createAdvanceTabHtml reads it back with Boolean.valueOf, so
        // only "true" in any case switches label creation on.
        settingsService.put("create_feedback_label", labelCreation);

        // Rendered after the put so the returned HTML shows the new setting.
        result = createAdvanceTabHtml();
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    @RequiresXsrfCheck
    @HasAccess(module="feedback", type = "prm_feed_manage")
    public String doCreateLabel() throws Exception {
        if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse()))
            return null;

        JSONObject result = new JSONObject();
        getHttpResponse().setContentType("application/json");

        HttpServletRequest request = this.getHttpRequest();
        String labelname = request.getParameter("labelName");
        // A blank or missing name creates nothing but still returns the refreshed HTML with the
        // default status.
        if (StringUtils.isNotBlank(labelname)) {
            // Names are unique within the feedback label type: a match yields HTTP 400 with an
            // errorMessages array and no HTML.
            if (labelService.findByLabelname(null, labelname, Constants.LABEL_FOR_FEEDBACK) != null) {
                JSONArray errors = new JSONArray();
                errors.put(i18n.getText("upraise.can.not.create.label.with.same.name"));
                result.put("errorMessages", errors);
                getHttpResponse().setStatus(400);
                getHttpResponse().getWriter().print(result.toString());
                return null;
            }

            Label feedbackLabel = new Label();
            feedbackLabel.setName(labelname);
            feedbackLabel.setType(Constants.LABEL_FOR_FEEDBACK);

            feedbackLabel = labelService.createLabel(feedbackLabel);
        }

        result = createAdvanceTabHtml();
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    /**
     * Only builds confirmation text for the client and changes nothing. A label still used by
     * feedbacks gets the "linked" message with fixed arguments; otherwise the "unlinked" message
     * names the label.
     */
    public String doDeleteLabelDialog() throws Exception {
        if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse()))
            return null;

        JSONObject result = new JSONObject();
        getHttpResponse().setContentType("application/json");

        String labelName = this.getHttpRequest().getParameter("labelName");
        boolean isLabelUsed = labelService.isLabelUsed(labelName, Constants.LABEL_FOR_FEEDBACK);
        String deleteMsg = "";
        if (isLabelUsed) {
            deleteMsg = i18n.getText("upraise.confirm.label.delete.linked", "feedbacks", "Creators", "feedbacks");
        } else {
            deleteMsg = i18n.getText("upraise.confirm.label.delete.unlinked", labelName);
        }

        result.put("status", "success");
        result.put("deleteMsg", deleteMsg);
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    @RequiresXsrfCheck
    @HasAccess(module="feedback", type = "prm_feed_manage")
    public String doDeleteLabel() throws Exception {
        if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse()))
            return null;

        // Exceptions are printed and rethrown, so the failure still reaches the caller and no JSON
        // body is written for it.
        try {
            JSONObject result = new JSONObject();
            getHttpResponse().setContentType("application/json");

            String labelName = this.getHttpRequest().getParameter("labelName");

            Label label = labelService.findByLabelname(null, labelName, Constants.LABEL_FOR_FEEDBACK);

            // The label is stripped from its feedbacks before the label itself is deleted; the
            // returned feedback ids are kept for the email job.
            List<Long> feedbacks = feedbackService.findFeedbacksAndDeleteLabels(label);

            labelService.deleteLabel(label);
            // Rendered after the delete so the label list in the HTML no longer contains it.
            result = createAdvanceTabHtml();

            // A job is set up only when at least one feedback carried the label.
            if(feedbacks.size()>0)
            {

            // The job name is keyed by label id, so an existing job record with that name is
            // reused rather than a second one being created.
            UpraiseJob upraiseJob= upraiseJobService.findByName("deleteLabelEmailsJob:"+label.getId());

            if(upraiseJob==null)
            {
             upraiseJob=upraiseJobService.create("deleteLabelEmailsJob:"+label.getId());
            }

            upraiseJob.setJobRunnerKey(UpraisePluginJobRunner.DELETE_LABEL_EMAILS_JOB);

            // The cast requires the service to return an ArrayList; any other List type would
            // throw ClassCastException here.
            upraiseJob.setIdList((ArrayList<Long>) feedbacks);

            // The label row is already deleted at this point, so its name travels inside the job.
            upraiseJob.setInfoString(label.getName());

            upraiseJob.setType(3);

            upraisePluginScheduleManager.createUpraiseJobSchedule(upraiseJob,0L);


            }
            // Printed only after the job is scheduled; a failure during deletion or scheduling
            // leaves the body unwritten.
            getHttpResponse().getWriter().print(result.toString());
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        return null;
    }

    @RequiresXsrfCheck
    @HasAccess(module="feedback", type = "prm_feed_manage")
    public String doSaveFeedbackAdvanceSettings() throws Exception {
        if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse()))
            return null;

        JSONObject result = new JSONObject();
        getHttpResponse().setContentType("application/json");

        HttpServletRequest request = this.getHttpRequest();

        // The visibility value is saved as the raw request string, and the reply carries only a
        // success message with no HTML.
        String feedbackSharedWithStr = request.getParameter("feedbackSharedWith");

        settingsService.put("feedback_default_visibility", feedbackSharedWithStr);
        result.put("successMessage", i18n.getText("upraise.okr.advance.settings.saved.successfully"));

        getHttpResponse().getWriter().print(result.toString());
        return null;

    }

    @RequiresXsrfCheck
    @HasAccess(module="feedback", type = "prm_feed_manage")
    public String doSaveLinkSettings() throws Exception{
        if(!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())){
            return null;
        }
        JSONObject result = new JSONObject();
        getHttpResponse().setContentType("application/json");

        HttpServletRequest request = this.getHttpRequest();

        // Boolean.valueOf makes an absent parameter false, so a flag the client leaves out is
        // switched off; the inherited fields are also updated so later reads in this request agree
        // with what is stored.
        linkIssueToFeedback = Boolean.valueOf(request.getParameter("linkIssueToFeedback"));
        linkObjectiveToFeedback = Boolean.valueOf(request.getParameter("linkObjectiveToFeedback"));
        linkKRToFeedback = Boolean.valueOf(request.getParameter("linkKRToFeedback"));

        // Each flag is saved as the string "true" or "false".
        settingsService.put("link_issue_to_feedback", String.valueOf(linkIssueToFeedback));
        settingsService.put("link_objective_to_feedback", String.valueOf(linkObjectiveToFeedback));
        settingsService.put("link_kr_to_feedback", String.valueOf(linkKRToFeedback));

        result.put("successMessage", i18n.getText("upraise.okr.advance.settings.saved.successfully"));
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    @RequiresXsrfCheck
    @HasAccess(module="feedback", type = "prm_feed_manage")
    public String doSaveMultipleReceiversSettings() throws Exception{
        if(!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())){
            return null;
        }
        JSONObject result = new JSONObject();
        getHttpResponse().setContentType("application/json");

        HttpServletRequest request = this.getHttpRequest();

        // Same rule as the link flags: only a parameter equal to "true" in any case enables
        // multiple receivers, and it is saved under MULTIPLE_RECEIVERS.
        multipleReceivers = Boolean.valueOf(request.getParameter("multipleReceivers"));

        settingsService.put("MULTIPLE_RECEIVERS", String.valueOf(multipleReceivers));

        result.put("successMessage", i18n.getText("upraise.okr.advance.settings.saved.successfully"));
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

}

/*
 * Handles the Jira web actions for giving continuous feedback: showing the create and edit
 * dialogs, saving a feedback item sent as request parameters, deleting one, and mailing the people
 * it is shared with or who are tagged in its text. The two form actions fill bean fields (tags,
 * dialog texts, visibility, edit flags, the feedback object) and return "view" for the template to
 * read. The save and delete actions write a JSON body straight to the HTTP response and return
 * null. Saving builds a Feedback from the parameters and loads the caller's stored User into
 * loggedIn before validate() runs, because doValidation reads both fields. After a successful
 * create, update or delete, sendFeedbackSharedMail picks recipients from the visibility value, and
 * sendEmail renders the subject and body templates and sends them.
 */
package com.lantetia.upraise.jira.webwork.cf;

import com.lantetia.email.EmailMessage;
import com.lantetia.email.MailSender;
import com.lantetia.upraise.jira.license.LicenseChecker;
import com.lantetia.upraise.models.cf.Feedback;
import com.lantetia.upraise.models.cf.FeedbackComment;
import com.lantetia.upraise.models.cf.FeedbackRequest;
import com.lantetia.upraise.models.cf.FeedbackSharing;
import com.lantetia.upraise.models.cf.FeedbackTag;
import com.lantetia.upraise.models.cf.FeedbackTeamSharing;
import com.lantetia.upraise.models.common.Label;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveKeyResult;
import com.lantetia.upraise.models.user.Designation;
import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.cf.FeedbackCommentService;
import com.lantetia.upraise.services.tx.cf.FeedbackRequestService;
import com.lantetia.upraise.services.tx.cf.FeedbackService;
import com.lantetia.upraise.services.tx.cf.FeedbackTagService;
import com.lantetia.upraise.services.tx.common.LabelService;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.lantetia.upraise.services.tx.user.ContinuousFeedbackConfigService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.utils.permissions.FeedbackPermission;
import com.lantetia.upraise.vos.UserDetails;
import org.apache.commons.lang.BooleanUtils;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ResultException;

/**
 * manage action for the feedback functionality.
 */
public class URFeedbackAction extends FeedbackBaseAction {

    private static final long serialVersionUID = 1274359069799529544L;

    private static final Logger log = LoggerFactory.getLogger(URFeedbackAction.class);

    private final FeedbackTagService tagService;
    private final FeedbackService feedbackService;
    /**
     * The item being shown or saved. The form actions set it for the template, doSaveFeedback
     * replaces it with the one built from the request, and doValidation and the save path read it
     * back through getFeedback().
     */
    private Feedback feedback;
    protected final IssueManager issueManager;

    private final TemplateRenderer templateRenderer;
    private final ContinuousFeedbackConfigService configService;
    private final UserService userService;
    private final LabelService labelService;
    private final I18nResolver i18n;
    private final LicenseChecker licenseChecker;
    /**
     * Tag options for the dialog, loaded by both form actions. It starts as an empty list, so
     * getTags() never returns null before a form action has run.
     */
    private List<FeedbackTag> tags = new ArrayList<FeedbackTag>();
    /**
     * Title and text for the "license_error" result. The form actions also use this result for a
     * deleted, foreign or already answered feedback request and for the evaluation limit, not only
     * for licence failures.
     */
    private String dialogTitle;
    private boolean allowUsersToAddLabels;
    private String dialogMsg;
    /**
     * Set to true only by doEditFeedbackForm. The create form leaves it false.
     */
    private boolean isEdit;
    private final FeedbackRequestService feedbackRequestService;
    private final SettingsService settingsService;
    /**
     * Visibility value shown in the form: the admin default on create, the stored value on edit.
     * doSaveFeedback overwrites it with the stored value when only sharing is edited. In this
     * class 3 selects the per-user and per-team sharing lists, 1 mails the receivers, and 2 lifts
     * the creator-is-receiver rule in doValidation.
     */
    private int feedbackSharedWith;
    /**
     * True when the dialog answers a feedback request rather than giving unprompted feedback.
     */
    private boolean isResponse = false;
    /**
     * True when only the visibility of an existing item is changed. It is read from "isSharing" in
     * the edit form and from "isEditSharing" on save, and doValidation switches several checks on
     * it.
     */
    private boolean isEditSharing = false;
    private StringUtils stringUtils;
    /**
     * Stored User record of the caller. doEditFeedbackForm and doSaveFeedback set it before any
     * FeedbackPermission check or validate() call, since doValidation passes it to those checks.
     * doFeedbackForm does not set it.
     */
    private User loggedIn;
    private final FeedbackCommentService feedbackCommentService;
    private final ObjectiveService objectiveService;

    /**
     * Result name for the dialog template, returned by both form actions on success.
     */
    public static final String VIEW = "view";
    /**
     * Result name returned when no Jira user is signed in.
     */
    public static final String UNAUTHORISED = "unauthorised";

    /**
     * default constructor allowing jira to inject.
     * @param tagService instance
     * @param templateRenderer instance
     * @param feedbackService instance
     * @param issueManager instance
     * @param userService instance
     * @param i18n instance
     * @param licenseChecker instance
     * @param configService instance
     * @param labelService instance
     * @param feedbackRequestService instance
     * @param settingsService instance
     * @param feedbackCommentService instance
     * @param objectiveService instance
     */
    public URFeedbackAction(FeedbackTagService tagService, TemplateRenderer templateRenderer,
            FeedbackService feedbackService, IssueManager issueManager, UserService userService,
            I18nResolver i18n, LicenseChecker licenseChecker, ContinuousFeedbackConfigService configService,
            LabelService labelService, FeedbackRequestService feedbackRequestService, SettingsService settingsService,
            FeedbackCommentService feedbackCommentService, ObjectiveService objectiveService) {
        this.tagService = tagService;
        this.templateRenderer = templateRenderer;
        this.feedbackService = feedbackService;
        this.issueManager = issueManager;
        this.configService = configService;
        this.userService = userService;
        this.i18n = i18n;
        this.licenseChecker = licenseChecker;
        // Passes this action to the license checker before any action method asks it for a licence
        // check or error message.
        licenseChecker.setAction(this);
        this.labelService = labelService;
        this.feedbackRequestService = feedbackRequestService;
        this.settingsService = settingsService;
        this.feedbackCommentService = feedbackCommentService;
        this.objectiveService = objectiveService;
    }

    @Override
    public User getLoggedIn() {
        return loggedIn;
    }

    @Override
    public void setLoggedIn(User loggedIn) {
        this.loggedIn = loggedIn;
    }

    public boolean getIsEditSharing() {
        return isEditSharing;
    }

    public void setEditSharing(boolean isEditSharing) {
        this.isEditSharing = isEditSharing;
    }

    public int getFeedbackSharedWith() {
        return feedbackSharedWith;
    }

    public void setFeedbackSharedWith(int feedbackSharedWith) {
        this.feedbackSharedWith = feedbackSharedWith;
    }

    public Feedback getFeedback() {
        return feedback;
    }

    public void setFeedback(Feedback feedback) {
        this.feedback = feedback;
    }

    public List<FeedbackTag> getTags() {
        return tags;

    }

    public String getDialogTitle() {
        return dialogTitle;
    }

    public void setDialogTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
    }

    public boolean isAllowUsersToAddLabels() {
        return allowUsersToAddLabels;
    }

    public void setAllowUsersToAddLabels(boolean allowUsersToAddLabels) {
        this.allowUsersToAddLabels = allowUsersToAddLabels;
    }

    public String getDialogMsg() {
        return dialogMsg;
    }

    public void setDialogMsg(String dialogMsg) {
        this.dialogMsg = dialogMsg;
    }

    public boolean getIsEdit() {
        return isEdit;
    }

    public void setIsEdit(boolean isEdit) {
        this.isEdit = isEdit;
    }

    public boolean getIsResponse() {
        return this.isResponse;
    }

    public void setIsResponse(boolean isResponse) {
        this.isResponse = isResponse;
    }

    /**
     * Prepares the create dialog. The checks run in a fixed order: licence, signed-in user,
     * evaluation limit, then the optional feedback request. Each failure returns its own result,
     * so the feedback object is built only after every check has passed.
     */
    public String doFeedbackForm() throws Exception {
        if (!licenseChecker.checkValidLicense()) {
            setDialogTitle(i18n.getText("upraise.give.feedback"));
            setDialogMsg(licenseChecker.getErrorMessage());
            return "license_error";
        }
        // check for user
        if (getLoggedInUser() == null) {
            return UNAUTHORISED;
        }
        // Read before the evaluation check because the refusal title there, and the request checks
        // further down, both depend on whether a request id was sent.
        String feedbackReqIdStr = getHttpRequest().getParameter("feedbackRequestId");
        if (licenseChecker.isEvaluationLicence()) {
            // using eval can create feedback limited amount of feedback items
            int count = feedbackService.countTotalFeedbacks();
            // Under an evaluation licence the form is refused once the stored total reaches 100.
            // For example, a count of 99 still opens the form and a count of 100 shows the limit
            // message. The title is "respond" when a request id is present and "give feedback"
            // otherwise.
            if (count >= 100) { // limit 100 feedbacks
                if (!StringUtils.isBlank(feedbackReqIdStr)) {
                    setDialogTitle(i18n.getText("upraise.respond.text"));
                } else {
                    setDialogTitle(i18n.getText("upraise.give.feedback"));
                }
                setDialogMsg(i18n.getText("upraise.plugin.license.eval.feedback.limit.msg"));
                return "license_error";
            }
        }
        // find all tags in the system
        tags = tagService.findAll(1L);
        FeedbackTag tag = null;
        // The first tag returned becomes the default selection. With no tags the default stays
        // null, and saving without a tag then fails the tag checks in doValidation.
        if (tags != null && tags.size() > 0) {// when a tag is found use the first one
            tag = tags.get(0);
        }
        FeedbackRequest req = null;
        // A request id must name a request that still exists, whose reviewer key equals the
        // caller's key, and which has no feedback yet. Each failure shows a dialog message through
        // "license_error". A non-numeric id is swallowed by the catch, and the plain create form
        // is shown with req left null.
        if (!StringUtils.isBlank(feedbackReqIdStr)) {
            try {
                Long feedbackReqId = Long.parseLong(feedbackReqIdStr);
                req = feedbackRequestService.retrieveFeedbackRequest(null, feedbackReqId);
                if (req == null) {
                    setDialogTitle(i18n.getText("upraise.respond.text"));
                    setDialogMsg(i18n.getText("upraise.feedback.request.deleted.msg"));
                    return "license_error";
                }
                ApplicationUser loggedInUser = getLoggedInUser();
                if (!req.getReviewer().equals(loggedInUser.getKey())) {
                    setDialogTitle(i18n.getText("upraise.respond.text"));
                    setDialogMsg(i18n.getText("upraise.feedback.request.authorisation.msg"));
                    return "license_error";
                }
                // Allows one response per request: any feedback already linked to the request
                // blocks a second answer.
                List<Feedback> reqFeedbacks = feedbackRequestService.findRequestFeedback(req.getID());
                if (reqFeedbacks != null && reqFeedbacks.size() > 0) {
                    setDialogTitle(i18n.getText("upraise.respond.text"));
                    setDialogMsg(i18n.getText("upraise.feedback.request.responded.msg"));
                    return "license_error";
                }
                setIsResponse(true);
            } catch (NumberFormatException ex) {
                // ignore
            }
        }
        // Fresh StringUtils instance exposed through getStringUtils() alongside the other bean
        // properties.
        this.setStringUtils(new StringUtils());
        // initialize the feedback instance
        String resourceType = getHttpRequest().getParameter("resourceType");
        String resourceId = getHttpRequest().getParameter("resourceId");
        List<String> recList = new ArrayList<String>();
        // ID -1 marks an unsaved item. doSaveFeedback updates only when the ID is above 0, and
        // doValidation treats any ID of 0 or below as a create.
        feedback = new Feedback(-1L, "", tag, "", recList, resourceId, resourceType, Integer.valueOf(3), req);
        // Boolean.valueOf(String) is true only for "true" in any letter case, so a missing or
        // other setting turns label creation off.
        allowUsersToAddLabels = Boolean.valueOf(settingsService.get("create_feedback_label"));
        // Get default visibility option from administration
        feedbackSharedWith = NumberUtils.toInt(settingsService.get("feedback_default_visibility"));
        // return the string representing the template
        return VIEW;

    }

    /**
     * Prepares the edit dialog for a stored item. A true "isSharing" opens sharing-only mode,
     * which needs the edit-sharing permission. Otherwise the full edit permission is needed. A
     * non-numeric ID, an unknown item or a denied permission all return "error".
     */
    public String doEditFeedbackForm() throws Exception {
        if (!licenseChecker.checkValidLicense()) {
            setDialogTitle(i18n.getText("upraise.edit.feedback"));
            setDialogMsg(licenseChecker.getErrorMessage());
            return "license_error";
        }
        // check for user
        if (getLoggedInUser() == null) {
            return UNAUTHORISED;
        }
        // find all tags in the system
        tags = tagService.findAll(1L);
        String feedbackIdStr = getHttpRequest().getParameter("ID");
        String isSharing = getHttpRequest().getParameter("isSharing");
        ApplicationUser user = getLoggedInUser();
        // The permission checks below take the stored User, not the Jira ApplicationUser, so it is
        // looked up by the caller's key first.
        this.loggedIn = userService.findByUsername(null, user.getKey());
        Long feedbackId = null;
        try {
            feedbackId = Long.valueOf(feedbackIdStr);
        } catch (NumberFormatException ex) {
            // ignore
        }
        if (feedbackId != null) {
            feedback = feedbackService.retrieveFeedback(feedbackId);

        }
        // Covers both failure cases in one test: a non-numeric ID never triggers the lookup, and a
        // numeric ID can still find no stored item.
        if (feedbackId == null || feedback == null) {
            return "error";
        }
        // Boolean.parseBoolean is true only for "true" ignoring case, so a missing parameter means
        // full edit mode.
        boolean editSharing = Boolean.parseBoolean(isSharing);
        boolean permitted = editSharing
                ? FeedbackPermission.hasGiveFeedbackEditSharingPermission(loggedIn, feedback)
                : FeedbackPermission.hasEditGiveFeedbackPermission(loggedIn, feedback);
        if (!permitted) {
            return "error";
        }
        this.setStringUtils(new StringUtils());
        // The dialog starts from the stored visibility, and it is marked as a response when the
        // item is linked to a request, so the form matches how the item was created.
        this.feedbackSharedWith = feedback.getSharedWith();
        this.isEditSharing = editSharing;
        this.setIsResponse(feedback.getFeedbackRequest() != null);
        this.setIsEdit(true);
        allowUsersToAddLabels = Boolean.valueOf(settingsService.get("create_feedback_label"));
        // return the string representing the template
        return VIEW;

    }

    @RequiresXsrfCheck
    public String doSaveFeedback() throws Exception {
        // The response is passed to the license checker. On failure this method writes nothing
        // itself and returns null.
        if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }
        // check for user
        ApplicationUser loggedInUser = getLoggedInUser();
        if (loggedInUser == null) {
            return UNAUTHORISED;
        }
        // Loaded before validate() because doValidation hands loggedIn to the FeedbackPermission
        // checks. setCreatorId further down also needs it.
        this.loggedIn = userService.findByUsername(null, loggedInUser.getKey());
        String resourceType = getHttpRequest().getParameter("resourceType");
        String resourceId = getHttpRequest().getParameter("resourceId");
        String message = getHttpRequest().getParameter("message");
        String receiversStr = getHttpRequest().getParameter("receiver");
        // NumberUtils.toInt and toLong give 0 for a missing or non-numeric value. An absent ID
        // therefore takes the create path, an absent request ID is cleared before saving, and an
        // absent sharedWith gives 0, which matches none of the 1, 2 or 3 branches.
        Integer sharedWith = NumberUtils.toInt(getHttpRequest().getParameter("sharedWith"));
        String feedbackSharings = getHttpRequest().getParameter("feedbackSharings");
        String feedbackTeamSharing = getHttpRequest().getParameter("feedbackTeamSharings");
        Long tagId = NumberUtils.toLong(getHttpRequest().getParameter("feedbackTag.id"));
        Long requestId = NumberUtils.toLong(getHttpRequest().getParameter("feedbackRequest.ID"));
        String requestCreator = getHttpRequest().getParameter("feedbackRequestCreator");
        Long id = NumberUtils.toLong(getHttpRequest().getParameter("ID"));
        this.isEditSharing = BooleanUtils.toBoolean((getHttpRequest().getParameter("isEditSharing")));
        String[] feedbackSharingArray = null;
        List<FeedbackSharing> sharingList = new ArrayList<FeedbackSharing>();
        List<FeedbackTeamSharing> teamSharingList = new ArrayList<FeedbackTeamSharing>();
        String[] receiversList = null;
        // Receivers arrive as comma-separated user keys and each is trimmed. For example "alice,
        // bob" gives ["alice", "bob"]. A blank value leaves the list empty, which doValidation
        // reports as a required field.
        if (StringUtils.isNotBlank(receiversStr)) {
            receiversList = receiversStr.split(",");
        }
        List<String> receiversArray = new ArrayList<String>();
        if (!ArrayUtils.isEmpty(receiversList)) {
            for (int i = 0; i < receiversList.length; i++) {
                receiversArray.add(receiversList[i].trim());
            }
        }
        // The sharing parameters are read only when visibility is 3. For any other value both
        // lists stay empty even if the parameters were sent.
        if (sharedWith.intValue() == 3) {
            // The HashSet stores entries that are equal under FeedbackSharing's equals and
            // hashCode only once. The list built from it follows set iteration order, not input
            // order.
            Set<FeedbackSharing> sharingSet = new HashSet<FeedbackSharing>();
            if (!StringUtils.isBlank(feedbackSharings)) {
                feedbackSharingArray = feedbackSharings.split(",");
            }
            if (!ArrayUtils.isEmpty(feedbackSharingArray)) {
                for (int i = 0; i < feedbackSharingArray.length; i++) {
                    FeedbackSharing sharing = new FeedbackSharing();
                    sharing.setUsername(feedbackSharingArray[i].trim());
                    sharingSet.add(sharing);
                }
            }
            sharingList.addAll(sharingSet);
            String[] teamSharingArray = null;
            Set<FeedbackTeamSharing> teamSharingSet = new HashSet<FeedbackTeamSharing>();
            if (StringUtils.isNotBlank(feedbackTeamSharing)) {
                teamSharingArray = feedbackTeamSharing.split(",");
            }
            if (!ArrayUtils.isEmpty(teamSharingArray)) {
                for (int i = 0; i < teamSharingArray.length; i++) {
                    FeedbackTeamSharing teamSharing = new FeedbackTeamSharing();
                    // NumberUtils.toLong turns a non-numeric entry into team id 0 rather than
                    // throwing.
                    Team t = new Team(Long.valueOf(NumberUtils.toLong((teamSharingArray[i]))));
                    teamSharing.setTeam(t);
                    teamSharingSet.add(teamSharing);
                }
            }
            teamSharingList.addAll(teamSharingSet);
        }
        // In sharing-only mode the stored visibility is copied into feedbackSharedWith, so that
        // field keeps the value from before this save while the new value travels in the Feedback.
        if (isEditSharing) {
            Feedback feedbackForSharing = feedbackService.retrieveFeedback(id);
            this.feedbackSharedWith = feedbackForSharing.getSharedWith();
        }
        String labels = getHttpRequest().getParameter("upraiseFeedbackLabels");
        String[] labelsArray = null;
        String[] labelValue = null;
        // Each comma-separated label is either "id:name" or a bare name. For example, with label
        // 12 stored as "leadership", "12:Leadership" reuses label 12, "12:Team" creates a new
        // label "Team", and "Growth" creates a new label "Growth". New labels are created at this
        // point, ahead of validation.
        if (!StringUtils.isBlank(labels)) {
            labelsArray = labels.split(",");
        }
        Set<Label> labelsSet = new HashSet<Label>();
        if (!ArrayUtils.isEmpty(labelsArray)) {
            for (int i = 0; i < labelsArray.length; i++) {
                labelValue = null;
                labelValue = labelsArray[i].split(":");
                // A numeric first part is looked up by id. A missing label, a missing name part or
                // a name that differs in more than letter case leads to the else branch, which
                // creates a new label instead.
                if (NumberUtils.isNumber(labelValue[0])) {
                    Label feedbackLabel = labelService.findById(Long.parseLong(labelValue[0]));
                    if (feedbackLabel != null && labelValue.length > 1 && feedbackLabel.getName().equalsIgnoreCase(labelValue[1])) {
                        labelsSet.add(feedbackLabel);
                    } else {
                        Label newFeedbackLabel = new Label();
                        // Without a name part, as in "12", the new label is named by the number
                        // itself.
                        newFeedbackLabel.setName(labelValue.length > 1 ? labelValue[1] : labelValue[0]);
                        newFeedbackLabel.setType(Constants.LABEL_FOR_FEEDBACK);
                        feedbackLabel = labelService.createLabel(newFeedbackLabel);
                        labelsSet.add(feedbackLabel);
                    }
                } else {
                    // A first part that is not a number is taken as the whole name of a new
                    // feedback label.
                    Label newFeedbackLabel = new Label();
                    newFeedbackLabel.setName(labelValue[0]);
                    newFeedbackLabel.setType(Constants.LABEL_FOR_FEEDBACK);
                    Label feedbackLabel = labelService.createLabel(newFeedbackLabel);
                    labelsSet.add(feedbackLabel);
                }
            }
        }
        List<Label> labelsList = new ArrayList<Label>();
        labelsList.addAll(labelsSet);
        // Tag and request are built carrying only their ids. doValidation checks that the tag
        // exists through tagService.findById, and the request is dropped below when its id is not
        // positive.
        FeedbackTag tag = new FeedbackTag();
        tag.setId(tagId);
        FeedbackRequest req = new FeedbackRequest();
        req.setID(requestId);
        req.setCreator(requestCreator);

        // The ID from the request decides create or update: 0 when absent, the stored id when
        // editing.
        feedback = new Feedback(id, message, tag, loggedInUser.getKey(), receiversArray, resourceId, resourceType, sharedWith, null, null, req);
        feedback.setFeedbackSharings(sharingList);
        feedback.setFeedbackTeamSharings(teamSharingList);
        feedback.setLabels(labelsList);
        feedback.setCreator(loggedInUser.getKey());
        // Creator key and stored creator id are both set on the item, so the saved item records
        // its creator by both.
        feedback.setCreatorId(loggedIn.getId());
        try {
            // If validate() throws a ResultException, the method logs it and returns null without
            // writing any JSON body in this branch.
            validate(); // run validation
        } catch (ResultException ex) {
            log.error("Validation failed for feedback object in create feedback = " + feedback, ex);
            return null;
        }

        // Set before the save attempt, so every later JSON body, success or error, goes out with
        // this type.
        getHttpResponse().setContentType("application/json");
        JSONObject result = new JSONObject();
        Feedback saved = null;
        try {
            // A request id of 0 or null means the item answers no request. Clearing it keeps a
            // plain feedback from being linked to a request with id 0.
            if (feedback.getFeedbackRequest() != null
                    && (feedback.getFeedbackRequest().getID() == null || feedback.getFeedbackRequest().getID() <= 0)) {
                feedback.setFeedbackRequest(null);
            }
            boolean hasResource = !StringUtils.isBlank(getFeedback().getResourceId());
            // For an issue in a project where continuous feedback is restricted, this answers 400
            // with an errorMessages array and skips saving.
            if (hasResource && "ISSUE".equals(resourceType)) {
                MutableIssue issue = issueManager.getIssueObject(getFeedback().getResourceId());
                Project projectObject = issue.getProjectObject();
                Boolean projectRestricted = configService.isProjectRestricted(
                        projectObject.getId(), "cf_enabled_exceptions");
                if (projectRestricted) {
                    JSONArray errors = new JSONArray();
                    errors.put(i18n.getText("upraise.feedback.restricted.project"));
                    result.put("errorMessages", errors);
                    getHttpResponse().getWriter().print(result.toString());
                    getHttpResponse().setStatus(400);
                    return null;
                }
            }

            // A positive ID updates the stored item. Anything else creates a new one.
            if (feedback.getID() != null && feedback.getID() > 0) {
                saved = feedbackService.updateFeedback(feedback);
                // The copy returned by the service gets its message passed through
                // decryptTaggedUsersFromMessage before it is used in the mail.
                saved.setMessage(userService.decryptTaggedUsersFromMessage(feedback.getMessage()));
                // Update mail: the receivers argument is null, so sendFeedbackSharedMail falls
                // back to the receivers stored on the saved item.
                sendFeedbackSharedMail(saved, false, true, false, null);

                // A sharing-only edit adds a comment by "System" that records the new visibility.
                // It names the editor in "[~username]" form.
                if (isEditSharing) {
                    FeedbackComment comment = new FeedbackComment();
                    comment.setCreator("System");
                    String creatorName = "[~" + loggedIn.getUsername() + "]";

                    // Visibility 1 and 2 each have a fixed comment text. Any other value lists who
                    // the item is now shared with.
                    if (saved.getSharedWith().intValue() == 1) {
                        comment.setMessage(i18n.getText("upraise.feedback.edit.sharing.all.comment", new Serializable[]{creatorName}));
                    } else if (saved.getSharedWith().intValue() == 2) {
                        comment.setMessage(i18n.getText("upraise.feedback.edit.sharing.none.comment", new Serializable[]{creatorName}));
                    } else {
                        // Builds a mention list such as "[~ann], [~bob]" from the names in the
                        // submitted sharing list. The position count that decides whether a ", "
                        // follows a name is compared against the saved item's list size.
                        String userSharingList = "";
                        if (saved.getFeedbackSharings() != null) {
                            int i = 0;
                            for (FeedbackSharing fs : feedback.getFeedbackSharings()) {
                                userSharingList += "[~" + fs.getUsername() + "]";
                                if (i < saved.getFeedbackSharings().size() - 1) {
                                    userSharingList += ", ";
                                }
                                i++;
                            }
                        }
                        String teamSharings = "";
                        if (saved.getFeedbackTeamSharings() != null) {
                            int i = 0;
                            for (FeedbackTeamSharing fts : saved.getFeedbackTeamSharings()) {
                                // Teams are listed by id, for example "[-7], [-9]".
                                teamSharings += "[-" + fts.getTeam().getId() + "]";
                                if (i < saved.getFeedbackTeamSharings().size() - 1) {
                                    teamSharings += ", ";
                                }
                                i++;
                            }
                        }
                         // Both users and teams present selects the combined text. Teams alone
                         // selects the team text. Every other case, including both lists empty,
                         // selects the user text.
                         if (StringUtils.isNotBlank(userSharingList) && StringUtils.isNotBlank(teamSharings)) {
                            comment.setMessage(i18n.getText("upraise.feedback.edit.sharing.comment", new Serializable[]{creatorName, userSharingList, teamSharings}));
                        }else if (StringUtils.isNotBlank(teamSharings)) {
                            comment.setMessage(i18n.getText("upraise.feedback.edit.sharing.teams.comment", new Serializable[]{creatorName, teamSharings}));
                        } else {
                            comment.setMessage(i18n.getText("upraise.feedback.edit.sharing.users.comment", new Serializable[]{creatorName, userSharingList}));
                        }
                    }
                    comment.setFeedback(saved);
                    feedbackCommentService.createFeedbackComment(comment);

                }
            } else {
                // Create mail: the parsed receiver keys are passed in, and sendFeedbackSharedMail
                // uses them as the recipient list.
                saved = feedbackService.createFeedback(feedback);
                saved.setMessage(userService.decryptTaggedUsersFromMessage(feedback.getMessage()));
                sendFeedbackSharedMail(saved, true, false, false, receiversArray);
            }
            // Receiver display names are joined with ", ", for example "Ann Lee, Bob Ray", and
            // placed into the success message.
            List<String> reciverDisplayNames = new ArrayList<String>();
            for (String reciver : receiversArray) {
                ApplicationUser recUser = getUserManager().getUserByKey(reciver);
                reciverDisplayNames.add(recUser.getDisplayName());
            }
            String displayName = String.join(", ", reciverDisplayNames);
            // With a linked resource the message names its type and a quoted title: for an issue
            // "\"KEY-1 - summary\"", for an objective its title, for a key result its name. An
            // unknown resource type leaves both type and title empty.
            if (hasResource) {
                String title = "";
                String type = "";
                if ("ISSUE".equals(feedback.getResourceType())) {
                    MutableIssue issue = issueManager.getIssueObject(getFeedback().getResourceId());
                    title = issue != null ? '"' + issue.getKey() + " - " + issue.getSummary() + '"' : "";
                    type = i18n.getText("upraise.issue.text.small");
                } else if ("OBJECTIVE".equals(feedback.getResourceType())) {
                    Objective obj = objectiveService.retrieveObjectiveWithoutLinks(NumberUtils.toLong(getFeedback().getResourceId()));

                    title = obj != null ? '"' + obj.getTitle() + '"' : "";
                    type = i18n.getText("upraise.objective.small");
                } else if ("KEY_RESULT".equals(feedback.getResourceType())) {
                    ObjectiveKeyResult obj = objectiveService.retrieveObjectiveKeyResult(NumberUtils.toLong(getFeedback().getResourceId()));
                    title = obj != null ? '"' + obj.getName() + '"' : "";
                    type = i18n.getText("upraise.key.result.small");
                }
                result.put("successMessage", i18n.getText("upraise.feedback.save.link.user.success",
                        new Serializable[]{type, title, displayName}));
            } else {
                result.put("successMessage", i18n.getText("upraise.feedback.save.user.success", new Serializable[]{displayName}));

            }
        } catch (Throwable ex) {
            log.error("Exception while saving feedback ", ex);
            JSONArray errors = new JSONArray();
            errors.put(i18n.getText("upraise.feedback.save.error"));
            result.put("errorMessages", errors);
            result.put("stackTrace", Util.getStackTraceString(ex));
            getHttpResponse().setStatus(400);
        }
        // Tagged users are mailed only when an item was saved, and this also happens when a step
        // after the save failed inside the try block.
        List<String> taggedUsers = saved != null ? Util.getTaggedUsersInMessage(saved.getOriginalMessage()) : null;
        if (taggedUsers != null && taggedUsers.size() > 0) {
            sendTaggedUsersMail(saved, taggedUsers);
        }
        // The JSON body is printed last and null is returned, so this action renders no template.
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    @RequiresXsrfCheck
    public String doDeleteFeedback() throws Exception {
        if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }
        JSONObject result = new JSONObject();
        //check for user
        if (getLoggedInUser() == null) {
            result.put("errorMessages", i18n.getText("upraise.feedback.delete.unauthorised"));
            getHttpResponse().setStatus(400);
        } else {
            String feedbackIdStr = getHttpRequest().getParameter("ID");
            Long feedbackId = null;
            try {
                feedbackId = Long.valueOf(feedbackIdStr);
            } catch (NumberFormatException ex) {
                // ignore
            }
            if (feedbackId != null) {
                Feedback feedbackToDelete = feedbackService.retrieveFeedback(feedbackId);
                ApplicationUser loggedInUser = getLoggedInUser();
                // Loaded into a local variable rather than the loggedIn field, so it does not
                // affect later calls on this action.
                User loggedIn = userService.findByUsername(null, loggedInUser.getKey());
                if (!FeedbackPermission.hasDeleteGiveFeedbackPermission(loggedIn, feedbackToDelete)) {
                    result.put("errorMessages", i18n.getText("upraise.cant.delete.feedback.permission"));
                    getHttpResponse().setStatus(400);
                } else {

                    try {
                        feedbackService.deleteFeedback(feedbackId);
                        result.put("successMessage", i18n.getText("upraise.feedback.delete.success"));
                        // The deleted item's data comes from the copy read before deletion.
                        // sendFeedbackSharedMail catches its own errors, so a mail failure does
                        // not turn a successful delete into an error.
                        sendFeedbackSharedMail(feedbackToDelete, false, false, true, null);
                    } catch (Throwable ex) {
                        log.error("Error in deleting feedback - " + feedbackIdStr, ex);
                        result.put("errorMessages", i18n.getText("upraise.feedback.delete.error"));
                        result.put("stackTrace", Util.getStackTraceString(ex));
                        getHttpResponse().setStatus(400);
                    }
                }
            } else {
                result.put("errorMessages", i18n.getText("upraise.feedback.delete.error"));
                getHttpResponse().setStatus(400);
            }
        }
        // Every branch, success or error, reaches this point, so the body always goes out as JSON.
        getHttpResponse().setContentType("application/json");
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    /**
     * Chooses who is mailed after a create, update or delete. For a create the passed receivers
     * are used; otherwise the item's stored receivers. Visibility 3 puts the sharing-list users in
     * BCC, visibility 1 puts the receivers in BCC, and any other value sends nothing. Any
     * Throwable is logged and swallowed, so mail problems never change the caller's result.
     */
    public void sendFeedbackSharedMail(Feedback saved, Boolean isAdded, Boolean isEdited, Boolean isDeleted, List<String> receivers) {
        try {
            List<String> receiversList = new ArrayList<String>();
            // The Boolean flags are unboxed here. The callers in this class always pass non-null
            // flags, and pass a receivers list whenever isAdded is true.
            if (isAdded) {
                receiversList.addAll(receivers);
            } else {
                receiversList.addAll(saved.getReceivers());
            }

            EmailMessage emailMessage = new EmailMessage();
            // The caller's user key is set as the sender.
            emailMessage.setFrom(getLoggedInUser().getKey());
            emailMessage.setEmailType(1);
            Set<String> allSharedUserKeys = new HashSet<String>();
            if (saved.getSharedWith().intValue() == 3) {
                List<FeedbackSharing> fs = saved.getFeedbackSharings();
                for (FeedbackSharing sharing : fs) {
                    allSharedUserKeys.add(sharing.getUsername());
                }
                emailMessage.setBcc(allSharedUserKeys);
                // With visibility 3 only the sharing-list users are in BCC. The receivers list
                // still goes to sendEmail, which uses it only for the template's userDetails.
                sendEmail(saved, emailMessage, isAdded, isEdited, isDeleted, receiversList);
            } else if (saved.getSharedWith().intValue() == 1) {
                allSharedUserKeys.addAll(receiversList);
                emailMessage.setBcc(allSharedUserKeys);
                sendEmail(saved, emailMessage, isAdded, isEdited, isDeleted, receiversList);
            }
        } catch (Throwable ex) {
            log.error("Failed to send email notificaiton on create feedback", ex);
        }

    }

    /**
     * Renders a subject and a body for the added, edited or deleted case and sends them with a new
     * MailSender. The flags are tested in that order and the first true one wins. If none is true,
     * both subject and body stay empty strings.
     */
    public void sendEmail(Feedback created, EmailMessage emailMessage, Boolean isAdded, Boolean isEdited, Boolean isDeleted, List<String> receiversList) throws RenderingException, IOException {
        // Resource title: the issue key, the objective title or the key-result name. It stays null
        // for an unknown type or a resource that cannot be found.
        String resourceTitle = null;
        if ("ISSUE".equals(created.getResourceType())) {
            MutableIssue issue = issueManager.getIssueObject(created.getResourceId());
            resourceTitle = issue != null ? issue.getKey() : null;
        } else if ("OBJECTIVE".equals(created.getResourceType())) {
            Objective obj = objectiveService.retrieveObjectiveWithoutLinks(NumberUtils.toLong(created.getResourceId()));
            resourceTitle = obj != null ? obj.getTitle() : null;
        } else if ("KEY_RESULT".equals(created.getResourceType())) {
            ObjectiveKeyResult obj = objectiveService.retrieveObjectiveKeyResult(NumberUtils.toLong(created.getResourceId()));
            resourceTitle = obj != null ? obj.getName() : null;
        }
        ApplicationUser creator = getUserManager().getUserByKey(created.getCreator());

        String baseUrl = ComponentAccessor.getApplicationProperties()
                .getString("jira.baseurl");
        UserDetails creatorDetails = userService.findJiraUser(creator, creator.getKey());
        int mediumSize = Avatar.Size.MEDIUM.getPixels();

        // Avatar URLs are keyed by a "widthxheight" string. For a medium size of 32 pixels the key
        // would be "32x32".
        String avatarSourceUrl = creatorDetails.getAvatarUrls().get(mediumSize + "x" + mediumSize);

        // Starts as an empty Designation and is replaced only when the creator has a stored User
        // record.
        Designation creatorDesignation = new Designation();
        if (userService.findByUsername(null, created.getCreator()) != null) {
            User creatorUser = userService.findByUsername(null, created.getCreator());
            creatorDesignation = creatorUser.getDesignation();
        }
        // The message is replaced on the Feedback object passed in, so the caller's object changes
        // too.
        created.setMessage(userService.decryptTaggedUsersFromMessage(created.getMessage()));
        StringWriter subWriter = new StringWriter();
        Map<String, Object> subContext = new HashMap<String, Object>();
        subContext.put("resourceTitle", resourceTitle);
        subContext.put("creatorDetails", creatorDetails);
        if (isAdded) {
            templateRenderer.render("/templates/upraise/mail/feedback_shared_created_subject.vm", subContext, subWriter);
        } else if (isEdited) {
            templateRenderer.render("/templates/upraise/mail/feedback_shared_edited_subject.vm", subContext, subWriter);
        } else if (isDeleted) {
            templateRenderer.render("/templates/upraise/mail/feedback_shared_deleted_subject.vm", subContext, subWriter);
        }
        StringWriter bodyWriter = new StringWriter();
        Map<String, Object> bodyContext = new HashMap<String, Object>();

        bodyContext.put("req", getHttpRequest());
        bodyContext.put("creatorDetails", creatorDetails);
        bodyContext.put("creatorDesignation", creatorDesignation);
        bodyContext.put("resourceTitle", resourceTitle);
        // For a create, the template receives a list of every receiver as userDetails. For an edit
        // or delete it receives only the first receiver as a single user, and nothing when the
        // list is empty.
        if (isAdded && receiversList.size() > 0) {
            List<ApplicationUser> userDetailsList = new ArrayList<ApplicationUser>();
            for (String rec : receiversList) {
                ApplicationUser receiver = getUserManager().getUserByKey(rec);
                userDetailsList.add(receiver);
            }
            bodyContext.put("userDetails", userDetailsList);
        } else {
            if (receiversList.size() > 0) {
                ApplicationUser receiver = getUserManager().getUserByKey(receiversList.get(0));
                bodyContext.put("userDetails", receiver);
            }
        }

        bodyContext.put("feedback", created);
        bodyContext.put("baseUrl", baseUrl);
        bodyContext.put("avatarBaseUrl", avatarSourceUrl);

        if (isAdded) {
            templateRenderer.render("/templates/upraise/mail/feedback_shared_created_body.vm", bodyContext, bodyWriter);
        } else if (isEdited) {
            templateRenderer.render("/templates/upraise/mail/feedback_shared_edited_body.vm", bodyContext, bodyWriter);
        } else if (isDeleted) {
            templateRenderer.render("/templates/upraise/mail/feedback_shared_deleted_body.vm", bodyContext, bodyWriter);
        }
        emailMessage.setSubject(subWriter.toString());
        emailMessage.setBody(bodyWriter.toString());
        // A new MailSender is made for each message.
        MailSender sender = new MailSender();
        sender.sendEmail(emailMessage);
    }

    @Override
    protected void doValidation() {
        Feedback actual = null;
        // retrieve actual values for validation
        if (getFeedback().getID() > 0) {
            actual = feedbackService.retrieveFeedback(getFeedback().getID());
        }
        if (!StringUtils.isBlank(getFeedback().getResourceId())) {
            if ("ISSUE".equals(getFeedback().getResourceType())) {
                MutableIssue issue = issueManager.getIssueObject(getFeedback().getResourceId());
                // A linked issue must exist and must not be in a project where continuous feedback
                // is restricted.
                if (issue == null) {
                    addErrorMessage(
                            i18n.getText("upraise.validation.resource.invalid", new Serializable[]{"issue key"}));
                } else {
                    Project projectObject = issue.getProjectObject();
                    boolean projectRestricted_cf = configService.isProjectRestricted(
                            projectObject.getId(),
                            "cf_enabled_exceptions");
                    if (projectRestricted_cf) {
                        addErrorMessage(i18n.getText("upraise.feedback.restricted.project"));
                    }
                }
            } else if ("OBJECTIVE".equals(getFeedback().getResourceType())) {
                Objective obj = objectiveService.retrieveObjectiveWithoutLinks(NumberUtils.toLong(getFeedback().getResourceId()));

                if (obj == null) {
                    addErrorMessage(
                            i18n.getText("upraise.validation.resource.invalid", new Serializable[]{"objective"}));
                }
            } else if ("KEY_RESULT".equals(getFeedback().getResourceType())) {
                ObjectiveKeyResult obj = objectiveService.retrieveObjectiveKeyResult(NumberUtils.toLong(getFeedback().getResourceId()));

                if (obj == null) {
                    addErrorMessage(
                            i18n.getText("upraise.validation.resource.invalid", new Serializable[]{"key result"}));
                }
            }

        } else {
            // A blank resource id is an error only when the type is ISSUE, OBJECTIVE or
            // KEY_RESULT. Any other type, including null, is accepted as feedback with no
            // resource.
            if ("ISSUE".equals(getFeedback().getResourceType())) {
                addError("resourceContainer", i18n.getText("upraise.this.field.required"));
            } else if ("OBJECTIVE".equals(getFeedback().getResourceType())) {
                addError("resourceContainer", i18n.getText("upraise.this.field.required"));
            } else if ("KEY_RESULT".equals(getFeedback().getResourceType())) {
                addError("resourceContainer", i18n.getText("upraise.this.field.required"));
            }
        }

        if (StringUtils.isBlank(getFeedback().getMessage())) {
            addError("message", i18n.getText("upraise.validation.message.required"));
        }

        if (getFeedback().getFeedbackTag() == null) {
            addError("feedbackTag.id", i18n.getText("upraise.validation.tag.required"));
        }
        List<String> recivers = getFeedback().getReceivers();
        if (recivers == null || recivers.size() == 0) {
            addError("receiver", i18n.getText("upraise.this.field.required"));

        } else {
            // Boolean.valueOf allows several receivers only when the setting is "true" in any
            // letter case. One receiver is always allowed. For example, two receivers with the
            // setting missing gives the "multiple receivers not allowed" error.
            Boolean isMultipleReciver = Boolean.valueOf(settingsService.get("MULTIPLE_RECEIVERS"));
            if (getFeedback().getReceivers().size() <= 1 || isMultipleReciver) {
                // The loop stops at the first receiver that is missing or inactive, so at most one
                // receiver error is added.
                for (String rec : getFeedback().getReceivers()) {
                    ApplicationUser recUser = getUserManager().getUserByKey(rec);
                    if (recUser == null) {
                        addError("receiver", i18n.getText("upraise.jira.user.deleted"));
                        break;
                    }
                    if (!recUser.isActive()) {
                        addError("receiver", i18n.getText("upraise.jira.user.disabled"));
                        break;
                    }
                }
            } else {
                addError("receiver", i18n.getText("upraise.validation.receiver.is.multiple.receiver.not.allowed"));
            }
        }
        boolean isValidationExist = false;
        // Visibility 3 needs at least one user or team. Every listed user must exist and be
        // active.
        if (getFeedback().getSharedWith().intValue() == 3) {
            boolean isUserSharingPresent = true;
            boolean isTeamSharingPresent = true;
            Collection<FeedbackSharing> fsc = getFeedback().getFeedbackSharings();
            if (fsc == null || fsc.size() == 0) {
                isUserSharingPresent = false;
            } else {
                // to check if is sharing user is exist or not.
                StringBuilder sb = new StringBuilder();
                // Failing names are collected comma-separated, for example "ann, bob", and
                // reported in one error. Entries with a null username are skipped.
                for (FeedbackSharing share : fsc) {
                    if (share.getUsername() != null) {
                        ApplicationUser sDetails = getUserManager().getUserByKey(share.getUsername().trim());
                        if (sDetails != null && sDetails.isActive()) {
                            continue;
                        } else {
                            if (sb.toString().length() > 0) {// to validate to separate username with comma
                                sb.append(", ");
                            }
                            sb.append(share.getUsername());
                        }
                    }
                }
                if (sb.toString().length() > 0) {
                    isValidationExist = true;
                    addError("feedbackSharings", i18n.getText("upraise.jira.users.disabled.or.deleted",
                            new Serializable[]{sb.toString()}));
                }
            }
            Collection<FeedbackTeamSharing> ftc = getFeedback().getFeedbackTeamSharings();
            if (ftc == null || ftc.size() == 0) {
                isTeamSharingPresent = false;
            }
            if (!isTeamSharingPresent && !isUserSharingPresent) {
                isValidationExist = true;
                addError("feedbackSharings", i18n.getText("upraise.validation.shared.users.teams"));
            }

        }
        // Rejects a receiver who is also the creator unless visibility is 2. In sharing-only mode
        // the stored creator is compared, because the submitted item carries the editor as
        // creator. Otherwise the submitted creator is compared.
        if (isEditSharing && !isValidationExist) {
            if (getFeedback().getReceivers().contains(actual.getCreator())
                    && getFeedback().getSharedWith().intValue() != 2) {
                addError("feedbackSharings", i18n.getText("upraise.validation.creator.receiver.shared"));
            }
        } else {
            if (getFeedback().getReceivers().contains(getFeedback().getCreator())
                    && getFeedback().getSharedWith().intValue() != 2
                    && !isValidationExist && !isEditSharing) {
                addError("sharings", i18n.getText("upraise.validation.creator.receiver.shared"));
            }
        }
        // For an existing item, a user without the edit-sharing permission may save only when
        // visibility and sharing lists are unchanged. In sharing-only mode such a user is refused
        // outright.
        if (actual != null && !isValidationExist) {
            if (!FeedbackPermission.hasGiveFeedbackEditSharingPermission(loggedIn, actual)) {
                if (isEditSharing) {
                    addError("sharings", i18n.getText("upraise.cant.edit.feedback.visibility.permission"));
                } else if (!getFeedback().getSharedWith().equals(actual.getSharedWith())) {
                    addError("sharings", i18n.getText("upraise.cant.edit.feedback.visibility.permission"));
                } else if (getFeedback().getSharedWith().intValue() == 3) {
                    // The lists are compared as comma-separated values without regard to order.
                    // "a,b" against "b,a" counts as unchanged, "a,b" against "a,c" as changed, and
                    // "a" against "a,b" as changed because the lengths differ. A blank list
                    // against a non-blank one also counts as changed.
                    String newSharing = getFeedback().getFeedbackSharingsCSV();
                    String[] newSharingArray = null;
                    if (!StringUtils.isBlank(newSharing)) {
                        newSharingArray = newSharing.split(",");
                    }
                    String oldSharing = actual.getFeedbackSharingsCSV();
                    String[] oldSharingArray = null;
                    if (!StringUtils.isBlank(oldSharing)) {
                        oldSharingArray = oldSharing.split(",");
                    }
                    boolean isUserChanged = false;
                    if ((oldSharingArray == null && newSharingArray != null)
                            || (newSharingArray == null && oldSharingArray != null)) {
                        isUserChanged = true;
                    } else if (oldSharingArray != null && newSharingArray != null) {
                        if (oldSharingArray.length == newSharingArray.length) {
                            for (int i = 0; i < oldSharingArray.length; i++) {
                                boolean isSharingPresent = false;
                                for (int j = 0; j < newSharingArray.length; j++) {
                                    if (newSharingArray[j].equals(oldSharingArray[i])) {
                                        isSharingPresent = true;
                                        break;
                                    }
                                }
                                if (!isSharingPresent) {
                                    isUserChanged = true;
                                    break;
                                }
                            }
                        } else {
                            isUserChanged = true;
                        }
                    }
                    // Team lists are compared the same way, using their comma-separated ids.
                    String newTeamSharing = getFeedback().getFeedbackTeamSharingCSV();
                    String[] newTeamSharingArray = null;
                    if (!StringUtils.isBlank(newTeamSharing)) {
                        newTeamSharingArray = newTeamSharing.split(",");
                    }
                    String oldTeamSharing = actual.getFeedbackTeamSharingCSV();
                    String[] oldTeamSharingArray = null;
                    if (!StringUtils.isBlank(oldTeamSharing)) {
                        oldTeamSharingArray = oldTeamSharing.split(",");
                    }
                    boolean isTeamChanged = false;
                    if ((oldTeamSharingArray == null && newTeamSharingArray != null)
                            || (newTeamSharingArray == null && oldTeamSharingArray != null)) {
                        isTeamChanged = true;
                    } else if (oldTeamSharingArray != null && newTeamSharingArray != null) {
                        if (oldTeamSharingArray.length == newTeamSharingArray.length) {
                            for (int i = 0; i < oldTeamSharingArray.length; i++) {
                                boolean isSharingPresent = false;
                                for (int j = 0; j < newTeamSharingArray.length; j++) {
                                    if (newTeamSharingArray[j].equals(oldTeamSharingArray[i])) {
                                        isSharingPresent = true;
                                        break;
                                    }
                                }
                                if (!isSharingPresent) {
                                    isTeamChanged = true;
                                    break;
                                }
                            }
                        } else {
                            isTeamChanged = true;
                        }
                    }
                    if (isUserChanged || isTeamChanged) {
                        addError("sharings", i18n.getText("upraise.cant.edit.feedback.visibility.permission"));
                    }
                }
            }
        }
        // check that tag id is valid when specified
        FeedbackTag ft = getFeedback().getFeedbackTag();
        // A tag with a null id counts as invalid, the same as an id that tagService cannot find.
        if (ft != null) {
            FeedbackTag exists = ft.getId() != null ? tagService.findById(ft.getId()) : null;
            if (exists == null) {
                addError("feedbackTagOptions", i18n.getText("upraise.validation.invalid.tag"));
            }
        }
        //add check to confirm that the user has permission to edit/create feedback
        if (!isEditSharing) {
            if (getFeedback().getID() <= 0) { //create feedback
                // For a create, each receiver is checked in turn. The first one the caller may not
                // give feedback to adds a message naming that receiver's full name, and the loop
                // stops.
                for (String rec : getFeedback().getReceivers()) {
                    User receiver = userService.findByUsername(null, rec);
                    if (!FeedbackPermission.hasCreateGiveFeedback(loggedIn, receiver)) {
                        addErrorMessage(i18n.getText("upraise.cant.give.feedback.permission", new Serializable[]{receiver.getFullName()}));
                        break;
                    }
                }

            } else { //edit feedback
                if (!FeedbackPermission.hasEditGiveFeedbackPermission(loggedIn, actual)) {
                    addErrorMessage(i18n.getText("upraise.cant.edit.feedback.permission"));
                }
            }
        }
    }

    /**
     * Mails the users tagged in the feedback text, all in BCC, with the signed-in caller as
     * author. Unlike sendFeedbackSharedMail it sets no sender and catches nothing, so any failure
     * propagates to doSaveFeedback.
     */
    private void sendTaggedUsersMail(Feedback feedback, List<String> taggedUsers) throws RenderingException, IOException {
        ApplicationUser creator = getLoggedInUser();

        String baseUrl = ComponentAccessor.getApplicationProperties()
                .getString("jira.baseurl");
        UserDetails creatorDetails = userService.findJiraUser(creator, creator.getKey());
        int mediumSize = Avatar.Size.MEDIUM.getPixels();
        String avatarSourceUrl = creatorDetails.getAvatarUrls().get(mediumSize + "x" + mediumSize);
        User creatorUser = userService.findByUsername(null, creator.getKey());
        // Reads the designation from the caller's stored User.
        Designation creatorDesignation = creatorUser.getDesignation();
        String subject = i18n.getText("upraise.user.tagged.objective.description.subject",
                new Serializable[]{creatorDetails.getDisplayName(), i18n.getText("upraise.feedback")});

        StringWriter bodyWriter = new StringWriter();
        Map<String, Object> bodyContext = new HashMap<String, Object>();

        bodyContext.put("creatorDetails", creatorDetails);
        bodyContext.put("creatorDesignation", creatorDesignation);
        bodyContext.put("baseUrl", baseUrl);
        bodyContext.put("avatarBaseUrl", avatarSourceUrl);

        // These four flags and the content0 to content4 entries are the values placed into the
        // shared user_tagged_body template's context for this mail.
        bodyContext.put("isObjectiveDescription", true);
        bodyContext.put("isObjectiveComment", false);

        bodyContext.put("isFeedbackDescription", false);
        bodyContext.put("isFeedbackComment", false);

        bodyContext.put("content0", i18n.getText("upraise.user.tagged.objective.description.subject1",
                               new Serializable[]{i18n.getText("upraise.feedback")}));
        bodyContext.put("content1", i18n.getText("upraise.user.tagged.feedback.description.body1",
                        new Serializable[]{creatorDetails.getDisplayName()}));
        // The message again goes through decryptTaggedUsersFromMessage before it is placed in the
        // mail body.
        bodyContext.put("content2", userService.decryptTaggedUsersFromMessage(feedback.getMessage()));
        bodyContext.put("content3", i18n.getText("upraise.user.tagged.feedback.description.body3",
                        new Serializable[]{baseUrl}));

        bodyContext.put("content4", "");

        templateRenderer.render("/templates/upraise/mail/user_tagged_body.vm", bodyContext, bodyWriter);

        EmailMessage emailMessage = new EmailMessage();
        emailMessage.setEmailType(1);
        // Collecting into a HashSet means a user tagged twice still receives one copy.
        Set<String> bccUser = new HashSet<String>();
        for(String user: taggedUsers) {
            bccUser.add(user);
        }
        emailMessage.setBcc(bccUser);

        emailMessage.setSubject(subject);
        emailMessage.setBody(bodyWriter.toString());
        MailSender sender = new MailSender();
        sender.sendEmail(emailMessage);
    }

    public StringUtils getStringUtils() {
        return stringUtils;
    }

    public void setStringUtils(StringUtils stringUtils) {
        this.stringUtils = stringUtils;
    }
}

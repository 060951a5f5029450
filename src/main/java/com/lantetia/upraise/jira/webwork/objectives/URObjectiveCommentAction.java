/*
 * Handles AJAX requests that create, edit, delete and list comments on objectives and their key
 * results, and renders the comment dialog. Each public doX method checks the license first, then
 * reads raw request parameters, calls the comment and objective services, and prints a JSON body
 * itself before returning null so no view is rendered. Edit and delete rights depend on the
 * comment's event value: for event 1 the comment's own canEditComment/canDeleteComment rules
 * decide; otherwise only the creator may act. Listings decrypt tagged users in each message, then
 * render Velocity templates whose HTML is put into the JSON reply.
 */
package com.lantetia.upraise.jira.webwork.objectives;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import com.lantetia.upraise.jira.filter.HasAccess;
import com.lantetia.upraise.jira.helpers.okr.ObjectiveHelper;
import com.lantetia.upraise.jira.license.LicenseChecker;
import com.lantetia.upraise.models.common.CommentSharing;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveComment;
import com.lantetia.upraise.models.objectives.ObjectiveKeyResult;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.common.AttachmentService;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.common.WatcherService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveCommentService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.vos.UserDetails;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ResultException;

/**
 * The comment field is per-request state. Each handler replaces it with a fresh ObjectiveComment,
 * and doValidation reads it through getComment.
 */
public class URObjectiveCommentAction extends ObjectiveBaseAction {

    private static final long serialVersionUID = 3492648847945857053L;

    private static final Logger log = LoggerFactory.getLogger(URObjectiveCommentAction.class);

    private final ObjectiveCommentService commentService;

    private ObjectiveComment comment;

    private final TemplateRenderer templateRenderer;

    private final UserService userService;

    private final I18nResolver i18n;

    private final LicenseChecker licenseChecker;

    private final ObjectiveService objectiveService;

    private final ObjectiveHelper helper;

    /**
     * The license checker is bound to this action here, before any handler runs. The dependencies
     * that this class also keeps in its own fields are passed to the base action as well.
     */
    public URObjectiveCommentAction(ObjectiveCommentService commentService, WatcherService watcherService, TemplateRenderer templateRenderer, UserService userService, I18nResolver i18n, LicenseChecker licenseChecker, ObjectiveService objectiveService, SettingsService settingsService, IssueManager issueManager, AttachmentService attachmentService, ObjectiveHelper helper) {
        super(userService, objectiveService, settingsService, watcherService, i18n, templateRenderer, attachmentService, helper, commentService);
        this.commentService = commentService;
        this.templateRenderer = templateRenderer;
        this.userService = userService;
        this.i18n = i18n;
        this.licenseChecker = licenseChecker;
        this.licenseChecker.setAction(this);
        this.objectiveService = objectiveService;
        this.helper = helper;
    }

    /**
     * Returns a shared, immutable empty list for a null input, so callers can loop with for-each
     * without a null check.
     */
    public static <T> Iterable<T> emptyIfNull(Iterable<T> iterable) {
        return iterable == null ? Collections.<T> emptyList() : iterable;
    }

    /**
     * Expects the parameters new-comment and objectiveId, with optional okrId, commentSharedWith
     * and commentSharing. It answers JSON with the new comment's ID and, unless page is
     * activity-feed, refreshed details-page HTML from the base action.
     */
    @RequiresXsrfCheck
    @HasAccess(module = "okr", type = "prm_okr_create_comment")
    public String doCreateComment() throws Exception {
        JSONObject result = new JSONObject();
        getHttpResponse().setContentType("application/json");

        // This is the JSON-error license check, unlike the redirect variant used by the other
        // handlers, because the caller expects JSON back.
        if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
            return null;
        }

        this.comment = new ObjectiveComment();
        Objective objective = null;
        ObjectiveKeyResult okr = null;
        ApplicationUser loggedInUser = getLoggedInUser();
        try {
            String SharedWithStr = getHttpRequest().getParameter("commentSharedWith");
            String msg = getHttpRequest().getParameter("new-comment");
            String objectiveIdStr = getHttpRequest().getParameter("objectiveId");

            // A missing or non-numeric commentSharedWith falls back to 1. For example, "abc" gives
            // 1.
            Integer sharedWith = NumberUtils.toInt(SharedWithStr, 1);
            comment.setSharedWith(sharedWith);
            comment.setMessage(msg);
            // A non-numeric okrId becomes 0 through toLong, and that id is still looked up. If the
            // lookup returns null, okr.getType() throws and the catch below answers 400.
            if (!StringUtils.isBlank(getHttpRequest().getParameter("okrId"))) {
                Long okrId = NumberUtils.toLong(getHttpRequest().getParameter("okrId"));
                okr = objectiveService.retrieveObjectiveKeyResult(okrId);
                comment.setObjectiveKeyResultId(okrId);
                comment.setOkrType(okr.getType());
            }
            if (!StringUtils.isBlank(objectiveIdStr)) {
                objective = objectiveService.retrieveOnlyObjectiveEntity(Long.parseLong(objectiveIdStr));
                comment.setObjective(objective);
            }
            String users = getHttpRequest().getParameter("commentSharing");
            String[] usersArray = null;
            // The list is split on commas only, without trimming. For example, "u1, u2" yields
            // "u1" and " u2" with its leading space.
            if (!StringUtils.isBlank(users)) {
                usersArray = users.split(",");
            }
            List<CommentSharing> sharings = new ArrayList<CommentSharing>();
            // Usernames are kept only when sharedWith is exactly 2. For any other value the
            // sharing list stays empty, even if names were sent.
            if (!ArrayUtils.isEmpty(usersArray) && sharedWith == 2) {
                for (int i = 0; i < usersArray.length; i++) {
                    CommentSharing commentSharing = new CommentSharing();
                    commentSharing.setUsername(usersArray[i]);
                    sharings.add(commentSharing);
                }
            }

            comment.setCreator(loggedInUser.getKey());
            comment.setCommentSharing(sharings);
        } catch (Exception e) {
            log.error("Failed to populate comment bean", e);
            JSONArray errors = new JSONArray();
            errors.put(i18n.getText("upraise.feedback.comment.save.error"));
            result.put("errorMessages", errors);
            result.put("stackTrace", Util.getStackTraceString(e));
            getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
            getHttpResponse().getWriter().print(result.toString());
            return null;
        }
        // validate() runs doValidation below, which rejects a blank message. On a ResultException
        // the method returns without printing any JSON body.
        try {
            validate();
        } catch (ResultException e) {
            log.error("Validation failed for comments parameters = " + comment);
            return null;
        }

        try {

            // If objectiveId was blank, getObjective() is null here. The resulting exception is
            // caught by the Throwable handler and answered with 400.
            if (comment.getObjective().getIsDeleted()) {
                JSONArray errors = new JSONArray();
                errors.put(i18n.getText("upraise.cant.update.objective"));
                result.put("errorMessages", errors);
                getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
                getHttpResponse().getWriter().print(result.toString());
                return null;
            }

            // The true flag is passed through to the service unchanged. Its meaning is decided in
            // ObjectiveCommentService.
            ObjectiveComment oc = commentService.createObjectiveComment(comment, true);
            result.put("ID", oc.getID());
            result.put("success", true);
            result.put("successMessage", i18n.getText("upraise.feedback.comment.save.success"));

            String page = getHttpRequest().getParameter("page");
            if (!"activity-feed".equals(page)) {

                // A comment without a key-result id belongs to the objective itself. The objective
                // is reloaded through retrieveObjective, rather than reusing the entity-only copy,
                // before the objective details HTML is built.
                if (oc.getObjectiveKeyResultId() == null) {
                    objective = objectiveService.retrieveObjective(objective.getID());
                    result = createDetailsPageHtml(loggedInUser, result, objective);
                }
                else {
                    // okr is non-null on this path only because okrId was given, which is also
                    // what set the key-result id on the saved comment.
                    result = createKRDetailsPageHtml(loggedInUser, result, okr);
                }

            }
        } catch (Throwable e) {
            e.printStackTrace();
            JSONArray errors = new JSONArray();
            errors.put(i18n.getText("upraise.feedback.comment.save.error"));
            result.put("success", false);
            result.put("errorMessages", errors);
            result.put("stackTrace", Util.getStackTraceString(e));
            getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
            getHttpResponse().getWriter().print(result.toString());
            return null;
        }
        getHttpResponse().getWriter().print(result.toString());
        return null;
    }

    @RequiresXsrfCheck
    public String doUpdateComment() throws Exception {
        if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
            return null;
        }

        this.comment = new ObjectiveComment();
        Boolean isError = FALSE;
        String errorMessage = null;

        getHttpResponse().setContentType("application/json");
        JSONObject response = new JSONObject();
        ObjectiveKeyResult okr = null;
        ObjectiveComment updated = null;
        try {
            String commentIdStr = getHttpRequest().getParameter("ID");
            // A missing or non-numeric ID throws here. The catch below turns that into the generic
            // edit error.
            Long commentId = Long.parseLong(commentIdStr);
            ObjectiveComment objectiveComment = commentService.getObjectiveComment(commentId.intValue());

            String SharedWithStr = getHttpRequest().getParameter("commentSharedWith");
            String msg = getHttpRequest().getParameter("message");
            String objectiveIdStr = getHttpRequest().getParameter("objectiveId");

            // The stored comment is loaded and changed in place. The sharing list is set only
            // after the permission checks pass.
            Integer sharedWith = NumberUtils.toInt(SharedWithStr, 1);
            objectiveComment.setSharedWith(sharedWith);
            objectiveComment.setMessage(msg);
            if (!StringUtils.isBlank(getHttpRequest().getParameter("okrId"))) {
                Long okrId = NumberUtils.toLong(getHttpRequest().getParameter("okrId"));
                okr = objectiveService.retrieveObjectiveKeyResult(okrId);
                objectiveComment.setObjectiveKeyResultId(okrId);
                objectiveComment.setOkrType(okr.getType());
            }

            String users = getHttpRequest().getParameter("commentSharing");
            String[] usersArray = null;
            if (!StringUtils.isBlank(users)) {
                usersArray = users.split(",");
            }
            List<CommentSharing> sharings = new ArrayList<CommentSharing>();
            if (!ArrayUtils.isEmpty(usersArray) && sharedWith == 2) {
                for (int i = 0; i < usersArray.length; i++) {
                    CommentSharing commentSharing = new CommentSharing();
                    commentSharing.setUsername(usersArray[i]);
                    sharings.add(commentSharing);
                }
            }

            ApplicationUser loggedInUser = getLoggedInUser();

            // The checks run in order and each one overwrites errorMessage. So for a blank message
            // from a user who is not the creator, the reply carries the creator error, not the
            // empty-message error.
            if (StringUtils.isBlank(msg)) {
                log.error("Validation failed for comments parameters = " + comment);
                isError = TRUE;
                errorMessage = i18n.getText("upraise.obj.comment.empty.error");
            }
            // Comments with event 1 use the model's own edit rule for the looked-up upraise user.
            // All others may be edited only by their creator, compared by Jira user key.
            if (objectiveComment.getEvent().equals(1)) {
                User loggedIn = userService.findByUsername(null, loggedInUser.getKey());
                if (!objectiveComment.canEditComment(loggedIn)) {
                    isError = TRUE;
                    errorMessage = i18n.getText("upraise.cant.edit.comment.permission");
                }
            } else if (!loggedInUser.getKey().equals(objectiveComment.getCreator())) {
                isError = TRUE;
                errorMessage = i18n.getText("upraise.obj.comment.edit.creator.error");
            }

            if (!isError) {
                objectiveComment.setCommentSharing(sharings);
                updated = commentService.updateObjectiveComment(objectiveComment, true);
                // The details HTML is built from the key-result id on the updated comment. If
                // objectiveId is blank or non-numeric, toLong gives 0 and that id is retrieved.
                if (updated.getObjectiveKeyResultId() == null) {
                    Objective objective = objectiveService.retrieveObjective(NumberUtils.toLong(objectiveIdStr));
                    response = createDetailsPageHtml(loggedInUser, response, objective);
                }
                else {
                    response = createKRDetailsPageHtml(loggedInUser, response, okr);

                }
            }

        } catch (Exception e) {
            log.error("Failed to populate comment bean", e);
            isError = TRUE;
            errorMessage = i18n.getText("upraise.obj.comment.edit.error");
        }

        // These keys are put into whatever object response now is. After a successful update, that
        // is the JSON returned by the details-page builder.
        response.put("isError", isError);
        response.put("errorMessages", errorMessage);
        getHttpResponse().getWriter().print(response.toString());

        return null;
    }

    /**
     * Lists every comment of the objective named by objective.ID and returns the rendered
     * objective_comment.vm HTML. A missing or non-numeric objective.ID throws before the try
     * block.
     */
    public String doGetObjectiveComments() throws Exception {
        if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
            return null;
        }

        Long objectiveId = Long.valueOf(getHttpRequest().getParameter("objective.ID"));
        this.comment = new ObjectiveComment();
        Boolean isError = FALSE;
        String errorMessage = null;
        // A blank Objective is used only to carry the comment list to the template. If loading
        // fails, the template still renders with it and isError is true.
        Objective objective = new Objective();

        getHttpResponse().setContentType("application/json");
        ApplicationUser loggedInUser = getLoggedInUser();

        User loggedIn = userService.findByUsername(null, loggedInUser.getKey());
        try {
            List<ObjectiveComment> objectiveComments = commentService.getObjectiveComments(objectiveId);
            objective.setObjectiveComments(objectiveComments);
            for (ObjectiveComment comment : objective.getObjectiveComments()) {
                comment.setMessage(userService.decryptTaggedUsersFromMessage(comment.getMessage()));
                // Per-comment flags follow the same rule as update and delete: for event 1 the
                // model decides, otherwise only the creator may edit and delete.
                if (comment.getEvent().equals(1)) {
                    comment.setIsEditable(comment.canEditComment(loggedIn));
                    comment.setIsDeletable(comment.canDeleteComment(loggedIn));
                } else {
                    if (comment.getCreator().equals(loggedInUser.getKey())) {
                        comment.setIsEditable(TRUE);
                        comment.setIsDeletable(true);
                    } else {
                        comment.setIsEditable(FALSE);
                        comment.setIsDeletable(false);
                    }
                }
            }
            objective = setAllCommentDetails(objective, loggedIn);
        } catch (Exception e) {
            log.error("Failed to populate comment bean", e);
            isError = TRUE;
            errorMessage = i18n.getText("upraise.obj.get.comments.error");
        }
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("req", getHttpRequest());
        context.put("i18n", i18n);
        context.put("selectedObjective", objective);
        context.put("constants", Constants.getConstantsMap());

        // The avatar key is the small avatar size written as width x height. For example, a size
        // of 24 pixels gives "24x24".
        int smallSize = Avatar.Size.SMALL.getPixels();
        context.put("SS_AVATAR_KEY", smallSize + "x" + smallSize);

        context.put("loggedInUserKey", loggedInUser.getKey());

        StringWriter writer = new StringWriter();
        templateRenderer.render("/templates/upraise/objectives/objective_comment.vm", context, writer);

        String commentsHTML = writer.toString();

        JSONObject response = new JSONObject();
        response.put("isError", isError);
        response.put("errorMessages", errorMessage);
        response.put("responseHTML", commentsHTML);

        getHttpResponse().getWriter().print(response.toString());

        return null;
    }

    /**
     * The comment ID comes from request parameters copied onto the bean by BeanUtils.populate.
     * deleted reports the service's result, and isPermission is false only when the permission
     * check failed.
     */
    @RequiresXsrfCheck
    public String doDeleteComment() throws Exception {
        if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
            return null;
        }
        Map<String, String[]> params = getHttpRequest().getParameterMap();
        this.comment = new ObjectiveComment();
        Boolean isError = FALSE;
        Boolean deleted = FALSE;
        String errorMessage = null;
        boolean isPermission = true;

        getHttpResponse().setContentType("application/json");
        try {
            // populate maps parameter names to bean properties, so a parameter named ID fills
            // comment.getID(). Without one, getID() is null and intValue() throws. Only the two
            // reflection exceptions below are caught, so that exception propagates out of the
            // handler.
            BeanUtils.populate(comment, params);
            ApplicationUser loggedInUser = getLoggedInUser();
            ObjectiveComment objectiveComment = commentService.getObjectiveComment(comment.getID().intValue());
            if (objectiveComment.getEvent().equals(1)) {
                User loggedIn = userService.findByUsername(null, loggedInUser.getKey());
                if (!objectiveComment.canDeleteComment(loggedIn)) {
                    isError = TRUE;
                    errorMessage = i18n.getText("upraise.cant.delete.comment.permission");
                    isPermission = false;
                }
            } else {
                // Non-event comments may be deleted only by their creator. The error text reused
                // here is the edit-creator message.
                if (!loggedInUser.getKey().equals(objectiveComment.getCreator())) {
                    isError = TRUE;
                    errorMessage = i18n.getText("upraise.obj.comment.edit.creator.error");
                    isPermission = false;
                }
            }

            if (!isError) {
                deleted = commentService.deleteObjectiveComment(comment.getID(), loggedInUser.getKey());
            }
        } catch (IllegalAccessException e) {
            log.error("Failed to populate comment bean", e);
            isError = TRUE;
            errorMessage = i18n.getText("upraise.obj.comment.delete.error");
        } catch (InvocationTargetException e) {
            log.error("Failed to populate comment bean", e);
            isError = TRUE;
            errorMessage = i18n.getText("upraise.obj.comment.delete.error");
        }

        JSONObject response = new JSONObject();
        response.put("isError", isError);
        response.put("deleted", deleted);
        response.put("isPermission", isPermission);
        response.put("errorMessages", errorMessage);
        getHttpResponse().getWriter().print(response.toString());
        return null;
    }

    /**
     * Called through validate() in doCreateComment. It adds a field error keyed to the new-comment
     * input when the message is blank.
     */
    @Override
    protected void doValidation() {
        if (StringUtils.isBlank(getComment().getMessage())) {
            addError("new-comment", i18n.getText("upraise.obj.comment.empty.error"));
        }
    }

    public ObjectiveComment getComment() {
        return comment;
    }

    public void setComment(ObjectiveComment comment) {
        this.comment = comment;
    }

    /**
     * Fills display data on each comment. All distinct creator keys are gathered into a set so
     * that user details come from one batch findJiraUsers call, not one call per comment. For
     * example, five comments by two users give a set of two keys.
     */
    private Objective setAllCommentDetails(Objective objective, User loggedIn) {
        Set<String> users = new HashSet<String>();
        List<ObjectiveComment> commentsList = objective.getObjectiveComments();
        if (commentsList != null) {
            for (ObjectiveComment oc : commentsList) {
                users.add(oc.getCreator());
            }
        }
        Map<String, UserDetails> userDetails = userService.findJiraUsers(loggedIn.getUsername(), users);
        List<ObjectiveComment> comments = objective.getObjectiveComments();
        if (comments != null) {
            for (ObjectiveComment oc : comments) {
                // A creator missing from the returned map gets null details.
                oc.setCreatorDetails(userDetails.get(oc.getCreator()));
                // The parent title is the key result's name when the comment is on a key result,
                // otherwise the objective's title. Each such key result is fetched separately.
                if (oc.getObjectiveKeyResultId() != null) {
                    ObjectiveKeyResult okr = objectiveService.retrieveObjectiveKeyResult(oc.getObjectiveKeyResultId());
                    oc.setParentTitle(okr.getName());
                } else {
                    oc.setParentTitle(oc.getObjective().getTitle());
                }

            }
        }

        // The view flag is set last, using the same upraise user that was used for the lookups
        // above.
        for (ObjectiveComment comment : comments) {
            comment.setCanUserView(comment.canView(loggedIn));
        }
        return objective;
    }

    /**
     * Renders objective_comment_dialog.vm for the objective in objective.ID and returns it as
     * dialogHtml. A missing or non-numeric id throws from parseLong, with no JSON reply.
     */
    public String doObjectiveCommentDialog() throws Exception {
        if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
            return null;
        }

        JSONObject result = new JSONObject();
        getHttpResponse().setContentType("application/json");
        String objectiveIdStr = getHttpRequest().getParameter("objective.ID");
        Objective objective = objectiveService.retrieveObjectiveWithoutLinks(Long.parseLong(objectiveIdStr));

        Map<String, Object> context = new HashMap<String, Object>();
        context.put("req", getHttpRequest());
        context.put("i18n", i18n);
        context.put("constants", Constants.getConstantsMap());
        context.put("objectiveId", Long.parseLong(objectiveIdStr));
        context.put("objective", objective);
        String okrIdStr = getHttpRequest().getParameter("okrId");
        // okrId goes into the context only when it is non-blank, so the template can test whether
        // it is present. msg, action and current are passed through as given, including null.
        if(StringUtils.isNotBlank(okrIdStr)){
            context.put("okrId", okrIdStr);
        }
        context.put("msg", getHttpRequest().getParameter("msg"));
        context.put("action", getHttpRequest().getParameter("action"));
        context.put("current", getHttpRequest().getParameter("current"));

        StringWriter writer = new StringWriter();
        templateRenderer.render("/templates/upraise/objectives/objective_comment_dialog.vm", context, writer);
        result.put("dialogHtml", writer.toString());
        getHttpResponse().getWriter().print(result.toString());

        return null;
    }

    /**
     * Lists comments on one key result and renders the same template as the objective listing. The
     * comments are passed as allComments, with isKr_details set to true and an empty
     * selectedObjective.
     */
    public String doGetOKRComments() throws Exception {
        if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
            return null;
        }

        Long okrId = Long.valueOf(getHttpRequest().getParameter("okrId"));
        this.comment = new ObjectiveComment();
        Boolean isError = FALSE;
        String errorMessage = null;
        Objective objective = new Objective();

        getHttpResponse().setContentType("application/json");
        ApplicationUser loggedInUser = getLoggedInUser();

        User loggedIn = userService.findByUsername(null, loggedInUser.getKey());
        // The empty default list means the template still gets a list to render when
        // findKrComments throws.
        List<ObjectiveComment> objectiveComments = new ArrayList<ObjectiveComment>();
        try {
            objectiveComments = objectiveService.findKrComments(okrId);
            for (ObjectiveComment comment : objectiveComments) {
                comment.setMessage(userService.decryptTaggedUsersFromMessage(comment.getMessage()));
                comment.setCanUserView(comment.canView(loggedIn));
                // Creator details and edit/delete flags are set only inside this branch. A comment
                // with a null key-result id keeps its decrypted message and view flag but gets
                // none of them.
                if (comment.getObjectiveKeyResultId() != null) {
                	ObjectiveKeyResult kr = objectiveService.retrieveObjectiveKeyResult(comment.getObjectiveKeyResultId());
                	// If the key result is not found, the title falls back to the comment's
                	// objective title.
                	if(kr!= null){
                      comment.setParentTitle(kr.getName());
                	}else{
                		comment.setParentTitle(comment.getObjective().getTitle());
                	}
                    // Creator details are fetched one comment at a time here, unlike the batch
                    // lookup in setAllCommentDetails.
                    UserDetails owner = userService.findJiraUser(loggedInUser, comment.getCreator());
                    comment.setCreatorDetails(owner);
                    if (comment.getEvent().equals(1)) {
                        comment.setIsEditable(comment.canEditComment(loggedIn));
                        comment.setIsDeletable(comment.canDeleteComment(loggedIn));
                    } else {
                        if (comment.getCreator().equals(loggedInUser.getKey())) {
                            comment.setIsEditable(TRUE);
                            comment.setIsDeletable(true);
                        } else {
                            comment.setIsEditable(FALSE);
                            comment.setIsDeletable(false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("Failed to populate comment bean", e);
            isError = TRUE;
            errorMessage = i18n.getText("upraise.obj.get.comments.error");
        }
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("req", getHttpRequest());
        context.put("i18n", i18n);
        context.put("selectedObjective", objective);
        context.put("constants", Constants.getConstantsMap());

        int smallSize = Avatar.Size.SMALL.getPixels();
        context.put("SS_AVATAR_KEY", smallSize + "x" + smallSize);

        context.put("loggedInUserKey", loggedInUser.getKey());
        context.put("isKr_details", true);

        context.put("allComments", objectiveComments);
        StringWriter writer = new StringWriter();
        templateRenderer.render("/templates/upraise/objectives/objective_comment.vm", context, writer);

        String commentsHTML = writer.toString();

        JSONObject response = new JSONObject();
        response.put("isError", isError);
        response.put("errorMessages", errorMessage);
        response.put("responseHTML", commentsHTML);

        getHttpResponse().getWriter().print(response.toString());

        return null;
    }

}

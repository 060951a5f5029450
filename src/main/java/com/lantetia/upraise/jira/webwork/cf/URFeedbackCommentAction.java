/*
 * Handles AJAX requests that create, save, edit and delete comments on a feedback item, and
 * answers each one with a JSON body written straight to the HTTP response. Each handler first
 * checks the license. Create, save and update then bind request parameters onto a new
 * FeedbackComment, replace its placeholder Feedback with the stored one, and run validate(), which
 * reaches doValidation through the shared comment field. Next they call the comment service,
 * render a Velocity fragment or read back the saved text, and send notification mail via
 * sendCommentActionMail. Every handler returns null, so the body written to the response is the
 * only output.
 */
package com.lantetia.upraise.jira.webwork.cf;

import com.lantetia.email.EmailMessage;
import com.lantetia.email.MailSender;
import com.lantetia.upraise.jira.license.LicenseChecker;
import com.lantetia.upraise.models.cf.Feedback;
import com.lantetia.upraise.models.cf.FeedbackComment;
import com.lantetia.upraise.models.cf.FeedbackSharing;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveKeyResult;
import com.lantetia.upraise.models.user.Designation;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.cf.FeedbackCommentService;
import com.lantetia.upraise.services.tx.cf.FeedbackService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.vos.UserDetails;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ResultException;

/**
 * WebWork action whose handlers are the do* methods. The comment field carries request state from
 * each handler into doValidation.
 */
public class URFeedbackCommentAction extends FeedbackBaseAction {

	private static final long serialVersionUID = 3492648847945857053L;

	private static final Logger log = LoggerFactory
			.getLogger(URFeedbackCommentAction.class);

	/**
	 * Repository for comments
	 */
	private final FeedbackCommentService commentService;

	/**
	 * Set by each handler that validates, before it calls validate(). doValidation reads it
	 * through getComment, so it must be filled in first, including its reloaded Feedback.
	 */
	private FeedbackComment comment;

	private final TemplateRenderer templateRenderer;

	private final UserService userService;

	private final I18nResolver i18n;

	private final LicenseChecker licenseChecker;

	/**
	 * Used only to look up the issue key for ISSUE resources when building the notification mail.
	 */
	protected final IssueManager issueManager;

	private final FeedbackService feedbackService;

	private final ObjectiveService objectiveService;

	public URFeedbackCommentAction(FeedbackCommentService commentService,
                                   TemplateRenderer templateRenderer, UserService userService,
                                   I18nResolver i18n, LicenseChecker licenseChecker,
                                   IssueManager issueManager, FeedbackService feedbackService,
                                   ObjectiveService objectiveService) {
		this.commentService = commentService;
		this.templateRenderer = templateRenderer;
		this.userService = userService;
		this.i18n = i18n;
		this.licenseChecker = licenseChecker;
		// Binds this action to the license checker before any handler calls checkValidLicenseUser.
		this.licenseChecker.setAction(this);
		this.issueManager = issueManager;
		this.feedbackService = feedbackService;
		this.objectiveService = objectiveService;
	}

	/**
	 * Saves a new comment
	 * 
	 * @see adds commentHtml to the response
	 */
	@RequiresXsrfCheck
	public String doCreateComment() throws Exception {

		// The response is handed to the license checker, so on failure the handler just returns
		// without writing anything more.
		if(!checkValidLicenseUser()) {
			return null;
		}

		getHttpResponse().setContentType("application/json");

		JSONObject result = new JSONObject();

		// Convert web parameters to bean
		Map<String, String[]> params = getHttpRequest().getParameterMap();
		// An empty Feedback is attached before population so that a nested feedback ID parameter
		// has a bean to bind into. That ID is read back below to load the stored feedback.
		comment = new FeedbackComment();
		Feedback feedback = new Feedback();
		comment.setFeedback(feedback);

		try {
			// Convert parameters to comment bean
			BeanUtils.populate(comment, params);

			ApplicationUser loggedInUser = getLoggedInUser();
			// The creator is set after populate, so a request parameter cannot replace it with a
			// different user key.
			comment.setCreator(loggedInUser.getKey());
		} catch (IllegalAccessException e) {
			log.error("Failed to populate comment bean", e);
			setJsonError(getHttpResponse(), i18n.getText("upraise.feedback.comment.save.error"));
			return null;
		} catch (InvocationTargetException e) {
			log.error("Failed to populate comment bean", e);
			setJsonError(getHttpResponse(), i18n.getText("upraise.feedback.comment.save.error"));
			return null;
		}
		// Swaps the placeholder for the stored feedback. doValidation needs its receivers,
		// creator, sharedWith and sharing list.
		comment.setFeedback(feedbackService.retrieveFeedback(comment.getFeedback().getID()));

		// validate
		try {
			// validate() leads to doValidation. If it throws ResultException, this handler only
			// logs and returns null and writes no JSON error of its own.
			validate();
		} catch (ResultException e) {
			log.error("Validation failed for comments parameters = " + comment);
			return null;
		}

		try {
			// Create comment
			FeedbackComment fc = commentService.createFeedbackComment(comment);
			// The stored message has tagged users in an encoded form. It is decoded before
			// rendering so the fragment shows readable text.
			fc.setMessage(userService.decryptTaggedUsersFromMessage(fc.getMessage()));
			ApplicationUser loggedInUser = getLoggedInUser();
			// Fill in some more comment details
			UserDetails creatorDetails = userService.findJiraUser(loggedInUser, fc.getCreator());
			fc.setCreatorDetails(creatorDetails);

			// Render template with comment details
			StringWriter writer = new StringWriter();
			Map<String, Object> context = new HashMap<String, Object>();
			context.put("req", getHttpRequest());
			context.put("userId", loggedInUser.getKey());
			String searchBy = getHttpRequest().getParameter("searchBy");
			context.put("searchBy", searchBy);
			context.put("feedbackComment", fc);
			// The avatar key has the form "<px>x<px>"; for example, a small size of 24 pixels
			// gives "24x24".
			int smallSize = Avatar.Size.SMALL.getPixels();
			context.put("SS_AVATAR_KEY", smallSize + "x" + smallSize);
			templateRenderer.render("/templates/upraise/cf/feedback_comment_item.vm", context, writer);

			// Compose json response
			result.put("ID", fc.getID());
			result.put("commentHtml", writer.toString());
			// Mail is sent after the JSON result is built. sendCommentActionMail catches every
			// Throwable itself, so a mail failure never reaches the catch below and never undoes
			// the created comment.
			result.put("successMessage", i18n.getText("upraise.feedback.comment.save.success"));
			
			//send mail
			sendCommentActionMail(fc, true, false, false);
			
		} catch (Throwable e) {
			// Reached if creation, rendering or JSON building fails. The client receives a 400
			// with the generic save error.
			log.error("Exception adding comment", e);
			setJsonError(getHttpResponse(), i18n.getText("upraise.feedback.comment.save.error"));
			return null;
		}

		// The success body is written only after every step above has finished.
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}

	/**
	 * Edits a comment
	 * 
	 * @see adds editedMsg and originalMsg to the response
	 */
	@RequiresXsrfCheck
	public String doUpdateComment() throws Exception {

		if(!checkValidLicenseUser()) {
			return null;
		}

		getHttpResponse().setContentType("application/json");

		JSONObject result = new JSONObject();

		// Convert web parameters to bean
		Map<String, String[]> params = getHttpRequest().getParameterMap();
		comment = new FeedbackComment();
		Feedback feedback = new Feedback();
		comment.setFeedback(feedback);

		try {
			// Convert parameters to comment bean
			BeanUtils.populate(comment, params);

		} catch (IllegalAccessException e) {
			log.error("Failed to populate comment bean", e);
			setJsonError(getHttpResponse(), i18n.getText("upraise.feedback.comment.save.error"));
			return null;
		} catch (InvocationTargetException e) {
			log.error("Failed to populate comment bean", e);
			setJsonError(getHttpResponse(), i18n.getText("upraise.feedback.comment.save.error"));
			return null;
		}

		// Reloads the stored feedback. The bound placeholder holds only the ID taken from the
		// request.
		feedback = feedbackService.retrieveFeedback(comment.getFeedback().getID());
		// "sharing" is a comma-separated list of user names. For example, "u1, u2" gives two
		// FeedbackSharing entries, "u1" and "u2", and sets sharedWith to 3. If sharedWith is 1,
		// the list stays empty and sharedWith is left as it is.
		String sharings = getHttpRequest().getParameter("sharing");
		List<FeedbackSharing> newSharing = new ArrayList<FeedbackSharing>();
		if (!StringUtils.isBlank(sharings)) {
			String[] sharedUsers = sharings.split(",");
			if (feedback.getSharedWith().intValue() != 1) {
				feedback.setSharedWith(3);
				for (String user : sharedUsers) {
					FeedbackSharing fSharing = new FeedbackSharing();
					fSharing.setUsername(user.trim());
					newSharing.add(fSharing);

				}
			}
		}
		// The sharing list is replaced even when the parameter is blank, and then it is empty.
		// This copy of the feedback is used only by doValidation.
		feedback.setFeedbackSharings(newSharing);
		comment.setFeedback(feedback);

		// validate
		try {
			validate();
		} catch (ResultException e) {
			log.error("Validation failed for comments parameters = " + comment);
			return null;
		}

		// Only the comment's ID and message are passed to the service. The reloaded feedback and
		// its new sharing list affect validation only.
		try {

			// Update comment
			FeedbackComment feedbackComment = commentService.updateFeedbackComment(comment.getID(),
					comment.getMessage());

			// The stored feedback is updated only when the sharing parameter is non-blank and
			// sharedWith is not 1. Otherwise its existing sharings are left as they were.
			feedback = feedbackComment.getFeedback();
			if (!StringUtils.isBlank(sharings)) {
				if (feedback.getSharedWith().intValue() != 1) {
					feedback.setSharedWith(3);
					feedback.setFeedbackSharings(newSharing);
					feedbackService.updateFeedback(feedback);
				}

			}
			// Decodes tagged users so that editedMsg holds readable text.
			feedbackComment.setMessage(userService.decryptTaggedUsersFromMessage(feedbackComment.getMessage()));
			//send mail
			sendCommentActionMail(feedbackComment, false, true, false);
			// Compose json response
			result.put("successMessage", i18n.getText("upraise.feedback.comment.save.success"));
			result.put("editedMsg", feedbackComment.getMessage());
			// The original message is returned next to the edited one so the client can show both.
			result.put("originalMsg", feedbackComment.getOrignalMessage());
		} catch (Throwable e) {
			log.error("Exception updating comment", e);
			setJsonError(getHttpResponse(), i18n.getText("upraise.feedback.comment.save.error"));
			return null;
		}

		getHttpResponse().getWriter().print(result.toString());
		return null;
	}

	/**
	 * Deletes an feedback comment
	 */
	@RequiresXsrfCheck
	public String doDeleteComment() throws Exception {

		if(!checkValidLicenseUser()) {
			return null;
		}

		getHttpResponse().setContentType("application/json");

		JSONObject result = new JSONObject();

		// A missing ID makes Long.valueOf throw NumberFormatException as well, so both a missing
		// and a malformed ID produce the delete error.
		String commentIdStr = getHttpRequest().getParameter("ID");
		Long commentId = null;
		try {
			commentId = Long.valueOf(commentIdStr);
		} catch (NumberFormatException e) {
			setJsonError(getHttpResponse(), i18n.getText("upraise.feedback.comment.delete.error"));
			return null;
		}

		try {
			// The comment is loaded before deletion so the mail can still use its text and
			// feedback after the record is removed.
			FeedbackComment feedbackComment = commentService.retriveFeedbackComment(commentId);
			// Delete comment
			commentService.deleteFeedbackComment(commentId);
			//send mail
			sendCommentActionMail(feedbackComment, false, false, true);
			result.put("successMessage", i18n.getText("upraise.feedback.comment.delete.success"));
		} catch (Throwable e) {
			log.error("Exception deleting comment", e);
			setJsonError(getHttpResponse(), i18n.getText("upraise.feedback.comment.delete.error"));
			return null;
		}

		getHttpResponse().getWriter().print(result.toString());

		return null;

	}

	/**
	 * Returns the checker's result. When it is false, the checker has already been handed the
	 * response for its error output.
	 */
	private boolean checkValidLicenseUser() throws IOException, JSONException {

		if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
			return false;
		}

		return true;
	}

	/**
	 * Both checks add to the same "message" key, so one request can get two errors. For example,
	 * suppose creator "c" is also a receiver, sharedWith is 3 and the sharings are [c, x]. The
	 * entry x differs from c, so one sharing error is added, and the break stops a second one.
	 */
	@Override
	protected void doValidation() {
		// If the creator is also a receiver, the feedback may not be shared
		// with anyone but the creator, unless sharedWith is 2.
		if (getComment().getFeedback().getReceivers().contains(getComment().getFeedback().getCreator())
				&& 2 != getComment().getFeedback().getSharedWith().intValue()) {

			List<FeedbackSharing> sharings = getComment().getFeedback().getFeedbackSharings();
			if (sharings != null) {
				for (FeedbackSharing fs : sharings) {
					if (!getComment().getFeedback().getCreator().equals(fs.getUsername())) {
						addError("message", i18n.getText("upraise.validation.creator.receiver.shared"));
						break;
					}
				}
			}
		}

		// A blank or whitespace-only message fails, as StringUtils.isBlank treats it the same as
		// null.
		if (StringUtils.isBlank(getComment().getMessage())) {
			addError("message", i18n.getText("upraise.validation.message.required"));
		}
	}

	/**
	 * Read by doValidation. It is null until a handler that validates has run.
	 */
	public FeedbackComment getComment() {
		return comment;
	}

	public void setComment(FeedbackComment comment) {
		this.comment = comment;
	}

	/**
	 * Builds and sends the notification for a comment action. The first true flag, checked in the
	 * order added, edited, deleted, picks the body template. Recipients depend on sharedWith: 3
	 * means every shared user, 1 means the first receiver, and in both cases the feedback creator
	 * is added when the acting user is someone else. For any other value the body is rendered but
	 * no mail is sent. Every Throwable is caught and logged, so callers never fail because of
	 * mail.
	 */
	private void sendCommentActionMail(FeedbackComment created, Boolean isAdded, Boolean isEdited, Boolean isDeleted)
			throws RenderingException, IOException {
		try {

			String resourceTitle = null;
			// For ISSUE the resource ID is passed straight to the issue manager and the title
			// becomes the issue key. Resource types that match none of the three branches leave
			// the title null.
			if("ISSUE".equals(created.getFeedback().getResourceType())) {
				MutableIssue issue = issueManager.getIssueObject(created.getFeedback().getResourceId());
				resourceTitle = issue!=null?issue.getKey():null;
			} else if ("OBJECTIVE".equals(created.getFeedback().getResourceType())) {
				// NumberUtils.toLong returns 0 for an ID that cannot be parsed, so such a lookup
				// is done with 0.
				Objective obj = objectiveService.retrieveObjectiveWithoutLinks(NumberUtils.toLong(created.getFeedback().getResourceId()));
				resourceTitle = obj!=null?obj.getTitle():null;
			} else if ("KEY_RESULT".equals(created.getFeedback().getResourceType())) {
				ObjectiveKeyResult obj = objectiveService.retrieveObjectiveKeyResult(NumberUtils.toLong(created.getFeedback().getResourceId()));
				resourceTitle = obj!=null?obj.getName():null;
			}

			// Only the first receiver is used. An empty receiver list throws here, and the outer
			// catch logs it.
			ApplicationUser receiver = getUserManager().getUserByKey(created.getFeedback().getReceivers().get(0));
			ApplicationUser creator = getUserManager().getUserByKey(created.getCreator());
			ApplicationUser feedbackCreator = getUserManager().getUserByKey(created.getFeedback().getCreator());
			String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
			UserDetails creatorDetails = userService.findJiraUser(creator, creator.getKey());
			UserDetails feedbackCreatorDetails = userService.findJiraUser(feedbackCreator, feedbackCreator.getKey());
			// Looks up the medium avatar with a key of the form "<px>x<px>". The URL is null if
			// the map has no entry for that size.
			int MediumSize = Avatar.Size.MEDIUM.getPixels();
			String avatarSourceUrl = creatorDetails.getAvatarUrls().get(MediumSize + "x" + MediumSize);

			// Falls back to an empty Designation when no user record is found for the comment
			// creator. The lookup runs a second time to read the designation.
			Designation creatorDesignation = new Designation();
			if (userService.findByUsername(null, created.getCreator()) != null) {
				User creatorUser = userService.findByUsername(null, created.getCreator());
				creatorDesignation = creatorUser.getDesignation();
			}

			// This changes the passed comment and its feedback, so the caller's objects hold the
			// decoded messages afterwards.
			created.setMessage(userService.decryptTaggedUsersFromMessage(created.getMessage()));
			Feedback feedback = created.getFeedback();
			feedback.setMessage(userService.decryptTaggedUsersFromMessage(feedback.getMessage()));

			StringWriter bodyWriter = new StringWriter();
			Map<String, Object> bodyContext = new HashMap<String, Object>();
			bodyContext.put("req", getHttpRequest());
			bodyContext.put("creatorDetails", creatorDetails);
			bodyContext.put("feedbackCreatorDetails", feedbackCreatorDetails);
			bodyContext.put("creatorDesignation", creatorDesignation);
			bodyContext.put("resourceTitle", resourceTitle);
			bodyContext.put("userDetails", receiver);
			bodyContext.put("feedback", feedback);
			bodyContext.put("baseUrl", baseUrl);
			bodyContext.put("avatarBaseUrl", avatarSourceUrl);
			bodyContext.put("comment", created);
			// Exactly one template is rendered for a single true flag. With no flag set, the body
			// stays empty.
			if(isAdded)
				templateRenderer.render("/templates/upraise/mail/feedback_comment_added_body.vm", bodyContext,
						bodyWriter);
			else if(isEdited)
				templateRenderer.render("/templates/upraise/mail/feedback_comment_edited_body.vm", bodyContext,
						bodyWriter);
			else if(isDeleted)
				templateRenderer.render("/templates/upraise/mail/feedback_comment_deleted_body.vm", bodyContext,
						bodyWriter);

			ApplicationUser loggedInUser = getLoggedInUser();
			EmailMessage emailMessage = new EmailMessage();
			// The sender is the key of the logged-in user who performed the action.
			emailMessage.setFrom(loggedInUser.getKey());

			emailMessage.setEmailType(1);

			// A set is used, so a user who appears both in the sharing list and as the feedback
			// creator is added only once.
			Set<String> allSharedUserKeys = new HashSet<String>();
			if (created.getFeedback().getSharedWith().intValue() == 3) {
				List<FeedbackSharing> fs = created.getFeedback().getFeedbackSharings();
				for (FeedbackSharing sharing : fs) {
					allSharedUserKeys.add(sharing.getUsername());
				}
				// The feedback creator is added only when someone else acted, so that creator gets
				// no mail about their own action.
				if (!created.getFeedback().getCreator().equals(loggedInUser.getKey())) {
					allSharedUserKeys.add(feedbackCreator.getKey());
				}
				emailMessage.setBcc(allSharedUserKeys);
				sendEmails(emailMessage, isAdded, isEdited, isDeleted, bodyWriter.toString());
			} else if (created.getFeedback().getSharedWith().intValue() == 1) {
				// Only the first receiver, looked up above, is notified here. Any further
				// receivers are not added.
				allSharedUserKeys.add(receiver.getKey());
				if (!created.getFeedback().getCreator().equals(loggedInUser.getKey())) {
					allSharedUserKeys.add(feedbackCreator.getKey());
				}
				emailMessage.setBcc(allSharedUserKeys);
				sendEmails(emailMessage, isAdded, isEdited, isDeleted, bodyWriter.toString());
			}
		} catch (Throwable ex) {
			log.error("Failed to send email notificaiton on create feedback", ex);
		}
	}

	/**
	 * Sets the body and chooses the subject in the same flag order as the template choice. A new
	 * MailSender is created for each call.
	 */
	private void sendEmails(EmailMessage emailMessage, Boolean isAdded, Boolean isEdited, Boolean isDeleted, String body)
			throws RenderingException, IOException {
		emailMessage.setBody(body);
		if(isAdded)
			emailMessage.setSubject(i18n.getText("upraise.email.comment.added.subject"));
		else if(isEdited)
			emailMessage.setSubject(i18n.getText("upraise.email.comment.edited.subject"));
		else if(isDeleted)
			emailMessage.setSubject(i18n.getText("upraise.email.comment.deleted.subject"));

		MailSender sender = new MailSender();
		sender.sendEmail(emailMessage);
	}

	/**
	 * The status is set to 400 before the body is written. The body has the form
	 * {"errorMessages":[msg]}. If writing fails, the error is only logged. doSaveComment uses a
	 * different shape, {"errors":{"message":...}}.
	 */
	private void setJsonError(HttpServletResponse resp, String msg) {
		resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		try {
			JSONObject result = new JSONObject();
			JSONArray errors = new JSONArray();
			errors.put(msg);
			result.put("errorMessages", errors);
			resp.setContentType("application/json");
			resp.getWriter().print(result.toString());
		} catch (Exception e) {
			log.error("Failed to set error", e);
		}
	}

	/**
	 * Saves a new comment
	 * 
	 * Sets status 400 on the response if saving fails
	 */
	@RequiresXsrfCheck
	public String doSaveComment() throws Exception {

		if(!checkValidLicenseUser()) {
			return null;
		}

		// Convert web parameters to bean
		Map<String, String[]> params = getHttpRequest().getParameterMap();
		comment = new FeedbackComment();
		Feedback feedback = new Feedback();
		comment.setFeedback(feedback);
		// The logged-in user is read once here and reused for the creator, the rendering context
		// and the user lookup.
		ApplicationUser loggedInUser = getLoggedInUser();
		try {
			// Convert parameters to comment bean
			BeanUtils.populate(comment, params);
			// Before validation, creator must be filled in
			comment.setCreator(loggedInUser.getKey());

		} catch (IllegalAccessException e) {
			log.error("Failed to populate comment bean", e);
			// Create return error
			JSONObject errors = new JSONObject();
			JSONObject error = new JSONObject();
			error.put("message", i18n.getText("upraise.feedback.comment.save.error"));
			errors.put("errors", error);

			getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
			getHttpResponse().setContentType("application/json");
			getHttpResponse().getWriter().print(errors.toString());
			return null;

		} catch (InvocationTargetException e) {
			log.error("Failed to populate comment bean", e);
			// Create return error
			JSONObject errors = new JSONObject();
			JSONObject error = new JSONObject();
			error.put("message", i18n.getText("upraise.feedback.comment.save.error"));
			errors.put("errors", error);

			getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
			getHttpResponse().setContentType("application/json");
			getHttpResponse().getWriter().print(errors.toString());
			return null;

		}

		// Reloads the stored feedback, then builds the sharing list in the same way as in
		// doUpdateComment.
		feedback = feedbackService.retrieveFeedback(comment.getFeedback().getID());
		String sharings = getHttpRequest().getParameter("sharing");
		List<FeedbackSharing> newSharing = new ArrayList<FeedbackSharing>();
		if (!StringUtils.isBlank(sharings)) {
			String[] sharedUsers = sharings.split(",");
			if (feedback.getSharedWith().intValue() != 1) {
				feedback.setSharedWith(3);
				for (String user : sharedUsers) {
					FeedbackSharing fSharing = new FeedbackSharing();
					fSharing.setUsername(user.trim());
					newSharing.add(fSharing);
				}
			}
		}
		feedback.setFeedbackSharings(newSharing);
		comment.setFeedback(feedback);


		// validate
		try {
			validate();
		} catch (ResultException e) {
			log.error("Validation failed for comments parameters = " + comment);
			return null;
		}

		// The content type is set only after validation passed. The Throwable catch below relies
		// on it being set already.
		getHttpResponse().setContentType("application/json");
		JSONObject result = new JSONObject();
		try {


			// Create comment
			FeedbackComment fc = commentService.createFeedbackComment(comment);
			// Decodes tagged users before the message is rendered into the fragment.
			fc.setMessage(userService.decryptTaggedUsersFromMessage(fc.getMessage()));

			// The sharing update is applied to the feedback returned with the created comment, not
			// to the copy that was validated.
			feedback = fc.getFeedback();
			if (!StringUtils.isBlank(sharings)) {
				if (feedback.getSharedWith().intValue() != 1) {
					feedback.setSharedWith(3);
					feedback.setFeedbackSharings(newSharing);
					// The returned feedback replaces the local one, so the template renders the
					// updated sharing state.
					feedback = feedbackService.updateFeedback(feedback);

				}
			}


			// Fill in some more comment details
			UserDetails creatorDetails = userService.findJiraUser(loggedInUser, fc.getCreator());
			fc.setCreatorDetails(creatorDetails);

			// Render template with comment details
			StringWriter writer = new StringWriter();
			Map<String, Object> context = new HashMap<String, Object>();
			context.put("req", getHttpRequest());
			context.put("userId", loggedInUser.getKey());
			String searchBy = getHttpRequest().getParameter("searchBy");
			context.put("searchBy", searchBy);
			context.put("feedbackComment", fc);
			// Unlike doCreateComment, the feedback is passed into the template context next to the
			// comment.
			context.put("feedback", feedback);
			int smallSize = Avatar.Size.SMALL.getPixels();
			context.put("SS_AVATAR_KEY", smallSize + "x" + smallSize);
			templateRenderer.render("/templates/upraise/cf/feedback_comm_item.vm", context, writer);

			// Compose json response
			result.put("ID", fc.getID());
			result.put("commentHtml", writer.toString());
			result.put("successMessage", i18n.getText("upraise.feedback.comment.save.success"));
			// The context path is returned so the client can build URLs relative to the
			// application.
			result.put("contextPath", getHttpRequest().getContextPath());
			//send mail
			sendCommentActionMail(fc, true, false, false);

		}

		catch (Throwable e) {
			// Any failure after validation, including rendering or JSON errors, ends here. As in
			// doCreateComment, mail failures are caught inside sendCommentActionMail and do not
			// reach this block.
			log.error("Exception saving comment", e);
			// Create return error
			JSONObject errors = new JSONObject();
			JSONObject error = new JSONObject();
			error.put("message", i18n.getText("upraise.feedback.comment.save.error"));
			errors.put("errors", error);

			// Returns 400 with the {"errors":{"message":...}} shape used throughout this handler.
			getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
			getHttpResponse().getWriter().print(errors.toString());
			return null;

		}

		// The success body is written only when creation, the sharing update, rendering and the
		// mail call have all returned.
		getHttpResponse().getWriter().print(result.toString());

		return null;

	}

}

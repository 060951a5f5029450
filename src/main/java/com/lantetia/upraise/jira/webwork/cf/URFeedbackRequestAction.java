/*
 * Serves the Jira web actions for continuous-feedback requests. doRequestFeedback prepares the
 * request dialog with a preselected subject and reviewer. doCreateFeedbackRequest binds request
 * parameters onto a FeedbackRequest, checks it through validate() and doValidation, saves it and
 * writes a JSON reply. doDeleteRequest removes a request by numeric ID after a permission check.
 * Create and delete both notify the reviewer through sendFeedbackRequestMail, and mail failures
 * are only logged. The feedbackRequest field is shared: create fills it before validation reads
 * it, and delete loads it before the mail is built from it.
 */
package com.lantetia.upraise.jira.webwork.cf;

import com.lantetia.email.EmailMessage;
import com.lantetia.email.MailSender;
import com.lantetia.upraise.jira.license.LicenseChecker;
import com.lantetia.upraise.models.cf.Feedback;
import com.lantetia.upraise.models.cf.FeedbackRequest;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveKeyResult;
import com.lantetia.upraise.models.user.Designation;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.activitystream.ActivityLogService;
import com.lantetia.upraise.services.tx.cf.FeedbackRequestService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.lantetia.upraise.services.tx.user.ContinuousFeedbackConfigService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.permissions.FeedbackPermission;
import com.lantetia.upraise.vos.UserDetails;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ResultException;

public class URFeedbackRequestAction extends FeedbackBaseAction {

	private static final long serialVersionUID = 8425814782745359676L;
	
	
	/**
	 * Result names returned by doRequestFeedback and the create action; the JSON actions otherwise
	 * return null after writing the response body themselves.
	 */
	public static final String VIEW       = "view";
	public static final String UNAUTHORISED = "unauthorised";
	private static final Logger log = LoggerFactory.getLogger(URFeedbackRequestAction.class);
	
	/**
	 * Resolves issue keys taken from the request's resourceId; used by creation, validation and
	 * mail building.
	 */
	protected final IssueManager issueManager;
	
	
	private final TemplateRenderer templateRenderer;
	
	private final UserService userService;
	private final FeedbackRequestService feedbackRequestService;
	private final ContinuousFeedbackConfigService configService;

	/**
	 * Request currently being created or deleted, shared across the action's methods; doValidation
	 * and sendFeedbackRequestMail read it or receive it after the do methods fill it.
	 */
	private FeedbackRequest feedbackRequest;
	
	private final I18nResolver i18n;
	private final LicenseChecker licenseChecker;
	/**
	 * Set, with dialogMsg, only when the license check in doRequestFeedback fails, so the
	 * "license_error" view can show a title and message.
	 */
	private String dialogTitle;
	private final ActivityLogService activityLogService;
	
	private String dialogMsg;
	/**
	 * Both defaults hold a user key or username for the dialog to preselect, or an empty string
	 * when permissions do not allow a default.
	 */
	private String defaultFeedbackFor;
	private String defaultFeedbackBy;
	
	private final ObjectiveService objectiveService;
	
	public URFeedbackRequestAction(FeedbackRequestService feedbackRequestService, IssueManager issueManager, TemplateRenderer templateRenderer, ContinuousFeedbackConfigService configService,
			UserService userService, I18nResolver i18n, LicenseChecker licenseChecker, ActivityLogService activityLogService , ObjectiveService objectiveService) {
		this.feedbackRequestService = feedbackRequestService;
		this.issueManager = issueManager;
		this.templateRenderer = templateRenderer;
		this.userService = userService;
		this.configService = configService;
		this.i18n = i18n;
		this.licenseChecker = licenseChecker;
		// Hands this action to the checker before any do method calls its license checks.
		this.licenseChecker.setAction(this);
		this.activityLogService = activityLogService;
		this.objectiveService= objectiveService;										
	}
	
	public FeedbackRequest getFeedbackRequest() {
		return feedbackRequest;
	}

	public void setFeedbackRequest(FeedbackRequest feedbackRequest) {
		this.feedbackRequest = feedbackRequest;
	}
	
	
	public String getDialogTitle() {
		return dialogTitle;
	}

	public void setDialogTitle(String dialogTitle) {
		this.dialogTitle = dialogTitle;
	}



	public String getDialogMsg() {
		return dialogMsg;
	}

	public void setDialogMsg(String dialogMsg) {
		this.dialogMsg = dialogMsg;
	}



	/**
	 * Request Feedback Dialog 
	 */
	public String doRequestFeedback() throws Exception {
		
		// The license check comes before the user check, so an unlicensed instance shows the
		// license error even to anonymous users.
		if (!licenseChecker.checkValidLicense()) {
			setDialogTitle(i18n.getText("upraise.request.feedback"));
			setDialogMsg(licenseChecker.getErrorMessage());
			return "license_error";
		}
		
		if (getLoggedInUser()==null) {
			return UNAUTHORISED; 
		}
		// preselect self as "feedback for" and the manager as reviewer when permissions allow it
		setDefaultFeedbackFor("");
		setDefaultFeedbackBy("");
		String loggedInUserKey = getLoggedInUser().getKey();

		// May return null for a Jira user unknown to the plugin; the manager lookup below is
		// guarded for that case.
		User loggedInUser = userService.findByUsername(null, loggedInUserKey);
		if (FeedbackPermission.hasCreateRequestFeedback(loggedInUser,loggedInUser)) {
			setDefaultFeedbackFor(loggedInUserKey);
		}
		
		if (loggedInUser!=null && loggedInUser.getManager()!=null) {
			// The manager is looked up by username, whereas the logged-in user was looked up by
			// key.
			User managerUser = userService.findByUsername(null, loggedInUser.getManager().getUsername());
			if (FeedbackPermission.hasCreateGiveFeedback(managerUser,loggedInUser)){
				setDefaultFeedbackBy(loggedInUser.getManager().getUsername());
			}
		}

		// Fresh form object for the dialog; it carries only the optional resource preset below.
		setFeedback(new Feedback());
		
		String resourceType = getHttpRequest().getParameter("resourceType");
		String resourceId = getHttpRequest().getParameter("resourceId");		
	
		// The resource is preset only when both parameters are non-blank, so a lone resourceId or
		// resourceType is ignored.
		if(StringUtils.isNotBlank(resourceId) && StringUtils.isNotBlank(resourceType)){				
			(getFeedback()).setResourceId(resourceId);			
			(getFeedback()).setResourceType(resourceType);			
		}	        
		return VIEW;
		
		
	}
	
	@RequiresXsrfCheck
	public String doCreateFeedbackRequest() throws Exception {
		
		// On an invalid license the checker is given the response, and null is returned so no view
		// is rendered.
		if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
			return null;
		}

				
		ApplicationUser loggedInUser = getLoggedInUser();
		if (loggedInUser==null) {
			return UNAUTHORISED;
		}
			
		Map<String, String[]> params = getHttpRequest().getParameterMap();
		feedbackRequest = new FeedbackRequest();
		// Copies each request parameter whose name matches a bean property; the creator is set
		// afterwards, so a posted "creator" value is always replaced by the logged-in user's key.
		BeanUtils.populate(feedbackRequest, params);
		feedbackRequest.setCreator(loggedInUser.getKey());
		
		try {
			// validate() runs doValidation against the just-populated feedbackRequest, which must
			// already hold the creator; on errors it throws ResultException and this method
			// returns null.
			validate();
		}
		catch (ResultException e) {
			log.error("Validation failed for Request feedback object in create request feedback = " + feedbackRequest, e);
			return null;
		}
		
		getHttpResponse().setContentType("application/json");
		JSONObject result = new JSONObject();

		// Blank resourceId means a plain user-to-user request; the resource type alone does not
		// count.
		boolean hasResource = !StringUtils.isBlank(getFeedbackRequest().getResourceId());

		// The project restriction is checked again here, and a restricted project gets a 400 with
		// one error message before anything is saved.
		if(hasResource && "ISSUE".equals(getFeedbackRequest().getResourceType())) { 
			// Not null at this point, because doValidation reports a missing issue and validate()
			// then stops the request.
			MutableIssue issue = issueManager.getIssueObject(getFeedbackRequest().getResourceId());
			Project projectObject = issue.getProjectObject();
			
			Boolean projectRestricted = configService.isProjectRestricted(projectObject.getId(), "cf_enabled_exceptions");
			if(projectRestricted) { 

				JSONArray errors = new JSONArray();
				errors.put(i18n.getText("upraise.feedback.restricted.project"));
				result.put("errorMessages", errors);
				getHttpResponse().getWriter().print(result.toString());
				getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);	
				return null;
			}
		}
		
		try {			
			// The saved copy is what the notification mail is built from.
			FeedbackRequest created = feedbackRequestService.createFeedbackRequest(feedbackRequest);
			
			// The reviewer key was checked to exist in doValidation; its display name fills the
			// success message.
			ApplicationUser recUser = getUserManager().getUserByKey(getFeedbackRequest().getReviewer());
						
			// With a resource, the message names its type and quoted title; for issue PRJ-7 with
			// summary "Login fails" the title becomes "PRJ-7 - Login fails" in quotes.
			if(hasResource){
				String title = "";
				String type = "";
				
				if ("ISSUE".equals(getFeedbackRequest().getResourceType())) { 
					MutableIssue issue = issueManager.getIssueObject(getFeedbackRequest().getResourceId());
					title = "\"" + issue.getKey() + " - " + issue.getSummary() + "\"";
					type = i18n.getText("upraise.issue.text.small");
				} 
				else if ("OBJECTIVE".equals(getFeedbackRequest().getResourceType())) {
					// NumberUtils.toLong gives 0 for a non-numeric id, so a bad id looks up
					// objective 0 instead of throwing.
					Objective obj = objectiveService.retrieveObjectiveWithoutLinks(NumberUtils.toLong(getFeedbackRequest().getResourceId()));
					// A missing objective or key result leaves the title empty instead of failing
					// the request.
					title = obj != null  ? "\"" + obj.getTitle() +"\""  : ""   ;
					type = i18n.getText("upraise.objective.small");
				}
				else if ("KEY_RESULT".equals(getFeedbackRequest().getResourceType())) {
					ObjectiveKeyResult obj = objectiveService.retrieveObjectiveKeyResult(NumberUtils.toLong(getFeedbackRequest().getResourceId()));
					title = obj != null   ?  "\"" + obj.getName() + "\"" : ""  ;
					type = i18n.getText("upraise.key.result.small");
				}
				
				result.put("successMessage",i18n.getText("upraise.feedback.request.save.issue.user.success",new Serializable[] {type, title, recUser.getDisplayName()}));
			}
			else {
			 
				result.put("successMessage", i18n.getText("upraise.feedback.request.save.user.success", new Serializable[] {recUser.getDisplayName()}));
			}
			// Mail errors are caught on their own so a saved request still reports success to the
			// caller.
			try {
				sendFeedbackRequestMail(created,false);
			}
			catch (Throwable ex) {
				log.error("Failed to send email notificaiton on request feedback", ex);
			}
			
		} 
		catch (Throwable e) {
			log.error("Exception while creating request = ", e);
			JSONArray errors = new JSONArray();
			errors.put(i18n.getText("upraise.feedback.request.send.error"));
			result.put("errorMessages", errors);
			getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);		
		}
		// Written on both the success and error paths; the restricted-project path above has
		// already written and returned.
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}
	
	
	/**
	 * Renders subject and body templates and sends them to the reviewer; isDelete switches the
	 * templates between the created and deleted wording.
	 */
	private void sendFeedbackRequestMail(FeedbackRequest request, boolean isDelete) throws RenderingException, IOException {
		String resourceTitle = null;
		
		// Unlike the success message, the mail uses the bare issue key or title without quotes,
		// and null when there is no resource or it was not found.
		if ("ISSUE".equals(request.getResourceType())) {
			MutableIssue issue = issueManager.getIssueObject(request.getResourceId());
			resourceTitle =issue != null ? issue.getKey() : null; 
		}
		else if ("OBJECTIVE".equals(request.getResourceType())){
			Objective obj = objectiveService.retrieveObjectiveWithoutLinks(NumberUtils.toLong(request.getResourceId()));
			resourceTitle = obj !=null ?obj.getTitle() : null;
		}
		else if ("KEY_RESULT".equals(request.getResourceType())) {
			ObjectiveKeyResult obj = objectiveService.retrieveObjectiveKeyResult(NumberUtils.toLong(request.getResourceId()));
			resourceTitle= obj != null ? obj.getName() : null;
		}
		
		// All three users are resolved by key, and getKey is called on each below, so reviewer,
		// creator and feedbackFor must all resolve to Jira users.
		ApplicationUser reviewer = getUserManager().getUserByKey(request.getReviewer());
		ApplicationUser creator = getUserManager().getUserByKey(request.getCreator());
		ApplicationUser feedbackFor = getUserManager().getUserByKey(request.getFeedbackFor());
		String baseUrl=ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
		UserDetails creatorDetails = userService.findJiraUser(creator, creator.getKey());
		UserDetails reviewerDetails = userService.findJiraUser(reviewer, reviewer.getKey());
		UserDetails feedbackForDetails = userService.findJiraUser(feedbackFor, feedbackFor.getKey());
		
		int mediumSize = Avatar.Size.MEDIUM.getPixels();
		// The avatar map is keyed by "WIDTHxHEIGHT" text built from the medium avatar pixel size.
		String avatarSourceUrl = creatorDetails.getAvatarUrls().get(mediumSize+"x"+mediumSize);
		
		// An empty designation is the default when the creator has no plugin-side user record.
		Designation creatorDesignation = new Designation();
		if ( 	userService.findByUsername(null, request.getCreator()) !=  null ) {
		
			User creatorUser = userService.findByUsername(null, request.getCreator());
			
			creatorDesignation = creatorUser.getDesignation();
		}
		
		
		StringWriter subWriter = new StringWriter();
		Map<String,Object> subContext = new HashMap<String,Object>();
		subContext.put("resourceTitle", resourceTitle);
		subContext.put("creatorDetails", creatorDetails);
		// Lets the subject template tell a deletion notice from a new request.
		subContext.put("isDeleted", isDelete);
		
		templateRenderer.render("/templates/upraise/mail/feedback_request_subject.vm", subContext, subWriter);
		
		String feedbackForString = "";
		// A self-request shows the localized "themselves" text instead of the subject's display
		// name.
		if(request.getFeedbackFor().equals(request.getCreator())){
			feedbackForString = i18n.getText("upraise.themselves.text");
		}
		else {
			feedbackForString = feedbackForDetails.getDisplayName();
		}
		 
		StringWriter bodyWriter = new StringWriter();
		Map<String,Object> bodyContext = new HashMap<String,Object>();
		bodyContext.put("req", getHttpRequest());
		bodyContext.put("creatorDetails",creatorDetails);
		bodyContext.put("creatorDesignation",creatorDesignation);
		bodyContext.put("resourceTitle", resourceTitle);
		bodyContext.put("feedbackRequest", request);
		bodyContext.put("baseUrl", baseUrl);
		bodyContext.put("avatarBaseUrl",avatarSourceUrl);
		bodyContext.put("reviewerDetails",reviewerDetails);
		bodyContext.put("feedbackForString", feedbackForString);		
		bodyContext.put("feedbackForDetails",feedbackForDetails);
		// An empty Feedback is passed for the template to use.
		bodyContext.put("dummyFeedbackObj",new Feedback());
		bodyContext.put("isDeleted", isDelete);
		
		templateRenderer.render("/templates/upraise/mail/feedback_request_body.vm", bodyContext, bodyWriter);
		
		EmailMessage emailMessage = new EmailMessage();
		// The sender is the currently logged-in user, so on delete it is the deleting user, not
		// the request's creator.
		emailMessage.setFrom(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser().getKey());
		emailMessage.setEmailType(1);
		
		// The reviewer is the only recipient; the creator and the feedback subject are not mailed.
		Set<String> toUser = new HashSet<String>();
		toUser.add(reviewer.getKey());
		emailMessage.setTo(toUser);
		emailMessage.setSubject(subWriter.toString());
		emailMessage.setBody(bodyWriter.toString());
		
		MailSender sender = new MailSender();
		sender.sendEmail(emailMessage);
	}


	/**
	 * Errors are accumulated rather than stopping at the first. addErrorMessage adds form-level
	 * errors and addError marks a named field. Every check runs even after an earlier one fails.
	 */
	@Override
	protected void doValidation() {
		
		// With a resourceId, the referenced issue, objective or key result must exist; an
		// unrecognised resourceType with an id passes this block unchecked.
		if (!StringUtils.isBlank(getFeedbackRequest().getResourceId())) {
			
			if ("ISSUE".equals(getFeedbackRequest().getResourceType())) {
			
				MutableIssue issue = issueManager.getIssueObject(getFeedbackRequest().getResourceId());
				if (issue == null) {
					addErrorMessage(i18n.getText("upraise.validation.resource.invalid", new Serializable[] {i18n.getText("upraise.feedback.issue.key.text")}));
				}
				else {
					Project projectObject = issue.getProjectObject();
					// Issues are additionally refused when their project is listed under the
					// "cf_enabled_exceptions" restriction.
					boolean projectRestricted_cf = configService.isProjectRestricted(projectObject.getId(), "cf_enabled_exceptions");
					if (projectRestricted_cf) {
						addErrorMessage(i18n.getText("upraise.feedback.restricted.project"));
					}
				} 
			}
			else if ("OBJECTIVE".equals(getFeedbackRequest().getResourceType())) {
				Objective obj = objectiveService.retrieveObjectiveWithoutLinks(NumberUtils.toLong(getFeedbackRequest().getResourceId()));
				if (obj == null) {
					addErrorMessage(i18n.getText("upraise.validation.resource.invalid", new Serializable[] { i18n.getText("upraise.objective.text")}));
				}
			}
			else if("KEY_RESULT".equals(getFeedbackRequest().getResourceType())) {
				ObjectiveKeyResult obj = objectiveService.retrieveObjectiveKeyResult(NumberUtils.toLong(getFeedbackRequest().getResourceId()));
				if (obj == null) {
					addErrorMessage(i18n.getText("upraise.validation.resource.invalid", new Serializable [] { i18n.getText("upraise.key.result.small")}));
				}
			}
		}
		else {
			// Without a resourceId, the resource field is required only for the three known types;
			// any other type, or none, passes.
			if ("ISSUE".equals(getFeedbackRequest().getResourceType()))
				addError("resourceContainer", i18n.getText("upraise.this.field.required"));
			else if ("OBJECTIVE".equals(getFeedbackRequest().getResourceType()))
				addError("resourceContainer", i18n.getText("upraise.this.field.required"));
			else if ("KEY_RESULT".equals(getFeedbackRequest().getResourceType()))
					addError("resourceContainer", i18n.getText("upraise.this.field.required"));
		}
		if (StringUtils.isBlank(getFeedbackRequest().getMessage()))
			addError("message", i18n.getText("upraise.validation.message.required"));
		
		if (StringUtils.isBlank(getFeedbackRequest().getReviewer())) {
			addError("reviewer", i18n.getText("upraise.validation.reviewer.required"));
		} else {
			ApplicationUser recUser = getUserManager().getUserByKey(getFeedbackRequest().getReviewer());
			if (recUser == null) {
				// An unknown reviewer key and an unknown feedbackFor key get different messages:
				// the empty-field message here, the deleted-user message below.
				addError("reviewer", i18n.getText("upraise.error.empty.field"));
			}
			else if (!recUser.isActive()) {
				addError("reviewer", i18n.getText("upraise.jira.user.disabled"));
			}
		}
		
		if (StringUtils.isBlank(getFeedbackRequest().getFeedbackFor())) {
			addError("feedbackFor", i18n.getText("upraise.validation.feedbackfor.required"));
		} else {
			ApplicationUser recUser = getUserManager().getUserByKey(getFeedbackRequest().getFeedbackFor());
			if (recUser == null) {
				addError("feedbackFor", i18n.getText("upraise.jira.user.deleted"));
			}
			else if (!recUser.isActive()) {
				addError("feedbackFor", i18n.getText("upraise.jira.user.disabled"));
			}
		}
		
		// Asking someone for feedback on themselves is rejected on the reviewer field.
		if(!StringUtils.isBlank((getFeedbackRequest().getReviewer())) && !StringUtils.isBlank(getFeedbackRequest().getFeedbackFor()) && getFeedbackRequest().getReviewer().equals(getFeedbackRequest().getFeedbackFor())){
			addError("reviewer", i18n.getText("upraise.validation.reviewer.feedbackfor.same"));
		}
		// Permission checks run only when both keys are present, even if earlier checks already
		// failed.
		if(StringUtils.isNotBlank(getFeedbackRequest().getFeedbackFor()) && StringUtils.isNotBlank(getFeedbackRequest().getReviewer()) ){
			
			User feedbackFor = userService.findByUsername(null, getFeedbackRequest().getFeedbackFor());
			User reviewer = userService.findByUsername(null, getFeedbackRequest().getReviewer());
			
			if(!FeedbackPermission.hasCreateGiveFeedback(reviewer, feedbackFor)){
				addError("reviewer",i18n.getText("upraise.cant.give.feedback.permission.from.request.page", new Serializable [] {reviewer.getFullName(),feedbackFor.getFullName()}));
			}
			
			// Depends on doCreateFeedbackRequest having set the creator before validate(); the
			// creator must be allowed to request feedback about the subject.
			User loggedInUser = userService.findByUsername(null, feedbackRequest.getCreator());
			
			if(!FeedbackPermission.hasCreateRequestFeedback(loggedInUser, feedbackFor)){
				
				addError("feedbackFor",i18n.getText("upraise.cant.request.feedback.permission",new Serializable[] {feedbackFor.getFullName()}));
			}
		}
		
		
		
	}
	
	/**
	 * Deletes the request whose numeric ID is posted. Unlike create, errorMessages here is a
	 * single string, not an array.
	 */
	@RequiresXsrfCheck
	public String doDeleteRequest() throws Exception {
		
	
		if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
			return null;
		}
		JSONObject result = new JSONObject();
		if (getLoggedInUser() == null) {
			// Anonymous callers get a 400 and nothing is deleted.
			result.put("errorMessages", i18n.getText("upraise.feedback.request.delete.unauthorised"));
			getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
		else {
			String feedbackIdStr = getHttpRequest().getParameter("ID");
			Long feedbackId = null;
			try {
				feedbackId = Long.valueOf(feedbackIdStr);
			} catch (NumberFormatException e) {
				// a non-numeric id leaves feedbackId null and is reported below
			}
			

			if (feedbackId!= null) {
				// The loaded request is kept in feedbackRequest because the mail after deletion is
				// built from it once the stored row is gone.
				feedbackRequest = feedbackRequestService.retrieveFeedbackRequest(null, feedbackId);
				
				ApplicationUser loggedInUser = getLoggedInUser();
				User loggedIn = userService.findByUsername(null,loggedInUser.getKey());
				if (feedbackRequest == null) {
					result.put("errorMessages", i18n.getText("upraise.feedback.request.delete.error"));
					getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
				}
				else if(!FeedbackPermission.hasDeleteRequestFeedback(loggedIn,feedbackRequest.getCreator())){
					result.put("errorMessages", i18n.getText("upraise.cant.delete.request.feedback.permission"));
					getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
				}
				else {
					try {
						// The row is deleted before the mail is sent; mail failures are logged but
						// the success message stays.
						feedbackRequestService.deleteRequest(feedbackId);
						result.put("successMessage", i18n.getText("upraise.feedback.request.delete.success"));
						try {
							sendFeedbackRequestMail(feedbackRequest,true);
						}
						catch (Throwable ex) {
							log.error("Failed to send email notification on delete request feedback", ex);
						}
					}
					catch (Throwable e) {
						log.error("Error in deleting feedback - "+feedbackIdStr, e);
						result.put("errorMessages", i18n.getText("upraise.feedback.request.delete.error"));
						getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
						e.printStackTrace();
					}
				}
			}
			else {
				// A missing or non-numeric ID ends up here with a 400.
				result.put("errorMessages", i18n.getText("upraise.feedback.request.delete.error"));
				getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
			}
		}
		
		// The content type is set once at the end, so every path, errors included, returns JSON.
		getHttpResponse().setContentType("application/json");
		getHttpResponse().getWriter().print(result.toString());
		
		return null;
	}


		/**
		 * Form object for the request dialog, filled by doRequestFeedback with an optional preset
		 * resource.
		 */
		public Feedback getFeedback() {
			return feedback;
		}
	
			public void setFeedback(Feedback feedback) {
			this.feedback = feedback;
		}
	
			private Feedback feedback;

			public String getDefaultFeedbackFor() {
				return defaultFeedbackFor;
			}
	
			public void setDefaultFeedbackFor(String defaultFeedbackFor) {
				this.defaultFeedbackFor = defaultFeedbackFor;
			}
			
			public String getDefaultFeedbackBy() {
				return defaultFeedbackBy;
			}
			
			public void setDefaultFeedbackBy(String defaultFeedbackBy) {
				this.defaultFeedbackBy = defaultFeedbackBy;
			}
	


}

package com.lantetia.upraise.jira.webwork.objectives;
import com.lantetia.upraise.jira.license.LicenseChecker;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveLink;
import com.lantetia.upraise.models.objectives.validators.ObjectiveValidatorFactory;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.models.validators.Validator;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.vos.UserDetails;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.rest.api.util.ErrorCollection;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.common.collect.Lists;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class URObjectiveAction extends ObjectiveBaseAction
{
	private final static Logger log = LoggerFactory.getLogger(URObjectiveAction.class);
	
	private final ObjectiveService objectiveService;
    private final TemplateRenderer templateRenderer;
    private final UserService userService;
    private final LicenseChecker licenseChecker;
	private final I18nResolver i18n;
	private final SettingsService settingsService;
	public String errorMessage;
	
	private Objective objective;
	private String loggedInUserKey;
	private User loggedIn;
	private boolean isHRAdmin;
	
	@RequiresXsrfCheck
	public String doUpdateStatus() throws Exception
	{
		JSONObject result = new JSONObject();
		getHttpResponse().setContentType("application/json");
		
		if (!licenseChecker.checkValidLicenseSetJsonError(
				getHttpResponse())) {
			return null;
		}
				
		String idStr = getHttpRequest().getParameter(
				"objectiveId");
		String actionPageStr = getHttpRequest().getParameter(
				"actionPage");
		String action = getHttpRequest().getParameter("actionName");
		String msg = getHttpRequest().getParameter("message");
		Integer commentSharedWith = NumberUtils.toInt(getHttpRequest()
				.getParameter("commentSharedWith"), 1);
		long objectiveId = 0L;
		Integer actionPage = -1;
		Integer newStatus = null;

		if (!StringUtils.isBlank(idStr)) {
			objectiveId = NumberUtils
					.toLong(idStr);
		}

		if (!StringUtils.isBlank(actionPageStr)) {
			actionPage = NumberUtils.toInt(actionPageStr);
		}

		try {
			ApplicationUser loggedInUser = getLoggedInUser();
			String modifiedBy = loggedInUser.getKey();

			Objective obj = objectiveService.retrieveOnlyObjectiveEntity(objectiveId);
			
			if (obj.getIsDeleted()) {
					JSONArray errors = new JSONArray();
					errors.put(i18n.getText("upraise.failed.to.update.deleted.objective"));
					result.put("errorMessages", errors );
					getHttpResponse().setStatus(400);
					getHttpResponse().getWriter().print(result.toString());
					return null;

			}
			Integer oldStatus=obj.getStatus();
			loggedIn=userService.findByUsername(null,modifiedBy);	
			if (!obj.canUserCloseObjective(loggedIn)) {
				{
					JSONArray errors = new JSONArray();
					String errorMessage="upraise.cant.update.objective";
					if(action.equals("mark_closed"))
						errorMessage="upraise.cant.close.objective.permission";
					else if(action.equals("mark_deferred"))
						errorMessage="upraise.cant.abandon.objective.permission";	
						errors.put(i18n.getText(errorMessage));
						result.put("errorMessages", errors );
						getHttpResponse().setStatus(400);
						getHttpResponse().getWriter().print(
								result.toString());
						return null;
				}
			}
			if (action.equals("start_progress")) {

				if (oldStatus.intValue() != 2 && oldStatus.intValue() != 0) {
					
						JSONArray errors = new JSONArray();
						errors.put(i18n.getText(
								"upraise.cant.update.objective"));
						result.put("errorMessages", errors );
						getHttpResponse().setStatus(400);
						getHttpResponse().getWriter().print(result.toString());
						return null;

				}
				newStatus = 1;
			} else if (action.equals("mark_closed")) {
				if (oldStatus.intValue() == 3
						|| oldStatus.intValue() == 4 || oldStatus.intValue() == 6) {
					
						JSONArray errors = new JSONArray();
						errors.put(i18n
								.getText("upraise.cant.update.objective"));
						result.put("errorMessages", errors );
						getHttpResponse().setStatus(400);
						getHttpResponse().getWriter().print(result.toString());
						return null;

				} 
					newStatus = 3;

			}
			else if (action.equals("mark_deferred")) {
				if (oldStatus.intValue() == 4) 
				{
							JSONArray errors = new JSONArray();
							errors.put(i18n.getText("upraise.cant.update.objective"));
							result.put("errorMessages", errors );
							getHttpResponse().setStatus(400);
							getHttpResponse().getWriter().print(result.toString());
							return null;
				} 
					newStatus = 4;
					obj.setStatus(4);
			}
			else {
				if (newStatus == null) 
				{
					JSONArray errors = new JSONArray();
					errors.put(i18n.getText("upraise.failed.to.update.objective"));
					result.put("errorMessages", errors );
					getHttpResponse().setStatus(400);
					getHttpResponse().getWriter().print(result.toString());
					return null;
				}
			}
			
			if (StringUtils.isBlank(msg))
			{
				Map<String, String> errors = new HashMap<String, String>();
				errors.put("confirm-comment",i18n.getText("upraise.obj.comment.empty.error"));
				result.put("errors", (Object) errors);
				getHttpResponse().setStatus(400);
				getHttpResponse().getWriter().print(result.toString());
				return null;
			}

			String users = getHttpRequest()
					.getParameter("commentSharing");
			String[] usersArray = null;
			if (!StringUtils.isBlank(users)) {
				usersArray = users.split(",");
			}

			// build list
			List<String> sharings = new ArrayList<String>();
			if (!ArrayUtils.isEmpty(usersArray)
					&& commentSharedWith
							.intValue() == 2) {
				for (int i = 0; i < usersArray.length; i++) {
					if (StringUtils.isNotBlank(usersArray[i])) {
						sharings.add(usersArray[i].trim());
					}
				}
			}

			objectiveService.updateStatusOfObjective(objectiveId,
					modifiedBy, newStatus, msg, commentSharedWith, sharings);

			// if action page is details page, change context to get updated
			// objective then return html
			if (actionPage.equals(3)) {
				this.objective = objectiveService
						.retrieveObjective(obj.getID());
				result = createDetailsPageHtml(loggedInUser, result,
						objective);
			}
			result.put("objectiveId", obj.getID());
			result.put("objectiveCycleId", obj
					.getObjectiveCycle().getId());
			
			result.put("status", "success");
			result.put("successMessage", i18n.getText("upraise.objective.updated.successfully"));
			this.filterUsersForEmailNotification(obj, true, false);
		} catch (Throwable e) {

			log.error("Exception while saving objective", e);
			JSONArray errors = new JSONArray();
			errors.put(i18n.getText("upraise.failed.to.update.objective"));
			result.put("errorMessages", errors );
			result.put("stackTrace",Util.getStackTraceString(e));
			getHttpResponse().setStatus(400);
		}
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}

	@RequiresXsrfCheck
	public String doUpdateConfidence() throws Exception {
		getHttpResponse().setContentType("application/json");
		if (!licenseChecker.checkValidLicenseSetJsonError(
				getHttpResponse())) {
			return null;
		}
		HttpServletRequest request = getHttpRequest();
    	// check if confidence status setting is enabled 
		boolean manualConfStatusEnabled = Boolean.valueOf(settingsService.get("MANUAL_CONF_STATUS_ENABLED")).booleanValue();
    	if (!manualConfStatusEnabled) {
    		String str=i18n.getText("upraise.manual.text") + " "
					+i18n.getText("upraise.confidence.status.text")+ " "
					+i18n.getText("upraise.update.text");
    		addErrorMessage(i18n.getText("upraise.setting.disabled.error",(Serializable) str.toLowerCase()));
    	}
		// validate
		if (StringUtils.isBlank(request.getParameter("confidenceStatus")))
    		addError("confidenceStatus",i18n.getText("upraise.this.field.required"));
    	
    	int confidenceStatus = NumberUtils.toInt(request.getParameter("confidenceStatus"));
    
		String comment = getHttpRequest().getParameter("message");
		if (StringUtils.isBlank(comment))
    		addError("comment",i18n.getText("upraise.this.field.required"));
		int commentSharedWith = NumberUtils.toInt(getHttpRequest().getParameter("commentSharedWith"), 1);
		String commentSharingStr = getHttpRequest().getParameter("commentSharing");
		if (2 
				== commentSharedWith
				&&	StringUtils.isBlank(commentSharingStr))
    		addError("comment-sharing-conf-status-comment",i18n.getText("upraise.validation.shared.users"));
		
	
		long objectiveId = NumberUtils.toLong(getHttpRequest().getParameter("objectiveId"));
		objective = objectiveService.retrieveOnlyObjectiveEntity(objectiveId);
		if (objective == null || objective.getIsDeleted()) {
			addErrorMessage(i18n.getText("upraise.cant.update.deleted.objective"));
		}
		// check permission on objective 
    	ApplicationUser loggedInUser = getLoggedInUser();
    	User loggedIn=userService.findByUsername(null,loggedInUser.getKey());
		if (objective != null && !objective.canUserEditObjective(loggedIn)) {
			addErrorMessage(i18n.getText("upraise.can.not.edit.objective"));
		}
		
		// handle no owner flow 
		String noOwnerConfirm = request.getParameter("no-owner-confirm1");
		if (objective != null && !loggedInUser.getKey().equals(objective.getOwner()) && !"on".equals(noOwnerConfirm)) {
			addErrorMessage(i18n.getText("upraise.can.not.edit.objective"));
		}
		
		if (invalidInput()) {
    		setErrors();
			return null;
		}

		JSONObject result = new JSONObject();

		try{
			List<String> commentSharings = null;
			if(2 
					== commentSharedWith)
				commentSharings = Arrays.asList(StringUtils.split(commentSharingStr, ","));
			
			objectiveService.updateConfidence(objectiveId, confidenceStatus, comment, commentSharedWith, commentSharings, loggedInUser.getKey());
			
			// if action page is details page, change context to get updated objective then return html 
			int actionPage = NumberUtils.toInt(getHttpRequest().getParameter("actionPage"));
			if (actionPage == 3) {
				objective = objectiveService.retrieveObjective(objectiveId);
				result = createDetailsPageHtml(loggedInUser, result, objective);
			} 
			result.put("status", "success");
			result.put("successMessage", i18n.getText("upraise.objective.updated.successfully") );
    	}catch (Exception e) {
    		log.error("Error while updating confidence status", e);
    		result.put("stackTrace", Util.getStackTraceString(e));
    		JSONArray errors = new JSONArray();
    		errors.put(i18n.getText("upraise.failed.to.update.objective") );
    		result.put("errorMessages",errors);
    		getHttpResponse().setStatus(400);
    	}
 		getHttpResponse().getWriter().print(result.toString());
    	return null;
	}
	
	@RequiresXsrfCheck
	public String doUpdateConfidenceScore() throws Exception {
		getHttpResponse().setContentType("application/json");
		ApplicationUser loggedInUser = getLoggedInUser();

		if (!licenseChecker.checkValidLicenseSetJsonError(
				getHttpResponse())) {
			return null;
		}
		HttpServletRequest request = getHttpRequest();
    	// check if conf status score setting is enabled 
		boolean confStatusScoresEnabled = Boolean.valueOf(settingsService.get("CONF_STATUS_SCORES_ENABLED")).booleanValue();
    	if (!confStatusScoresEnabled) {
    		String str=i18n.getText("upraise.confidence.score.text");
    		addErrorMessage(i18n.getText("upraise.setting.disabled.error",(Serializable) str.toLowerCase()));
    	}
    	// validate
		if (StringUtils.isBlank(request.getParameter("confidenceScore")))
    		addError("confidenceStatus",i18n.getText("upraise.this.field.required"));
    	
    	double confidenceScore = NumberUtils.toDouble(request.getParameter("confidenceScore"));
    	if(confidenceScore < 0.0 || confidenceScore > 10.0)
    		addError("confidenceStatus",i18n.getText("upraise.invalid.conf.score.input"));
      	
		long linkId = NumberUtils.toLong(getHttpRequest().getParameter("linkId"));
		ObjectiveLink link = objectiveService.retrieveObjectiveLink(linkId);

		if (link == null || link.getIsDeleted()) 
			addErrorMessage(i18n.getText("upraise.can.not.update.deleted.entity",(Serializable) i18n.getText("upraise.issue.jql.link.text")));

		if (link != null) {
			if(!(link.getLinkType().intValue() == 1 || link.getLinkType().intValue() == 6))
				addErrorMessage(i18n.getText("upraise.entity.is.not.issue.jql.message"));
			else{
				// validate permission 
				User loggedIn = userService.findByUsername(null, loggedInUser.getKey());
				objective = objectiveService.retrieveObjective(link.getSourceId());
				if(!objective.canUserPunchInIssueOrJQLKeyResult(loggedIn, link))
					addErrorMessage(i18n.getText("upraise.cant.update.key.result.conf.score.permission"));
			}
		}
		
		if (invalidInput()) {
    		setErrors();
			return null;
		}
		JSONObject result = new JSONObject();
		try{
			objectiveService.updateConfidenceScore(linkId, confidenceScore, loggedInUser.getKey());
			
			// if action page is details page, change context to get updated objective then return html 
			int actionPage = NumberUtils.toInt(getHttpRequest().getParameter("view"));
			if (actionPage == 3) {
				long objectiveId = NumberUtils.toLong(getHttpRequest().getParameter("objectiveId"));
				objective = objectiveService.retrieveObjective(objectiveId);
				result = createDetailsPageHtml(loggedInUser, result, objective);
			} 
			result.put("status", "success");
			result.put("successMessage", i18n.getText("upraise.success.text") );
    	}catch (Exception e) {
    		log.error("Error while updating confidence score", e);
    		result.put("stackTrace", Util.getStackTraceString(e));
    		JSONArray errors = new JSONArray();
    		errors.put(i18n.getText("upraise.failed.to.update.objective"));
    		result.put("errorMessages",errors);
    		getHttpResponse().setStatus(400);
    	}
 		getHttpResponse().getWriter().print(result.toString());
    	return null;
	}

	@RequiresXsrfCheck
	public String doProgressCheckIn() throws Exception {
		JSONObject result = new JSONObject();
		JSONArray errors = new JSONArray();
		Map<String,String> fieldErrors = new HashMap<String,String>();
		
		getHttpResponse().setContentType("application/json");

		if (!licenseChecker.checkValidLicenseSetJsonError(
				getHttpResponse())) {
			return null;
		}

		String idStr = getHttpRequest().getParameter("objectiveId");
		String progressPercentStr = getHttpRequest().getParameter("progressPercent");
		String actionPageStr = getHttpRequest().getParameter("actionPage");

		String msg = getHttpRequest().getParameter("message");
		String commentSharedWithStr = getHttpRequest().getParameter("commentSharedWith");

		Integer commentSharedWith = NumberUtils.toInt(commentSharedWithStr, 1);

		String confScoreStr = getHttpRequest().getParameter("confidenceScore");
		
		Double confScore = StringUtils.isNotBlank(confScoreStr) ? Double.valueOf(NumberUtils.toDouble(confScoreStr)) : null;
		
		String users = getHttpRequest().getParameter("commentSharing");

		String[] usersArray = null;

		if (!StringUtils.isBlank(users)) {
			usersArray = users.split(",");
		}

		List<String> sharedUsers = usersArray != null ? Lists.newArrayList(usersArray) : null;

		long objectiveId = 0L;
		Integer actionPage = -1;

		if (!StringUtils.isBlank(actionPageStr)) {
			actionPage = NumberUtils.toInt(actionPageStr);
		}

		if (!StringUtils.isBlank(idStr)) {
			objectiveId = NumberUtils.toLong(idStr);
		}

		try {

			ApplicationUser loggedInUser = getLoggedInUser();
			String modifiedBy = loggedInUser.getKey();
			User loggedIn = userService.findByUsername(null, modifiedBy);

			Objective obj = objectiveService.retrieveObjective(objectiveId);
			
			Double progressPercent = StringUtils.isNotBlank(progressPercentStr) ? Double.valueOf(NumberUtils.toDouble(progressPercentStr, 0.0)) : null;
			
			Validator validator = ObjectiveValidatorFactory.getObjectivePunchInValidator(obj, loggedIn, progressPercent, msg, commentSharedWith, sharedUsers, confScore, settingsService);
			
			ErrorCollection validationErrors = validator.validate();
			
			if (validationErrors.hasAnyErrors()) {
				fieldErrors.putAll(validationErrors.getErrors());
				for ( String err : validationErrors.getErrorMessages())
					errors.put(err);
			}

			if (fieldErrors.size() == 0 && errors.length() == 0) {
				boolean transformObj = actionPage.equals(3);
				objective = objectiveService.checkInProgress(objectiveId, modifiedBy, progressPercent, confScore, msg, commentSharedWith, sharedUsers, transformObj);
	
				// if action page is details page, change context to get updated
				// objective then return html
				if (actionPage.equals(3)) {
					result = createDetailsPageHtml(loggedInUser, result, objective);
				}
				result.put("objectiveId", objectiveId);
				result.put("status", "success");			
				result.put("successMessage", i18n.getText("upraise.objective.updated.successfully") );
			}
		} catch (Throwable e) {
			log.error("Exception while saving objective with punch in", e);
			errors.put(i18n.getText("upraise.failed.to.update.objective"));
			result.put("stackTrace", Util.getStackTraceString(e));
		}
		
		if (fieldErrors.size() > 0){
			result.put("errors", (Object) fieldErrors);
			getHttpResponse().setStatus(400);
		}
		if (errors.length() > 0){
			result.put("errorMessages", errors);
			getHttpResponse().setStatus(400);
		}
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}


	public String doRetrieveObjective() throws Exception
	{
		if (!licenseChecker.checkValidLicenseAndRedirect(getHttpResponse())) {
			return null;
		}
		JSONObject result = new JSONObject();
		getHttpResponse().setContentType("application/json");
		String idStr = getHttpRequest().getParameter("id");

		if (!StringUtils.isBlank(idStr))
		{
			long id = NumberUtils.toLong(idStr);
			objective = objectiveService.retrieveObjective(id);
		}
		if(objective!=null && !objective.getIsDeleted())
		{
			ApplicationUser loggedInUser = getLoggedInUser();
			User loggedInUpraiseUser = getLoggedInUpraiseUser();
			objective = setAllRelatedUsersDetails(objective, loggedInUser);
			
			UserDetails creator = userService.findJiraUser(loggedInUser.getKey(), objective.getCreator());
			UserDetails modifier = userService.findJiraUser(loggedInUser.getKey(), objective.getModifiedBy());
			UserDetails ownerdetails = userService.findJiraUser(loggedInUser.getKey(), objective.getOwner());
			setCommentEditRIghts(objective,loggedInUpraiseUser);
			
			
			User owner = userService.findByUsername(null,objective.getOwner());
			
			Map<String, Object> context = new HashMap<String, Object>();
			context.put("req", getHttpRequest());
			context.put("i18n", i18n);
			
			
		
			context.put("selectedObjective",objective);
			context.put("creator", creator);
			context.put("modifier", modifier);
			context.put("ownerdetails",ownerdetails);
			context.put("constants", Constants.getConstantsMap());
			context.put("isHRAdmin", isHRAdmin());
			if(owner.getManager()!=null)
				context.put("ownersManager",owner.getManager().getUsername());

			int smallSize = Avatar.Size.SMALL.getPixels();
			context.put("SS_AVATAR_KEY", smallSize + "x" + smallSize);
			context.put("loggedInUserKey", loggedInUser.getKey());

			context.put("loggedIn",loggedInUpraiseUser);
			
			StringWriter writer = new StringWriter();
			templateRenderer.render("/templates/upraise/objectives/my_objective_details.vm", context, writer);
	
			try {
					result.put("html", writer.toString());
			} catch (JSONException e) {
					log.error("Exception in retrieve Objective",e);
			}
		}
		else
		{
			result.put("errorMessages", i18n.getText("upraise.retrieve.objective.failed"));
		}
		getHttpResponse().getWriter().print(result.toString());
		return null;
	}

}

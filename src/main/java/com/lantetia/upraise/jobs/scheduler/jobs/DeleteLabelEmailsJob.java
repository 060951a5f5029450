/*
 * Sends notification emails after a label is deleted, one email per affected user. processJob
 * reads the item ids, label name, item type and acting user from the job parameters, loads either
 * objectives or feedback by id, and groups them by user key: objectives by owner, feedback by
 * creator. Each group is handed to sendEmail, which renders a type-specific template into the body
 * and sends it from the acting user to that single user key. A type matching neither label
 * constant sends nothing.
 */
package com.lantetia.upraise.jobs.scheduler.jobs;

import com.lantetia.upraise.utils.Constants;
import com.lantetia.email.EmailMessage;
import com.lantetia.email.MailSender;
import com.lantetia.upraise.jobs.scheduler.impl.UpraiseBaseJobRunner;
import com.lantetia.upraise.models.cf.Feedback;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.user.Designation;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.StaticAccessor;
import com.lantetia.upraise.services.tx.cf.FeedbackService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.TimeLogger;
import com.lantetia.upraise.vos.UserDetails;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteLabelEmailsJob extends UpraiseBaseJobRunner {

	private static final Logger log = LoggerFactory.getLogger(DeleteLabelEmailsJob.class);

	@Override
	public void processJob(JobRunnerRequest request) {
		TimeLogger.logEntry("DeleteLabelEmailsJob.processJob");
		log.debug("in DeleteLabelEmailsJob:processJob method");
		// The parameters must carry idList, label, type and loggedInUser; a missing type makes the
		// Integer unboxing throw before any email is sent.
		List<Long> idList = (List<Long>)request.getJobConfig().getParameters().get("idList");
		String labelName = (String)request.getJobConfig().getParameters().get("label");
		int type = (Integer)request.getJobConfig().getParameters().get("type");
		ObjectiveService objectiveService = StaticAccessor.getObjectiveService();
		FeedbackService feedbackService = StaticAccessor.getFeedbackService();
		UserService userService = StaticAccessor.getUserService();
		TemplateRenderer templateRenderer = StaticAccessor.getTemplateRenderer();
		I18nResolver i18n = StaticAccessor.getI18n();
		Map<String, List<Objective>> userObjMap = new HashMap<String, List<Objective>>();
		Map<String, List<Feedback>> userFeedbackMap = new HashMap<String, List<Feedback>>();
		Map<String, UserDetails> userDetailsMap = new HashMap<String, UserDetails>();

		String loggedInUserKey = (String)request.getJobConfig().getParameters().get("loggedInUser");
		// Creator details are resolved with the acting user as both viewer and subject; the
		// designation stays null when no User record exists for that key, and that null is put
		// into the template context as is.
		UserDetails creatorDetails = userService.findJiraUser(loggedInUserKey,loggedInUserKey);
		Designation creatorDesignation = null;
		User creatorUser = userService.findByUsername(null,loggedInUserKey);
		if(creatorUser != null){
			creatorDesignation = creatorUser.getDesignation();
		}
		Objective obj;
		User ownerUser;
		List<Objective> userObj;
		Set<String> allUserKeys;
		if(type == Constants.LABEL_FOR_OBJECTIVE){
			for (Long id: idList){
				obj = objectiveService.retrieveObjectiveWithoutLinks(id);
				// Ids whose objective no longer loads are skipped.
				if(obj != null){
					ownerUser = userService.findByUsername(null, obj.getOwner());
					// Objectives the owner cannot view are dropped, so owners are only told about
					// objectives they can see.
					if(obj.hasViewObjectivePermission(ownerUser)){//check owner visibility
						userObj = userObjMap.get(obj.getOwner());
						if(userObj!=null){
							userObj.add(obj);
						}
						else{
							userObj = new ArrayList<Objective>();
							userObj.add(obj);
						}
						// Re-putting an existing list stores the same reference, so the put
						// matters only for a new list. Example: ids 1, 2, 3 with 1 and 3 owned by
						// alice and 2 by bob give alice [1, 3] and bob [2], so two emails go out.
						userObjMap.put(obj.getOwner(), userObj);
					}
				}
			}
			for(Map.Entry<String, List<Objective>> entry : userObjMap.entrySet()){
				// Each email goes to exactly one user key, held in a fresh single-element set per
				// map entry.
				allUserKeys = new HashSet<String>();
				allUserKeys.add(entry.getKey());
				sendEmail(type,entry.getValue(), allUserKeys, creatorDetails, creatorDesignation,templateRenderer, i18n, labelName);
			}
		}
		else if(type == Constants.LABEL_FOR_FEEDBACK){
			Feedback feedback;
			UserDetails details;
			List<Feedback> userFeedback;
			for (Long id: idList){
				feedback = feedbackService.retrieveFeedback(id);
				// Tagged users in the message are decrypted before the feedback reaches the
				// template.
				feedback.setMessage(userService.decryptTaggedUsersFromMessage(feedback.getMessage()));
				// Only the first receiver is resolved; userDetailsMap caches details per receiver
				// key, so feedback items sharing a receiver cause one lookup between them.
				if(userDetailsMap.containsKey(feedback.getReceivers().get(0))){
					feedback.setReceiverDetails(userDetailsMap.get(feedback.getReceivers().get(0)));
				}
				else{
					details = userService.findJiraUser(loggedInUserKey,feedback.getReceivers().get(0));
					feedback.setReceiverDetails(details);
					userDetailsMap.put(feedback.getReceivers().get(0), details);
				}
				// Feedback is grouped by its creator, not its receiver, so the creator is the one
				// emailed.
				userFeedback = userFeedbackMap.get(feedback.getCreator());
				if(userFeedback!=null){
					userFeedback.add(feedback);
				}
				else{
					userFeedback = new ArrayList<Feedback>();
					userFeedback.add(feedback);
				}
				userFeedbackMap.put(feedback.getCreator(), userFeedback);
			}
			for(Map.Entry<String, List<Feedback>> entry : userFeedbackMap.entrySet()){
				allUserKeys = new HashSet<String>();
				allUserKeys.add(entry.getKey());
				sendEmail(type,entry.getValue(), allUserKeys, creatorDetails, creatorDesignation,templateRenderer, i18n, labelName);
			}
		}
		TimeLogger.logExit("DeleteLabelEmailsJob.processJob");
	}

	/**
	 * Builds and sends one email for a single group; list holds Objectives or Feedbacks depending
	 * on type, and the template reads it under "objectives" or "feedbacks".
	 */
	private void sendEmail(int type, List list, Set<String> allUserKeys, UserDetails creatorDetails, Designation creatorDesignation, TemplateRenderer templateRenderer, I18nResolver i18n, String labelName){
		EmailMessage emailMessage = new EmailMessage();
		emailMessage.setFrom(creatorDetails.getKey());
		emailMessage.setTo(allUserKeys);
		emailMessage.setBcc(null);
		// These context values are shared by both templates, so they are set before branching on
		// type.
		String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
		StringWriter bodyWriter = new StringWriter();
		Map<String,Object> bodyContext= new HashMap<String,Object>();
		bodyContext.put("baseUrl", baseUrl);
		bodyContext.put("creatorDetails", creatorDetails);
		bodyContext.put("creatorDesignation", creatorDesignation);
		bodyContext.put("labelName", labelName);
		bodyContext.put("bodyMsg2", i18n.getText("upraise.label.delete.body.2"));

		try {
			if(type == Constants.LABEL_FOR_OBJECTIVE){
				bodyContext.put("objectives", list);
				bodyContext.put("bodyMsg1", i18n.getText("upraise.label.delete.body.1", new Serializable[]{labelName}));
				emailMessage.setEmailType(Constants.EMAIL_TYPE_OBJECTIVE_NOTIFICATIONS);//objective
				// The subject is localized with the creator's display name, the literal item kind
				// and the label name substituted.
				emailMessage.setSubject(i18n.getText("upraise.label.delete.subject", new Serializable[]{creatorDetails.getDisplayName(), "objective", labelName}));
				templateRenderer.render("/templates/upraise/mail/objective_label_delete_body.vm", bodyContext, bodyWriter);
			}
			else if(type == Constants.LABEL_FOR_FEEDBACK){
				bodyContext.put("feedbacks", list);
				bodyContext.put("bodyMsg1", i18n.getText("upraise.feedback.label.delete.body.1", new Serializable[]{labelName}));
				emailMessage.setEmailType(Constants.EMAIL_TYPE_FEEDBACK_NOTIFICATIONS);//feedback
				emailMessage.setSubject(i18n.getText("upraise.label.delete.subject", new Serializable[]{creatorDetails.getDisplayName(), "feedback", labelName}));
				templateRenderer.render("/templates/upraise/mail/feedback_label_delete_body.vm", bodyContext, bodyWriter);
			}
		} catch (RenderingException e) {
			log.error("Error rendering label delete email", e);
			return;
		}catch (IOException e) {
			log.error("Error rendering label delete email", e);
			return;
		}
		emailMessage.setBody(bodyWriter.toString());
		MailSender sender = new MailSender();
		sender.sendEmail(emailMessage);
	}
}

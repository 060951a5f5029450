/*
 * Builds and sends notification emails about review forms, objectives, objective cycles and HR
 * data syncs. Every method gets its services from StaticAccessor or ComponentAccessor and works
 * out the recipients. It picks subject and body text by i18n key, fills a model map, renders a
 * template into a StringWriter, and hands an EmailMessage to a new MailSender. The three form
 * mails sent on the actor's behalf return early when the receiver is the actor, or when the body
 * fails to render. The objective, cycle and sync mails wrap all their work in a catch that logs
 * any exception and swallows it.
 */
package com.lantetia.upraise.services.tx.notifications;

import com.lantetia.email.EmailMessage;
import com.lantetia.email.MailSender;
import com.lantetia.upraise.models.common.Watcher;
import com.lantetia.upraise.models.form.Distribution;
import com.lantetia.upraise.models.form.DistributionUser;
import com.lantetia.upraise.models.form.DistributionUserStatusEnum;
import com.lantetia.upraise.models.form.FormMailActionEnum;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveCycle;
import com.lantetia.upraise.models.user.Designation;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.StaticAccessor;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.common.WatcherService;
import com.lantetia.upraise.services.tx.form.FormService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.utils.DateFormatter;
import com.lantetia.upraise.vos.UserDetails;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The only field is the logger, so nothing is shared between calls. Each method looks up its
 * services anew and builds its own message, so calls can come in any order.
 */
public class NotificationsServiceImpl implements NotificationsService {

	private static final Logger log = LoggerFactory.getLogger(NotificationsServiceImpl.class);

	/**
	 * Mails the receiver about a form action taken by the logged-in user. For a form whose
	 * template has internal name upraise_360_review, the subject key gets a ".360" suffix and the
	 * actor may be shown as anonymous. Other forms use the action label key as it is.
	 */
	@Override
	public void sendFormNotificationMail(DistributionUser dUser, ApplicationUser loggedInUser, User receiver, FormMailActionEnum mailActionEnum) {
		UserService userService = StaticAccessor.getUserService();		
		I18nResolver i18n = StaticAccessor.getI18n();		
		FormService formService = StaticAccessor.getFormService();
		AvatarService avatarService = ComponentAccessor.getAvatarService();
		TemplateRenderer templateRenderer = StaticAccessor.getTemplateRenderer();
		// This method never sets isSharedToMail to true. It is still passed to the template,
		// because the share and assign mail uses the same variable.
		boolean isSharedToMail = false;
		UserDetails receiverDetails = null;
		receiverDetails = userService.findJiraUser(loggedInUser, receiver.getUsername());		
		UserDetails creatorDetails = userService.findJiraUser(loggedInUser, loggedInUser.getKey());
		// Comparing the resolved keys stops users from being mailed about their own actions. The
		// check runs before any URL, avatar or template work.
		if(receiverDetails.getKey().equals(creatorDetails.getKey())) {
			return;
		}
		String baseUrl = ComponentAccessor.getApplicationProperties().getString(APKeys.JIRA_BASEURL);
		int mediumSize = Avatar.Size.MEDIUM.getPixels();		
		// Avatar URLs are keyed by "WxH", so a medium size of N pixels selects the entry "NxN". If
		// there is no such entry, the value is null.
		String avatarSourceUrl = creatorDetails.getAvatarUrls().get(mediumSize+"x"+mediumSize);
		// Starts as an empty Designation, so the template gets one even when no User record
		// matches the actor's key.
		Designation creatorDesignation = new Designation();	
		User creatorUser = userService.findByUsername(null, loggedInUser.getKey());
		if(creatorUser != null) {
			creatorDesignation = creatorUser.getDesignation();
		}
		
		boolean isReceiverManager = false;
		boolean isAnonymous = false;
		URI avatarDefaultUrl = avatarService.getAvatarURL(loggedInUser, (ApplicationUser) null, Avatar.Size.MEDIUM);
		String subject = "";
		String subjectWithoutCreator = "";
		// The 360 branch needs every link from the distribution to the form template to be
		// non-null. If any link is missing, the plain subject below is used.
		if(dUser.getDistribution() != null && dUser.getDistribution().getForm() != null 
				&& dUser.getDistribution().getForm().getFormTemplate() != null && "upraise_360_review".equals(dUser.getDistribution().getForm().getFormTemplate().getInternalName())) {
			// The manager lookup must run first, because the anonymity decision takes its result
			// as input.
			isReceiverManager = formService.isUserManagerInDistribution(dUser.getDistribution().getId(), receiver.getId());
			isAnonymous = dUser.isReviewerAnonymous(isReceiverManager, receiver, dUser.getDistribution(), true);
			String creator = creatorDetails.getDisplayName(); 
			// Only a reviewer acting on an anonymous review is hidden. Any other actor keeps their
			// display name in the subject.
			if(isAnonymous && creatorDetails.getKey().equals(dUser.getReviewer().getUsername())) {
				creator = i18n.getText("upraise.anonymous.text");
			}
			// The subject is built from the label key plus ".360", with the creator as its
			// argument. The creator-less copy fills the same slot with an empty string and goes
			// only to the template.
			subject = i18n.getText(mailActionEnum.getActionLabel() + ".360", creator);
			subjectWithoutCreator = i18n.getText(mailActionEnum.getActionLabel() + ".360", "");
		}else {
			subject = i18n.getText(mailActionEnum.getActionLabel(), creatorDetails.getDisplayName());
			subjectWithoutCreator = i18n.getText(mailActionEnum.getActionLabel(), "");
		}
		StringWriter bodyWriter = new StringWriter();
		Map<String, Object> bodyContext = new HashMap<String, Object>();
		bodyContext.put("creatorDetails",creatorDetails);
		bodyContext.put("creatorDesignation",creatorDesignation);
		bodyContext.put("baseUrl", baseUrl);
		bodyContext.put("isAnonymous", isAnonymous);
		bodyContext.put("defaultAvatarUrl", avatarDefaultUrl);
		bodyContext.put("avatarBaseUrl", avatarSourceUrl);
		bodyContext.put("dUser",dUser);
		bodyContext.put("distribution",dUser.getDistribution());
		bodyContext.put("isSharedToMail",isSharedToMail);
		bodyContext.put("subjectWithoutCreator",subjectWithoutCreator);
		bodyContext.put("distributionUserStatusEnumMap", DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_DRAFT.getEnumMap());
		// A render failure is logged and ends the call before any message is built, so a partial
		// or empty body is never sent.
		try {
			templateRenderer.render("/templates/upraise/mail/form_action_mail_body.vm", bodyContext, bodyWriter);
		} catch (IOException e) {
			log.error("Error rendering mail body", e);
			return;
		}
		EmailMessage emailMessage =  new EmailMessage();
		// The sender is the actor's key. The single recipient below is the receiver's key, held in
		// a set.
		emailMessage.setFrom(loggedInUser.getKey());
		emailMessage.setEmailType(Constants.EMAIL_TYPE_REVIEW_FORM_NOTIFICATIONS); 
		Set<String> toUser = new HashSet<>();
		toUser.add(receiverDetails.getKey());
		emailMessage.setTo(toUser);
		emailMessage.setSubject(subject);
		emailMessage.setBody(bodyWriter.toString());
		MailSender sender = new MailSender();
		sender.sendEmail(emailMessage);		
	}
	
	/**
	 * Mails either a share notice or an assignment notice for a form. A non-null shareTo makes
	 * that user the receiver and selects the shared wording. With shareTo null, the distribution
	 * user's assignee is mailed with the assigned wording. Like the action mail, it stops when the
	 * receiver is the actor or when the body fails to render.
	 */
	@Override
	public void sendFormNotificationMail(DistributionUser dUser, ApplicationUser loggedInUser, User shareTo) {
		UserService userService = StaticAccessor.getUserService();		
		I18nResolver i18n = StaticAccessor.getI18n();
		TemplateRenderer templateRenderer = StaticAccessor.getTemplateRenderer();
		boolean isSharedToMail = false;
		UserDetails receiverDetails = null;
		// isSharedToMail is set in the same branch that picks the receiver. Because the subject
		// below is chosen from this flag, the template and the subject agree on share versus
		// assign.
		if(shareTo != null) { 
			receiverDetails = userService.findJiraUser(loggedInUser, shareTo.getUsername());
			isSharedToMail = true;
		}	else {
			receiverDetails = userService.findJiraUser(loggedInUser, dUser.getAssignedTo().getUsername());
		}
		UserDetails creatorDetails = userService.findJiraUser(loggedInUser, loggedInUser.getKey());
		if(receiverDetails.getKey().equals(creatorDetails.getKey())) {
			return;
		}
		String baseUrl = ComponentAccessor.getApplicationProperties().getString(APKeys.JIRA_BASEURL);
		int mediumSize = Avatar.Size.MEDIUM.getPixels();		
		String avatarSourceUrl = creatorDetails.getAvatarUrls().get(mediumSize+"x"+mediumSize);
		Designation creatorDesignation = new Designation();		
		// If no User record is found, the designation stays the empty one created above.
		User creatorUser = userService.findByUsername(null, loggedInUser.getKey());
		if(creatorUser != null) {
			creatorDesignation = creatorUser.getDesignation();
		}
		StringWriter bodyWriter = new StringWriter();
		Map<String, Object> bodyContext = new HashMap<String, Object>();
		bodyContext.put("creatorDetails",creatorDetails);
		bodyContext.put("creatorDesignation",creatorDesignation);
		bodyContext.put("baseUrl", baseUrl);
		bodyContext.put("avatarBaseUrl", avatarSourceUrl);
		bodyContext.put("dUser",dUser);
		bodyContext.put("distribution",dUser.getDistribution());
		bodyContext.put("isSharedToMail",isSharedToMail);
		String subject = "";
		if(isSharedToMail) {
			subject = i18n.getText("upraise.shared.form.subject", creatorDetails.getDisplayName());
		}else {
			subject = i18n.getText("upraise.assigned.form.subject", creatorDetails.getDisplayName());
		}
		try {
			templateRenderer.render("/templates/upraise/mail/form_notification_mail_body.vm", bodyContext, bodyWriter);
		} catch (IOException e) {
			log.error("Error rendering mail body", e);
			return;
		}
		EmailMessage emailMessage =  new EmailMessage();
		emailMessage.setFrom(loggedInUser.getKey());
		emailMessage.setEmailType(Constants.EMAIL_TYPE_REVIEW_FORM_NOTIFICATIONS); 
		Set<String> toUser = new HashSet<>();
		toUser.add(receiverDetails.getKey());
		emailMessage.setTo(toUser);
		emailMessage.setSubject(subject);
		emailMessage.setBody(bodyWriter.toString());
		MailSender sender = new MailSender();
		sender.sendEmail(emailMessage);		
	}
	
	/**
	 * Reminds the distribution user's reviewer about a form. It reuses the notification template
	 * with isReminderMail true and isSharedToMail false.
	 */
	@Override
	public void sendFormReminderMail(DistributionUser dUser, ApplicationUser loggedInUser) {
		UserService userService = StaticAccessor.getUserService();		
		I18nResolver i18n = StaticAccessor.getI18n();
		TemplateRenderer templateRenderer = StaticAccessor.getTemplateRenderer();
		
		UserDetails receiverDetails = null;
		// The recipient here is the reviewer, not the assignee that the assignment mail uses.
		receiverDetails = userService.findJiraUser(loggedInUser, dUser.getReviewer().getUsername());
		
		UserDetails creatorDetails = userService.findJiraUser(loggedInUser, loggedInUser.getKey());
		if(receiverDetails.getKey().equals(creatorDetails.getKey())) {
			return;
		}
		String baseUrl = ComponentAccessor.getApplicationProperties().getString(APKeys.JIRA_BASEURL);
		int mediumSize = Avatar.Size.MEDIUM.getPixels();		
		String avatarSourceUrl = creatorDetails.getAvatarUrls().get(mediumSize+"x"+mediumSize);
		Designation creatorDesignation = new Designation();		
		User creatorUser = userService.findByUsername(null, loggedInUser.getKey());
		if(creatorUser != null) {
			creatorDesignation = creatorUser.getDesignation();
		}
		StringWriter bodyWriter = new StringWriter();
		Map<String, Object> bodyContext = new HashMap<String, Object>();
		bodyContext.put("creatorDetails",creatorDetails);
		bodyContext.put("creatorDesignation",creatorDesignation);
		bodyContext.put("baseUrl", baseUrl);
		bodyContext.put("avatarBaseUrl", avatarSourceUrl);
		bodyContext.put("dUser",dUser);
		bodyContext.put("distribution",dUser.getDistribution());
		bodyContext.put("isSharedToMail",false);
		bodyContext.put("isReminderMail",true);
		// The subject is the reminder text, then ": ", then the full assigned-form subject. A
		// reminder therefore reads as the assignment subject with a prefix.
		String subject = i18n.getText("upraise.reminder.text") + ": " + i18n.getText("upraise.assigned.form.subject", creatorDetails.getDisplayName());
		try {
			templateRenderer.render("/templates/upraise/mail/form_notification_mail_body.vm", bodyContext, bodyWriter);
		} catch (IOException e) {
			log.error("Error rendering mail body", e);
			return;
		}
		EmailMessage emailMessage =  new EmailMessage();
		emailMessage.setFrom(loggedInUser.getKey());
		emailMessage.setEmailType(Constants.EMAIL_TYPE_REVIEW_FORM_NOTIFICATIONS); 
		Set<String> toUser = new HashSet<>();
		toUser.add(receiverDetails.getKey());
		emailMessage.setTo(toUser);
		emailMessage.setSubject(subject);
		emailMessage.setBody(bodyWriter.toString());
		MailSender sender = new MailSender();
		sender.sendEmail(emailMessage);		
	}
	
	/**
	 * Tells the logged-in user that distributing a form failed, and puts the error stack text in
	 * the body. No sender is set and there is no self-check, because the actor is the one being
	 * told.
	 */
	@Override
	public void sendDistributionFailedMail(Distribution distribution, DistributionUser du, ApplicationUser loggedInUser, String errorStack) {
		I18nResolver i18n = StaticAccessor.getI18n();
		TemplateRenderer templateRenderer = StaticAccessor.getTemplateRenderer();
		String baseUrl = ComponentAccessor.getApplicationProperties().getString(APKeys.JIRA_BASEURL);
		StringWriter bodyWriter = new StringWriter();
		Map<String, Object> bodyContext = new HashMap<String, Object>();
		bodyContext.put("baseUrl", baseUrl);
		bodyContext.put("dUser",du);
		bodyContext.put("distribution",distribution);
		bodyContext.put("errorStack",errorStack);
		// The title is the subject's only argument, so the distribution passed in must be
		// non-null.
		String subject = i18n.getText("upraise.distribute.forms.failed.notification.subject", distribution.getTitle());
		try {
			templateRenderer.render("/templates/upraise/mail/form_notification_dist_failed_body.vm", bodyContext, bodyWriter);
		} catch (IOException e) {
			log.error("Error rendering mail body", e);
			return;
		}
		EmailMessage emailMessage =  new EmailMessage();
		emailMessage.setEmailType(Constants.EMAIL_TYPE_REVIEW_FORM_NOTIFICATIONS); 
		Set<String> toUser = new HashSet<>();
		toUser.add(loggedInUser.getKey());
		emailMessage.setTo(toUser);
		emailMessage.setSubject(subject);
		emailMessage.setBody(bodyWriter.toString());
		MailSender sender = new MailSender();
		sender.sendEmail(emailMessage);
	}
	
	/**
	 * Mails an objective's watchers that it is ready for grading or ready to close. Watchers
	 * matching the owner get one mail addressed To. Every other watcher gets a second, Bcc-only
	 * mail with the shared-with-you wording. Any exception, including a render failure, is logged
	 * and ends the call, so if the first mail fails the second is never sent.
	 */
	@Override
	public void sendObjReadyForGradingMail(Objective objective) {
		try {
			EmailMessage emailMessage =  new EmailMessage();
			emailMessage.setEmailType(Constants.EMAIL_TYPE_OBJECTIVE_NOTIFICATIONS);
			
			// get all watchers for the objective
			Set<String> allAssignedUserKeys = new HashSet<String>();
			Set<String> allSharedUserKeys = new HashSet<String>();		
			WatcherService watcherService = StaticAccessor.getWatcherService();
			List<Watcher> allWatchers = watcherService.getAllWatcherForEntity(objective.getID(), 1);
			// Watchers are split by username. A watcher whose username equals objective.getOwner()
			// goes into the assigned set, and all others go into the shared set. Watchers without
			// a user are skipped. The sets remove duplicates.
			for(Watcher watcher : allWatchers) {
				if(watcher.getUser() == null) {
					continue;
				}
				if(watcher.getUser().getUsername().equals(objective.getOwner())) {
					allAssignedUserKeys.add(watcher.getUser().getUsername());
				}else {
					allSharedUserKeys.add(watcher.getUser().getUsername());
				}
			}						
			
			I18nResolver i18n = StaticAccessor.getI18n();
			TemplateRenderer templateRenderer = StaticAccessor.getTemplateRenderer();	
			UserService userService = StaticAccessor.getUserService();
			SettingsService settingsService = StaticAccessor.getSettingsService();
			String baseUrl = ComponentAccessor.getApplicationProperties().getString(APKeys.JIRA_BASEURL);
			String objectiveType = "";
			String redirectTo = "";
			String ownerLabel = i18n.getText("upraise.owner.text");
			
			// Type 3 reads the individual name setting, 2 the team name setting, and 1 the company
			// name setting. Any other type leaves objectiveType and redirectTo empty.
			if(objective.getType().intValue() == 3) {
				objectiveType = settingsService.get("OKR_TYPE_INDIVIDUAL_NAME");
				redirectTo = "Individual";
			} else if(objective.getType().intValue() == 2) {
				objectiveType = settingsService.get("OKR_TYPE_TEAM_NAME");							
				// Boolean.valueOf reads the setting as true only for "true", in any case. When it
				// is true and the team has a level, the level's name replaces the generic team
				// label.
				boolean teamTypeAsObjLevelEnebled = Boolean.valueOf(settingsService.get("TEAM_TYPE_AS_OBJ_LEVEL_ENABLED"));
				if(teamTypeAsObjLevelEnebled && objective.getTeam() != null && objective.getTeam().getLevel() != null) {
					objectiveType = objective.getTeam().getLevel().getName();
				}
				redirectTo = "Team";
			} else if(objective.getType().intValue() == 1) {
				objectiveType = settingsService.get("OKR_TYPE_COMPANY_NAME");
				redirectTo = "Company";
			}
			
			ApplicationUser loggedInUser = null;
			// The owner lookup passes no acting user.
			UserDetails ownerDetails = userService.findJiraUser(loggedInUser, objective.getOwner());				
			MailSender sender = new MailSender();
			StringWriter assignedbodyWriter = new StringWriter();
			StringWriter sharedbodyWriter = new StringWriter();
			Map<String, Object> bodyContext = new HashMap<String, Object>();
			// Replaces the objective's message with the result of decryptTaggedUsersFromMessage.
			// The change is made on the caller's object.
			objective.setMessage(userService.decryptTaggedUsersFromMessage(objective.getMessage()));
			bodyContext.put("objective",objective);
			bodyContext.put("baseUrl", baseUrl);
			bodyContext.put("objectiveType",objectiveType);
			bodyContext.put("redirectTo",redirectTo);
			bodyContext.put("ownerLabel",ownerLabel);

			// Non-empty grading settings on the objective make its own grading type win. Otherwise
			// the cycle's grading type is used, so the objective must then have a cycle. Below,
			// grading type 3 selects the ready-to-close wording and any other value the
			// ready-for-grading wording, for both mails.
			Integer gradingType = null;
			if(objective.getGradingSettings() != null && objective.getGradingSettings().length() >0)
				gradingType = objective.getGradingType();
			else {
				gradingType = objective.getObjectiveCycle().getGradingType();
			}
			
			// For Assigned To
			String subject = gradingType != 3 ? i18n.getText("upraise.is.ready.for.grading", objectiveType, i18n.getText("upraise.okr.assigned.to.you")) : 
				i18n.getText("upraise.is.ready.to.close", objectiveType, i18n.getText("upraise.okr.assigned.to.you"));
			bodyContext.remove("subject");
			bodyContext.put("subject", subject);
			bodyContext.put("ownerDetails",ownerDetails);
			// Each mail renders into its own writer, so the shared body never contains the text of
			// the assigned body.
			templateRenderer.render("/templates/upraise/mail/objective_mail_common_body.vm", bodyContext, assignedbodyWriter);
			emailMessage.setTo(allAssignedUserKeys);
			emailMessage.setBcc(null);
			emailMessage.setSubject(subject);
			emailMessage.setBody(assignedbodyWriter.toString());
			sender.sendEmail(emailMessage);		
			
			// For Shared To
			subject = gradingType != 3 ? i18n.getText("upraise.is.ready.for.grading", objectiveType, i18n.getText("upraise.okr.shared.with.you")) : 
				i18n.getText("upraise.is.ready.to.close", objectiveType, i18n.getText("upraise.okr.shared.with.you"));			
			// Only the subject changes for the second render. ownerDetails and the other entries
			// carry over from the first.
			bodyContext.put("subject", subject);
			templateRenderer.render("/templates/upraise/mail/objective_mail_common_body.vm", bodyContext, sharedbodyWriter);
			// The same EmailMessage is reused, so To is cleared before the shared keys go into
			// Bcc. Without this step, the owner would also receive the shared mail.
			emailMessage.setTo(null);
			emailMessage.setBcc(allSharedUserKeys);
			emailMessage.setSubject(subject);
			emailMessage.setBody(sharedbodyWriter.toString());
			sender.sendEmail(emailMessage);	
		} catch(Exception ex) {
			log.error("Exception while sending " + "Objective ready for grading email", ex);
		}
	}
	
	/**
	 * Bcc-mails all HR admins that an objective cycle changed status. The status decides the
	 * subject and the two body lines. Exceptions are logged, not thrown.
	 */
	@Override
	public void sendObjCycleStatusUpdateMail(ObjectiveCycle objectiveCycle) {
		try {
			EmailMessage emailMessage =  new EmailMessage();
			emailMessage.setEmailType(Constants.EMAIL_TYPE_OBJECTIVE_NOTIFICATIONS);
			
			// get all HR admins			
			Set<String> allHRUserKeys = new HashSet<String>();
			UserService userService = StaticAccessor.getUserService();
			List<User> admins = userService.findHRAdmins(null);
			// Admin usernames are collected as recipient keys in a set, so a repeated admin is
			// mailed once.
			for(User admin : admins) {
				allHRUserKeys.add(admin.getUsername());
			}		
			
			I18nResolver i18n = StaticAccessor.getI18n();
			TemplateRenderer templateRenderer = StaticAccessor.getTemplateRenderer();			
			String baseUrl = ComponentAccessor.getApplicationProperties().getString(APKeys.JIRA_BASEURL);			
						
			MailSender sender = new MailSender();
			StringWriter bodyWriter = new StringWriter();
			Map<String, Object> bodyContext = new HashMap<String, Object>();
			
			bodyContext.put("objectiveCycle",objectiveCycle);
			bodyContext.put("baseUrl", baseUrl);
			
			String subject = "";
			String bodyMsg1 = "";
			String bodyMsg2 = "";
			
			// Status 1 reports scheduled to active, with the start date label. Status 0 reports
			// active to pending review, and 5 reports active to ready to close, both with the end
			// date label. Any other status leaves the subject and both lines empty, and the mail
			// still goes out.
			if(objectiveCycle.getStatus().equals(1)) {		
				subject = i18n.getText("upraise.cycle.status.update.msg", objectiveCycle.getTitle(), i18n.getText("upraise.cycle.scheduled.text"), i18n.getText("upraise.cycle.active.text"));
				bodyMsg1 = i18n.getText("upraise.cycle.status.update.mail.body.1", objectiveCycle.getTitle(), i18n.getText("upraise.cycle.scheduled.text"), i18n.getText("upraise.cycle.active.text"));
				bodyMsg2 = i18n.getText("upraise.cycle.status.update.mail.body.2", i18n.getText("upraise.start.date"));
			}else if(objectiveCycle.getStatus().equals(0)) {	
				subject = i18n.getText("upraise.cycle.status.update.msg", objectiveCycle.getTitle(), i18n.getText("upraise.cycle.active.text"), i18n.getText("upraise.cycle.pending.review.text"));
				bodyMsg1 = i18n.getText("upraise.cycle.status.update.mail.body.1", objectiveCycle.getTitle(), i18n.getText("upraise.cycle.active.text"), i18n.getText("upraise.cycle.pending.review.text"));
				bodyMsg2 = i18n.getText("upraise.cycle.status.update.mail.body.2", i18n.getText("upraise.end.date"));
			}else if(objectiveCycle.getStatus().equals(5)) {	
				subject = i18n.getText("upraise.cycle.status.update.msg", objectiveCycle.getTitle(), i18n.getText("upraise.cycle.active.text"), i18n.getText("upraise.cycle.ready.to.close.text"));
				bodyMsg1 = i18n.getText("upraise.cycle.status.update.mail.body.1", objectiveCycle.getTitle(), i18n.getText("upraise.cycle.active.text"), i18n.getText("upraise.cycle.ready.to.close.text"));
				bodyMsg2 = i18n.getText("upraise.cycle.status.update.mail.body.2", i18n.getText("upraise.end.date"));
			}
			
			bodyContext.put("subject",subject);
			bodyContext.put("bodyMsg1",bodyMsg1);
			bodyContext.put("bodyMsg2",bodyMsg2);
			
			templateRenderer.render("/templates/upraise/mail/objective_cycle_mails_template.vm", bodyContext, bodyWriter);
			
			// To is null and all admins sit in Bcc, so no admin is listed to the others.
			emailMessage.setTo(null);
			emailMessage.setBcc(allHRUserKeys);
			emailMessage.setSubject(subject);
			emailMessage.setBody(bodyWriter.toString());
			sender.sendEmail(emailMessage);		
		} catch(Exception ex) {
			log.error("Exception while sending " + "Objective Cycle status update email", ex);
		}
	}
	
	/**
	 * Bcc-mails all HR admins a reminder about an objective cycle. When doneGrading is true it
	 * uses the ".2" subject and body keys, and when false the ".1" keys. Only bodyMsg1 is set, and
	 * errors are logged rather than thrown.
	 */
	@Override
	public void sendObjCycleReminderMail(ObjectiveCycle objectiveCycle, boolean doneGrading){
		try {
			EmailMessage emailMessage =  new EmailMessage();
			emailMessage.setEmailType(Constants.EMAIL_TYPE_OBJECTIVE_NOTIFICATIONS);
			
			// get all HR admins			
			Set<String> allHRUserKeys = new HashSet<String>();
			UserService userService = StaticAccessor.getUserService();
			List<User> admins = userService.findHRAdmins(null);
			for(User admin : admins) {
				allHRUserKeys.add(admin.getUsername());
			}		
			
			I18nResolver i18n = StaticAccessor.getI18n();
			TemplateRenderer templateRenderer = StaticAccessor.getTemplateRenderer();			
			String baseUrl = ComponentAccessor.getApplicationProperties().getString(APKeys.JIRA_BASEURL);			
						
			MailSender sender = new MailSender();
			StringWriter bodyWriter = new StringWriter();
			Map<String, Object> bodyContext = new HashMap<String, Object>();
			
			bodyContext.put("objectiveCycle",objectiveCycle);
			bodyContext.put("baseUrl", baseUrl);
			
			String subject = "";
			String bodyMsg1 = "";

			if(doneGrading) {	
				subject = i18n.getText("upraise.cycle.reminder.mail.sub.2", objectiveCycle.getTitle());
				bodyMsg1 = i18n.getText("upraise.cycle.reminder.mail.body.2", objectiveCycle.getTitle());				
			} else {		
				subject = i18n.getText("upraise.cycle.reminder.mail.sub.1", objectiveCycle.getTitle());
				bodyMsg1 = i18n.getText("upraise.cycle.reminder.mail.body.1", objectiveCycle.getTitle());
			}
			
			bodyContext.put("subject",subject);
			bodyContext.put("bodyMsg1",bodyMsg1);
			
			templateRenderer.render("/templates/upraise/mail/objective_cycle_mails_template.vm", bodyContext, bodyWriter);
			
			emailMessage.setTo(null);
			emailMessage.setBcc(allHRUserKeys);
			emailMessage.setSubject(subject);
			emailMessage.setBody(bodyWriter.toString());
			sender.sendEmail(emailMessage);		
		} catch(Exception ex) {
			log.error("Exception while sending " + "Objective Cycle redy to close reminder email", ex);
		}
	}

	/**
	 * Mails only the objective's owner about its due date. The subject combines the type label
	 * with objective.getDueDateFormatted(). Type labels follow the same 3, 2, 1 mapping as the
	 * grading mail, and any exception is logged.
	 */
	@Override
	public void sendObjDueDateReminderMail(Objective objective) {
		try {
			EmailMessage emailMessage =  new EmailMessage();
			emailMessage.setEmailType(Constants.EMAIL_TYPE_OBJECTIVE_NOTIFICATIONS);
			
			// get Owner
			Set<String> allAssignedUserKeys = new HashSet<String>();
			allAssignedUserKeys.add(objective.getOwner());
			
			I18nResolver i18n = StaticAccessor.getI18n();
			TemplateRenderer templateRenderer = StaticAccessor.getTemplateRenderer();	
			UserService userService = StaticAccessor.getUserService();
			SettingsService settingsService = StaticAccessor.getSettingsService();
			String baseUrl = ComponentAccessor.getApplicationProperties().getString(APKeys.JIRA_BASEURL);
			String objectiveType = "";
			String redirectTo = "";
			String ownerLabel = i18n.getText("upraise.owner.text");
			
			if(objective.getType().intValue() == 3) {
				objectiveType = settingsService.get("OKR_TYPE_INDIVIDUAL_NAME");
				redirectTo = "Individual";
			} else if(objective.getType().intValue() == 2) {
				objectiveType = settingsService.get("OKR_TYPE_TEAM_NAME");							
				boolean teamTypeAsObjLevelEnebled = Boolean.valueOf(settingsService.get("TEAM_TYPE_AS_OBJ_LEVEL_ENABLED"));
				if(teamTypeAsObjLevelEnebled && objective.getTeam() != null && objective.getTeam().getLevel() != null) {
					objectiveType = objective.getTeam().getLevel().getName();
				}
				redirectTo = "Team";
			} else if(objective.getType().intValue() == 1) {
				objectiveType = settingsService.get("OKR_TYPE_COMPANY_NAME");
				redirectTo = "Company";
			}	

			ApplicationUser loggedInUser = null;
			UserDetails ownerDetails = userService.findJiraUser(loggedInUser, objective.getOwner());				
			MailSender sender = new MailSender();
			StringWriter assignedbodyWriter = new StringWriter();
			Map<String, Object> bodyContext = new HashMap<String, Object>();
			// The message is replaced on the caller's objective here too, as in the grading mail.
			objective.setMessage(userService.decryptTaggedUsersFromMessage(objective.getMessage()));
			bodyContext.put("objective",objective);
			bodyContext.put("baseUrl", baseUrl);
			bodyContext.put("objectiveType",objectiveType);
			bodyContext.put("redirectTo",redirectTo);
			bodyContext.put("ownerLabel",ownerLabel);
			
			// For Assigned To
			String subject = i18n.getText("upraise.objective.due.on", objectiveType, objective.getDueDateFormatted());
			bodyContext.remove("subject");
			bodyContext.put("subject", subject);
			bodyContext.put("ownerDetails",ownerDetails);
			templateRenderer.render("/templates/upraise/mail/objective_mail_common_body.vm", bodyContext, assignedbodyWriter);
			// The owner's username is the only To entry, and Bcc is left empty.
			emailMessage.setTo(allAssignedUserKeys);
			emailMessage.setBcc(null);
			emailMessage.setSubject(subject);
			emailMessage.setBody(assignedbodyWriter.toString());
			sender.sendEmail(emailMessage);
		} catch(Exception ex) {
			log.error("Exception while sending " + "Objective DueDate Reminder email", ex);
		}
	}
	
	/**
	 * Reports an HR data sync result to all HR admins by Bcc, for either user data or team data.
	 * The result JSON supplies the status, file names, error messages and stack trace. The exact
	 * status "success" selects the success wording; any other status, or none, selects the failure
	 * wording. Exceptions from JSON access or rendering are logged and swallowed.
	 */
	@Override
	public void sendHrmsSyncMail(JSONObject result, boolean isUserData) {
		try {
			EmailMessage emailMessage =  new EmailMessage();
			emailMessage.setEmailType(5);
			
			// get all HR admins			
			Set<String> allHRUserKeys = new HashSet<String>();
			UserService userService = StaticAccessor.getUserService();
			List<User> admins = userService.findHRAdmins(null);
			for(User admin : admins) {
				allHRUserKeys.add(admin.getUsername());
			}		
			
			I18nResolver i18n = StaticAccessor.getI18n();
			TemplateRenderer templateRenderer = StaticAccessor.getTemplateRenderer();
			String baseUrl = ComponentAccessor.getApplicationProperties().getString(APKeys.JIRA_BASEURL);
			MailSender sender = new MailSender();
			StringWriter bodyWriter = new StringWriter();
			Map<String, Object> bodyContext = new HashMap<String, Object>();
			
			bodyContext.put("result",result);
			bodyContext.put("baseUrl", baseUrl);
			
			String subject = "";
			String bodyMsg1 = "";
			String bodyMsg2 = "";
			String bodyMsg3 = "";
			String errorMessages = "";
			String stackTrace = "";
			// The plural wording needs user data with both ipJson and ipExcel present. Team data
			// always reads "file" and "name".
			String fileText = result.has("ipJson") && result.has("ipExcel") && isUserData ? "files" : "file"; 
			String nameText = result.has("ipJson") && result.has("ipExcel") && isUserData ? "names" : "name";
			// For team data, an ipTeamJson of "t.json" gives "'t.json'". For user data this value
			// is overwritten below.
			String fileNames = result.has("ipTeamJson") ? "'" + result.getString("ipTeamJson") + "'" : "";
			if(isUserData) {
				// With ipJson "a.json" and ipExcel "b.xlsx" the result is "'a.json' and 'b.xlsx'".
				// With only ipExcel it is "'b.xlsx'", and with neither it is an empty string.
				fileNames = result.has("ipJson") ? "'" + result.getString("ipJson") + "'" : "";
				fileNames = fileNames + (StringUtils.isNotBlank(fileNames) && result.has("ipExcel") ? " and '" + result.getString("ipExcel") + "'" 
							: (result.has("ipExcel") ? "'" + result.getString("ipExcel") + "'" : ""));
			}
			if(result.has("status") && "success".equals(result.get("status"))){
				SettingsService settingsService = StaticAccessor.getSettingsService();
				String upraiseAccessStr = settingsService.get("UPRAISE_ACCESS");
				// A missing or non-numeric UPRAISE_ACCESS setting parses to 0. bodyMsg3 is set
				// only when the value equals one of the two access constants, and stays empty
				// otherwise.
				int upraiseAccess = NumberUtils.toInt(upraiseAccessStr, 0);	
				if(isUserData) {
					// capitalize upper-cases only the first letter, so "files 'a.json' and
					// 'b.xlsx'" becomes "Files 'a.json' and 'b.xlsx'".
					subject = i18n.getText("upraise.user.hrms.sync.mail.subject", StringUtils.capitalize(fileText) + " " + fileNames);
	                bodyMsg1 = i18n.getText("upraise.user.hrms.sync.mail.body1",fileText);
				}else {
					subject = i18n.getText("upraise.teams.hrms.sync.mail.subject", StringUtils.capitalize(fileText) + " " + fileNames);
	                bodyMsg1 = i18n.getText("upraise.teams.hrms.sync.mail.body1",fileText);
				}
                bodyMsg2 = i18n.getText("upraise.hrms.sync.mail.body2",fileText,nameText);
                if(upraiseAccess == Constants.UPRAISE_ACCESS_ALL) {
                	bodyMsg3 = i18n.getText("upraise.hrms.sync.mail.body.access.all");
                }else if(upraiseAccess == Constants.UPRAISE_ACCESS_GROUPS) {
                	bodyMsg3 = i18n.getText("upraise.hrms.sync.mail.body.access.groups");
                }
            }else{
            	
            	// On failure, the reported name comes from ipErrFile. It replaces the input file
            	// names worked out above, and is empty when ipErrFile is absent.
            	fileNames = result.has("ipErrFile")  ? "'" + result.getString("ipErrFile") + "'" : "";
            	if(result.has("errorMessages")) {
	            	JSONArray errors = (JSONArray) result.get("errorMessages");
	            	if(errors != null) {
		            	// Only the first entry of errorMessages reaches the template, under the
		            	// key errorMessages.
		            	errorMessages = (String) errors.get(0);
		                bodyContext.put("errorMessages",errorMessages);
	            	}
            	}
            	
            	if(result.has("stackTrace")) {
	                stackTrace = (String) result.get("stackTrace");
	                bodyContext.put("stackTrace",stackTrace);
            	}
                
                // The date is formatted as yyyy-MM-dd and the dashes are removed, which gives an
                // eight-digit yyyyMMdd suffix.
                String dateSuffix = DateFormatter.format(new Date(), "yyyy-MM-dd");
				dateSuffix = dateSuffix.replace("-", "");
				
				// Without ipErrFile, the subject names "UsersData" plus that suffix plus ".json".
				// This happens for team syncs as well as user syncs.
				fileNames = StringUtils.isBlank(fileNames) ? "UsersData"+dateSuffix+".json" : fileNames;
				if(isUserData) {
					// Unlike the success subject, fileText is not capitalized here.
					subject = i18n.getText("upraise.user.hrms.sync.failed.mail.subject",fileText + " " + fileNames);
	                bodyMsg1 = i18n.getText("upraise.user.hrms.sync.failed.mail.body",fileText);
				}else {
					subject = i18n.getText("upraise.teams.hrms.sync.failed.mail.subject",fileText + " " + fileNames);
	                bodyMsg1 = i18n.getText("upraise.teams.hrms.sync.failed.mail.body",fileText);
				}
                bodyMsg2 = i18n.getText("upraise.hrms.sync.mail.body2",fileText,nameText);
            }
            
            // bodyMsg3 stays empty on failure. isUserData lets the template tell user syncs from
            // team syncs.
            bodyContext.put("subject",subject);
            bodyContext.put("bodyMsg1",bodyMsg1);
            bodyContext.put("bodyMsg2",bodyMsg2);
            bodyContext.put("bodyMsg3",bodyMsg3);
            bodyContext.put("isUserData",isUserData);
            
            templateRenderer.render("/templates/upraise/mail/hrms_sync_mail_template.vm", bodyContext, bodyWriter);
			
			// All HR admins go in Bcc with no To, as in the cycle mails.
			emailMessage.setTo(null);
			emailMessage.setBcc(allHRUserKeys);
			emailMessage.setSubject(subject);
			emailMessage.setBody(bodyWriter.toString());
			sender.sendEmail(emailMessage);		
		} catch(Exception ex) {
			log.error("Exception while sending " + "Hrms sync status email", ex);
		}
	}
}

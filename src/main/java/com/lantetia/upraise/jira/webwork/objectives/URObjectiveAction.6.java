/*
 * Handles a JSON request that soft-deletes a key result from an objective, and builds and sends
 * the notification mails for objectives and key results. doDeleteObjectiveKeyResult checks the
 * licence, the objective, the caller's permission and any feedback association, in that order,
 * before marking the key result deleted and saving the objective with the new modifier. It then
 * calls sendKeyResultActionMail, which gathers recipients from watchers into an assigned set and a
 * shared set and calls sendOKRMail once per set with the same EmailMessage. Every mail method
 * resolves the modifier's details, maps the objective type code to a display label, fills a
 * Velocity-style context map, renders a template and hands the message to a new MailSender.
 */
package com.lantetia.upraise.jira.webwork.objectives;

import com.lantetia.email.EmailMessage;
import com.lantetia.email.MailSender;
import com.lantetia.upraise.jira.license.LicenseChecker;
import com.lantetia.upraise.models.common.ActionsEnum;
import com.lantetia.upraise.models.common.Watcher;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveKeyResult;
import com.lantetia.upraise.models.objectives.ObjectiveLink;
import com.lantetia.upraise.models.user.Designation;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.common.WatcherService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.vos.UserDetails;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class URObjectiveAction extends ObjectiveBaseAction {

	private static final Logger log = LoggerFactory.getLogger(URObjectiveAction.class);

	private final ObjectiveService objectiveService;

	private final TemplateRenderer templateRenderer;
	private final UserService userService;
	private final LicenseChecker licenseChecker;
	private final I18nResolver i18n;
	private final IssueManager issueManager;
	private final WatcherService watcherService;

	/**
	 * Holds the objective loaded by doDeleteObjectiveKeyResult across its steps;
	 * sendKeyResultActionMail declares a local of the same name that shadows this field.
	 */
	private Objective objective;

	
	/**
	 * Mails the assigned recipients already set on emailMessage about an objective change. The
	 * three flags choose the subject: edit wins over delete, delete over reopen, and with none set
	 * the plain "assigned" subject is used. Calling this changes the passed objective, because its
	 * message is replaced with the decrypted form before rendering.
	 */
	private void sendObjectiveAssignedMail(EmailMessage emailMessage, Objective created, boolean isEditObjective, boolean isDeleteObjective, boolean isReopenObjective) throws RenderingException, IOException {
		ApplicationUser creator;
		UserDetails creatorDetails;
		String avatarSourceUrl = "";
		// A "System" modifier has no Jira user, so its details are built by hand with the
		// localised system name, and avatarSourceUrl stays empty.
		if ("System".equals(created.getModifiedBy())) {
			creatorDetails = new UserDetails(created.getModifiedBy(), "System", "", null, i18n.getText("upraise.system.text"), true, null, false);
		} else {
			creator = getUserManager().getUserByKey(created.getModifiedBy());
			creatorDetails = userService.findJiraUser(creator, creator.getKey());
			final int mediumSize = Avatar.Size.MEDIUM.getPixels();
			// Avatar URLs are keyed by "<size>x<size>"; a medium size of 48 pixels, for instance,
			// would give the key "48x48".
			avatarSourceUrl = (String) creatorDetails.getAvatarUrls().get(mediumSize + "x" + mediumSize);
		}
		String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
		// Defaults to an empty Designation so the template always gets a value, even when the
		// modifier has no Upraise user record.
		Designation creatorDesignation = new Designation();
		if (null != userService.findByUsername(null, created.getModifiedBy())) {
			User creatorUser = userService.findByUsername(null, created.getModifiedBy());
			creatorDesignation = creatorUser.getDesignation();
		}
		
		// objective types: 3 individual, 2 team, 1 company
		String objectiveType = "";
		// redirectTo stays empty, like objectiveType, when the type code is not 1, 2 or 3.
		String redirectTo = "";
		if (created.getType().intValue() == 3) {
			objectiveType = getOkrTypeIndividualName();
			redirectTo = "Individual";
		} else if (created.getType().intValue() == 2) {
			objectiveType = getOkrTypeTeamName();
			// With team-type-as-level turned on, a team objective whose team has a level shows
			// that level's name, so a level named "Department" gives the label "Department";
			// without a team or level it keeps the generic team name.
			if (isTeamTypeAsObjLevelEnabled() && created.getTeam() != null && created.getTeam().getLevel() != null) {
				objectiveType = created.getTeam().getLevel().getName();
			}
			redirectTo = "Team";
		} else if (created.getType().intValue() == 1) {
			objectiveType = getOkrTypeCompanyName();
			redirectTo = "Company";
		}
		
		//decrypt tagged users msg
		created.setMessage(userService.decryptTaggedUsersFromMessage(created.getMessage()));
		
		StringWriter bodyWriter = new StringWriter();
		Map<String, Object> bodyContext = new HashMap<>();
		bodyContext.put("creatorDetails", creatorDetails);
		bodyContext.put("creatorDesignation", creatorDesignation);
		bodyContext.put("objective", created);
		bodyContext.put("baseUrl", baseUrl);
		bodyContext.put("avatarBaseUrl", avatarSourceUrl);
		bodyContext.put("isEditObjective", isEditObjective);
		bodyContext.put("isDeleteObjective", isDeleteObjective);
		bodyContext.put("isReopenObjective", isReopenObjective);
		bodyContext.put("objectiveType", objectiveType);
		bodyContext.put("redirectTo", redirectTo);

		// The same objective_created_body template serves create, edit, delete and reopen; the
		// boolean flags in the context tell the template which wording to show.
		templateRenderer.render("/templates/upraise/mail/objective_created_body.vm", bodyContext, bodyWriter);

		String subject = i18n.getText("upraise.assigned.objective.subject", new Serializable[]{creatorDetails.getDisplayName(), objectiveType});
		if (isEditObjective) {
			subject = i18n.getText("upraise.edited.assigned.objective.subject", new Serializable[]{creatorDetails.getDisplayName(), objectiveType});
		} else if (isDeleteObjective) {
			subject = i18n.getText("upraise.deleted.assigned.objective.subject", new Serializable[]{creatorDetails.getDisplayName(), objectiveType});
		} else if (isReopenObjective) {
			subject = i18n.getText("upraise.reopened.assigned.objective.subject", new Serializable[]{creatorDetails.getDisplayName(), objectiveType});
		}

		emailMessage.setSubject(subject);
		emailMessage.setBody(bodyWriter.toString());

		MailSender sender = new MailSender();
		sender.sendEmail(emailMessage);
	}

	/**
	 * Mails the shared recipients already set on emailMessage about an objective change, with the
	 * owner's details and label added to the context. Unlike the assigned variant it has no
	 * "System" branch, so the owner and the modifier must both resolve to Jira users. The subject
	 * prefers edit over delete, and falls back to the plain "shared" subject.
	 */
	private void sendObjectiveSharedMail(Objective created, EmailMessage emailMessage, boolean isEditObjective, boolean isDeleteObjective) throws RenderingException, IOException {

		ApplicationUser owner = getUserManager().getUserByKey(created.getOwner());
		UserDetails ownerDetails = userService.findJiraUser(owner, owner.getKey());
		ApplicationUser creator = getUserManager().getUserByKey(created.getModifiedBy());
		String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");

		UserDetails creatorDetails = userService.findJiraUser(creator, creator.getKey());
		final int mediumSize = Avatar.Size.MEDIUM.getPixels();
		String avatarSourceUrl = (String) creatorDetails.getAvatarUrls().get(mediumSize + "x" + mediumSize);
		
		Designation creatorDesignation = new Designation();
		if (null != userService.findByUsername(null, created.getModifiedBy())) {
			User creatorUser = userService.findByUsername(null, created.getModifiedBy());
			creatorDesignation = creatorUser.getDesignation();
		}
		
		String objectiveType = "";
		String ownerLabel = i18n.getText("upraise.owner.text");
		String redirectTo = "";
		if (created.getType().intValue() == 3) {
			objectiveType = getOkrTypeIndividualName();
			redirectTo = "Individual";
		} else if (created.getType().intValue() == 2) {
			objectiveType = getOkrTypeTeamName();
			if (isTeamTypeAsObjLevelEnabled() && created.getTeam() != null && created.getTeam().getLevel() != null) {
				objectiveType = created.getTeam().getLevel().getName();
			}
			redirectTo = "Team";
		} else if (created.getType().intValue() == 1) {
			objectiveType = getOkrTypeCompanyName();
			redirectTo = "Company";
		}

		//decrypt tagged users msg
		created.setMessage(userService.decryptTaggedUsersFromMessage(created.getMessage()));

		StringWriter bodyWriter = new StringWriter();
		Map<String, Object> bodyContext = new HashMap<>();
		// The current HTTP request is exposed to the template as "req".
		bodyContext.put("req", getHttpRequest());
		bodyContext.put("creatorDetails", creatorDetails);
		bodyContext.put("creatorDesignation", creatorDesignation);
		bodyContext.put("ownerDetails", ownerDetails);
		bodyContext.put("baseUrl", baseUrl);
		bodyContext.put("avatarBaseUrl", avatarSourceUrl);
		bodyContext.put("isEditObjective", isEditObjective);
		bodyContext.put("isDeleteObjective", isDeleteObjective);
		bodyContext.put("objective", created);
		bodyContext.put("objectiveType", objectiveType);
		bodyContext.put("ownerLabel", ownerLabel);
		bodyContext.put("redirectTo", redirectTo);

		String subject = i18n.getText("upraise.shared.objective.subject", new Serializable[]{creatorDetails.getDisplayName(), objectiveType});
		if (isEditObjective) {
			subject = i18n.getText("upraise.edited.shared.objective.subject", new Serializable[]{creatorDetails.getDisplayName(), objectiveType});
		} else if (isDeleteObjective) {
			subject = i18n.getText("upraise.deleted.shared.objective.subject", new Serializable[]{creatorDetails.getDisplayName(), objectiveType});
		}


		// The subject is chosen before rendering here, which is the reverse of the assigned
		// variant; each step only reads the context and the flags, so the order has no effect on
		// the result.
		templateRenderer.render("/templates/upraise/mail/objective_shared_body.vm", bodyContext, bodyWriter);

		emailMessage.setSubject(subject);
		emailMessage.setBody(bodyWriter.toString());

		MailSender sender = new MailSender();
		sender.sendEmail(emailMessage);
	}
	
	
	/**
	 * The XSRF annotation makes the framework check the request token before this action runs.
	 */
	@RequiresXsrfCheck
	public String doDeleteObjectiveKeyResult() throws Exception {
		JSONObject result = new JSONObject();
		JSONArray errors = new JSONArray();
		getHttpResponse().setContentType("application/json");
		// The licence checker writes its own JSON error onto the response when the licence is not
		// valid, so this method only has to stop.
		if (!licenseChecker.checkValidLicenseSetJsonError(getHttpResponse())) {
			return null;
		}
		setPage("objectivedetailsview");

		String objectiveIdStr = getHttpRequest().getParameter("objectiveId");
		String itemIdStr = getHttpRequest().getParameter("itemId");
		try {
			
			// NumberUtils.toLong gives 0 for a missing or non-numeric id, so "abc" becomes 0
			// instead of throwing, and the lookup below then decides whether the objective exists.
			final long objectiveId = NumberUtils.toLong(objectiveIdStr);
			objective = objectiveService.retrieveOnlyObjectiveEntity(objectiveId);
			// A soft-deleted objective is refused in the same way as a missing one, with the
			// generic save-failure message and status 400.
			if (objective == null || objective.getIsDeleted()) {
				errors.put(i18n.getText("upraise.failed.to.save.key.result"));
				result.put("errorMessages", errors);
				getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
				getHttpResponse().getWriter().print(result.toString());
				return null;
			}

			ApplicationUser loggedInUser = getLoggedInUser();
			String modifiedBy = loggedInUser.getKey();
			
			// itemId stays null when the parameter is blank, and null is what the key-result
			// lookup and the feedback check then receive.
			Long itemId = null;
			if (!StringUtils.isBlank(itemIdStr)) {
				itemId = NumberUtils.toLong(itemIdStr);
			}
			
			ObjectiveKeyResult okr = objectiveService.retrieveObjectiveKeyResult(itemId);
			//check permissions
			User loggedInUpraiseUser = userService.findByUsername(null, modifiedBy);
			// Permission is decided by the objective itself, based on the caller's Upraise user
			// and the key result being removed.
			boolean canDelete = objective.canUserDeleteKeyResult(loggedInUpraiseUser, okr);
			if (!canDelete) {
				// A fresh array is created here; errors is still empty at this point, so the
				// response carries only the permission message.
				errors = new JSONArray();
				errors.put(i18n.getText("upraise.cant.delete.key.result.permission"));
				result.put("errorMessages", errors);
				getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
				getHttpResponse().getWriter().print(result.toString());
				return null;
			}
		
			// A key result that feedback refers to cannot be deleted, and the error message fills
			// in the localised OKR label.
			boolean isAssociatedWithFeedback = objectiveService.isAssociatedWithFeedback(itemId, true);
			if (isAssociatedWithFeedback) {
				errors.put(i18n.getText("upraise.associated.with.feedback.delete.msg", new Serializable[]{i18n.getText("upraise.okr.text")}));
				result.put("errorMessages", errors);
				getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
				getHttpResponse().getWriter().print(result.toString());
				return null;
			}
			
			
			// Deletion is soft: the row is kept and flagged, and the modifier is recorded on it.
			okr.setIsDeleted(Boolean.TRUE);
			okr.setModifiedBy(modifiedBy);
			okr = objectiveService.updateObjectiveKeyResult(okr);
			
			// The objective is read again after the key-result update and saved with the caller as
			// modifier, so its last-modified data reflects the removal.
			objective = objectiveService.retrieveOnlyObjectiveEntity(objectiveId);
			objective.setModifiedBy(modifiedBy);
			objective = objectiveService.updateObjective(objective);
			
			final String view = getHttpRequest().getParameter("view");
			// Only the details view needs re-rendered HTML; it loads the full objective with the
			// remaining key results and merges the page markup into the result.
			if ("details".equals(view)) {
				objective = objectiveService.retrieveObjective(objective.getID());
				result = createDetailsPageHtml(loggedInUser, result, objective);
			}

			result.put("status", "success");
			result.put("successMessage", i18n.getText("upraise.objective.updated.successfully"));
			
			// Mail goes out after the success fields are set, and any exception from mailing is
			// caught here, so the response still reports success.
			try {
				
				// krType 0 and a null link select the key-result path in the mail helpers.
				sendKeyResultActionMail(okr, ActionsEnum.DELETE, 0, null);
				
			} catch (Exception e) {
			}
				
		} catch (Throwable e) {
			log.error(i18n.getText("upraise.failed.to.save.key.result"), e);
			errors.put(i18n.getText("upraise.failed.to.save.key.result"));
			result.put("errorMessages", errors);
			result.put("stackTrace", Util.getStackTraceString(e));
			getHttpResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}

		getHttpResponse().getWriter().print(result.toString());
		return null;
	}

	/**
	 * Collects recipients for a key-result or link change and sends two mails, one to assigned
	 * users and one to shared users. Callers pass exactly one of createdOKR and objectiveLink; if
	 * both or neither are given, the objective stays a new empty Objective.
	 */
	private void sendKeyResultActionMail(ObjectiveKeyResult createdOKR, ActionsEnum action, int krType, ObjectiveLink objectiveLink) throws RenderingException, IOException {
		Objective objective = new Objective();
		if (createdOKR != null && objectiveLink == null) {
			objective = createdOKR.getObjective();
		} else if (objectiveLink != null && createdOKR == null) {
			// For a link, the objective is the link's source, loaded without its children.
			objective = objectiveService.retrieveOnlyObjectiveEntity(objectiveLink.getSourceId());
		}

		EmailMessage emailMessage = new EmailMessage();
		emailMessage.setFrom(getLoggedInUser().getKey());
		emailMessage.setEmailType(2);

		// Sets remove duplicates, so a user who appears both as owner and as watcher is mailed
		// once within each group.
		Set<String> allAssignedUserKeys = new HashSet<>();
		Set<String> allSharedUserKeys = new HashSet<>();

		boolean sendToObjWatchers = true;
		if (createdOKR != null) {
			// On ADD the key-result owner is assigned even without a watcher entry. EDIT mails
			// only key-result watchers. DELETE and the move actions use both watcher lists.
			if (ActionsEnum.ADD.equals(action)) {
				allAssignedUserKeys.add(createdOKR.getOwner());
			} else if (ActionsEnum.EDIT.equals(action)) {
				//do not send mail to objective watchers in case of edit key result
				sendToObjWatchers = false;
			}

			// watcher entity type 2: key result
			List<Watcher> okrWatchers = watcherService.getAllWatcherForEntity(createdOKR.getID(), 2);
			for (Watcher watcher : okrWatchers) {
				// Watchers with no resolved user are skipped; a watcher whose username matches the
				// owner counts as assigned, and every other watcher counts as shared.
				if (watcher.getUser() != null) {
					if (watcher.getUser().getUsername().equals(createdOKR.getOwner())) {
						allAssignedUserKeys.add(watcher.getUser().getUsername());
					} else {
						allSharedUserKeys.add(watcher.getUser().getUsername());

					}
				}
			}
		}
		
		if (sendToObjWatchers) {
			// watcher entity type 1: objective
			List<Watcher> allWatchers = watcherService.getAllWatcherForEntity(objective.getID(), 1);

			for (Watcher watcher : allWatchers) {
				if (watcher.getUser() != null) {
					if (watcher.getUser().getUsername().equals(objective.getOwner())) {
						allAssignedUserKeys.add(watcher.getUser().getUsername());
					} else {
						allSharedUserKeys.add(watcher.getUser().getUsername());

					}
				}
			}
		}		

		//send mail to assigned
		emailMessage.setTo(allAssignedUserKeys);
		// The same EmailMessage is reused for both sends, so each step clears the other recipient
		// field first; the assigned mail uses To and the shared mail uses Bcc, which keeps shared
		// recipients hidden from each other.
		emailMessage.setBcc(null);
		sendOKRMail(createdOKR, objective, emailMessage, action, true, krType, objectiveLink);

		//send mail to shared
		emailMessage.setTo(null);
		emailMessage.setBcc(allSharedUserKeys);
		// This second call overwrites the subject and body set by the first.
		sendOKRMail(createdOKR, objective, emailMessage, action, false, krType, objectiveLink);

	}

	/**
	 * Renders and sends one key-result or link notification. isAssigned together with the action
	 * picks the subject, and the okr_assigned_shared_body template receives flags for each action
	 * so that it can pick its own wording.
	 */
	private void sendOKRMail(ObjectiveKeyResult created, Objective objective, EmailMessage emailMessage, ActionsEnum action, boolean isAssigned, int krType, ObjectiveLink objectiveLink) throws RenderingException, IOException {

		ApplicationUser creator = null;
		ApplicationUser owner;
		UserDetails ownerDetails;
		UserDetails creatorDetails;
		UserDetails okrOwnerDetails = null;
		String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
		Designation creatorDesignation = new Designation();

		String okrType = "";
		int okrIntType = 0;
		MutableIssue issue = null;
		// For a key result, type 1 is shown with the to-do text and type 2 with the KPI text; for
		// any other type okrType stays empty and okrIntType stays 0.
		if (created != null && objectiveLink == null) {
			creator = getUserManager().getUserByKey(created.getModifiedBy());
			if (null != userService.findByUsername(null, created.getModifiedBy())) {
				User creatorUser = userService.findByUsername(null, created.getModifiedBy());
				creatorDesignation = creatorUser.getDesignation();
			}
			if (created.getType().intValue() == 1) {
				okrType = i18n.getText("upraise.todo.text");
				okrIntType = 1;
			} else if (created.getType().intValue() == 2) {
				okrType = i18n.getText("upraise.kpi.text");
				okrIntType = 2;
			}
		} else if (objectiveLink != null && created == null) {
			creator = getUserManager().getUserByKey(objectiveLink.getModifiedBy());
			if (null != userService.findByUsername(null, objectiveLink.getModifiedBy())) {
				User creatorUser = userService.findByUsername(null, objectiveLink.getModifiedBy());
				creatorDesignation = creatorUser.getDesignation();
			}

			// For a link, the caller's krType is used as it is: 3 loads the linked issue for the
			// template, and every other value is labelled as JQL.
			okrIntType = krType;
			if (krType == 3) { //issue
				issue = issueManager.getIssueObject(objectiveLink.getLinkedId());
				okrType = i18n.getText("upraise.issue.singular");
			} else { //jql
				okrType = i18n.getText("upraise.jql.text");
			}

		}

		owner = getUserManager().getUserByKey(objective.getOwner());
		ownerDetails = userService.findJiraUser(owner, owner.getKey());
		// creator is set only by the two branches above, so this line depends on exactly one of
		// created and objectiveLink being given.
		creatorDetails = userService.findJiraUser(creator, creator.getKey());

		// Key-result owner details exist only for key-result mails; for links the template gets
		// null.
		if (created != null) {
			okrOwnerDetails = userService.findJiraUser(creator, created.getOwner());
		}

		final int mediumSize = Avatar.Size.MEDIUM.getPixels();
		String avatarSourceUrl = (String) creatorDetails.getAvatarUrls().get(mediumSize + "x" + mediumSize);

		String objectiveType = "";
		if (objective.getType().intValue() == 3) {
			objectiveType = getOkrTypeIndividualName();
		} else if (objective.getType().intValue() == 2) {
			objectiveType = getOkrTypeTeamName();
			if (isTeamTypeAsObjLevelEnabled() && objective.getTeam() != null && objective.getTeam().getLevel() != null) {
				objectiveType = objective.getTeam().getLevel().getName();
			}
		} else if (objective.getType().intValue() == 1) {
			objectiveType = getOkrTypeCompanyName();
		}

		StringWriter bodyWriter = new StringWriter();
		Map<String, Object> bodyContext = new HashMap<>();
		bodyContext.put("req", getHttpRequest());
		bodyContext.put("creatorDetails", creatorDetails);
		bodyContext.put("creatorDesignation", creatorDesignation);
		bodyContext.put("ownerDetails", ownerDetails);
		bodyContext.put("baseUrl", baseUrl);
		bodyContext.put("avatarBaseUrl", avatarSourceUrl);
		bodyContext.put("isAssigned", isAssigned);
		// The ternaries only box the comparison result; each flag is true for exactly one action,
		// and all five are false for any other action value.
		bodyContext.put("isAdd", ActionsEnum.ADD.equals(action) ? true : false);
		bodyContext.put("isEdit", ActionsEnum.EDIT.equals(action) ? true : false);
		bodyContext.put("isDelete", ActionsEnum.DELETE.equals(action) ? true : false);
		bodyContext.put("isMovedIn", ActionsEnum.MOVED_IN.equals(action) ? true : false);
		bodyContext.put("isMovedOut", ActionsEnum.MOVED_OUT.equals(action) ? true : false);
		bodyContext.put("objective", objective);
		bodyContext.put("okr", created);
		bodyContext.put("objectiveType", objectiveType);
		bodyContext.put("okrType", okrType);
		bodyContext.put("okrIntType", okrIntType);
		bodyContext.put("issueDetails", issue);
		bodyContext.put("okrOwnerDetails", okrOwnerDetails);
		bodyContext.put("link", objectiveLink);

		// This shared-objective subject is the fallback, and it stays in place only when the
		// action falls through to the default branch.
		String subject = i18n.getText("upraise.shared.objective.subject", new Serializable[]{creatorDetails.getDisplayName(), objectiveType});
		switch (action) {
			case ADD:
				if (isAssigned) {
					subject = i18n.getText("upraise.okr.added.assigned.objective.subject", new Serializable[]{creatorDetails.getDisplayName(), objectiveType});
				} else {
					subject = i18n.getText("upraise.okr.added.shared.objective.subject", new Serializable[]{creatorDetails.getDisplayName(), objectiveType});
				}
				break;

			case EDIT:
				if (isAssigned) {
					subject = i18n.getText("upraise.okr.edited.assigned.objective.subject", new Serializable[]{creatorDetails.getDisplayName(), objectiveType});
				} else {
					subject = i18n.getText("upraise.okr.edited.shared.objective.subject", new Serializable[]{creatorDetails.getDisplayName(), objectiveType});
				}
				break;

			case DELETE:
				if (isAssigned) {
					subject = i18n.getText("upraise.okr.deleted.assigned.objective.subject", new Serializable[]{creatorDetails.getDisplayName(), objectiveType});
				} else {
					subject = i18n.getText("upraise.okr.deleted.shared.objective.subject", new Serializable[]{creatorDetails.getDisplayName(), objectiveType});
				}
				break;

			case MOVED_IN:
				if (isAssigned) {
					subject = i18n.getText("upraise.okr.moved.in.assigned.objective.subject", new Serializable[]{creatorDetails.getDisplayName(), objectiveType});
				} else {
					subject = i18n.getText("upraise.okr.moved.in.shared.objective.subject", new Serializable[]{creatorDetails.getDisplayName(), objectiveType});
				}
				break;

			case MOVED_OUT:
				if (isAssigned) {
					subject = i18n.getText("upraise.okr.moved.out.assigned.objective.subject", new Serializable[]{creatorDetails.getDisplayName(), objectiveType});
				} else {
					subject = i18n.getText("upraise.okr.moved.out.shared.objective.subject", new Serializable[]{creatorDetails.getDisplayName(), objectiveType});
				}
				break;

			default:

				break;
		}

		templateRenderer.render("/templates/upraise/mail/okr_assigned_shared_body.vm", bodyContext, bodyWriter);

		emailMessage.setSubject(subject);
		emailMessage.setBody(bodyWriter.toString());

		// A new MailSender is made for every send, and no state is kept between mails.
		MailSender sender = new MailSender();
		sender.sendEmail(emailMessage);
	}



}

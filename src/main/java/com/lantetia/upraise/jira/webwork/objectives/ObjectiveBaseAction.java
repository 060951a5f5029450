/*
 * Builds the HTML detail views of an objective and of a single key result for AJAX responses. Each
 * builder first enriches the model in place: owner, sharing, grader and comment-creator details,
 * decrypted messages, and per-user comment view, edit and delete flags. It then gathers watchers,
 * attachments, progress chart data and settings flags into a template context, renders a template,
 * and stores the markup under "allDetailsHtml" in the caller's JSON object.
 * setAllRelatedUsersDetails separately collects every user an objective references, resolves them
 * in one batch lookup and writes the details back onto the model.
 */
package com.lantetia.upraise.jira.webwork.objectives;

import com.lantetia.upraise.jira.helpers.okr.ObjectiveHelper;
import com.lantetia.upraise.jira.webwork.AjaxWebAction;
import com.lantetia.upraise.models.common.Attachment;
import com.lantetia.upraise.models.common.Watcher;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveComment;
import com.lantetia.upraise.models.objectives.ObjectiveGrade;
import com.lantetia.upraise.models.objectives.ObjectiveKeyResult;
import com.lantetia.upraise.models.objectives.ObjectiveLink;
import com.lantetia.upraise.models.objectives.ObjectiveSharing;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.common.AttachmentService;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.common.WatcherService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveCommentService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.utils.DateFormatter;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.utils.permissions.OkrPermission;
import com.lantetia.upraise.vos.UserDetails;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.JsonNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All collaborators are constructor-injected and final, so the helpers below share them but keep
 * no per-request state in fields.
 */
public class ObjectiveBaseAction extends AjaxWebAction {
	private static final Logger log = LoggerFactory
			.getLogger(ObjectiveBaseAction.class);
	private final UserService userService;
	private final ObjectiveService objectiveService;
	protected final SettingsService settingsService;
	private final WatcherService watcherService;
	private final I18nResolver i18n;
	private final TemplateRenderer templateRenderer;
	private final AttachmentService attachmentService;
	private final ObjectiveHelper helper;
	private final ObjectiveCommentService commentService;
	private static final long serialVersionUID = 6027637130190535254L;

	public ObjectiveBaseAction(UserService userService,
			ObjectiveService objectiveService, SettingsService settingsService,
			WatcherService watcherService, I18nResolver i18n,
			TemplateRenderer templateRenderer,
			AttachmentService attachmentService, ObjectiveHelper helper,
			ObjectiveCommentService commentService) {
		this.userService = userService;
		this.objectiveService = objectiveService;
		this.settingsService = settingsService;
		this.watcherService = watcherService;
		this.i18n = i18n;
		this.templateRenderer = templateRenderer;
		this.attachmentService = attachmentService;
		this.helper = helper;
		this.commentService = commentService;
	}

	/**
	 * Fills in the objective's related details, builds the context for objective_details_view.vm
	 * and renders it into result; the objective and its comments are mutated along the way, so the
	 * caller sees the decrypted, enriched graph afterwards.
	 */
	protected JSONObject createDetailsPageHtml(ApplicationUser loggedInUser,
			JSONObject result, Objective objective) {
		// Owner details are attached before any template data is assembled, because the rendered
		// view reads them from the objective itself.
		helper.setOwnerDetails(true, new Objective[] { objective });
		if (objective.getObjectiveSharings() != null) {
			// Sharing details are resolved only when a sharing list exists; a null list is skipped
			// rather than passed as an empty array.
			helper.setSharingDetails(objective
					.getObjectiveSharings().toArray(
							new ObjectiveSharing[objective
									.getObjectiveSharings().size()]));
		}
		User loggedInUpraiseUser = getLoggedInUpraiseUser();
		List<List<String>> progressTrackingData = objectiveService
				.setObjProgressTrackingChartData(objective);
		// Attachments are keyed by the entity kind plus id; objectives use "OBJ" here while the
		// key-result view uses "KR".
		List<Attachment> attachments = attachmentService.getAllAttachements(
				"OBJ", objective.getID());
		JsonNode settings = null;
		Integer gradingType = null;
		// The objective's own grading settings win over the cycle's. The grading type always comes
		// from the same source, so settings and type stay paired. For example, an objective with
		// no settings JSON takes both values from its cycle.
		if (objective.getGradingSettingsJson() != null) {
			gradingType = objective.getGradingType();
			settings = objective.getGradingSettingsJson();
		} else {
			settings = objective.getObjectiveCycle().getGradingSettingsJson();
			gradingType = objective.getObjectiveCycle().getGradingType();
		}

		if (objective.getObjectiveGrades() != null) {
			helper.setGradersDetails(objective);
		}
		// The message is decrypted in place on the model, so anything reading the objective after
		// this call sees the readable text.
		objective.setMessage(userService
				.decryptTaggedUsersFromMessage(objective.getMessage()));
		List<ObjectiveComment> allComments = objective.getObjectiveComments();

		// Each comment gets its message decrypted, a view flag for the current user and the
		// objective title as its parent. Creator details are then set in one batch call on the
		// whole array.
		if (allComments != null && allComments.size() > 0) {
			for (ObjectiveComment comment : allComments) {
				comment.setMessage(userService
						.decryptTaggedUsersFromMessage(comment.getMessage()));
				comment.setCanUserView(comment.canView(loggedInUpraiseUser));
				comment.setParentTitle(objective.getTitle());
			}
			helper.setCommentCreatorDetails(allComments
					.toArray(new ObjectiveComment[allComments.size()]));
		}
		// Watchers are fetched with entity code 1 for objectives; the key-result view uses 2 for
		// the same service.
		List<Watcher> allWatchers = watcherService.getAllWatcherForEntity(
				objective.getID(), 1);
		boolean isMeWatching = false;
		// The loop never breaks, so the flag simply ends up true if any watcher's id matches the
		// logged-in user.
		for (Watcher objectiveWatcher : allWatchers) {
			if (objectiveWatcher.getUser().getId() == loggedInUpraiseUser
					.getId()) {
				isMeWatching = true;
			}
		}
		// The owner is resolved by the objective's owner value and the viewer by the JIRA user
		// key, both with a null first argument.
		User owner = userService.findByUsername(null, objective.getOwner());
		User loggedInUserInfo = userService.findByUsername(null,
				loggedInUser.getKey());
		Map<String, Object> context = new HashMap<String, Object>();
		context.put("req", getHttpRequest());
		context.put("i18n", i18n);
		context.put("selectedObjective", objective);
		context.put("constants", Constants.getConstantsMap());
		context.put("isHRAdmin", isHRAdmin());
		// The manager entry is only added when the owner has one, so the template must treat
		// "ownersManager" as optional.
		if (owner.getManager() != null) {
			context.put("ownersManager", owner.getManager().getUsername());
		}
		context.put("SS_AVATAR_KEY", USER_ICON_LARGE);
		context.put("loggedIn", loggedInUpraiseUser);
		context.put("loggedInUserKey", loggedInUser.getKey());
		context.put("owner", owner);
		context.put("settings", settings);
		context.put("gradingType", gradingType);
		context.put("progressTrackingData", progressTrackingData.toString());
		context.put("allWatchers", allWatchers);
		context.put("isMeWatching", isMeWatching);
		context.put("attachments", attachments);
		context.put("defaultProjectAccessOkr", isDefaultProjectAccessOkr());
		context.put("issueAsKrEnabled", isIssueAsKrEnabled());
		context.put("krEnabled", isKrEnabled());
		context.put("linkIssueAsActionMetric", isLinkIssueAsActionMetric());
		context.put("linkIssueAsActionTodo", isLinkIssueAsActionTodo());
		context.put("linkObjectiveToFeedback", isLinkObjectiveToFeedback());
		context.put("resourceType", "OBJECTIVE");
		context.put("isAssociatedWithFeedback", objectiveService
				.isAssociatedWithFeedback(objective.getID(), false));
		context.put("feedbacksEnabled", isFeedbacksEnabled());
		// The punch-in cue is shown only when a punch-in date exists and the status is one of
		// READY, IN_PROGRESS, READY_FOR_GRADING or READY_TO_CLOSE; otherwise "lastPunchedIn",
		// "showCue" and "days" are absent from the context.
		if (objective.getPunchedIn() != null
				&& (objective.getStatus() == Constants.OBJECTIVE_STATUS_READY
						|| objective.getStatus() == Constants.OBJECTIVE_STATUS_IN_PROGRESS
						|| objective.getStatus() == Constants.OBJECTIVE_STATUS_READY_FOR_GRADING || objective
						.getStatus() == Constants.OBJECTIVE_STATUS_READY_TO_CLOSE)) {
			String punchInStr = DateFormatter
					.getPrettyTimeFormattedDate(objective.getPunchedIn());
			// The label joins the relative phrasing and the formatted date with a comma.
			context.put("lastPunchedIn",
					punchInStr + ", " + objective.getPunchedInFormatted());
			context.put("showCue", true);
			context.put("days", Util.getNoOfDaysFromToday(objective
					.getPunchedIn()));
		}
		StringWriter allDetailsWriter = new StringWriter();
		// Edit and delete flags are recalculated for every objective comment against the viewer's
		// user record before the template renders them.
		setCommentEditRIghts(objective, loggedInUserInfo);
		context.put("canAddCompanyObjective",
				OkrPermission.hasCreateCompanyObjective(loggedInUserInfo));
		context.put("canAddTeamObjective",
				OkrPermission.hasCreateTeamObjective(loggedInUserInfo));
		context.put("canAddIndividualObjective",
				OkrPermission.hasCreateIndividualObjective(loggedInUserInfo));
		context.put("okrTypeCompanyEnabled", isOkrTypeCompanyEnabled());
		context.put("okrTypeTeamEnabled", isOkrTypeTeamEnabled());
		context.put("okrTypeIndividualEnabled", isOkrTypeIndividualEnabled());
		context.put("okrTypeCompanyName", getOkrTypeCompanyName());
		context.put("okrTypeTeamName", getOkrTypeTeamName());
		context.put("okrTypeIndividualName", getOkrTypeIndividualName());
		context.put("teamTypeAsObjLevelEnabled",
				isTeamTypeAsObjLevelEnabled());
		context.put("supportMultipleUnits", isSupportMultipleUnits());
		context.put("jql-icon", Util.getJqlIcon());
		// These settings are read as strings and parsed with Boolean.valueOf, which yields true
		// only for "true" ignoring case; a missing (null) or any other value becomes false.
		context.put("manualConfStatusEnabled", Boolean
				.valueOf(settingsService.get("MANUAL_CONF_STATUS_ENABLED")));
		context.put("confStatusScoresEnabled", Boolean
				.valueOf(settingsService.get("CONF_STATUS_SCORES_ENABLED")));
		context.put("metricKRProgressAutomation",
				isMetricKRProgressAutomation());
		context.put("multipleAllignmentEnabled", Boolean
				.valueOf(settingsService.get("OKR_MULTIPLE_ALLIGNMENT_ENABLED")));
		// Rendering, I/O and JSON failures are logged and swallowed. In that case result is
		// returned without an "allDetailsHtml" entry, and the caller must handle that.
		try {
			templateRenderer.render(
					"/templates/upraise/objectives/objective_details_view.vm",
					context, allDetailsWriter);
			result.put("allDetailsHtml", allDetailsWriter.toString());
		} catch (RenderingException e) {
			log.error("RenderingException in createDetailsPageHtml function", e);

		} catch (IOException e) {
			log.error("IOException in createDetailsPageHtml function", e);
		} catch (JSONException e) {
			log.error("JSONException in createDetailsPageHtml function", e);
		}
		// The same JSONObject passed in is returned, so callers may chain or ignore the return
		// value.
		return result;
	}

	/**
	 * Resolves user details for everyone an objective touches in two passes. The first pass
	 * collects usernames into a set and makes one batch lookup. The second pass looks each one up
	 * in the returned map and attaches it. Keys that the map does not contain leave null details
	 * on the target.
	 */
	protected Objective setAllRelatedUsersDetails(Objective objective,
			ApplicationUser loggedInUser) {
		String loggedInUserKey = loggedInUser.getKey();
		// A set is used so repeated users collapse into one lookup key. For example, an owner who
		// is also creator, modifier and a commenter is requested once.
		Set<String> users = new HashSet<String>();
		users.add(objective.getCreator());
		users.add(objective.getOwner());
		users.add(objective.getModifiedBy());
		List<ObjectiveSharing> sharingsList = objective
				.getObjectiveSharings();
		if (sharingsList != null) {
			for (ObjectiveSharing os : sharingsList) {
				users.add(os.getUsername());
			}
		}
		List<ObjectiveComment> commentsList = objective
				.getObjectiveComments();
		if (commentsList != null) {
			for (ObjectiveComment oc : commentsList) {
				users.add(oc.getCreator());
			}
		}
		for (ObjectiveKeyResult okr : emptyIfNull(objective.getObjectiveKeyResults())) {
			users.add(okr.getOwner());
		}
		for (ObjectiveLink link : emptyIfNull(objective.getObjectiveIssueLinks())) {
			// Linked issues are cast to MutableIssue. Links with no issue or no assignee
			// contribute nothing to the lookup set.
			MutableIssue issue = (MutableIssue)link.getLinkedObject();
			if (issue != null && issue.getAssigneeId()!=null) {
				users.add(issue.getAssigneeId());
			}
		}
		// Parent alignments hold the related objective as the link's source, while child
		// alignments below hold it as the linked object; swapping these would read the wrong end
		// of each link.
		for (ObjectiveLink link : emptyIfNull(objective.getParentObjectiveAlignments())) {
			Objective linkedObj = (Objective) link.getSourceObject();
			if (linkedObj!=null) {
				users.add(linkedObj.getOwner());
			}
		}
		for (ObjectiveLink link : emptyIfNull(objective.getChildObjectiveAlignments())) {
			Objective linkedObj = (Objective) link.getLinkedObject();
			if (linkedObj!=null) {
				users.add(linkedObj.getOwner());
			}
		}
		for (ObjectiveGrade grade : emptyIfNull(objective.getObjectiveGrades())) {
			users.add(grade.getCreator());
		}
		
		// A single batch call replaces a per-user lookup; every setter below reads from this map.
		Map<String, UserDetails> userDetails = userService.findJiraUsers(loggedInUserKey , users);
		if (objective.getObjectiveKeyResults() != null) {
			for (ObjectiveKeyResult okr :emptyIfNull( objective.getObjectiveKeyResults())) {
				okr.setOwnerDetails(userDetails.get(okr.getOwner()));
			}
		}
		// Issue links whose issue is missing or unassigned get the shared unassigned avatar
		// details instead of a map lookup.
		UserDetails unassigned = userService.getUnassignedUserAvatar(loggedInUser);
		for (ObjectiveLink link : emptyIfNull(objective.getObjectiveIssueLinks())) {
			MutableIssue issue = (MutableIssue)link.getLinkedObject();
			if (issue != null && issue.getAssigneeId()!=null) {
				link.setOwnerDetails(userDetails.get(issue.getAssigneeId()));
			} else {
				link.setOwnerDetails(unassigned);
			}
		}
		List<ObjectiveSharing> sharings = objective.getObjectiveSharings();
		if (sharings != null) {
			for (ObjectiveSharing os : sharings) {
				os.setUserDetails(userDetails.get(os.getUsername()));
			}
		}
		List<ObjectiveComment> comments = objective
				.getObjectiveComments();
		if (comments != null) {
			for (ObjectiveComment oc : comments) {
				oc.setCreatorDetails(userDetails.get(oc.getCreator()));
			}
		}
		for (ObjectiveLink link : emptyIfNull(objective.getParentObjectiveAlignments())) {
			Objective linkedObj = (Objective) link.getSourceObject();
			if (linkedObj!=null) {
				linkedObj.setOwnerDetails(userDetails.get(linkedObj.getOwner()));
			}
		}
		for (ObjectiveLink link : emptyIfNull(objective.getChildObjectiveAlignments())) {
			Objective linkedObj = (Objective) link.getLinkedObject();
			if (linkedObj!=null) {
				linkedObj.setOwnerDetails(userDetails.get(linkedObj.getOwner()));
			}
		}
		for (ObjectiveGrade grade : emptyIfNull(objective.getObjectiveGrades())) {
			grade.setCreatorDetails(userDetails.get(grade.getCreator()));
		}
		objective.setCreatorDetails(userDetails.get(objective.getCreator()));
		objective.setModifierDetails(userDetails.get(objective.getModifiedBy()));
		
		objective.setOwnerDetails(userDetails.get(objective.getOwner()));
		return objective;
	}
	
	/**
	 * Comments whose event equals 1 delegate edit and delete rights to the comment's own
	 * permission checks. Other comments grant both rights only when their creator equals the
	 * viewer's username, and revoke both otherwise.
	 */
	protected void setCommentEditRIghts(Objective objective, User loggedInUserInfo) {
		for (ObjectiveComment comment : objective
				.getObjectiveComments()) {
			if (comment.getEvent().equals(1)) {
				comment.setIsEditable(comment
						.canEditComment(loggedInUserInfo));
				comment.setIsDeletable(comment
						.canDeleteComment(loggedInUserInfo));
			} else {
				if (comment.getCreator().equals(
						loggedInUserInfo.getUsername())) {
					comment.setIsEditable(true);
					comment.setIsDeletable(true);
				} else {
					comment.setIsEditable(false);
					comment.setIsDeletable(false);
				}
			}
		}
	}

	/**
	 * Lets for-each loops run over possibly null collections: a null input yields an empty list,
	 * so the loop body simply does not execute.
	 */
	protected static <T> Iterable<T> emptyIfNull(Iterable<T> iterable) {
		return iterable == null ? Collections.<T> emptyList() : iterable;
	}

	/**
	 * Builds the key-result detail view. It reuses the parent objective as context but narrows its
	 * key-result list to this one result, and draws comments, watchers, attachments and links from
	 * the key result.
	 */
	protected JSONObject createKRDetailsPageHtml(ApplicationUser loggedInUser,
			JSONObject result, ObjectiveKeyResult okr) {
		Objective objective = okr.getObjective();
		// Replacing the key-result list mutates the shared parent objective, so after this call it
		// holds only this key result.
		objective.setObjectiveKeyResults(Lists.newArrayList(okr));

		helper.setOwnerDetails(true, true, new Objective[] { objective });
		// Objective comments are reloaded from the comment service, while the key result's own
		// comments are fetched separately below through findKrComments.
		objective.setObjectiveComments(commentService
				.getObjectiveComments(objective.getID()));
		List<List<String>> progressTrackingData = objectiveService
				.setOkrProgressTrackingChartData(okr);
		List<Attachment> attachments = attachmentService.getAllAttachements(
				"KR", okr.getID());
		JsonNode settings = null;
		Integer gradingType = null;
		if (objective.getGradingSettingsJson() != null) {
			gradingType = objective.getGradingType();
			settings = objective.getGradingSettingsJson();
		} else {
			settings = objective.getObjectiveCycle().getGradingSettingsJson();
			gradingType = objective.getObjectiveCycle().getGradingType();
		}
		if (objective.getObjectiveGrades() != null) {
			helper.setGradersDetails(objective);
		}
		User loggedInUpraiseUser = getLoggedInUpraiseUser();
		List<Watcher> allWatchers = watcherService.getAllWatcherForEntity(
				okr.getID(), 2);
		boolean isMeWatching = false;
		for (Watcher objectiveWatcher : allWatchers) {
			if (objectiveWatcher.getUser().getId() == loggedInUpraiseUser
					.getId()) {
				isMeWatching = true;
			}
		}
		String okrMsg = userService.decryptTaggedUsersFromMessage(okr
				.getMessage());
		// Key-result comments are fetched separately from the objective's comments, and only these
		// are passed to the template as "allComments".
		List<ObjectiveComment> allComments = objectiveService
				.findKrComments(okr.getID());
		User loggedInUserInfo = userService.findByUsername(null,
				loggedInUser.getKey());
		if (allComments != null && allComments.size() > 0) {
			for (ObjectiveComment comment : allComments) {
				comment.setMessage(userService
						.decryptTaggedUsersFromMessage(comment.getMessage()));
				comment.setCanUserView(comment.canView(loggedInUpraiseUser));
				// Parent title and edit/delete rights are set only for comments that carry a
				// key-result id; the rest keep whatever flags they already had.
				if (comment.getObjectiveKeyResultId() != null) {
					comment.setParentTitle(okr.getName());
					if (comment.getEvent().equals(1)) {
						comment.setIsEditable(comment
								.canEditComment(loggedInUserInfo));
						comment.setIsDeletable(comment
								.canDeleteComment(loggedInUserInfo));
					} else {
						// In the non-1 event branch, the creator is compared with the viewer's
						// JIRA key, and full rights are granted on a match.
						if (comment.getCreator().equals(loggedInUser.getKey())) {
							comment.setIsEditable(true);
							comment.setIsDeletable(true);
						} else {
							comment.setIsEditable(false);
							comment.setIsDeletable(false);
						}
					}
				}
			}
			helper.setCommentCreatorDetails(allComments
					.toArray(new ObjectiveComment[allComments.size()]));
		}
		UserDetails unassigned = userService.getUnassignedUserAvatar(loggedInUser);
		// Each issue link's assignee is resolved with its own findJiraUser call. A missing issue
		// or assignee falls back to the unassigned avatar.
		for (ObjectiveLink action : emptyIfNull(okr.getKrIssueLinks())) {
			MutableIssue issue = (MutableIssue)action.getLinkedObject();
			if (issue != null && issue.getAssigneeId()!=null) {
				action.setOwnerDetails(userService.findJiraUser(loggedInUser, issue.getAssigneeId()));
			} else {
				action.setOwnerDetails(unassigned);
			}
		}
		// The key-result owner is resolved with findByJIRAUsername, unlike the objective view,
		// which uses findByUsername.
		User okrOwner = userService
				.findByJIRAUsername(null, okr.getOwner());
		Map<String, Object> context = new HashMap<String, Object>();
		context.put("req", getHttpRequest());
		context.put("i18n", i18n);
		context.put("selectedObjective", objective);
		context.put("okr", okr);
		context.put("okrMsg", okrMsg);
		context.put("constants", Constants.getConstantsMap());
		context.put("isHRAdmin", isHRAdmin());
		context.put("isDetailsPage", false);
		context.put("allComments", allComments);
		context.put("SS_AVATAR_KEY", USER_ICON_LARGE);
		context.put("loggedIn", loggedInUpraiseUser);
		context.put("loggedInUserKey", loggedInUser.getKey());
		context.put("okrOwner", okrOwner);
		context.put("settings", settings);
		context.put("gradingType", gradingType);
		context.put("attachments", attachments);
		context.put("progressTrackingData", progressTrackingData.toString());
		context.put("allWatchers", allWatchers);
		context.put("isMeWatching", isMeWatching);
		context.put("defaultProjectAccessOkr", isDefaultProjectAccessOkr());
		context.put("okrRemindersEnabled",
				Boolean.valueOf(this.settingsService.get("OKR_REMINDERS_ENABLED")));
		context.put("linkIssueAsActionMetric", isLinkIssueAsActionMetric());
		context.put("linkIssueAsActionTodo", isLinkIssueAsActionTodo());
		context.put("linkKRToFeedback", isLinkKRToFeedback());
		context.put("isAssociatedWithFeedback", objectiveService
				.isAssociatedWithFeedback(okr.getID(), true));
		context.put("resourceType", "KEY_RESULT");
		context.put("jql-icon", Util.getJqlIcon());
		context.put("feedbacksEnabled", isFeedbacksEnabled());
		context.put("okrTypeCompanyName", getOkrTypeCompanyName());
		context.put("okrTypeTeamName", getOkrTypeTeamName());
		context.put("okrTypeIndividualName", getOkrTypeIndividualName());
		context.put("teamTypeAsObjLevelEnabled",
				isTeamTypeAsObjLevelEnabled());
		context.put("confStatusScoresEnabled", Boolean
				.valueOf(settingsService.get("CONF_STATUS_SCORES_ENABLED")));
		context.put("hierarchyVisibilityEnabled", Boolean
				.valueOf(settingsService.get("OKR_HIERARCHY_VISIBILITY_ENABLED")));
		
		// One UTC calendar serves both the punch-in age and the reminder window. The age must be
		// computed before the reminder code advances the calendar with add, or the day count would
		// be inflated.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		Date current = cal.getTime();
		if (okr.getPunchedIn() != null
				&& (objective.getStatus() == Constants.OBJECTIVE_STATUS_READY
						|| objective.getStatus() == Constants.OBJECTIVE_STATUS_IN_PROGRESS
						|| objective.getStatus() == Constants.OBJECTIVE_STATUS_READY_FOR_GRADING || objective
						.getStatus() == Constants.OBJECTIVE_STATUS_READY_TO_CLOSE)) {
			String punchInStr = DateFormatter
					.getPrettyTimeFormattedDate(okr.getPunchedIn());
			context.put("lastPunchedIn",
					punchInStr + ", " + okr.getPunchedInFormatted());
			context.put("showCue", true);
			// Elapsed milliseconds are converted to whole days with truncation. For example, a
			// punch-in 36 hours ago gives 129600000 ms, which becomes 1 day.
			long diff = cal.getTime().getTime() - okr.getPunchedIn().getTime();
			context.put("days", TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS));
		}
		boolean okrReminderActive = false;
		// Reminders are active only while the due date is strictly after now and the parent
		// objective is READY or IN_PROGRESS.
		if ( okr.getDueDate().after(current) && 
				(objective.getStatus() == Constants.OBJECTIVE_STATUS_READY 
				|| objective.getStatus() == Constants.OBJECTIVE_STATUS_IN_PROGRESS)
				) {
			okrReminderActive = true;
		}
		context.put("okrReminderActive", okrReminderActive);
		// Both bounds default to empty strings, and the template receives them unchanged when
		// reminders are inactive.
		String remMinDate = "",remMaxDate = "";
		if ( okrReminderActive ) {
			// reminder can be set from tomorrow up to one reminder period later
			cal.add(Calendar.DATE, 1);
			remMinDate = DateFormatter.format(cal, "dd/MMM/yyyy");
			// The maximum builds on the already advanced calendar. For example, if today is 10
			// Mar, the minimum is 11/Mar, and the maximum is 11/Apr for monthly, 25/Mar for
			// biweekly or 18/Mar for weekly. Any other frequency leaves the maximum empty.
			if(Constants.OKR_REMINDER_MONTHLY.equals(okr.getFrequency())) {
				cal.add(Calendar.MONTH, 1);
				remMaxDate = DateFormatter.format(cal, "dd/MMM/yyyy");
			} else if(Constants.OKR_REMINDER_BIWEEKLY.equals(okr.getFrequency())) {
				cal.add(Calendar.DATE, 14);
				remMaxDate = DateFormatter.format(cal, "dd/MMM/yyyy");
			} else if(Constants.OKR_REMINDER_WEEKLY.equals(okr.getFrequency())) {
				cal.add(Calendar.DATE, 7);
				remMaxDate = DateFormatter.format(cal, "dd/MMM/yyyy");
			}
		}
		context.put("remMinDate", remMinDate);
		context.put("remMaxDate", remMaxDate);
		context.put("metricKRProgressAutomation",
				isMetricKRProgressAutomation());
		// As in the objective view, render failures are only logged, and result comes back without
		// "allDetailsHtml".
		StringWriter allDetailsWriter = new StringWriter();
		try {
			templateRenderer.render(
					"/templates/upraise/objectives/kr_details_view.vm", context,
					allDetailsWriter);
			result.put("allDetailsHtml", allDetailsWriter.toString());
		} catch (RenderingException e) {
			log.error("RenderingException in createDetailsPageHtml function", e);
		} catch (IOException e) {
			log.error("IOException in createDetailsPageHtml function", e);
		} catch (JSONException e) {
			log.error("JSONException in createDetailsPageHtml function", e);
		}
		return result;
	}

}

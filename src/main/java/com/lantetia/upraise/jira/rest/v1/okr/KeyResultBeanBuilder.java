/*
 * Turns key-result records and objective issue or JQL links into REST beans for the OKR API, along
 * with their grade listings. buildShort produces the core bean: type label, owner, KPI values,
 * rounded progress and an optional confidence status. build adds attachments, linked issue or JQL
 * actions and Jira date formats on top of it. buildShortIssueKR does the same for an
 * objective-level link. The two grade builders reuse these short builders, take the grading rules
 * from the objective or its cycle, keep only the grades visible for the objective's status, and
 * render each one raw or through getGrade's JSON lookup.
 */
package com.lantetia.upraise.jira.rest.v1.okr;

import com.lantetia.upraise.jira.rest.v1.common.AttachmentBean;
import com.lantetia.upraise.jira.rest.v1.common.IdNameBean;
import com.lantetia.upraise.jira.rest.v1.user.UserBean;
import com.lantetia.upraise.jira.rest.v1.user.UserBeanBuilder;
import com.lantetia.upraise.models.common.Attachment;
import com.lantetia.upraise.models.objectives.ConfidenceStatus;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveComment;
import com.lantetia.upraise.models.objectives.ObjectiveGrade;
import com.lantetia.upraise.models.objectives.ObjectiveKeyResult;
import com.lantetia.upraise.models.objectives.ObjectiveLink;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.StaticAccessor;
import com.lantetia.upraise.services.tx.common.AttachmentService;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.vos.UserDetails;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Stateless apart from its injected services; the settings and Jira application properties are
 * read again on every call, so changes show up without rebuilding this object.
 */
public class KeyResultBeanBuilder {
	private final I18nResolver i18n;
	private final UserBeanBuilder userBeanBuilder;
	private final IssueBeanBuilder issueBeanBuilder;
	private final AttachmentService attachmentService;
	private final SettingsService settingsService;
	private final UserService userService;

	public KeyResultBeanBuilder(I18nResolver i18n, UserBeanBuilder userBeanBuilder, IssueBeanBuilder issueBeanBuilder,
			AttachmentService attachmentService, SettingsService settingsService, UserService userService) {
		this.i18n = i18n;
		this.userBeanBuilder = userBeanBuilder;
		this.issueBeanBuilder = issueBeanBuilder;
		this.attachmentService = attachmentService;
		this.settingsService = settingsService;
		this.userService = userService;
	}

	/**
	 * Full detail view of one key result: the buildShort fields plus attachments, actions and the
	 * Jira date formats the client needs to render timestamps.
	 */
	public KeyResultBean build(ObjectiveKeyResult kr, User loggedIn, ApplicationUser loggedInUser) {
		KeyResultBean k = buildShort(kr);
		// Attachments are looked up under the "KR" category by key-result id; a null or empty
		// result leaves the bean's attachment list unset rather than empty.
		List<Attachment> attachments = attachmentService.getAllAttachements("KR", kr.getID());
		if (attachments != null && attachments.size() > 0) {
			List<AttachmentBean> list = new ArrayList();
			for (Attachment attachment : attachments) {
				AttachmentBean bean = new AttachmentBean(attachment.getId(), attachment.getCreator(),
						attachment.getCreated(), attachment.getFileName(), attachment.getMimeType(),
						attachment.getSize());
				list.add(bean);
			}
			k.setAttachments(list);
		}
		// Actions are set only when at least one exists, so a key result with no links carries no
		// actions field at all.
		List<KeyResultBean> krActions = buildKrActions(kr, loggedInUser);
		if (krActions.size() > 0) {
			k.setActions(krActions);
		}
		
		// Default-backed lookups fall back to Jira's built-in formats when the instance has not
		// overridden them.
		String dateTimeFormat = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.complete");
        String dateFormat = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.dmy");
        
		k.setDateTimeFormat(dateTimeFormat);
		k.setDateFormat(dateFormat);
		
		return k;
	}

	/**
	 * Builds one bean per issue or JQL link attached to the key result; a null link list gives an
	 * empty result, never null.
	 */
	public List<KeyResultBean> buildKrActions(ObjectiveKeyResult kr, ApplicationUser loggedInUser) {
		List<KeyResultBean> krActions = new ArrayList();
		// Fetched once before the loop and reused as the owner fallback for every link whose owner
		// cannot be resolved.
		UserDetails unassigned = this.userService.getUnassignedUserAvatar(loggedInUser);
		if (kr.getKrIssueLinks() != null) {
			for (ObjectiveLink objectiveLink : kr.getKrIssueLinks()) {
				KeyResultBean k = new KeyResultBean();
				k.setLinkId(objectiveLink.getId());
				// Any link type other than the key-result issue type is treated as JQL. The bean's
				// id stays the raw link type, while only its label comes from the mapped
				// key-result type.
				long typeId = objectiveLink.getLinkType().intValue() == Constants.OKR_LINK_TYPE_KR_ISSUE ? Constants.OBJ_KEY_RESULT_TYPE_ISSUE : Constants.OBJ_KEY_RESULT_TYPE_JQL;
				IdNameBean type = new IdNameBean(Long.valueOf(objectiveLink.getLinkType().longValue()),
						this.i18n.getText("upraise.okr.type." + typeId));
				k.setType(type);
				if (objectiveLink.getLinkType().intValue() == Constants.OKR_LINK_TYPE_KR_ISSUE) {
					k.setIssueId(objectiveLink.getLinkedId());
					// When no Jira user matches the stored owner key, findJiraUser receives the
					// raw owner string instead of a user key.
					ApplicationUser user = StaticAccessor.getUserManagerService().getUserByKey(objectiveLink.getOwner());
					UserDetails ownerDetails = this.userService.findJiraUser(user,
							user != null ? user.getKey() : objectiveLink.getOwner());
					if (ownerDetails != null) {
						// The owner details are written onto the link itself, so the link is
						// changed by this call; this happens before the link is passed to
						// issueBeanBuilder.buildShort.
						objectiveLink.setOwnerDetails(ownerDetails);
					} else {
						objectiveLink.setOwnerDetails(unassigned);
					}
					IssueBean issueBean = this.issueBeanBuilder.buildShort(objectiveLink);
					k.setIssue(issueBean);
				} else {
					k.setTitle(objectiveLink.getTitle());
					k.setJql(objectiveLink.getJql());
				}
				krActions.add(k);
			}
		}
		return krActions;
	}

	/**
	 * Lightweight bean shared by build and both grade builders, so any field added here appears in
	 * all of them.
	 */
	public KeyResultBean buildShort(ObjectiveKeyResult kr) {
		KeyResultBean k = new KeyResultBean();
		k.setId(kr.getID());
		if ((kr.getType().intValue() == Constants.OBJ_KEY_RESULT_TYPE_CHECKBOX) || (kr.getType().intValue() == Constants.OBJ_KEY_RESULT_TYPE_KPI)) {
			// Only checkbox and KPI key results get a display key; for id 42 it is "OKR-42".
			k.setKey("OKR-" + kr.getID());
		}
		// The label key comes from the raw type number, so a new type needs a matching
		// upraise.okr.type.<n> message.
		IdNameBean type = new IdNameBean(Long.valueOf(kr.getType().longValue()),
				this.i18n.getText("upraise.okr.type." + kr.getType()));
		k.setType(type);
		k.setTitle(kr.getName());
		k.setDescription(kr.getMessage());
		UserBean owner = this.userBeanBuilder.buildShort(kr.getOwner(), null, kr.getOwnerDetails());
		k.setOwner(owner);
		// Original, target and current values only mean something for KPI results and are left
		// unset for other types.
		if (kr.getType().intValue() == Constants.OBJ_KEY_RESULT_TYPE_KPI) {
			k.setOriginalValue(kr.getOriginalValue());
			k.setTargetValue(kr.getTargetValue());
			k.setCurrentValue(kr.getCurrentValue());
		}
		// Progress is rounded half-up to two decimals, e.g. 66.666 becomes 66.67.
		double percent = new BigDecimal(kr.getProgress().doubleValue()).setScale(2, RoundingMode.HALF_UP).doubleValue();
		ProgressBean progress = null;

		// Boolean.valueOf yields true only for the text "true" in any case; a missing setting or
		// any other value turns scores off.
		boolean confStatusScoresEnabled = Boolean.valueOf(this.settingsService.get("CONF_STATUS_SCORES_ENABLED"));

		ConfidenceStatus confStatus = kr.getConfidenceStatus();

		// Confidence is reported only while the objective is ready or in progress; in any other
		// status, or with no confidence status, progress carries the percentage alone.
		if ((confStatus != null)
				&& ((kr.getObjective().getStatus().intValue() == Constants.OBJECTIVE_STATUS_READY) || (kr.getObjective().getStatus().intValue() == Constants.OBJECTIVE_STATUS_IN_PROGRESS))) {

			IdNameBean confStatusBean = new IdNameBean((long) confStatus.getId(), confStatus.getDisplayName());

			// The score is included only when scores are enabled and it is non-null and
			// non-negative, so a stored -1 is sent as null.
			progress = new ProgressBean(percent, confStatusBean,
					(confStatusScoresEnabled) && (kr.getConfidenceScore() != null)
							&& (kr.getConfidenceScore().doubleValue() >= 0.0D) ? kr.getConfidenceScore() : null);

		} else
			progress = new ProgressBean(percent, null, null);

		k.setProgress(progress);
		k.setDueDate(kr.getDueDate());
		k.setWeightage(kr.getWeightage());
		k.setOrderIndex(kr.getIndexNo());
		k.setLastPunchedIn(kr.getPunchedIn());

		// This is the stored link count, not the number of action beans built by buildKrActions.
		k.setTotalActions(kr.getKrIssueLinksCount());

		String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
		// The URL is built from the instance base URL and the key-result id, ending in /getgrades;
		// buildShortIssueKR uses a different ending for links.
		k.setGradeApiUrl(baseUrl + "/rest/lantetia-upraise/1.0/okr/keyresult/" + kr.getID() + "/getgrades");

		return k;
	}

	/**
	 * Bean for an objective-level issue or JQL link. Unlike buildKrActions, the type id here is
	 * the mapped key-result type, not the raw link type. No owner is resolved, and no due date or
	 * action count is set.
	 */
	public KeyResultBean buildShortIssueKR(ObjectiveLink kr, Objective obj) {
		KeyResultBean k = new KeyResultBean();
		k.setLinkId(kr.getId());
		long typeId = kr.getLinkType().intValue() == Constants.OKR_LINK_TYPE_OBJ_ISSUE ? Constants.OBJ_KEY_RESULT_TYPE_ISSUE : Constants.OBJ_KEY_RESULT_TYPE_JQL;
		IdNameBean type = new IdNameBean(Long.valueOf(typeId),
				this.i18n.getText("upraise.okr.type." + typeId));
		k.setType(type);
		if (kr.getLinkType().intValue() == Constants.OKR_LINK_TYPE_OBJ_ISSUE) {
			k.setIssueId(kr.getLinkedId());
			IssueBean issueBean = this.issueBeanBuilder.buildShort(kr);
			k.setIssue(issueBean);
		} else {
			k.setTitle(kr.getTitle());
			k.setJql(kr.getJql());
		}
		// Same two-decimal half-up rounding as buildShort, so link and key-result progress display
		// alike.
		double percent = new BigDecimal(kr.getProgress().doubleValue()).setScale(2, RoundingMode.HALF_UP).doubleValue();
		ProgressBean progress = null;

		boolean confStatusScoresEnabled = Boolean.valueOf(this.settingsService.get("CONF_STATUS_SCORES_ENABLED"));

		ConfidenceStatus confStatus = kr.getConfidenceStatus();

		// The status check uses the objective passed in, because a link does not carry its own
		// objective here.
		if ((confStatus != null)
				&& ((obj.getStatus().intValue() == Constants.OBJECTIVE_STATUS_READY) || (obj.getStatus().intValue() == Constants.OBJECTIVE_STATUS_IN_PROGRESS))) {

			IdNameBean confStatusBean = new IdNameBean(Long.valueOf(confStatus.getId()), confStatus.getDisplayName());

			progress = new ProgressBean(percent, confStatusBean,
					(confStatusScoresEnabled) && (kr.getConfidenceScore() != null)
							&& (kr.getConfidenceScore().doubleValue() >= 0.0D) ? kr.getConfidenceScore() : null);

		} else
			progress = new ProgressBean(percent, null, null);

		k.setProgress(progress);
		k.setWeightage(kr.getWeightage());
		k.setOrderIndex(kr.getIndexNo());
		k.setLastPunchedIn(kr.getPunchedIn());

		String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
		// Uses the link id and the JQL-specific grades endpoint, so a grade request for a link is
		// never routed to the key-result endpoint.
		k.setGradeApiUrl(baseUrl + "/rest/lantetia-upraise/1.0/okr/keyresult/" + kr.getId() + "/getgrades-jira-jql");
		return k;
	}

	/**
	 * Lets the grade loops iterate over a null grade collection as if it were empty.
	 */
	protected static <T> Iterable<T> emptyIfNull(Iterable<T> iterable) {
		return iterable == null ? Collections.emptyList() : iterable;
	}

	/**
	 * Grade list for a checkbox or KPI key result, wrapped with the key result's short bean and
	 * the date formats.
	 */
	public KrGradeBean buildKrGradeBean(Objective obj, ObjectiveKeyResult kr, User loggedIn) {
		KrGradeBean krGradeBean = new KrGradeBean();
		KeyResultBean krBean = buildShort(kr);
		krGradeBean.setKeyResult(krBean);
		int gradingType;
		String gradingSettings;

		// The objective's own grading type and settings are used only when its settings text is
		// non-null; otherwise both come from the objective's cycle.
		if (obj.getGradingSettings() != null) {
			gradingType = obj.getGradingType();
			gradingSettings = obj.getGradingSettings();
		} else {
			gradingType = obj.getObjectiveCycle().getGradingType();
			gradingSettings = obj.getObjectiveCycle().getGradingSettings();
		}

		List<ObjectiveGradeItemBean> items = new ArrayList();
		for (ObjectiveGrade grade : emptyIfNull(obj.getObjectiveGrades())) {
			boolean flag = false;

			// Completed and carried-forward objectives show every grade. While ready for grading,
			// a user sees only the grades they created, and in any other status no grade passes.
			if ((Constants.OBJECTIVE_STATUS_COMPLETED == obj.getStatus().intValue()) || (Constants.OBJECTIVE_STATUS_CARRIED_FORWARD == obj.getStatus().intValue())) {
				flag = true;
			} else if ((Constants.OBJECTIVE_STATUS_READY_FOR_GRADING == obj.getStatus().intValue()) && (grade.getCreator().equals(loggedIn.getUsername()))) {
				flag = true;
			}
			// The grade must point at this key result's id and have a checkbox or KPI type, so a
			// link grade that happens to share the id is skipped.
			if ((flag) && (grade.getOkrId() != null) && (grade.getOkrId().equals(kr.getID()))
					&& ((grade.getOkrType().equals(Integer.valueOf(Constants.OBJ_KEY_RESULT_TYPE_CHECKBOX)))
							|| (grade.getOkrType().equals(Integer.valueOf(Constants.OBJ_KEY_RESULT_TYPE_KPI))))) {
				ObjectiveGradeItemBean item = new ObjectiveGradeItemBean();
				ApplicationUser user = StaticAccessor.getUserManagerService().getUserByKey(grade.getCreator());
				// As with link owners, an unknown creator key is passed through as a raw string so
				// that some display details can still be produced.
				UserDetails userDetails = this.userService.findJiraUser(user, user != null ? user.getKey() : grade.getCreator());
				UserBean gradesBy = this.userBeanBuilder.buildShort(grade.getCreator(), null, userDetails);
				item.setGradesBy(gradesBy);
				GradeDetailsBean grades = new GradeDetailsBean();
				grades.setGradedOn(grade.getCreated());
				// Scale grading shows the stored number as text, e.g. 3.0 becomes "3.0"; every
				// other grading type is mapped to a choice name by getGrade.
				if (gradingType == Constants.OBJECTIVE_GRADING_TYPE_SCALE)
					grades.setGrade(grade.getGrade().toString());
				 else
				grades.setGrade(getGrade(grade, gradingType, gradingSettings));

				// Comments are looked up per grade creator on the key result, so each grader's own
				// comment sits next to their grade.
				ObjectiveComment comment = kr.getOkrGradeComment(grade.getCreator());
				if (comment != null) {
					grades.setComment(comment.getMessage());
				}
				item.setGrades(grades);

				items.add(item);
			}
		}
		krGradeBean.setGrades(items);
		
		String dateTimeFormat = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.complete");
        String dateFormat = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.dmy");
		krGradeBean.setDateTimeFormat(dateTimeFormat);
		krGradeBean.setDateFormat(dateFormat);
		return krGradeBean;
	}

	/**
	 * Link counterpart of buildKrGradeBean; it matches grades by link id and by issue or JQL type
	 * instead.
	 */
	public KrGradeBean buildKrLinkGradeBean(Objective obj, ObjectiveLink ol, User loggedIn) {
		KrGradeBean krGradeBean = new KrGradeBean();
		// The link passed in is swapped for the objective's own link with the same id, so progress
		// and comments come from that instance. If none matches, the argument is used as given.
		List<ObjectiveLink> krLinks = obj.getObjectiveIssueLinks();
		if (krLinks != null) {
			for (ObjectiveLink olink : krLinks) {
				if (olink.getId().equals(ol.getId())) {
					ol = olink;
					break;
				}
			}
		}
		KeyResultBean krBean = buildShortIssueKR(ol, obj);
		krGradeBean.setKeyResult(krBean);

		int gradingType;
		String gradingSettings;
		if (obj.getGradingSettings() != null) {
			gradingType = obj.getGradingType();
			gradingSettings = obj.getGradingSettings();
		} else {
			gradingType = obj.getObjectiveCycle().getGradingType();
			gradingSettings = obj.getObjectiveCycle().getGradingSettings();
		}

		List<ObjectiveGradeItemBean> items = new ArrayList();
		for (ObjectiveGrade grade : emptyIfNull(obj.getObjectiveGrades())) {
			boolean flag = false;
			if ((Constants.OBJECTIVE_STATUS_COMPLETED == obj.getStatus().intValue()) || (Constants.OBJECTIVE_STATUS_CARRIED_FORWARD == obj.getStatus().intValue())) {
				flag = true;
			} else if ((Constants.OBJECTIVE_STATUS_READY_FOR_GRADING == obj.getStatus().intValue()) && (grade.getCreator().equals(loggedIn.getUsername()))) {
				flag = true;
			}
			if ((flag) && (grade.getOkrId() != null) && (grade.getOkrId().equals(ol.getId()))
					&& ((grade.getOkrType().equals(Integer.valueOf(Constants.OBJ_KEY_RESULT_TYPE_ISSUE)))
							|| (grade.getOkrType().equals(Integer.valueOf(Constants.OBJ_KEY_RESULT_TYPE_JQL))))) {
				ObjectiveGradeItemBean item = new ObjectiveGradeItemBean();
				ApplicationUser user = StaticAccessor.getUserManagerService().getUserByKey(grade.getCreator());
				UserDetails userDetails = this.userService.findJiraUser(user, user != null ? user.getKey() : grade.getCreator());
				UserBean gradesBy = this.userBeanBuilder.buildShort(grade.getCreator(), null, userDetails);
				item.setGradesBy(gradesBy);
				GradeDetailsBean grades = new GradeDetailsBean();
				grades.setGradedOn(grade.getCreated());

				// Same rendering rule as for key results: the raw number for scale grading,
				// otherwise a choice name.
				if (gradingType == Constants.OBJECTIVE_GRADING_TYPE_SCALE)
					grades.setGrade(grade.getGrade().toString());
				 else
					grades.setGrade(getGrade(grade, gradingType, gradingSettings));

				ObjectiveComment comment = ol.getOkrGradeComment(grade.getCreator());
				if (comment != null) {
					grades.setComment(comment.getMessage());
				}
				item.setGrades(grades);

				items.add(item);
			}
		}
		krGradeBean.setGrades(items);
		
		String dateTimeFormat = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.complete");
        String dateFormat = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.dmy");
		krGradeBean.setDateTimeFormat(dateTimeFormat);
		krGradeBean.setDateFormat(dateFormat);
		return krGradeBean;
	}

	/**
	 * Parses the grading settings JSON and returns the name of the last entry in "choices" whose
	 * value, read as an int, equals the grade. For choices 1 "Low" and 2 "High", a grade of 2.0
	 * gives "High" and 1.5 matches nothing. Any exception, such as unparsable settings or a
	 * missing choices array, also yields an empty string.
	 */
	public String getGrade(ObjectiveGrade grade, int gradingType, String gradingSettings) {
		String gradeName = "";
		try {
			ObjectMapper mapper = new ObjectMapper();
			JsonNode settings = mapper.readTree(gradingSettings);
			for (JsonNode choice : settings.get("choices")) {
				// asInt truncates the choice value, so a choice stored as 2.5 compares as 2.
				if (grade.getGrade().doubleValue() == choice.get("value").asInt())
					gradeName = choice.get("name").asText();
			}
		} catch (Exception e) {
		}
		return gradeName;
	}
}

/*
 * Models one key result that links an objective to either a Jira issue or a saved JQL query, on
 * top of the fields inherited from KeyResults. Stored ids and audit fields sit beside resolved
 * objects (linkedObject, sourceObject) that callers set later. The display and lookup methods cast
 * those objects and branch on linkType, so they assume the matching objects are already set.
 * toJson gathers the same data into one JSON object, adding issue-specific or JQL-specific keys.
 */
package com.lantetia.upraise.models.objectives;

import com.lantetia.upraise.models.common.HistoryField;
import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.utils.DateFormatter;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.vos.UserDetails;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.util.json.JSONObject;

import java.net.URLEncoder;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * With FIELD access, JAXB binds the fields directly, so derived getters such as
 * getCreatedFormatted or getOwnerTeamsCsv do not appear in XML output.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ObjectiveLink extends KeyResults {

	private static final Logger log = LoggerFactory.getLogger(ObjectiveLink.class);

	/**
	 * The capitalised name is also the JAXB element name under field access.
	 */
	private Long Id;
	private String creator;
	private UserDetails creatorDetails;
	private String modifiedBy;
	private UserDetails modifierDetails;
	private Date created;
	private Date modified;
	private Integer linkType;
	private Long sourceId;
	private Long linkedId;
	private Long sourceOkrId;
	private Integer sourceOkrType;
	/**
	 * Holds the resolved link target; getLinkedObjectDueDateFormatted, getDueDateColor and toJson
	 * cast it to MutableIssue.
	 */
	private Object linkedObject;
	/**
	 * Holds the owning objective; getOkrGrade, getOkrGradeComment and getDueDateColor cast it to
	 * Objective.
	 */
	private Object sourceObject;
	private Object sourceOkrObject;
	private UserDetails ownerDetails;

	@HistoryField
	private Integer weightage;
	@HistoryField
	private Boolean isDeleted = Boolean.FALSE;
	private String owner;
	private Double progress;
	private boolean isEpic;
	private Date punchedIn;
	private String jql;
	private String title;
	private List<Team> ownerTeams;
	/**
	 * Starts true until a caller clears it with setJiraPermission(false).
	 */
	private boolean isJiraPermission = Boolean.TRUE;
	private ConfidenceStatus confidenceStatus;
	private Double confidenceScore;

	// For due date indication red || green
	public static final int DUE_DATE_COLOR_DEFAULT = 0;
	public static final int DUE_DATE_COLOR_GREEN = 1;
	public static final int DUE_DATE_COLOR_RED = 2;

	/**
	 * The opUserKey argument becomes owner; the detail objects, resolved objects and display
	 * fields stay unset until their setters run.
	 */
	public ObjectiveLink(Long id, String creator, String opUserKey, String modifiedBy, Date created, Date modified,
			Integer linkType, Long sourceId, Long linkedId, Long sourceOkrId, Integer sourceOkrType) {
		super();
		Id = id;
		this.creator = creator;
		this.owner = opUserKey;
		this.modifiedBy = modifiedBy;
		this.created = created;
		this.modified = modified;
		this.linkType = linkType;
		this.sourceId = sourceId;
		this.linkedId = linkedId;
		this.sourceOkrId = sourceOkrId;
		this.sourceOkrType = sourceOkrType;
	}

	public ObjectiveLink() {
	}

	public Long getId() {
		return Id;
	}

	public void setId(Long id) {
		Id = id;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(String modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	public Date getCreated() {
		return created;
	}

	public String getCreatedFormatted() {
		return DateFormatter.formatDateTime(getCreated());
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public Date getModified() {
		return modified;
	}

	public String getModifiedFormatted() {
		return DateFormatter.formatDateTime(modified);
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

	public Integer getLinkType() {
		return linkType;
	}

	public void setLinkType(Integer linkType) {
		this.linkType = linkType;
	}

	public Long getSourceId() {
		return sourceId;
	}

	public void setSourceId(Long sourceId) {
		this.sourceId = sourceId;
	}

	public Long getLinkedId() {
		return linkedId;
	}

	public void setLinkedId(Long linkedId) {
		this.linkedId = linkedId;
	}

	public Object getLinkedObject() {
		return linkedObject;
	}

	public void setLinkedObject(Object linkedObject) {
		this.linkedObject = linkedObject;
	}

	/**
	 * For displaying issue's duedate in okr links issue->krs
	 */
	public String getLinkedObjectDueDateFormatted() {
		// Returns null when no issue is attached; otherwise formats the issue due date with Jira's
		// "jira.lf.date.dmy" application property as the pattern.
		if (linkedObject != null) {
			Date duedate = ((MutableIssue) linkedObject).getDueDate();
			String dateFormat = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.dmy");
			return DateFormatter.formatWithoutTz(duedate, dateFormat);
		}
		return null;
	}

	public Date getPunchedIn() {
		return punchedIn;
	}

	public void setPunchedIn(Date punchedIn) {
		this.punchedIn = punchedIn;
	}

	public String getPunchedInFormatted() {
		return DateFormatter.formatDateTime(getPunchedIn());
	}

	public Object getSourceObject() {
		return sourceObject;
	}

	public void setSourceObject(Object sourceObject) {
		this.sourceObject = sourceObject;
	}

	public Long getSourceOkrId() {
		return sourceOkrId;
	}

	public void setSourceOkrId(Long sourceOkrId) {
		this.sourceOkrId = sourceOkrId;
	}

	public Integer getSourceOkrType() {
		return sourceOkrType;
	}

	public void setSourceOkrType(Integer sourceOkrType) {
		this.sourceOkrType = sourceOkrType;
	}

	public Object getSourceOkrObject() {
		return sourceOkrObject;
	}

	public void setSourceOkrObject(Object sourceOkrObject) {
		this.sourceOkrObject = sourceOkrObject;
	}

	public UserDetails getOwnerDetails() {
		return ownerDetails;
	}

	public void setOwnerDetails(UserDetails ownerDetails) {
		this.ownerDetails = ownerDetails;
	}

	public Integer getWeightage() {
		return weightage;
	}

	public void setWeightage(Integer weightage) {
		this.weightage = weightage;
	}

	public Boolean getIsDeleted() {
		return isDeleted;
	}

	public void setIsDeleted(Boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public boolean isJiraPermission() {
		return isJiraPermission;
	}

	public void setJiraPermission(boolean isJiraPermission) {
		this.isJiraPermission = isJiraPermission;
	}

	/**
	 * Searches the source objective's grades and returns the first one that matches this link's
	 * Id, was created by userKey, and is typed as an issue or JQL key result. Returns null for
	 * other link types, when no objective is set, or when nothing matches.
	 */
	public ObjectiveGrade getOkrGrade(String userKey) {
		if ((linkType.equals(Constants.OKR_LINK_TYPE_OBJ_ISSUE) || linkType.equals(Constants.OKR_LINK_TYPE_OBJ_JQL)) && sourceObject != null) {
			Objective obj = (Objective) sourceObject;
			for (ObjectiveGrade objGrade : obj.getObjectiveGrades()) {
				if (this.Id.equals(objGrade.getOkrId()) && objGrade.getCreator().equals(userKey)
						&& objGrade.getOkrType() != null
						&& (Constants.OBJ_KEY_RESULT_TYPE_ISSUE == objGrade.getOkrType().intValue() || Constants.OBJ_KEY_RESULT_TYPE_JQL == objGrade.getOkrType().intValue())) {
					return objGrade;
				}
			}
		}
		return null;
	}

	/**
	 * Follows the same matching as getOkrGrade over the objective's comments, but also requires
	 * the comment event to be the grade event. A null comment list yields null.
	 */
	public ObjectiveComment getOkrGradeComment(String userKey) {
		if ((linkType.equals(Constants.OKR_LINK_TYPE_OBJ_ISSUE) || linkType.equals(Constants.OKR_LINK_TYPE_OBJ_JQL)) && sourceObject != null) {
			Objective obj = (Objective) sourceObject;
			if ((obj != null) && (obj.getObjectiveComments() != null)) {
				for (ObjectiveComment comment : obj.getObjectiveComments()) {
					if (this.Id.equals(comment.getObjectiveKeyResultId()) && comment.getCreator().equals(userKey)
							&& comment.getOkrType() != null
							&& (Constants.OBJ_KEY_RESULT_TYPE_ISSUE == comment.getOkrType().intValue() || Constants.OBJ_KEY_RESULT_TYPE_JQL == comment.getOkrType().intValue())
							&& comment.getEvent() != null && Constants.OBJ_COMMENT_EVENT_GRADE == comment.getEvent().intValue()) {
						return comment;
					}
				}
			}
		}
		return null;
	}

	public Double getProgress() {
		return progress;
	}

	public void setProgress(Double progress) {
		this.progress = progress;
	}

	/**
	 * Delegates to Util, which receives this whole link; toJson uses the result as the issue
	 * progress value.
	 */
	public String countIssueLinkProgress() {
		return Util.countIssueLinkProgress(this);
	}

	/**
	 * Returns GREEN when the objective is due strictly after the issue, and RED otherwise.
	 * Example: objective due day 20 and issue due day 15 gives GREEN, while both due on day 20
	 * gives RED. Non-issue links, missing objects, or an issue without a due date give DEFAULT.
	 */
	public int getDueDateColor() {
		if ((linkedObject != null) && (sourceObject != null) && linkType.equals(Constants.OKR_LINK_TYPE_OBJ_ISSUE)) {
			Date krDueDate = ((MutableIssue) linkedObject).getDueDate();
			Date objDueDate = ((Objective) sourceObject).getDueDate();
			if (krDueDate != null) {
				if (objDueDate.after(krDueDate)) {
					return DUE_DATE_COLOR_GREEN;
				} else {
					return DUE_DATE_COLOR_RED;
				}
			}
		}
		return DUE_DATE_COLOR_DEFAULT;
	}

	public boolean isEpic() {
		return isEpic;
	}

	public void setEpic(boolean isEpic) {
		this.isEpic = isEpic;
	}

	/**
	 * Common keys are written first and type-specific keys after them, so later puts override
	 * earlier ones.
	 */
	public JSONObject toJson() {
		JSONObject objLinkJson = new JSONObject();
		try {
			objLinkJson.put("id", this.getId());
			objLinkJson.put("linkType", this.getLinkType());
			objLinkJson.put("sourceId", this.getSourceId());
			objLinkJson.put("linkedId", this.getLinkedId());
			objLinkJson.put("progress", this.getProgress());
			objLinkJson.put("punchedIn", this.getPunchedInFormatted());
			// Writes -1 when there is no punch-in, so consumers can tell "never" apart from zero
			// days.
			objLinkJson.put("days", this.getPunchedIn() != null ? Util.getNoOfDaysFromToday(this.getPunchedIn()) : -1L);
			objLinkJson.put("isEpic", this.isEpic());
			objLinkJson.put("weightage", this.getWeightage());

			// issue link
			if (this.getLinkType().intValue() == Constants.OKR_LINK_TYPE_OBJ_ISSUE) {
				if (this.getLinkedObject() != null) {
					MutableIssue ai = (MutableIssue) this.getLinkedObject();
					objLinkJson.put("issueKey", ai.getKey());
					objLinkJson.put("summary", ai.getSummary());
					objLinkJson.put("issueType", ai.getIssueType().getName());
					objLinkJson.put("iconUrl", ai.getIssueType().getIconUrl());
					String duedt = DateFormatter.formatDate(ai.getDueDate());
					// Falls back to the placeholder text when the formatted due date is blank.
					objLinkJson.put("dueDate", StringUtils.isNotBlank(duedt) ? duedt : "No due date");
					// Replaces the numeric progress put above with the string computed by
					// countIssueLinkProgress.
					objLinkJson.put("progress", this.countIssueLinkProgress());
					objLinkJson.put("owner", ai.getAssigneeId());
					objLinkJson.put("statusName", ai.getStatus().getName());
					objLinkJson.put("statusColor", ai.getStatus().getStatusCategory().getColorName());

				}
				// Written for every issue link, even when no issue object is attached.
				objLinkJson.put("confStatus", this.getConfidenceStatus().toJson());
				objLinkJson.put("confScore", this.getConfidenceScore());
			// JQL link
			} else if (this.getLinkType().intValue() == Constants.OKR_LINK_TYPE_OBJ_JQL) {
				objLinkJson.put("title", this.getTitle());
				objLinkJson.put("jql", this.getJql());
				objLinkJson.put("encodedJql", this.getEncodedJql());
				objLinkJson.put("confStatus", this.getConfidenceStatus().toJson());
				objLinkJson.put("confScore", this.getConfidenceScore());
			}

		} catch (Exception e) {
			log.error("Error while converting objective link to json", e);
		}
		return objLinkJson;
	}

	@Override
	public String toString() {
		// Shows only the stored ids and audit fields; the resolved objects and details are left
		// out.
		return "ObjectiveLink [Id=" + Id + ", creator=" + creator + ", modifiedBy=" + modifiedBy + ", created=" + created
				+ ", modified=" + modified + ", linkType=" + linkType + ", sourceId=" + sourceId + ", owner=" + owner
				+ ", linkedId=" + linkedId + ", isDeleted=" + isDeleted + "]";
	}

	public String getJql() {
		return jql;
	}

	public void setJql(String jql) {
		this.jql = jql;
	}

	/**
	 * Encodes in form style with UTF-8, so "a = b" becomes "a+%3D+b". Any exception, including the
	 * one raised for a null jql, returns jql unchanged.
	 */
	public String getEncodedJql() {
		try {
			return URLEncoder.encode(jql, "UTF-8");
		} catch (Exception e) {
			return jql;
		}
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<Team> getOwnerTeams() {
		return ownerTeams;
	}

	public void setOwnerTeams(List<Team> ownerTeams) {
		this.ownerTeams = ownerTeams;
	}

	public UserDetails getCreatorDetails() {
		return creatorDetails;
	}

	public void setCreatorDetails(UserDetails creatorDetails) {
		this.creatorDetails = creatorDetails;
	}

	public UserDetails getModifierDetails() {
		return modifierDetails;
	}

	public void setModifierDetails(UserDetails modifierDetails) {
		this.modifierDetails = modifierDetails;
	}

	/**
	 * Joins the team names with commas and strips the trailing comma. Teams Alpha and Beta give
	 * "Alpha,Beta"; a null or empty list gives "".
	 */
	public String getOwnerTeamsCsv() {
		StringBuilder csv = new StringBuilder();
		if (ownerTeams != null && ownerTeams.size() > 0) {
			for (Team t : ownerTeams) {
				csv.append(t.getName()).append(",");
			}
		}
		return StringUtils.removeEnd(csv.toString(), ",");
	}

	public Double getConfidenceScore() {
		return confidenceScore;
	}

	public void setConfidenceScore(Double confidenceScore) {
		this.confidenceScore = confidenceScore;
	}

	/**
	 * Math.round rounds halves up, so 2.5 gives 3 and 2.4 gives 2; a null score stays null.
	 */
	public Integer getRoundedConfidenceScore() {
		if (confidenceScore == null) {
			return null;
		}
		return (int) Math.round(confidenceScore);
	}

	public ConfidenceStatus getConfidenceStatus() {
		return confidenceStatus;
	}

	public void setConfidenceStatus(ConfidenceStatus confidenceStatus) {
		this.confidenceStatus = confidenceStatus;
	}

}

/*
 * Models one key result of an objective, together with display data that callers load around it:
 * owner, creator and modifier details, owner teams, issue links, latest comment and history. Two
 * constructors match two different row shapes, and everything else is filled through setters, so
 * any of those loaded fields may still be null. The checked state, progress and JSON output all
 * read originalValue, targetValue and currentValue. toJson gathers these with the formatted dates
 * into one object. Grade comments are found by scanning the parent objective's comments, so the
 * objective must carry them. Permission checks hand this key result to OkrPermission.
 */
package com.lantetia.upraise.models.objectives;

import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.utils.DateFormatter;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.utils.permissions.OkrPermission;
import com.lantetia.upraise.vos.UserDetails;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.json.JSONObject;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A key result of an objective. Type 1 is a checklist item (0 to 1), type 2 a metric that moves
 * from its original value towards its target value; progress is the share of that distance
 * covered. Progress calculation mode 1 takes the value from Jira instead of manual check-ins.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ObjectiveKeyResult {

	/**
	 * Used only by toJson to log a conversion failure.
	 */
	private static final Logger log = LoggerFactory.getLogger(ObjectiveKeyResult.class);

	/**
	 * The only progressCalMode value that isProgressCalModeAutomatic treats as automatic.
	 */
	private static final int PROGRESS_CAL_MODE_AUTOMATIC = 1;

	private Long ID;
	private Objective objective;
	private String name;
	private String message;
	private Integer type;
	private String owner;
	private UserDetails ownerDetails;
	private List<Team> ownerTeams;
	private String creator;
	private UserDetails creatorDetails;
	private String modifiedBy;
	private UserDetails modifierDetails;
	private Date created;
	private Date modified;
	private Double originalValue;
	private Double targetValue;
	private Double currentValue;
	private Date dueDate;
	/**
	 * The default of FALSE holds for the no-argument and query constructors; the first constructor
	 * overwrites it with whatever is passed, including null.
	 */
	private Boolean isDeleted = Boolean.FALSE;
	/**
	 * Boxed, so the first constructor leaves it null; the query constructor turns its int column
	 * into a Double, for example 25 becomes 25.0.
	 */
	private Double weightage;
	/**
	 * Primitive, so it reads 0 when neither the query constructor nor setIndexNo set it.
	 */
	private int indexNo;
	private Date punchedIn;
	private Integer frequency;
	private Date reminder;
	private ConfidenceStatus confidenceStatus;
	private Double confidenceScore;
	private Integer progressCalMode;
	private String progressCalFormula;
	private List<ObjectiveKRProgressConfig> objectiveKRProgressConfig;
	private List<ObjectiveLink> krIssueLinks;
	/**
	 * Not derived from krIssueLinks: it stays null until setKrIssueLinksCount is called, even when
	 * the list is loaded.
	 */
	private Integer krIssueLinksCount;
	private ObjectiveComment latestComment;
	private List<ObjectiveHistoryGroup> objectiveHistoryGroups;

	public ObjectiveKeyResult() {
	}

	public ObjectiveKeyResult(Long ID, Objective objective, String name, Integer type, String owner, String creator,
			String modifiedBy, Date created, Date modified, Double originalValue, Double targetValue,
			Double currentValue, Date dueDate, Boolean isDeleted) {
		// Weightage, indexNo, message, punchedIn and all detail, team, link and comment fields are
		// left unset by this constructor.
		this.ID = ID;
		this.objective = objective;
		this.name = name;
		this.type = type;
		this.owner = owner;
		this.creator = creator;
		this.modifiedBy = modifiedBy;
		this.created = created;
		this.modified = modified;
		this.originalValue = originalValue;
		this.targetValue = targetValue;
		this.currentValue = currentValue;
		this.dueDate = dueDate;
		this.isDeleted = isDeleted;
	}

	/**
	 * Builds from the columns of a list query; the objective passed usually carries its id only.
	 */
	public ObjectiveKeyResult(long id, String name, String message, int type, String owner, String creator,
			Date created, Double originalValue, Double targetValue, Double currentValue, Date dueDate, int weightage,
			int indexNo, Date punchedIn, Objective objective) {
		// Unlike the first constructor, this one leaves modifiedBy and modified null and keeps the
		// FALSE default of isDeleted.
		this.ID = id;
		this.name = name;
		this.message = message;
		this.type = type;
		this.owner = owner;
		this.creator = creator;
		this.created = created;
		this.originalValue = originalValue;
		this.targetValue = targetValue;
		this.currentValue = currentValue;
		this.dueDate = dueDate;
		this.weightage = Double.valueOf(weightage);
		this.indexNo = indexNo;
		this.punchedIn = punchedIn;
		this.objective = objective;
	}

	public Long getID() {
		return ID;
	}

	public void setID(Long ID) {
		this.ID = ID;
	}

	public Objective getObjective() {
		return objective;
	}

	public void setObjective(Objective objective) {
		this.objective = objective;
	}

	public String getName() {
		return name;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Integer getType() {
		return type;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public UserDetails getOwnerDetails() {
		return ownerDetails;
	}

	public void setOwnerDetails(UserDetails ownerDetails) {
		this.ownerDetails = ownerDetails;
	}

	public void setOwnerTeams(List<Team> ownerTeams) {
		this.ownerTeams = ownerTeams;
	}

	public String getOwnerTeamsCsv() {
		// Builds "name," for each team, so teams A and B give "A,B,"; the trailing comma is
		// stripped below.
		StringBuilder csv = new StringBuilder();
		if (ownerTeams != null) {
			for (Team t : ownerTeams) {
				csv.append(t.getName()).append(",");
			}
		}
		// Null or empty ownerTeams gives "", and removeEnd takes off only the single trailing
		// comma, turning "A,B," into "A,B".
		return StringUtils.removeEnd(csv.toString(), ",");
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public UserDetails getCreatorDetails() {
		return creatorDetails;
	}

	public void setCreatorDetails(UserDetails creatorDetails) {
		this.creatorDetails = creatorDetails;
	}

	public String getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(String modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	public UserDetails getModifierDetails() {
		return modifierDetails;
	}

	public void setModifierDetails(UserDetails modifierDetails) {
		this.modifierDetails = modifierDetails;
	}

	public Date getCreated() {
		return created;
	}

	public String getCreatedFormatted() {
		return DateFormatter.formatDateTime(created);
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

	public String getModifiedFormatted() {
		return DateFormatter.formatDateTime(modified);
	}

	public Double getOriginalValue() {
		return originalValue;
	}

	public String getOriginalValueDecimalFormat() {
		return Util.formatNumberTo(originalValue);
	}

	public Double getTargetValue() {
		return targetValue;
	}

	public String getTargetValueDecimalFormat() {
		return Util.formatNumberTo(targetValue);
	}

	public Double getCurrentValue() {
		return currentValue;
	}

	public void setCurrentValue(Double currentValue) {
		this.currentValue = currentValue;
	}

	public String getCurrentValueDecimalFormat() {
		return Util.formatNumberTo(currentValue);
	}

	/**
	 * A checklist item counts as checked once its current value reaches the target.
	 */
	public boolean isChecked() {
		// Either value being null counts as unchecked; with target 1, a current value of 1 or 1.5
		// is checked and 0.5 is not.
		return currentValue != null && targetValue != null && currentValue >= targetValue;
	}

	/**
	 * Progress in percent, rounded to two decimals; see {@link Util#countOkrProgress}.
	 */
	public String countOkrProgress() {
		return Util.countOkrProgress(this);
	}

	public Double getProgress() {
		// Parses the text returned by countOkrProgress, so that text must be a plain decimal
		// number, or Double.valueOf throws NumberFormatException.
		return Double.valueOf(countOkrProgress());
	}

	public Date getDueDate() {
		return dueDate;
	}

	public String getDueDateFormatted() {
		// Reads the Jira look-and-feel date format on every call, so it follows that setting and
		// needs ComponentAccessor to be available.
		String format = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.dmy");
		return DateFormatter.formatWithoutTz(dueDate, format);
	}

	public Boolean getIsDeleted() {
		return isDeleted;
	}

	public void setIsDeleted(Boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	public Double getWeightage() {
		return weightage;
	}

	public void setWeightage(double weightage) {
		this.weightage = weightage;
	}

	public int getIndexNo() {
		return indexNo;
	}

	public void setIndexNo(int indexNo) {
		this.indexNo = indexNo;
	}

	public Date getPunchedIn() {
		return punchedIn;
	}

	public void setPunchedIn(Date punchedIn) {
		this.punchedIn = punchedIn;
	}

	public String getPunchedInFormatted() {
		return DateFormatter.formatDateTime(punchedIn);
	}

	/**
	 * Reminder period code (see the OKR_REMINDER_* constants).
	 */
	public Integer getFrequency() {
		return frequency;
	}

	public void setFrequency(Integer frequency) {
		this.frequency = frequency;
	}

	public void setReminder(Date reminder) {
		this.reminder = reminder;
	}

	/**
	 * Date of the next reminder mail to the owner, or null.
	 */
	public Date getReminder() {
		return reminder;
	}

	public ConfidenceStatus getConfidenceStatus() {
		return confidenceStatus;
	}

	public void setConfidenceStatus(ConfidenceStatus confidenceStatus) {
		this.confidenceStatus = confidenceStatus;
	}

	public Double getConfidenceScore() {
		return confidenceScore;
	}

	public void setConfidenceScore(Double confidenceScore) {
		this.confidenceScore = confidenceScore;
	}

	public void setProgressCalMode(Integer progressCalMode) {
		this.progressCalMode = progressCalMode;
	}

	/**
	 * 1 takes the value from Jira through the progress configuration, 2 is manual; null when not loaded.
	 */
	public Integer getProgressCalMode() {
		return progressCalMode;
	}

	public boolean isProgressCalModeAutomatic() {
		// A null mode, for example when it was never loaded, gives false; 1 gives true; 2 or any
		// other value gives false.
		return progressCalMode != null && progressCalMode.intValue() == PROGRESS_CAL_MODE_AUTOMATIC;
	}

	public void setProgressCalFormula(String progressCalFormula) {
		this.progressCalFormula = progressCalFormula;
	}

	public String getProgressCalFormula() {
		return progressCalFormula;
	}

	public void setObjectiveKRProgressConfig(List<ObjectiveKRProgressConfig> objectiveKRProgressConfig) {
		this.objectiveKRProgressConfig = objectiveKRProgressConfig;
	}

	public List<ObjectiveKRProgressConfig> getObjectiveKRProgressConfig() {
		return objectiveKRProgressConfig;
	}

	/**
	 * Issue links (actions) of this key result.
	 */
	public List<ObjectiveLink> getKrIssueLinks() {
		return krIssueLinks;
	}

	public void setKrIssueLinks(List<ObjectiveLink> krIssueLinks) {
		this.krIssueLinks = krIssueLinks;
	}

	public String getKrIssueLinkIdCsv() {
		// Same pattern as getOwnerTeamsCsv: linked ids 5 and 9 give "5,9", and a null or empty
		// list gives "".
		StringBuilder csv = new StringBuilder();
		if (krIssueLinks != null) {
			for (ObjectiveLink link : krIssueLinks) {
				csv.append(link.getLinkedId()).append(",");
			}
		}
		return StringUtils.removeEnd(csv.toString(), ",");
	}

	public Integer getKrIssueLinksCount() {
		return krIssueLinksCount;
	}

	public void setKrIssueLinksCount(Integer krIssueLinksCount) {
		this.krIssueLinksCount = krIssueLinksCount;
	}

	public ObjectiveComment getLatestComment() {
		return latestComment;
	}

	public void setLatestComment(ObjectiveComment latestComment) {
		this.latestComment = latestComment;
	}

	public List<ObjectiveHistoryGroup> getObjectiveHistoryGroups() {
		return objectiveHistoryGroups;
	}

	public void setObjectiveHistoryGroups(List<ObjectiveHistoryGroup> objectiveHistoryGroups) {
		this.objectiveHistoryGroups = objectiveHistoryGroups;
	}

	/**
	 * The user's grading comment on this key result: an event 3 comment of the objective made
	 * for this key result id and type.
	 */
	public ObjectiveComment getOkrGradeComment(String userKey) {
		// Gives null when the objective or its comment list is not loaded, so callers must attach
		// both first.
		if (objective != null && objective.getObjectiveComments() != null) {
			for (ObjectiveComment comment : objective.getObjectiveComments()) {
				// This key result's ID must be non-null because equals is called on it. Comments
				// with a null okrType or event are skipped, and the null check on event comes
				// before intValue.
				if (this.ID.equals(comment.getObjectiveKeyResultId()) && comment.getCreator().equals(userKey)
						&& comment.getOkrType() != null && comment.getOkrType().equals(type)
						&& comment.getEvent() != null && Constants.OBJ_COMMENT_EVENT_GRADE == comment.getEvent().intValue()) {
					// The first matching comment in the objective's list order wins; any later
					// matches are ignored.
					return comment;
				}
			}
		}
		return null;
	}

	public boolean canUserAddDeleteAction(User loggedInUser) {
		// Passes objective and this key result separately; objective is whatever was set and may
		// be null.
		return OkrPermission.hasAddDeleteKeyResultActionPerm(loggedInUser, objective, this);
	}

	public boolean canUserManageKrRemainders(User loggedInUser) {
		return OkrPermission.hasManageKRRemaindersPermission(loggedInUser, this);
	}

	public JSONObject toJson() {
		JSONObject okrJson = new JSONObject();
		// Every put sits inside one try, so a failure part way stops the remaining keys but keeps
		// those already added.
		try {
			okrJson.put("id", this.getID());
			okrJson.put("name", this.getName());
			okrJson.put("type", this.getType());
			okrJson.put("owner", this.getOwner());
			okrJson.put("originalValue", this.getOriginalValue());
			okrJson.put("targetValue", this.getTargetValue());
			okrJson.put("currentValue", this.getCurrentValue());
			// Stored as the text from countOkrProgress, not the parsed Double from getProgress.
			okrJson.put("progress", this.countOkrProgress());
			okrJson.put("isChecked", this.isChecked());
			// Goes through the Jira date property, so an exception here is caught below and leaves
			// out this key and every key after it.
			okrJson.put("dueDate", this.getDueDateFormatted());
			okrJson.put("punchedIn", this.getPunchedInFormatted());
			// -1 marks a key result with no check-in date; otherwise Util.getNoOfDaysFromToday
			// counts the days from punchedIn.
			okrJson.put("days", this.getPunchedIn() != null ? Util.getNoOfDaysFromToday(this.getPunchedIn()) : -1L);
			okrJson.put("weightage", this.getWeightage());
			okrJson.put("indexNo", this.getIndexNo());
			okrJson.put("progressCalModeAutomatic", this.isProgressCalModeAutomatic());
			// The confStatus key is added only when a status is set, as a nested object built by
			// the status itself.
			if (this.getConfidenceStatus() != null) {
				okrJson.put("confStatus", this.getConfidenceStatus().toJson());
			}
			okrJson.put("confScore", this.getConfidenceScore());
		} catch (Exception e) {
			// The failure is logged and the partly filled object is still returned rather than the
			// exception being thrown.
			log.error("Error while converting key result to json", e);
		}
		return okrJson;
	}

	@Override
	public String toString() {
		// Prints only identity and value fields; the objective and the loaded lists are left out.
		return "ObjectiveKeyResult [ID=" + ID + ", name=" + name + ", type=" + type + ", owner=" + owner
				+ ", originalValue=" + originalValue + ", targetValue=" + targetValue + ", currentValue="
				+ currentValue + ", isDeleted=" + isDeleted + "]";
	}
}

/*
 * Models one objective of an OKR setup as a JAXB-mapped bean that also works out derived values
 * from its own collections. Callers fill it through one of the constructors, the setters or the
 * add methods, and each add method creates its list on first use. The count and progress methods
 * then read the key result list and the issue link list together and treat both as key results.
 * Static comparators order objectives, history groups, comments, key results and links, and
 * several getters sort the stored lists in place. Permission checks all pass this object to
 * OkrPermission, while status codes 3, 4 and 6 block edits and check-ins right here.
 */
package com.lantetia.upraise.models.objectives;

import com.lantetia.upraise.models.common.HistoryField;
import com.lantetia.upraise.models.common.Label;
import com.lantetia.upraise.models.common.Unit;
import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.utils.DateFormatAdapter;
import com.lantetia.upraise.utils.DateFormatter;
import com.lantetia.upraise.utils.DateTimeFormatAdapter;
import com.lantetia.upraise.utils.Util;
import com.lantetia.upraise.utils.permissions.OkrPermission;
import com.lantetia.upraise.vos.UserDetails;
import com.atlassian.jira.component.ComponentAccessor;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;
import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * With field access, JAXB binds the fields below directly, so derived getters such as
 * getDueDateFormatted or countProgressPercentage do not appear in the XML output.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Objective {
	public static final String RESOURCE_TYPE_ISSUE = "ISSUE";
	/**
	 * Codes held in sharedWith; this class only stores and exports the value and applies no rule
	 * to it.
	 */
	public static final int SHARED_WITH_ALL = 1;
	public static final int SHARED_WITH_SELECTED = 3;
	public static final int SHARED_WITH_UNIT = 4;
	
	/**
	 * Return values of getPriority, where a smaller number is more urgent: overdue, due within 14
	 * days, or later.
	 */
	public static final int HIGH_PRIORITY = 0;
    public static final int MEDIUM_PRIORITY = 1;
    public static final int LOW_PRIORITY = 2;
    
	private Long companyId;
	private Long ID;
	
	@HistoryField(FieldType = "objectiveCycle")
	private ObjectiveCycle objectiveCycle;
	@HistoryField
	private String message = "";
	@HistoryField
	private String title;
	private String creator;
	private String modifiedBy;
	private UserDetails creatorDetails;
	private UserDetails modifierDetails;
	@HistoryField
	private String owner;
	private UserDetails ownerDetails;
	@HistoryField(FieldType = "multiValued")
	private List<ObjectiveSharing> objectiveSharings;
	@HistoryField(FieldType = "multiValued")
	private List<ObjectiveTeamSharing> objectiveTeamSharings;
	private List<ObjectiveComment> objectiveComments;
	@HistoryField(FieldType = "multiValued")
	private List<Label> labels;
	private List<ObjectiveHistoryGroup> objectiveHistoryGroups;
	private List<ObjectiveKeyResult> objectiveKeyResults;
	
	private List<ObjectiveLink> objectiveIssueLinks;
	private List<ObjectiveLink> parentObjectiveAlignments;
	private List<ObjectiveLink> childObjectiveAlignments;
	private List<ObjectiveGrade> objectiveGrades;
	private Long parentObjectiveId;

	@HistoryField(FieldType = "sharedWith")
	private Integer sharedWith;
	/**
	 * Status code; 3, 4 and 6 are treated as locked by the edit and check-in checks, and
	 * statusComparator ranks 0, 1, 5, 2, 3, 4 in that order.
	 */
	private Integer status;
	private Double progressPercent;
	/**
	 * Starts false, so a bean built by the no-argument constructor never reports null here, though
	 * the setter may still store null.
	 */
	private Boolean sharedWithManager = false;

	@XmlJavaTypeAdapter(DateTimeFormatAdapter.class)
	private Date created;
	@XmlJavaTypeAdapter(DateTimeFormatAdapter.class)
	private Date modified;
	@XmlJavaTypeAdapter(DateTimeFormatAdapter.class)
	private Date punchedIn;
	@XmlJavaTypeAdapter(DateFormatAdapter.class)
	private Date gradedOn;
	@XmlJavaTypeAdapter(DateFormatAdapter.class)
	@HistoryField(FieldType = "date")
	private Date dueDate;
	@HistoryField(FieldType = "date")
	private Date startDate;
	@HistoryField
	private Boolean isDeleted = false;
	private ObjectiveComment latestComment;
	private String likedUser;
	private Integer likeCount;
	private String cheerUser;
	private Integer cheerCount;
	private Integer objectiveCommentCount;
	@HistoryField
	private Integer type;
	/**
	 * Read by toJsonObject for type 2 objectives, which take their display name from this team.
	 */
	private Team team;
	
	private Integer gradingType;
	private String gradingSettings;
	private String originalMessage;
	/**
	 * parentObjective holds one parent, while parentObjectives grows one entry per
	 * setParentObjectives call.
	 */
	private Objective parentObjective;
	private List<Objective> parentObjectives;
	private List<Objective> childObjectives;
	/**
	 * Cache filled by the first getOkrAndLink call and never rebuilt afterwards.
	 */
	private List<KeyResults> keyResults;
	private List<ObjectiveLink> movedLinks;
	private List<ObjectiveLink> cloneFromLinks;
	private List<ObjectiveLink> cloneToLinks;
	private List<ObjectiveLink> carryForwardFromLinks;
	private List<ObjectiveLink> carryForwardToLinks;
	
	
	private List<Team> ownerTeams;
	@HistoryField(FieldType="confStatus")
	private ConfidenceStatus confidenceStatus;
	@HistoryField
	private Double confidenceScore;
	private Unit unit;
	
	public Objective(){
		
	}
	
	public Objective(Long id) {
		this.ID = id;
	}

	/**
	 * Builds a fully loaded objective with its child collections; the lists are kept by reference,
	 * not copied, and a null message becomes an empty string.
	 */
	public Objective(Long iD, ObjectiveCycle objectiveCycle, String message, String title, String creator, String modifiedBy, String owner,
			Integer sharedWith, Integer status, Double progressPercent, Boolean sharedWithManager, Date created, Date modified,
			Date dueDate, Date punchedIn, List<ObjectiveSharing> objectiveSharings, List<ObjectiveComment> objectiveComments,
			List<Label> objectiveLabels, List<ObjectiveHistoryGroup> objectiveHistoryGroups,
			List<ObjectiveKeyResult> objectiveKeyResults, List<ObjectiveGrade> objectiveGrades) {

		this.ID = iD;
		this.objectiveCycle = objectiveCycle;
		this.title = title;
		this.message = (message != null) ? message : "";
		this.creator = creator;
		this.modifiedBy = modifiedBy;
		this.owner = owner;
		this.sharedWith = sharedWith;
		this.status = status;
		this.progressPercent = progressPercent;
		this.sharedWithManager = sharedWithManager;
		this.created = created;
		this.modified = modified;
		this.punchedIn = punchedIn;
		this.dueDate = dueDate;
		this.objectiveSharings = objectiveSharings;
		this.objectiveComments = objectiveComments;
		this.labels = objectiveLabels;
		this.objectiveHistoryGroups = objectiveHistoryGroups;
		this.objectiveKeyResults = objectiveKeyResults;
		this.objectiveGrades = objectiveGrades;
	}

	/**
	 * Builds a header-only objective: every collection stays null, so the count and CSV methods
	 * see nothing until lists are set or added.
	 */
	public Objective(Long iD, ObjectiveCycle objectiveCycle, String message, String title, String creator, String modifiedBy,
			String owner, Integer sharedWith, Integer status, Double progressPercent, Boolean sharedWithManager,
			Date created, Date modified, Date dueDate, Date startDate, Integer type) {
		this.ID = iD;
		this.objectiveCycle = objectiveCycle;
		this.title = title;
		this.message = (message != null) ? message : "";
		this.creator = creator;
		this.modifiedBy = modifiedBy;
		this.owner = owner;
		this.sharedWith = sharedWith;
		this.status = status;
		this.progressPercent = progressPercent;
		this.sharedWithManager = sharedWithManager;
		this.created = created;
		this.modified = modified;
		this.dueDate = dueDate;
		this.startDate = startDate;
		this.type = type;
	}
	
	/**
	 * Builds from query values, boxing the int parameters into the Integer fields; the four lists
	 * it creates empty let add methods and counts work at once, while sharings, comments and
	 * alignments stay null.
	 */
	public Objective(long id, String title, int type, String owner, int sharedWith, int status, Double progress,
			String creator, Timestamp created, Timestamp startDate, Timestamp dueDate, Integer gradingType,
			String gradingSettings, Timestamp gradedOn, int likeCount, int cheerCount) {
		super();
		this.ID = id;
		this.title = title;
		this.type = type;
		this.owner = owner;
		this.sharedWith = sharedWith;
		this.status = status;
		this.progressPercent = progress;
		this.creator = creator;
		this.created = created;
		this.startDate = startDate;
		this.dueDate = dueDate;
		this.gradingType = gradingType;
		this.gradingSettings = gradingSettings;
		this.gradedOn = gradedOn;
		this.likeCount = likeCount;
		this.cheerCount = cheerCount;
		this.objectiveKeyResults = new ArrayList<ObjectiveKeyResult>();
		this.objectiveGrades = new ArrayList<ObjectiveGrade>();
		this.labels = new ArrayList<Label>();
		this.objectiveIssueLinks = new ArrayList<ObjectiveLink>();
	}

	public Objective(long id, String title, int type, String owner, int sharedWith, int status, Double progress,
			String creator, Timestamp created, Timestamp startDate, Timestamp dueDate, Integer gradingType,
			String gradingSettings, Timestamp gradedOn, int likeCount, int cheerCount, ObjectiveCycle oc, Team team) {
		// Delegates all shared values to the row constructor first, then attaches the cycle and
		// the team that toJsonObject needs for type 2.
		this(id, title, type, owner, sharedWith, status, progress, creator, created, startDate, dueDate, gradingType,
				gradingSettings, gradedOn, likeCount, cheerCount);
		this.objectiveCycle = oc;
		this.team = team;

	}


	public String getLikedUser() {
		return likedUser;
	}
	public void setLikedUser(String likedUser) {
		this.likedUser = likedUser;
	}
	public Integer getLikeCount() {
		return likeCount;
	}
	public void setLikeCount(Integer likeCount) {
		this.likeCount = likeCount;
	}

	public String getCheerUser() {
		return cheerUser;
	}
	public void setCheerUser(String cheerUser) {
		this.cheerUser = cheerUser;
	}
	public Integer getCheerCount() {
		return cheerCount;
	}
	public void setCheerCount(Integer cheerCount) {
		this.cheerCount = cheerCount;
	}
	
	public Long getCompanyId() {
		return companyId;
	}
	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	public Long getID() {
		return ID;
	}
	public void setID(Long iD) {
		ID = iD;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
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
	public UserDetails getCreatorDetails() {
		return creatorDetails;
	}
	public void setCreatorDetails(UserDetails creatorDetails) {
		this.creatorDetails = creatorDetails;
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
	public Integer getSharedWith() {
		return sharedWith;
	}
	public void setSharedWith(Integer sharedWith) {
		this.sharedWith = sharedWith;
	}
	public void setStatus(Integer status) {
		this.status = status;
	}
	public Integer getStatus() {
		return status;
	}
	
	public void setObjectiveCommentCount(Integer objectiveCommentCount) {
		this.objectiveCommentCount = objectiveCommentCount;
	}
	public Integer getObjectiveCommentCount() {
		return objectiveCommentCount;
	}
	
	public Double getProgressPercent() {
		return progressPercent;
	}
	public void setProgressPercent(Double progressPercent) {
		this.progressPercent = progressPercent;
	}
	
	public Boolean getSharedWithManager() {
		return sharedWithManager;
	}
	public void setSharedWithManager(Boolean sharedWithManager) {
		this.sharedWithManager = sharedWithManager;
	}
	
	public Date getCreated() {
		return created;
	}
	/**
	 * Formatting goes through DateFormatter; JAXB still exports the raw created field through its
	 * adapter, not this string.
	 */
	public String getCreatedFormatted() {
		return DateFormatter.formatDateTime(getCreated());
	}
	public String getRelativeCreatedFormatted() {
		return DateFormatter.getRelativeFormattedDate(getCreated());
	}
	public void setCreated(Date created) {
		this.created = created;
	}

	public UserDetails getModifierDetails() {
		return modifierDetails;
	}
	public void setModifierDetails(UserDetails modifierDetails) {
		this.modifierDetails = modifierDetails;
	}
	public Date getModified() {
		return modified;
	}
	public void setModified(Date modified) {
		this.modified = modified;
	}
	public String getModifiedFormatted() {
		return DateFormatter.formatDateTime(getModified());
	}
	public String getRelativeModifiedFormatted() {
		return DateFormatter.getRelativeFormattedDate(getModified());
	}
	
	public Date getDueDate() {
		return dueDate;
	}
	public String getDueDateFormatted() {
		// Reads the date pattern from the Jira application property jira.lf.date.dmy on every
		// call, so a change to that setting shows up without rebuilding the object.
		String format = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.dmy");
		return DateFormatter.formatWithoutTz(dueDate, format);
	}
	public String getDueDateForPicker() {
		// Fixed pattern, independent of the Jira property that getDueDateFormatted uses.
		return DateFormatter.formatWithoutTz(dueDate, "dd/MMM/yyyy");
	}
	public void setDueDate(Date dueDate) {
		this.dueDate = dueDate;
	}
	
	public Date getStartDate() {
		return startDate;
	}
	public String getStartDateFormatted() {
		// Unlike the due date, the start date goes through DateFormatter.formatDate rather than
		// the Jira property pattern.
		return DateFormatter.formatDate(startDate);
	}
	public String getStartDateForPicker() {
		return DateFormatter.formatWithoutTz(startDate, "dd/MMM/yyyy");
	}
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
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
	public String getRelativePunchedInFormatted() {
		return DateFormatter.getRelativeFormattedDate(getPunchedIn());
	}
	
	public Date getGradedOn() {
		return gradedOn;
	}
	public String getGradedOnFormatted() {
		return DateFormatter.formatDateTime(getGradedOn());
	}
	public String getRelativeGradedOnFormatted() {
		return DateFormatter.getRelativeFormattedDate(getGradedOn());
	}
	
	public void setGradedOn(Date gradedOn) {
		this.gradedOn = gradedOn;
	}
	
	public ObjectiveCycle getObjectiveCycle() {
		return objectiveCycle;
	}
	
	public void setObjectiveCycle(ObjectiveCycle objectiveCycle) {
		this.objectiveCycle = objectiveCycle;
	}

	public List<ObjectiveSharing> getObjectiveSharings() {
		return objectiveSharings;
	}
	
	public List<ObjectiveComment> getObjectiveComments() {
		return objectiveComments;
	}
	public void setObjectiveComments(List<ObjectiveComment> objectiveComments) {
		// Sorts the given list in place by ascending comment ID, so the caller's own list is
		// reordered too; a null list is stored without sorting.
		this.objectiveComments = objectiveComments;
		if( this.objectiveComments!=null )
			Collections.sort( this.objectiveComments, commentComparator);
	}
	
	public List<ObjectiveKeyResult> getObjectiveKeyResults() {
		return objectiveKeyResults;
	}
	public void setObjectiveKeyResults(
			List<ObjectiveKeyResult> objectiveKeyResults) {
		this.objectiveKeyResults = objectiveKeyResults;
	}
	
	public List<Label> getLabels() {
		return labels;
	}
	public void setLabels(List<Label> objectiveLabels) {
		this.labels = objectiveLabels;
	}
	/**
	 * Joins usernames with commas and strips the final trailing comma; null or empty sharings give
	 * an empty string, and two users a and b give a,b.
	 */
	public String getObjectiveSharingsCSV(){
		StringBuilder asStr = new StringBuilder();
		if( objectiveSharings!=null && objectiveSharings.size() > 0 ){
			for(ObjectiveSharing elm :  objectiveSharings){
				asStr.append(elm.getUsername()).append(",");
			}
		}
		return StringUtils.removeEnd( asStr.toString(), ",");
	}
	public String getLabelsCSV(){
		StringBuilder asStr = new StringBuilder();
		if( labels!=null && labels.size() > 0 ){
			for(Label elm: labels){
				asStr.append(elm.getName()).append(",");
			}
		}
		return StringUtils.removeEnd( asStr.toString(), ",");
	}
	
	/**
	 * Ranks objectives by the position of their status in the order list, then by ascending due
	 * date.
	 */
	public static Comparator<Objective> statusComparator = new Comparator<Objective>() {
		private List<Integer> order= Arrays.asList(0,1,5,2,3,4);
		@Override
		public int compare(Objective o1, Objective o2) {
			Integer status1 = o1.getStatus();
			Integer status2 = o2.getStatus();
			// indexOf gives -1 for a status not in the list, such as 6 or null, so those
			// objectives sort ahead of status 0; status 5 ranks between 1 and 2.
			int sComp = Integer.valueOf(order.indexOf(status1)).compareTo(Integer.valueOf(order.indexOf(status2)));
			if (sComp != 0) {
			   return sComp;
			} 
			
			// Reached only on equal rank; both due dates must then be non-null, since
			// Date.compareTo is called on them directly.
			Date dueDate1 = o1.getDueDate();
			Date dueDate2 = o2.getDueDate();
			return dueDate1.compareTo(dueDate2);
		}
	};
	
	public void setObjectiveSharings(List<ObjectiveSharing> objectiveSharings) {
		this.objectiveSharings = objectiveSharings;
	}
	public List<ObjectiveHistoryGroup> getObjectiveHistoryGroups() {
		return objectiveHistoryGroups;
	}
	public List<ObjectiveHistoryGroup> getSortedObjectiveHistoryGroups() {
		// Sorts the stored list itself, oldest created first; because
		// getSortedTimelineObjectiveHistoryGroups sorts the same list newest first, whichever ran
		// last decides what getObjectiveHistoryGroups returns.
		if (objectiveHistoryGroups!=null)
		{Collections.sort(objectiveHistoryGroups, historyComparator);}
		return objectiveHistoryGroups;
	}
	
	public List<ObjectiveHistoryGroup> getSortedTimelineObjectiveHistoryGroups() {
		// Reorders the same shared list, newest first.
		if (objectiveHistoryGroups!=null)
		{Collections.sort(objectiveHistoryGroups, timelineHistoryComparator);}
		return objectiveHistoryGroups;
	}
	
	public void setObjectiveHistoryGroups(
			List<ObjectiveHistoryGroup> objectiveHistoryGroups) {
		this.objectiveHistoryGroups = objectiveHistoryGroups;
	}
	public Boolean getIsDeleted() {
		return isDeleted;
	}
	public void setIsDeleted(Boolean isDeleted) {
		this.isDeleted = isDeleted;
	}
	
	public List<ObjectiveLink> getObjectiveIssueLinks() {
		return objectiveIssueLinks;
	}
	public void setObjectiveIssueLinks(List<ObjectiveLink> objectivelinks) {
		this.objectiveIssueLinks = objectivelinks;
	}

	public List<ObjectiveLink> getParentObjectiveAlignments() {
		return parentObjectiveAlignments;
	}

	public void setParentObjectiveAlignments(
			List<ObjectiveLink> parentObjectiveAlignments) {
		this.parentObjectiveAlignments = parentObjectiveAlignments;
	}

	public List<ObjectiveLink> getChildObjectiveAlignments() {
		return childObjectiveAlignments;
	}

	public void setChildObjectiveAlignments(
			List<ObjectiveLink> childObjectiveAlignments) {
		this.childObjectiveAlignments = childObjectiveAlignments;
	}
	
	public List<ObjectiveGrade> getObjectiveGrades() {
		return objectiveGrades;
	}
	
	public double getAverageObjectiveGrade(String userKey){
		// Passes this objective's key results, issue links and grades to Util, which works out the
		// figure for the given user.
		return Util.getAverageObjectiveGrade(userKey, objectiveKeyResults, objectiveIssueLinks, objectiveGrades);
	}
	
	// Returns the user's direct grading comment on this objective
	// (event 3, not tied to a key result).
	public ObjectiveComment getDirectGradingComment(String userKey){
		// Returns the first match in list order; equals is called on each candidate's creator, so
		// every event-3 comment without a key result must carry a creator.
		if (objectiveComments != null){
			for(ObjectiveComment comment : objectiveComments){				
				if ((comment.getEvent()!=null) && 
					(Constants.OBJ_COMMENT_EVENT_GRADE == comment.getEvent().intValue()) &&
					(comment.getObjectiveKeyResultId() == null)&&
					(comment.getCreator().equals(userKey))){
					
					return comment;
				}
			}
		}
		
		return null;
		
	}
	
	public ObjectiveGrade getDirectObjectiveGrade(String userKey){
		
		// Only grades whose okrId is null qualify; the first one created by userKey in list order
		// is returned, else null.
		if (objectiveGrades!=null){
			for(ObjectiveGrade grade: objectiveGrades){
				if ((grade.getOkrId() == null ) &&		
					(grade.getCreator().equals(userKey))){
					return grade;
				}
			}
		}
		
		return null;
		
	}
	
	public ObjectiveGrade getFirstDirectObjectiveGrade(){
		
		// Same filter without the user check, so whichever such grade comes first in the list is
		// returned.
		if (objectiveGrades!=null){
			for(ObjectiveGrade grade: objectiveGrades){
				if (grade.getOkrId() == null ){				
					return grade;
				}
			}
		}
		
		return null;
		
	}

	public void setObjectiveGrades(List<ObjectiveGrade> objectiveGrades) {
		this.objectiveGrades = objectiveGrades;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Team getTeam() {
		return team;
	}

	public void setTeam(Team team) {
		this.team = team;
	}
	
	public Integer getGradingType() {
		return gradingType;
	}

	public void setGradingType(Integer gradingType) {
		this.gradingType = gradingType;
	}

	public String getGradingSettings() {
		return gradingSettings;
	}
	
	public JsonNode getGradingSettingsJson(){
        // A new ObjectMapper is made per call; a null setting and text that fails to parse both
        // yield null, because the exception is swallowed.
        ObjectMapper mapper = new ObjectMapper();
        JsonNode settingsJson = null;
        try{
        	if(this.gradingSettings != null)
        	{
        		settingsJson = mapper.readTree(this.gradingSettings);
        	}
        }catch(Exception e) {
	    }
        
        return settingsJson;
	}

	public void setGradingSettings(String gradingSettings) {
		this.gradingSettings = gradingSettings;
	}

	public String getOriginalMessage() {
		return originalMessage;
	}

	public void setOriginalMessage(String originalMessage) {
		this.originalMessage = originalMessage;
	}

	public Long getParentObjectiveId() {
		return parentObjectiveId;
	}

	public void setParentObjectiveId(Long parentObjectiveId) {
		this.parentObjectiveId = parentObjectiveId;
	}

	public boolean isUserPresentInSharingList(User user) {
		boolean present = false;
		// Matches by username string; a null user or a null sharing list gives false without
		// looping.
		if(objectiveSharings != null && user != null){
			for(ObjectiveSharing sharing : objectiveSharings){
				if(sharing.getUsername().equals(user.getUsername())){
					present = true;
					break;
				}
			}
		}
		return present;
	}

	/**
	 * Averages progress over key results and issue links, each weighted equally, and rounds to two
	 * decimals; with neither present it returns 0.
	 */
	public double countProgressPercentage() {
		int count = 0;
		double totalPercent=0;

		if ((objectiveKeyResults != null && objectiveKeyResults.size() != 0) || (getObjectiveIssueLinks() != null && getObjectiveIssueLinks().size() != 0))
		{
			if (objectiveKeyResults != null && objectiveKeyResults.size() > 0) {
				// count takes every key result, but only types 1 and 2 add to the total, so a key
				// result of another type pulls the average down as if it stood at 0.
				count = objectiveKeyResults.size();
				for (ObjectiveKeyResult okr : objectiveKeyResults) {
					if (okr.getType().equals(Constants.OBJ_KEY_RESULT_TYPE_CHECKBOX) || okr.getType().equals(Constants.OBJ_KEY_RESULT_TYPE_KPI)) {

						// Equal target and original would divide by zero, so such a key result
						// counts as 100. Otherwise progress is the share of the distance covered:
						// original 10, target 50, current 30 gives 20/40*100 = 50. Values past the
						// target or below the original are not clamped.
						if (!okr.getTargetValue().equals(okr.getOriginalValue())) {
							double per = (okr.getCurrentValue()-okr.getOriginalValue())/(okr.getTargetValue()-okr.getOriginalValue()) * 100.0;
							
							totalPercent += per;
						} else {
							totalPercent += 100;
						}
					}
				}
			}

			if (getObjectiveIssueLinks() != null && getObjectiveIssueLinks().size() > 0) {

				for (ObjectiveLink issueLink : getObjectiveIssueLinks()) {
					// Each link reports its progress as a string that is parsed here, so that
					// string must be numeric.
					totalPercent += Double.parseDouble(issueLink.countIssueLinkProgress());

				}

				count += getObjectiveIssueLinks().size();
			}
			
			// Example: one key result at 50 and one link at "100" give 150/2 = 75.0, and an
			// average of 66.666 rounds to 66.67.
			return Math.round(totalPercent/count * 100.0) / 100.0;

		}
		// Reached only when both lists are null or empty, so totalPercent is still 0.
		return totalPercent;
	}

	public int countCompletedKeyResults() {

		int count = 0;
		if (objectiveKeyResults != null && objectiveKeyResults.size() > 0) {

			for (ObjectiveKeyResult okr : objectiveKeyResults) {
				// Compares current with target for every key result regardless of type, so any key
				// result that reached or passed its target, in the direction from its original
				// value, counts.
				if ((okr.getOriginalValue() != null && okr.getTargetValue() < okr.getOriginalValue())
						? (okr.getCurrentValue()) <= (okr.getTargetValue())
						: (okr.getCurrentValue()) >= (okr.getTargetValue())) {
					count += 1;
				}
			}
		}

		if (getObjectiveIssueLinks() != null && getObjectiveIssueLinks().size() > 0) {

			for (ObjectiveLink issueLink : getObjectiveIssueLinks()) {
				// A link counts only when its progress string is exactly "100"; text such as
				// "100.0" or "99.5" does not.
				if ("100".equals(issueLink.countIssueLinkProgress())) {
					count += 1;

				}
			}

		}

		return count;
	}

	/**
	 * Key results plus issue links, with null lists counting as 0; this pairs with
	 * countCompletedKeyResults.
	 */
	public int countAllKeyResults() {
		int count = 0;
		if (objectiveKeyResults != null && objectiveKeyResults.size() > 0) {
			count += objectiveKeyResults.size();
		}

		if (getObjectiveIssueLinks() != null && getObjectiveIssueLinks().size() > 0) {
			count += getObjectiveIssueLinks().size();
		}

		return count;
	}

	// Types 1 and 2 are key results; 3 (issue) and 4 (JQL) are issue links.
	public int countKRByType(int type) {
		int count = 0;

		// Any type other than 1 to 4 falls through both branches and returns 0.
		if ((type == Constants.OBJ_KEY_RESULT_TYPE_KPI || type == Constants.OBJ_KEY_RESULT_TYPE_CHECKBOX)
				&& getObjectiveKeyResults() != null) {
			for (ObjectiveKeyResult kr : getObjectiveKeyResults()) {
				if (kr.getType().intValue() == type) {
					count += 1;
				}
			}
		} else if ((type == Constants.OBJ_KEY_RESULT_TYPE_ISSUE || type == Constants.OBJ_KEY_RESULT_TYPE_JQL)
				&& getObjectiveIssueLinks() != null) {

			// Type 3 counts links of link type 1 and type 4 counts link type 6; links of other
			// types are counted by neither.
			if (type == Constants.OBJ_KEY_RESULT_TYPE_ISSUE) {
				for (ObjectiveLink link : getObjectiveIssueLinks()) {
					if (link.getLinkType().intValue() == Constants.OKR_LINK_TYPE_OBJ_ISSUE) {
						count += 1;
					}
				}
			} else if (type == Constants.OBJ_KEY_RESULT_TYPE_JQL) {
				for (ObjectiveLink link : getObjectiveIssueLinks()) {
					if (link.getLinkType().intValue() == Constants.OKR_LINK_TYPE_OBJ_JQL) {
						count += 1;
					}
				}

			}
		}
		return count;
	}

    public Integer getPriority() {
      // Compares today's midnight with the due date and with the due date moved back 14 days;
      // getDueDate must not be null.
      Calendar cal = Calendar.getInstance();
      cal.add(Calendar.DATE, 0);
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MILLISECOND, 0);
      
      Calendar oldCal = Calendar.getInstance();
      oldCal.setTime(getDueDate());
      oldCal.add(Calendar.DATE, -14);
      
      // Example: due 5 days ahead gives MEDIUM, due 30 days ahead gives LOW, due before today's
      // midnight gives HIGH; a due date exactly at today's midnight is not overdue and gives
      // MEDIUM.
      if (cal.getTime().after(getDueDate()))
    	  return HIGH_PRIORITY;
      if (!cal.getTime().after(getDueDate()) && cal.getTime().after(oldCal.getTime()))
    	  return MEDIUM_PRIORITY;
      return LOW_PRIORITY;
    }
    
	/**
	 * Oldest first; both created dates must be non-null.
	 */
	public static Comparator<ObjectiveHistoryGroup> historyComparator = new Comparator<ObjectiveHistoryGroup>() {
		@Override
		public int compare(ObjectiveHistoryGroup o1, ObjectiveHistoryGroup o2) {
			Date date1 = o1.getCreated();
			Date date2 = o2.getCreated();
			return date1.compareTo(date2);
		}
	};
    
	/**
	 * Swaps the arguments of the oldest-first comparison, so the newest group comes first.
	 */
	public static Comparator<ObjectiveHistoryGroup> timelineHistoryComparator = new Comparator<ObjectiveHistoryGroup>() {
		 public int compare(ObjectiveHistoryGroup o1, ObjectiveHistoryGroup o2) {
			 Date date1 = o1.getCreated();
			 Date date2 = o2.getCreated();
			 return date2.compareTo(date1);
		 }
	};
	
    /**
     * Ascending due date only, without the status ranking of statusComparator.
     */
    public static Comparator<Objective> dueDateComparator = new Comparator<Objective>() {
	
		 public int compare(Objective o1, Objective o2) {
		 Date date1 = o1.getDueDate();
		 Date date2 = o2.getDueDate();
		 return date1.compareTo(date2);
		 }
		 
	};
	
	/**
	 * Ascending ID, used by setObjectiveComments; every comment in the list needs a non-null ID.
	 */
	public static Comparator<ObjectiveComment> commentComparator = new Comparator<ObjectiveComment>() {
		public int compare(ObjectiveComment o1, ObjectiveComment o2) {
			Long id1 = o1.getID();
			Long id2 = o2.getID();
			return id1.compareTo(id2);
		}

	};
	
	/**
	 * Higher key result type first, because the arguments are swapped, then oldest created first
	 * within a type, so types 1, 2, 2 sort as 2, 2, 1.
	 */
	public static Comparator<ObjectiveKeyResult> okrComparator = new Comparator<ObjectiveKeyResult>() {
		
		 public int compare(ObjectiveKeyResult o1, ObjectiveKeyResult o2) {
			 Integer type1 = o1.getType();
			 Integer type2 = o2.getType();

			 int typeComp = type2.compareTo(type1);
		     if (typeComp != 0) {
		         return typeComp;
		     }

		     Date date1 = o1.getCreated();
			 Date date2 = o2.getCreated();
			 return date1.compareTo(date2);
			 		
		 }
		 
	};

	public static Comparator<ObjectiveLink> okrLinkComparator = new Comparator<ObjectiveLink>() {
		
		 public int compare(ObjectiveLink l1, ObjectiveLink l2) {
			 Date date1 = null;
			 Date date2 = null;
			 if (l1 != null) {
				 date1 = l1.getCreated();	
			 }
			 if (l2 != null) {
				 date2 = l2.getCreated();
			 }
			 
	    	 // A null link or a null created date sorts first and two nulls tie; the int extremes
	    	 // only give the sign that Comparator callers read.
	    	 return date1==null?( date2==null?0:Integer.MIN_VALUE):
	            date2==null?Integer.MAX_VALUE:date1.compareTo(date2);
			 		
		 }
		 
	};

	/**
	 * Measures from this moment minus one day. A due date 60 hours ahead is 84 hours after that
	 * reference, giving 3; a due date 10 hours past gives 0, and one more than a day past gives
	 * -1.
	 */
	public int getDueDateInDays() {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -1);
		if (cal.getTime().after(dueDate))
			return -1;
		return Days.daysBetween(new DateTime(cal.getTime()), new DateTime(this.dueDate)).getDays();
	}
	
	/**
	 * Builds a flat JSON summary; the owner shown in displayTitle is the owner's display name when
	 * ownerDetails is loaded, else the raw owner value.
	 */
	public ObjectNode toJsonObject() {
		
		ObjectMapper mapper = new ObjectMapper();
		JsonNodeFactory jsonNodeFactory = mapper.getNodeFactory();

		ObjectNode obj = jsonNodeFactory.objectNode();
		obj.put("id", this.getID());
		obj.put("title", this.getTitle());
		String owner = ((this.getOwnerDetails()!=null) ? this.getOwnerDetails().getDisplayName() : this.getOwner());
		
		// Type 2 takes its label from the team, so a type 2 objective needs a team, and type must
		// be non-null for this unboxing comparison.
		if(this.getType()==Constants.OBJ_TYPE_TEAM)
		{
			
			obj.put("teamName", this.getTeam().getName());
			obj.put("displayTitle", this.getTitle() + " (" + this.getTeam().getName() + ", " + this.getDueDateFormatted()+ ")"   );
		}
		else
		{
			obj.put("displayTitle", this.getTitle() + " (" + owner + ", " + this.getDueDateFormatted()+ ")"   );
		}
		
		obj.put("owner", this.getOwner());
		// Prefixes the ID with OBJ- and a space before the title, as in OBJ-42 Title.
		obj.put("idWithTitle", "OBJ-" + this.getID() + " " + this.getTitle());
		obj.put("type", this.getType());
		obj.put("dueDate", this.getDueDateFormatted());
		obj.put("sharedWith", this.getSharedWith());
		obj.put("progress", this.getProgressPercent() );
		obj.put("status", this.getStatus());
		
		return obj;
	}
	
	@Override
	public String toString() {
		// Prints the cycle by ID only and leaves out links, grades and team data, while sharings,
		// comments, labels and history groups are still printed in full.
		return "Objective [companyId=" + companyId + ", objectiveCycleId=" + ((this.objectiveCycle != null) ? this.objectiveCycle.getId():null )
				+ ", title=" + title + ", ID=" + ID + ", message="
				+ message + ", creator=" + creator + ", modifiedBy="
				+ modifiedBy + ", owner=" + owner + ", sharedWith="
				+ sharedWith + ", status=" + status + ",progressPercent="
				+ progressPercent + ", sharedWithManager="
				+ sharedWithManager + ", created=" + created + ", modified="
				+ modified + ", punchedIn=" + punchedIn + ", dueDate="
				+ dueDate + ", objectiveSharings=" + objectiveSharings
				+ ", objectiveComments=" + objectiveComments
				+ ", objectiveLabels=" + labels
				+ ", objectiveHistoryGroups=" + objectiveHistoryGroups
				+ ", objectiveKeyResults=" + objectiveKeyResults + "]";
	}

	public Objective getParentObjective() {
		return parentObjective;
	}

	public void setParentObjective(Objective parentObjective) {
		this.parentObjective = parentObjective;
	}

	public List<Objective> getParentObjectives() {
		return parentObjectives;
	}

	/**
	 * Appends one parent per call and creates the list on first use, instead of replacing the
	 * list.
	 */
	public void setParentObjectives(Objective parentObjective) {
		if(parentObjectives==null){
			parentObjectives = new ArrayList<Objective>();
		}
		parentObjectives.add(parentObjective);
	}

	public List<Objective> getChildObjectives() {
		return childObjectives;
	}

	public void setChildObjectives(List<Objective> childObjectives) {
		this.childObjectives = childObjectives;
	}
    
    /**
     * The permission methods below each pass this objective, and where given the key result or
     * link, to OkrPermission and return its answer unchanged.
     */
    public boolean hasViewObjectivePermission(User user){
    
    	return OkrPermission.hasViewObjectivePermission(user, this);
    
    }
    
	public boolean canUserEditObjective(User loggedInUser) {
		return OkrPermission.hasEditObjectivePerm(loggedInUser, this);
	}

	public boolean canUserDeleteObjective(User loggedInUser) {
		return OkrPermission.hasdeleteObjectivePerm(loggedInUser, this);
	}

	public boolean canUserCreateKeyResult(User loggedInUser) {
		return OkrPermission.hasCreateKeyResultPerm(loggedInUser, this);
	}

	public boolean canUserEditKeyResult(User loggedInUser,
			ObjectiveKeyResult objectiveKleyResult) {
		return OkrPermission.hasEditKeyResultPerm(loggedInUser, this, objectiveKleyResult);
	}

	public boolean canUserEditIssueOrJQLKeyResult(User loggedInUser, ObjectiveLink objectivelink) {
		return OkrPermission.hasEditIssueOrJQLKeyResultPerm(loggedInUser, this, objectivelink);
	}

	public boolean canUserDeleteKeyResult(User loggedInUser,
			ObjectiveKeyResult objectiveKleyResult) {
		return OkrPermission.hasDeleteKeyResultPerm(loggedInUser, this, objectiveKleyResult);
	}

	public boolean canUserDeleteIssueOrJQLKeyResult(User loggedInUser, ObjectiveLink objectivelink) {
		return OkrPermission.hasDeleteIssueOrJQLKeyResultPerm(loggedInUser, this, objectivelink);
	}
	
	public boolean canUserPunchInKeyResult(User loggedInUser, ObjectiveKeyResult objectiveKleyResult) {
		return OkrPermission.hasPunchInKeyResultPerm(loggedInUser, this, objectiveKleyResult);
	}
	
	public boolean canUserPunchInIssueOrJQLKeyResult(User loggedInUser, ObjectiveLink objectivelink){
		return OkrPermission.hasPunchInIssueOrJQLKeyResultPerm(loggedInUser, this, objectivelink);
	}
	      
	public boolean canUserCreateComment(User loggedInUser) {
		// Only the user is passed, so the answer does not depend on this objective; the attachment
		// check below works the same way.
		return OkrPermission.hasCreateComment(loggedInUser);
	}

	// Statuses 3, 4 and 6 lock the objective against edits.
	public boolean canEditObjForStatus() {
		return (getStatus().intValue() != Constants.OBJECTIVE_STATUS_COMPLETED)
										&& (getStatus().intValue() != Constants.OBJECTIVE_STATUS_DEFERRED)
										&& (getStatus().intValue() != Constants.OBJECTIVE_STATUS_CARRIED_FORWARD);
	}

	public boolean canUserCreateAttachment(User loggedInUser) {
		return OkrPermission.hasCreateAttachment(loggedInUser);
	}

	public boolean canUserReopenObjective(User loggedInUser) {
		return OkrPermission.hasReopenObjectivePerm(loggedInUser, this);
	}

	public boolean canUserCloseObjective(User loggedInUser) {
		return OkrPermission.hasCloseObjectivePerm(loggedInUser, this);
	}

	public boolean canUserAddGradeObjective(User loggedInUser) {
		return OkrPermission.hasAddGradeObjectivePerm(loggedInUser, this);
	}

	public boolean canUserCheckinProgress(User loggedIn,ObjectiveKeyResult okr) {

		// Combines the key result punch-in permission with the same status lock that
		// canEditObjForStatus applies.
		boolean hasPerm =  this.canUserPunchInKeyResult(loggedIn,okr);
		
		return hasPerm && ( this.getStatus().intValue() != Constants.OBJECTIVE_STATUS_COMPLETED)
				&& (this.getStatus().intValue() != Constants.OBJECTIVE_STATUS_DEFERRED)
				&& (this.getStatus().intValue() != Constants.OBJECTIVE_STATUS_CARRIED_FORWARD);
	}
	
	public boolean canManualPunchIn()
	{
		
		// True only when no key result, issue link or child alignment carries a positive
		// weightage, including when all three lists are null or empty; every present item needs a
		// non-null weightage.
		int count = 0;
		if (objectiveKeyResults != null && objectiveKeyResults.size() > 0) {
			for (ObjectiveKeyResult okr : objectiveKeyResults) {
				if(okr.getWeightage().intValue()>0){
					count++;
				}
			}
		}
		if (getObjectiveIssueLinks() != null && getObjectiveIssueLinks().size() > 0) {
			for(ObjectiveLink okr : getObjectiveIssueLinks()){
				if(okr.getWeightage().intValue()>0)
					count++;
			}
			
		}
		if (getChildObjectiveAlignments() != null && getChildObjectiveAlignments().size() > 0) {
			for(ObjectiveLink okr : getChildObjectiveAlignments()){
				if(okr.getWeightage().intValue()>0)
					count++;
			}
			
		}
		
		return count==0;
		
	}
	
	public boolean canUserPunchInObjective(User loggedInUser){
		// The status checks come first, so for statuses 3, 4 and 6 the permission lookup is never
		// made.
		return (this.getStatus().intValue() != Constants.OBJECTIVE_STATUS_COMPLETED)
				&& (this.getStatus().intValue() != Constants.OBJECTIVE_STATUS_DEFERRED)
				&& (this.getStatus().intValue() != Constants.OBJECTIVE_STATUS_CARRIED_FORWARD)
				&& OkrPermission.hasPunchInObjectivePerm(loggedInUser, this);
	}

	public String getObjectiveIssueLinkIdsCsv() {
		// Joins each link's linked ID with commas, with no trailing comma and an empty string when
		// there are none.
		StringBuilder asStr = new StringBuilder();
		if( objectiveIssueLinks!=null && objectiveIssueLinks.size() > 0 ){
			for(ObjectiveLink elm :  objectiveIssueLinks){
				asStr.append(elm.getLinkedId()).append(",");
			}
		}
		return StringUtils.removeEnd( asStr.toString(), ",");
	}

	/**
	 * Wraps key results and issue links into one KeyResults list sorted by index number, built
	 * once and then served from the keyResults cache, so key results or links added later are not
	 * shown.
	 */
	public List<KeyResults> getOkrAndLink() {
		if (keyResults == null) {
			keyResults = new ArrayList<KeyResults>();
			if (getObjectiveKeyResults() != null) {
				for (ObjectiveKeyResult okr : getObjectiveKeyResults()) {
					KeyResults kr = new KeyResults();
					kr.setIndexNo(okr.getIndexNo());
					kr.setOkr(okr);
					// Key results keep their own type, 1 or 2, as the combined type.
					kr.setKrType(okr.getType());
					keyResults.add(kr);

				}
			}
			
			if (getObjectiveIssueLinks() != null) {
				for (ObjectiveLink ol : getObjectiveIssueLinks()) {
					KeyResults kr = new KeyResults();
					kr.setIndexNo(ol.getIndexNo());
					kr.setOl(ol);
					
					// Link types differ from key result types, so map them explicitly.
					if (Constants.OKR_LINK_TYPE_OBJ_ISSUE == ol.getLinkType().intValue()){
						kr.setKrType(Constants.OBJ_KEY_RESULT_TYPE_ISSUE);
					}
					else{
						kr.setKrType(Constants.OBJ_KEY_RESULT_TYPE_JQL);	
					}
					keyResults.add(kr);
				}
			}

			// Every item needs a non-null index number; items with equal indexes keep key results
			// ahead of links, since Collections.sort is stable.
			Collections.sort(keyResults, new Comparator<KeyResults>() {

				 public int compare(KeyResults o1, KeyResults o2) {
					 Integer ind1 = o1.getIndexNo();
					 Integer ind2 = o2.getIndexNo();
					 
					 return ind1.compareTo(ind2);
							
				 }
			 });
		}
		return keyResults;
	}
	
	/**
	 * Get the set of user keys of all the persons who have given grade to this objective
	 */
	public Set<String> getGraders()
	{
		// A set, so a user who graded several times appears once; an objective with no grades
		// gives an empty set, never null.
		Set<String> graders = new HashSet<String>();
		if(objectiveGrades!=null && objectiveGrades.size() > 0 )
		{
			for(ObjectiveGrade grade : objectiveGrades)
			{
				graders.add(grade.getCreator());
			}
		}
		
		return graders;
	}
	
	public List<ObjectiveTeamSharing> getObjectiveTeamSharings() {
		return objectiveTeamSharings;
	}
	
	public void setObjectiveTeamSharings(
			List<ObjectiveTeamSharing> objectiveTeamSharings) {
		this.objectiveTeamSharings = objectiveTeamSharings;
	}
	
	public String getObjectiveTeamSharingsCSV(){
		StringBuilder asStr = new StringBuilder();
		if( objectiveTeamSharings!=null && objectiveTeamSharings.size() > 0 ){
			for(ObjectiveTeamSharing elm :  objectiveTeamSharings){
				// Sharings without a team are skipped, so IDs come only from sharings that have a
				// team.
				if(elm.getTeam() != null)
					asStr.append(elm.getTeam().getId()).append(",");
			}
		}
		return StringUtils.removeEnd( asStr.toString(), ",");
	}
	
	public JsonNode getObjectiveTeamSharingsJson(){
		ObjectMapper mapper = new ObjectMapper();
		JsonNodeFactory jsonNodeFactory = mapper.getNodeFactory();
		// Always returns an array, empty when there are no team sharings; each entry carries the
		// team's id, name and isActive flag.
		ArrayNode sharings = jsonNodeFactory.arrayNode();		

		if( objectiveTeamSharings!=null && objectiveTeamSharings.size() > 0 ){
			for(ObjectiveTeamSharing elm :  objectiveTeamSharings){
				if(elm.getTeam() != null){
					ObjectNode obj = jsonNodeFactory.objectNode();
					obj.put("id", elm.getTeam().getId());
					obj.put("name", elm.getTeam().getName());
					obj.put("isActive", elm.getTeam().getIsActive());
					sharings.add(obj);
				}
			}
		}
		
		
		
		return sharings;
	}

	public List<ObjectiveLink> getMovedLinks() {
		return movedLinks;
	}

	public void setMovedLinks(List<ObjectiveLink> movedLinks) {
		this.movedLinks = movedLinks;
	}

	public List<ObjectiveLink> getCloneFromLinks() {
		return cloneFromLinks;
	}

	public void setCloneFromLinks(List<ObjectiveLink> cloneFromLinks) {
		this.cloneFromLinks = cloneFromLinks;
	}

	public List<ObjectiveLink> getCloneToLinks() {
		return cloneToLinks;
	}

	public void setCloneToLinks(List<ObjectiveLink> cloneToLinks) {
		this.cloneToLinks = cloneToLinks;
	}

	public List<ObjectiveLink> getCarryForwardFromLinks() {
		return carryForwardFromLinks;
	}

	public void setCarryForwardFromLinks(List<ObjectiveLink> carryForwardFromLinks) {
		this.carryForwardFromLinks = carryForwardFromLinks;
	}

	public List<ObjectiveLink> getCarryForwardToLinks() {
		return carryForwardToLinks;
	}

	public void setCarryForwardToLinks(List<ObjectiveLink> carryForwardToLinks) {
		this.carryForwardToLinks = carryForwardToLinks;
	}

	public void addKeyResult(ObjectiveKeyResult kr) {
		// The add methods create their list on first use, so they work after the no-argument
		// constructor; none of them checks for duplicates.
		if (objectiveKeyResults == null){
			objectiveKeyResults = new ArrayList<ObjectiveKeyResult>();
		}
		
		objectiveKeyResults.add(kr);
	}

	public void addGrade(ObjectiveGrade grade){
		
		if(objectiveGrades == null) {
			objectiveGrades = new ArrayList<ObjectiveGrade>();
		}
		objectiveGrades.add(grade);
	}

	public void addIssueLink(ObjectiveLink issueLink) {
		if (objectiveIssueLinks == null){
			objectiveIssueLinks = new ArrayList<ObjectiveLink>();
		}
		
		objectiveIssueLinks.add(issueLink);
		
	}

	public void addChildAlignmentLink(ObjectiveLink lnk) {
		if (childObjectiveAlignments == null){
			childObjectiveAlignments = new ArrayList<ObjectiveLink>();
		}
		
		childObjectiveAlignments.add(lnk);
		
	}

	public void addLabel(Label l) {
		if(labels==null){
			labels = new ArrayList<Label>();
		}
		labels.add(l);
		
	}
	
	public void addObjectiveSharing(ObjectiveSharing sh) {
		if(objectiveSharings==null){
			objectiveSharings = new ArrayList<ObjectiveSharing>();
		}
		objectiveSharings.add(sh);
		
	}

	public void addObjectiveTeamSharing(ObjectiveTeamSharing sh) {
		if(objectiveTeamSharings == null){
			objectiveTeamSharings = new ArrayList<ObjectiveTeamSharing>();
		}
		objectiveTeamSharings.add(sh);
	}
	
	public void addComment(ObjectiveComment comment) {
		// Unlike setObjectiveComments, this append does not re-sort, so the list stays in ID order
		// only if comments arrive in that order.
		if(objectiveComments==null){
			objectiveComments = new ArrayList<ObjectiveComment>();
		}
		objectiveComments.add(comment);
	}

	public List<Team> getOwnerTeams() {
		return ownerTeams;
	}

	public void setOwnerTeams(List<Team> ownerTeams) {
		this.ownerTeams = ownerTeams;
	}

	public String getOwnerTeamsCsv() {
		// Team names are joined with commas, so a name that itself holds a comma cannot be told
		// apart in the result.
		StringBuilder csv= new StringBuilder();
		if(ownerTeams != null && ownerTeams.size() > 0){
			for(Team t : ownerTeams){
				csv.append(t.getName()).append(",");
			}
		}
		return StringUtils.removeEnd( csv.toString(), ",");
	}

	public ConfidenceStatus getConfidenceStatus() {
		return confidenceStatus;
	}

	public void setConfidenceStatus(ConfidenceStatus confidenceStatus) {
		this.confidenceStatus = confidenceStatus;
	}

	public Unit getUnit() {
		return unit;
	}

	public void setUnit(Unit unit) {
		this.unit = unit;
	}

	public ObjectiveComment getLatestComment() {
		return latestComment;
	}

	public void setLatestComment(ObjectiveComment latestComment) {
		this.latestComment = latestComment;
	}

	public Double getConfidenceScore() {
		return confidenceScore;
	}
	
	public Integer getRoundedConfidenceScore(){
		if(this.confidenceScore == null) {
			return null;
		}
		
		// Math.round rounds half up: 2.5 gives 3, 2.4 gives 2 and -2.5 gives -2, and the long
		// result is cast to int.
		return (int) Math.round(this.confidenceScore);
	}

	public void setConfidenceScore(Double confidenceScore) {
		this.confidenceScore = confidenceScore;
	}
	
}

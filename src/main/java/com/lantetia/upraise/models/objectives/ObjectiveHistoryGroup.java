/*
 * Records one change event on an objective by a creator at a given time. It either groups the
 * field-level ObjectiveHistoryItem entries the change produced, or points at a comment or key
 * result with a type code. Items link back to their group. userDetails and objectiveLink are
 * filled by setters after construction. The created date is marshalled through
 * DateTimeFormatAdapter, and the formatted getters convert it through DateFormatter on each call.
 */
package com.lantetia.upraise.models.objectives;

import com.lantetia.upraise.utils.DateFormatter;
import com.lantetia.upraise.utils.DateTimeFormatAdapter;
import com.lantetia.upraise.vos.UserDetails;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@SuppressWarnings("unused")
public class ObjectiveHistoryGroup {

	private Long ID;

	private Objective objective;
	
	
	private ObjectiveKeyResult objectiveKeyResult;
	
	private ObjectiveLink objectiveLink;
	
	private Integer type;

	private String creator;
	
	@XmlJavaTypeAdapter(DateTimeFormatAdapter.class)
	private Date created;
	
	/**
	 * Null when the group was built with the comment and key result constructor.
	 */
	private List<ObjectiveHistoryItem> objectiveHistoryItems;

	private UserDetails userDetails;
	
	private ObjectiveComment objectiveComment;

	
	/**
	 * For events tied to a comment or key result; sets type but leaves objectiveHistoryItems null.
	 */
	public ObjectiveHistoryGroup(Long iD, Objective objective, String creator, Date created,
			ObjectiveComment objectiveComment, ObjectiveKeyResult objectiveKeyResult,Integer type) {
		super();
		ID = iD;
		this.objective = objective;
		this.creator = creator;
		this.created = created;
		this.objectiveComment = objectiveComment;
		this.objectiveKeyResult = objectiveKeyResult;
		this.type = type;
		
	}

	/**
	 * For field changes; keeps the given item list and leaves comment, key result and type null.
	 */
	public ObjectiveHistoryGroup(Long iD, Objective objective, String creator, Date created,
			List<ObjectiveHistoryItem> objectiveHistoryItems) {
		ID = iD;
		this.objective = objective;
		this.creator = creator;
		this.created = created;
		this.objectiveHistoryItems = objectiveHistoryItems;
	}

	public ObjectiveHistoryGroup() {
		super();
	}

	public Long getID() {
		return ID;
	}

	public void setID(Long iD) {
		ID = iD;
	}

	public Objective getObjective() {
		return objective;
	}

	public void setObjective(Objective objective) {
		this.objective = objective;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public List<ObjectiveHistoryItem> getObjectiveHistoryItems() {
		return objectiveHistoryItems;
	}

	public void setObjectiveHistoryItems(List<ObjectiveHistoryItem> objectiveHistoryItems) {
		this.objectiveHistoryItems = objectiveHistoryItems;
	}

	public UserDetails getUserDetails() {
		return userDetails;
	}

	public void setUserDetails(UserDetails userDetails) {
		this.userDetails = userDetails;
	}

	public ObjectiveComment getObjectiveComment() {
		return objectiveComment;
	}

	public void setObjectiveComment(ObjectiveComment objectiveComment) {
		this.objectiveComment = objectiveComment;
	}

	/**
	 * Formats created on each call. Under field access JAXB emits neither this nor the relative
	 * form, only the adapted created field.
	 */
	public String getCreatedFormatted() {
		return DateFormatter.formatDateTime(getCreated());
	}

	public String getRelativeCreatedFormatted() {
		return DateFormatter.getRelativeFormattedDate(getCreated());
	}

	public ObjectiveKeyResult getObjectiveKeyResult() {
		return objectiveKeyResult;
	}

	public void setObjectiveKeyResult(ObjectiveKeyResult objectiveKeyResult) {
		this.objectiveKeyResult = objectiveKeyResult;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public ObjectiveLink getObjectiveLink() {
		return objectiveLink;
	}

	public void setObjectiveLink(ObjectiveLink objectiveLink) {
		this.objectiveLink = objectiveLink;
	}

	@Override
	public String toString() {
		// Prints the objective's ID and the key result's own toString, but not the items, so
		// ObjectiveHistoryItem.toString, which prints its group, does not loop back here.
		return "ObjectiveHistoryGroup [ID=" + ID + ", objective=" + (objective!=null?objective.getID():null) + ", objectiveKeyResult="
				+ objectiveKeyResult + ", creator=" + creator + ", created=" + created + ", type=" + type + "]";
	}

	
}

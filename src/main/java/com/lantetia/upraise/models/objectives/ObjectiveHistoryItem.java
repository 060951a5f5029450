/*
 * Captures one field change within an ObjectiveHistoryGroup: the field name and its old and new
 * values as strings. The constructor sets these and the back-reference to the group. linkedObject
 * and the Jira permission flag are set afterwards through setters.
 */
package com.lantetia.upraise.models.objectives;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@SuppressWarnings("unused")
public class ObjectiveHistoryItem {

	private Long ID;

	private ObjectiveHistoryGroup objectiveHistoryGroup;

	private String field;

	private String oldString;

	private String newString;
	
	/**
	 * Typed as Object, so callers must cast it back to whatever type they stored.
	 */
	private Object linkedObject;
	
	/**
	 * False unless setJiraPermission is called.
	 */
	private boolean isJiraPermission;

	public ObjectiveHistoryItem(Long ID, ObjectiveHistoryGroup objectiveHistoryGroup, String field, String oldString, String newString) {
		
		this.ID = ID;
		this.objectiveHistoryGroup = objectiveHistoryGroup;
		this.field = field;
		this.oldString = oldString;
		this.newString = newString;
		
	}

	public ObjectiveHistoryItem() {
		super();
	}

	public Long getID() {
		return ID;
	}

	public void setID(Long iD) {
		ID = iD;
	}

	public ObjectiveHistoryGroup getObjectiveHistoryGroup() {
		return objectiveHistoryGroup;
	}

	public void setObjectiveHistoryGroup(ObjectiveHistoryGroup objectiveHistoryGroup) {
		this.objectiveHistoryGroup = objectiveHistoryGroup;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getOldString() {
		return oldString;
	}

	public void setOldString(String oldString) {
		this.oldString = oldString;
	}

	public String getNewString() {
		return newString;
	}

	public void setNewString(String newString) {
		this.newString = newString;
	}

	public Object getLinkedObject() {
		return linkedObject;
	}

	public void setLinkedObject(Object linkedObject) {
		this.linkedObject = linkedObject;
	}


	public boolean isJiraPermission() {
		return isJiraPermission;
	}

	public void setJiraPermission(boolean isJiraPermission) {
		this.isJiraPermission = isJiraPermission;
	}

	/**
	 * Embeds the group's toString, which prints no items, so the two never recurse into each
	 * other. linkedObject and the permission flag are left out.
	 */
	@Override
	public String toString() {
		return "ObjectiveHistoryItem [ID=" + ID + ", objectiveHistoryGroup=" + objectiveHistoryGroup + ", field="
				+ field + ", oldString=" + oldString + ", newString=" + newString + "]";
	}

}

package com.lantetia.upraise.vos;

import com.lantetia.upraise.models.user.Team;

import java.util.Date;

public class ObjectiveCloneOptions {

	// ie. from which objective should the cloned goal be copied
	private int cloneFromObjId;
	
	// should the cloned goal be associated to a different objective cycle
	private int objectiveCycleId;
	
	// ie. How will be cloned goal be different in terms of a start date
	private Date startDate;
	
	// ie. How will be cloned goal be different in terms of due date
	private Date dueDate;
	
	// the objective type to which the cloned objective is associated to
	private int objType;
	
	// owner of the cloned goals
	private String owner;
	
	// this is team to which cloned goals belong to
	private Team team;
	
	// Should the clone include the progress history
	private boolean copyProgress;
	
	// Retain the history of comments in cloned object?
	private boolean upraiseCopyComments;
	
	// retain the key result of the original objective
	private boolean copyKRs;
	
	// who is creating
	private String creator;
	
	// the kind of clone being made
	private String action;
	
	// title of the clone
	private String title;
	
	public ObjectiveCloneOptions(int cloneFromObjId, String action, String title,
			int objectiveCycleId, Date startDate, Date dueDate, String creator,boolean copyProgress,
			boolean upraiseCopyComments, boolean copyKRs) {
		super();
		this.cloneFromObjId = cloneFromObjId;
		this.action = action;
		this.title = title;
		this.creator = creator;
		
		this.objectiveCycleId = objectiveCycleId;		
		this.startDate = startDate;
		this.dueDate = dueDate;
		
		this.copyProgress = copyProgress;
		this.upraiseCopyComments = upraiseCopyComments;
		this.copyKRs = copyKRs;
	}


	public int getCloneFromObjId() {
		return cloneFromObjId;
	}

	public void setCloneFromObjId(int cloneFromObjId) {
		this.cloneFromObjId = cloneFromObjId;
	}

	public int getObjectiveCycleId() {
		return objectiveCycleId;
	}

	public void setObjectiveCycleId(int objectiveCycleId) {
		this.objectiveCycleId = objectiveCycleId;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getDueDate() {
		return dueDate;
	}

	public void setDueDate(Date dueDate) {
		this.dueDate = dueDate;
	}

	public boolean isCopyProgress() {
		return copyProgress;
	}

	public void setCopyProgress(boolean copyProgress) {
		this.copyProgress = copyProgress;
	}

	public boolean isCopyComments() {
		return upraiseCopyComments;
	}

	public void setCopyComments(boolean upraiseCopyComments) {
		this.upraiseCopyComments = upraiseCopyComments;
	}

	public boolean isCopyKRs() {
		return copyKRs;
	}

	public void setCopyKRs(boolean copyKRs) {
		this.copyKRs = copyKRs;
	}
	public String getCreator() {
		return creator;
	}


	public void setCreator(String creator) {
		this.creator = creator;
	}


	public String getAction() {
		return action;
	}


	public void setAction(String action) {
		this.action = action;
	}


	public String getTitle() {
		return title;
	}


	public void setTitle(String title) {
		this.title = title;
	}


	public int getObjType() {
		return objType;
	}


	public String getOwner() {
		return owner;
	}


	public Team getTeam() {
		return team;
	}


	public void setObjType(int objType) {
		this.objType = objType;
	}


	public void setOwner(String owner) {
		this.owner = owner;
	}


	public void setTeam(Team team) {
		this.team = team;
	}
}

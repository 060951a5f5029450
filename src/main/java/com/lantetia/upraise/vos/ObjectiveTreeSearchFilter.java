/*
 * Holds the criteria for searching a tree of objectives: lists of statuses and cycle ids, a root
 * objective id, flags that choose which kinds of node to include, and a searchBy mode that picks
 * the search key. The many-argument constructor splits comma-separated status and cycle strings
 * with a quote-aware regex, while the no-arg constructor leaves both lists null. The membership
 * checks compare numbers, as decimal strings, against those split tokens. getSearchEntity turns
 * searchBy into the owner, team id or objective id. Field-level access annotations make JAXB bind
 * the fields directly rather than through the getters.
 */
package com.lantetia.upraise.vos;

import com.lantetia.upraise.utils.Util;

import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ObjectiveTreeSearchFilter {
	private String statuses[];
	private String[] cycleIds;
	private long objectiveId;
	private boolean showOkr=false;
	private boolean showActions=false;
	private boolean showContainedIssues=false;
	private boolean showSubTasks=false;
	private boolean setChildren=false;
	private String searchBy;
	private long teamId;
	private int unitId;
	private String owner;
	/**
	 * Matches a comma only when an even number of double quotes follows it to the end of the
	 * string, so commas inside quoted sections are not split on; for example 1,"a,b",2 splits into
	 * 1, "a,b" and 2, with the quotes kept in the token.
	 */
	private String regEx= ",(?=([^\"]*\"[^\"]*\")*(?![^\"]*\"))";
	private boolean visible;
	
	/**
	 * JAXB needs a no-argument constructor; with it both lists stay null until a setter fills
	 * them.
	 */
	public ObjectiveTreeSearchFilter(){
		
	}
	
	public ObjectiveTreeSearchFilter(String statuses, long objectiveId, boolean showObjectives, boolean setchildren,String CycleIds,
			boolean showActions,boolean showContainedIssues,boolean showSubTasks,String searchBy, long teamId, String owner, int unitId){
		// regEx is already set here because field initializers run before the constructor body. A
		// null or blank statuses string leaves the array null, so isContainsStatus then returns
		// false for every value.
		if(!StringUtils.isBlank(statuses)){
			this.statuses=statuses.split(regEx);
		}
		this.objectiveId=objectiveId;
		this.showOkr=showObjectives;
		this.showActions=showActions;
		this.showContainedIssues=showContainedIssues;
		this.showSubTasks=showSubTasks;
		this.setChildren=setchildren;
		this.searchBy=searchBy;
		this.teamId=teamId;
		this.owner=owner;		
		this.unitId=unitId;		
		// Cycle ids are stored through the setter, and a blank input likewise leaves them null.
		if(StringUtils.isNotBlank(CycleIds))
			setCycleIds(CycleIds.split(regEx));
	}

	public String[] getStatuses() {
		return statuses;
	}

	public void setStatuses(String[] statuses) {
		this.statuses = statuses;
	}

	public long getObjectiveId() {
		return objectiveId;
	}

	public void setObjectiveId(long objectiveId) {
		this.objectiveId = objectiveId;
	}

	public boolean isShowOkr() {
		return showOkr;
	}

	public void setShowOkr(boolean showOkr) {
		this.showOkr = showOkr;
	}

	public boolean isSetChildren() {
		return setChildren;
	}

	public void setSetChildren(boolean setChildren) {
		this.setChildren = setChildren;
	}

	public String[] getCycleIds() {
		return cycleIds;
	}

	public void setCycleIds(String[] cycleIds) {
		this.cycleIds = cycleIds;
	}
	
	/**
	 * Hidden from Jackson output so the derived CSV is not serialized as an extra property.
	 */
	@JsonIgnore
	public String getObjectiveCycleIdsCsv(){		
		return Util.arrayToCsv(cycleIds);
	}
	
	
	/**
	 * Compares Integer.toString(statusOf) with each token exactly, so 2 matches "2" but not " 2"
	 * or "02"; tokens are not trimmed after the split.
	 */
	@JsonIgnore
	public boolean isContainsStatus(int statusOf){
		boolean result=false;
		if(this.statuses!=null){
			List<String> statusList=Arrays.asList(this.statuses);
			result= statusList.contains(Integer.toString(statusOf));
		}		
		return result;
	}
	
	/**
	 * Same exact string match as isContainsStatus, using the decimal form of the long cycle id.
	 */
	@JsonIgnore
	public boolean isContainsCycle(long cycleId){		
		boolean result=false;
		if(this.cycleIds!=null){
			List<String> cycleIdsList = Arrays.asList(this.cycleIds);
			result= cycleIdsList.contains(Long.toString(cycleId));
		}
		return result;
	}
		
	/**
	 * The result's type depends on the mode: searchBy "owner" gives the owner String, "team" gives
	 * teamId boxed as a Long, and anything else, including null, gives objectiveId as a Long.
	 * Callers must check the type before casting.
	 */
	@JsonIgnore
	public Object getSearchEntity(){
		Object searchEntity = objectiveId;
		if("owner".equals(searchBy)){
			searchEntity=owner;
		} else if("team".equals(searchBy)){
			searchEntity=teamId;
		}
		return searchEntity;		
	}
	@Override
	public String toString() {
		return "ObjectiveTreeSearchFilter [statuses=" + Arrays.toString(statuses) + ", objectiveId=" + objectiveId
				+ ", showOkr=" + showOkr + ", setChildren=" + setChildren + ", statuses=" + Arrays.toString(statuses)
				+ "]";
	}

	public boolean isShowActions() {
		return showActions;
	}

	public void setShowActions(boolean showActions) {
		this.showActions = showActions;
	}

	public boolean isShowContainedIssues() {
		return showContainedIssues;
	}

	public void setShowContainedIssues(boolean showContainedIssues) {
		this.showContainedIssues = showContainedIssues;
	}

	public boolean isShowSubTasks() {
		return showSubTasks;
	}

	public void setShowSubTasks(boolean showSubTasks) {
		this.showSubTasks = showSubTasks;
	}

	public String getSearchBy() {
		return searchBy;
	}

	public void setSearchBy(String searchBy) {
		this.searchBy = searchBy;
	}

	public long getTeamId() {
		return teamId;
	}

	public void setTeamId(long teamId) {
		this.teamId = teamId;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public int getUnitId() {
		return unitId;
	}

	public void setUnitId(int unitId) {
		this.unitId = unitId;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	
	
}

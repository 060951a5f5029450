/*
 * A mutable tree node for an objective hierarchy: each instance carries one item's display data
 * (title, owner, due date, progress, status, Jira issue JSON) and a list of child nodes of the
 * same type. Instances are Comparable, so sibling lists can be sorted by link flag and then by
 * title. Apart from compareTo, the class only stores values. Several fields have non-null
 * defaults, so an unset node still has childCount 0, relationship "111", visible true and both
 * link flags false.
 */
package com.lantetia.upraise.jira.webwork.admin;

import com.lantetia.upraise.vos.UserDetails;
import com.google.gson.JsonObject;

import java.util.List;

public class JsonObjectiveHierarchy implements Comparable<JsonObjectiveHierarchy>{
	private Long id;
	private String title;
	/**
	 * Null until set; the setter keeps the caller's list reference rather than a copy.
	 */
	private List<JsonObjectiveHierarchy> children;
	private UserDetails owner;
	/**
	 * Boxed, yet defaults to 0 rather than null, so getChildCount returns 0 on a fresh node.
	 */
	private Integer childCount=0;
	private String relationship="111";
	private Integer objType;
	private Integer okrType;
	private String dueDate;
	private Double progressPercent;
	private String progressColor;
	/**
	 * Starts true, so a node is visible unless a caller calls setVisible(false).
	 */
	private boolean isVisible = true;
	private boolean isEditPermission = false;
	private String unitId;
	private Integer status;
	private String jql;
	private JsonObject issue;
	private String lastPunchedIn;
	private String lastPunchedInPretty;
	/**
	 * A primitive long, so it reads 0 when never set, unlike the boxed numeric fields, which read
	 * null.
	 */
	private long days;
	private boolean showCue = false;
	private String progressTrackingLabel;
	private int linkType;
	private boolean jiraIssueChildNode = false;
	private Double AvgProgressPercent;
	private String teamName;
	private String teamType;
	private JsonObject krStatus;
	/**
	 * Boxed with a false default. compareTo dereferences it, so setting it to null makes
	 * comparisons against this node throw NullPointerException.
	 */
	private Boolean isLinkKr = false;
	private boolean isProgressCalModeAutomatic = false;
	
	
	
	public Double getAvgProgressPercent() {
		return AvgProgressPercent;
	}
	public void setAvgProgressPercent(Double avgProgressPercent) {
		AvgProgressPercent = avgProgressPercent;
	}
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public List<JsonObjectiveHierarchy> getChildren() {
		return children;
	}
	public void setChildren(List<JsonObjectiveHierarchy> children) {
		this.children = children;
	}
	public Integer getChildCount() {
		return childCount;
	}
	public void setChildCount(Integer childCount) {
		this.childCount = childCount;
	}
	public String getRelationship() {
		return relationship;
	}
	public void setRelationship(String relationship) {
		this.relationship = relationship;
	}
	public String getDueDate() {
		return dueDate;
	}
	public void setDueDate(String dueDate) {
		this.dueDate = dueDate;
	}
	public Double getProgressPercent() {
		return progressPercent;
	}
	public void setProgressPercent(Double progressPercent) {
		this.progressPercent = progressPercent;
	}
	public String getProgressColor() {
		return progressColor;
	}
	public void setProgressColor(String progressColor) {
		this.progressColor = progressColor;
	}
	public Integer getObjType() {
		return objType;
	}
	public void setObjType(Integer objType) {
		this.objType = objType;
	}
	
	public Integer getOkrType() {
		return okrType;
	}
	public void setOkrType(Integer okrType) {
		this.okrType = okrType;
	}
	
	public boolean isVisible() {
		return isVisible;
	}
	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}
	public Integer getStatus() {
		return status;
	}
	public void setStatus(Integer status) {
		this.status = status;
	}
	public String getLastPunchedIn() {
		return lastPunchedIn;
	}
	public void setLastPunchedIn(String lastPunchedIn) {
		this.lastPunchedIn = lastPunchedIn;
	}
	public long getDays() {
		return days;
	}
	public void setDays(long days) {
		this.days = days;
	}
	public boolean isShowCue() {
		return showCue;
	}
	public void setShowCue(boolean showCue) {
		this.showCue = showCue;
	}
	public String getProgressTrackingLabel() {
		return progressTrackingLabel;
	}
	public void setProgressTrackingLabel(String progressTrackingLabel) {
		this.progressTrackingLabel = progressTrackingLabel;
	}
	public String getTeamName() {
		return teamName;
	}
	public void setTeamName(String teamName) {
		this.teamName = teamName;
	}
	public int getLinkType() {
		return linkType;
	}
	public void setLinkType(int linkType) {
		this.linkType = linkType;
	}
	@Override
	public int compareTo(JsonObjectiveHierarchy o) {
		// Boolean.compareTo puts false before true, so nodes without the link flag sort ahead of
		// linked ones. Example: (false, "beta") comes before (true, "alpha") even though "alpha"
		// is alphabetically first.
		int c = getIsLinkKr().compareTo(o.getIsLinkKr());
		if (c == 0) {
			// Runs only when the flags match, and then titles decide ignoring case, so "Alpha" and
			// "alpha" compare as 0. A stable sort such as Collections.sort keeps such ties in
			// input order. Both titles have to be non-null here.
			c = getTitle().compareToIgnoreCase(o.getTitle());
		}
		return c;
	}
	public boolean isJiraIssueChildNode() {
		return jiraIssueChildNode;
	}
	public void setJiraIssueChildNode(boolean jiraIssueChildNode) {
		this.jiraIssueChildNode = jiraIssueChildNode;
	}
	public String getTeamType() {
		return teamType;
	}
	public void setTeamType(String teamType) {
		this.teamType = teamType;
	}
	public UserDetails getOwner() {
		return owner;
	}
	public void setOwner(UserDetails owner) {
		this.owner = owner;
	}
	public JsonObject getIssue() {
		return issue;
	}
	public void setIssue(JsonObject issue) {
		this.issue = issue;
	}
	public String getJql() {
		return jql;
	}
	public void setJql(String jql) {
		this.jql = jql;
	}
	public JsonObject getKrStatus() {
		return krStatus;
	}
	public void setKrStatus(JsonObject krStatus) {
		this.krStatus = krStatus;
	}
	public String getLastPunchedInPretty() {
		return lastPunchedInPretty;
	}
	public void setLastPunchedInPretty(String lastPunchedInPretty) {
		this.lastPunchedInPretty = lastPunchedInPretty;
	}
	public Boolean getIsLinkKr() {
		return isLinkKr;
	}
	public void setIsLinkKr(Boolean isLinkKr) {
		this.isLinkKr = isLinkKr;
	}
	public boolean isProgressCalModeAutomatic() {
		return isProgressCalModeAutomatic;
	}
	public void setProgressCalModeAutomatic(boolean isProgressCalModeAutomatic) {
		this.isProgressCalModeAutomatic = isProgressCalModeAutomatic;
	}
	public boolean isEditPermission() {
		return isEditPermission;
	}
	public void setEditPermission(boolean isEditPermission) {
		this.isEditPermission = isEditPermission;
	}
	public String getUnitId() {
		return unitId;
	}
	public void setUnitId(String unitId) {
		this.unitId = unitId;
	}

	
	
	
}

/*
 * A mutable tree node for a team hierarchy, holding one team's display fields, its member list,
 * its team-lead details and a list of child nodes of the same type, so a whole hierarchy hangs
 * from a single root object. Several fields are public and also have a getter and setter, so
 * reading or writing either way changes the same value. The class has no logic beyond storing
 * values; callers build the tree by setting children on each node.
 */
package com.lantetia.upraise.jira.webwork.admin;

import com.lantetia.upraise.models.common.Label;
import com.lantetia.upraise.models.user.Team;
import com.lantetia.upraise.models.user.User;

import java.util.List;

public class JSonTeamHierarchy {
	public String name;
	public String title;
	/**
	 * Stays null until set. The setter stores the given list reference, so later edits to that
	 * list show up in this node.
	 */
	public List<JSonTeamHierarchy> children;
	public Team team;
	public List<User> teamMembers;
	/**
	 * Held as text rather than a number; nothing here derives it from teamMembers.
	 */
	public String size;
	public String teamLeadAvatar;
	public String teamLeadName;
	public String teamLeadDesignation;
	/**
	 * Defaults to "111" unless a caller sets another value.
	 */
	private String relationship="111";
	/**
	 * Text count, separate from the int childTeamCount below; nothing in this class keeps the two
	 * in step or ties either to children.size().
	 */
	private String childCount;
	private Label teamLevel;
	/**
	 * Defaults to 1 for every new node until setType changes it.
	 */
	private int type = 1;
	private int childTeamCount;
	private boolean teamLead = false;
	/**
	 * A primitive, so it reads 0 on a node whose id was never set, rather than null.
	 */
	public long teamId;
	private String headerColor;
	private String teamLeadUsername;
	private boolean isActiveTeamLead;
	private boolean isDeletedTeamLead;
	private int unitId;
	/**
	 * Boolean.FALSE is auto-unboxed, so both permission flags start as plain false and have to be
	 * granted explicitly per node.
	 */
	private boolean hasEditPermission = Boolean.FALSE;
	private boolean hasDeletePermission = Boolean.FALSE;
	
	public String getChildCount() {
		return childCount;
	}
	public void setChildCount(String childCount) {
		this.childCount = childCount;
	}
	public String getRelationship() {
		return relationship;
	}
	public void setRelationship(String relationship) {
		this.relationship = relationship;
	}
	public long getTeamId() {
		return teamId;
	}
	public void setTeamId(long teamId) {
		this.teamId = teamId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public List<JSonTeamHierarchy> getChildren() {
		return children;
	}
	public void setChildren(List<JSonTeamHierarchy> children) {
		this.children = children;
	}
	public Team getTeam() {
		return team;
	}
	public void setTeam(Team team) {
		this.team = team;
	}
	public List<User> getTeamMembers() {
		return teamMembers;
	}
	public void setTeamMembers(List<User> teamMembers) {
		this.teamMembers = teamMembers;
	}
	public String getSize() {
		return size;
	}
	public void setSize(String size) {
		this.size = size;
	}
	public String getTeamLeadAvatar() {
		return teamLeadAvatar;
	}
	public void setTeamLeadAvatar(String teamLeadAvatar) {
		this.teamLeadAvatar = teamLeadAvatar;
	}
	public String getTeamLeadName() {
		return teamLeadName;
	}
	public void setTeamLeadName(String teamLeadName) {
		this.teamLeadName = teamLeadName;
	}
	public String getTeamLeadDesignation() {
		return teamLeadDesignation;
	}
	public void setTeamLeadDesignation(String teamLeadDesignation) {
		this.teamLeadDesignation = teamLeadDesignation;
	}
	public Label getTeamLevel() {
		return teamLevel;
	}
	public void setTeamLevel(Label teamLevel) {
		this.teamLevel = teamLevel;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getChildTeamCount() {
		return childTeamCount;
	}
	public void setChildTeamCount(int childTeamCount) {
		this.childTeamCount = childTeamCount;
	}
	public boolean isTeamLead() {
		return teamLead;
	}
	public void setTeamLead(boolean teamLead) {
		this.teamLead = teamLead;
	}
	public String getHeaderColor() {
		return headerColor;
	}
	public void setHeaderColor(String headerColor) {
		this.headerColor = headerColor;
	}
	public String getTeamLeadUsername() {
		return teamLeadUsername;
	}
	public void setTeamLeadUsername(String teamLeadUsername) {
		this.teamLeadUsername = teamLeadUsername;
	}
	/**
	 * These two accessors use a get/set prefix with "Is" in the name, unlike isTeamLead and
	 * isHasEditPermission, which use the bare is prefix.
	 */
	public boolean getIsActiveTeamLead() {
		return isActiveTeamLead;
	}
	public void setIsActiveTeamLead(boolean isActiveTeamLead) {
		this.isActiveTeamLead = isActiveTeamLead;
	}
	public boolean getIsDeletedTeamLead() {
		return isDeletedTeamLead;
	}
	public void setIsDeletedTeamLead(boolean isDeletedTeamLead) {
		this.isDeletedTeamLead = isDeletedTeamLead;
	}
	public int getUnitId() {
		return unitId;
	}
	public void setUnitId(int unitId) {
		this.unitId = unitId;
	}
	public boolean isHasEditPermission() {
		return hasEditPermission;
	}
	public void setHasEditPermission(boolean hasEditPermission) {
		this.hasEditPermission = hasEditPermission;
	}
	public boolean isHasDeletePermission() {
		return hasDeletePermission;
	}
	public void setHasDeletePermission(boolean hasDeletePermission) {
		this.hasDeletePermission = hasDeletePermission;
	}
	
	
	
	
}

package com.lantetia.upraise.jira.webwork.admin;

/**
 * Request body of the user create and update calls. teams is a comma separated list of team ids,
 * role the name of an upraise role (or NO_ACCESS), superAdminCount the number of super admins the
 * page knows of.
 */
public class JSonInputUser {
	private String username;
	private String fullName;
	private String designationId;
	private Long managerId;
	private String teams;
	private String role;
	private Integer superAdminCount;
	private boolean fromJiraAdminPage;

	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getFullName() {
		return fullName;
	}
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
	public String getDesignationId() {
		return designationId;
	}
	public void setDesignationId(String designationId) {
		this.designationId = designationId;
	}
	public Long getManagerId() {
		return managerId;
	}
	public void setManagerId(Long managerId) {
		this.managerId = managerId;
	}
	public String getTeams() {
		return teams;
	}
	public void setTeams(String teams) {
		this.teams = teams;
	}
	public String getRole() {
		return role;
	}
	public void setRole(String role) {
		this.role = role;
	}
	public Integer getSuperAdminCount() {
		return superAdminCount;
	}
	public void setSuperAdminCount(Integer superAdminCount) {
		this.superAdminCount = superAdminCount;
	}
	public boolean isFromJiraAdminPage() {
		return fromJiraAdminPage;
	}
	public void setFromJiraAdminPage(boolean fromJiraAdminPage) {
		this.fromJiraAdminPage = fromJiraAdminPage;
	}
}

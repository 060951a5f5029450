/*
 * Holds one user's entry within a distribution as a JAXB bean. It carries the team member,
 * reviewer, HR user and assignee as UserBean values, a status and a list of scores as IdNameBean
 * values, an open flag, a response type string and a URL string. Its responseDetails list nests
 * DistributionUserResponseBean entries, which in turn hold DistributionUserResponseDetailsBean
 * items, so one object carries the whole response tree for the user. No constructor is declared,
 * so every field starts null and is filled through setters.
 */
package com.lantetia.upraise.jira.rest.v1.form;

import com.lantetia.upraise.jira.rest.v1.common.IdNameBean;
import com.lantetia.upraise.jira.rest.v1.user.UserBean;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "distributionUserDetails")
public class DistributionUserDetailsBean {

	@XmlElement
	private Long id;	
	@XmlElement
	private String resposeType;
	/**
	 * This is a boxed Boolean and so has three states. getIsOpen returns null when the flag was
	 * never set, and unboxing that null into a boolean would throw NullPointerException.
	 */
	@XmlElement 
	private Boolean isOpen;
	@XmlElement
	private UserBean teamMember;
	@XmlElement
	private UserBean reviewer;
	@XmlElement
	private IdNameBean status;
	@XmlElement
	private List<IdNameBean> scores;
	@XmlElement
	private UserBean hrUser;
	@XmlElement
	private UserBean assignedTo;
	@XmlElement
	private String getDistributionUserResponseUrl;
	/**
	 * Each element groups response details under one response type. The setter keeps the caller's
	 * list rather than a copy.
	 */
	@XmlElement
	private List<DistributionUserResponseBean> responseDetails;
	
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}	
	public UserBean getTeamMember() {
		return teamMember;
	}
	public void setTeamMember(UserBean teamMember) {
		this.teamMember = teamMember;
	}
	public UserBean getReviewer() {
		return reviewer;
	}
	public void setReviewer(UserBean reviewer) {
		this.reviewer = reviewer;
	}	
	public UserBean getHrUser() {
		return hrUser;
	}
	public void setHrUser(UserBean hrUser) {
		this.hrUser = hrUser;
	}
	public UserBean getAssignedTo() {
		return assignedTo;
	}
	public void setAssignedTo(UserBean assignedTo) {
		this.assignedTo = assignedTo;
	}
	public IdNameBean getStatus() {
		return status;
	}
	public void setStatus(IdNameBean status) {
		this.status = status;
	}
	public Boolean getIsOpen() {
		return isOpen;
	}
	public void setIsOpen(Boolean isOpen) {
		this.isOpen = isOpen;
	}
	public String getGetDistributionUserResponseUrl() {
		return getDistributionUserResponseUrl;
	}
	public void setGetDistributionUserResponseUrl(
			String getDistributionUserResponseUrl) {
		this.getDistributionUserResponseUrl = getDistributionUserResponseUrl;
	}
	public List<DistributionUserResponseBean> getResponseDetails() {
		return responseDetails;
	}
	public void setResponseDetails(
			List<DistributionUserResponseBean> responseDetails) {
		this.responseDetails = responseDetails;
	}
	public String getResposeType() {
		return resposeType;
	}
	public void setResposeType(String resposeType) {
		this.resposeType = resposeType;
	}
	public List<IdNameBean> getScores() {
		return scores;
	}
	public void setScores(List<IdNameBean> scores) {
		this.scores = scores;
	}
	
	
}

/*
 * Describes one response item as a JAXB bean, with its id, the reviewer and assignee as UserBean
 * values, an IdNameBean status and a URL string. No constructor is declared and only the setters
 * fill it, so any field left unset is null. Lists of these items sit inside
 * DistributionUserResponseBean.
 */
package com.lantetia.upraise.jira.rest.v1.form;

import com.lantetia.upraise.jira.rest.v1.common.IdNameBean;
import com.lantetia.upraise.jira.rest.v1.user.UserBean;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "distributionUserResponseDetails")
public class DistributionUserResponseDetailsBean {

	/**
	 * This is a boxed Long, so an unset id is null rather than 0.
	 */
	@XmlElement 
	private Long id;
	@XmlElement
	private UserBean reviewer;
	@XmlElement
	private IdNameBean status;	
	@XmlElement
	private UserBean assignedTo;
	@XmlElement
	private String getDistributionUserResponseUrl;
	
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public UserBean getReviewer() {
		return reviewer;
	}
	public void setReviewer(UserBean reviewer) {
		this.reviewer = reviewer;
	}
	public IdNameBean getStatus() {
		return status;
	}
	public void setStatus(IdNameBean status) {
		this.status = status;
	}
	public UserBean getAssignedTo() {
		return assignedTo;
	}
	public void setAssignedTo(UserBean assignedTo) {
		this.assignedTo = assignedTo;
	}
	public String getGetDistributionUserResponseUrl() {
		return getDistributionUserResponseUrl;
	}
	public void setGetDistributionUserResponseUrl(
			String getDistributionUserResponseUrl) {
		this.getDistributionUserResponseUrl = getDistributionUserResponseUrl;
	}
	
	
}

/*
 * Carries a feedback item's sharing settings in REST responses as a JAXB "sharing" element: a
 * sharing type, a description, and the teams and users it is shared with. The no-argument
 * constructor lets JAXB create the object, and the four-argument constructor stores the given
 * lists by reference.
 */
package com.lantetia.upraise.jira.rest.v1.common;

import com.lantetia.upraise.jira.rest.v1.user.TeamBean;
import com.lantetia.upraise.jira.rest.v1.user.UserBean;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "sharing")
public class SharingBean {

	/**
	 * FeedbackBeanBuilder fills this with localized display text for the sharing mode, not with
	 * the numeric mode itself.
	 */
	@XmlElement
    private String type;
	
    @XmlElement
	private String description;

    @XmlElement
    private List<TeamBean> teams;

    @XmlElement
    private List<UserBean> users;

	public SharingBean(String type, String description, List<TeamBean> teams,
			List<UserBean> users) {
		this.type = type;
		this.description = description;
		this.teams = teams;
		this.users = users;
	}
	
	public SharingBean() {
	}

	public String getDescription() {
		return description;
	}

	public List<TeamBean> getTeams() {
		return teams;
	}

	public List<UserBean> getUsers() {
		return users;
	}

	public void setTeams(List<TeamBean> teams) {
		this.teams = teams;
	}

	public void setUsers(List<UserBean> users) {
		this.users = users;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}

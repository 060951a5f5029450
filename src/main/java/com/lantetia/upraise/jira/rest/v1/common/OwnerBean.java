package com.lantetia.upraise.jira.rest.v1.common;

import com.lantetia.upraise.jira.rest.v1.user.UserBean;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/*
 * this class is used to hold inforamtion of owner user
 * it can be used to return owner details by designatin, team ownership etc
 *
 */
@XmlRootElement(name = "owner")
public class OwnerBean {
	
	@XmlElement
	private UserBean jiraInfo;
	
	@XmlElement
	private UpRaiseOwnerInfoBean upRaiseInfo;

	public UserBean getJiraInfo() {
		return jiraInfo;
	}

	public void setJiraInfo(UserBean jiraInfo) {
		this.jiraInfo = jiraInfo;
	}

	public UpRaiseOwnerInfoBean getUpRaiseInfo() {
		return upRaiseInfo;
	}

	public void setUpRaiseInfo(UpRaiseOwnerInfoBean upRaiseInfo) {
		this.upRaiseInfo = upRaiseInfo;
	}
	
}

package com.lantetia.upraise.jira.rest.v1.common;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/*
 * this class is used to hold inforamtion of owner user
 * it can be used to return owner details by designatin, team ownership etc
 *
 */
@XmlRootElement(name = "upRaiseInfo")
public class UpRaiseOwnerInfoBean {
	
	@XmlElement
	private IdNameBean ownerDesignation;
	
	@XmlElement
	private List<IdNameBean> ownerTeams;

	public IdNameBean getOwnerDesignation() {
		return ownerDesignation;
	}

	public void setOwnerDesignation(IdNameBean ownerDesignation) {
		this.ownerDesignation = ownerDesignation;
	}

	public List<IdNameBean> getOwnerTeams() {
		return ownerTeams;
	}

	public void setOwnerTeams(List<IdNameBean> ownerTeams) {
		this.ownerTeams = ownerTeams;
	}
	
}

/*
 * Groups a user's response details under one response type string for JAXB output. It stores and
 * returns the list reference the caller supplies, and both fields stay null until their setters
 * run.
 */
package com.lantetia.upraise.jira.rest.v1.form;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "distributionUserResponseDetails")
public class DistributionUserResponseBean {
	
	@XmlElement
	private String resposeType;
	@XmlElement
	private List<DistributionUserResponseDetailsBean> details;
	
	
	public String getResposeType() {
		return resposeType;
	}
	public void setResposeType(String resposeType) {
		this.resposeType = resposeType;
	}
	public List<DistributionUserResponseDetailsBean> getDetails() {
		return details;
	}
	public void setDetails(List<DistributionUserResponseDetailsBean> details) {
		this.details = details;
	}

	
	

}

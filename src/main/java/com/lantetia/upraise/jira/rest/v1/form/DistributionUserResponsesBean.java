/*
 * Bundles one user's place in a distribution into a single JAXB reply. It holds the distribution's
 * id, name, description and two URL strings, the user's DistributionUserDetailsBean with its
 * nested responses, and a list of FormTabDetailsBean tabs. The distribution is described by
 * separate flat fields rather than by a nested DistributionBean, so only those few distribution
 * values appear beside the user details. Without a declared constructor every field starts null,
 * and the setters can fill them in any order.
 */
package com.lantetia.upraise.jira.rest.v1.form;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "distributionUserResponses")
public class DistributionUserResponsesBean {
	
	@XmlElement
	private Long distributionId;
	@XmlElement
	private String distributionName;
	@XmlElement
	private String distributionDescription;
	@XmlElement
	private String getDistributionDetailsUrl;
	@XmlElement
	private String getTemplateQuestionsUrl;
	@XmlElement
	private DistributionUserDetailsBean distributionUserDetails;
	/**
	 * Each tab is a FormTabDetailsBean. The list reference passed to setTabs is kept and returned
	 * as it is.
	 */
	@XmlElement
	private List<FormTabDetailsBean> tabs;
	
	
	public Long getDistributionId() {
		return distributionId;
	}
	public void setDistributionId(Long distributionId) {
		this.distributionId = distributionId;
	}
	public String getDistributionName() {
		return distributionName;
	}
	public void setDistributionName(String distributionName) {
		this.distributionName = distributionName;
	}
	public String getDistributionDescription() {
		return distributionDescription;
	}
	public void setDistributionDescription(String distributionDescription) {
		this.distributionDescription = distributionDescription;
	}
	public String getGetDistributionDetailsUrl() {
		return getDistributionDetailsUrl;
	}
	public void setGetDistributionDetailsUrl(String getDistributionDetailsUrl) {
		this.getDistributionDetailsUrl = getDistributionDetailsUrl;
	}
	public DistributionUserDetailsBean getDistributionUserDetails() {
		return distributionUserDetails;
	}
	public void setDistributionUserDetails(DistributionUserDetailsBean distributionUserDetails) {
		this.distributionUserDetails = distributionUserDetails;
	}
	public List<FormTabDetailsBean> getTabs() {
		return tabs;
	}
	public void setTabs(List<FormTabDetailsBean> tabs) {
		this.tabs = tabs;
	}
	public String getGetTemplateQuestionsUrl() {
		return getTemplateQuestionsUrl;
	}
	public void setGetTemplateQuestionsUrl(String getTemplateQuestionsUrl) {
		this.getTemplateQuestionsUrl = getTemplateQuestionsUrl;
	}
	
}

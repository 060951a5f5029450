/*
 * Describes a distribution (id, name, description and a details URL) together with one page of its
 * users, using the same startAt, maxResults and total paging fields as SearchResultsBean but with
 * a fixed element type. All fields start at null or zero and are filled through setters; there is
 * no constructor taking values.
 */
package com.lantetia.upraise.jira.rest.v1.form;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "distributionUsers")
public class DistributionUserBean {

	@XmlElement
	private Long distributionId;
	@XmlElement
	private String distributionName;
	@XmlElement
	private String distributionDescription;
	/**
	 * The field name starts with "get", so its accessors become getGetDistributionDetailsUrl and
	 * setGetDistributionDetailsUrl; renaming the field changes those method names.
	 */
	@XmlElement
	private String getDistributionDetailsUrl;
	/**
	 * Integer, so startAt may be null, while maxResults and total are primitives that read zero
	 * when unset.
	 */
	@XmlElement
	private Integer startAt;
	@XmlElement
	private int maxResults;
	@XmlElement
	private int total;
	@XmlElement
	private List<DistributionUserDetailsBean> results;
	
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
	public Integer getStartAt() {
		return startAt;
	}
	public void setStartAt(Integer startAt) {
		this.startAt = startAt;
	}
	public int getMaxResults() {
		return maxResults;
	}
	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}
	public int getTotal() {
		return total;
	}
	public void setTotal(int total) {
		this.total = total;
	}
	public List<DistributionUserDetailsBean> getResults() {
		return results;
	}
	public void setResults(List<DistributionUserDetailsBean> results) {
		this.results = results;
	}
	
}

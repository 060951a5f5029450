/*
 * Carries the search criteria of the distribution list on top of what Filter holds; a field left
 * null means no restriction from it. Besides forms, distributor, an end date range and statuses,
 * it carries the searching user.
 */
package com.lantetia.upraise.vos;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Search filter of the distribution list: forms, distributor, end date range, statuses, or one
 * distribution by id.
 */
public class DistributionFilter extends Filter {

	/**
	 * Set to look up a single distribution by id instead of searching.
	 */
	private Long id;
	private String loggedInUser;
	private List<Integer> formIds;
	private String distributedBy;
	/**
	 * fromDate and toDate are the lower and upper bounds of the end date range; either may be
	 * null.
	 */
	private DateTime fromDate;
	private DateTime toDate;
	/** Distribution status codes; "-1" stands for all. */
	private String[] statuses;

	public DistributionFilter() {
		super();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getLoggedInUser() {
		return loggedInUser;
	}

	public void setLoggedInUser(String loggedInUser) {
		this.loggedInUser = loggedInUser;
	}

	public List<Integer> getFormIds() {
		return formIds;
	}

	public void setFormIds(List<Integer> formIds) {
		this.formIds = formIds;
	}

	public String getDistributedBy() {
		return distributedBy;
	}

	public void setDistributedBy(String distributedBy) {
		this.distributedBy = distributedBy;
	}

	public DateTime getFromDate() {
		return fromDate;
	}

	public void setFromDate(DateTime fromDate) {
		this.fromDate = fromDate;
	}

	public DateTime getToDate() {
		return toDate;
	}

	public void setToDate(DateTime toDate) {
		this.toDate = toDate;
	}

	public String[] getStatuses() {
		return statuses;
	}

	public void setStatuses(String[] statuses) {
		this.statuses = statuses;
	}
}

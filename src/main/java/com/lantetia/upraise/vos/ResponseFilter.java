package com.lantetia.upraise.vos;

import org.apache.commons.lang3.StringUtils;

/**
 * Search filter for the responses (distribution users) of a distribution. The user, reviewer and
 * assignee lists hold ids, the status list status codes ("-1" for all); designations are not searched.
 */
public class ResponseFilter extends Filter {

	private String loggedInUser;
	private Long formId;
	private Long distributionId;
	private String[] users;
	private String[] reviewers;
	private String[] assignedTo;
	private String[] statuses;
	/** Row offset to read from, and the end of the page. */
	private int from;
	private int to;
	private int index;
	private int totalRows;

	public ResponseFilter() {
		super();
	}

	/**
	 * Takes the lists as comma-separated strings; a blank string means no restriction.
	 */
	public ResponseFilter(String sortBy, String sortOrder, int page, int pageSize, long formId, long distributionId,
			String usersCsv, String reviewersCsv, String assignedToCsv, String statusesCsv, String designationsCsv) {
		super(null, page, pageSize, sortBy, sortOrder);
		this.formId = formId;
		this.distributionId = distributionId;
		this.users = split(usersCsv);
		this.reviewers = split(reviewersCsv);
		this.assignedTo = split(assignedToCsv);
		this.statuses = split(statusesCsv);
	}

	private static String[] split(String csv) {
		return StringUtils.isBlank(csv) ? null : csv.split(",");
	}

	public void setLoggedInUser(String loggedInUser) {
		this.loggedInUser = loggedInUser;
	}

	public Long getFormId() {
		return formId;
	}

	public Long getDistributionId() {
		return distributionId;
	}

	public void setDistributionId(Long distributionId) {
		this.distributionId = distributionId;
	}

	public String[] getUsers() {
		return users;
	}

	public String[] getReviewers() {
		return reviewers;
	}

	public String[] getAssignedTo() {
		return assignedTo;
	}

	public String[] getStatuses() {
		return statuses;
	}

	public int getFrom() {
		return from;
	}

	public void setFrom(int from) {
		this.from = from;
	}

	public void setTo(int to) {
		this.to = to;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setTotalRows(int totalRows) {
		this.totalRows = totalRows;
	}
}

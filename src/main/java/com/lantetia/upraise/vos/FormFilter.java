/*
 * Carries the criteria for a form search on top of the inherited paging and sorting state: the
 * requesting user, form ids, creation and review date ranges, status lists, modifier and
 * categories, plus flags for report, default and 360 views. The constructors that take no sort
 * values sort by "CREATED" "DESC". It keeps its own start offset next to the inherited one.
 * getStartAt prefers the local value and falls back to the inherited, page-derived one, and since
 * the inherited setPage and setPageSize call setStartAt, those calls write the local value.
 */
package com.lantetia.upraise.vos;

import java.util.Date;
import java.util.List;

public class FormFilter extends Filter {

	private String loggedInUser;
	private List<Integer> formIds;
	private Date startDate;
	private Date endDate;
	private Date reviewPeriodStart;
	private Date reviewPeriodEnd;
	private List<Integer> distributionStatuses;
	private List<Integer> formStatuses;
	private String modifiedBy;
	private List<Integer> CategoryId;
	/**
	 * Both flags stay false unless their setters are called.
	 */
	private boolean reportPage = false;
	private boolean showDefault = false;

	/**
	 * Separate from the parent's private offset; null until setStartAt runs, either directly or
	 * through the inherited setPage or setPageSize.
	 */
	private Integer startAt;

	public boolean isShowDefault() {
		return showDefault;
	}

	public void setShowDefault(boolean showDefault) {
		this.showDefault = showDefault;
	}

	public List<Integer> getCategoryId() {
		return CategoryId;
	}

	public void setCategoryId(List<Integer> categoryId) {
		CategoryId = categoryId;
	}

	private boolean is360Forms = false;

	public String getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(String modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	/**
	 * Leaves searchBy null, page 1, pageSize 10, the inherited offset 0 and allpages true, sorted
	 * by CREATED descending.
	 */
	public FormFilter() {
		super(null, "CREATED", "DESC", true);

	}

	public FormFilter(String loggedInUser, List<Integer> formIds, Date startDate, Date endDate, Date reviewPeriodStart,
			Date reviewPeriodEnd, List<Integer> distributionStatuses, List<Integer> formStatuses) {
		super(null, "CREATED", "DESC", true);
		this.loggedInUser = loggedInUser;
		this.formIds = formIds;
		this.startDate = startDate;
		this.endDate = endDate;
		this.reviewPeriodStart = reviewPeriodStart;
		this.reviewPeriodEnd = reviewPeriodEnd;
		this.distributionStatuses = distributionStatuses;
		this.formStatuses = formStatuses;
	}

	public FormFilter(String loggedInUser, List<Integer> formIds, Date startDate, Date endDate, Date reviewPeriodStart,
			Date reviewPeriodEnd, List<Integer> distributionStatuses, List<Integer> formStatuses, String searchBy,
			String sortBy, String sortOrder, boolean allpages) {
		super(searchBy, sortBy, sortOrder, allpages);
		this.loggedInUser = loggedInUser;
		this.formIds = formIds;
		this.startDate = startDate;
		this.endDate = endDate;
		this.reviewPeriodStart = reviewPeriodStart;
		this.reviewPeriodEnd = reviewPeriodEnd;
		this.distributionStatuses = distributionStatuses;
		this.formStatuses = formStatuses;
	}

	/**
	 * The int page and pageSize are boxed and passed on, which turns allpages off and sets the
	 * inherited offset to (page-1)*pageSize; page 3 with size 10 gives 20.
	 */
	public FormFilter(String loggedInUser, List<Integer> formIds, Date startDate, Date endDate, Date reviewPeriodStart,
			Date reviewPeriodEnd, List<Integer> distributionStatuses, List<Integer> formStatuses, String searchBy,
			int page, int pageSize, String sortBy, String sortOrder) {
		super(searchBy, page, pageSize, sortBy, sortOrder);
		this.loggedInUser = loggedInUser;
		this.formIds = formIds;
		this.startDate = startDate;
		this.endDate = endDate;
		this.reviewPeriodStart = reviewPeriodStart;
		this.reviewPeriodEnd = reviewPeriodEnd;
		this.distributionStatuses = distributionStatuses;
		this.formStatuses = formStatuses;
	}

	public boolean is360Forms() {
		return is360Forms;
	}

	public void setIs360Forms(boolean is360Forms) {
		this.is360Forms = is360Forms;
	}

	public boolean isReportPage() {
		return reportPage;
	}

	public void setReportPage(boolean reportPage) {
		this.reportPage = reportPage;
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

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Date getReviewPeriodStart() {
		return reviewPeriodStart;
	}

	public void setReviewPeriodStart(Date reviewPeriodStart) {
		this.reviewPeriodStart = reviewPeriodStart;
	}

	public Date getReviewPeriodEnd() {
		return reviewPeriodEnd;
	}

	public void setReviewPeriodEnd(Date reviewPeriodEnd) {
		this.reviewPeriodEnd = reviewPeriodEnd;
	}

	public List<Integer> getDistributionStatuses() {
		return distributionStatuses;
	}

	public void setDistributionStatuses(List<Integer> distributionStatuses) {
		this.distributionStatuses = distributionStatuses;
	}

	public List<Integer> getFormStatuses() {
		return formStatuses;
	}

	public void setFormStatuses(List<Integer> formStatuses) {
		this.formStatuses = formStatuses;
	}

	/**
	 * Returns the local offset once it is set, otherwise the parent's: a filter built with page 3
	 * and size 10 reports 20 until setStartAt(5) makes it 5.
	 */
	@Override
	public Integer getStartAt() {
		return startAt != null ? startAt : super.getStartAt();
	}

	/**
	 * Overriding this redirects the parent's page and page size setters, which call it, so their
	 * realigned offset lands here instead of in the parent field.
	 */
	@Override
	public void setStartAt(Integer startAt) {
		this.startAt = startAt;
	}

}

/*
 * Paging and sorting filter for form response lists that adds the requesting user, a page type, a
 * filter id, a separate start index and a historical flag. JAXB binds it by fields. The filter id
 * accessors are marked for Jackson to ignore, so the filter id stays out of JSON built from those
 * accessors.
 */
package com.lantetia.upraise.vos;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnore;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class FormResponseFilter extends Filter {

	private String loggedInUser;
	private int pageType;
	private int filterId;

	private int startIndex;
	private boolean isHistorical = false;

	public FormResponseFilter(String searchBy, int page, int pageSize, String sortBy, String sortOrder,
			String loggedInUser, int pageType) {
		super(searchBy, page, pageSize, sortBy, sortOrder);
		this.loggedInUser = loggedInUser;
		this.pageType = pageType;
	}

	/**
	 * Leaves page and pageSize null with allpages true, so the inherited getStartAt reports 0.
	 */
	public FormResponseFilter() {
		super();

	}

	public FormResponseFilter(String loggedInUser, int pageType) {
		super();
		this.loggedInUser = loggedInUser;
		this.pageType = pageType;
	}

	/**
	 * startIndex is stored apart from the inherited offset, which the parent constructor still
	 * sets to (page-1)*pageSize while turning allpages off.
	 */
	public FormResponseFilter(String searchBy, int page, int pageSize, String sortBy, String sortOrder,
			boolean allPages, String loggedInUser, int pageType, int startIndex) {
		super(searchBy, page, pageSize, sortBy, sortOrder);
		this.loggedInUser = loggedInUser;
		this.pageType = pageType;
		this.startIndex = startIndex;
	}

	public String getLoggedInUser() {
		return loggedInUser;
	}

	public int getPageType() {
		return pageType;
	}

	public void setLoggedInUser(String loggedInUser) {
		this.loggedInUser = loggedInUser;
	}

	public void setPageType(int pageType) {
		this.pageType = pageType;
	}

	@JsonIgnore
	public int getFilterId() {
		return filterId;
	}

	@JsonIgnore
	public void setFilterId(int filterId) {
		this.filterId = filterId;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public boolean isHistorical() {
		return isHistorical;
	}

	public void setHistorical(boolean isHistorical) {
		this.isHistorical = isHistorical;
	}

	@Override
	public String toString() {
		return "FormResponseFilter [loggedInUser=" + loggedInUser + ", pageType=" + pageType + "]";
	}

}

/*
 * Holds the paging, sorting and date-range criteria for an activity-log search;
 * ActivityLogSearchResult reads the page number and page size back from it. Both constructors hand
 * paging and sort settings to Filter and keep the from and to dates here. The logged-in user and
 * the start index are set afterwards through setters.
 */
package com.lantetia.upraise.vos;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.joda.time.DateTime;

/**
 * With field access, JAXB maps the fields themselves rather than the getters, so fields that have
 * no accessor still take part in XML binding.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ActivityLogSearchFilter extends Filter {
	
	private String loggedInUser;
	private String[] creators;
	private int startIndex;

	private String[] sharedWithUsers;
	private DateTime fromDate;
	private DateTime toDate;
	
	/**
	 * Splits only on commas outside double quotes: a,"b,c",d gives a, "b,c" (quotes kept) and d.
	 */
	private String regEx = ",(?=([^\"]*\"[^\"]*\")*(?![^\"]*\"))";
	
	public ActivityLogSearchFilter(String searchBy, int page, int pageSize,  
			String sortBy, String sortOrder, DateTime from,
			DateTime to) {
		
		super(searchBy, page, pageSize, sortBy, sortOrder);		
		this.fromDate = from;
		this.toDate = to;
	}
	
	/**
	 * Passes an all-pages flag to Filter in place of a page number and page size.
	 */
	public ActivityLogSearchFilter(String searchBy, boolean allpages, String sortBy, String sortOrder, DateTime from, DateTime to) {
		super(searchBy, sortBy, sortOrder, allpages);
		this.fromDate = from;
		this.toDate = to;
	}
	
	public String getLoggedInUser() {
		return loggedInUser;
	}

	public void setLoggedInUser(String loggedInUser) {
		this.loggedInUser = loggedInUser;
	}

	public DateTime getFromDate() {
		return fromDate;
	}

	public DateTime getToDate() {
		return toDate;
	}
	
	/**
	 * Prints only the date range; the other criteria are left out.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		
		sb.append("\nfrom = " + this.fromDate)
			.append("\ntoDate = " + this.toDate);
					
		return sb.toString();
		
	}
	
	/**
	 * Puts a comma after every element, so ["a","b"] gives "a,b," and null gives "".
	 */
	private String getStringfromArray(String[] arr) {
		if ( arr == null ) {
			return "";
		}
		
		StringBuffer sb = new StringBuffer();
		
		for ( String string : arr ) {
			sb.append(string +",");
		}
		
		return sb.toString();
	}

	public int getStartIndex() {
		return startIndex;
	}
	
	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}
	
}

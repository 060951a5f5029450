/*
 * Wraps one page of results of any bean type with its paging numbers for REST output; the
 * constructor fixes the page data, while the two format strings are filled in afterwards through
 * their setters and stay null until then.
 */
package com.lantetia.upraise.jira.rest.v1.common;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/*
 * this class holds one page of search results
 * T is the bean type of a single result
 */
@XmlRootElement(name = "searchResults")
public class SearchResultsBean<T> {

	@XmlElement
	private Integer startAt;

	@XmlElement
	private int maxResults;

	@XmlElement
	private int total;

	/**
	 * Stored as passed, not copied; nothing checks its size against maxResults or total.
	 */
	@XmlElement
	private List<T> results;

	/**
	 * Not set by the constructor; left null unless setDateTimeFormat is called before marshalling.
	 */
	@XmlElement
	private String dateTimeFormat;

	@XmlElement
	private String dateFormat;

	public SearchResultsBean(Integer startAt, int maxResults, int total, List<T> results) {
		this.startAt = startAt;
		this.maxResults = maxResults;
		this.total = total;
		this.results = results;
	}

	public Integer getStartAt() {
		return startAt;
	}

	public int getMaxResults() {
		return maxResults;
	}

	public int getTotal() {
		return total;
	}

	public List<T> getResults() {
		return results;
	}

	public String getDateTimeFormat() {
		return dateTimeFormat;
	}

	public void setDateTimeFormat(String dateTimeFormat) {
		this.dateTimeFormat = dateTimeFormat;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}
}

package com.lantetia.upraise.models.common;

import java.util.ArrayList;
import java.util.List;

/**
 * One group of quick search hits (users, teams, objectives or key results) with its heading, the
 * link prefix of its items and the link to the full list.
 */
public class JsonSearchResults {

	private String id;
	private String heading;
	private String url;
	private String viewAllUrl;
	private final List<SearchItem> items = new ArrayList<SearchItem>();

	public JsonSearchResults() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getHeading() {
		return heading;
	}

	public void setHeading(String heading) {
		this.heading = heading;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getViewAllUrl() {
		return viewAllUrl;
	}

	public void setViewAllUrl(String viewAllUrl) {
		this.viewAllUrl = viewAllUrl;
	}

	public List<SearchItem> getItems() {
		return items;
	}
}

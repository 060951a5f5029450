package com.lantetia.upraise.models.common;

/**
 * One hit of the quick search: the id to link to and the title to show.
 */
public class SearchItem {

	private final String id;
	private final String title;

	public SearchItem(String id, String title, String icon) {
		this.id = id;
		this.title = title;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}
}

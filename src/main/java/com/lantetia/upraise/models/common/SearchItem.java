package com.lantetia.upraise.models.common;

/**
 * One hit of the quick search: the id to link to, the title to show, and the icon text, which is
 * an initial letter, an avatar URL or an objective or key result type, depending on the group.
 */
public class SearchItem {

	private final String id;
	private final String title;
	private final String icon;

	public SearchItem(String id, String title, String icon) {
		this.id = id;
		this.title = title;
		this.icon = icon;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getIcon() {
		return icon;
	}
}

/*
 * Describes one workflow action: an integer id, a name, a view value and three key strings for its
 * label, description and title. The constructor sets every field and setters allow each to be
 * changed later.
 */
package com.lantetia.upraise.vos;

public class WorkflowAction {
	private int id;
	private String name;
	private String view;
	/**
	 * These three strings are stored and returned unchanged; nothing here resolves them into text.
	 */
	private String labelKey;
	private String descKey;
	private String titleKey;

	/**
	 * No argument is validated, so null strings are kept as given.
	 */
	public WorkflowAction(int id, String name, String view, String labelKey, String descKey, String titleKey) {
		super();
		this.id = id;
		this.name = name;
		this.view = view;
		this.labelKey = labelKey;
		this.descKey = descKey;
		this.titleKey = titleKey;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getView() {
		return view;
	}

	public void setView(String view) {
		this.view = view;
	}

	public String getLabelKey() {
		return labelKey;
	}
	public void setLabelKey(String labelKey) {
		this.labelKey = labelKey;
	}
	public String getDescKey() {
		return descKey;
	}
	public void setDescKey(String descKey) {
		this.descKey = descKey;
	}
	public String getTitleKey() {
		return titleKey;
	}
	public void setTitleKey(String titleKey) {
		this.titleKey = titleKey;
	}




}

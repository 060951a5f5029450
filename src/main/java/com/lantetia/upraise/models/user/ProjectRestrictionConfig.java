/*
 * Holds the id, key and name of one Jira project, filled field by field through setters after the
 * no-argument constructor.
 */
package com.lantetia.upraise.models.user;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A Jira project listed in a project restriction setting (issue panel, continuous feedback, OKR).
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ProjectRestrictionConfig {

	private Long id;
	private String key;
	private String name;

	/**
	 * JAXB needs a no-argument constructor to unmarshal; every field stays null until its setter
	 * runs.
	 */
	public ProjectRestrictionConfig() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}

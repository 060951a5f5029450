package com.lantetia.upraise.jira.rest.v1.common;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/*
 * this class holds an id with its display name, e.g. a status, label, team or designation
 * value is an optional text shown with the name, e.g. a score or a chosen answer
 */
@XmlRootElement(name = "idName")
public class IdNameBean {

	@XmlElement
	private Long id;

	@XmlElement
	private String name;

	@XmlElement
	private String value;

	public IdNameBean(Long id, String name) {
		this.id = id;
		this.name = name;
	}

	public IdNameBean(Long id, String name, String value) {
		this.id = id;
		this.name = name;
		this.value = value;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}

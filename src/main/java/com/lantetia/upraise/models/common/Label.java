package com.lantetia.upraise.models.common;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A label. The type tells what it labels: 1 team type (level), 3 feedback, 4 form; objective
 * labels use the others.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Label implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String name;
	private Integer type;
	/** How many entities carry the label, where a listing counts them. */
	private Integer entityCount;

	public Label() {
	}

	public Label(Long id, String name, Integer type) {
		this.id = id;
		this.name = name;
		this.type = type;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public void setEntityCount(Integer entityCount) {
		this.entityCount = entityCount;
	}

	/**
	 * Labels are the same when their ids match, so a set keeps each stored label once.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Label)) {
			return false;
		}
		return Objects.equals(id, ((Label) obj).id);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}

	@Override
	public String toString() {
		return "Label [id=" + id + ", name=" + name + ", type=" + type + "]";
	}
}

package com.lantetia.upraise.models.user;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A designation (job title) that users can hold. Kept serializable because it is part of the
 * cached User.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Designation implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long companyId;
	private Long id;
	private String name;
	private String externalId;
	private int userCount;

	public Designation() {
	}

	public Designation(Long id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * @param userCount number of users holding this designation
	 */
	public Designation(Long id, String name, int userCount) {
		this.id = id;
		this.name = name;
		this.userCount = userCount;
	}

	public Long getCompanyId() {
		return companyId;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public int getUserCount() {
		return userCount;
	}
}

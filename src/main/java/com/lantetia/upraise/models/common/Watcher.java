/*
 * Records that a user watches an objective or a key result, identified by entityId and type. It is
 * built only through its full constructor, and userDetails is attached afterwards through
 * setUserDetails. JAXB reads its fields directly.
 */
package com.lantetia.upraise.models.common;

import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.vos.UserDetails;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A user watching an entity. The type tells the entity: 1 objective, 2 key result.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Watcher {

	private Long id;
	private Long entityId;
	private User user;
	private UserDetails userDetails;
	private Integer type;
	private String creator;

	/**
	 * The created date is accepted but not stored, so it never appears in serialized output.
	 */
	public Watcher(Long id, Long entityId, User user, Integer type, String creator, Date created) {
		this.id = id;
		this.entityId = entityId;
		this.user = user;
		this.type = type;
		this.creator = creator;
	}

	public Long getId() {
		return id;
	}

	public Long getEntityId() {
		return entityId;
	}

	public User getUser() {
		return user;
	}

	public void setUserDetails(UserDetails userDetails) {
		this.userDetails = userDetails;
	}

	public Integer getType() {
		return type;
	}

	public String getCreator() {
		return creator;
	}
}

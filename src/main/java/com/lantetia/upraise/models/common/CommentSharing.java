/*
 * Links an objective comment to one username with a numeric type. The object is built empty and
 * filled through its setters. JAXB serializes all three fields directly, including the two that
 * have no getter.
 */
package com.lantetia.upraise.models.common;

import com.lantetia.upraise.models.objectives.ObjectiveComment;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Sharing of an objective comment with one user.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class CommentSharing {

	private ObjectiveComment objectiveComment;
	private String username;
	private Long type;

	public CommentSharing() {
	}

	public void setObjectiveComment(ObjectiveComment objectiveComment) {
		this.objectiveComment = objectiveComment;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setType(Long type) {
		this.type = type;
	}
}

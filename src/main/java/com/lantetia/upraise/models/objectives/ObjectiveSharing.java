/*
 * Records that an objective is shared with one user, named by username. The userDetails for
 * display are attached through the setter after construction.
 */
package com.lantetia.upraise.models.objectives;

import com.lantetia.upraise.vos.UserDetails;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Sharing of an objective with one user.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ObjectiveSharing {

	private Long ID;
	private String username;
	/**
	 * Stays null until setUserDetails is called; no constructor fills it.
	 */
	private UserDetails userDetails;

	public ObjectiveSharing() {
	}

	public ObjectiveSharing(String username) {
		this.username = username;
	}

	public ObjectiveSharing(Long ID, Objective objective, String username) {
		this.ID = ID;
		this.username = username;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public UserDetails getUserDetails() {
		return userDetails;
	}

	public void setUserDetails(UserDetails userDetails) {
		this.userDetails = userDetails;
	}

	@Override
	public String toString() {
		// Prints ID and username only, leaving userDetails out.
		return "ObjectiveSharing [ID=" + ID + ", username=" + username + "]";
	}
}

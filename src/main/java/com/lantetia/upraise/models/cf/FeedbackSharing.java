/*
 * Records that a feedback is shared with one user, keyed by username, with the user's details
 * attached later through setUserDetails. JAXB reads and writes the fields directly, so id is
 * serialized even though it has no getter.
 */
package com.lantetia.upraise.models.cf;

import com.lantetia.upraise.vos.UserDetails;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Sharing of a feedback with one user.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class FeedbackSharing {

	private Long id;
	private String username;
	private UserDetails userDetails;

	public FeedbackSharing() {
	}

	/**
	 * Keeps only id and username; the feedback argument is not stored.
	 */
	public FeedbackSharing(Long id, Feedback feedback, String username) {
		this.id = id;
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
		return "FeedbackSharing [id=" + id + ", username=" + username + "]";
	}
}

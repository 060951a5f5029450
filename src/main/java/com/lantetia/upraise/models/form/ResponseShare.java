/*
 * Pairs a shared user with display details set later through setUserDetails; the constructor keeps
 * only the user.
 */
package com.lantetia.upraise.models.form;

import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.vos.UserDetails;

/**
 * A user a response is shared with.
 */
public class ResponseShare {

	private User user;
	private UserDetails userDetails;

	public ResponseShare(Long id, Response response, User user) {
		this.user = user;
	}

	public User getUser() {
		return user;
	}

	public void setUserDetails(UserDetails userDetails) {
		this.userDetails = userDetails;
	}
}

package com.lantetia.upraise.models.form;

import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.vos.UserDetails;

/**
 * A user a response is shared with.
 */
public class ResponseShare {

	private Long id;
	private Response response;
	private User user;
	private UserDetails userDetails;

	public ResponseShare(Long id, Response response, User user) {
		this.id = id;
		this.response = response;
		this.user = user;
	}

	public Long getId() {
		return id;
	}

	public Response getResponse() {
		return response;
	}

	public User getUser() {
		return user;
	}

	public UserDetails getUserDetails() {
		return userDetails;
	}

	public void setUserDetails(UserDetails userDetails) {
		this.userDetails = userDetails;
	}
}

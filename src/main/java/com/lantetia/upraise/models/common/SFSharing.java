package com.lantetia.upraise.models.common;

/**
 * Sharing of a stored filter with one user.
 */
public class SFSharing {

	private long userId;

	public SFSharing(long id, int storedFilterId, long userId) {
		this.userId = userId;
	}

	public long getUserId() {
		return userId;
	}
}

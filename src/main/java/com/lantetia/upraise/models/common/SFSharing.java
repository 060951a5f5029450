package com.lantetia.upraise.models.common;

/**
 * Sharing of a stored filter with one user.
 */
public class SFSharing {

	private long id;
	private int storedFilterId;
	private long userId;

	public SFSharing(long id, int storedFilterId, long userId) {
		this.id = id;
		this.storedFilterId = storedFilterId;
		this.userId = userId;
	}

	public long getUserId() {
		return userId;
	}
}

package com.lantetia.upraise.models.common;

/**
 * Sharing of a stored filter with the members of one team.
 */
public class SFTeamSharing {

	private long teamId;

	public SFTeamSharing(long id, int storedFilterId, long teamId) {
		this.teamId = teamId;
	}

	public long getTeamId() {
		return teamId;
	}
}

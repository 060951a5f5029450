package com.lantetia.upraise.jira.webwork.admin;

/**
 * Request body of the tag move call: either position ("First") or after, the URL of the tag the
 * moved tag is to follow.
 */
public class MoveTagParams {
	private String position;
	private String after;

	public String getPosition() {
		return position;
	}
	public void setPosition(String position) {
		this.position = position;
	}
	public String getAfter() {
		return after;
	}
	public void setAfter(String after) {
		this.after = after;
	}
}

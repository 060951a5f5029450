/*
 * Records that a feedback is shared with one team; JAXB serializes the team field directly.
 */
package com.lantetia.upraise.models.cf;

import com.lantetia.upraise.models.user.Team;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Sharing of a feedback with the members of one team.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class FeedbackTeamSharing {

	private Team team;

	public FeedbackTeamSharing() {
	}

	/**
	 * Only the team is kept; the id and feedback arguments are not stored.
	 */
	public FeedbackTeamSharing(Long id, Feedback feedback, Team team) {
		this.team = team;
	}

	public Team getTeam() {
		return team;
	}

	public void setTeam(Team team) {
		this.team = team;
	}
}

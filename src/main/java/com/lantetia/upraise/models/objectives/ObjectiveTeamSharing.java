/*
 * Records that an objective is shared with one team; the team is the only state it keeps.
 */
package com.lantetia.upraise.models.objectives;

import com.lantetia.upraise.models.user.Team;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Sharing of an objective with the members of one team.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ObjectiveTeamSharing {

	/**
	 * Null after the no-argument constructor until setTeam runs.
	 */
	private Team team;

	public ObjectiveTeamSharing() {
	}

	public ObjectiveTeamSharing(Long ID, Objective objective, Team team) {
		this.team = team;
	}

	public Team getTeam() {
		return team;
	}

	public void setTeam(Team team) {
		this.team = team;
	}
}

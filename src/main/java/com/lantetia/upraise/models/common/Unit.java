/*
 * Holds a business unit's name, audit fields and deleted flag, plus its teams and, in grouped
 * views, its objectives. JAXB serializes the fields directly. The class is also Java-serializable,
 * and that serialization includes the team and objective lists it holds.
 */
package com.lantetia.upraise.models.common;

import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.user.Team;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A business unit that teams and objectives belong to.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Unit implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String creator;
	private String modifiedBy;
	private Date created;
	private Date modified;
	/**
	 * Defaults to FALSE, but the seven-argument constructor may store null; isDeleted() treats
	 * null the same as FALSE, as not deleted.
	 */
	private Boolean isDeleted = Boolean.FALSE;
	private List<Team> teams;
	/**
	 * Set separately through setTeamCount; nothing here keeps it equal to the size of teams, and
	 * teams may be null while the count is filled.
	 */
	private int teamCount;
	/** Filled only where objectives are grouped by unit. */
	private List<Objective> objectives;

	public Unit() {
	}

	/**
	 * Sets only the id; the name and audit fields stay null, teamCount stays 0 and isDeleted keeps
	 * FALSE.
	 */
	public Unit(int id) {
		this.id = id;
	}

	public Unit(int id, String name, String creator, String modifiedBy, Date created, Date modified,
			Boolean isDeleted) {
		this.id = id;
		this.name = name;
		this.creator = creator;
		this.modifiedBy = modifiedBy;
		this.created = created;
		this.modified = modified;
		this.isDeleted = isDeleted;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(String modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	public boolean isDeleted() {
		return Boolean.TRUE.equals(isDeleted);
	}

	public List<Team> getTeams() {
		return teams;
	}

	public void setTeams(List<Team> teams) {
		this.teams = teams;
	}

	public void setTeamCount(int teamCount) {
		this.teamCount = teamCount;
	}

	public List<Objective> getObjectives() {
		return objectives;
	}

	public void setObjectives(List<Objective> objectives) {
		this.objectives = objectives;
	}
}

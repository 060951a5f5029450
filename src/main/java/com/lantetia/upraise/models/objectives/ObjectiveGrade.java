/*
 * Holds one user's grade on an objective, or on one of the objective's key results or links when
 * okrId is set, with okrType saying which kind. The identity, creator, dates and grade are fixed
 * by the constructor and have no setters. Only objective and creatorDetails can be changed later,
 * so callers fill them in after loading. The modified date is exposed only as formatted text. The
 * edit check hands this whole grade to OkrPermission.
 */
package com.lantetia.upraise.models.objectives;

import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.utils.DateFormatter;
import com.lantetia.upraise.utils.permissions.OkrPermission;
import com.lantetia.upraise.vos.UserDetails;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A grade given by one user. Without okrId it grades the objective itself; otherwise it grades
 * the key result or link with that id, and okrType tells which kind that is.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ObjectiveGrade {

	private Long id;
	private Objective objective;
	private String creator;
	private UserDetails creatorDetails;
	private String modifiedBy;
	/**
	 * Returned raw by getCreated, while modified below is only exposed through
	 * getModifiedFormatted.
	 */
	private Date created;
	private Date modified;
	private Long okrId;
	/**
	 * Only meaningful together with okrId; when okrId is null the grade belongs to the objective
	 * itself.
	 */
	private Integer okrType;
	/**
	 * Boxed, so a grade can be null if the constructor was given null.
	 */
	private Double grade;

	public ObjectiveGrade(Long id, Objective objective, String creator, String modifiedBy, Date created,
			Date modified, Long okrId, Integer okrType, Double grade) {
		this.id = id;
		this.objective = objective;
		this.creator = creator;
		this.modifiedBy = modifiedBy;
		this.created = created;
		this.modified = modified;
		this.okrId = okrId;
		this.okrType = okrType;
		this.grade = grade;
	}

	public Long getId() {
		return id;
	}

	public Objective getObjective() {
		return objective;
	}

	public void setObjective(Objective objective) {
		this.objective = objective;
	}

	public String getCreator() {
		return creator;
	}

	public String getModifiedBy() {
		return modifiedBy;
	}

	public UserDetails getCreatorDetails() {
		return creatorDetails;
	}

	public void setCreatorDetails(UserDetails creatorDetails) {
		this.creatorDetails = creatorDetails;
	}

	public Date getCreated() {
		return created;
	}

	public String getModifiedFormatted() {
		return DateFormatter.formatDateTime(modified);
	}

	public Long getOkrId() {
		return okrId;
	}

	public Integer getOkrType() {
		return okrType;
	}

	public Double getGrade() {
		return grade;
	}

	/**
	 * Passes this grade as a whole, so the permission decision can use its creator, objective and
	 * okrId together.
	 */
	public boolean canUserEditGrade(User loggedInUser) {
		return OkrPermission.hasEditGradesPermission(loggedInUser, this);
	}
}

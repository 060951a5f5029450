/*
 * Links one objective, by its objectiveId, to a DistributionUser with a weightage for that
 * objective. The Objective object itself sits in a separate field that only setObjective fills.
 */
package com.lantetia.upraise.models.form;

import com.lantetia.upraise.models.objectives.Objective;

public class ImportedObjective {
	private Long id;
	private Integer objectiveId;
	private Double weightage;
	private DistributionUser distributionUser;
	/**
	 * The four-argument constructor leaves this null, so callers that need the full Objective must
	 * set it separately.
	 */
	private Objective objective;
	
	
	public ImportedObjective() {
	}
	
	/**
	 * Takes the objective by id only; objective stays null until setObjective is called.
	 */
	public ImportedObjective(Long id, Integer objectiveId, Double weightage, DistributionUser distributionUser) {
		this.id = id;
		this.objectiveId = objectiveId;
		this.weightage = weightage;
		this.distributionUser = distributionUser;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Integer getObjectiveId() {
		return objectiveId;
	}

	public void setObjectiveId(Integer objectiveId) {
		this.objectiveId = objectiveId;
	}

	public Double getWeightage() {
		return weightage;
	}

	public void setWeightage(Double weightage) {
		this.weightage = weightage;
	}

	public DistributionUser getDistributionUser() {
		return distributionUser;
	}

	public void setDistributionUser(DistributionUser distributionUser) {
		this.distributionUser = distributionUser;
	}

	public Objective getObjective() {
		return objective;
	}

	public void setObjective(Objective objective) {
		this.objective = objective;
	}

	/**
	 * Prints the distribution user in full through its own toString and leaves out the objective.
	 */
	@Override
	public String toString() {
		return "ImportedObjective [id=" + id + ", objectiveId=" + objectiveId + ", weightage=" + weightage
				+ ", distributionUser=" + distributionUser + "]";
	}
	
	
}

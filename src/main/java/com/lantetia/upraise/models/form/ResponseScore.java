/*
 * Holds one score given in a form response: the DistributionUser it belongs to, who gave it, the
 * numeric section it falls in, the score and its weightage. The class is marked @Deprecated.
 */
package com.lantetia.upraise.models.form;

@Deprecated
public class ResponseScore {
	private Integer id;
	private DistributionUser distributionUser;
	private String responseBy;
	/**
	 * A numeric section code; the shown code doesn't tie it to FormQuestionSectionsEnum.
	 */
	private Integer section;
	private Double score;
	private Double weightage;	
	
	public ResponseScore() {
	}

	public ResponseScore(Integer id, DistributionUser distributionUser, String responseBy, Integer section,
			Double score, Double weightage) {
		this.id = id;
		this.distributionUser = distributionUser;
		this.responseBy = responseBy;
		this.section = section;
		this.score = score;
		this.weightage = weightage;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public DistributionUser getDistributionUser() {
		return distributionUser;
	}

	public void setDistributionUser(DistributionUser distributionUser) {
		this.distributionUser = distributionUser;
	}

	public String getResponseBy() {
		return responseBy;
	}

	public void setResponseBy(String responseBy) {
		this.responseBy = responseBy;
	}

	public Integer getSection() {
		return section;
	}

	public void setSection(Integer section) {
		this.section = section;
	}

	public Double getScore() {
		return score;
	}

	public void setScore(Double score) {
		this.score = score;
	}

	public Double getWeightage() {
		return weightage;
	}

	public void setWeightage(Double weightage) {
		this.weightage = weightage;
	}

	/**
	 * Prints only the distribution user's id, or null when there is none, so the output doesn't
	 * include the whole DistributionUser object.
	 */
	@Override
	public String toString() {
		return "ResponseScore [id=" + id + ", distributionUser=" + (distributionUser != null ? distributionUser.getId() : null)
				+ ", responseBy=" + responseBy + ", section=" + section + ", score=" + score + ", weightage="
				+ weightage + "]";
	}
	
	
}

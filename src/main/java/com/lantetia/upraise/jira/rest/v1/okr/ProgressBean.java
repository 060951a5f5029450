/*
 * Carries an objective's progress as JSON: a percent, a confidence status given as an id/name
 * pair, and a numeric confidence score. Equality and hashing cover all three fields.
 */
package com.lantetia.upraise.jira.rest.v1.okr;

import com.lantetia.upraise.jira.rest.v1.common.IdNameBean;

import javax.xml.bind.annotation.XmlElement;

public class ProgressBean
{
	@XmlElement
	private Double percent;
	
	@XmlElement
	private IdNameBean confidenceStatus;
	
	@XmlElement
	private Double confidenceScore;
	

	public ProgressBean(final Double percent, final IdNameBean confidenceStatus, final Double confidenceScore)
	{
		this.percent = percent;
		this.confidenceStatus = confidenceStatus;
		this.confidenceScore = confidenceScore;
	}

	/**
	 * Combines the three fields with the usual multiply-by-31 scheme, with null counting as 0. For
	 * example, if every field is null, the result is 31*(31*(31*1+0)+0)+0 = 29791.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((confidenceScore == null) ? 0 : confidenceScore.hashCode());
		result = prime
				* result
				+ ((confidenceStatus == null) ? 0 : confidenceStatus.hashCode());
		result = prime * result + ((percent == null) ? 0 : percent.hashCode());
		return result;
	}

	/**
	 * Two beans are equal only if every field matches, and a null field matches only a null field.
	 * This agrees with hashCode, so instances can serve as set members or map keys.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ProgressBean other = (ProgressBean) obj;
		if (confidenceScore == null) {
			if (other.confidenceScore != null)
				return false;
		} else if (!confidenceScore.equals(other.confidenceScore))
			return false;
		if (confidenceStatus == null) {
			if (other.confidenceStatus != null)
				return false;
		} else if (!confidenceStatus.equals(other.confidenceStatus))
			return false;
		if (percent == null) {
			if (other.percent != null)
				return false;
		} else if (!percent.equals(other.percent))
			return false;
		return true;
	}

	public Double getPercent()
	{
		return percent;
	}

	public IdNameBean getConfidenceStatus()
	{
		return confidenceStatus;
	}

	public Double getConfidenceScore()
	{
		return confidenceScore;
	}

	/**
	 * Only the confidence score can change after construction; percent and confidence status are
	 * fixed by the constructor.
	 */
	public void setConfidenceScore(Double confidenceScore)
	{
		this.confidenceScore = confidenceScore;
	}
}

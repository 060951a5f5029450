package com.lantetia.upraise.models.form;

import java.util.List;

/**
 * The score of a response in one section: the weighted average of its scored answers, groups
 * counting with their group weightage.
 */
public class SectionScore {

	private Integer id;
	private Response response;
	private Integer sectionId;
	private Double score;
	private List<GroupScore> groupScores;

	public SectionScore(Integer id, Response response, Integer sectionId, Double score) {
		this.id = id;
		this.response = response;
		this.sectionId = sectionId;
		this.score = score;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Response getResponse() {
		return response;
	}

	public void setResponse(Response response) {
		this.response = response;
	}

	public Integer getSectionId() {
		return sectionId;
	}

	public Double getScore() {
		return score;
	}

	public List<GroupScore> getGroupScores() {
		return groupScores;
	}

	public void setGroupScores(List<GroupScore> groupScores) {
		this.groupScores = groupScores;
	}
}

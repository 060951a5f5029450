package com.lantetia.upraise.models.form;

/**
 * The score of a response in one group of a section: the weighted average of the group's answers
 * times the group weightage.
 */
public class GroupScore {

	private SectionScore sectionScore;
	private Integer groupId;
	private Double score;

	public GroupScore(Integer id, SectionScore sectionScore, Integer groupId, Double score) {
		this.sectionScore = sectionScore;
		this.groupId = groupId;
		this.score = score;
	}

	public SectionScore getSectionScore() {
		return sectionScore;
	}

	public void setSectionScore(SectionScore sectionScore) {
		this.sectionScore = sectionScore;
	}

	public Integer getGroupId() {
		return groupId;
	}

	public Double getScore() {
		return score;
	}
}

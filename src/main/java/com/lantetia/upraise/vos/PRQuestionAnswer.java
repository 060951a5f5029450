/*
 * Data holder for one answer to a review question. It links a performance review and a question by
 * id, and keeps the question text, the instructions, an optional score, the comments and the role
 * of the answering participant. Two extra getters run the question and comments through
 * Util.formatFeedbackReadMode for display, while the plain getters return the stored text
 * unchanged. The ids and the score are boxed, so they can be absent instead of defaulting to zero.
 */
package com.lantetia.upraise.vos;

import com.lantetia.upraise.utils.Util;

public class PRQuestionAnswer {

	private Long id;
	private Long performanceReviewId;
	private Long rcQuestionId;
	private String question;
	private String instructions;
	private boolean assignScore;
	/**
	 * Boxed, so an unset score stays null rather than 0. The code here does not tie its presence
	 * to assignScore.
	 */
	private Integer score;
	private String comments;
	private String participantRole;
	
	public PRQuestionAnswer() {
		super();
	}
	
	/**
	 * Every value is stored as given, with no checks, so nulls pass straight through.
	 */
	public PRQuestionAnswer(Long id, Long performanceReviewId, Long rcQuestionId, String question, String instructions, boolean assignScore, 
			Integer score, String comments, String participantRole) {
		super();
		this.id = id;
		this.performanceReviewId = performanceReviewId;
		this.rcQuestionId = rcQuestionId;
		this.question = question;
		this.instructions = instructions;
		this.assignScore = assignScore;
		this.score = score;
		this.comments = comments;
		this.participantRole = participantRole;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getPerformanceReviewId() {
		return performanceReviewId;
	}

	public void setPerformanceReviewId(Long performanceReviewId) {
		this.performanceReviewId = performanceReviewId;
	}

	public Long getRcQuestionId() {
		return rcQuestionId;
	}

	public void setRcQuestionId(Long rcQuestionId) {
		this.rcQuestionId = rcQuestionId;
	}

	public String getQuestion() {
		return question;
	}
	
	/**
	 * Formats on each call from the current field value, so a later setQuestion changes this
	 * output too.
	 */
	public String getFormattedQuestion() {
		return Util.formatFeedbackReadMode(question);
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public String getInstructions() {
		return instructions;
	}

	public void setInstructions(String instructions) {
		this.instructions = instructions;
	}

	public boolean isAssignScore() {
		return assignScore;
	}

	public void setAssignScore(boolean assignScore) {
		this.assignScore = assignScore;
	}

	public Integer getScore() {
		return score;
	}

	public void setScore(Integer score) {
		this.score = score;
	}

	public String getComments() {
		return comments;
	}

	/**
	 * Same on-demand formatting as getFormattedQuestion, applied to comments.
	 */
	public String getFormattedComments() {
		return Util.formatFeedbackReadMode(comments);
	}
	
	public void setComments(String comments) {
		this.comments = comments;
	}

	public String getParticipantRole() {
		return participantRole;
	}

	public void setParticipantRole(String participantRole) {
		this.participantRole = participantRole;
	}

}

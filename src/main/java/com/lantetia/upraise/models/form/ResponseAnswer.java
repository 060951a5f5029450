/*
 * Data holder for one answer: its value, an optional comment, the responder, and links to its
 * response and field. Field.getReportAnswersChartData splits the value on commas and counts a
 * choice id at most once per answer. Form.isAnswered treats a blank value as unanswered.
 */
package com.lantetia.upraise.models.form;

import com.lantetia.upraise.models.user.User;

/**
 * One answer to one field, given by one responder. importedObjectiveId is set for answers to an
 * ImportObjectives field, one per imported objective.
 */
public class ResponseAnswer {

	private Long id;
	private Response response;
	private Field field;
	private String value;
	private String comment;
	private User responseBy;
	/**
	 * Neither constructor sets this, so only the setter fills it. When a field carries an imported
	 * objective, Form.isAnswered skips answers whose id here differs.
	 */
	private Long importedObjectiveId;

	public ResponseAnswer() {
	}

	/**
	 * Sets only id and value; field stays null, so Form.isAnswered skips such an answer.
	 */
	public ResponseAnswer(Long id, String value) {
		this.id = id;
		this.value = value;
	}

	public ResponseAnswer(Long id, Response response, Field field, String value, String comment, User responseBy) {
		this.id = id;
		this.response = response;
		this.field = field;
		this.value = value;
		this.comment = comment;
		this.responseBy = responseBy;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setResponse(Response response) {
		this.response = response;
	}

	public Field getField() {
		return field;
	}

	public void setField(Field field) {
		this.field = field;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public User getResponseBy() {
		return responseBy;
	}

	public void setResponseBy(User responseBy) {
		this.responseBy = responseBy;
	}

	public Long getImportedObjectiveId() {
		return importedObjectiveId;
	}

	public void setImportedObjectiveId(Long importedObjectiveId) {
		this.importedObjectiveId = importedObjectiveId;
	}
}

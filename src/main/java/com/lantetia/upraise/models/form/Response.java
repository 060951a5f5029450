/*
 * Data holder for one response: the form it answers, the distribution user, a status, and the
 * answers and sharings passed to the second constructor. Section scores are not a constructor
 * argument; they are attached afterwards through setSectionScores. Form.validateResponse reads
 * getAnswers to find required questions that have no answer.
 */
package com.lantetia.upraise.models.form;

import java.sql.Timestamp;
import java.util.List;

/**
 * The response of a distribution user to a form: the answers of all responders, the users it is
 * shared with and the scores per section.
 */
public class Response {

	private Long id;
	private Form form;
	private DistributionUser distributionUser;
	private Integer status;
	/**
	 * Form.isAnswered matches each required field against this list by field id, and by imported
	 * objective id for ImportObjectives copies. A null list leaves every required field
	 * unanswered.
	 */
	private List<ResponseAnswer> answers;
	private List<ResponseShare> sharings;
	private List<SectionScore> sectionScores;

	public Response() {
	}

	public Response(Long id, Form form, DistributionUser distributionUser, Integer status, Timestamp created,
			Timestamp modified, List<ResponseAnswer> answers, List<ResponseShare> sharings) {
		this.id = id;
		this.form = form;
		this.distributionUser = distributionUser;
		this.status = status;
		this.answers = answers;
		this.sharings = sharings;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Form getForm() {
		return form;
	}

	public void setForm(Form form) {
		this.form = form;
	}

	public DistributionUser getDistributionUser() {
		return distributionUser;
	}

	public void setDistributionUser(DistributionUser distributionUser) {
		this.distributionUser = distributionUser;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public List<ResponseAnswer> getAnswers() {
		return answers;
	}

	public void setAnswers(List<ResponseAnswer> answers) {
		this.answers = answers;
	}

	public List<ResponseShare> getSharings() {
		return sharings;
	}

	public void setSharings(List<ResponseShare> sharings) {
		this.sharings = sharings;
	}

	public List<SectionScore> getSectionScores() {
		return sectionScores;
	}

	public void setSectionScores(List<SectionScore> sectionScores) {
		this.sectionScores = sectionScores;
	}
}

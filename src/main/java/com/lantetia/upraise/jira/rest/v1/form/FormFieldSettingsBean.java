/*
 * Describes how one question is configured, serialized as formFieldSettings. FormBeanBuilder sets
 * only the members that apply to a field's type and leaves the rest null, so which elements appear
 * depends on the question type. Yes/no flags such as isMandatory, addCommentBox, score and
 * startAtOne hold localized text, not booleans.
 */
package com.lantetia.upraise.jira.rest.v1.form;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "formFieldSettings")
public class FormFieldSettingsBean {

    @XmlElement
    private String questionType;

    /**
     * Copied from the field's own id.
     */
    @XmlElement
    private Long questionId;

    /**
     * Set only for section headers, from their "description" setting.
     */
    @XmlElement
    private String details;

    /**
     * Start and end of a scale joined as "start, end", e.g. "1, 5".
     */
    @XmlElement
    private String range;

    @XmlElement
    private String startAtOne;

    /**
     * Names of the scale's choices joined with ", ".
     */
    @XmlElement
    private String extremeLabels;

    /**
     * Filled only for choice-type fields. Each entry carries an id, a name and, for scorable
     * fields other than checkboxes, a score that follows its position.
     */
    @XmlElement
    private List<FormFieldChoicesBean> choices;

    @XmlElement
    private String defaultValue;

    @XmlElement
    private String instructions;

    @XmlElement
    private String dateFormat;

    @XmlElement
    private String isMandatory;

    @XmlElement
    private String addCommentBox;

    @XmlElement
    private String score;

    /**
     * Set only for scorable fields, so otherwise it stays null.
     */
    @XmlElement
    private Long weightage;
    
    /**
     * A primitive int, so it serializes as 0 when never set, unlike the nullable Long members.
     */
    @XmlElement
	private int sequenceId;

    public String getQuestionType() {
        return questionType;
    }

    public void setQuestionType(String questionType) {
        this.questionType = questionType;
    }

    public Long getQuestionId() {
        return questionId;
    }

    public void setQuestionId(Long questionId) {
        this.questionId = questionId;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public String getStartAtOne() {
        return startAtOne;
    }

    public void setStartAtOne(String startAtOne) {
        this.startAtOne = startAtOne;
    }

    public String getExtremeLabels() {
        return extremeLabels;
    }

    public void setExtremeLabels(String extremeLabels) {
        this.extremeLabels = extremeLabels;
    }

    public List<FormFieldChoicesBean> getChoices() {
        return choices;
    }

    public void setChoices(List<FormFieldChoicesBean> choices) {
        this.choices = choices;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getInstructions() {
        return instructions;
    }

    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getIsMandatory() {
        return isMandatory;
    }

    public void setIsMandatory(String isMandatory) {
        this.isMandatory = isMandatory;
    }

    public String getAddCommentBox() {
        return addCommentBox;
    }

    public void setAddCommentBox(String addCommentBox) {
        this.addCommentBox = addCommentBox;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public Long getWeightage() {
        return weightage;
    }

    public void setWeightage(Long weightage) {
        this.weightage = weightage;
    }

	public int getSequenceId() {
		return sequenceId;
	}

	public void setSequenceId(int sequenceId) {
		this.sequenceId = sequenceId;
	}
}

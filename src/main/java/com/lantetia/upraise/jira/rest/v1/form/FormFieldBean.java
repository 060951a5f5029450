/*
 * Carries one form question for the REST layer, serialized under the element name formField.
 * FormBeanBuilder.buildTemplateQuetions fills only questionName and settings, so the id, the
 * questions URL and the response fields stay null in what it builds. A response can take three
 * shapes: a plain responseValue string, a structured FormFieldResponseBean, or a list of responses
 * for each objective.
 */
package com.lantetia.upraise.jira.rest.v1.form;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "formField")
public class FormFieldBean {

    @XmlElement
    private Long id;

    @XmlElement
    private String questionName;

    @XmlElement
    private FormFieldSettingsBean settings;

    @XmlElement
    private String getTemplateQuestionsUrl;

    @XmlElement
    private String responseValue;

    /**
     * Structured answer holding the chosen values, comment text and score.
     */
    @XmlElement
    private FormFieldResponseBean response;

    /**
     * One entry per objective, each pairing an objective id with its own response.
     */
    @XmlElement
    private List<FormObjectiveFieldResponseBean> objectives;

    public String getQuestionName() {
        return questionName;
    }

    public void setQuestionName(String questionName) {
        this.questionName = questionName;
    }

    public FormFieldSettingsBean getSettings() {
        return settings;
    }

    public void setSettings(FormFieldSettingsBean settings) {
        this.settings = settings;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getGetTemplateQuestionsUrl() {
        return getTemplateQuestionsUrl;
    }

    public void setGetTemplateQuestionsUrl(String getTemplateQuestionsUrl) {
        this.getTemplateQuestionsUrl = getTemplateQuestionsUrl;
    }

    public String getResponseValue() {
        return responseValue;
    }

    public void setResponseValue(String responseValue) {
        this.responseValue = responseValue;
    }

    public FormFieldResponseBean getResponse() {
        return response;
    }

    public void setResponse(FormFieldResponseBean response) {
        this.response = response;
    }

    public List<FormObjectiveFieldResponseBean> getObjectives() {
        return objectives;
    }

    public void setObjectives(List<FormObjectiveFieldResponseBean> objectives) {
        this.objectives = objectives;
    }
}

/*
 * Pairs one objective with the answer given to it, serialized as formObjectiveField; FormFieldBean
 * holds a list of these. Besides the objective id, it carries a URL for fetching the objective's
 * details and the nested FormFieldResponseBean with values, comment and score.
 */
package com.lantetia.upraise.jira.rest.v1.form;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "formObjectiveField")
public class FormObjectiveFieldResponseBean {
    @XmlElement
    private Long objectiveId;
    @XmlElement
    private String getObjectiveDetailsUrl;

    @XmlElement
    private FormFieldResponseBean response;

    public Long getObjectiveId() {
        return objectiveId;
    }

    public void setObjectiveId(Long objectiveId) {
        this.objectiveId = objectiveId;
    }

    public String getGetObjectiveDetailsUrl() {

        return getObjectiveDetailsUrl;
    }

    public void setGetObjectiveDetailsUrl(String getObjectiveDetailsUrl) {

        this.getObjectiveDetailsUrl = getObjectiveDetailsUrl;
    }

    public FormFieldResponseBean getResponse() {

        return response;
    }

    public void setResponse(FormFieldResponseBean response) {

        this.response = response;
    }
}

/*
 * Holds one choice of a form field as a mutable bean with an id, a name and a score. All three are
 * reference types, so any of them may be null until its setter is called.
 */
package com.lantetia.upraise.jira.rest.v1.form;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "formFieldChoice")
public class FormFieldChoicesBean {

    @XmlElement
    private Long id;

    @XmlElement
    private String name;

    @XmlElement
    private Long score;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getScore() {
        return score;
    }

    public void setScore(Long score) {
        this.score = score;
    }
}

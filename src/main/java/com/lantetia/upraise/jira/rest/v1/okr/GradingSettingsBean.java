/*
 * Holds grading configuration as two plain Strings, type and values. values is a single String, so
 * this bean does no splitting or checking of what it contains.
 */
package com.lantetia.upraise.jira.rest.v1.okr;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "gradingSettings")
public class GradingSettingsBean {

    @XmlElement
    private String type;

    @XmlElement
    private String values;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValues() {
        return values;
    }

    public void setValues(String values) {
        this.values = values;
    }
}

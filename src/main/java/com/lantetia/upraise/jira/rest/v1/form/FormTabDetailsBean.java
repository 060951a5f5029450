/*
 * Carries one tab's name together with its ordered list of FormFieldBean entries, written under
 * the root element "formTabDetails".
 */
package com.lantetia.upraise.jira.rest.v1.form;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "formTabDetails")
public class FormTabDetailsBean {
    @XmlElement
    private String tabName;
    /**
     * The setter stores the list reference it receives, so the caller and this bean share one
     * list; null stays null.
     */
    @XmlElement
    private List<FormFieldBean> fields;

    public String getTabName() {
        return tabName;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }

    public List<FormFieldBean> getFields() {
        return fields;
    }

    public void setFields(List<FormFieldBean> fields) {
        this.fields = fields;
    }
}

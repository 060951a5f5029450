/*
 * JAXB-bound holder for two tab-visibility flags, written under the root element "settings"; it is
 * filled either through the two-argument constructor or through setters after the empty
 * constructor.
 */
package com.lantetia.upraise.jira.rest.v1.form;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "settings")
public class FormSettingBean {

    /**
     * Boxed Boolean, so a flag absent from the payload stays null instead of becoming false.
     */
    @XmlElement
    private Boolean showFeedbackTab;

    @XmlElement
    private Boolean showIssueTab;

    public FormSettingBean(Boolean showFeedbackTab, Boolean showIssueTab) {
        this.showFeedbackTab = showFeedbackTab;
        this.showIssueTab = showIssueTab;
    }

    /**
     * JAXB needs this no-argument constructor to create the object before filling its fields.
     */
    public FormSettingBean() {

    }

    public Boolean getShowFeedbackTab() {
        return showFeedbackTab;
    }

    public void setShowFeedbackTab(Boolean showFeedbackTab) {
        this.showFeedbackTab = showFeedbackTab;
    }

    public Boolean getShowIssueTab() {
        return showIssueTab;
    }

    public void setShowIssueTab(Boolean showIssueTab) {
        this.showIssueTab = showIssueTab;
    }
}

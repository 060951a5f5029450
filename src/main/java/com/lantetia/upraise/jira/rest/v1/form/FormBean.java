/*
 * Carries a form's data for output as a bean whose fields are all marked @XmlElement under the
 * root element form. The only constructor fixes id, name and description, which have no setters.
 * Status, last editor, base template, workflow, distribution count, categories, question URL,
 * settings and tabs have setters and stay null until they are called.
 */
package com.lantetia.upraise.jira.rest.v1.form;

import com.lantetia.upraise.jira.rest.v1.common.IdNameBean;
import com.lantetia.upraise.jira.rest.v1.user.UserBean;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "form")
public class FormBean {

    @XmlElement
    private Long id;

    @XmlElement
    private String name;

    @XmlElement
    private String description;

    @XmlElement
    private IdNameBean status;

    @XmlElement
    private UserBean modifiedBy;

    @XmlElement
    private String baseTemplate;

    @XmlElement
    private String workflow;

    /**
     * Boxed Integer, so an unset count is null rather than 0.
     */
    @XmlElement
    private Integer noOfDistributions;

    @XmlElement
    private List<IdNameBean> categories;

    /**
     * Holds only a URL string; no question data is stored in this bean.
     */
    @XmlElement
    private String fetchQuestionsUrl;

    @XmlElement
    private FormSettingBean settings;

    /**
     * The list reference is stored and returned as given, so a caller that changes the list after
     * setTabs also changes what this bean holds.
     */
    @XmlElement
    private List<FormTabDetailsBean> tabs;

    /**
     * Sets only the three fields that have no setters. Every other field stays null, so a bean
     * built here and never updated carries just id, name and description.
     */
    public FormBean(Long id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public IdNameBean getStatus() {
        return status;
    }

    public void setStatus(IdNameBean status) {
        this.status = status;
    }

    public UserBean getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(UserBean modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public String getBaseTemplate() {
        return baseTemplate;
    }

    public void setBaseTemplate(String baseTemplate) {
        this.baseTemplate = baseTemplate;
    }

    public String getWorkflow() {
        return workflow;
    }

    public void setWorkflow(String workflow) {
        this.workflow = workflow;
    }

    public Integer getNoOfDistributions() {
        return noOfDistributions;
    }

    public void setNoOfDistributions(Integer noOfDistributions) {
        this.noOfDistributions = noOfDistributions;
    }

    /**
     * Returns the same list object that setCategories received, not a copy.
     */
    public List<IdNameBean> getCategories() {
        return categories;
    }

    public void setCategories(List<IdNameBean> categories) {
        this.categories = categories;
    }

    public String getFetchQuestionsUrl() {
        return fetchQuestionsUrl;
    }

    public void setFetchQuestionsUrl(String fetchQuestionsUrl) {
        this.fetchQuestionsUrl = fetchQuestionsUrl;
    }

    public FormSettingBean getSettings() {
        return settings;
    }

    public void setSettings(FormSettingBean settings) {
        this.settings = settings;
    }

    public List<FormTabDetailsBean> getTabs() {
        return tabs;
    }

    public void setTabs(List<FormTabDetailsBean> tabs) {
        this.tabs = tabs;
    }
}

/*
 * A JAXB bean serialised as root element "userBase" that pairs two UserDetailsBean views of one
 * person.
 */
package com.lantetia.upraise.jira.rest.v1.user;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * User Base Bean for RestServices
 */
@XmlRootElement(name="userBase")
public class UserBaseBean {

    /**
     * jiraInfo holds the Jira account data and upRaiseInfo holds the UpRaise profile data.
     */
    @XmlElement
    private UserDetailsBean jiraInfo;

    @XmlElement
    private UserDetailsBean upRaiseInfo;

    public UserDetailsBean getJiraInfo() {
        return jiraInfo;
    }

    public void setJiraInfo(UserDetailsBean jiraInfo) {
        this.jiraInfo = jiraInfo;
    }

    public UserDetailsBean getUpRaiseInfo() {
        return upRaiseInfo;
    }

    public void setUpRaiseInfo(UserDetailsBean upRaiseInfo) {
        this.upRaiseInfo = upRaiseInfo;
    }
}

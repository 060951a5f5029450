/*
 * Carries a user for the REST services, extending the Jira user fields of UserBean with the
 * plugin's own details such as designation, teams, manager, role, direct reports and audit data.
 * It is a JAXB root element named userDetails, and each annotated field becomes an element of that
 * name. The created and modified dates go through DateTimeFormatAdapter. Callers build it with the
 * constructor and then fill the extra fields through the setters.
 */
package com.lantetia.upraise.jira.rest.v1.user;

import com.lantetia.upraise.jira.rest.v1.common.IdNameBean;
import com.lantetia.upraise.utils.DateTimeFormatAdapter;

import java.net.URI;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * User Details Bean for RestServices: a user with the details kept by the plugin
 * (designation, teams, manager, role, direct reports ...)
 */
@XmlRootElement(name="userDetails")
public class UserDetailsBean extends UserBean {

    /**
     * Every field below starts null and stays null until its setter is called, so the serialized
     * form leaves out whatever the caller did not fill.
     */
    @XmlElement
    private String jiraUserName;

    @XmlElement
    private IdNameBean designation;

    @XmlElement
    private List<TeamBean> teams;

    @XmlElement
    private UserBean manager;

    @XmlElement
    private IdNameBean upraiseRole;

    @XmlElement
    private List<UserBean> directReports;

    @XmlElement
    private String externalId;

    @XmlElement
    private UserBean creator;

    /**
     * JAXB converts this field through DateTimeFormatAdapter, both when writing and when reading,
     * instead of using its default date mapping; modified below uses the same adapter.
     */
    @XmlElement
    @XmlJavaTypeAdapter( DateTimeFormatAdapter.class )
    private Date created;

    @XmlElement
    private UserBean modifiedBy;

    @XmlElement
    @XmlJavaTypeAdapter( DateTimeFormatAdapter.class )
    private Date modified;

    /**
     * Sent alongside the dates as plain text; nothing in this class applies it to created or
     * modified.
     */
    @XmlElement
    private String dateTimeFormat;

    @XmlElement
    private String dateFormat;

    /**
     * JAXB needs this no-argument constructor to create the bean when reading it in.
     */
    public UserDetailsBean() {
    }

    /**
     * Passes all Jira user fields to UserBean; the plugin fields declared here are left null and
     * must be filled through their setters afterwards.
     */
    public UserDetailsBean(URI self, Long id, String key, String name, String displayName, Boolean active, String emailAddress,
            Map<String, URI> avatarUrls, TimeZone timeZone, String locale, List<String> groups,
            List<String> applicationRoles, String expand, Boolean deleted) {
        super(self, id, key, name, displayName, active, emailAddress, avatarUrls, timeZone, locale, groups,
                applicationRoles, expand, deleted);
    }

    public String getJiraUserName() {
        return jiraUserName;
    }

    public void setJiraUserName(String jiraUserName) {
        this.jiraUserName = jiraUserName;
    }

    public IdNameBean getDesignation() {
        return designation;
    }

    public void setDesignation(IdNameBean designation) {
        this.designation = designation;
    }

    public List<TeamBean> getTeams() {
        return teams;
    }

    /**
     * Keeps the given list itself rather than a copy, so later changes the caller makes to it show
     * up in what gets serialized; setDirectReports works the same way.
     */
    public void setTeams(List<TeamBean> teams) {
        this.teams = teams;
    }

    public UserBean getManager() {
        return manager;
    }

    public void setManager(UserBean manager) {
        this.manager = manager;
    }

    public IdNameBean getUpraiseRole() {
        return upraiseRole;
    }

    public void setUpraiseRole(IdNameBean upraiseRole) {
        this.upraiseRole = upraiseRole;
    }

    public List<UserBean> getDirectReports() {
        return directReports;
    }

    public void setDirectReports(List<UserBean> directReports) {
        this.directReports = directReports;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public UserBean getCreator() {
        return creator;
    }

    public void setCreator(UserBean creator) {
        this.creator = creator;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public UserBean getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(UserBean modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public Date getModified() {
        return modified;
    }

    public void setModified(Date modified) {
        this.modified = modified;
    }

    public String getDateTimeFormat() {
        return dateTimeFormat;
    }

    public void setDateTimeFormat(String dateTimeFormat) {
        this.dateTimeFormat = dateTimeFormat;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }
}

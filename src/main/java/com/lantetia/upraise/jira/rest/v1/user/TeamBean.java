/*
 * Describes a team for output. id, name and description are fixed by the constructor. Parent team,
 * type and unit are set there too but can be replaced through setters. Status, external id, lead,
 * groups and members are filled only through setters. parentTeam is itself a TeamBean, so parent
 * chains nest to any depth.
 */
package com.lantetia.upraise.jira.rest.v1.user;

import com.lantetia.upraise.jira.rest.v1.common.IdNameBean;
import com.lantetia.upraise.jira.rest.v1.common.OwnerBean;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Team Bean for RestServices
 */
@XmlRootElement(name="team")
public class TeamBean {

    @XmlElement
    private Long id;

    @XmlElement
    private String name;

    @XmlElement
    private String description;

    /**
     * Each parent can carry its own parentTeam. The caller that builds the chain decides how deep
     * it goes, and a null parent ends it.
     */
    @XmlElement
    private TeamBean parentTeam;

    @XmlElement
    private IdNameBean type;

    @XmlElement
    private IdNameBean unit;

    /**
     * A plain String, unlike type and unit, which are IdNameBeans.
     */
    @XmlElement
    private String status;

    @XmlElement
    private String externalId;

    @XmlElement
    private UserBean teamLead;

    /**
     * One String rather than a list, and this bean does no splitting of it.
     */
    @XmlElement
    private String jiraGroups;

    /**
     * Members are OwnerBeans while teamLead is a UserBean, so the two are read through different
     * shapes.
     */
    @XmlElement
    private List<OwnerBean> teamMembers;

    /**
     * Leaves status, externalId, teamLead, jiraGroups and teamMembers null until their setters are
     * called.
     */
    public TeamBean(Long id, String name, String description, TeamBean parentTeam, IdNameBean type, IdNameBean unit) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.parentTeam = parentTeam;
        this.type = type;
        this.unit = unit;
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

    public TeamBean getParentTeam() {
        return parentTeam;
    }

    public void setParentTeam(TeamBean parentTeam) {
        this.parentTeam = parentTeam;
    }

    public IdNameBean getType() {
        return type;
    }

    public void setType(IdNameBean type) {
        this.type = type;
    }

    public IdNameBean getUnit() {
        return unit;
    }

    public void setUnit(IdNameBean unit) {
        this.unit = unit;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public UserBean getTeamLead() {
        return teamLead;
    }

    public void setTeamLead(UserBean teamLead) {
        this.teamLead = teamLead;
    }

    public String getJiraGroups() {
        return jiraGroups;
    }

    public void setJiraGroups(String jiraGroups) {
        this.jiraGroups = jiraGroups;
    }

    public List<OwnerBean> getTeamMembers() {
        return teamMembers;
    }

    public void setTeamMembers(List<OwnerBean> teamMembers) {
        this.teamMembers = teamMembers;
    }
}

/*
 * Carries a user's account details for output: identity, state flags, email, avatar URLs, time
 * zone, locale, groups, application roles and an expand string. The full constructor sets every
 * field. Only id, key, name and active have setters, so the rest cannot change afterwards. The
 * time zone is kept as its ID string rather than as a TimeZone object.
 */
package com.lantetia.upraise.jira.rest.v1.user;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * User Bean for RestServices: the Jira user details of a user
 */
@XmlRootElement(name="user")
public class UserBean {

    @XmlElement
    private URI self;

    @XmlElement
    private Long id;

    @XmlElement
    private String key;

    @XmlElement
    private String name;

    @XmlElement
    private String displayName;

    /**
     * active and deleted are Booleans, so each can be true, false or null.
     */
    @XmlElement
    private Boolean active;

    @XmlElement
    private String emailAddress;

    /**
     * Maps String keys to URIs and is stored by reference as given to the constructor.
     */
    @XmlElement
    private Map<String, URI> avatarUrls;

    /**
     * Holds the zone ID as a String, while the constructor accepts a TimeZone and converts it.
     */
    @XmlElement
    private String timeZone;

    @XmlElement
    private String locale;

    /**
     * groups and applicationRoles are kept as the list objects passed in, not copies.
     */
    @XmlElement
    private List<String> groups;

    @XmlElement
    private List<String> applicationRoles;

    @XmlElement
    private String expand;

    @XmlElement
    private Boolean deleted;

    /**
     * Leaves every field null. Since only four setters exist, a bean made this way can get only
     * id, key, name and active through its methods.
     */
    public UserBean() {
    }

    public UserBean(URI self, Long id, String key, String name, String displayName, Boolean active, String emailAddress,
            Map<String, URI> avatarUrls, TimeZone timeZone, String locale, List<String> groups,
            List<String> applicationRoles, String expand, Boolean deleted) {
        this.self = self;
        this.id = id;
        this.key = key;
        this.name = name;
        this.displayName = displayName;
        this.active = active;
        this.emailAddress = emailAddress;
        this.avatarUrls = avatarUrls;
        // getID gives the zone identifier; for example, the UTC zone yields "UTC". A null argument
        // leaves the field null instead of calling getID on null.
        this.timeZone = timeZone != null ? timeZone.getID() : null;
        this.locale = locale;
        this.groups = groups;
        this.applicationRoles = applicationRoles;
        this.expand = expand;
        this.deleted = deleted;
    }

    public URI getSelf() {
        return self;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public Map<String, URI> getAvatarUrls() {
        return avatarUrls;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public String getLocale() {
        return locale;
    }

    public List<String> getGroups() {
        return groups;
    }

    public List<String> getApplicationRoles() {
        return applicationRoles;
    }

    public String getExpand() {
        return expand;
    }

    public Boolean getDeleted() {
        return deleted;
    }
}

/*
 * Describes one comment for output: its id, text, creator, event type and two timestamps. Both
 * Date fields go through DateTimeFormatAdapter when marshalled, so their written form is whatever
 * that adapter produces rather than the default mapping for Date.
 */
package com.lantetia.upraise.jira.rest.v1.okr;

import com.lantetia.upraise.jira.rest.v1.user.UserBean;
import com.lantetia.upraise.utils.DateTimeFormatAdapter;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "comment")
public class CommentBean {

    @XmlElement
    private Long id;

    @XmlElement
    private String message;

    @XmlElement
    private UserBean creator;

    /**
     * created and modified use the same adapter. A new Date field added here needs the same
     * annotation to be written in the same form.
     */
    @XmlElement
    @XmlJavaTypeAdapter( DateTimeFormatAdapter.class )
    private Date created;

    @XmlElement
    @XmlJavaTypeAdapter( DateTimeFormatAdapter.class )
    private Date modified;

    @XmlElement
    private String eventType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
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

    public Date getModified() {
        return modified;
    }

    public void setModified(Date modified) {
        this.modified = modified;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }
}

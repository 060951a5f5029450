/*
 * Holds one feedback entry for REST exchange: its message, the users who wrote and received it,
 * its sharing settings, tag, labels, a resource id and type, and its creation and change times. It
 * is built with the implicit no-argument constructor and filled field by field through setters, so
 * any field not set stays null.
 */
package com.lantetia.upraise.jira.rest.v1.feedback;

import com.lantetia.upraise.jira.rest.v1.common.IdNameBean;
import com.lantetia.upraise.jira.rest.v1.common.SharingBean;
import com.lantetia.upraise.jira.rest.v1.user.UserBean;
import com.lantetia.upraise.utils.DateTimeFormatAdapter;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "feedback")
public class FeedbackBean {

    @XmlElement
    private Long id;

    @XmlElement
    private String message;

    /**
     * creator and receiver reuse UserBean, so they marshal as nested user elements rather than as
     * plain names.
     */
    @XmlElement
    private UserBean creator;

    @XmlElement
    private UserBean receiver;

    @XmlElement
    private SharingBean sharing;

    /**
     * A single IdNameBean, while labels below is a list of them; both use the id-and-name shape.
     */
    @XmlElement
    private IdNameBean feedbackTag;

    @XmlElement
    private List<IdNameBean> labels;

    /**
     * resourceId and resourceType are plain strings; nothing here checks that they are set
     * together or that they refer to an existing item.
     */
    @XmlElement
    private String resourceId;

    @XmlElement
    private String resourceType;

    @XmlElement
    @XmlJavaTypeAdapter( DateTimeFormatAdapter.class )
    private Date created;

    @XmlElement
    @XmlJavaTypeAdapter( DateTimeFormatAdapter.class )
    private Date modified;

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

    public UserBean getReceiver() {
        return receiver;
    }

    public void setReceiver(UserBean receiver) {
        this.receiver = receiver;
    }

    public SharingBean getSharing() {
        return sharing;
    }

    public void setSharing(SharingBean sharing) {
        this.sharing = sharing;
    }

    public IdNameBean getFeedbackTag() {
        return feedbackTag;
    }

    public void setFeedbackTag(IdNameBean feedbackTag) {
        this.feedbackTag = feedbackTag;
    }

    public List<IdNameBean> getLabels() {
        return labels;
    }

    public void setLabels(List<IdNameBean> labels) {
        this.labels = labels;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public Date getCreated() {
        return created;
    }

    /**
     * Keeps the caller's Date object, not a copy, so changing that object later changes this
     * bean's value too.
     */
    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getModified() {
        return modified;
    }

    public void setModified(Date modified) {
        this.modified = modified;
    }
}

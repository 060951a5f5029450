/*
 * Describes one objective cycle: its identity, date range, status, duration text, creation and
 * change details, and grading settings. Every field is a reference type with a setter and stays
 * null until that setter is called. startDate and endDate are marshalled through
 * DateFormatAdapter, while created and modified use DateTimeFormatAdapter, so the two pairs can be
 * written in different forms.
 */
package com.lantetia.upraise.jira.rest.v1.okr;

import com.lantetia.upraise.jira.rest.v1.common.IdNameBean;
import com.lantetia.upraise.jira.rest.v1.user.UserBean;
import com.lantetia.upraise.utils.DateFormatAdapter;
import com.lantetia.upraise.utils.DateTimeFormatAdapter;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "objectiveCycle")
public class ObjectiveCycleBean {

    @XmlElement
    private Long id;

    @XmlElement
    private String title;

    /**
     * startDate and endDate are set separately, and nothing here checks that the start comes
     * before the end or that either is present.
     */
    @XmlElement
    @XmlJavaTypeAdapter( DateFormatAdapter.class )
    private Date startDate;

    @XmlElement
    @XmlJavaTypeAdapter( DateFormatAdapter.class )
    private Date endDate;

    /**
     * Status is an IdNameBean, so it carries an id and a name rather than a plain String.
     */
    @XmlElement
    private IdNameBean status;

    /**
     * duration is free text. It is not computed from startDate and endDate, and the two can
     * disagree because neither is derived from the other.
     */
    @XmlElement
    private String duration;

    /**
     * createdBy and modifiedBy are full UserBeans, each paired with its own timestamp field below.
     */
    @XmlElement
    private UserBean createdBy;

    @XmlElement
    @XmlJavaTypeAdapter( DateTimeFormatAdapter.class )
    private Date created;

    @XmlElement
    private UserBean modifiedBy;

    @XmlElement
    @XmlJavaTypeAdapter( DateTimeFormatAdapter.class )
    private Date modified;

    /**
     * Nested GradingSettingsBean whose type and values are plain Strings.
     */
    @XmlElement
    private GradingSettingsBean gradingSettings;

    /**
     * These per-cycle format strings are separate from the ones on ObjectiveCycleBaseBean; setting
     * one pair does not set the other.
     */
    @XmlElement
    private String dateTimeFormat;

    @XmlElement
    private String dateFormat;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public IdNameBean getStatus() {
        return status;
    }

    public void setStatus(IdNameBean status) {
        this.status = status;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public UserBean getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(UserBean createdBy) {
        this.createdBy = createdBy;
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

    public GradingSettingsBean getGradingSettings() {
        return gradingSettings;
    }

    public void setGradingSettings(GradingSettingsBean gradingSettings) {
        this.gradingSettings = gradingSettings;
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

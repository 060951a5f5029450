/*
 * Wraps a list of ObjectiveCycleBean together with dateTimeFormat and dateFormat at the list
 * level. Each cycle also has its own copies of these two fields, which this wrapper neither fills
 * nor checks against its own.
 */
package com.lantetia.upraise.jira.rest.v1.okr;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "objectiveCycleBase")
public class ObjectiveCycleBaseBean {

    @XmlElement
    private String dateTimeFormat;

    @XmlElement
    private String dateFormat;

    /**
     * Stored and returned by reference; a null list and an empty list are both kept as given.
     */
    @XmlElement
    private List<ObjectiveCycleBean> cycles;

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

    public List<ObjectiveCycleBean> getCycles() {
        return cycles;
    }

    public void setCycles(List<ObjectiveCycleBean> cycles) {
        this.cycles = cycles;
    }
}

/*
 * Wraps a list of CommentBean with the two date pattern strings a client needs to render their
 * timestamps; CommentBeanBuilder fills all three fields in one pass.
 */
package com.lantetia.upraise.jira.rest.v1.okr;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "commentBase")
public class CommentBaseBean {

    /**
     * Pattern for full date-and-time values, copied from the application property
     * "jira.lf.date.complete".
     */
    @XmlElement
    private String dateTimeFormat;

    /**
     * Pattern for date-only values, copied from the application property "jira.lf.date.dmy".
     */
    @XmlElement
    private String dateFormat;

    @XmlElement
    private List<CommentBean> comments;

    public String getDateTimeFormat() {
        return dateTimeFormat;
    }

    public void setDateTimeFormat(String dateTimeFormat) {
        this.dateTimeFormat = dateTimeFormat;
    }

    public List<CommentBean> getComments() {
        return comments;
    }

    public void setComments(List<CommentBean> comments) {
        this.comments = comments;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }
}

/*
 * Issue in the shape used by JIRA's REST output: id, self URI, key, and an open map of named
 * fields. With no setters, values are set only through the four-argument constructor.
 */
package com.lantetia.upraise.jira.rest.v1.okr;

import java.net.URI;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;

public class IssueBean {
    @XmlElement
    private String id;
    @XmlElement
    private URI self;
    @XmlElement
    private String key;
    /**
     * Keys are field names such as "summary", "assignee", "issuetype" and "status", as filled by
     * IssueBeanBuilder; values are beans of mixed types.
     */
    @XmlElement
    private Map<String, Object> fields;

    public IssueBean() {
    }

    public IssueBean(String id, URI self, String key, Map<String, Object> fields) {
        this.id = id;
        this.self = self;
        this.key = key;
        this.fields = fields;
    }

    public String getId() {
        return id;
    }

    public URI getSelf() {
        return self;
    }

    public String getKey() {
        return key;
    }

    public Map<String, Object> getFields() {
        return fields;
    }
}

/*
 * Receives a comment request body through Jackson. @JsonProperty binds the JSON values straight to
 * the private fields, so no setters are needed, and ignoreUnknown makes extra JSON properties get
 * skipped instead of failing the read.
 */
package com.lantetia.upraise.jira.rest.v1.okr;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CommentInputBean {
    @JsonProperty
    private String message;
    /**
     * Integer, so it is null when the request leaves it out.
     */
    @JsonProperty
    private Integer sharedWith;
    @JsonProperty
    private List<String> sharedWithUsers;

    public String getMessage() {
        return message;
    }

    public Integer getSharedWith() {
        return sharedWith;
    }

    public List<String> getSharedWithUsers() {
        return sharedWithUsers;
    }
}

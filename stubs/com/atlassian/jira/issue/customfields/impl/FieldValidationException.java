// Stand-in for the Jira host: thrown when a custom field value is not valid. Only the members the plugin calls.
package com.atlassian.jira.issue.customfields.impl;

public class FieldValidationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FieldValidationException(String message) {
        super(message);
    }
}

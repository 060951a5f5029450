package com.lantetia.upraise.models.validators;

import com.atlassian.jira.rest.api.util.ErrorCollection;

/**
 * Validates objects used in services and models
 */
public interface Validator {
    public ErrorCollection validate();
}

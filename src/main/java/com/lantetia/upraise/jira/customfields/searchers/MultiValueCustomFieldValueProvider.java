package com.lantetia.upraise.jira.customfields.searchers;

import com.atlassian.jira.issue.customfields.CustomFieldValueProvider;

/**
 * Value provider handed to the search renderer of the objective attribute field, whose search
 * input can hold several values. The renderer asks it for nothing beyond its type.
 */
public class MultiValueCustomFieldValueProvider implements CustomFieldValueProvider {
}

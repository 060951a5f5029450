// Stand-in for the Jira host: a custom field type whose values can be ordered. Only the members the plugin calls.
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.fields.config.FieldConfig;

public interface SortableCustomField<T> {

    /** Orders two values of the field in the given configuration (negative, zero or positive). */
    int compare(T first, T second, FieldConfig fieldConfig);
}

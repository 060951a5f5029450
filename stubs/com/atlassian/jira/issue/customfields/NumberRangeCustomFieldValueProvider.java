// Stand-in for the Jira host: the value provider of number-range searches. Only the members the plugin calls.
package com.atlassian.jira.issue.customfields;

public class NumberRangeCustomFieldValueProvider implements CustomFieldValueProvider {

    public NumberRangeCustomFieldValueProvider() {
    }
}

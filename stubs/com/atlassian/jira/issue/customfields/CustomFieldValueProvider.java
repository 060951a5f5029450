// Stand-in for the Jira host: supplies a custom field's search value to the search renderer. Only the members the plugin calls.
package com.atlassian.jira.issue.customfields;

public interface CustomFieldValueProvider {
}

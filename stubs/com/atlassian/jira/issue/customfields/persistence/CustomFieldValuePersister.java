// Stand-in for the Jira host: stores custom field values of issues. Only the members the plugin calls.
package com.atlassian.jira.issue.customfields.persistence;

public interface CustomFieldValuePersister {
}

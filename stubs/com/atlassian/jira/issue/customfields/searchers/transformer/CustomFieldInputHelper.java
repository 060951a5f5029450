// Stand-in for the Jira host: helps search input transformers name a custom field's clause. Only the members the plugin calls.
package com.atlassian.jira.issue.customfields.searchers.transformer;

public interface CustomFieldInputHelper {
}

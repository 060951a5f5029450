// Stand-in for the Jira host: the search input values of the issue navigator's fields, by field id. Only the members the plugin calls.
package com.atlassian.jira.issue.transport;

import java.util.Map;

/**
 * Maps a field's id to the values entered for it (for a custom field, its CustomFieldParams).
 */
public interface FieldValuesHolder extends Map<String, Object> {
}

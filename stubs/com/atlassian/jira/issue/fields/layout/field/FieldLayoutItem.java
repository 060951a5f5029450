// Stand-in for the Jira host: a field's place in a field layout. Only the members the plugin calls.
package com.atlassian.jira.issue.fields.layout.field;

public interface FieldLayoutItem {
}

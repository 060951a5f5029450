// Stand-in for the Jira host: looks fields up by id. Only the members the plugin calls.
package com.atlassian.jira.issue.fields;

public interface FieldManager {

    /** The field with this id, or null. */
    Field getField(String id);
}

// Stand-in for the Jira host: a field of issues (system or custom). Only the members the plugin calls.
package com.atlassian.jira.issue.fields;

public interface Field {

    /** The field's id, e.g. "timespent" or "customfield_10000". */
    String getId();

    String getName();
}

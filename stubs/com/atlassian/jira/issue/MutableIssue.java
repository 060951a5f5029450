// Stand-in for the Jira host: an issue whose fields can be changed. Only the members the plugin calls.
package com.atlassian.jira.issue;

public interface MutableIssue extends Issue {

    void setDescription(String description);
}

// Stand-in for the Jira host: looks issues up. Only the members the plugin calls.
package com.atlassian.jira.issue;

public interface IssueManager {

    /** The issue with this id, or null. */
    MutableIssue getIssueObject(Long id);

    /** The issue with this key, or null. */
    MutableIssue getIssueObject(String key);

    /** The issue whose current key is this one, or null. */
    Issue getIssueByCurrentKey(String key);
}

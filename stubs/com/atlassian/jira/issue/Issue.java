// Stand-in for the Jira host: a Jira issue, read-only view. Only the members the plugin calls.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;

import java.sql.Timestamp;
import java.util.Collection;

public interface Issue {

    Long getId();

    String getKey();

    String getSummary();

    String getDescription();

    String getAssigneeId();

    Long getProjectId();

    Project getProjectObject();

    String getIssueTypeId();

    IssueType getIssueType();

    Status getStatus();

    /** The resolution's id, null while the issue is unresolved. */
    String getResolutionId();

    Timestamp getDueDate();

    /** Remaining estimate in seconds, or null. */
    Long getEstimate();

    /** Original estimate in seconds, or null. */
    Long getOriginalEstimate();

    /** Time logged in seconds, or null. */
    Long getTimeSpent();

    Collection<Issue> getSubTaskObjects();

    Object getCustomFieldValue(CustomField customField);
}

// Stand-in for the Jira host: published when something happens to an issue (see EventType for the kinds). Only the members the plugin calls.
package com.atlassian.jira.event.issue;

import com.atlassian.jira.issue.Issue;

public class IssueEvent {

    private final Issue issue;
    private final Long eventTypeId;

    /**
     * @param issue the issue concerned
     * @param eventTypeId what happened, one of the ids in {@link com.atlassian.jira.event.type.EventType}
     */
    public IssueEvent(Issue issue, Long eventTypeId) {
        this.issue = issue;
        this.eventTypeId = eventTypeId;
    }

    public Issue getIssue() {
        return issue;
    }

    public Long getEventTypeId() {
        return eventTypeId;
    }
}

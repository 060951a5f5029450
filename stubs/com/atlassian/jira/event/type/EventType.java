// Stand-in for the Jira host: ids of the kinds of issue event. Only the members the plugin calls.
package com.atlassian.jira.event.type;

public class EventType {

    public static final Long ISSUE_CREATED_ID = 1L;
    public static final Long ISSUE_UPDATED_ID = 2L;
    public static final Long ISSUE_ASSIGNED_ID = 3L;
    public static final Long ISSUE_RESOLVED_ID = 4L;
    public static final Long ISSUE_CLOSED_ID = 5L;
    public static final Long ISSUE_REOPENED_ID = 7L;
    public static final Long ISSUE_DELETED_ID = 8L;
    public static final Long ISSUE_WORKLOGGED_ID = 10L;
    public static final Long ISSUE_MOVED_ID = 11L;
    public static final Long ISSUE_GENERICEVENT_ID = 13L;
    public static final Long ISSUE_WORKLOG_UPDATED_ID = 15L;
    public static final Long ISSUE_WORKLOG_DELETED_ID = 16L;

    private EventType() {
    }
}

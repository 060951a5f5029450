// Stand-in for the Jira host: JQL date support component: reads a clause's date value. Only the members the host calls.
package com.atlassian.jira.jql.util;

import java.util.Date;

public interface JqlDateSupport {

    /** The date a value such as 2024-01-31, 2024/01/31 10:30 or -2w 3d (from now) stands for; null if it is none. */
    Date convertToDate(String value);
}

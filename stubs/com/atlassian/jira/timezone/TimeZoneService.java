// Stand-in for the Jira host: the default and the user's time zone. Only the members the plugin calls.
package com.atlassian.jira.timezone;

import com.atlassian.jira.bc.JiraServiceContext;

public interface TimeZoneService {

    TimeZoneInfo getDefaultTimeZoneInfo(JiraServiceContext serviceContext);

    TimeZoneInfo getUserTimeZoneInfo(JiraServiceContext serviceContext);
}

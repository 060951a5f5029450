// Stand-in for the Jira host: SAL's time zone of the current user. Only the members the plugin calls.
package com.atlassian.sal.api.timezone;

import java.util.TimeZone;

public interface TimeZoneManager {

    TimeZone getUserTimeZone();
}

// Stand-in for the Jira host: the default and the users' time zones (Jira's TimeZoneService and TimeZoneManager, SAL's TimeZoneManager). Only the members the plugin calls.
package host.jira;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.timezone.TimeZoneInfo;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.timezone.TimeZoneService;
import com.atlassian.jira.user.ApplicationUser;

import java.util.TimeZone;

/**
 * A user without a time zone of their own has the host's default (the data file's defaultTimeZone).
 */
public class HostTimeZones implements TimeZoneService, TimeZoneManager, com.atlassian.sal.api.timezone.TimeZoneManager {

    private final JiraData data;
    private final JiraAuthenticationContext authenticationContext;

    HostTimeZones(JiraData data, JiraAuthenticationContext authenticationContext) {
        this.data = data;
        this.authenticationContext = authenticationContext;
    }

    @Override
    public TimeZoneInfo getDefaultTimeZoneInfo(JiraServiceContext serviceContext) {
        return info(data.getDefaultTimeZone());
    }

    @Override
    public TimeZoneInfo getUserTimeZoneInfo(JiraServiceContext serviceContext) {
        return info(zoneOf(serviceContext == null ? null : serviceContext.getLoggedInApplicationUser()));
    }

    /** The time zone of the user signed in on this thread, else the default. */
    @Override
    public TimeZone getUserTimeZone() {
        return TimeZone.getTimeZone(zoneOf(authenticationContext.getLoggedInUser()));
    }

    private String zoneOf(ApplicationUser user) {
        final HostUser hostUser = user == null ? null : data.userByKey(user.getKey());
        return hostUser == null || hostUser.getTimeZoneId() == null ? data.getDefaultTimeZone() : hostUser.getTimeZoneId();
    }

    private static TimeZoneInfo info(final String timeZoneId) {
        return new TimeZoneInfo() {
            @Override
            public String getTimeZoneId() {
                return timeZoneId;
            }

            @Override
            public String toString() {
                return timeZoneId;
            }
        };
    }
}

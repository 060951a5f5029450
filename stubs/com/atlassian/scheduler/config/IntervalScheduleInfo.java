// Stand-in for the Jira host: first run time and interval of a schedule; read by the host's scheduler.
package com.atlassian.scheduler.config;

import java.util.Date;

public final class IntervalScheduleInfo {

    private final Date firstRunTime;
    private final long intervalInMillis;

    IntervalScheduleInfo(final Date firstRunTime, final long intervalInMillis) {
        if (intervalInMillis < 0) {
            throw new IllegalArgumentException("The interval must not be negative");
        }
        this.firstRunTime = firstRunTime == null ? null : new Date(firstRunTime.getTime());
        this.intervalInMillis = intervalInMillis;
    }

    /** The first run time; null means as soon as possible. */
    public Date getFirstRunTime() {
        return firstRunTime == null ? null : new Date(firstRunTime.getTime());
    }

    public long getIntervalInMillis() {
        return intervalInMillis;
    }

    @Override
    public String toString() {
        return "first " + firstRunTime + ", every " + intervalInMillis + " ms";
    }
}

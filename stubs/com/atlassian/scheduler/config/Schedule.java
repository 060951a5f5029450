// Stand-in for the Jira host: when a job runs (a cron expression, or a first run time and an interval; a run-once schedule has interval 0). Only the members the plugin calls, and getters for the scheduler.
package com.atlassian.scheduler.config;

import java.util.Date;

public final class Schedule {

    public enum Type {
        CRON_EXPRESSION,
        INTERVAL
    }

    private final Type type;
    private final CronScheduleInfo cronScheduleInfo;
    private final IntervalScheduleInfo intervalScheduleInfo;

    private Schedule(final CronScheduleInfo cron, final IntervalScheduleInfo interval) {
        this.type = cron != null ? Type.CRON_EXPRESSION : Type.INTERVAL;
        this.cronScheduleInfo = cron;
        this.intervalScheduleInfo = interval;
    }

    public static Schedule forCronExpression(final String cronExpression) {
        return new Schedule(new CronScheduleInfo(cronExpression), null);
    }

    /** Runs first at firstRunTime (now when null), then every intervalInMillis (once when 0). */
    public static Schedule forInterval(final long intervalInMillis, final Date firstRunTime) {
        return new Schedule(null, new IntervalScheduleInfo(firstRunTime, intervalInMillis));
    }

    public static Schedule runOnce(final Date runTime) {
        return forInterval(0L, runTime);
    }

    public Type getType() {
        return type;
    }

    /** The cron part; null for an interval schedule. */
    public CronScheduleInfo getCronScheduleInfo() {
        return cronScheduleInfo;
    }

    /** The interval part; null for a cron schedule. */
    public IntervalScheduleInfo getIntervalScheduleInfo() {
        return intervalScheduleInfo;
    }

    @Override
    public String toString() {
        return type == Type.CRON_EXPRESSION ? cronScheduleInfo.toString() : intervalScheduleInfo.toString();
    }
}

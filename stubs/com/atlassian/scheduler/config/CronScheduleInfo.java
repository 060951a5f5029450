// Stand-in for the Jira host: the cron expression of a schedule. Only the members the plugin calls.
package com.atlassian.scheduler.config;

public final class CronScheduleInfo {

    private final String cronExpression;

    CronScheduleInfo(final String cronExpression) {
        if (cronExpression == null) {
            throw new IllegalArgumentException("A cron expression must not be null");
        }
        this.cronExpression = cronExpression;
    }

    public String getCronExpression() {
        return cronExpression;
    }

    @Override
    public String toString() {
        return "cron " + cronExpression;
    }
}

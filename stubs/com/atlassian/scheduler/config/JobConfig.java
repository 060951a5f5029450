// Stand-in for the Jira host: what to run for a scheduled job (runner key, schedule, run mode, parameters). Only the members the plugin calls, and getters for the scheduler.
package com.atlassian.scheduler.config;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class JobConfig {

    private final JobRunnerKey jobRunnerKey;
    private final Schedule schedule;
    private final RunMode runMode;
    private final Map<String, Serializable> parameters;

    private JobConfig(final JobRunnerKey jobRunnerKey, final Schedule schedule, final RunMode runMode,
            final Map<String, Serializable> parameters) {
        this.jobRunnerKey = jobRunnerKey;
        this.schedule = schedule;
        this.runMode = runMode;
        this.parameters = parameters;
    }

    /** A config that runs the runner once, as soon as possible, on one node, without parameters. */
    public static JobConfig forJobRunnerKey(final JobRunnerKey jobRunnerKey) {
        if (jobRunnerKey == null) {
            throw new IllegalArgumentException("A job runner key is required");
        }
        return new JobConfig(jobRunnerKey, Schedule.runOnce(null), RunMode.RUN_ONCE_PER_CLUSTER,
                Collections.<String, Serializable>emptyMap());
    }

    public JobConfig withSchedule(final Schedule schedule) {
        return new JobConfig(jobRunnerKey, schedule == null ? Schedule.runOnce(null) : schedule, runMode, parameters);
    }

    public JobConfig withRunMode(final RunMode runMode) {
        return new JobConfig(jobRunnerKey, schedule, runMode == null ? RunMode.RUN_ONCE_PER_CLUSTER : runMode, parameters);
    }

    public JobConfig withParameters(final Map<String, Serializable> parameters) {
        return new JobConfig(jobRunnerKey, schedule, runMode, parameters == null
                ? Collections.<String, Serializable>emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(parameters)));
    }

    public JobRunnerKey getJobRunnerKey() {
        return jobRunnerKey;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public RunMode getRunMode() {
        return runMode;
    }

    public Map<String, Serializable> getParameters() {
        return parameters;
    }
}

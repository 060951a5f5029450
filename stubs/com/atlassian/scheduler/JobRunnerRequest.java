// Stand-in for the Jira host: what the scheduler hands a job runner for one run. Only the members the plugin calls.
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobConfig;

public interface JobRunnerRequest {

    JobConfig getJobConfig();
}

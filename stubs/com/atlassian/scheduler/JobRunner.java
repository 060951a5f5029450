// Stand-in for the Jira host: code the scheduler runs for a job. Only the members the plugin implements.
package com.atlassian.scheduler;

public interface JobRunner {

    JobRunnerResponse runJob(JobRunnerRequest request);
}

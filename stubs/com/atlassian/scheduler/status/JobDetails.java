// Stand-in for the Jira host: a scheduled job as the scheduler knows it. Only the members the plugin calls.
package com.atlassian.scheduler.status;

import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.Schedule;

public interface JobDetails {

    JobId getJobId();

    Schedule getSchedule();

    /** Whether a runner is registered for the job's runner key. */
    boolean isRunnable();
}

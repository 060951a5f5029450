/*
 * Shared base for job runners. runJob reads the plugin job id from the job config, logs it, hands
 * the request to processJob, and returns a success response that includes the id.
 */
package com.lantetia.upraise.jobs.scheduler.impl;

import com.lantetia.upraise.jobs.scheduler.UpraisePluginJobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpraiseBaseJobRunner implements UpraisePluginJobRunner {

    private static final Logger LOG = LoggerFactory.getLogger(UpraiseBaseJobRunner.class);

    public JobRunnerResponse runJob(JobRunnerRequest request) {

        // If the parameter is missing, the id is null and is only logged. A value stored as some
        // other type fails this cast with ClassCastException.
        Integer upraiseJobId = (Integer) request.getJobConfig().getParameters().get(UpraisePluginJobRunner.UPRAISE_JOB_ID);
        LOG.info("running job for job Id=" + upraiseJobId);
        processJob(request);
        return JobRunnerResponse.success("Scheduled Job has run successfully for job Id=" + upraiseJobId);
    }

    @Override
    public void processJob(JobRunnerRequest request) {

    }

}

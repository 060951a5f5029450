/*
 * Scheduled job that recomputes the confidence of all objectives, telling the objective service
 * whether this run was triggered by a change of the confidence score range.
 */
package com.lantetia.upraise.jobs.scheduler.jobs;

import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.jobs.scheduler.impl.UpraiseBaseJobRunner;
import com.lantetia.upraise.services.StaticAccessor;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.lantetia.upraise.utils.TimeLogger;
import com.atlassian.scheduler.JobRunnerRequest;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfidenceStatusJob extends UpraiseBaseJobRunner {

    private static final Logger log = LoggerFactory.getLogger(ConfidenceStatusJob.class);

    @Override
    public void processJob(JobRunnerRequest request) {
        TimeLogger.logEntry("ConfidenceStatusJob.processJob");
        log.debug("in ConfidenceStatusJob:processJob method");
        try {
            ObjectiveService objectiveService = StaticAccessor.getObjectiveService();

            //1=rating range change event
            int type = (Integer) request.getJobConfig().getParameters().get("type");

            // Any type other than CONF_SCORE_RANGE_CHANGED_EVENT yields false, and the service is
            // then called with false.
            boolean isRangeChangeEvent = (type == Constants.CONF_SCORE_RANGE_CHANGED_EVENT);
            objectiveService.updateAllObjConfidence(isRangeChangeEvent);
        }
        catch (Exception e){
            log.error("Error in ConfidenceStatusJob:processJob method",e);
        }
        log.debug("out ConfidenceStatusJob:processJob method");
        TimeLogger.logExit("ConfidenceStatusJob.processJob");
    }
}

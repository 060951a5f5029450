/*
 * Recalculates objective progress for the event named by the integer "type" job parameter. After
 * an issue deletion it updates progress for epic-linked issues. After a progress-setting change it
 * recalculates objectives and then the progress of all JQL links. Other types do nothing, and
 * exceptions are logged, not rethrown.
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

/**
 * The UpdateObjectiveProgressJob calculates progress for linked issues of objectives and key results
 */
public class UpdateObjectiveProgressJob extends UpraiseBaseJobRunner {

    private static final Logger log = LoggerFactory.getLogger(UpdateObjectiveProgressJob.class);

    @Override
    public void processJob(JobRunnerRequest request) {
        TimeLogger.logEntry("UpdateObjectiveProgressJob.processJob");
        log.debug("in UpdateObjectiveProgressJob:processJob method");
        ObjectiveService objectiveService = StaticAccessor.getObjectiveService();
        try{
            // A missing or non-Integer type parameter throws here and is caught below, so no
            // update runs.
            int type = (Integer) request.getJobConfig().getParameters().get("type");
            if(type == Constants.ISSUE_DELETED_EVENT_TYPE){
                objectiveService.updateObjProgressForEpicIssues();
            }else if(type == Constants.PROGRESS_SETTING_CHANGE_EVENT_TYPE){
                // If this call throws, updateAllJqlLinksProgress is skipped.
                objectiveService.updateObjectivesOnProgressSettingChange();
                objectiveService.updateAllJqlLinksProgress();
            }
        } catch (Exception e) {
            log.error("exception in UpdateObjectiveProgressJob:processJob method", e);
        }
        TimeLogger.logExit("UpdateObjectiveProgressJob.processJob");
    }
}

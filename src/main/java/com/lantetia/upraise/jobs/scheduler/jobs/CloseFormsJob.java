/*
 * Scheduled job that asks the form service to close the forms it treats as open, with the call
 * wrapped in TimeLogger entry and exit markers.
 */
package com.lantetia.upraise.jobs.scheduler.jobs;

import com.lantetia.upraise.jobs.scheduler.impl.UpraiseBaseJobRunner;
import com.lantetia.upraise.services.StaticAccessor;
import com.lantetia.upraise.services.tx.form.FormService;
import com.lantetia.upraise.utils.TimeLogger;
import com.atlassian.scheduler.JobRunnerRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloseFormsJob extends UpraiseBaseJobRunner {

    private static final Logger log = LoggerFactory.getLogger(CloseFormsJob.class);


    @Override
    public void processJob(JobRunnerRequest request) {
        TimeLogger.logEntry("CloseFormsJob.processJob");
        log.debug("in CloseFormsJob:processJob method");
        FormService formService = StaticAccessor.getFormService();
        // Any exception from closing is logged and swallowed, so processJob returns normally and
        // the exit marker below is still recorded.
        try{
            formService.closeOpenedForms();
        }
        catch (Exception e){
            log.error("Exception in CloseFormsJob:processJob method",e);
        }
        TimeLogger.logExit("CloseFormsJob.processJob");
    }

}

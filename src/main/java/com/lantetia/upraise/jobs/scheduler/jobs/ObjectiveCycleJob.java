/*
 * Scheduled job that calls startObjectiveCycles(true) on the objective cycle service and logs
 * entry and exit timing around the call.
 */
package com.lantetia.upraise.jobs.scheduler.jobs;

import com.lantetia.upraise.jobs.scheduler.impl.UpraiseBaseJobRunner;
import com.lantetia.upraise.services.StaticAccessor;
import com.lantetia.upraise.services.tx.objectives.ObjectiveCycleService;
import com.lantetia.upraise.utils.TimeLogger;
import com.atlassian.scheduler.JobRunnerRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectiveCycleJob extends UpraiseBaseJobRunner {

  private static final Logger log = LoggerFactory.getLogger(ObjectiveCycleJob.class);

  @Override
  public void processJob(JobRunnerRequest request) {
    TimeLogger.logEntry("ObjectiveCycleJob.processJob");
    log.debug("in ObjectiveCycleJob:processJob method");
    ObjectiveCycleService objectiveCycleService = StaticAccessor.getObjectiveCycleService();
    // Failures are logged and not rethrown, so the exit timing entry is still written and
    // processJob returns normally.
    try {
      objectiveCycleService.startObjectiveCycles(true);
    } catch (Exception e) {
      log.error("exception in ObjectiveCycleJob:processJob method", e);
    }
    TimeLogger.logExit("ObjectiveCycleJob.processJob");
  }
}

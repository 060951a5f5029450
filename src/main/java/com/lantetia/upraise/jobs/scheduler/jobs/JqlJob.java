/*
 * Refreshes objective progress according to the type job parameter: a single JQL link, a single
 * metric key result, or all links and metrics when the job frequency changes. Entry and exit
 * timing are logged around the work.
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

public class JqlJob extends UpraiseBaseJobRunner {

  private static final Logger log = LoggerFactory.getLogger(JqlJob.class);

  @Override
  public void processJob(JobRunnerRequest request) {
    TimeLogger.logEntry("JqlJob.processJob");
    log.debug("in jqlJob:processJob method");
    try {
      // type must be an Integer and entityId a Long; a missing or differently typed value throws
      // at the cast and is only logged by the catch below.
      int type = (int) request.getJobConfig().getParameters().get("type");
      ObjectiveService objectiveService = StaticAccessor.getObjectiveService();
      if (type == Constants.LINK_REFRESHED_EVENT_TYPE) {
        long jqlId = (long) request.getJobConfig().getParameters().get("entityId");
        objectiveService.updateJqlLinkProgress(jqlId);
      }
      // This if is separate from the one above, so the else-if chain covers only the metric and
      // frequency types; in the full refresh, links are updated before metrics.
      if (type == Constants.METRIC_KR_PROG_CONFIG_EVENT_TYPE) {
        long okrId = (long) request.getJobConfig().getParameters().get("entityId");
        objectiveService.updateMetricProgress(okrId);
      } else if (type == Constants.JOB_FREQUENCY_CHANGE_EVENT_TYPE) {
        objectiveService.updateAllJqlLinksProgress();
        objectiveService.updateAllMetricProgress();
      }
    } catch (Exception e) {
      log.error("Error in jqlJob:processJob method ", e);
    }
    log.debug("out jqlJob:processJob method");
    TimeLogger.logExit("JqlJob.processJob");
  }

}

/*
 * Scheduled job that asks the objective service to prime its issue objectives cache.
 */
package com.lantetia.upraise.jobs.scheduler.jobs;

import com.lantetia.upraise.jobs.scheduler.impl.UpraiseBaseJobRunner;
import com.lantetia.upraise.services.StaticAccessor;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.atlassian.scheduler.JobRunnerRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssueObjectivesCacheJob extends UpraiseBaseJobRunner {

  private static final Logger log = LoggerFactory.getLogger(IssueObjectivesCacheJob.class);

  @Override
  public void processJob(JobRunnerRequest request) {
    // Any exception from the service is logged and swallowed, so processJob returns normally even
    // when priming fails.
    try {
      log.debug("Executing the job IssueObjectivesCacheJob");
      ObjectiveService objectiveService = StaticAccessor.getObjectiveService();
      objectiveService.primeIssueObjectivesCache();
    } catch (Exception e) {
      // catch and log the exception
      log.error("Exception in IssueObjectivesCacheJob processing", e);
    }
  }
}

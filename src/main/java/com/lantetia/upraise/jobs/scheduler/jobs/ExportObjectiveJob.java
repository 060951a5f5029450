/*
 * Scheduled job whose processJob reads the csvString and loggedInUser job parameters into local
 * strings.
 */
package com.lantetia.upraise.jobs.scheduler.jobs;

import com.lantetia.upraise.jobs.scheduler.impl.UpraiseBaseJobRunner;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.scheduler.JobRunnerRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportObjectiveJob extends UpraiseBaseJobRunner {

	private static final Logger log = LoggerFactory.getLogger(ExportObjectiveJob.class);
	private final I18nResolver i18n;
	private final ObjectiveService objectiveService;


	/**
	 * The package-private constructor keeps the resolver and objective service in final fields for
	 * the job's lifetime.
	 */
	ExportObjectiveJob(I18nResolver i18n, ObjectiveService objectiveService) {

		this.i18n = i18n;
		this.objectiveService = objectiveService;
	}

	@Override
	public void processJob(JobRunnerRequest request) {
		String objTypeCSV = (String) request.getJobConfig().getParameters().get("csvString");
		String loggedInUser = (String) request.getJobConfig().getParameters().get("loggedInUser");
	}
}

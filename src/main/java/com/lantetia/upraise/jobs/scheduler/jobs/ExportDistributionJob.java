/*
 * Exports one distribution's data: processJob reads the distribution id and acting user key from
 * the job parameters, loads the distribution and hands it to a BaseExport built from the five
 * services injected through the constructor. Failures are not swallowed but logged and rethrown.
 */
package com.lantetia.upraise.jobs.scheduler.jobs;

import com.lantetia.upraise.jobs.scheduler.exportdistribution.BaseExport;
import com.lantetia.upraise.jobs.scheduler.impl.UpraiseBaseJobRunner;
import com.lantetia.upraise.models.form.Distribution;
import com.lantetia.upraise.services.tx.form.FormService;
import com.lantetia.upraise.services.tx.form.ResponseService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.utils.TimeLogger;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.scheduler.JobRunnerRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportDistributionJob extends UpraiseBaseJobRunner {

	private static final Logger log = LoggerFactory.getLogger(ExportDistributionJob.class);

	private final UserService userService;
	private final FormService formService;
	private final ResponseService responseService;
	private final I18nResolver i18n;
	private final ObjectiveService objectiveService;


	/**
	 * The package-private constructor stores the services that are passed unchanged to each new
	 * BaseExport.
	 */
	ExportDistributionJob(UserService userService, FormService formService, ResponseService responseService, I18nResolver i18n, ObjectiveService objectiveService) {

		this.userService = userService;
		this.formService = formService;
		this.responseService = responseService;
		this.i18n = i18n;
		this.objectiveService = objectiveService;
	}

	@Override
	public void processJob(JobRunnerRequest request) {

		TimeLogger.logEntry("ExportDistributionJob.processJob");
		log.debug("started exporting data ******************************");
		try{
			Long distId = (Long) request.getJobConfig().getParameters().get("distributionId");
			String loggedInUser = (String) request.getJobConfig().getParameters().get("loggedInUser");
			Distribution distribution = formService.findDistribution(distId);
			BaseExport exporter = new BaseExport(userService, formService, responseService, i18n, objectiveService);
			exporter.export(distribution, loggedInUser);
		}
		catch(Exception e){
			// The exit marker is recorded here too because the throw skips the one after the try;
			// wrapping in RuntimeException lets a checked exception leave processJob, whose
			// signature declares none.
			log.error(e.getMessage(), e);
			TimeLogger.logExit("ExportDistributionJob.processJob");
			throw new RuntimeException(e);
		}
		TimeLogger.logExit("ExportDistributionJob.processJob");
	}
}

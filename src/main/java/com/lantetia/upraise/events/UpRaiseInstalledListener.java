/*
 * Sets the app up each time its plugin is enabled. After registering with the event publisher, the
 * listener watches plugin enable events. When the enabled plugin's key matches its own, it
 * registers the initial setup job runner with the scheduler and schedules that job to run once,
 * five seconds later, on one cluster node. Disposal unregisters both the listener and the runner.
 */
package com.lantetia.upraise.events;

import com.lantetia.upraise.jobs.scheduler.UpraisePluginJobRunner;
import com.lantetia.upraise.jobs.scheduler.jobs.InitialSetupJob;
import com.lantetia.upraise.utils.TimeLogger;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class UpRaiseInstalledListener implements InitializingBean, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(UpRaiseInstalledListener.class);
    private final EventPublisher eventPublisher;
    private final SchedulerService schedulerService;
    private final InitialSetupJob initialSetUpJob;


    public UpRaiseInstalledListener(EventPublisher eventPublisher,SchedulerService schedulerService,InitialSetupJob initialSetUpJob) {
        this.eventPublisher = eventPublisher;
        this.schedulerService = schedulerService;
        this.initialSetUpJob = initialSetUpJob;
    }

    /**
     * Called when the plugin has been enabled.
     */
    @EventListener
    public void onPluginEnabled(PluginEnabledEvent event) {
        TimeLogger.logEntry("UpRaiseInstalledListener.onPluginEnabled");
        String key = event.getPlugin().getKey();
        // Every plugin's enable event arrives here, so other plugins are filtered out by key.
        if (key.equals("lantetia-upraise"))  {
            // The runner is registered before the job is scheduled so that the scheduler has a
            // runner for this key when the job fires.
            registerJobRunners();
            /* Schedule the initial setup job to run once, shortly after the plugin is enabled */
            try {
                JobId jobId = null;
                RunMode runMode = RunMode.RUN_ONCE_PER_CLUSTER;
                JobConfig jobConfig = JobConfig.forJobRunnerKey(UpraisePluginJobRunner.INITIAL_SETUP_JOB)
                        .withSchedule(Schedule.runOnce(new Date(System.currentTimeMillis()+5*1000)))
                        .withRunMode(runMode);
                // A fixed job id means that re-enabling the plugin schedules under the same id
                // again, replacing the earlier job instead of adding another.
                jobId = JobId.of("UpraiseJob for INITIAL_SETUP");
                schedulerService.scheduleJob(jobId, jobConfig);
            } catch (SchedulerServiceException sse) {

                // If scheduling fails the setup job does not run; the error is only logged.
                log.error("Unable to create scheduled job to initialize the app setup", sse);
            }
        }
        TimeLogger.logExit("UpRaiseInstalledListener.onPluginEnabled");
    }

    /**
     * Called when the plugin is being disabled or removed.
     */
    @Override
    public void destroy() throws Exception {
        eventPublisher.unregister(this);
        // The runner key is unregistered on disposal, so a setup job still pending then finds no
        // runner under this key.
        unregisterJobRunners();

    }

    @Override
    public void afterPropertiesSet() throws Exception {
        eventPublisher.register(this);

    }

    private void registerJobRunners() {
        schedulerService.registerJobRunner(UpraisePluginJobRunner.INITIAL_SETUP_JOB, initialSetUpJob);
    }

    private void unregisterJobRunners() {
        schedulerService.unregisterJobRunner(UpraisePluginJobRunner.INITIAL_SETUP_JOB);
    }

}

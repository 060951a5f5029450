/*
 * Starts the plugin's scheduled jobs only after two things have happened: Spring has finished
 * wiring this bean, and the host has reported this plugin as enabled. It removes the job runners
 * when the bean is destroyed. afterPropertiesSet subscribes to events and records the first
 * signal, and onPluginEnabled records the second. Whichever call completes the set runs launch.
 * launch registers each injected runner with the SchedulerService under its UpraisePluginJobRunner
 * key, then asks UpraiseJobScheduler to set up all jobs. A synchronized set of seen events makes
 * sure that, if the two signals race, launch runs only once.
 */
package com.lantetia.upraise.jobs.scheduler.impl;

import com.lantetia.upraise.jobs.scheduler.UpraisePluginJobRunner;
import com.lantetia.upraise.jobs.scheduler.jobs.CloseFormsJob;
import com.lantetia.upraise.jobs.scheduler.jobs.ConfidenceStatusJob;
import com.lantetia.upraise.jobs.scheduler.jobs.DeleteLabelEmailsJob;
import com.lantetia.upraise.jobs.scheduler.jobs.DistributeFormsJob;
import com.lantetia.upraise.jobs.scheduler.jobs.ExportDistributionJob;
import com.lantetia.upraise.jobs.scheduler.jobs.ExportObjectiveJob;
import com.lantetia.upraise.jobs.scheduler.jobs.FormRemindersJob;
import com.lantetia.upraise.jobs.scheduler.jobs.HrmsSynchronizationJob;
import com.lantetia.upraise.jobs.scheduler.jobs.ImportUsersJob;
import com.lantetia.upraise.jobs.scheduler.jobs.IssueObjectivesCacheJob;
import com.lantetia.upraise.jobs.scheduler.jobs.JqlJob;
import com.lantetia.upraise.jobs.scheduler.jobs.ObjectiveCycleJob;
import com.lantetia.upraise.jobs.scheduler.jobs.OkrReminderJob;
import com.lantetia.upraise.jobs.scheduler.jobs.SyncUsersJob;
import com.lantetia.upraise.jobs.scheduler.jobs.UnitDataJob;
import com.lantetia.upraise.jobs.scheduler.jobs.UpdateObjectiveProgressJob;
import com.lantetia.upraise.jobs.scheduler.jobs.WeeklyEmailJob;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.scheduler.SchedulerService;

import java.util.EnumSet;
import java.util.Set;

import javax.annotation.concurrent.GuardedBy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Manage Upraise plugin lifecycle. Handle plugin events remove job runners.
 */
public class UpraiseJobLauncher implements LifecycleAware, InitializingBean, DisposableBean {

    private static final Logger LOG = LoggerFactory.getLogger(UpraiseJobLauncher.class);

    private final CloseFormsJob closeFormsJobRunner;
    private final DistributeFormsJob distributeFormsJob;
    private final ObjectiveCycleJob objectiveCycleJob;
    private final WeeklyEmailJob weeklyEmailJob;
    private final HrmsSynchronizationJob hrmsSynchronizationJob;
    private final EventPublisher eventPublisher;
    private final SchedulerService schedulerService;
    private final UpraiseJobScheduler upraiseJobScheduler;
    private final ExportDistributionJob exportDistributionJob;
    private final UpdateObjectiveProgressJob updateObjectiveProgressJob;
    private final ExportObjectiveJob exportObjectiveJob;
    private final FormRemindersJob formRemindersJob;
    private final OkrReminderJob okrReminderJob;
    private final JqlJob jqlJob;
    private final DeleteLabelEmailsJob deleteLabelEmailsJob;
    private final ImportUsersJob importUsersJob;
    private final SyncUsersJob syncUsersJob;
    private final ConfidenceStatusJob confidenceStatusJob;
    private final UnitDataJob unitDataJob;
    private final IssueObjectivesCacheJob issueObjCacheJob;

    /**
     * Holds the lifecycle events seen so far. It is read and changed only inside the synchronized
     * isLifecycleReady, which is what makes the race-free launch possible.
     */
    @GuardedBy("this")
    private final Set<LifecycleEvent> lifecycleEvents = EnumSet.noneOf(LifecycleEvent.class);

    /**
     * Only stores the dependencies. Nothing is registered or scheduled until both lifecycle events
     * have arrived.
     */
    public UpraiseJobLauncher(CloseFormsJob closeFormsJobRunner, DistributeFormsJob distributeFormsJob, ObjectiveCycleJob objectiveCycleJob,
	    WeeklyEmailJob weeklyEmailJob, EventPublisher eventPublisher, SchedulerService schedulerService, UpraiseJobScheduler upraiseJobScheduler,
	    HrmsSynchronizationJob hrmsSynchronizationJob, ExportDistributionJob exportDistributionJob,
	    UpdateObjectiveProgressJob updateObjectiveProgressJob, ExportObjectiveJob exportObjectiveJob, FormRemindersJob formRemindersJob,
	    OkrReminderJob okrReminderJob, JqlJob jqlJob, DeleteLabelEmailsJob deleteLabelEmailsJob, ImportUsersJob importUsersJob,
	    SyncUsersJob syncUsersJob, ConfidenceStatusJob confidenceStatusJob, UnitDataJob unitDataJob, IssueObjectivesCacheJob issueObjCacheJob) {
	this.closeFormsJobRunner = closeFormsJobRunner;
	this.distributeFormsJob = distributeFormsJob;
	this.objectiveCycleJob = objectiveCycleJob;
	this.weeklyEmailJob = weeklyEmailJob;
	this.hrmsSynchronizationJob = hrmsSynchronizationJob;
	this.eventPublisher = eventPublisher;
	this.schedulerService = schedulerService;
	this.upraiseJobScheduler = upraiseJobScheduler;
	this.exportDistributionJob = exportDistributionJob;
	this.updateObjectiveProgressJob = updateObjectiveProgressJob;
	this.exportObjectiveJob = exportObjectiveJob;
	this.formRemindersJob = formRemindersJob;
	this.okrReminderJob = okrReminderJob;
	this.jqlJob = jqlJob;
	this.deleteLabelEmailsJob = deleteLabelEmailsJob;
	this.importUsersJob = importUsersJob;
	this.syncUsersJob = syncUsersJob;
	this.confidenceStatusJob = confidenceStatusJob;
	this.unitDataJob =unitDataJob;
	this.issueObjCacheJob = issueObjCacheJob;
    }

    /**
     * The listener is subscribed before this event is recorded, so a PluginEnabledEvent that
     * arrives afterwards still reaches onPluginEnabled and can complete the set.
     */
    public void afterPropertiesSet() {
	registerListener();
	onLifecycleEvent(LifecycleEvent.AFTER_PROPERTIES_SET);
    }

    /**
     * The SAL onStart and onStop callbacks are empty; startup is driven only by the two recorded
     * events.
     */
    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @EventListener
    public void onPluginEnabled(PluginEnabledEvent event) {
	// Only the enable event whose plugin key matches this literal counts; enable events for other
	// plugins are ignored.
	if ("lantetia-upraise".equals(event.getPlugin().getKey())) {
	    onLifecycleEvent(LifecycleEvent.PLUGIN_ENABLED);
	}
    }

    /**
     * The listener is unregistered first, so no enable event can start a launch while the runners
     * are being removed.
     */
    public void destroy() throws Exception {
	unregisterListener();
	unregisterJobRunners();
    }

    private void onLifecycleEvent(LifecycleEvent event) {
	LOG.info("onLifecycleEvent: " + event);
	// Only the call whose event completes the set gets true, so launch runs at most once for each
	// instance of this bean.
	if (isLifecycleReady(event)) {
	    // The subscription is dropped before launching, so a later enable event does not reach
	    // this bean and does not relaunch.
	    unregisterListener();
	    try {

		launch();
	    } catch (Exception ex) {
		LOG.error("Unexpected error during launch", ex);
	    }
	}
    }

    private synchronized boolean isLifecycleReady(LifecycleEvent event) {
	// add returns false for an event already seen, so repeats never trigger a launch. Example with
	// two constants: AFTER_PROPERTIES_SET gives add true, size 1 ≠ 2, so false. PLUGIN_ENABLED
	// gives add true, size 2 == 2, so true. A second PLUGIN_ENABLED gives add false, so false.
	return lifecycleEvents.add(event) && lifecycleEvents.size() == LifecycleEvent.values().length;
    }

    private void launch() throws Exception {
	// Order matters here. The runners are registered before setUpAllJobs, so every key the
	// scheduled jobs refer to already has a runner.
	initActiveObjects();
	registerJobRunners();
	upraiseJobScheduler.setUpAllJobs();

    }

    private void registerListener() {
	eventPublisher.register(this);
    }

    private void unregisterListener() {
	eventPublisher.unregister(this);
    }

    /**
     * Pairs each key with its injected runner. A new job needs a key constant in
     * UpraisePluginJobRunner, a field, a constructor parameter, a line here, and a matching line
     * in unregisterJobRunners.
     */
    private void registerJobRunners() {
	schedulerService.registerJobRunner(UpraisePluginJobRunner.CLOSE_FORMS_JOB, closeFormsJobRunner);
	schedulerService.registerJobRunner(UpraisePluginJobRunner.DISTRIBUTE_FORMS_JOB, distributeFormsJob);
	schedulerService.registerJobRunner(UpraisePluginJobRunner.OBJECTIVE_CYCLE_JOB, objectiveCycleJob);
	schedulerService.registerJobRunner(UpraisePluginJobRunner.WEEKLEY_EMAIL_JOB, weeklyEmailJob);
	schedulerService.registerJobRunner(UpraisePluginJobRunner.HRMS_SYNCHRONIZATION_JOB, hrmsSynchronizationJob);
	schedulerService.registerJobRunner(UpraisePluginJobRunner.EXPORT_DISTRIBUTION_JOB, exportDistributionJob);
	schedulerService.registerJobRunner(UpraisePluginJobRunner.UPDATE_OBJECTIVE_PROGRESS_JOB, updateObjectiveProgressJob);
	schedulerService.registerJobRunner(UpraisePluginJobRunner.EXPORT_OBJECTIVE_JOB, exportObjectiveJob);
	schedulerService.registerJobRunner(UpraisePluginJobRunner.FORM_REMINDERS_JOB, formRemindersJob);
	schedulerService.registerJobRunner(UpraisePluginJobRunner.OKR_REMINDER_JOB, okrReminderJob);
	schedulerService.registerJobRunner(UpraisePluginJobRunner.JQL_JOB, jqlJob);
	schedulerService.registerJobRunner(UpraisePluginJobRunner.DELETE_LABEL_EMAILS_JOB, deleteLabelEmailsJob);
	schedulerService.registerJobRunner(UpraisePluginJobRunner.IMPORT_USERS_JOB, importUsersJob);
	schedulerService.registerJobRunner(UpraisePluginJobRunner.SYNC_USERS_JOB, syncUsersJob);
	schedulerService.registerJobRunner(UpraisePluginJobRunner.CONFIDENCE_STATUS_JOB, confidenceStatusJob);
	schedulerService.registerJobRunner(UpraisePluginJobRunner.UNIT_DATA_JOB, unitDataJob);
	schedulerService.registerJobRunner(UpraisePluginJobRunner.ISSUE_OBJ_CACHE_JOB, issueObjCacheJob);

    }

    /**
     * Mirrors registerJobRunners key for key, so every runner registered at launch is removed on
     * destroy.
     */
    private void unregisterJobRunners() {
	schedulerService.unregisterJobRunner(UpraisePluginJobRunner.CLOSE_FORMS_JOB);
	schedulerService.unregisterJobRunner(UpraisePluginJobRunner.DISTRIBUTE_FORMS_JOB);
	schedulerService.unregisterJobRunner(UpraisePluginJobRunner.OBJECTIVE_CYCLE_JOB);
	schedulerService.unregisterJobRunner(UpraisePluginJobRunner.WEEKLEY_EMAIL_JOB);
	schedulerService.unregisterJobRunner(UpraisePluginJobRunner.HRMS_SYNCHRONIZATION_JOB);
	schedulerService.unregisterJobRunner(UpraisePluginJobRunner.EXPORT_DISTRIBUTION_JOB);
	schedulerService.unregisterJobRunner(UpraisePluginJobRunner.UPDATE_OBJECTIVE_PROGRESS_JOB);
	schedulerService.unregisterJobRunner(UpraisePluginJobRunner.EXPORT_OBJECTIVE_JOB);
	schedulerService.unregisterJobRunner(UpraisePluginJobRunner.FORM_REMINDERS_JOB);
	schedulerService.unregisterJobRunner(UpraisePluginJobRunner.OKR_REMINDER_JOB);
	schedulerService.unregisterJobRunner(UpraisePluginJobRunner.JQL_JOB);
	schedulerService.unregisterJobRunner(UpraisePluginJobRunner.DELETE_LABEL_EMAILS_JOB);
	schedulerService.unregisterJobRunner(UpraisePluginJobRunner.IMPORT_USERS_JOB);
	schedulerService.unregisterJobRunner(UpraisePluginJobRunner.SYNC_USERS_JOB);
	schedulerService.unregisterJobRunner(UpraisePluginJobRunner.CONFIDENCE_STATUS_JOB);
	schedulerService.unregisterJobRunner(UpraisePluginJobRunner.UNIT_DATA_JOB);
	schedulerService.unregisterJobRunner(UpraisePluginJobRunner.ISSUE_OBJ_CACHE_JOB);
    }

    /**
     * Empty. launch calls it first, before any runner is registered.
     */
    private void initActiveObjects() {
    }

    /**
     * The number of constants is the launch threshold in isLifecycleReady. Adding a constant makes
     * launch wait for that event as well.
     */
    enum LifecycleEvent {
	AFTER_PROPERTIES_SET, PLUGIN_ENABLED,
    }
}

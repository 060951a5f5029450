/*
 * Builds the list of background jobs the plugin needs and hands each one to the schedule manager.
 * Each job record is looked up by a fixed name, or by a name that embeds a distribution id and
 * reminder day, and created only when the lookup returns null. The record is then tagged with a
 * runner key that picks its scheduling path. createAllJob collects these records, and setUpAllJobs
 * schedules them in list order. The JQL job uses a cron expression from settings, the
 * issue-objective cache job has its own schedule, and every other job uses a 24-hour interval.
 */
package com.lantetia.upraise.jobs.scheduler.impl;

import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.exception.UpraiseJobException;
import com.lantetia.upraise.jobs.scheduler.UpraisePluginJobRunner;
import com.lantetia.upraise.jobs.scheduler.UpraisePluginScheduleManager;
import com.lantetia.upraise.models.form.Distribution;
import com.lantetia.upraise.models.scheduler.UpraiseJob;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.common.UpraiseJobService;
import com.lantetia.upraise.services.tx.form.FormService;
import com.lantetia.upraise.utils.DateFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class UpraiseJobScheduler {

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; this is the default repeat interval for jobs
     * that are neither cron-driven nor the cache job.
     */
    private static final long interval = (24 * 60 * 60 * 1000L);

    private final UpraisePluginScheduleManager upraisePluginScheduleManager;
    private final UpraiseJobService upraiseJobService;
    private final FormService formService;
    private final SettingsService settingsService;

    /**
     * The constructor is package-private, so instances are built from within this package; it only
     * stores the collaborators.
     */
    UpraiseJobScheduler(
        final UpraisePluginScheduleManager upraisePluginScheduleManager,
        final UpraiseJobService upraiseJobService,
        final FormService formService,
        final SettingsService settingsService
    ) {
        this.upraisePluginScheduleManager = upraisePluginScheduleManager;
        this.upraiseJobService = upraiseJobService;
        this.formService = formService;
        this.settingsService = settingsService;
    }

    /**
     * This interval overload forwards to the manager, which may replace the interval (for example
     * with 0 for distribution jobs) depending on the job's runner key and distribution.
     */
    private void createOrUpdateSchedule(final UpraiseJob upraiseJob, final long intervalInMillis) throws UpraiseJobException {
        upraisePluginScheduleManager.createUpraiseJobSchedule(upraiseJob, intervalInMillis);
    }

    /**
     * This cron overload forwards to the manager, which schedules purely by the cron expression
     * with no computed first-run time.
     */
    private void createOrUpdateSchedule(final UpraiseJob upraiseJob, final String cronExpression) throws UpraiseJobException {
        upraisePluginScheduleManager.createUpraiseJobSchedule(upraiseJob, cronExpression);
    }

    /**
     * createAllJob runs first, so job records are found or created before any schedule is
     * registered; scheduling then happens in that list's order.
     */
    public void setUpAllJobs() {
        for (UpraiseJob upraiseJob : createAllJob()) {
            try {
                // The comparison is constant-first, so a job with a null runner key falls through
                // to the interval branch instead of throwing.
                if (UpraisePluginJobRunner.JQL_JOB.equals(upraiseJob.getJobRunnerKey())) {
                    String cronExp = settingsService.get("KR_PROG_CRON_EXPRESSION");
                    // A blank or missing setting falls back to a seven-field cron expression that
                    // fires every six hours starting at midnight.
                    cronExp = StringUtils.isBlank(cronExp) ? "0 0 0/6 ? * * *" : cronExp;
                    createOrUpdateSchedule(upraiseJob, cronExp);
                } else if (UpraisePluginJobRunner.ISSUE_OBJ_CACHE_JOB.equals(upraiseJob.getJobRunnerKey())){
                    upraisePluginScheduleManager.createIssueObjectiveCacheJobSchedule(upraiseJob);
                } else {                    
                    // A distribution job passes the one-day interval here, but the manager resets
                    // it to 0 because the job carries a distribution.
                    createOrUpdateSchedule(upraiseJob, interval);
                }
            } catch (UpraiseJobException e) {
                // The first scheduling failure leaves the loop as an unchecked exception, so jobs
                // later in the list are not scheduled.
                throw new RuntimeException("Unable to initialize example", e);
            }
        }
    }

    /**
     * This method shows the find-or-create pattern the singleton jobs share: look up by a fixed
     * name, create only on null, then set the runner key on the returned object.
     */
    public UpraiseJob createCloseFormsJob() {
        UpraiseJob upraiseJob =  upraiseJobService.findByName("closeFormsJob");
        if (upraiseJob == null)
            upraiseJob = upraiseJobService.create("closeFormsJob");
        upraiseJob.setJobRunnerKey(UpraisePluginJobRunner.CLOSE_FORMS_JOB);
        return upraiseJob;
    }

    /**
     * This creates one job per scheduled distribution, named "distributeFormsJob:" plus the
     * distribution id. A null or empty result from the form service yields an empty list.
     */
    public List<UpraiseJob> createDistributeFormsJob() {
        List<UpraiseJob> distributeFormjobs = new ArrayList<>();
        List<Distribution> dist = formService.findScheduledDistributions();
        if (dist != null && dist.size() > 0) {
            for (Distribution d : dist) {
                UpraiseJob upraiseJob =  upraiseJobService.findByName("distributeFormsJob:"+d.getId());
                if (upraiseJob == null)
                    upraiseJob = upraiseJobService.create("distributeFormsJob:"+d.getId());
                upraiseJob.setJobRunnerKey(UpraisePluginJobRunner.DISTRIBUTE_FORMS_JOB);
                // Attaching the distribution makes the manager use its scheduled date as the first
                // run and schedule it once rather than repeatedly.
                upraiseJob.setDistribution(d);
                distributeFormjobs.add(upraiseJob);
            }
        }
        return distributeFormjobs;
    }

    public List<UpraiseJob> createFormRemindersJob() {
        List<UpraiseJob> formReminderjobs = new ArrayList<>();
        List<Distribution> dist = formService.findActiveAndScheduledDistributions();
        // The current time is captured once, so every reminder is compared against the same
        // instant.
        Date today = new Date();
        if (dist != null && dist.size() > 0) {
            for (Distribution d : dist) {
                for (Date dt : d.getReminders()) {
                    // Only reminders strictly after now get a job; past reminders, and a reminder
                    // exactly at now, are skipped.
                    if (dt.after(today)) {
                        // The name is day-granular. For example, distribution 42 gives
                        // "formRemindersJob:42:" followed by the ddMMyyyy text of the reminder
                        // date.
                        String str = DateFormatter.formatWithoutTz(dt, "ddMMyyyy");
                        UpraiseJob upraiseReminderJob = upraiseJobService.findByName("formRemindersJob:" + d.getId() + ":" + str);
                        if (upraiseReminderJob == null) upraiseReminderJob = upraiseJobService.create("formRemindersJob:" + d.getId() + ":" + str);
                        // A new Distribution carrying only the id and this single reminder is
                        // attached. The manager reads getReminder from it to place the run at
                        // 07:00 on that day.
                        Distribution distribution = new Distribution();
                        distribution.setId(d.getId());
                        distribution.setReminder(dt);
                        upraiseReminderJob.setJobRunnerKey(UpraisePluginJobRunner.FORM_REMINDERS_JOB);
                        upraiseReminderJob.setDistribution(distribution);
                        formReminderjobs.add(upraiseReminderJob);
                    }
                }
            }
        }
        return formReminderjobs;
    }

    public UpraiseJob createObjectiveCycleJob() {
        UpraiseJob upraiseJob =  upraiseJobService.findByName("objectiveCycleJob");
        if (upraiseJob == null)
            upraiseJob = upraiseJobService.create("objectiveCycleJob");
        upraiseJob.setJobRunnerKey(UpraisePluginJobRunner.OBJECTIVE_CYCLE_JOB);
        return upraiseJob;
    }

    public UpraiseJob createWeeklyEmailJob() {
        UpraiseJob upraiseJob =  upraiseJobService.findByName("weeklyEmailJob");
        if (upraiseJob == null)
            upraiseJob = upraiseJobService.create("weeklyEmailJob");
        upraiseJob.setJobRunnerKey(UpraisePluginJobRunner.WEEKLEY_EMAIL_JOB);
        return upraiseJob;
    }

    public UpraiseJob createExportDistributionJob() {
        UpraiseJob upraiseJob =  upraiseJobService.findByName("exportDistributionJob");
        if (upraiseJob == null)
            upraiseJob = upraiseJobService.create("exportDistributionJob");
        upraiseJob.setJobRunnerKey(UpraisePluginJobRunner.EXPORT_DISTRIBUTION_JOB);
        return upraiseJob;
    }

    public UpraiseJob createHrmsSynchronizationJob() {
        UpraiseJob upraiseJob =  upraiseJobService.findByName("hrmsSynchronizationJob");
        if (upraiseJob == null)
            upraiseJob = upraiseJobService.create("hrmsSynchronizationJob");
        upraiseJob.setJobRunnerKey(UpraisePluginJobRunner.HRMS_SYNCHRONIZATION_JOB);
        // The periodic type makes the manager move the first run from just after midnight to 23:00
        // of the next day.
        upraiseJob.setType(Constants.HRMS_EVENT_PERIODIC);
        return upraiseJob;
    }

    public UpraiseJob createExportObjectiveJob() {
        UpraiseJob upraiseJob =  upraiseJobService.findByName("exportObjectiveJob");
        if (upraiseJob == null)
            upraiseJob = upraiseJobService.create("exportObjectiveJob");
        upraiseJob.setJobRunnerKey(UpraisePluginJobRunner.EXPORT_OBJECTIVE_JOB);
        return upraiseJob;
    }

    public UpraiseJob createDailyOkrReminderJob() {
        UpraiseJob upraiseJob =  upraiseJobService.findByName("okrReminderJob");
        if (upraiseJob == null)
            upraiseJob = upraiseJobService.create("okrReminderJob");
        upraiseJob.setJobRunnerKey(UpraisePluginJobRunner.OKR_REMINDER_JOB);
        return upraiseJob;
    }

    public UpraiseJob createJqlJob() {
        UpraiseJob upraiseJob =  upraiseJobService.findByName("jqlJob");
        if (upraiseJob == null)
            upraiseJob = upraiseJobService.create("jqlJob");
        upraiseJob.setJobRunnerKey(UpraisePluginJobRunner.JQL_JOB);
        // The type travels as the "type" job parameter in the cron-scheduled path.
        upraiseJob.setType(Constants.JOB_FREQUENCY_CHANGE_EVENT_TYPE);
        return upraiseJob;
    }

    public UpraiseJob createIssueObjectivesCacheJob() {
        UpraiseJob upraiseJob =  upraiseJobService.findByName("issueObjectivesJob");
        if (upraiseJob == null)
            upraiseJob = upraiseJobService.create("issueObjectivesJob");
        // setUpAllJobs sends this runner key to the manager's separate cache schedule instead of
        // the interval or cron path.
        upraiseJob.setJobRunnerKey(UpraisePluginJobRunner.ISSUE_OBJ_CACHE_JOB);
        return upraiseJob;
    }

    /**
     * List order is also scheduling order in setUpAllJobs. Distribution and reminder jobs can add
     * zero or more entries, so the list size varies.
     */
    public List<UpraiseJob> createAllJob() {
        List<UpraiseJob> jobs = new ArrayList<>();
        jobs.add(createCloseFormsJob());
        jobs.addAll(createDistributeFormsJob());
        jobs.add(createObjectiveCycleJob());
        jobs.add(createWeeklyEmailJob());
        jobs.add(createHrmsSynchronizationJob());
        jobs.addAll(createFormRemindersJob());
        jobs.add(createDailyOkrReminderJob());
        jobs.add(createJqlJob());
        jobs.add(createIssueObjectivesCacheJob());
        return jobs;
    }
}

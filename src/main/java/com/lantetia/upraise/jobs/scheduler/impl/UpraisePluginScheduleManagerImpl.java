/*
 * Turns UpraiseJob records into Atlassian scheduler configurations, registers them, and removes
 * them again. The interval entry point computes a first-run time and a parameter map, both chosen
 * by the job's runner key and attached distribution. Later key checks override earlier ones, so
 * the order of those blocks matters. The cron entry point and the issue-objective cache entry
 * point build simpler configurations. Every scheduled job id comes from the record's id with a
 * fixed prefix, which is how deleteUpraiseJobSchedule finds the same job again by id.
 */
package com.lantetia.upraise.jobs.scheduler.impl;

import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.exception.UpraiseJobException;
import com.lantetia.upraise.jobs.scheduler.UpraisePluginJobRunner;
import com.lantetia.upraise.jobs.scheduler.UpraisePluginScheduleManager;
import com.lantetia.upraise.models.scheduler.UpraiseJob;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Random;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpraisePluginScheduleManagerImpl implements UpraisePluginScheduleManager {
    private static final Logger LOG = LoggerFactory.getLogger(UpraisePluginScheduleManagerImpl.class);

    /**
     * One shared Random supplies the jitter for all schedules built here.
     */
    private static final Random RANDOM = new Random();
    /**
     * The minimum delay, in ms, added to every computed first run: 15 seconds.
     */
    private static final int MIN_DELAY = 15000;
    private static final int MAX_JITTER = 10000; // 10 seconds
    /**
     * Job ids take the form prefix + id; for example, id 7 gives "UpraiseJob for id=7".
     */
    private static final String JOB_ID_PREFIX = "UpraiseJob for id=";

    private final SchedulerService schedulerService;
    private final JiraAuthenticationContext jiraAuthContext;

    public UpraisePluginScheduleManagerImpl(SchedulerService schedulerService, JiraAuthenticationContext jiraAuthContext) {
        this.schedulerService = schedulerService;
        this.jiraAuthContext = jiraAuthContext;
    }

    /**
     * Create or update the JIRA schedule for an upraise job.
     *
     * @param upraiseJob The upraise job
     * @throws UpraiseJobException If unable to create the schedule
     */
    @Override
    public void createUpraiseJobSchedule(@Nonnull final UpraiseJob upraiseJob, long intervalInMillis) throws UpraiseJobException {
        // By default the first run is just after midnight of the next day
        Calendar currentCal = Calendar.getInstance();
        // These steps move the calendar to tomorrow at 00:00:01.000 local time, the baseline that
        // the later blocks adjust.
        currentCal.add(Calendar.DAY_OF_MONTH, 1);
        currentCal.set(Calendar.HOUR_OF_DAY, 0);
        currentCal.set(Calendar.MINUTE, 0);
        currentCal.set(Calendar.SECOND, 1);
        currentCal.set(Calendar.MILLISECOND, 0);

        // A periodic HRMS sync keeps tomorrow's date but moves to 23:00:01.
        if (UpraisePluginJobRunner.HRMS_SYNCHRONIZATION_JOB.equals(upraiseJob.getJobRunnerKey()) && upraiseJob.getType() == Constants.HRMS_EVENT_PERIODIC) {
            currentCal.set(Calendar.HOUR_OF_DAY, 23);
        }

        // Random jitter spreads out the start times of the jobs
        final int jitter = RANDOM.nextInt(MAX_JITTER);
        // For example, jitter 4000 gives 00:00:01 + 15 s + 4 s, which is 00:00:20 tomorrow.
        Date firstRun = new Date(currentCal.getTimeInMillis() + MIN_DELAY + jitter);

        // This stays 0 when the job has no distribution; it is sent as "distributionId" only in
        // the default parameter map.
        Long distributionId = 0L;
        if (upraiseJob.getDistribution() != null) {
            if (upraiseJob.getDistribution().getScheduled() != null) {
                // A distribution's scheduled date is used exactly as stored, with no delay or
                // jitter. Without one, the job starts 15–25 s from now.
                firstRun = upraiseJob.getDistribution().getScheduled();
            } else {
                firstRun = new Date(System.currentTimeMillis() + MIN_DELAY + jitter);
            }
            distributionId = upraiseJob.getDistribution().getId();
            // An interval of 0 makes a distribution job a single run instead of a repeating one.
            intervalInMillis = 0;
        }

        // This runs after the distribution block and overrides its first run. The calendar is
        // reset to the reminder date at 07:00:00, plus 15 s, jitter and another 10 s. For example,
        // jitter 3000 gives 07:00:28.
        if (upraiseJob.getDistribution() != null && UpraisePluginJobRunner.FORM_REMINDERS_JOB.equals(upraiseJob.getJobRunnerKey())) {
            currentCal.setTime(upraiseJob.getDistribution().getReminder());
            currentCal.set(Calendar.HOUR_OF_DAY, 7);
            currentCal.set(Calendar.MINUTE, 0);
            currentCal.set(Calendar.SECOND, 0);
            currentCal.set(Calendar.MILLISECOND, 0);
            firstRun = new Date(currentCal.getTimeInMillis() + MIN_DELAY + jitter + MAX_JITTER);
            distributionId = upraiseJob.getDistribution().getId();
            intervalInMillis = 0;
        }

        // The calendar still holds tomorrow's date here, so the OKR reminder first runs at 07:00
        // tomorrow plus 25–35 s and keeps the passed interval.
        if (UpraisePluginJobRunner.OKR_REMINDER_JOB.equals(upraiseJob.getJobRunnerKey())) {
            currentCal.set(Calendar.HOUR_OF_DAY, 7);
            currentCal.set(Calendar.MINUTE, 0);
            currentCal.set(Calendar.SECOND, 0);
            currentCal.set(Calendar.MILLISECOND, 0);
            firstRun = new Date(currentCal.getTimeInMillis() + MIN_DELAY + jitter + MAX_JITTER);
        }

        // These defaults are read only by the delete-label parameter map.
        ArrayList<Long> idList = null;
        String label = "";
        int type = 0;

        // The delete-label job runs once, 25–35 s from now, and copies its id list, label and type
        // from the record for the parameter map.
        if (UpraisePluginJobRunner.DELETE_LABEL_EMAILS_JOB.equals(upraiseJob.getJobRunnerKey())) {
            firstRun = new Date(System.currentTimeMillis() + MIN_DELAY + jitter + MAX_JITTER);
            idList = upraiseJob.getIdList();
            label = upraiseJob.getInfoString();
            type = upraiseJob.getType();
            intervalInMillis = 0;
        }

        // These keys start 25–35 s from now but keep whatever interval is in effect at this point,
        // so they repeat unless an earlier block set it to 0.
        if (UpraisePluginJobRunner.UPDATE_OBJECTIVE_PROGRESS_JOB.equals(upraiseJob.getJobRunnerKey())
                || UpraisePluginJobRunner.CONFIDENCE_STATUS_JOB.equals(upraiseJob.getJobRunnerKey())
                || (UpraisePluginJobRunner.HRMS_SYNCHRONIZATION_JOB.equals(upraiseJob.getJobRunnerKey()) && upraiseJob.getType() == Constants.HRMS_EVENT_MANUAL)
                || UpraisePluginJobRunner.EXPORT_OBJECTIVE_JOB.equals(upraiseJob.getJobRunnerKey())
                || UpraisePluginJobRunner.IMPORT_USERS_JOB.equals(upraiseJob.getJobRunnerKey())
                || UpraisePluginJobRunner.SYNC_USERS_JOB.equals(upraiseJob.getJobRunnerKey())
                || UpraisePluginJobRunner.JQL_JOB.equals(upraiseJob.getJobRunnerKey())
                || UpraisePluginJobRunner.UNIT_DATA_JOB.equals(upraiseJob.getJobRunnerKey())
        ) {
            firstRun = new Date(System.currentTimeMillis() + MIN_DELAY + jitter + MAX_JITTER);
        }

        // A blank info string becomes "" so the parameter value is never null.
        String csvString = StringUtils.isNotBlank(upraiseJob.getInfoString()) ? upraiseJob.getInfoString(): "";

        final ApplicationUser user = jiraAuthContext.getLoggedInUser();
        // With no logged-in user the parameter is "System"; the cron overload uses "" in the same
        // case.
        final String loggedInUser = user != null ? user.getKey() : "System";
        final Map<String, Serializable> parameters;
        // ImmutableMap.of rejects null values, so every value placed in these maps must be
        // non-null when this code runs.
        if (UpraisePluginJobRunner.DELETE_LABEL_EMAILS_JOB.equals(upraiseJob.getJobRunnerKey())) {
            parameters = ImmutableMap.of(
                    "upraiseJobId", upraiseJob.getId(),
                    "loggedInUser", loggedInUser,
                    "idList", idList,
                    "label", label,
                    "type", type
            );
        } else if (UpraisePluginJobRunner.UPDATE_OBJECTIVE_PROGRESS_JOB.equals(upraiseJob.getJobRunnerKey())
                || UpraisePluginJobRunner.JQL_JOB.equals(upraiseJob.getJobRunnerKey())
                || UpraisePluginJobRunner.UNIT_DATA_JOB.equals(upraiseJob.getJobRunnerKey())
                || UpraisePluginJobRunner.CONFIDENCE_STATUS_JOB.equals(upraiseJob.getJobRunnerKey())) {
            // Progress, JQL, unit-data and confidence jobs carry the job's type and entity id
            // instead of a distribution.
            parameters = ImmutableMap.of(
                    "upraiseJobId", upraiseJob.getId(),
                    "loggedInUser", loggedInUser,
                    "type", upraiseJob.getType(),
                    "entityId", Long.valueOf(upraiseJob.getEntityId())
            );
        } else if (UpraisePluginJobRunner.HRMS_SYNCHRONIZATION_JOB.equals(upraiseJob.getJobRunnerKey())) {
            // The HRMS map passes the info string as "inputFileName", or "" when it is blank.
            parameters = ImmutableMap.of(
                "upraiseJobId", upraiseJob.getId(),
                "loggedInUser", loggedInUser,
                "type", upraiseJob.getType(),
                "inputFileName", StringUtils.isNotBlank(upraiseJob.getInfoString())? upraiseJob.getInfoString(): ""
            );
        } else {
            // All remaining keys, including close-forms, distribution and reminder jobs, get the
            // distribution id and CSV string.
            parameters = ImmutableMap.of(
                    "upraiseJobId",  upraiseJob.getId(),
                    "distributionId", distributionId,
                    "loggedInUser", loggedInUser,
                    "csvString", csvString
            );
        }

        // RUN_ONCE_PER_CLUSTER means a single node in a cluster executes each firing.
        final RunMode runMode = RunMode.RUN_ONCE_PER_CLUSTER;
        final JobConfig jobConfig = JobConfig.forJobRunnerKey(upraiseJob.getJobRunnerKey())
                .withSchedule(Schedule.forInterval(intervalInMillis, firstRun)).withRunMode(runMode).withParameters(parameters);
        try {
            final JobId jobId = toJobId(upraiseJob);
            // The id depends only on the record id, so scheduling the same record again addresses
            // the same scheduler job. Scheduler failures are rethrown as UpraiseJobException
            // naming the job.
            schedulerService.scheduleJob(jobId, jobConfig);
            LOG.info("Successfully scheduled jobId=" + jobId);
        } catch (SchedulerServiceException sse) {
            throw new UpraiseJobException("Unable to create schedule for upraise job '" + upraiseJob.getName() + '\'', sse);
        }
    }

    @Override
    public void createUpraiseJobSchedule(@Nonnull UpraiseJob upraiseJob, String cronExpression) throws UpraiseJobException {
        final ApplicationUser user = jiraAuthContext.getLoggedInUser();
        final String loggedInUser = user != null ? user.getKey() : "";
        final Map<String, Serializable> parameters = ImmutableMap.of("upraiseJobId",  upraiseJob.getId(),
        "loggedInUser", loggedInUser,
        "type", upraiseJob.getType()
        );

        final RunMode runMode = RunMode.RUN_ONCE_PER_CLUSTER;
        final JobConfig jobConfig = JobConfig.forJobRunnerKey(upraiseJob.getJobRunnerKey())
            .withSchedule(Schedule.forCronExpression(cronExpression)).withRunMode(runMode).withParameters(parameters);
        try {
            final JobId jobId = toJobId(upraiseJob);
            schedulerService.scheduleJob(jobId, jobConfig);
            LOG.info("Successfully scheduled jobId=" + jobId);
        } catch (SchedulerServiceException sse) {
            throw new UpraiseJobException("Unable to create schedule for upraise job '" + upraiseJob.getName() + '\'', sse);
        }
    }
    
    @Override
    public void createIssueObjectiveCacheJobSchedule(@Nonnull UpraiseJob upraiseJob) throws UpraiseJobException {
        final Map<String, Serializable> parameters = ImmutableMap.of("upraiseJobId",  upraiseJob.getId());

        // RUN_LOCALLY makes each node run this job itself instead of one node for the whole
        // cluster.
        final RunMode runMode = RunMode.RUN_LOCALLY;
        final long interval = 3 * 60 * 60 * 1000L;
        final JobConfig jobConfig = JobConfig.forJobRunnerKey(upraiseJob.getJobRunnerKey())
                .withSchedule(Schedule.forInterval(interval, null)).withRunMode(runMode).withParameters(parameters);
        try {
            final JobId jobId = toJobId(upraiseJob);
            schedulerService.scheduleJob(jobId, jobConfig);
            LOG.info("Successfully scheduled jobId=" + jobId);
        } catch (SchedulerServiceException sse) {
            throw new UpraiseJobException("Unable to create schedule for upraise job '" + upraiseJob.getName() + '\'', sse);
        }
    }

    /**
     * Delete the schedule associated with upraise job.
     *
     * @param upraiseJobId The upraiseJob Id whose schedule is to be deleted
     * @throws UpraiseJobException If unable to delete the schedule
     */
    @Override
    public void deleteUpraiseJobSchedule(final int upraiseJobId) throws UpraiseJobException {
        // If no job is registered under this id, getJobDetails gives null and nothing is
        // unscheduled.
        final JobId id = toJobId(upraiseJobId);
        final JobDetails jobDetails = schedulerService.getJobDetails(id);
        if (jobDetails != null) {
            deleteSchedule(jobDetails);
        }
    }

    /**
     * The log line is written before unscheduleJob is called.
     */
    private void deleteSchedule(@Nonnull JobDetails jobDetails) throws UpraiseJobException {
        LOG.info("deleted scheduled job for id=" + jobDetails.getJobId().toString());
        schedulerService.unscheduleJob(jobDetails.getJobId());
    }

    /**
     * The Long id is narrowed with intValue, so both overloads produce the same id string for ids
     * within int range.
     */
    public static JobId toJobId(final UpraiseJob upraiseJob) {
        return toJobId(upraiseJob.getId().intValue());
    }

    /**
     * The int overload is package-visible so callers holding only a numeric id, such as
     * deleteUpraiseJobSchedule, can rebuild the same JobId.
     */
    static JobId toJobId(final int upraiseJobId) {
        return JobId.of(JOB_ID_PREFIX + upraiseJobId);
    }
}

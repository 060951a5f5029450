/*
 * Checks, against the running test host, what the host's scheduler holds once the plugin is up.
 * The `scheduled` helper looks up the UpraiseJob row by name and turns it into the scheduler's
 * JobId with the plugin's own `toJobId`. It then requires the job to exist with a registered
 * runner. `assertDaily` builds on that to check the runner key, a one-day interval, the first-run
 * hour and second window, and a once-per-cluster run mode. Another test probes every public
 * JobRunnerKey field with a throwaway job. A third runs the unit data job directly and restores
 * the setting it changes.
 */
package com.lantetia.upraise.platform;

import static com.lantetia.upraise.platform.PlatformTestSupport.settings;
import static com.lantetia.upraise.testsupport.TestHost.restoreSettings;
import static com.lantetia.upraise.testsupport.TestHost.saveSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lantetia.upraise.jobs.scheduler.UpraisePluginJobRunner;
import com.lantetia.upraise.jobs.scheduler.impl.UpraisePluginScheduleManagerImpl;
import com.lantetia.upraise.models.scheduler.UpraiseJob;
import com.lantetia.upraise.services.tx.common.UpraiseJobService;
import com.lantetia.upraise.testsupport.TestHost;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * What UpraiseJobLauncher and UpraiseJobScheduler leave in the host's scheduler once the plugin is enabled:
 * every job runner registered, the recurring jobs with their schedules, and a run-once job that runs.
 */
public class JobSchedulingTest {

    /**
     * One day is 86,400,000 ms; the long literal keeps the product and the comparisons against
     * epoch millis in long arithmetic.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private static SchedulerService scheduler() {
        return TestHost.component(SchedulerService.class);
    }

    /** The job the plugin scheduled for its UpraiseJob row of that name. */
    private static JobDetails scheduled(String name) {
        // Each lookup fails with a message instead of returning null, so callers can dereference
        // the result without checks.
        UpraiseJob job = TestHost.component(UpraiseJobService.class).findByName(name);
        assertNotNull(name + " has no UpraiseJob row", job);
        JobDetails details = scheduler().getJobDetails(UpraisePluginScheduleManagerImpl.toJobId(job));
        assertNotNull(name + " is not scheduled", details);
        // isRunnable is false when no runner is registered for the job's key, so this also proves
        // the runner was registered, not just the schedule.
        assertTrue(name + " has no runner", details.isRunnable());
        return details;
    }

    /** The config the host's scheduler hands the runner (its job is the request it runs the runner with). */
    private static JobConfig config(JobDetails details) {
        // Relies on the host's JobDetails object also being the JobRunnerRequest it runs the
        // runner with; any other implementation makes this cast throw ClassCastException.
        return ((JobRunnerRequest) details).getJobConfig();
    }

    /** A daily job whose first run is the given hour of a coming day, plus 15 to 35 seconds of delay and jitter. */
    private static void assertDaily(String name, JobRunnerKey runner, int hour, int minSeconds, int maxSeconds) {
        JobDetails details = scheduled(name);
        assertEquals(runner, config(details).getJobRunnerKey());
        assertEquals(Schedule.Type.INTERVAL, details.getSchedule().getType());
        assertEquals(DAY, details.getSchedule().getIntervalScheduleInfo().getIntervalInMillis());
        Date first = details.getSchedule().getIntervalScheduleInfo().getFirstRunTime();
        // Rejects a first run more than a day before now, such as an epoch or stale date, before
        // its hour is looked at.
        assertTrue(name + " first runs at " + first, first.getTime() > System.currentTimeMillis() - DAY);
        Calendar cal = Calendar.getInstance();
        cal.setTime(first);
        // Calendar.getInstance uses the JVM's default time zone, so the hour is local time; for
        // example 00:00:21 passes for hour 0, minute 0, seconds 16 to 26.
        assertEquals(name + " first runs at " + first, hour, cal.get(Calendar.HOUR_OF_DAY));
        assertEquals(name + " first runs at " + first, 0, cal.get(Calendar.MINUTE));
        int seconds = cal.get(Calendar.SECOND);
        assertTrue(name + " first runs at " + first, seconds >= minSeconds && seconds <= maxSeconds);
        assertEquals(RunMode.RUN_ONCE_PER_CLUSTER, config(details).getRunMode());
    }

    @Test
    public void recurringJobsAreScheduledAtEnable() throws Exception {
        // Obtains the test host before any lookup; every assertion below reads jobs the plugin
        // scheduled when it was enabled.
        TestHost.host();
        assertDaily("closeFormsJob", UpraisePluginJobRunner.CLOSE_FORMS_JOB, 0, 16, 26);
        assertDaily("objectiveCycleJob", UpraisePluginJobRunner.OBJECTIVE_CYCLE_JOB, 0, 16, 26);
        assertDaily("weeklyEmailJob", UpraisePluginJobRunner.WEEKLEY_EMAIL_JOB, 0, 16, 26);
        assertDaily("hrmsSynchronizationJob", UpraisePluginJobRunner.HRMS_SYNCHRONIZATION_JOB, 23, 16, 26);
        // The expected 1 is boxed to Integer, so the stored parameter must be an Integer; a Long
        // 1L would not be equal.
        assertEquals(1, config(scheduled("hrmsSynchronizationJob")).getParameters().get("type"));
        assertDaily("okrReminderJob", UpraisePluginJobRunner.OKR_REMINDER_JOB, 7, 25, 35);

        JobDetails jql = scheduled("jqlJob");
        assertEquals(Schedule.Type.CRON_EXPRESSION, jql.getSchedule().getType());
        // The expected cron is the KR_PROG_CRON_EXPRESSION setting when it is non-blank, else the
        // every-six-hours default; a setting of "  " also falls back to the default.
        String cron = settings().get("KR_PROG_CRON_EXPRESSION");
        assertEquals(cron == null || cron.trim().isEmpty() ? "0 0 0/6 ? * * *" : cron,
                jql.getSchedule().getCronScheduleInfo().getCronExpression());
        assertEquals(2, config(jql).getParameters().get("type"));

        JobDetails cache = scheduled("issueObjectivesJob");
        assertEquals(Schedule.Type.INTERVAL, cache.getSchedule().getType());
        // Three hours is 10,800,000 ms; unlike the daily jobs, this one runs locally on each node
        // rather than once per cluster.
        assertEquals(3 * 60 * 60 * 1000L, cache.getSchedule().getIntervalScheduleInfo().getIntervalInMillis());
        assertEquals(RunMode.RUN_LOCALLY, config(cache).getRunMode());
    }

    /** All 17 runners of UpraisePluginJobRunner, and the initial setup's, are registered with the scheduler. */
    @Test
    public void everyJobRunnerIsRegistered() throws Exception {
        TestHost.host();
        int runners = 0;
        // getFields returns only public fields, and only those typed exactly JobRunnerKey count;
        // `field.get(null)` requires them to be static.
        for (Field field : UpraisePluginJobRunner.class.getFields()) {
            if (field.getType() == JobRunnerKey.class) {
                JobRunnerKey key = (JobRunnerKey) field.get(null);
                // The nanoTime suffix gives each probe a fresh id, so a probe left over from an
                // earlier run cannot clash with it.
                JobId probe = JobId.of("runner probe " + field.getName() + " " + System.nanoTime());
                // A run-once a day ahead keeps the probe from firing during the test; only its
                // registration matters.
                scheduler().scheduleJob(probe, JobConfig.forJobRunnerKey(key)
                        .withSchedule(Schedule.runOnce(new Date(System.currentTimeMillis() + DAY))));
                try {
                    assertTrue(field.getName() + " has no runner", scheduler().getJobDetails(probe).isRunnable());
                } finally {
                    // In finally, so the probe is removed even when the assertion fails.
                    scheduler().unscheduleJob(probe);
                }
                runners++;
            }
        }
        // Adding or removing a public JobRunnerKey field on UpraisePluginJobRunner changes this
        // count.
        assertEquals(18, runners);
    }

    /** A run-once job of a plugin runner runs at once: the unit data job (type 3) switches unit visibility off. */
    @Test
    public void runOnceJobRuns() throws Exception {
        // Snapshots the setting so the finally block can put back whatever value it held before.
        Map<String, String> saved = saveSettings("UNIT_OKR_VISIBILITY");
        try {
            // Set to true first, so a false afterwards can only have come from the job.
            settings().put("UNIT_OKR_VISIBILITY", "true");
            Map<String, Serializable> parameters = new HashMap<String, Serializable>();
            // The values keep their boxed types (Integer, String, Integer, Long) as the runner
            // receives them; type 3 picks the unit data work.
            parameters.put("upraiseJobId", 0);
            parameters.put("loggedInUser", "admin");
            parameters.put("type", 3);
            parameters.put("entityId", 0L);
            // The assertion follows at once, so it depends on the job having finished by the time
            // runJob returns.
            TestHost.runJob(UpraisePluginJobRunner.UNIT_DATA_JOB, parameters);
            assertEquals("false", settings().get("UNIT_OKR_VISIBILITY"));
        } finally {
            restoreSettings(saved);
        }
    }
}

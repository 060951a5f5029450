// Stand-in for the Jira host: atlassian-scheduler's SchedulerService, running registered job runners on their schedules in a small thread pool.
package host;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;
import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;

import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jobs live in memory. A run-once job (interval 0) runs at its time and is then removed; an interval job runs at its
 * first run time (now when none) and then every interval; a cron job (Quartz syntax, optional year) runs at each time
 * the expression gives. A job whose runner is not registered when it falls due waits, and runs as soon as a runner
 * registers under its key. Runs of one job never overlap.
 */
public final class HostSchedulerService implements SchedulerService {

    private static final Logger LOG = LoggerFactory.getLogger(HostSchedulerService.class);
    private static final CronParser CRON_PARSER =
            new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));

    private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<>();
    private final Map<JobId, Job> jobs = new ConcurrentHashMap<>();
    private final ScheduledExecutorService executor;

    public HostSchedulerService() {
        final AtomicInteger threads = new AtomicInteger();
        final ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(4, runnable -> {
            final Thread thread = new Thread(runnable, "host-scheduler-" + threads.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        pool.setRemoveOnCancelPolicy(true);
        executor = pool;
    }

    @Override
    public void registerJobRunner(final JobRunnerKey jobRunnerKey, final JobRunner jobRunner) {
        runners.put(jobRunnerKey, jobRunner);
        LOG.info("Job runner registered: {}", jobRunnerKey);
        for (Job job : jobs.values()) {
            if (job.config.getJobRunnerKey().equals(jobRunnerKey) && job.waiting) {
                job.waiting = false;
                job.planAt(System.currentTimeMillis());
            }
        }
    }

    @Override
    public void unregisterJobRunner(final JobRunnerKey jobRunnerKey) {
        if (runners.remove(jobRunnerKey) != null) {
            LOG.info("Job runner unregistered: {}", jobRunnerKey);
        }
    }

    @Override
    public void scheduleJob(final JobId jobId, final JobConfig jobConfig) throws SchedulerServiceException {
        final Schedule schedule = jobConfig.getSchedule();
        final Job job = new Job(jobId, jobConfig);
        final long first;
        if (schedule.getType() == Schedule.Type.CRON_EXPRESSION) {
            try {
                job.cron = ExecutionTime.forCron(
                        CRON_PARSER.parse(schedule.getCronScheduleInfo().getCronExpression().trim()).validate());
            } catch (IllegalArgumentException e) {
                throw new SchedulerServiceException("Invalid cron expression '"
                        + schedule.getCronScheduleInfo().getCronExpression() + "' for job " + jobId, e);
            }
            first = job.nextCronTime();
            if (first < 0) {
                throw new SchedulerServiceException("The cron expression of job " + jobId + " has no next time");
            }
        } else {
            final Date firstRunTime = schedule.getIntervalScheduleInfo().getFirstRunTime();
            first = firstRunTime == null ? System.currentTimeMillis() : firstRunTime.getTime();
        }
        final Job previous = jobs.put(jobId, job);
        if (previous != null) {
            previous.cancel();
        }
        LOG.info("Job scheduled: {} (runner {}, {}), first run {}", jobId, jobConfig.getJobRunnerKey(), schedule,
                new Date(first));
        job.planAt(first);
    }

    @Override
    public void unscheduleJob(final JobId jobId) {
        final Job job = jobs.remove(jobId);
        if (job != null) {
            job.cancel();
            LOG.info("Job unscheduled: {}", jobId);
        }
    }

    @Override
    public JobDetails getJobDetails(final JobId jobId) {
        return jobs.get(jobId);
    }

    /** Stops the thread pool; a running job is interrupted. */
    public void stop() {
        executor.shutdownNow();
        try {
            if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                LOG.warn("Scheduler threads still running after 10 s");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        jobs.clear();
        runners.clear();
    }

    private final class Job implements JobDetails, JobRunnerRequest {
        final JobId jobId;
        final JobConfig config;
        ExecutionTime cron;
        volatile boolean waiting;
        private ScheduledFuture<?> future;
        private long plannedTime;

        Job(final JobId jobId, final JobConfig config) {
            this.jobId = jobId;
            this.config = config;
        }

        synchronized void planAt(final long time) {
            if (jobs.get(jobId) != this || executor.isShutdown()) {
                return;
            }
            plannedTime = time;
            future = executor.schedule(this::run, Math.max(0L, time - System.currentTimeMillis()),
                    TimeUnit.MILLISECONDS);
        }

        synchronized void cancel() {
            if (future != null) {
                future.cancel(false);
            }
        }

        long nextCronTime() {
            // Cron times are reckoned from now in the JVM's default time zone. The time zone that
            // atlassian-scheduler's CronScheduleInfo carries, and that the real scheduler applies,
            // is ignored by this stub.
            final Optional<ZonedDateTime> next = cron.nextExecution(ZonedDateTime.now());
            return next.isPresent() ? next.get().toInstant().toEpochMilli() : -1L;
        }

        private void run() {
            if (jobs.get(jobId) != this) {
                return;
            }
            final JobRunner runner = runners.get(config.getJobRunnerKey());
            if (runner == null) {
                LOG.info("Job {} is due but no runner is registered for {}; it waits for one", jobId,
                        config.getJobRunnerKey());
                waiting = true;
                return;
            }
            LOG.info("Job {} starts (runner {})", jobId, config.getJobRunnerKey());
            final long start = System.currentTimeMillis();
            try {
                final JobRunnerResponse response = runner.runJob(this);
                LOG.info("Job {} finished in {} ms: {}", jobId, System.currentTimeMillis() - start, response);
            } catch (Throwable e) {
                LOG.error("Job " + jobId + " failed after " + (System.currentTimeMillis() - start) + " ms", e);
            }
            final Schedule schedule = config.getSchedule();
            if (schedule.getType() == Schedule.Type.CRON_EXPRESSION) {
                final long next = nextCronTime();
                if (next >= 0) {
                    planAt(next);
                    return;
                }
            } else {
                final long interval = schedule.getIntervalScheduleInfo().getIntervalInMillis();
                if (interval > 0) {
                    planAt(Math.max(plannedTime + interval, System.currentTimeMillis()));
                    return;
                }
            }
            jobs.remove(jobId, this);
            LOG.info("Job {} has no next run and is removed", jobId);
        }

        @Override
        public JobId getJobId() {
            return jobId;
        }

        @Override
        public Schedule getSchedule() {
            return config.getSchedule();
        }

        @Override
        public boolean isRunnable() {
            return runners.containsKey(config.getJobRunnerKey());
        }

        @Override
        public JobConfig getJobConfig() {
            return config;
        }
    }
}

/*
 * Contract for creating and deleting schedules for an UpraiseJob, either at a fixed interval in
 * milliseconds or from a cron expression. It adds a separate schedule for the issue-objectives
 * cache, and reports failures as UpraiseJobException.
 */
package com.lantetia.upraise.jobs.scheduler;

import com.lantetia.upraise.exception.UpraiseJobException;
import com.lantetia.upraise.models.scheduler.UpraiseJob;

import javax.annotation.Nonnull;

public interface UpraisePluginScheduleManager {

    public void createUpraiseJobSchedule(@Nonnull UpraiseJob upraiseJob, long intervalInMillis) throws UpraiseJobException;

    public void createUpraiseJobSchedule(@Nonnull UpraiseJob upraiseJob, String cronExpression)  throws UpraiseJobException;
    
    public void createIssueObjectiveCacheJobSchedule(@Nonnull UpraiseJob upraiseJob)  throws UpraiseJobException;
 
    /**
     * Deletion takes the job's numeric id rather than the UpraiseJob object.
     */
    public void deleteUpraiseJobSchedule(int jobId)  throws UpraiseJobException;

}

/*
 * Scheduler contract for every plugin job. Each job runner class gets a JobRunnerKey and a plain
 * string name. The interface also fixes the config parameter name that carries the plugin's own
 * job id. processJob is the hook that UpraiseBaseJobRunner.runJob calls to do a job's work.
 */
package com.lantetia.upraise.jobs.scheduler;

import com.lantetia.upraise.jobs.scheduler.jobs.CloseFormsJob;
import com.lantetia.upraise.jobs.scheduler.jobs.ConfidenceStatusJob;
import com.lantetia.upraise.jobs.scheduler.jobs.DeleteLabelEmailsJob;
import com.lantetia.upraise.jobs.scheduler.jobs.DistributeFormsJob;
import com.lantetia.upraise.jobs.scheduler.jobs.ExportDistributionJob;
import com.lantetia.upraise.jobs.scheduler.jobs.ExportObjectiveJob;
import com.lantetia.upraise.jobs.scheduler.jobs.FormRemindersJob;
import com.lantetia.upraise.jobs.scheduler.jobs.HrmsSynchronizationJob;
import com.lantetia.upraise.jobs.scheduler.jobs.ImportUsersJob;
import com.lantetia.upraise.jobs.scheduler.jobs.InitialSetupJob;
import com.lantetia.upraise.jobs.scheduler.jobs.IssueObjectivesCacheJob;
import com.lantetia.upraise.jobs.scheduler.jobs.JqlJob;
import com.lantetia.upraise.jobs.scheduler.jobs.ObjectiveCycleJob;
import com.lantetia.upraise.jobs.scheduler.jobs.OkrReminderJob;
import com.lantetia.upraise.jobs.scheduler.jobs.SyncUsersJob;
import com.lantetia.upraise.jobs.scheduler.jobs.UnitDataJob;
import com.lantetia.upraise.jobs.scheduler.jobs.UpdateObjectiveProgressJob;
import com.lantetia.upraise.jobs.scheduler.jobs.WeeklyEmailJob;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.config.JobRunnerKey;

public interface UpraisePluginJobRunner extends JobRunner {

    /**
     * Every key is made from the fully qualified name of its job class, so renaming or moving a
     * job class changes its key. Schedules stored under the old key would then no longer match the
     * runner that UpraiseJobLauncher registers.
     */
    JobRunnerKey CLOSE_FORMS_JOB = JobRunnerKey.of(CloseFormsJob.class.getName());

    /**
     * The string names are separate literals and do not come from the class names. Changing one
     * leaves its JobRunnerKey unchanged, and the reverse is also true.
     */
    String CLOSE_FORMS_JOB_NAME = "closeFormsJob";

    JobRunnerKey DISTRIBUTE_FORMS_JOB = JobRunnerKey.of(DistributeFormsJob.class.getName());

    String DISTRIBUTE_FORMS_JOB_NAME = "distributeFormsJob";
    
    JobRunnerKey OBJECTIVE_CYCLE_JOB = JobRunnerKey.of(ObjectiveCycleJob.class.getName());

    String OBJECTIVE_CYCLE_JOB_NAME = "objectiveCycleJob";

    /**
     * The key and name constants keep this spelling; any code that refers to them must use the
     * same spelling.
     */
    JobRunnerKey WEEKLEY_EMAIL_JOB = JobRunnerKey.of(WeeklyEmailJob.class.getName());

    String WEEKLEY_EMAIL_JOB_NAME = "weeklyEmailJob";

    JobRunnerKey HRMS_SYNCHRONIZATION_JOB = JobRunnerKey.of(HrmsSynchronizationJob.class.getName());

    String HRMS_SYNCHRONIZATION_JOB_NAME = "hrmsSynchronizationJob";

    JobRunnerKey EXPORT_DISTRIBUTION_JOB = JobRunnerKey.of(ExportDistributionJob.class.getName());

    String EXPORT_DISTRIBUTION_JOB_NAME = "exportDistributionJob";

    JobRunnerKey UPDATE_OBJECTIVE_PROGRESS_JOB = JobRunnerKey.of(UpdateObjectiveProgressJob.class.getName());

    String UPDATE_OBJECTIVE_PROGRESS_JOB_NAME = "updateObjectiveProgressJob";

    JobRunnerKey EXPORT_OBJECTIVE_JOB = JobRunnerKey.of(ExportObjectiveJob.class.getName());

    String EXPORT_OBJECTIVE_JOB_NAME = "exportObjectiveJob";

    JobRunnerKey FORM_REMINDERS_JOB = JobRunnerKey.of(FormRemindersJob.class.getName());

    String FORM_REMINDERS_JOB_NAME = "formRemindersJob";

    JobRunnerKey OKR_REMINDER_JOB = JobRunnerKey.of(OkrReminderJob.class.getName());

    String OKR_REMINDER_JOB_NAME = "okrReminderJob";

    JobRunnerKey JQL_JOB = JobRunnerKey.of(JqlJob.class.getName());

    String JQL_JOB_NAME = "jqlJob";

    JobRunnerKey DELETE_LABEL_EMAILS_JOB = JobRunnerKey.of(DeleteLabelEmailsJob.class.getName());

    String DELETE_LABEL_EMAILS_JOB_NAME = "deleteLabelEmailsJob";

    JobRunnerKey IMPORT_USERS_JOB = JobRunnerKey.of(ImportUsersJob.class.getName());

    String IMPORT_USERS_JOB_NAME = "importUsersJob";
    
    JobRunnerKey SYNC_USERS_JOB = JobRunnerKey.of(SyncUsersJob.class.getName());

    String SYNC_USERS_JOB_NAME = "syncUsersJob";
    
    JobRunnerKey CONFIDENCE_STATUS_JOB= JobRunnerKey.of(ConfidenceStatusJob.class.getName());

    String CONFIDENCE_STATUS_JOB_NAME = "confidenceStatusJob";
    
    JobRunnerKey UNIT_DATA_JOB= JobRunnerKey.of(UnitDataJob.class.getName());

    String UNIT_DATA_JOB_NAME = "unitDataJob";
    
    
    /**
     * This key and its name follow the same pattern as the others. UpraiseJobLauncher registers
     * the runner under the key, paired with the injected InitialSetupJob.
     */
    JobRunnerKey INITIAL_SETUP_JOB = JobRunnerKey.of(InitialSetupJob.class.getName());

    String INITIAL_SETUP_JOB_NAME = "initialSetupJob";
    
    JobRunnerKey ISSUE_OBJ_CACHE_JOB= JobRunnerKey.of(IssueObjectivesCacheJob.class.getName());

    /**
     * This name does not follow the class name the way most others do. Use the literal as written
     * when looking the job up by name.
     */
    String ISSUE_OBJ_CACHE_JOB_NAME = "issueObjectivesJob";

    /**
     * Parameter key in a job's config map. UpraiseBaseJobRunner.runJob reads the value under this
     * key and casts it to Integer, so schedules must store the id as an Integer here.
     */
    String UPRAISE_JOB_ID = "upraiseJobId";

    /**
     * runJob calls this after logging the job id. Its exceptions escape runJob, and runJob reports
     * success only if this method returns normally.
     */
    void processJob(JobRunnerRequest request);

}

/*
 * Runs the initial setup job twice, using the job and service components the test host creates.
 * Row counts for ten ActiveObjects entity types are taken after the first run and again after the
 * second; they must match, and MODEL_VERSION must equal the latest model version. Before running,
 * the test takes off the setup run the plugin scheduled, or waits for it to finish, so the two do
 * not overlap. Admin is set as the logged-in user for both runs and cleared in a finally block,
 * and the welcome mail is checked only when MODEL_VERSION was blank beforehand.
 */
package com.lantetia.upraise.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lantetia.upraise.jobs.scheduler.jobs.InitialSetupJob;
import com.lantetia.upraise.models.cf.activeobjects.FeedbackTagMapping;
import com.lantetia.upraise.models.form.activeobjects.FormTemplateMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ConfidenceStatusMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveCycleMapping;
import com.lantetia.upraise.models.permission.activeobjects.PermissionModulesMapping;
import com.lantetia.upraise.models.permission.activeobjects.PermissionOptionMapping;
import com.lantetia.upraise.models.permission.activeobjects.PermissionsMapping;
import com.lantetia.upraise.models.user.activeobjects.DesignationMapping;
import com.lantetia.upraise.models.user.activeobjects.RoleMapping;
import com.lantetia.upraise.models.workflow.activeobjects.WorkflowMapping;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.testsupport.TestHost;
import com.lantetia.upraise.utils.Constants;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.status.JobDetails;

import host.jira.HostAuthenticationContext;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.junit.Test;

/**
 * The initial setup run twice through the job component the host creates: the first run leaves the
 * defaults and the latest MODEL_VERSION, the second adds nothing.
 */
public class InitialSetupJobTest {

    /**
     * The settings store holds strings, so the constant is compared in its string form.
     */
    private static final String LATEST = String.valueOf(Constants.UPRAISE_LATEST_MODEL_VERSION);

    @Test
    public void secondRunAddsNothing() throws Exception {
        InitialSetupJob job = TestHost.component(InitialSetupJob.class);
        SettingsService settings = TestHost.component(SettingsService.class);
        ActiveObjects ao = TestHost.component(ActiveObjects.class);

        // the run the plugin schedules at enable would race this test: take it off while it is still
        // ahead, else let it finish (the scheduler keeps a run-once job until its run has ended)
        SchedulerService scheduler = TestHost.component(SchedulerService.class);
        // This id has to match the one the plugin schedules the setup job under, or the wait below
        // finds nothing.
        JobId setupJob = JobId.of("UpraiseJob for INITIAL_SETUP");
        JobDetails scheduled = scheduler.getJobDetails(setupJob);
        // A run due more than one second from now is unscheduled; a run due sooner is left alone
        // and waited for below.
        if (scheduled != null && scheduled.getSchedule().getIntervalScheduleInfo().getFirstRunTime().getTime()
                > System.currentTimeMillis() + 1000) {
            scheduler.unscheduleJob(setupJob);
        }
        // Polls every 500 ms, up to 600 times (about five minutes), until the scheduler no longer
        // has the job; after that the test goes on either way.
        for (int i = 0; i < 600 && scheduler.getJobDetails(setupJob) != null; i++) {
            Thread.sleep(500);
        }
        // Read after the wait, so if the scheduled run has already set MODEL_VERSION, this is not
        // treated as a first installation.
        boolean firstInstallation = StringUtils.isBlank(settings.get("MODEL_VERSION"));

        // the welcome mail goes to the signed-in user
        HostAuthenticationContext authentication =
                (HostAuthenticationContext) TestHost.component(JiraAuthenticationContext.class);
        authentication.setLoggedInUser(ComponentAccessor.getUserManager().getUserByKey("admin"));
        // Only mail written after this moment counts toward the welcome-mail check.
        long started = System.currentTimeMillis();
        Map<String, Integer> afterFirst;
        try {
            job.processJob(null);
            afterFirst = counts(ao);
            job.processJob(null);
        } finally {
            // Cleared even if a run throws, so the logged-in user does not carry into other tests.
            authentication.setLoggedInUser(null);
        }

        assertEquals(LATEST, settings.get("MODEL_VERSION"));
        assertEquals(afterFirst, counts(ao));
        // Roles, confidence statuses and workflows have exact expected counts; the other types
        // only need at least one row.
        assertEquals(Integer.valueOf(5), afterFirst.get("roles"));
        assertEquals(Integer.valueOf(5), afterFirst.get("confidence statuses"));
        assertEquals(Integer.valueOf(3), afterFirst.get("workflows"));
        for (String key : new String[] {"permission modules", "permission options", "permissions", "tags",
                "designations", "form templates", "objective cycles"}) {
            assertTrue(key, afterFirst.get(key) > 0);
        }
        // Every workflow row must carry a non-blank descriptor.
        for (WorkflowMapping workflow : ao.find(WorkflowMapping.class)) {
            assertFalse(workflow.getName() + " has no descriptor", StringUtils.isBlank(workflow.getDescriptor()));
        }
        // only a first installation sends the welcome mail; the scheduled run may have done it already
        if (firstInstallation) {
            assertFalse("welcome mail written",
                    TestHost.mails(started, "subject: Welcome, the app is installed", "admin@example.com").isEmpty());
        }
    }

    private static Map<String, Integer> counts(ActiveObjects ao) {
        // A LinkedHashMap keeps the types in a fixed order, so a failing comparison prints them in
        // the same order each time.
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        counts.put("roles", ao.count(RoleMapping.class));
        counts.put("permission modules", ao.count(PermissionModulesMapping.class));
        counts.put("permission options", ao.count(PermissionOptionMapping.class));
        counts.put("permissions", ao.count(PermissionsMapping.class));
        counts.put("tags", ao.count(FeedbackTagMapping.class));
        counts.put("designations", ao.count(DesignationMapping.class));
        counts.put("workflows", ao.count(WorkflowMapping.class));
        counts.put("form templates", ao.count(FormTemplateMapping.class));
        counts.put("objective cycles", ao.count(ObjectiveCycleMapping.class));
        counts.put("confidence statuses", ao.count(ConfidenceStatusMapping.class));
        return counts;
    }
}

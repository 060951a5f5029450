/*
 * Tests review-form distributions through FormsTestSupport and the form services, acting as the
 * distribution pages would after their licence check. The host's scheduler jobs are run on demand,
 * and two ungated action entries are posted over HTTP. A form is created, then a distribution of
 * user and reviewer pairs is saved. Distributing it sets status 1 and gives each pair a workflow
 * entry and an assignee. Reminder, distribute and close jobs are scheduled or run through the
 * plugin's job runner keys, and later steps close, reopen, extend or delete. Changed settings are
 * restored in finally blocks, and the broken workflow one test makes is removed again.
 */
package com.lantetia.upraise.forms;

import static com.lantetia.upraise.forms.FormsTestSupport.SINGLE_OTHER;
import static com.lantetia.upraise.forms.FormsTestSupport.TO_ADMIN;
import static com.lantetia.upraise.forms.FormsTestSupport.answers;
import static com.lantetia.upraise.forms.FormsTestSupport.createForm;
import static com.lantetia.upraise.forms.FormsTestSupport.distribute;
import static com.lantetia.upraise.forms.FormsTestSupport.distributionUsers;
import static com.lantetia.upraise.forms.FormsTestSupport.execute;
import static com.lantetia.upraise.forms.FormsTestSupport.forms;
import static com.lantetia.upraise.forms.FormsTestSupport.responses;
import static com.lantetia.upraise.forms.FormsTestSupport.saveDistribution;
import static com.lantetia.upraise.forms.FormsTestSupport.user;
import static com.lantetia.upraise.testsupport.TestData.day;
import static com.lantetia.upraise.testsupport.TestData.unique;
import static com.lantetia.upraise.testsupport.TestHost.mails;
import static com.lantetia.upraise.testsupport.TestHost.runJob;
import static com.lantetia.upraise.testsupport.TestHost.runNow;
import static com.lantetia.upraise.testsupport.TestHost.signIn;
import static com.lantetia.upraise.testsupport.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lantetia.upraise.jobs.scheduler.UpraisePluginJobRunner;
import com.lantetia.upraise.jobs.scheduler.UpraisePluginScheduleManager;
import com.lantetia.upraise.models.activitystream.ActivityLog;
import com.lantetia.upraise.models.form.Distribution;
import com.lantetia.upraise.models.form.DistributionUser;
import com.lantetia.upraise.models.form.Form;
import com.lantetia.upraise.models.scheduler.UpraiseJob;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.models.workflow.Workflow;
import com.lantetia.upraise.services.tx.common.UpraiseJobService;
import com.lantetia.upraise.services.tx.workflow.WorkflowService;
import com.lantetia.upraise.testsupport.Http;
import com.lantetia.upraise.testsupport.TestHost;
import com.lantetia.upraise.utils.DateFormatter;
import com.lantetia.upraise.utils.permissions.FormPermission;
import com.lantetia.upraise.models.form.activeobjects.DistributionMapping;
import com.lantetia.upraise.models.form.activeobjects.FormMapping;
import com.lantetia.upraise.models.workflow.activeobjects.WorkflowMapping;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobId;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/**
 * Distributions of review forms: saved and distributed (with reminders) as the distribution page
 * does behind its licence check, run by the scheduler's distribution, reminder and close jobs,
 * opened, closed and extended, and the ungated HR and picker entries over HTTP.
 */
public class DistributionTest {

    /**
     * Clears the session after each test; the tests switch between users with signIn several
     * times.
     */
    @After
    public void signOut() {
        TestHost.signOut();
    }

    /**
     * Collects the activity names from one pair's history, in the order the response service
     * returns them; callers only check whether a name is present.
     */
    private static List<String> activities(DistributionUser du) {
        List<String> list = new java.util.ArrayList<String>();
        for (ActivityLog log : responses().getDistributionUserHistory(du.getId())) {
            list.add(log.getActivity());
        }
        return list;
    }

    @Test
    public void saveDistributeAndRemind() throws Exception {
        // Review form notifications are switched on so distributing and reminding send mail; the
        // former value is restored in the finally block.
        Map<String, String> saved = TestHost.setSettings("REVIEW_FORM_NOTIFICATIONS", "true");
        try {
            signIn("admin", true);
            user("alice");
            user("bob");
            user("carol");
            Form form = createForm(SINGLE_OTHER, TO_ADMIN, "admin");
            // SaveDistribution with distribute=true and one reminder: the distribution and its pairs are
            // stored, then the distribution job and the reminder job are scheduled through the plugin
            String reminder = DateFormatter.formatWithoutTz(day(3), "dd/MMM/yyyy");
            // Stores the distribution with the alice/bob and dave/carol pairs and the reminder
            // date, with status 1.
            Distribution distribution = saveDistributionWithReminder(form, reminder);
            // DistributionSettings shows the saved settings and pairs
            Map<String, Object> context = new HashMap<String, Object>();
            context.put("i18n", TestHost.component(I18nResolver.class));
            context.put("form", forms().findById(form.getId()));
            context.put("distribution", forms().findDistribution(distribution.getId()));
            context.put("isClone", false);
            context.put("isSelfAppraisal", false);
            // The rendered settings must show the saved title and reminder in their inputs, so a
            // saved distribution reloads with its values.
            String settings = TestHost.render("/templates/upraise/form/distribution_settings_view.vm", context);
            assertTrue(settings, settings.contains("value=\"" + distribution.getTitle() + "\""));
            assertTrue(settings, settings.contains("name=\"reminder\" value=\"" + reminder + "\""));
            UpraiseJobService jobs = TestHost.component(UpraiseJobService.class);
            UpraisePluginScheduleManager schedules = TestHost.component(UpraisePluginScheduleManager.class);
            // One job is made per reminder date, named from the distribution id and the date as
            // ddMMyyyy. With the single reminder the loop runs once, so the distribute and
            // reminder checks inside it also run once.
            for (Date date : distribution.getReminders()) {
                UpraiseJob job = jobs.create("formRemindersJob:" + distribution.getId() + ":"
                        + DateFormatter.formatWithoutTz(date, "ddMMyyyy"));
                // The distribution is marked with the date this job reminds for before it is
                // attached to the job.
                distribution.setReminder(date);
                job.setJobRunnerKey(UpraisePluginJobRunner.FORM_REMINDERS_JOB);
                job.setDistribution(distribution);
                // Registers the job with the host scheduler under an id made of a fixed prefix and
                // the job's id, which the next line rebuilds to look it up.
                schedules.createUpraiseJobSchedule(job, 0L);
                JobId reminderJob = JobId.of("UpraiseJob for id=" + job.getId());
                // the reminder runs on its day, at seven in the morning
                Calendar first = Calendar.getInstance();
                // The scheduler's job details give the interval schedule's first run time. It must
                // fall on the reminder day, three days ahead, at hour 7.
                first.setTime(((com.atlassian.scheduler.JobRunnerRequest) TestHost.component(SchedulerService.class)
                        .getJobDetails(reminderJob)).getJobConfig().getSchedule().getIntervalScheduleInfo()
                        .getFirstRunTime());
                assertEquals(DateFormatter.formatWithoutTz(day(3), "ddMMyyyy"),
                        DateFormatter.formatWithoutTz(first.getTime(), "ddMMyyyy"));
                assertEquals(7, first.get(Calendar.HOUR_OF_DAY));

                // Mails are matched only from this moment on, so earlier mails with the same
                // recipients are not counted.
                long since = System.currentTimeMillis();
                // Distributing sets the distribution to status 1. Each of its two pairs gets
                // status 1, a workflow entry and its reviewer as assignee, and bob and carol each
                // get one mail.
                distribute(distribution);
                Distribution distributed = forms().findDistribution(distribution.getId());
                assertEquals(1, distributed.getStatus());
                List<DistributionUser> users = distributionUsers(distribution);
                assertEquals(2, users.size());
                for (DistributionUser du : users) {
                    assertEquals(Integer.valueOf(1), du.getStatus());
                    assertNotNull(du.getWorkflowEntry());
                    assertEquals(du.getReviewer().getUsername(), du.getAssignedTo().getUsername());
                }
                assertEquals(1, mails(since, "to: bob@example.com", distribution.getTitle()).size());
                assertEquals(1, mails(since, "to: carol@example.com", distribution.getTitle()).size());

                // carol submits; the reminder (run now) goes only to bob, who has not
                signIn("carol", false);
                // The order of the two pairs is not fixed, so carol's pair is picked by its
                // reviewer name.
                DistributionUser carols = users.get(0).getReviewer().getUsername().equals("carol") ? users.get(0)
                        : users.get(1);
                // carol submits her form, so the reminder run next has only bob's open form left.
                execute(carols, "Submit", answers(1, "3"));
                signIn("admin", true);
                since = System.currentTimeMillis();
                // runNow runs the reminder job at once rather than on its day. The reminder
                // subject reaches bob once and carol not at all.
                runNow(reminderJob);
                String subject = text("upraise.email.form.reminder.subject", distribution.getTitle());
                assertEquals(1, mails(since, "subject: " + subject, "to: bob@example.com").size());
                assertEquals(0, mails(since, "subject: " + subject, "to: carol@example.com").size());
            }
        } finally {
            // Restores the notification setting even if an assertion failed.
            TestHost.restoreSettings(saved);
        }
    }

    /** The pairs alice/bob and dave/carol with one reminder date, distributed now. */
    private static Distribution saveDistributionWithReminder(Form form, String reminder) throws Exception {
        // Each array is a pair of user then reviewer, as the later getUser and getReviewer checks
        // show. The reminder CSV holds the single date, and createDistribution stores it all.
        Distribution distribution = FormsTestSupport.newDistribution(form, 1, "admin", new String[] {"alice", "bob"},
                new String[] {"dave", "carol"});
        distribution.setReminderCsv(reminder);
        return forms().createDistribution(distribution);
    }

    @Test
    public void savedDistributionIsChangedScheduledAndDistributedOnItsDay() throws Exception {
        signIn("admin", true);
        // A fresh form, so the listing by form further down finds only this test's distribution.
        Form form = createForm(SINGLE_OTHER, TO_ADMIN, "admin");
        // SaveDistribution without distributing: a configured distribution
        Distribution configured = saveDistribution(form, 0, "admin", new String[] {"alice", "bob"},
                new String[] {"carol", "bob"});
        // Saved with status 0 and not distributed, the distribution stays at 0.
        assertEquals(0, forms().findDistribution(configured.getId()).getStatus());

        // saved again with other pairs and a date: the pairs are replaced and it is scheduled
        Distribution scheduled = FormsTestSupport.newDistribution(form, 4, "admin", new String[] {"alice", "bob"},
                new String[] {"dave", "carol"});
        // Reusing the stored id turns the save into an update. The pairs become alice/bob and
        // dave/carol and the status becomes 4.
        scheduled.setId(configured.getId());
        // The scheduled time is two days ahead at nine o'clock; the job's first run time must
        // later equal it exactly.
        Calendar on = Calendar.getInstance();
        on.setTime(day(2));
        on.set(Calendar.HOUR_OF_DAY, 9);
        scheduled.setScheduled(on.getTime());
        scheduled = forms().updateDistribution(scheduled);
        assertEquals(4, scheduled.getStatus());
        // Two pairs remain, and their users are alice and dave, so carol's earlier pair was
        // replaced.
        List<DistributionUser> pairs = distributionUsers(configured);
        assertEquals(2, pairs.size());
        List<String> about = new java.util.ArrayList<String>();
        for (DistributionUser du : pairs) {
            about.add(du.getUser().getUsername());
        }
        assertTrue(about.toString(), about.containsAll(java.util.Arrays.asList("alice", "dave")));
        // Scans the scheduled distributions for this id; |= keeps the flag true once it matches.
        boolean listed = false;
        for (Distribution d : forms().findScheduledDistributions()) {
            listed |= d.getId().equals(configured.getId());
        }
        assertTrue("listed as scheduled", listed);

        // the distribution job is scheduled for the chosen time; the scheduler runs it then (now)
        UpraiseJobService jobs = TestHost.component(UpraiseJobService.class);
        // The distribute job is named from the distribution id alone and scheduled with 0L as its
        // second argument. The first run time checked below still equals the chosen scheduled
        // date.
        UpraiseJob job = jobs.create("distributeFormsJob:" + configured.getId());
        job.setJobRunnerKey(UpraisePluginJobRunner.DISTRIBUTE_FORMS_JOB);
        job.setDistribution(scheduled);
        TestHost.component(UpraisePluginScheduleManager.class).createUpraiseJobSchedule(job, 0L);
        JobId jobId = JobId.of("UpraiseJob for id=" + job.getId());
        assertEquals(on.getTime(), ((com.atlassian.scheduler.JobRunnerRequest) TestHost.component(SchedulerService.class)
                .getJobDetails(jobId)).getJobConfig().getSchedule().getIntervalScheduleInfo().getFirstRunTime());
        // Running the job now distributes the distribution: status 1, and every pair at status 1.
        runNow(jobId);
        assertEquals(1, forms().findDistribution(configured.getId()).getStatus());
        for (DistributionUser du : distributionUsers(configured)) {
            assertEquals(Integer.valueOf(1), du.getStatus());
        }

        // ListDistribution: the distributions of the form, with their number of people
        com.lantetia.upraise.vos.DistributionFilter filter = new com.lantetia.upraise.vos.DistributionFilter();
        // Asks for the first page of ten, newest first, limited to this form and status 1, as
        // admin. The single distribution comes back with its two people counted.
        filter.setPage(1);
        filter.setPageSize(10);
        filter.setSortBy("CREATED");
        filter.setSortOrder("DESC");
        filter.setFormIds(java.util.Collections.singletonList(form.getId().intValue()));
        filter.setStatuses(new String[] {"1"});
        filter.setLoggedInUser("admin");
        List<Distribution> listedByForm = forms().filterDistributions(filter).getResults();
        assertEquals(1, listedByForm.size());
        assertEquals(2, listedByForm.get(0).getDistributionUsersTotalCount());
    }

    @Test
    public void closeFormsJobClosesWhatIsPastItsDate() throws Exception {
        signIn("admin", true);
        Form form = createForm(SINGLE_OTHER, TO_ADMIN, "admin");
        // Two distributions on the same form, one pair each, both distributed.
        Distribution past = saveDistribution(form, 1, "admin", new String[] {"alice", "bob"});
        distribute(past);
        Distribution current = saveDistribution(form, 1, "admin", new String[] {"carol", "bob"});
        distribute(current);
        // the open-till date of the first one passed two days ago
        forms().extendDistribution(past.getId(), day(-2), "admin");

        // The close job runs with no parameters. The distribution whose date passed goes to status
        // 5, its form is closed and its history gains a Closed activity; the current one stays at
        // status 1 and open.
        runJob(UpraisePluginJobRunner.CLOSE_FORMS_JOB, new HashMap<String, Serializable>());

        assertEquals(5, forms().findDistribution(past.getId()).getStatus());
        DistributionUser closed = responses().searchDistributionUser(distributionUsers(past).get(0).getId());
        assertTrue(closed.getIsClosed());
        assertTrue(activities(closed).contains("Closed"));
        assertEquals(1, forms().findDistribution(current.getId()).getStatus());
        assertFalse(responses().searchDistributionUser(distributionUsers(current).get(0).getId()).getIsClosed());
    }

    @Test
    public void openCloseExtendAndDeleteDistributions() throws Exception {
        // signIn returns the signed-in user, which the admin permission checks below use.
        User admin = signIn("admin", true);
        Form form = createForm(SINGLE_OTHER, TO_ADMIN, "admin");
        Distribution distribution = saveDistribution(form, 1, "admin", new String[] {"alice", "bob"},
                new String[] {"dave", "carol"});
        distribute(distribution);
        distribution = forms().findDistribution(distribution.getId());
        // admin may view the distribution, while bob may neither create distributions nor view
        // this one.
        assertTrue(FormPermission.hasViewDistributionPermission(admin, distribution));
        assertFalse(FormPermission.hasCreateDistribution(user("bob")));
        assertFalse(FormPermission.hasViewDistributionPermission(user("bob"), distribution));

        // CloseDistribution: every form of it is closed
        Distribution closed = forms().closeDistribution(distribution.getId(), "admin");
        // Closing gives status 5, keeps both pairs counted, and closes every pair's form, as the
        // loop checks.
        assertEquals(5, closed.getStatus());
        assertEquals(2, closed.getDistributionUsersTotalCount());
        for (DistributionUser du : distributionUsers(distribution)) {
            assertTrue(responses().searchDistributionUser(du.getId()).getIsClosed());
        }
        // OpenDistribution for a week: open again till the end of that day
        Distribution opened = forms().openDistribution(distribution.getId(), day(7), "admin");
        // Reopening till day 7 sets status 1 and that open-till date on the form. The dates are
        // compared by day alone, since the stored time may differ within the day.
        assertEquals(1, opened.getStatus());
        DistributionUser du = responses().searchDistributionUser(distributionUsers(distribution).get(0).getId());
        assertFalse(du.getIsClosed());
        assertEquals(DateFormatter.formatWithoutTz(day(7), "dd/MMM/yyyy"),
                DateFormatter.formatWithoutTz(du.getFormOpenTill(), "dd/MMM/yyyy"));
        // Opening is logged in the pair's history as well.
        assertTrue(activities(du).contains("Opened"));
        // ExtendDuedate: logged on the distribution, which the history of its forms shows too
        forms().extendDistribution(distribution.getId(), day(10), "admin");
        // The extension is logged on the distribution, yet it appears in the pair's history too.
        assertTrue(activities(du).contains("Extended"));

        // CloseDistributionUser and OpenDistributionUser: one form only
        DistributionUser one = responses().findDistributionUser(du.getId(), "admin", false);
        one.setIsClosed(true);
        one.setModifiedBy("admin");
        forms().updateDistributionUser(one);
        assertTrue(responses().searchDistributionUser(du.getId()).getIsClosed());
        DistributionUser other = distributionUsers(distribution).get(1);
        assertFalse(responses().searchDistributionUser(other.getId()).getIsClosed());
        // Fetched again before reopening, so the update starts from the stored closed state; its
        // open-till becomes tomorrow.
        one = responses().findDistributionUser(du.getId(), "admin", false);
        one.setIsClosed(false);
        one.setFormOpenTill(day(1));
        one.setModifiedBy("admin");
        forms().updateDistributionUser(one);
        DistributionUser reopened = responses().searchDistributionUser(du.getId());
        assertFalse(reopened.getIsClosed());
        assertEquals(DateFormatter.formatWithoutTz(day(1), "dd/MMM/yyyy"),
                DateFormatter.formatWithoutTz(reopened.getFormOpenTill(), "dd/MMM/yyyy"));

        // DeleteDistribution
        assertTrue(FormPermission.hasDeleteDistributionPermission(admin, distribution));
        // deleteDistribution reports true, and the distribution can still be found, flagged as
        // deleted.
        assertTrue(forms().deleteDistribution(distribution.getId()));
        assertTrue(forms().findDistribution(distribution.getId()).getIsDeleted());
    }

    @Test
    public void updateHrUserAndSuggestDistributionsOverHttp() throws Exception {
        signIn("admin", true);
        user("dave");
        Form form = createForm(SINGLE_OTHER, TO_ADMIN, "admin");
        // One pair, alice reviewed by bob, is distributed, so its form is open and assigned to
        // bob.
        Distribution distribution = saveDistribution(form, 1, "admin", new String[] {"alice", "bob"});
        distribute(distribution);
        DistributionUser du = distributionUsers(distribution).get(0);

        // UpdateHrUser (ungated): the HR of one form is set; an open form stays with its reviewer
        Http.Answer hr = Http.postForm("/secure/upraise/form/URFormAction!UpdateHrUser.jspa", "admin",
                "id=" + du.getId() + "&hrUser=dave");
        // The JSON answer names dave as HR while the assignee stays bob, because the form is still
        // open.
        assertEquals(hr.toString(), 200, hr.status);
        assertTrue(hr.body, hr.body.contains("\"username\":\"dave\""));
        assertTrue(hr.body, hr.body.contains("\"assignedUsername\":\"bob\""));
        DistributionUser updated = responses().searchDistributionUser(du.getId());
        assertEquals("dave", updated.getHr().getUsername());
        assertEquals("bob", updated.getAssignedTo().getUsername());
        // once the form is complete, the new HR user also gets it
        signIn("bob", false);
        // bob submits, which completes the form.
        execute(updated, "Submit", answers(1, "3"));
        // On a complete form a new HR also becomes the assignee, here alice.
        Http.Answer complete = Http.postForm("/secure/upraise/form/URFormAction!UpdateHrUser.jspa", "admin",
                "id=" + du.getId() + "&hrUser=alice");
        assertTrue(complete.body, complete.body.contains("\"assignedUsername\":\"alice\""));
        assertEquals("alice", responses().searchDistributionUser(du.getId()).getAssignedTo().getUsername());
        // no form named: refused
        Http.Answer none = Http.postForm("/secure/upraise/form/URFormAction!UpdateHrUser.jspa", "admin", "hrUser=dave");
        // Without an id the entry answers 400.
        assertEquals(none.toString(), 400, none.status);

        // SuggestDistributions (ungated): the picker finds the distribution by a part of its title
        String part = distribution.getTitle().substring(distribution.getTitle().indexOf(' ') + 1);
        // The query is the title after its first space; with no space, indexOf gives -1 and the
        // whole title is used. The answer must carry the full title and the numeric id.
        Http.Answer suggest = Http.get("/secure/upraise/form/URFormAction!SuggestDistributions.jspa?query=" + part
                + "&maxResults=10&formId=" + form.getId(), "admin");
        assertEquals(suggest.toString(), 200, suggest.status);
        assertTrue(suggest.body, suggest.body.contains("\"title\":\"" + distribution.getTitle() + "\""));
        assertTrue(suggest.body, suggest.body.contains("\"id\":" + distribution.getId()));
    }

    @Test
    public void failedDistributionIsResetAndReported() throws Exception {
        Map<String, String> saved = TestHost.setSettings("REVIEW_FORM_NOTIFICATIONS", "true");
        String name = null;
        Form form = null;
        Distribution distribution = null;
        try {
            signIn("admin", true);
            // a workflow whose definition the engine cannot read
            name = unique("broken_workflow").replace(' ', '_');
            // The definition is an unclosed XML fragment, so the workflow engine cannot read it.
            Workflow broken = new Workflow(null, name, "<workflow><steps>", "admin", null, "admin", null);
            broken.setDisplayName(name);
            broken = TestHost.component(WorkflowService.class).createWorkflow(null, broken);
            form = createForm(SINGLE_OTHER, TO_ADMIN, "admin");
            // The form is pointed at the broken workflow by name and stored, so the distribution
            // saved next takes the same workflow, as the following assertion checks.
            form.setWorkflow(TestHost.component(WorkflowService.class).findByName(null, name));
            forms().updateTemplateAndWorkflowIds(form);
            distribution = saveDistribution(form, 1, "admin", new String[] {"alice", "bob"});
            assertEquals(name, forms().findDistribution(distribution.getId()).getWorkflow().getName());

            // Mails are matched only from this moment on.
            long since = System.currentTimeMillis();
            distribute(distribution);

            // After the failed distribute, the distribution is back at status 0, its pair has no
            // workflow entry and no assignee, and admin gets one failure mail.
            assertEquals(0, forms().findDistribution(distribution.getId()).getStatus());
            DistributionUser du = responses().searchDistributionUser(distributionUsers(distribution).get(0).getId());
            assertNull(du.getWorkflowEntry());
            assertNull(du.getAssignedTo());
            assertEquals(1, mails(since, "to: admin@example.com",
                    text("upraise.distribute.forms.failed.notification.subject", distribution.getTitle())).size());
        } finally {
            TestHost.restoreSettings(saved);
            // name is still null if the test stopped before naming the workflow, in which case
            // there is nothing to remove.
            if (name != null) {
                removeWorkflow(name, form, distribution);
            }
        }
    }

    /**
     * Points the form and its distributions back at a default workflow and removes the broken one,
     * so the stored workflows stay the default ones.
     */
    private static void removeWorkflow(String name, Form form, Distribution distribution) {
        // Works on the stored ActiveObjects rows directly; the replacement is the workflow
        // FormsTestSupport gives for TO_ADMIN forms.
        ActiveObjects ao = TestHost.component(ActiveObjects.class);
        WorkflowMapping valid = ao.get(WorkflowMapping.class, FormsTestSupport.workflow(TO_ADMIN).getId());
        // The distribution or form may be null if the test stopped early. Each one present is
        // pointed at the valid workflow and saved before the broken workflow is deleted, so
        // neither row is left referring to it.
        if (distribution != null) {
            DistributionMapping d = ao.get(DistributionMapping.class, distribution.getId());
            d.setWorkflow(valid);
            d.save();
        }
        if (form != null) {
            FormMapping f = ao.get(FormMapping.class, form.getId());
            f.setWorkflow(valid);
            f.save();
        }
        TestHost.component(WorkflowService.class).deleteWorkflow(null, name);
    }
}

/*
 * Checks the weekly summary mail in two steps. First it runs WeeklyEmailJob once through the
 * scheduler with the parameters the plugin's schedule manager gives it, and judges the sent flag
 * and the mail count by whether today is Sunday. Second it builds the summary mail the job writes:
 * it counts a new feedback in a user's weekly summary, renders the mail template and sends it
 * through MailSender. That shows the OTHER_NOTIFICATIONS setting decides whether any mail goes
 * out. Mails are found by reading TestHost's written mails for a subject line, and optionally a
 * recipient line.
 */
package com.lantetia.upraise.dashboard;

import static com.lantetia.upraise.dashboard.DashboardTestSupport.settings;
import static com.lantetia.upraise.testsupport.TestData.USER;
import static com.lantetia.upraise.testsupport.TestData.unique;
import static com.lantetia.upraise.testsupport.TestHost.render;
import static com.lantetia.upraise.testsupport.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.lantetia.email.EmailMessage;
import com.lantetia.email.MailSender;
import com.lantetia.upraise.jobs.scheduler.UpraisePluginJobRunner;
import com.lantetia.upraise.jobs.scheduler.impl.UpraisePluginScheduleManagerImpl;
import com.lantetia.upraise.models.cf.Feedback;
import com.lantetia.upraise.models.scheduler.UpraiseJob;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.cf.FeedbackService;
import com.lantetia.upraise.services.tx.cf.FeedbackTagService;
import com.lantetia.upraise.services.tx.common.UpraiseJobService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.testsupport.TestHost;
import com.lantetia.upraise.vos.UserWeeklySummary;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.status.JobDetails;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/**
 * The weekly summary mail: WeeklyEmailJob run as the host's scheduler runs it, checked against the day the
 * test runs on (the host's clock is not faked); then the summary mail the job builds on Sundays.
 */
public class WeeklyEmailJobTest {

    /**
     * The settings key of the flag that records whether this week's summary has been sent.
     */
    private static final String SENT = "IS_WEEKLY_SUMMARY_SEND";

    @After
    public void signOut() {
        TestHost.signOut();
    }

    @Test
    public void weeklySummaryActsOnlyOnSunday() throws Exception {
        TestHost.signIn(USER, true);
        // Other notifications must be on, or a Sunday run would write no summary mail.
        settings().put("OTHER_NOTIFICATIONS", "true");
        boolean sunday = isSunday();
        // on Sundays a summary not yet sent goes out; any other day the sent flag is cleared for the next Sunday
        settings().put(SENT, String.valueOf(!sunday));
        String subject = text("upraise.email.weekly.summary.text");
        // The count before the run is the baseline; earlier runs may already have written mails
        // with this subject.
        int before = mails(subject, null).size();

        runAsTheSchedulerDoes();

        // If midnight moved the day into or out of Sunday during the run, the expected outcome is
        // unknown, so the test is skipped.
        assumeTrue("the day changed during the run", sunday == isSunday());
        if (sunday) {
            assertEquals("true", settings().get(SENT));
            assertTrue(mails(subject, null).size() > before);
        } else {
            assertEquals("false", settings().get(SENT));
            assertEquals(before, mails(subject, null).size());
        }
    }

    @Test
    public void summaryMailCountsTheWeekAndFollowsOtherNotifications() throws Exception {
        TestHost.signIn("alice", false);
        User admin = TestHost.signIn(USER, true);
        UserService users = TestHost.component(UserService.class);
        User alice = users.findByUsername(null, "alice");
        // The current count is the baseline, because feedback from earlier runs may already be
        // included.
        int received = users.getUserWeeklySummary(alice.getId(), alice.getUsername()).getFeedbackReceivedCount();
        // USER gives alice a feedback under the first stored tag, so her received count should
        // rise by one.
        Feedback feedback = new Feedback(null, unique("Weekly "), TestHost.component(FeedbackTagService.class).findAll(null).get(0), USER,
                new ArrayList<String>(Arrays.asList("alice")), null, "INDEPENDENT", 1, null);
        feedback.setCreatorId(admin.getId());
        TestHost.component(FeedbackService.class).createFeedback(feedback);

        // the summary and mail the job makes for each active user on Sundays
        UserWeeklySummary summary = users.getUserWeeklySummary(alice.getId(), alice.getUsername());
        assertEquals(received + 1, summary.getFeedbackReceivedCount());
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("feedbackReceived", summary.getFeedbackReceivedCount());
        body.put("feedbackGiven", summary.getFeedbackGivenCount());
        body.put("feedbackNotes", summary.getFeedbackNotesCount());
        body.put("feedbackRequested", summary.getFeedbackRequestedCount());
        body.put("objectiveOwned", summary.getObjectiveOwnedCount());
        body.put("objectiveInProgress", summary.getObjectiveInProgressCount());
        // Fixed dates so the rendered date range can be checked word for word below.
        body.put("frmDate", "1 Jan 2026");
        body.put("toDate", "8 Jan 2026");
        String subject = unique("Weekly summary ");
        EmailMessage message = new EmailMessage();
        message.setEmailType(4);
        message.setTo(new HashSet<String>(Arrays.asList("alice")));
        message.setSubject(subject);
        message.setBody(render("/templates/upraise/mail/weekly_summary_email_body.vm", body));

        // the weekly mail is one of the "other" notifications: none goes out while they are off
        settings().put("OTHER_NOTIFICATIONS", "false");
        // With OTHER_NOTIFICATIONS off, sending writes no mail with the unique subject.
        new MailSender().sendEmail(message);
        assertEquals(0, mails(subject, null).size());
        settings().put("OTHER_NOTIFICATIONS", "true");
        new MailSender().sendEmail(message);
        // The mail is matched both by its unique subject and by alice's address as recipient.
        List<String> sent = mails(subject, "alice@example.com");
        assertEquals(1, sent.size());
        // The count shown must equal the summary's value, which is one more than the baseline.
        assertTrue(sent.get(0), sent.get(0).contains("<tr><th>Feedback received</th><td>" + summary.getFeedbackReceivedCount() + "</td></tr>"));
        assertTrue(sent.get(0), sent.get(0).contains("from 1 Jan 2026 to 8 Jan 2026"));
    }

    /**
     * A run-once job with the runner key of the job the plugin schedules daily ("weeklyEmailJob") and the parameters
     * UpraisePluginScheduleManagerImpl gives it, waited for.
     */
    private static void runAsTheSchedulerDoes() throws Exception {
        SchedulerService scheduler = TestHost.component(SchedulerService.class);
        // Finds the plugin's stored job record by name; its id gives the scheduler job id and the
        // job parameter.
        UpraiseJob job = TestHost.component(UpraiseJobService.class).findByName(UpraisePluginJobRunner.WEEKLEY_EMAIL_JOB_NAME);
        JobDetails daily = scheduler.getJobDetails(UpraisePluginScheduleManagerImpl.toJobId(job));
        assertNotNull("the plugin schedules the weekly summary job", daily);
        assertTrue(daily.isRunnable());
        // The plugin schedules the job at a 24-hour interval, which is 86,400,000 ms.
        assertEquals(24 * 60 * 60 * 1000L, daily.getSchedule().getIntervalScheduleInfo().getIntervalInMillis());
        Map<String, Serializable> parameters = new HashMap<String, Serializable>();
        parameters.put("upraiseJobId", job.getId());
        parameters.put("distributionId", 0L);
        parameters.put("loggedInUser", "System");
        parameters.put("csvString", "");
        // Runs the job once under the weekly email runner key with the same parameters as the
        // daily schedule, and waits for it to finish.
        TestHost.runJob(UpraisePluginJobRunner.WEEKLEY_EMAIL_JOB, parameters);
    }

    private static boolean isSunday() {
        // Uses the default time zone, the same clock the job reads.
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
    }

    /** The mails written with the subject (and to the address, when given). */
    private static List<String> mails(String subject, String to) throws Exception {
        // The subject, and the recipient when one is given, are matched as whole header lines, so
        // a longer subject that starts the same way does not match.
        return TestHost.mails(0, "subject: " + subject + "\n", to == null ? "" : "\nto: " + to + "\n");
    }
}

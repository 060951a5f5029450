/*
 * Runs the plugin's scheduled OKR jobs through the test host's scheduler, and fires the issue-link
 * listener through the host's link manager, against fixture issues known by id. Each job test
 * follows one pattern: build objectives, links or key results through the service, then change
 * stored rows directly through ActiveObjects so that only the job can bring them back. It then
 * runs the job with the runner key and parameter map the plugin schedules, and reads the result
 * through the service. Settings switched on for a test are always put back in a finally block, and
 * sent mail is read back by start time and a unique name.
 */
package com.lantetia.upraise.okr;

import static com.lantetia.upraise.okr.OkrTestSupport.service;
import static com.lantetia.upraise.testsupport.TestData.USER;
import static com.lantetia.upraise.testsupport.TestData.cycle;
import static com.lantetia.upraise.testsupport.TestData.day;
import static com.lantetia.upraise.testsupport.TestData.objective;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lantetia.upraise.jira.customfields.ObjectiveTransport;
import com.lantetia.upraise.jobs.scheduler.UpraisePluginJobRunner;
import com.lantetia.upraise.models.objectives.Objective;
import com.lantetia.upraise.models.objectives.ObjectiveCycle;
import com.lantetia.upraise.models.objectives.ObjectiveKRProgressConfig;
import com.lantetia.upraise.models.objectives.ObjectiveKeyResult;
import com.lantetia.upraise.models.objectives.ObjectiveLink;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveCycleMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveKeyResultMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveLinkMapping;
import com.lantetia.upraise.models.objectives.activeobjects.ObjectiveMapping;
import com.lantetia.upraise.services.tx.objectives.ObjectiveCycleService;
import com.lantetia.upraise.testsupport.TestHost;
import com.lantetia.upraise.utils.Constants;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.google.common.collect.ImmutableMap;

import host.jira.HostIssueLinkManager;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;

/**
 * The OKR jobs as the host's scheduler runs them, with the runner keys and parameters the
 * plugin uses, and the issue listener as the host's managers fire it.
 */
public class OkrJobsTest {

    /**
     * Fixed ids of issues in the host's fixture data; the tests link objectives to them and assert
     * on their progress and links.
     */
    private static final long DEMO_2 = 10101L;
    private static final long DEMO_8 = 10107L;
    private static final long OPS_1 = 10200L;

    @Rule
    public final TestHost.SignedIn admin = new TestHost.SignedIn(USER, true);

    /** The parameters UpraisePluginScheduleManagerImpl gives a progress, JQL or confidence job. */
    private static Map<String, Serializable> typeParameters(int type, long entityId) {
        // The map holds upraiseJobId 0, the acting user, the job type and the entity id; entity id
        // 0 goes with the types that cover every entity.
        return ImmutableMap.<String, Serializable>of("upraiseJobId", 0, "loggedInUser", USER, "type", type,
                "entityId", Long.valueOf(entityId));
    }

    /** The parameters it gives the daily jobs. */
    private static Map<String, Serializable> dailyParameters() {
        // The daily jobs get no type or entity, only a zero job id and distribution id, the user
        // and an empty CSV string.
        return ImmutableMap.<String, Serializable>of("upraiseJobId", 0, "distributionId", 0L, "loggedInUser", USER,
                "csvString", "");
    }

    private static ActiveObjects ao() {
        return TestHost.component(ActiveObjects.class);
    }

    private static ObjectiveLink linkIssue(Objective objective, long issueId) {
        // The link is built with 1 and the issue id and no JQL, as an issue link, and is given
        // weightage 5 before the service stores it under the objective.
        ObjectiveLink link = new ObjectiveLink(null, USER, null, USER, null, null, 1, objective.getID(), issueId, null, null);
        link.setWeightage(5);
        return service().createObjectiveLink(link, objective.getID());
    }

    private static double linkProgress(ObjectiveLink link) {
        // Reads the link back through the service each time, so the value is what is stored now
        // and not what the local object held.
        return service().retrieveObjectiveLink(link.getId()).getProgress();
    }

    /** Stores a progress on the link as if Jira had changed since, bypassing the plugin. */
    private static void setStoredProgress(ObjectiveLink link, double progress) {
        // The change is saved on the ActiveObjects row directly, so no service logic recalculates
        // it and only a job run can restore it.
        ObjectiveLinkMapping mapping = ao().get(ObjectiveLinkMapping.class, link.getId());
        mapping.setProgress(progress);
        mapping.save();
    }

    /** The cache job loads the objectives of linked issues; the custom field then reads them from the cache. */
    @Test
    public void cacheJobPrimesTheIssueObjectives() throws Exception {
        Objective objective = objective("Cached " + System.nanoTime(), cycle("Cache"), 3);
        // The link makes DEMO_8 one of the issues the cache job loads objectives for.
        linkIssue(objective, DEMO_8);

        TestHost.runJob(UpraisePluginJobRunner.ISSUE_OBJ_CACHE_JOB, ImmutableMap.<String, Serializable>of("upraiseJobId", 0));

        // The title is renamed on the stored row behind the service, so a read that still shows
        // the old title must have come from the cache.
        ObjectiveMapping mapping = ao().get(ObjectiveMapping.class, objective.getID().intValue());
        mapping.setTitle("Renamed behind the cache");
        mapping.save();
        try {
            assertEquals(objective.getTitle(), fieldValue(DEMO_8, objective.getID()).getName());
        } finally {
            // Invalidation runs in finally so a failed assertion never leaves a stale cache entry
            // for DEMO_8 behind for later tests.
            service().invalidateIssueObjCache(Collections.<Issue>singleton(
                    TestHost.component(IssueManager.class).getIssueObject(DEMO_8)));
        }
        // Once the issue's entry is invalidated, the next read reloads from storage and shows the
        // new title.
        assertEquals("Renamed behind the cache", fieldValue(DEMO_8, objective.getID()).getName());
    }

    private static ObjectiveTransport fieldValue(long issueId, Long objectiveId) {
        // Looks through the custom field values of the issue for the one with this objective's id,
        // and fails the test if the objective is not among them.
        for (ObjectiveTransport value : service().findObjForIssueCustomFields(null, issueId, "name")) {
            if (value.getId().equals(objectiveId)) {
                return value;
            }
        }
        throw new AssertionError("objective " + objectiveId + " is not on issue " + issueId);
    }

    /** An issue joining or leaving an epic (issue link events) changes the progress of the epic's link. */
    @Test
    public void epicLinkFollowsIssueLinkEvents() {
        Objective objective = objective("Backups " + System.nanoTime(), cycle("Epic"), 3);
        ObjectiveLink link = linkIssue(objective, OPS_1);
        // The epic's progress is read before any change, as the baseline for both assertions.
        double before = linkProgress(link);
        HostIssueLinkManager links = (HostIssueLinkManager) TestHost.component(IssueLinkManager.class);
        // Creating an "Epic-Story Link" from OPS_1 to DEMO_8 through the host's manager fires the
        // issue link event; DEMO_8 joining the epic is expected to pull the link's progress down.
        IssueLink added = links.createIssueLink(OPS_1, DEMO_8, "Epic-Story Link", ComponentAccessor.getUserManager().getUserByKey(USER));
        try {
            assertTrue(before + " -> " + linkProgress(link), linkProgress(link) < before);
        } finally {
            // The link is removed in finally so OPS_1 ends with the same links whether or not the
            // assertion held.
            links.removeIssueLink(added, ComponentAccessor.getUserManager().getUserByKey(USER));
        }
        // Removing the story fires the event again, and progress must come back to the baseline
        // within 0.001.
        assertEquals(before, linkProgress(link), 0.001);
    }

    /**
     * The progress job takes the progress of issue links from Jira again: type 1 (after an issue was
     * deleted) only epic links, type 2 (progress settings changed) every issue link.
     */
    @Test
    public void progressJobRefreshesEpicLinksOrAllIssueLinks() throws Exception {
        Objective objective = objective("Portal " + System.nanoTime(), cycle("Progress job"), 3);
        ObjectiveLink epic = linkIssue(objective, OPS_1);
        ObjectiveLink done = linkIssue(objective, DEMO_2);
        // The epic's live progress is the value the jobs should restore; the DEMO_2 link starts at
        // 100.
        double epicProgress = linkProgress(epic);
        assertEquals(100d, linkProgress(done), 0.001);
        // Each stored progress is set to a value that differs from the live one, 50 when the live
        // value is 0 and otherwise 0, so a refresh can always be seen.
        setStoredProgress(epic, epicProgress == 0d ? 50d : 0d);
        setStoredProgress(done, 0d);

        TestHost.runJob(UpraisePluginJobRunner.UPDATE_OBJECTIVE_PROGRESS_JOB, typeParameters(1, 0));
        // Type 1 puts the epic link back to its live value but leaves the other issue link at the
        // stored 0.
        assertEquals(epicProgress, linkProgress(epic), 0.001);
        assertEquals(0d, linkProgress(done), 0.001);

        TestHost.runJob(UpraisePluginJobRunner.UPDATE_OBJECTIVE_PROGRESS_JOB, typeParameters(2, 0));
        assertEquals(100d, linkProgress(done), 0.001);
        // Type 2 refreshes every issue link; with both links at weightage 5 the objective is their
        // plain average, for example an epic at 40 gives (40 + 100) / 2 = 70.
        assertEquals((epicProgress + 100d) / 2, service().retrieveOnlyObjectiveEntity(objective.getID()).getProgressPercent(), 0.01);
    }

    private static ObjectiveKeyResult metricKeyResult(Objective objective, int function, String field, String jql) {
        // An automatic key result of the KPI type, due in 10 days, with weightage 5 and a 20 among
        // its range values; the progress config added next gives it its aggregate function, field
        // and JQL.
        ObjectiveKeyResult kr = new ObjectiveKeyResult(null, objective, "Metric " + System.nanoTime(), Constants.OBJ_KEY_RESULT_TYPE_KPI,
                USER, USER, USER, null, null, 0d, 20d, 0d, day(10), false);
        kr.setWeightage(5);
        kr.setProgressCalMode(Constants.PROGRESS_CALCULATION_MODE_AUTOMATIC);
        kr = service().createObjectiveKeyResult(kr);
        // The config needs the stored key result, so it is created only after
        // createObjectiveKeyResult returns.
        service().createObjectiveKRProgressConfig(new ObjectiveKRProgressConfig(kr, function, field, jql, USER, USER));
        return kr;
    }

    private static double currentValue(ObjectiveKeyResult kr) {
        return service().retrieveObjectiveKeyResult(kr.getID()).getCurrentValue();
    }

    /** The JQL job (type 2, as the plugin's cron schedule runs it) refreshes JQL links and metric key results. */
    @Test
    public void jqlJobRefreshesJqlLinksAndMetricKeyResults() throws Exception {
        Objective objective = objective("Quality " + System.nanoTime(), cycle("JQL job"), 3);
        // A link built with 6, issue id 0 and a JQL query is the JQL form; its progress comes from
        // the query's issues.
        ObjectiveLink jql = new ObjectiveLink(null, USER, null, USER, null, null, 6, objective.getID(), 0L, null, null);
        jql.setJql("project = DEMO AND type = Story");
        jql.setTitle("Stories");
        jql = service().createObjectiveLink(jql, objective.getID());
        ObjectiveKeyResult count = metricKeyResult(objective, Constants.KR_AGGREGATE_FUNCION_COUNT, null, "project = DEMO");
        double stories = linkProgress(jql);
        // As with issue links, the stored progress is moved off the live value so only the job can
        // restore it.
        setStoredProgress(jql, stories == 0d ? 50d : 0d);

        TestHost.runJob(UpraisePluginJobRunner.JQL_JOB, typeParameters(2, 0));

        assertEquals(stories, linkProgress(jql), 0.001);
        // The count key result's current value becomes the number of issues "project = DEMO"
        // returns, 8 in the fixture data.
        assertEquals(8d, currentValue(count), 0.001);
    }

    /**
     * One metric key result (type 3) takes the count, sum or average of its configured search; a
     * manual one keeps its value; one JQL link (type 1) is refreshed alone.
     */
    @Test
    public void jqlJobTypesAndMetricFunctions() throws Exception {
        Objective objective = objective("Points " + System.nanoTime(), cycle("Metric"), 3);
        ObjectiveKeyResult sum = metricKeyResult(objective, Constants.KR_AGGREGATE_FUNCION_SUM, "customfield_10002", "project = DEMO");
        ObjectiveKeyResult avg = metricKeyResult(objective, Constants.KR_AGGREGATE_FUNCION_AVG, "customfield_10002",
                "project = DEMO AND type = Story");
        // Type 3 refreshes a single metric key result named by its id, so each key result needs
        // its own run.
        TestHost.runJob(UpraisePluginJobRunner.JQL_JOB, typeParameters(3, sum.getID()));
        TestHost.runJob(UpraisePluginJobRunner.JQL_JOB, typeParameters(3, avg.getID()));
        // story points: DEMO-2 3, DEMO-3 5, DEMO-7 2
        assertEquals(10d, currentValue(sum), 0.001);
        // The average over the story query is that 10 spread across three issues, 3.33 within
        // 0.001.
        assertEquals(3.33d, currentValue(avg), 0.001);
        // Progress is worked out from the new value; 10 against the key result's 20 gives 50.
        assertEquals(50d, service().retrieveObjectiveKeyResult(sum.getID()).getProgress(), 0.01);

        ObjectiveKeyResultMapping manual = ao().get(ObjectiveKeyResultMapping.class, sum.getID().intValue());
        // Switching the stored row to manual means the next type 3 run is expected to leave the
        // punched-in value alone.
        manual.setProgressCalMode(Constants.PROGRESS_CALCULATION_MODE_MANUAL);
        manual.save();
        service().punchinKeyResult(sum.getID(), 4d, USER, "by hand", 1, null, null);
        TestHost.runJob(UpraisePluginJobRunner.JQL_JOB, typeParameters(3, sum.getID()));
        // The job ran again, but the manual key result keeps the 4 entered by hand instead of
        // going back to 10.
        assertEquals(4d, currentValue(sum), 0.001);

        ObjectiveLink one = new ObjectiveLink(null, USER, null, USER, null, null, 6, objective.getID(), 0L, null, null);
        one.setJql("project = DEMO AND status = Done");
        one.setTitle("Done");
        one = service().createObjectiveLink(one, objective.getID());
        // A second link with the same query shows a type 1 run touches only the link whose id it
        // is given.
        ObjectiveLink other = new ObjectiveLink(null, USER, null, USER, null, null, 6, objective.getID(), 0L, null, null);
        other.setJql("project = DEMO AND status = Done");
        other.setTitle("Done too");
        other = service().createObjectiveLink(other, objective.getID());
        assertEquals(100d, linkProgress(one), 0.001);
        setStoredProgress(one, 0d);
        setStoredProgress(other, 0d);
        // Type 1 takes one JQL link id: "one" goes back to 100 while "other" stays at the stored
        // 0.
        TestHost.runJob(UpraisePluginJobRunner.JQL_JOB, typeParameters(1, one.getId()));
        assertEquals(100d, linkProgress(one), 0.001);
        assertEquals(0d, linkProgress(other), 0.001);
    }

    private static ObjectiveKeyResult reminderKeyResult(String name, Date reminder) {
        Objective objective = objective("Remind " + System.nanoTime(), cycle("Reminder"), 3);
        // A checkbox key result with a weekly reminder frequency; the reminder date given is what
        // the job compares with today.
        ObjectiveKeyResult kr = new ObjectiveKeyResult(null, objective, name, Constants.OBJ_KEY_RESULT_TYPE_CHECKBOX, USER, USER, USER,
                null, null, 0d, 1d, 0d, day(10), false);
        kr.setWeightage(5);
        kr.setFrequency(Constants.OKR_REMINDER_WEEKLY);
        kr.setReminder(reminder);
        return service().createObjectiveKeyResult(kr);
    }

    private static Date storedReminder(ObjectiveKeyResult kr) {
        // Read from the ActiveObjects row, so it shows exactly the date the job stored.
        return ao().get(ObjectiveKeyResultMapping.class, kr.getID().intValue()).getReminder();
    }

    /** With reminders on, the owner of a key result whose reminder is due gets a mail; the reminder moves on a week. */
    @Test
    public void reminderJobMailsOwnersOfDueKeyResults() throws Exception {
        String name = "Reminded " + System.nanoTime();
        ObjectiveKeyResult kr = reminderKeyResult(name, day(0));
        long start = System.currentTimeMillis();
        // setSettings returns the previous values and restoreSettings puts them back in finally,
        // so these switches never leak into other tests.
        Map<String, String> old = TestHost.setSettings("OKR_REMINDERS_ENABLED", "true", "okr_enabled", "true",
                "OBJECTIVE_NOTIFICATIONS", "true");
        try {
            TestHost.runJob(UpraisePluginJobRunner.OKR_REMINDER_JOB, dailyParameters());
        } finally {
            TestHost.restoreSettings(old);
        }
        // Only mail sent since start that mentions this run's unique name counts, so reminders for
        // other key results are ignored.
        List<String> mails = TestHost.mails(start, name);
        assertEquals(1, mails.size());
        assertTrue(mails.get(0), mails.get(0).startsWith("subject: upraise.kr.reminder.email.subject"));
        assertTrue(mails.get(0), mails.get(0).contains(ComponentAccessor.getUserManager().getUserByKey(USER).getEmailAddress()));
        // A reminder due today moves on by exactly one week, from day(0) to day(7).
        assertEquals(day(7), storedReminder(kr));
    }

    /** With reminders off no mail goes, but due reminders still move on; reminders not due stay. */
    @Test
    public void reminderJobWithRemindersOffOnlyMovesDueReminders() throws Exception {
        String name = "Not reminded " + System.nanoTime();
        ObjectiveKeyResult overdue = reminderKeyResult(name, day(-8));
        ObjectiveKeyResult later = reminderKeyResult(name + " later", day(3));
        long start = System.currentTimeMillis();
        Map<String, String> old = TestHost.setSettings("OKR_REMINDERS_ENABLED", "false");
        try {
            TestHost.runJob(UpraisePluginJobRunner.OKR_REMINDER_JOB, dailyParameters());
        } finally {
            TestHost.restoreSettings(old);
        }
        assertTrue(TestHost.mails(start, name).isEmpty());
        // The overdue reminder moves on in weekly steps until it is in the future: day(-8) becomes
        // day(-1), still past, then day(6).
        assertEquals(day(6), storedReminder(overdue));
        // A reminder not yet due is left where it was.
        assertEquals(day(3), storedReminder(later));
    }

    /** Moves a stored cycle's dates as if days had passed, bypassing the service. */
    private static void setDates(ObjectiveCycle cycle, Date start, Date end) {
        // Writes straight to the cycle row, so the job sees the new dates without any status
        // change that the service might make.
        ObjectiveCycleMapping mapping = ao().get(ObjectiveCycleMapping.class, cycle.getId().intValue());
        mapping.setStartDate(start);
        mapping.setEndDate(end);
        mapping.save();
    }

    /**
     * The job starts a scheduled cycle that has begun and ends an active one that is over (ready for grading, or
     * ready to close when it is not graded); the start is mailed to the HR admins (bcc) with the new status.
     */
    @Test
    public void cycleJobStartsAndEndsCyclesAndMailsTheChange() throws Exception {
        ObjectiveCycle starting = cycle("Starting", 3, 30, 2);
        ObjectiveCycle ending = cycle("Ending", -30, 3, 2);
        ObjectiveCycle ungraded = cycle("Ending ungraded", -30, 3, 3);
        // Whatever dates cycle() stored, these make one cycle start today and two end yesterday,
        // the cases the job acts on.
        setDates(starting, day(0), day(30));
        setDates(ending, day(-30), day(-1));
        setDates(ungraded, day(-30), day(-1));
        long start = System.currentTimeMillis();
        Map<String, String> old = TestHost.setSettings("OBJECTIVE_NOTIFICATIONS", "true");
        try {
            TestHost.runJob(UpraisePluginJobRunner.OBJECTIVE_CYCLE_JOB, dailyParameters());
        } finally {
            TestHost.restoreSettings(old);
        }
        ObjectiveCycleService cycles = TestHost.component(ObjectiveCycleService.class);
        assertEquals(Integer.valueOf(1), cycles.findById(starting.getId()).getStatus());
        assertEquals(Integer.valueOf(0), cycles.findById(ending.getId()).getStatus());
        // The two ended cycles differ only in their last cycle() argument, and they land in
        // different statuses, as the Javadoc's graded and not graded cases.
        assertEquals(Integer.valueOf(5), cycles.findById(ungraded.getId()).getStatus());
        List<String> mails = TestHost.mails(start, starting.getTitle());
        assertEquals(1, mails.size());
        // The subject carries the message key with the cycle title and the old and new status
        // keys, scheduled and then active.
        assertTrue(mails.get(0), mails.get(0).startsWith("subject: upraise.cycle.status.update.msg [" + starting.getTitle()
                + ", upraise.cycle.scheduled.text, upraise.cycle.active.text]"));
        // The bcc line is cut from after the "\nbcc: " marker up to the next newline, so the
        // address check looks only at that header.
        String bcc = mails.get(0).substring(mails.get(0).indexOf("\nbcc: "));
        assertTrue(mails.get(0), bcc.substring(0, bcc.indexOf('\n', 1))
                .contains(ComponentAccessor.getUserManager().getUserByKey(USER).getEmailAddress()));
    }

    private static String confidenceKey(Objective objective) {
        return service().retrieveOnlyObjectiveEntity(objective.getID()).getConfidenceStatus().getKey();
    }

    /**
     * The confidence job works out the status from progress against time (no scores, no manual
     * statuses); a range change (type 1) only matters when scores are on.
     */
    @Test
    public void confidenceJobRecalculatesStatusesFromProgress() throws Exception {
        ObjectiveCycle cycle = cycle("Confidence");
        Objective behind = objective("Behind " + System.nanoTime(), cycle, 3);
        Objective ahead = objective("Ahead " + System.nanoTime(), cycle, 3);
        // The ahead objective gets 90 percent progress, while behind keeps the progress it was
        // created with.
        service().checkInProgress(ahead.getID(), USER, 90d, null, null, 1, null, false);
        Map<String, String> old = TestHost.setSettings("CONF_STATUS_SCORES_ENABLED", "false", "MANUAL_CONF_STATUS_ENABLED", "false");
        try {
            // With scores off, a range change run (type 1) does nothing, so behind keeps
            // "not_available".
            TestHost.runJob(UpraisePluginJobRunner.CONFIDENCE_STATUS_JOB, typeParameters(1, 0));
            assertEquals("not_available", confidenceKey(behind));

            // Type 0 recomputes from progress against elapsed time: behind becomes "at_risk" and
            // the 90 percent one "on_track".
            TestHost.runJob(UpraisePluginJobRunner.CONFIDENCE_STATUS_JOB, typeParameters(0, 0));
            assertEquals("at_risk", confidenceKey(behind));
            assertEquals("on_track", confidenceKey(ahead));
        } finally {
            TestHost.restoreSettings(old);
        }
    }
}

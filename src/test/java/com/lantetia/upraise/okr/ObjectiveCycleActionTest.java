/*
 * Tests the URObjectiveCycleAction entries two ways. The ungated lookups of cycles and custom
 * fields are called over HTTP as bob, and their JSON is checked field by field. For each gated
 * save entry the test first shows the HTTP call refused with the licence text, then calls the
 * service, scheduler or template that entry uses after the check. Sign-ins made in a test end in
 * signOut after each one. Settings and schedules a test changes are put back in finally blocks, so
 * later tests find the host as before.
 */
package com.lantetia.upraise.okr;

import static com.lantetia.upraise.testsupport.TestData.USER;
import static com.lantetia.upraise.testsupport.TestData.cycle;
import static com.lantetia.upraise.testsupport.TestData.day;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lantetia.upraise.jira.webwork.objectives.URObjectiveCycleAction;
import com.lantetia.upraise.jobs.scheduler.UpraisePluginJobRunner;
import com.lantetia.upraise.jobs.scheduler.UpraisePluginScheduleManager;
import com.lantetia.upraise.jobs.scheduler.impl.UpraisePluginScheduleManagerImpl;
import com.lantetia.upraise.models.objectives.ObjectiveCycle;
import com.lantetia.upraise.models.scheduler.UpraiseJob;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.services.tx.common.UpraiseJobService;
import com.lantetia.upraise.services.tx.objectives.ObjectiveCycleService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.testsupport.Http;
import com.lantetia.upraise.testsupport.TestHost;
import com.lantetia.upraise.utils.Constants;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.status.JobDetails;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.Test;

import webwork.action.ServletActionContext;

/**
 * Objective cycle administration and OKR settings of URObjectiveCycleAction: the entries it does not
 * gate over HTTP, the gated ones through what they call after the licence check.
 */
public class ObjectiveCycleActionTest {

    /**
     * Entry names and ".jspa" are appended, giving for example
     * URObjectiveCycleAction!GetCycles.jspa.
     */
    private static final String ACTION = "/secure/upraise/objectives/URObjectiveCycleAction!";

    @After
    public void signOut() {
        TestHost.signOut();
    }

    /** The job's configuration: the host's job details are also the request it hands the runner. */
    private static JobConfig config(JobDetails details) {
        // Works only because the host's JobDetails is also a JobRunnerRequest; a plain JobDetails
        // would throw ClassCastException here.
        return ((JobRunnerRequest) details).getJobConfig();
    }

    /**
     * Status and content type are asserted before parsing, so an error page fails with the
     * answer's text instead of a parse error; startsWith lets a charset suffix such as
     * ";charset=UTF-8" pass.
     */
    private static JsonNode json(Http.Answer answer) throws Exception {
        assertEquals(answer.toString(), 200, answer.status);
        assertTrue(answer.contentType, answer.contentType.startsWith("application/json"));
        return new ObjectMapper().readTree(answer.body);
    }

    /**
     * path() on an entry without "id" gives a missing node whose getLongValue is 0, so such an
     * entry never matches a cycle's id.
     */
    private static boolean listsCycle(JsonNode results, long id) {
        for (JsonNode cycle : results) {
            if (cycle.path("id").getLongValue() == id) {
                return true;
            }
        }
        return false;
    }

    /** The cycle lookups (by title, active ones, one by id) answer over HTTP from the database. */
    @Test
    public void cycleLookupsAnswerOverHttp() throws Exception {
        ObjectiveCycle cycle = cycle("Lookup");
        // The title is URL-encoded because it may contain spaces.
        JsonNode found = json(Http.get(ACTION + "GetCycles.jspa?query=" + URLEncoder.encode(cycle.getTitle(), "UTF-8"), "bob"))
                .path("results");
        assertEquals(1, found.size());
        assertEquals(cycle.getId().longValue(), found.get(0).path("id").getLongValue());
        assertEquals(cycle.getTitle(), found.get(0).path("title").getTextValue());
        // 1 is the active status in the service test's legend.
        assertEquals(1, found.get(0).path("status").getIntValue());
        assertFalse(found.get(0).path("isDeleted").getBooleanValue());

        // Without a query GetCycles lists every cycle it shows, and GetActiveCycles only the
        // active ones; both must include this cycle.
        assertTrue(listsCycle(json(Http.get(ACTION + "GetCycles.jspa", "bob")).path("results"), cycle.getId()));
        assertTrue(listsCycle(json(Http.get(ACTION + "GetActiveCycles.jspa", "bob")).path("results"), cycle.getId()));
        // GetCycle wraps its single cycle under "objectiveCycle" rather than "results".
        JsonNode one = json(Http.get(ACTION + "GetCycle.jspa?objectiveCycleId=" + cycle.getId(), "bob")).path("objectiveCycle");
        assertEquals(cycle.getTitle(), one.path("title").getTextValue());
    }

    /** A closed cycle is no active one, a deleted one is listed by none; no id gives an empty answer. */
    @Test
    public void cycleLookupsLeaveOutClosedAndDeletedCycles() throws Exception {
        ObjectiveCycleService cycles = TestHost.component(ObjectiveCycleService.class);
        // It ended 10 days ago, so it is ready for grading, and only such cycles (or ones ready to
        // close) may be closed.
        ObjectiveCycle closed = cycle("Closed", -40, -10, 2);
        cycles.reviewAndCloseObjectiveCycle(closed.getId(), USER);
        ObjectiveCycle deleted = cycle("Deleted");
        cycles.deleteObjectiveCycle(deleted.getId(), USER);

        JsonNode active = json(Http.get(ACTION + "GetActiveCycles.jspa", "bob")).path("results");
        assertFalse(listsCycle(active, closed.getId()));
        assertFalse(listsCycle(active, deleted.getId()));
        JsonNode all = json(Http.get(ACTION + "GetCycles.jspa", "bob")).path("results");
        // The closed cycle drops out of the active list but stays in the full list, while the
        // deleted one is in neither.
        assertTrue(listsCycle(all, closed.getId()));
        assertFalse(listsCycle(all, deleted.getId()));
        // Even a query naming the deleted cycle's exact title returns no results.
        assertEquals(0, json(Http.get(ACTION + "GetCycles.jspa?query=" + URLEncoder.encode(deleted.getTitle(), "UTF-8"), "bob"))
                .path("results").size());
        // Without objectiveCycleId the entry answers with a literal empty object rather than an
        // error.
        assertEquals("{}", Http.get(ACTION + "GetCycle.jspa", "bob").body);
    }

    /**
     * Saving a cycle is gated; what it does after the check: create the cycle and render its row of the
     * cycle list for the page.
     */
    @Test
    public void savedCycleRowRendersAsTheSaveEntryRendersIt() throws Exception {
        // The nanoTime suffix makes the title unique, so the empty findByTitle result below can
        // only mean the refused save stored nothing.
        String title = "Saved " + System.nanoTime();
        Http.Answer refused = Http.postForm(ACTION + "SaveObjectiveCycle.jspa", "admin", "title=" + title);
        assertEquals(400, refused.status);
        assertTrue(refused.body, refused.body.contains(TestHost.text("upraise.plugin.license.invalid")));
        // Proves the refusal happens before anything is written.
        assertTrue(TestHost.component(ObjectiveCycleService.class).findByTitle(null, title).isEmpty());

        // The returned user fills the loggedIn entry of the template context.
        User admin = TestHost.signIn(USER, true);
        ObjectiveCycle cycle = TestHost.component(ObjectiveCycleService.class).createObjectiveCycle(new ObjectiveCycle(title, "text",
                day(-1), day(60), USER, null, USER, null, 2, "quarter", null, 2, null));
        UserService users = TestHost.component(UserService.class);
        SettingsService settings = TestHost.component(SettingsService.class);
        // Built by hand to match the context the save entry passes to the cycle-list template,
        // with the list holding just the new cycle.
        Map<String, Object> context = new HashMap<>();
        context.put("i18n", TestHost.component(I18nResolver.class));
        context.put("objectiveCycles", Collections.singletonList(cycle));
        context.put("constants", Constants.getConstantsMap());
        context.put("userCount", users.getAllUsersCount(null));
        context.put("loggedIn", users.findByUsername(null, admin.getUsername()));
        // Boolean.valueOf on an unset (null) setting gives false, so a missing OKR type flag
        // renders as disabled.
        context.put("okrTypeCompanyEnabled", Boolean.valueOf(settings.get("OKR_TYPE_COMPANY_ENABLED")));
        context.put("okrTypeTeamEnabled", Boolean.valueOf(settings.get("OKR_TYPE_TEAM_ENABLED")));
        context.put("okrTypeIndividualEnabled", Boolean.valueOf(settings.get("OKR_TYPE_INDIVIDUAL_ENABLED")));
        String html = TestHost.render("/templates/upraise/objectives/objectives_cycles_list.vm", context);
        assertTrue(html, html.contains(title));
        // The end date must appear in the same form getFormattedEndDate gives it.
        assertTrue(html, html.contains(cycle.getFormattedEndDate()));
    }

    /** The custom-field pickers of the KR progress settings answer over HTTP from the host's fields. */
    @Test
    public void customFieldPickersAnswerOverHttp() throws Exception {
        // The bare numeric id comes back both as numericId and prefixed as customfield_10300.
        JsonNode field = json(Http.get(ACTION + "GetCustomField.jspa?id=10300", "bob")).path("data");
        assertEquals("Objective", field.path("name").getTextValue());
        assertEquals("Objective attribute", field.path("type").getTextValue());
        assertEquals("customfield_10300", field.path("id").getTextValue());
        assertEquals(10300L, field.path("numericId").getLongValue());
        // An id with no field gives a literal empty object.
        assertEquals("{}", Http.get(ACTION + "GetCustomField.jspa?id=99999", "bob").body);

        // The search narrows the suggestions to one field; without a search all three fields the
        // host has are listed.
        JsonNode values = json(Http.get(ACTION + "SuggestCustomFields.jspa?search=PROG", "bob")).path("values");
        assertEquals(1, values.size());
        assertEquals("customfield_10100", values.get(0).path("id").getTextValue());
        assertEquals(3, json(Http.get(ACTION + "SuggestCustomFields.jspa", "bob")).path("values").size());
    }

    /**
     * Saving the KR progress settings is gated; after the check it reschedules the JQL job with the new
     * cron expression and, when the epic settings changed, schedules the progress job (type 2).
     */
    @Test
    public void krProgressSettingsRescheduleTheJobs() throws Exception {
        Http.Answer refused = Http.postForm(ACTION + "SaveKrConfigurationSettings.jspa", "admin", "cronExpression=0+0+1+%3F+*+*+*");
        assertEquals(400, refused.status);
        assertTrue(refused.body, refused.body.contains(TestHost.text("upraise.plugin.license.invalid")));

        TestHost.signIn(USER, true);
        UpraiseJobService jobs = TestHost.component(UpraiseJobService.class);
        UpraisePluginScheduleManager scheduleManager = TestHost.component(UpraisePluginScheduleManager.class);
        SchedulerService scheduler = TestHost.component(SchedulerService.class);
        SettingsService settings = TestHost.component(SettingsService.class);
        // Kept so the finally block can put the stored cron back.
        String oldCron = settings.get("KR_PROG_CRON_EXPRESSION");
        // Quartz-style seven-field cron: every 30 minutes.
        String cron = "0 0/30 * ? * * *";

        // The JQL job is expected to exist already, so no null check; runner key and type are set
        // as the save entry sets them before rescheduling.
        UpraiseJob jqlJob = jobs.findByName("jqlJob");
        jqlJob.setJobRunnerKey(UpraisePluginJobRunner.JQL_JOB);
        jqlJob.setType(2);
        // The job id is derived from the job after its fields are set, and the same id is used to
        // read the details back.
        JobId jqlJobId = UpraisePluginScheduleManagerImpl.toJobId(jqlJob);
        try {
            scheduleManager.createUpraiseJobSchedule(jqlJob, cron);
            settings.put("KR_PROG_CRON_EXPRESSION", cron);
            JobDetails details = scheduler.getJobDetails(jqlJobId);
            assertEquals(cron, details.getSchedule().getCronScheduleInfo().getCronExpression());
            assertEquals(UpraisePluginJobRunner.JQL_JOB, config(details).getJobRunnerKey());
            assertEquals(2, config(details).getParameters().get("type"));
            // loggedInUser in the job parameters equals USER, the user signed in above.
            assertEquals(USER, config(details).getParameters().get("loggedInUser"));
        } finally {
            // With no stored cron the job is rescheduled on this fallback, while the setting
            // itself goes back to null, that is, unset.
            String restored = oldCron == null ? "0 0 0/6 ? * * *" : oldCron;
            scheduleManager.createUpraiseJobSchedule(jqlJob, restored);
            settings.put("KR_PROG_CRON_EXPRESSION", oldCron);
        }

        // The progress job may not exist yet on a fresh host, so it is created on first use.
        UpraiseJob progressJob = jobs.findByName("updateObjectiveProgressJob:progressSettingChange");
        if (progressJob == null) {
            progressJob = jobs.create("updateObjectiveProgressJob:progressSettingChange");
        }
        progressJob.setJobRunnerKey(UpraisePluginJobRunner.UPDATE_OBJECTIVE_PROGRESS_JOB);
        progressJob.setType(2);
        JobId progressJobId = UpraisePluginScheduleManagerImpl.toJobId(progressJob);
        // Taken before scheduling so the first-run time can be bounded from below.
        long before = System.currentTimeMillis();
        scheduleManager.createUpraiseJobSchedule(progressJob, 0L);
        try {
            JobDetails details = scheduler.getJobDetails(progressJobId);
            assertEquals(UpraisePluginJobRunner.UPDATE_OBJECTIVE_PROGRESS_JOB, config(details).getJobRunnerKey());
            assertEquals(2, config(details).getParameters().get("type"));
            assertEquals(0L, details.getSchedule().getIntervalScheduleInfo().getIntervalInMillis());
            // The first run is at least 15000 ms after the call, so the job does not fire at once.
            assertTrue(details.getSchedule().getIntervalScheduleInfo().getFirstRunTime().getTime() >= before + 15000);
        } finally {
            // Unscheduled even when an assertion fails, so the delayed run never fires during
            // later tests.
            scheduler.unscheduleJob(progressJobId);
        }
    }

    /**
     * On a new install the KR progress settings are unset until saved once; the advanced tab (what its gated
     * entries call after the check) then renders with the code's defaults.
     */
    @Test
    public void advancedTabRendersBeforeTheKrSettingsAreSaved() throws Exception {
        // Clears the three progress-calculation settings and keeps their old values for
        // restoreSettings.
        Map<String, String> saved = TestHost.setSettings("PROGRESS_CALCULATION_EPIC", null,
                "PROGRESS_CALCULATION_NON_EPIC", null, "PROGRESS_CALCULATION_METRIC", null);
        ClassLoader loader = getClass().getClassLoader();
        // A session proxy that answers null to every call, standing in for a session without
        // attributes.
        HttpSession session = (HttpSession) Proxy.newProxyInstance(loader, new Class<?>[] {HttpSession.class}, (proxy, method, args) -> null);
        // The request proxy returns that session for any getSession overload and null for
        // everything else; the action reads the request from ServletActionContext.
        ServletActionContext.setRequest((HttpServletRequest) Proxy.newProxyInstance(loader, new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> "getSession".equals(method.getName()) ? session : null));
        try {
            // host().create builds the action with the host's components, as the web layer would.
            URObjectiveCycleAction action = TestHost.host().create(URObjectiveCycleAction.class);
            // getDeclaredMethod finds the method on the action class itself whatever its access,
            // and setAccessible allows the call; an exception inside it arrives wrapped in
            // InvocationTargetException.
            Method advanceTab = URObjectiveCycleAction.class.getDeclaredMethod("createAdvanceTabHtml");
            advanceTab.setAccessible(true);
            // A "success" status shows the tab rendered with every progress setting unset.
            assertEquals("success", ((JSONObject) advanceTab.invoke(action)).getString("status"));
        } finally {
            // Cleared so later code does not see the proxies.
            ServletActionContext.setRequest(null);
            TestHost.restoreSettings(saved);
        }
    }
}

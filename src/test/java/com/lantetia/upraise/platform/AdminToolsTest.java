/*
 * Checks the plugin's admin tools against a running test host. The migration page and the report
 * pages answer an admin's HTTP request with a redirect to the licence page, so each of those tests
 * then calls MigrationService or UserService directly to cover the work behind that check. The
 * legacy-data test inserts a role row and a settings value, expects both checks to warn, and
 * removes both in a finally block before expecting silence again. The test-data generator is
 * driven entirely over HTTP, and the feedback it creates is deleted afterwards. A sign-out after
 * every test keeps the users signed in by one test from reaching the next.
 */
package com.lantetia.upraise.platform;

import static com.lantetia.upraise.platform.PlatformTestSupport.settings;
import static com.lantetia.upraise.testsupport.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lantetia.upraise.models.cf.activeobjects.FeedbackMapping;
import com.lantetia.upraise.models.common.UsageReport;
import com.lantetia.upraise.models.user.User;
import com.lantetia.upraise.models.user.activeobjects.UserRoleMapping;
import com.lantetia.upraise.services.tx.cf.FeedbackService;
import com.lantetia.upraise.services.tx.common.MigrationService;
import com.lantetia.upraise.services.tx.user.TeamService;
import com.lantetia.upraise.services.tx.user.UserService;
import com.lantetia.upraise.testsupport.Http;
import com.lantetia.upraise.testsupport.TestHost;
import com.lantetia.upraise.utils.Constants;
import com.lantetia.upraise.utils.permissions.CompanyDirectoryPermission;
import com.lantetia.upraise.vos.UpraiseSearchResults;
import com.lantetia.upraise.vos.UserDetails;
import com.lantetia.upraise.vos.UserFilter;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.sal.api.message.I18nResolver;

import host.HostSettings;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.junit.After;
import org.junit.Test;

/**
 * The data-model migration check and the usage reports (licence-gated: refused here, their work after the check run
 * through the components they call) and the test-data generator (not gated, through HTTP).
 */
public class AdminToolsTest {

    /**
     * Absolute URL that gated commands redirect to when the licence check fails. It is compared
     * with Http.Answer.location, so it is built from the host's base URL rather than as a relative
     * path.
     */
    private static final String LICENCE_PAGE = HostSettings.baseUrl() + "/plugins/servlet/lantetia-upraise-license";

    /**
     * Runs after each test, including failing ones, so a session opened by TestHost.signIn never
     * carries over into the next test.
     */
    @After
    public void signOut() {
        TestHost.signOut();
    }

    /** The checks over what the initial setup installs (roles, settings, form templates, workflows). */
    private static final List<String> SETUP_CHECKS = Arrays.asList("checkRoleIsEmpty", "checkUserStatus",
            "checkIssueProjectRestriction", "checkFeedbackProjectRestriction", "checkOkrProjectRestriction",
            "checkFrmTempCreatedByModifiedBy", "checkFrmTempTemplateType", "checkFrmTeamMemberWorkflow",
            "checkFrmReviewersManagerWorkflow", "checkFrmUpRaiseAdminWorkflow");

    /**
     * The checks of the migration page, in its order; those over what the initial setup installs find
     * nothing to warn about.
     */
    @Test
    public void migrationChecksRunBehindTheLicenceCheck() throws Exception {
        // Comes before both the page request and the checks, because the SETUP_CHECKS assertions
        // below expect the state that the initial setup leaves.
        TestHost.setupDone();
        // The page itself is refused: the admin's GET is answered with a redirect to the licence
        // page, so the checks are driven through the service instead.
        assertEquals(LICENCE_PAGE, Http.get("/secure/upraise/common/URMigrationAction!MigrationPage.jspa", "admin").location);

        // No migration may be pending before the checks run, so the stored model version must
        // already be the latest. The setting is held as a string, hence String.valueOf.
        assertEquals(String.valueOf(Constants.UPRAISE_LATEST_MODEL_VERSION), settings().get("MODEL_VERSION"));
        MigrationService migration = TestHost.component(MigrationService.class);
        // Each name must be a public no-argument method of MigrationService, because otherwise
        // getMethod throws NoSuchMethodException and the test fails. The list therefore also pins
        // the check names and the page's order.
        for (String check : new String[] {"checkRoleIsEmpty", "checkFeedbackVisibility", "checkFeedbackCreator",
            "checkFeedbackReciver", "checkFeedbackSharedUser", "checkFeedbackRequestForUser",
            "checkFeedbackRequestForReviewer", "checkLabelAssociativity", "checkFeedbackLabel", "checkObjectiveLabel",
            "checkTeamType", "checkTeamGroup", "checkUserStatus", "checkIssueProjectRestriction",
            "checkFeedbackProjectRestriction", "checkOkrProjectRestriction", "checkFormWorkflowNames", "checkFormLabel",
            "checkFrmTempCreatedByModifiedBy", "checkFrmTempTemplateType", "checkFormModifiedBy", "checkFormStatus",
            "checkFrmFieldSettingForYesNo", "checkFrmDistributionAnonymity", "checkFrmDistributionReminders",
            "checkFrmDistributionUserFormId", "checkFrmTeamMemberWorkflow", "checkFrmReviewersManagerWorkflow",
            "checkFrmUpRaiseAdminWorkflow"}) {
            // Every check is invoked, so none may throw. Only those in SETUP_CHECKS have their
            // result asserted; the others depend on data left by earlier tests.
            Object warns = MigrationService.class.getMethod(check).invoke(migration);
            if (SETUP_CHECKS.contains(check)) {
                // Comparing with Boolean.FALSE rather than false makes a null or non-Boolean
                // result fail too, and the check name serves as the failure message.
                assertEquals(check, Boolean.FALSE, warns);
            }
        }
    }

    /** Data left from older versions makes the checks warn: a role kept by name, a legacy restriction. */
    @Test
    public void migrationChecksFindLegacyData() throws Exception {
        MigrationService migration = TestHost.component(MigrationService.class);
        ActiveObjects ao = TestHost.component(ActiveObjects.class);
        User dave = TestHost.signIn("dave", false);
        // Snapshots the setting's current value so the finally block can put it back exactly as it
        // was.
        Map<String, String> saved = TestHost.saveSettings("issue_panel_enabled_exceptions");
        // A role row kept by the name "USER" and linked to dave is the legacy data that
        // checkRoleIsEmpty warns about. The Long id is passed as an int.
        UserRoleMapping legacy = ao.create(UserRoleMapping.class, new DBParam("NAME", "USER"),
                new DBParam("USER_ID", dave.getId().intValue()));
        // The inserted row and setting are undone in finally, so a failed assertion cannot leave
        // them behind for other tests.
        try {
            settings().put("issue_panel_enabled_exceptions", "PROJ_START10000PROJ_END");
            assertTrue(migration.checkRoleIsEmpty());
            assertTrue(migration.checkIssueProjectRestriction());
        } finally {
            ao.delete(legacy);
            TestHost.restoreSettings(saved);
        }
        // Once the cleanup has run, both checks return false again, which shows that the warnings
        // came from the data inserted here.
        assertFalse(migration.checkRoleIsEmpty());
        assertFalse(migration.checkIssueProjectRestriction());
    }

    /** The generator's pages and a run that adds teams, a company objective and feedback from each user. */
    @Test
    public void testDataGeneratorAddsData() throws Exception {
        TestHost.signIn("admin", true);
        TeamService teams = TestHost.component(TeamService.class);
        String action = "/secure/upraise/testdata/URTestDataAction!";
        // The options page must render the form field for teamsToCreate, the first parameter that
        // the run posts.
        assertTrue(Http.get(action + "ConfigureTestDataOptions.jspa", "admin").body.contains("name=\"teamsToCreate\""));

        // Team count before the run. The run asks for 2 teams, so afterwards the count must be
        // before + 2 (for example, 5 becomes 7).
        int before = teams.getAll(false, false).size();
        ActiveObjects ao = TestHost.component(ActiveObjects.class);
        // The newest feedback row is fetched before the run, so that rows created by the generator
        // can be told apart from older ones by their id.
        FeedbackMapping[] last = ao.find(FeedbackMapping.class, Query.select().order("ID DESC").limit(1));
        // Asks for 2 teams, 1 company objective with no team or individual ones, and one feedback
        // per user.
        Http.Answer run = Http.postForm(action + "CreateTestData.jspa", "admin",
                "teamsToCreate=2&createObjectives=true&compObjs=1&teamObjs=0&indObjs=0&createFeedbacks=true&feedbackPerUser=1");
        // The body is passed as the failure message, so a failed run shows the generator's page.
        // The page must already report that the run finished.
        assertEquals(run.body, 200, run.status);
        assertTrue(run.body, run.body.contains("<p>Finished: true</p>"));
        assertTrue(run.body, run.body.contains("<li>Added 1 company objectives</li>"));
        assertEquals(before + 2, teams.getAll(false, false).size());
        // each generated feedback names its giver as creator; then it is removed for the other tests
        FeedbackMapping[] generated = ao.find(FeedbackMapping.class, Query.select()
                .where("ID > ? AND MESSAGE LIKE ?", last.length == 0 ? 0 : last[0].getID(), "Test feedback %"));
        assertFalse(generated.length == 0);
        for (FeedbackMapping feedback : generated) {
            assertEquals(feedback.getCreator(), feedback.getFeedbackCreator().getUsername());
            TestHost.component(FeedbackService.class).deleteFeedback((long) feedback.getID());
        }

        // A status request made after the run still reports it finished.
        assertTrue(Http.get(action + "GetStatus.jspa", "admin").body.contains("<p>Finished: true</p>"));
        assertTrue(Http.get(action + "ConfigureTestDataOptions.jspa", "admin").body.contains("name=\"teamsToCreate\""));
        // The timer-log page must load and render its average-times section.
        Http.Answer timers = Http.get(action + "ViewTimerLogs.jspa", "admin");
        assertEquals(200, timers.status);
        assertTrue(timers.body, timers.body.contains("<h1>Average times</h1>"));
    }

    /** Who may see reports, and the usage report FilterUsageReport renders for a date range. */
    @Test
    public void usageReportBehindTheLicenceCheck() throws Exception {
        User admin = TestHost.signIn("admin", true);
        // Two users are signed in so the permission check below can compare a holder of the
        // permission with a user who lacks it.
        User alice = TestHost.signIn("alice", false);
        // Both report pages redirect to the licence page, so the report is built below through
        // UserService directly.
        assertEquals(LICENCE_PAGE, Http.get("/secure/upraise/common/URReportAction!ReportsHome.jspa", "admin").location);
        assertEquals(LICENCE_PAGE, Http.get("/secure/upraise/common/URReportAction!UsageReport.jspa", "admin").location);

        UserService users = TestHost.component(UserService.class);
        assertTrue(CompanyDirectoryPermission.hasViewReportsPermission(users.findByUsername(null, admin.getUsername())));
        assertFalse(CompanyDirectoryPermission.hasViewReportsPermission(users.findByUsername(null, alice.getUsername())));

        // The end date is taken before the calendar is moved, so the range runs from six months
        // ago to now.
        Calendar cal = Calendar.getInstance();
        Date end = cal.getTime();
        cal.add(Calendar.MONTH, -6);
        UserFilter filter = new UserFilter(null, null, null, null, null, 1, 20, "FULL_NAME", "ASC", null);
        // With only the admin's id set, the report must hold exactly one row.
        filter.setUserIds(new long[] {admin.getId()});
        UpraiseSearchResults<UsageReport> report = users.getUsageReport(cal.getTime(), end, filter, true, true, true);
        assertEquals(1, report.getResults().size());

        // The admin's Jira details supply the time zone that the template formats dates in.
        UserDetails details = users.findJiraUser(admin.getUsername(), admin.getUsername());
        // The context holds the keys that usage_report_view.vm reads, spelled exactly as the
        // template expects, including "filturedResult".
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("i18n", TestHost.component(I18nResolver.class));
        context.put("tz", details.getTimeZone());
        context.put("datePattern", "dd/MMM/yyyy");
        context.put("constants", Constants.getConstantsMap());
        context.put("filturedResult", report);
        context.put("okrsEnabled", true);
        context.put("feedbacksEnabled", true);
        context.put("formsEnabled", true);
        int small = Avatar.Size.SMALL.getPixels();
        // The avatar key takes the form "WxH" built from the small avatar size; a 16-pixel size,
        // for instance, gives "16x16".
        context.put("SS_AVATAR_KEY", small + "x" + small);
        context.put("usageReports", report.getResults());
        String html = TestHost.render("/templates/upraise/common/usage_report_view.vm", context);
        // Each user's row is keyed by username in its data-user attribute.
        assertTrue(html, html.contains("<tr data-user=\"admin\">"));
        assertTrue(html, html.contains(" Ada Admin</td>"));
        assertTrue(html, html.contains(text("upraise.usage.report.okr.last.activity")));
    }
}
